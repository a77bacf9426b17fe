/*
 * Robolectric tests of the campaign form. The submit card is enabled only when all four inputs are
 * valid: package name, email, a CSV chosen through ACTION_GET_CONTENT, and the consent checkbox. A
 * successful submit clears the form and sets result code 2001, after which AppsActivity shows the
 * new card. A refused submit keeps the form as it was. Opening the picker first needs the storage
 * permission, and the picked file's stream must be closed after it is read.
 */
package com.ralnora.supercodes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralnora.supercodes.R;
import com.ralnora.supercodes.StandIn;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddCampaignActivityTest {

    private AddCampaignActivity activity;
    private EditText packageName;
    private EditText email;
    private View submit;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh server with no campaigns.
        StandIn.start();
    }

    /**
     * A null intent opens the form on its own; the intent that AppsActivity started is passed when
     * the result must reach it.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(AddCampaignActivity.class, intent).setup().get();
        packageName = activity.findViewById(R.id.editText_package_name);
        email = activity.findViewById(R.id.editText_email);
        submit = activity.findViewById(R.id.cardView_button_submit);
    }

    /** Taps the file card and answers the picker with a CSV of these rows. */
    private void pickCsv(String rows) throws Exception {
        activity.findViewById(R.id.cardView_choose_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Uri picked = Uri.parse("content://com.example.files/picked.csv");
        // A one-element array lets the anonymous stream record its close, which a captured local
        // variable could not be reassigned to do.
        boolean[] closed = {false};
        // The shadow content resolver serves these bytes for the picked URI, so the activity reads
        // the rows without real storage.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(rows.getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        // The result is delivered synchronously, so the read and the close have both finished when
        // the next line checks them.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue("the picked file is closed", closed[0]);
    }

    private void fillForm(String packageNameText) throws Exception {
        // Granting the permission before opening means a tap on the file card goes straight to the
        // picker, as pickCsv expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open(null);
        packageName.setText(packageNameText);
        email.setText("dev@example.com");
        // A single row is enough for the form to count as having a file.
        pickCsv("P1\n");
        activity.findViewById(R.id.checkBox_read_privacy_policy).performClick();
    }

    @Test
    public void submittedCsvBecomesACardOnReturn() throws Exception {
        // Starting from AppsActivity's menu gives the intent through which the 2001 result later
        // returns to it.
        AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        ((NavigationView) apps.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_add_campaign, 0);
        Intent add = shadowOf(apps).getNextStartedActivityForResult().intent;
        open(add);
        packageName.setText("com.example.puzzlegarden");
        email.setText("dev@example.com");

        // The picker waits for the storage permission.
        activity.findViewById(R.id.cardView_choose_file).performClick();
        // Without the permission, tapping the card asks for it with request code 1002 instead of
        // opening the picker; the grant is then replayed through onRequestPermissionsResult.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Three rows, later shown as "3 codes left", so each row counts as one code.
        pickCsv("P1,first\nP2,second\nP3,third\n");
        activity.findViewById(R.id.checkBox_read_privacy_policy).performClick();
        assertTrue(submit.isEnabled());

        submit.performClick();
        // The answer to the POST arrives on the main looper, so the snackbar is awaited on the
        // submit view's window.
        StandIn.waitFor(() -> "Campaign submitted".equals(StandIn.snackbar(submit)));
        assertEquals("", packageName.getText().toString());
        assertFalse(submit.isEnabled());
        // The form reports success with result code 2001; the next lines show AppsActivity
        // reloading its list when that result reaches it.
        assertEquals(2001, shadowOf(activity).getResultCode());

        // The data is null because the result code alone triggers the reload.
        shadowOf(apps).receiveResult(add, 2001, null);
        RecyclerView list = apps.findViewById(R.id.recyclerView_cardList);
        StandIn.waitFor(() -> list.getChildCount() == 1);
        assertEquals("3 codes left", ((TextView) list.getChildAt(0).findViewById(R.id.textView_codes_left)).getText().toString());

        // The consent is remembered on the next visit.
        open(null);
        // A new activity instance shows the box checked, so the consent is kept outside the
        // activity's views.
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_read_privacy_policy)).isChecked());
    }

    @Test
    public void submitIsEnabledOnlyWhileTheFormIsValid() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open(null);
        assertFalse(submit.isEnabled());
        packageName.setText("com.example.puzzlegarden");
        email.setText("dev@example.com");
        activity.findViewById(R.id.checkBox_read_privacy_policy).performClick();
        // Three of the four inputs are set, yet submit stays disabled until a file is picked.
        assertFalse("no file", submit.isEnabled());
        // A cancelled pick answers with no file.
        activity.findViewById(R.id.cardView_choose_file).performClick();
        // A cancelled result whose Intent carries no data must count as no file.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse("cancelled pick", submit.isEnabled());
        pickCsv("P1\n");
        assertTrue(submit.isEnabled());

        email.setText("devexample.com");
        // The email needs both an @ and a dot; each of the two values tried lacks one of them.
        assertFalse("no @", submit.isEnabled());
        email.setText("dev@examplecom");
        assertFalse("no dot", submit.isEnabled());
        email.setText("dev@example.com");
        packageName.setText("");
        // Clearing the package name disables submit again, so validity is rechecked on every
        // change, not only once.
        assertFalse("no package name", submit.isEnabled());
        packageName.setText("com.example.puzzlegarden");
        assertTrue(submit.isEnabled());
        // A second click unchecks the consent box.
        activity.findViewById(R.id.checkBox_read_privacy_policy).performClick();
        assertFalse("no consent", submit.isEnabled());
    }

    @Test
    public void refusedSubmissionKeepsTheForm() throws Exception {
        // The server refuses a campaign for this package name.
        fillForm("com.example.unknown");
        submit.performClick();
        StandIn.waitFor(() -> "Error submitting the campaign".equals(StandIn.snackbar(submit)));
        assertEquals("com.example.unknown", packageName.getText().toString());
        assertTrue(submit.isEnabled());
        // The result stays RESULT_CANCELED, which AppsActivityTest shows leaves the list
        // unreloaded.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
