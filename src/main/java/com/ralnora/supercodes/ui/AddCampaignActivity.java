/*
 * Screen for submitting a campaign, made of a package name, a contact email, a CSV file picked
 * from a document provider and agreement to the privacy policy. Picking a file copies its content
 * into a fixed cache file, whose path is kept in `csvFilePath` and carried across recreation in
 * the saved-state bundle. Text edits, checkbox clicks, file picks and finished requests all rerun
 * `isFormValid` to enable or disable the submit card. Submitting passes the fields to
 * `SupercodesClient.submitCampaign`, shows a progress bar while the request runs, and reports the
 * outcome in a snackbar. Opening the picker may first need the storage permission, which is
 * requested with code 1002 and retried once granted.
 */
package com.ralnora.supercodes.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralnora.supercodes.R;
import com.ralnora.supercodes.api.SupercodesClient;
import com.ralnora.supercodes.utils.AppHelper;
import com.ralnora.supercodes.utils.HighlightLinkMovementMethod;
import com.ralnora.supercodes.utils.PreferencesProvider;

import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddCampaignActivity extends AppCompatActivity
{
    private EditText packageNameEdit;
    private EditText emailEdit;
    private TextView submitButtonText;
    private ProgressBar submitProgress;
    private CardView submitButtonCard;
    private CheckBox privacyCheckBox;
    /**
     * Path of the local copy of the picked CSV. It is null until a copy succeeds and again after a
     * successful submission, and while null `isFormValid` returns false.
     */
    private String csvFilePath;
    /**
     * True only in the 100 ms after the privacy link is tapped on releases older than KitKat.
     * During that window the checkbox listener treats its click as part of the link tap.
     */
    private boolean spannableJustClicked;

    /**
     * Bolds `span1Text` (and `span2Text` when not null) and attaches the given click spans.
     * `TextUtils.expandTemplate` then substitutes them for the ^1 and ^2 placeholders in
     * `template`.
     */
    private void setClickableText(TextView textView, String template, String span1Text, ClickableSpan span1, String span2Text, ClickableSpan span2)
    {
        SpannableString spannable1 = new SpannableString(span1Text);
        spannable1.setSpan(span1, 0, span1Text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable1.setSpan(new StyleSpan(Typeface.BOLD), 0, span1Text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannable2 = null;
        if(span2Text != null)
        {
            spannable2 = new SpannableString(span2Text);
            spannable2.setSpan(span2, 0, span2Text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable2.setSpan(new StyleSpan(Typeface.BOLD), 0, span2Text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        CharSequence termsAndConditions = TextUtils.expandTemplate(template, spannable1, spannable2);
        textView.setText(termsAndConditions, TextView.BufferType.SPANNABLE);
        // Without a movement method the `ClickableSpan`s would not receive taps.
        // `HighlightLinkMovementMethod.getInstance` supplies one.
        textView.setMovementMethod(HighlightLinkMovementMethod.getInstance());
    }

    /**
     * The flag is applied to both the label and the card, so the card's click listener cannot fire
     * while it is disabled. Passing false for `showText` blanks the label so the progress bar
     * shown during a submission stands alone.
     */
    private void enableSubmitButton(boolean enable, boolean showText)
    {
        AppHelper.logInfo("Supercodes.AddCampaignActivity", "enableSubmitButton: " + enable);
        submitButtonText.setEnabled(enable);
        submitButtonText.setText(showText ? getString(R.string.button_submit) : "");
        submitButtonCard.setEnabled(enable);
    }

    private boolean isFormValid()
    {
        String packageNameString = packageNameEdit.getText().toString();
        String emailString = emailEdit.getText().toString();

        return (!TextUtils.isEmpty(packageNameString) &&
                emailString.contains("@") &&
                emailString.contains(".") &&
                !(csvFilePath == null) &&
                privacyCheckBox.isChecked());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppHelper.logInfo("Supercodes.AddCampaignActivity", "onActivityResult, resultCode " + resultCode);
        // 1001 is the request code the choose-file listener passes to `startActivityForResult`,
        // and results for other codes are ignored. The `resultCode` is only logged.
        if(requestCode == 1001)
        {
            if (data != null && data.getData() != null)
            {
                Uri fileUri = data.getData();
                AppHelper.logInfo("Supercodes.AddCampaignActivity", "Picked URI string: " + fileUri.toString());

                // Every pick is copied to the same cache file name, so each pick overwrites the
                // previous copy. The content is copied because `submitCampaign` reads the CSV from
                // a file path, not a URI.
                String newFilePath = getCacheDir().getPath() + "/tempCSV.csv";
                InputStream is = null;
                FileOutputStream os = null;
                try
                {
                    AppHelper.logInfo("Supercodes.AddCampaignActivity", "Copying file from URI!");

                    is = this.getContentResolver().openInputStream(fileUri);
                    if (is == null)
                    {
                        AppHelper.logError("Supercodes.AddCampaignActivity", "Error copying file, inputStream null!");
                        // Returning inside `try` still runs the `finally` block, and `csvFilePath`
                        // keeps its previous value.
                        return;
                    }

                    os = new FileOutputStream(newFilePath);

                    // Copies in 1024-byte chunks until `read` returns -1 at end of stream. A
                    // 2500-byte file, for example, takes reads of 1024, 1024 and 452 bytes.
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) != -1)
                    {
                        os.write(buffer, 0, length);
                    }
                    AppHelper.logInfo("Supercodes.AddCampaignActivity", "Done copying file!");
                }
                catch (Exception e)
                {
                    AppHelper.logError("Supercodes.AddCampaignActivity", "Error copying file: " + e.getMessage());
                    // After a failed copy `csvFilePath` is not updated, so the form state stays as
                    // it was before this pick.
                    return;
                }
                finally
                {
                    // Both streams are closed on every path, a failed copy included.
                    try
                    {
                        if (is != null) is.close();
                        if (os != null) os.close();
                    }
                    catch (Exception e)
                    {
                        AppHelper.logError("Supercodes.AddCampaignActivity", "Error closing file: " + e.getMessage());
                    }
                }
                // Set only after a complete copy. The button state is then recomputed, because the
                // file is one of the form requirements.
                csvFilePath = newFilePath;

                enableSubmitButton(isFormValid(), true);
            }
            else
            {
                AppHelper.logError("Supercodes.AddCampaignActivity", "Returned intent or its file URI is null!");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores the path written by `onSaveInstanceState`, so a recreated activity still counts
        // the file as chosen.
        if (savedInstanceState != null)
        {
            csvFilePath = savedInstanceState.getString("csvFilePath");
        }

        // The listeners below capture both objects. The editor stores the privacy-policy agreement
        // so the checkbox can be restored on the next launch.
        final PreferencesProvider.MultiProcessSharedPreferences preferences =
                PreferencesProvider.getPreferences(getApplicationContext());
        final PreferencesProvider.Editor prefsEditor =
                preferences.edit();

        setContentView(R.layout.activity_add_campaign);

        if (this.getSupportActionBar() != null)
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        packageNameEdit = findViewById(R.id.editText_package_name);
        emailEdit = findViewById(R.id.editText_email);

        submitButtonText = findViewById(R.id.textView_button_submit);
        submitButtonCard = findViewById(R.id.cardView_button_submit);

        privacyCheckBox = findViewById(R.id.checkBox_read_privacy_policy);
        submitProgress = findViewById(R.id.progressBar_submit);

        // Starts disabled. The restored path and the checkbox state set below do not re-evaluate
        // the button, so it stays disabled until the first text change, checkbox click or file
        // pick.
        enableSubmitButton(false, true);

        // Created on the main thread in `onCreate`, so the reset runnable runs on the same thread
        // that reads the flag.
        final Handler handler = new Handler();
        final Runnable spannableJustClickedReset = new Runnable()
        {
            @Override
            public void run()
            {
                AppHelper.logInfo("Supercodes.AddCampaignActivity", "Resetting spannableJustClicked");
                spannableJustClicked = false;
            }
        };

        // Restores the agreement stored by the checkbox listener under "agreedToPrivacyPolicy",
        // defaulting to unchecked.
        privacyCheckBox.setChecked(preferences.getBoolean("agreedToPrivacyPolicy", false));
        setClickableText(privacyCheckBox,
                getString(R.string.checkBox_read_privacy_policy),
                getString(R.string.substring_privacy_policy),
                new ClickableSpan()
                {
                    @Override
                    public void onClick(View textView)
                    {
                        // On KitKat and later, `cancelPendingInputEvents` stops the link tap from
                        // also toggling the checkbox that hosts the link. Older releases rely on
                        // the `spannableJustClicked` flag instead.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        {
                            textView.cancelPendingInputEvents();
                        }
                        else
                        {
                            // Briefly mark the link click so the checkbox click that follows is undone
                            spannableJustClicked = true;
                            handler.postDelayed(spannableJustClickedReset, 100);
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-policy"));
                        startActivity(intent);

                    }
                },
                null,
                null);

        privacyCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // On older releases a link tap arrives here as an ordinary click that has already
                // toggled the box. Toggling it back restores the earlier state, and this path
                // neither saves the state nor recomputes the button.
                if(spannableJustClicked)
                {
                    AppHelper.logInfo("Supercodes.AddCampaignActivity", "Ignoring checkBox click because spannable text just clicked");
                    privacyCheckBox.setChecked(!privacyCheckBox.isChecked());
                }
                else
                {
                    // Recomputes the button, then stores the new checked state so the next
                    // `onCreate` restores it.
                    enableSubmitButton(isFormValid(), true);
                    prefsEditor.putBoolean("agreedToPrivacyPolicy", privacyCheckBox.isChecked()).commit();
                }
            }
        });

        // Only `afterTextChanged` does anything, so every edit to either field rechecks the whole
        // form.
        TextWatcher editTextsWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                enableSubmitButton(isFormValid(), true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };

        packageNameEdit.addTextChangedListener(editTextsWatcher);
        emailEdit.addTextChangedListener(editTextsWatcher);

        findViewById(R.id.cardView_choose_file).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without the storage permission, the request is made with code 1002 and this
                // click ends. `onRequestPermissionsResult` repeats the click once the permission
                // is granted.
                if(ContextCompat.checkSelfPermission(AddCampaignActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(AddCampaignActivity.this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            1002);
                    return;
                }

                // `EXTRA_LOCAL_ONLY` asks for content already on the device. `setType` limits the
                // pick to text/csv, and on KitKat and later `EXTRA_MIME_TYPES` widens it to the
                // three CSV types listed.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("text/csv");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/csv", "text/comma-separated-values", "application/csv"});
                }

                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        startActivityForResult(intent, 1001);
                    }
                    else
                    {
                        // Releases older than KitKat show a chooser with a title from resources
                        // instead of launching the intent directly.
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.intent_chooser_title_choose_csv_file)), 1001);
                    }
                }
                catch (Exception e)
                {
                    // Reached when no activity can handle the intent, for example through
                    // `ActivityNotFoundException`. The failure is only logged and the user sees
                    // nothing.
                    AppHelper.logError("Supercodes.AddCampaignActivity", "Error trying to start picking activity: " + e.getMessage());
                }
            }
        });

        submitButtonCard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hides the soft keyboard from whichever view holds focus, so the snackbar and
                // progress bar are not covered.
                View focus = getCurrentFocus();
                if (focus != null)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }

                // Disables and blanks the button for the whole request so a second submission
                // cannot start. Both callbacks below re-enable it from `isFormValid`.
                enableSubmitButton(false, false);
                submitProgress.setVisibility(View.VISIBLE);

                // Retrofit runs the request in the background and on Android calls these methods
                // on the main thread, which lets them update views directly.
                SupercodesClient.submitCampaign(AddCampaignActivity.this,
                        packageNameEdit.getText().toString(),
                        emailEdit.getText().toString(),
                        csvFilePath,
                        new Callback<ResponseBody>()
                        {
                            @Override
                            public void onResponse(Call<ResponseBody> call,
                                                   Response<ResponseBody> response)
                            {
                                if (response.isSuccessful())
                                {
                                    AppHelper.logInfo("Supercodes.AddCampaignActivity", "Successfully submitted!");
                                    AppHelper.showSnackbar(findViewById(R.id.snackbar_layout), getString(R.string.snackBar_message_campaign_submitted));
                                    // Clears the package name and the file path but keeps the
                                    // email. With `csvFilePath` null, the `isFormValid` call below
                                    // returns false, so the button stays disabled until a new file
                                    // is picked.
                                    packageNameEdit.setText("");
                                    csvFilePath = null;
                                    // 2001 is set only on success and is handed to the starting
                                    // activity when this one finishes.
                                    setResult(2001);
                                }
                                else
                                {
                                    // Reached for any response outside the 2xx range. The status
                                    // code is logged and a submission error is shown.
                                    AppHelper.logError("Supercodes.AddCampaignActivity", "Submission not successful! " + response.code());
                                    AppHelper.showSnackbar(findViewById(R.id.snackbar_layout), getString(R.string.snackBar_message_error_submitting));
                                }

                                // Runs for both outcomes, hiding the progress bar and restoring
                                // the button label.
                                submitProgress.setVisibility(View.GONE);
                                enableSubmitButton(isFormValid(), true);
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t)
                            {
                                AppHelper.logError("Supercodes.AddCampaignActivity", "onFailure: " + t.getMessage());
                                // Logs each stack frame on its own line after the message, since
                                // the throwable itself is not passed to the logger.
                                for(StackTraceElement e : t.getStackTrace())
                                {
                                    AppHelper.logError("Supercodes.AddCampaignActivity", e.toString());
                                }

                                AppHelper.showSnackbar(findViewById(R.id.snackbar_layout), getString(R.string.snackBar_message_error_general));

                                submitProgress.setVisibility(View.GONE);
                                enableSubmitButton(isFormValid(), true);
                            }
                        });
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made by the choose-file click is handled. An empty `grantResults` (a
        // cancelled request) or a denial leaves the screen unchanged.
        if (requestCode == 1002)
        {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Reruns the choose-file listener, which now passes the permission check and opens
                // the picker.
                findViewById(R.id.cardView_choose_file).performClick();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // May be null, which restores as no file chosen. It is written before the call to super so
        // it is included in the bundle that `onCreate` reads back.
        outState.putString("csvFilePath", csvFilePath);
        super.onSaveInstanceState(outState);
    }
}
