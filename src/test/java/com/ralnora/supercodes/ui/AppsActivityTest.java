package com.ralnora.supercodes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnora.supercodes.R;
import com.ralnora.supercodes.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

    @Before
    public void startServer() throws Exception {
        StandIn.start();
    }

    @Test
    public void browseShowsOneCardPerCampaign() throws Exception {
        assertEquals(201, StandIn.submit("com.example.puzzlegarden", "A1", "A2", "A3"));
        assertEquals(201, StandIn.submit("com.example.pocketbudget", "B1", "B2", "B3", "B4", "B5", "B6"));
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.recyclerView_cardList);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 2);
        StandIn.waitFor(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("Pocket Budget", ((TextView) first.findViewById(R.id.textView_title)).getText().toString());
        assertEquals("", ((TextView) first.findViewById(R.id.textView_codes_left)).getText().toString());
        View second = list.getChildAt(1);
        assertEquals("3 codes left", ((TextView) second.findViewById(R.id.textView_codes_left)).getText().toString());
        assertTrue(activity.isFinishing());
    }
}
