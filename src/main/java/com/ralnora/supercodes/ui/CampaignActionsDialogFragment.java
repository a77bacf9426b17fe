/*
 * Shows a dialog for one campaign with the app's icon and title, a button to open the app's store
 * page and a button to claim a promo code. newInstance stores the campaign, accent color and
 * claimed flag in the fragment arguments, and onCreateDialog reads them back to set up the views.
 * Claiming requests a code from the server: on success the code's redeem page opens and the host
 * activity saves the code, and when none are left the host marks the campaign sold out. The host
 * must be an AppsActivity, since the callbacks cast to it.
 */
package com.ralnora.supercodes.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;
import com.ralnora.supercodes.R;
import com.ralnora.supercodes.api.SupercodesClient;
import com.ralnora.supercodes.models.AppInfo;
import com.ralnora.supercodes.models.Campaign;
import com.ralnora.supercodes.models.Code;
import com.ralnora.supercodes.utils.AppHelper;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CampaignActionsDialogFragment extends AppCompatDialogFragment {

    /**
     * Arguments go in a bundle rather than in fields, so they are still there when the system
     * recreates the fragment; the campaign must be Serializable to be stored this way.
     */
    public static CampaignActionsDialogFragment newInstance(Campaign campaign, int accentColor, boolean isClaimed) {
        CampaignActionsDialogFragment instance = new CampaignActionsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("campaign", campaign);
        bundle.putInt("accentColor", accentColor);
        bundle.putBoolean("claimed", isClaimed);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        View campaignActionsDialogView = View.inflate(getActivity(), R.layout.dialog_campaign_actions, null);
        final Campaign campaign = (Campaign) getArguments().getSerializable("campaign");
        int accentColor = getArguments().getInt("accentColor");
        boolean isClaimed = getArguments().getBoolean("claimed");

        final AppInfo appInfo = campaign.getAppInfo();

        CardView buttonPlayLink = campaignActionsDialogView.findViewById(R.id.cardView_button_play_link);
        final CardView buttonGrabCode = campaignActionsDialogView.findViewById(R.id.cardView_button_claim_code);
        final TextView buttonGrabCodeTextView = campaignActionsDialogView.findViewById(R.id.textView_button_claim_code);
        TextView titleTextView = campaignActionsDialogView.findViewById(R.id.textView_title);
        final View snackbarView = campaignActionsDialogView.findViewById(R.id.snackbar_layout);

        buttonPlayLink.setCardBackgroundColor(accentColor);
        buttonGrabCode.setCardBackgroundColor(accentColor);
        titleTextView.setText(campaign.getAppInfo().getTitle());
        // A claimed or sold-out campaign gets a disabled claim button, but only the claimed case
        // changes the label, so a sold-out campaign keeps the default text.
        if (isClaimed || campaign.getCodesLeft() == 0) {
            buttonGrabCode.setEnabled(false);
            buttonGrabCodeTextView.setEnabled(false);
            if (isClaimed)
                buttonGrabCodeTextView.setText(R.string.button_code_claimed);
        }

        // The icon URL is parsed and rebuilt into a string before loading, and fit with centerCrop
        // scales the image to fill the view.
        Picasso.with(getActivity()).load(Uri.parse(appInfo.getIconURL()).buildUpon().build().toString()).fit().centerCrop().into((ImageView) campaignActionsDialogView.findViewById(R.id.imageView_app_icon));

        buttonPlayLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store page address is built from the app's package name.
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appInfo.getPackageName())));
            }
        });
        buttonGrabCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled at once so repeated taps send no more claim requests
                // while one is pending; the error paths enable it again.
                buttonGrabCode.setEnabled(false);
                // Kept here, since getActivity() is null once the dialog is closed before the
                // answer arrives.
                final Activity activity = getActivity();
                SupercodesClient.claimCode(campaign.getId(), new Callback<List<Code>>() {
                    @Override
                    public void onResponse(Call<List<Code>> call, Response<List<Code>> response) {
                        if (response.isSuccessful()) {
                            List<Code> listCodes = response.body();
                            // Only the first code in the response is used, and an empty list means
                            // the campaign has no codes left.
                            if (!listCodes.isEmpty()) {
                                Code code = listCodes.get(0);
                                AppHelper.log("Supercodes.CampaignActionsDialog", "Received listCodes: campaignId: " + code.getCampaignId() + ", packageName: " + code.getPackageName() + ", createdAt: " + code.getCreatedAt());
                                // Opens the store's redeem page with the code key, then records
                                // the code in the host, then closes the dialog.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + code.getKey())));
                                ((AppsActivity) activity).saveClaimedCode(code);
                                CampaignActionsDialogFragment.this.dismiss();
                            } else {
                                AppHelper.log("Supercodes.CampaignActionsDialog", "No codes left!");
                                // The button stays disabled from the tap, so its label is greyed
                                // out to match before the campaign is marked sold out in the host
                                // list.
                                buttonGrabCodeTextView.setEnabled(false);
                                ((AppsActivity) activity).markCampaignSoldOut(campaign);
                                AppHelper.showSnackbar(snackbarView, activity.getString(R.string.snackBar_message_no_more_codes));
                            }
                        } else {
                            // An unsuccessful response enables the button again so the user can
                            // retry.
                            buttonGrabCode.setEnabled(true);
                            AppHelper.showSnackbar(snackbarView, activity.getString(R.string.snackBar_message_error_general));
                            AppHelper.logError("Supercodes.CampaignActionsDialog", "Response not successful! Code: " + response.code() + ", " + response.errorBody());
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Code>> call, Throwable t) {
                        buttonGrabCode.setEnabled(true);
                        AppHelper.showSnackbar(snackbarView, activity.getString(R.string.snackBar_message_error_general));
                        AppHelper.logError("Supercodes.CampaignActionsDialog", "onFailure: " + t.getMessage());
                    }
                });
            }
        });

        AlertDialog.Builder campaignDialogBuilder = new AlertDialog.Builder(getActivity());
        campaignDialogBuilder.setView(campaignActionsDialogView);
        AlertDialog campaignDialog = campaignDialogBuilder.create();
        // A transparent window background lets the layout's own card shapes show without the
        // default dialog frame.
        campaignDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return campaignDialog;
    }
}
