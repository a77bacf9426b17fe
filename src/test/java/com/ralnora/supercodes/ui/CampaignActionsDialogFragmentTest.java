/*
 * Robolectric tests of the dialog opened by tapping a campaign card. The dialog colours its
 * buttons from the app icon, links to the store page and claims a code through SupercodesClient. A
 * claim opens the redeem link, stores the code in PreferencesProvider under jsonListClaimedCodes
 * and marks the card Claimed, even when the dialog is dismissed before the answer arrives. An
 * empty campaign answers as sold out, and a refused claim enables the button again.
 */
package com.ralnora.supercodes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnora.supercodes.R;
import com.ralnora.supercodes.StandIn;
import com.ralnora.supercodes.api.SupercodesClient;
import com.ralnora.supercodes.models.Campaign;
import com.ralnora.supercodes.models.Code;
import com.ralnora.supercodes.utils.PreferencesProvider;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class CampaignActionsDialogFragmentTest {

    private AppsActivity activity;
    private RecyclerView list;

    @Before
    public void startServer() throws Exception {
        StandIn.start();
    }

    /** Lists the one campaign of the stand-in and taps its card once its icon shows. */
    private Dialog openDialog() throws Exception {
        activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerView_cardList);
        StandIn.waitFor(() -> list.getChildCount() == 1);
        ImageView cardIcon = list.getChildAt(0).findViewById(R.id.imageView_app_icon);
        StandIn.waitFor(() -> cardIcon.getDrawable() != null);
        list.getChildAt(0).performClick();
        StandIn.waitFor(() -> fragment() != null && fragment().getDialog() != null);
        return fragment().getDialog();
    }

    private CampaignActionsDialogFragment fragment() {
        // Null once the dialog is dismissed, which the claim tests wait for.
        return (CampaignActionsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CampaignActionsDialog");
    }

    private String codesLeft() {
        return ((TextView) list.getChildAt(0).findViewById(R.id.textView_codes_left)).getText().toString();
    }

    @Test
    public void cardOpensTheAppsDialogInTheColourOfItsIcon() throws Exception {
        StandIn.submit("com.example.trailnotes", "T1");
        Dialog dialog = openDialog();

        assertEquals("Trail Notes", ((TextView) dialog.findViewById(R.id.textView_title)).getText().toString());
        ImageView icon = dialog.findViewById(R.id.imageView_app_icon);
        // The colours come from the icon, so they are checked only after its drawable has arrived.
        StandIn.waitFor(() -> icon.getDrawable() != null);
        // The icon's swatch that fits the card's target: the orange of the placeholder's disc.
        CardView store = dialog.findViewById(R.id.cardView_button_play_link);
        CardView claim = dialog.findViewById(R.id.cardView_button_claim_code);
        // Both buttons take the same colour from the icon.
        assertEquals(0xFFD07830, store.getCardBackgroundColor().getDefaultColor());
        assertEquals(0xFFD07830, claim.getCardBackgroundColor().getDefaultColor());
        assertTrue(claim.isEnabled());
        store.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.trailnotes",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void claimOpensTheRedeemLinkAndMarksTheCardClaimed() throws Exception {
        StandIn.submit("com.example.trailnotes", "T1", "T2");
        Dialog dialog = openDialog();
        dialog.findViewById(R.id.cardView_button_claim_code).performClick();
        // A successful claim dismisses the dialog, which removes the fragment from the manager.
        StandIn.waitFor(() -> fragment() == null);

        assertEquals("https://play.google.com/redeem?code=T1", shadowOf(activity).getNextStartedActivity().getDataString());
        // The stored value is JSON text; the test looks for the code under a "key" field instead
        // of parsing it.
        String stored = PreferencesProvider.getPreferences(activity).getString("jsonListClaimedCodes", "");
        assertTrue(stored, stored.contains("\"key\":\"T1\""));
        StandIn.waitFor(() -> "Claimed".equals(codesLeft()));

        // A claimed campaign's dialog offers no second claim.
        list.getChildAt(0).performClick();
        StandIn.waitFor(() -> fragment() != null && fragment().getDialog() != null);
        TextView claim = fragment().getDialog().findViewById(R.id.textView_button_claim_code);
        // For a campaign already claimed, both the button's enabled state and its label change.
        assertFalse(fragment().getDialog().findViewById(R.id.cardView_button_claim_code).isEnabled());
        assertEquals("Code claimed", claim.getText().toString());
    }

    @Test
    public void claimAnsweredAfterTheDialogIsClosedIsStillKept() throws Exception {
        StandIn.submit("com.example.trailnotes", "T1");
        openDialog().findViewById(R.id.cardView_button_claim_code).performClick();
        // The user closes the dialog before the answer arrives.
        fragment().dismiss();
        // Runs the dismissal at once, so the claim's answer really arrives with no dialog
        // attached.
        activity.getSupportFragmentManager().executePendingTransactions();
        StandIn.waitFor(() -> "Claimed".equals(codesLeft()));
        // The redeem link still opens, so the answer is acted on after the fragment has gone.
        assertEquals("https://play.google.com/redeem?code=T1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void claimWithNoCodeLeftMarksTheCampaignSoldOut() throws Exception {
        StandIn.submit("com.example.trailnotes", "T1");
        Dialog dialog = openDialog();
        // Another device takes the last code first.
        Campaign campaign = (Campaign) fragment().getArguments().getSerializable("campaign");
        final boolean[] taken = {false};
        // Goes through the same client as the dialog, so the server hands the only code out here
        // and has none left for the dialog's claim.
        SupercodesClient.claimCode(campaign.getId(), new Callback<List<Code>>() {
            @Override
            public void onResponse(Call<List<Code>> call, Response<List<Code>> response) {
                // Only a reply of exactly one code counts as taken.
                taken[0] = response.body().size() == 1;
            }

            @Override
            public void onFailure(Call<List<Code>> call, Throwable t) {
            }
        });
        StandIn.waitFor(() -> taken[0]);

        View claim = dialog.findViewById(R.id.cardView_button_claim_code);
        claim.performClick();
        // The snackbar shows inside the dialog's own snackbar_layout, so it is read from there,
        // not from the list.
        StandIn.waitFor(() -> "No more codes left".equals(StandIn.snackbar(dialog.findViewById(R.id.snackbar_layout))));
        assertFalse(claim.isEnabled());
        // The card drops to zero instead of showing Claimed, since no code was received.
        assertEquals("0 codes left", codesLeft());
    }

    @Test
    public void refusedClaimEnablesTheButtonAgain() throws Exception {
        StandIn.submit("com.example.trailnotes", "T1");
        Dialog dialog = openDialog();
        // A fresh stand-in no longer knows the campaign and refuses the claim.
        StandIn.start();
        View claim = dialog.findViewById(R.id.cardView_button_claim_code);
        claim.performClick();
        // The button is disabled as soon as the claim is sent, before any answer.
        assertFalse(claim.isEnabled());
        StandIn.waitFor(() -> "Something went wrong, please try again".equals(StandIn.snackbar(dialog.findViewById(R.id.snackbar_layout))));
        assertTrue(claim.isEnabled());
        // A failed claim leaves the card's count unchanged.
        assertEquals("1 codes left", codesLeft());
    }
}
