package com.ralnora.supercodes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnora.supercodes.R;
import com.ralnora.supercodes.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignActionsDialogFragmentTest {

    @Before
    public void startServer() throws Exception {
        StandIn.start();
    }

    @Test
    public void cardTakesItsColourFromTheIcon() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; com.squareup.picasso.Picasso.with(org.robolectric.RuntimeEnvironment.getApplication()).setLoggingEnabled(true);
        StandIn.submit("com.example.trailnotes", "T1");
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recyclerView_cardList);
        StandIn.waitFor(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        final ImageView icon = card.findViewById(R.id.imageView_app_icon);
        StandIn.waitFor(() -> icon.getDrawable() != null);
        android.graphics.Bitmap bm = ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap(); System.out.println("PIXEL " + Integer.toHexString(bm.getPixel(10, 10)) + " " + bm.getWidth() + " " + androidx.palette.graphics.Palette.from(bm).generate().getSwatches());
        card.performClick();
        StandIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("CampaignActionsDialog") != null);
        CampaignActionsDialogFragment dialog = (CampaignActionsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("CampaignActionsDialog");
        CardView claim = dialog.getDialog().findViewById(R.id.cardView_button_claim_code);
        assertNotNull(claim);
        assertEquals(0xFFD07830, claim.getCardBackgroundColor().getDefaultColor());
    }
}
