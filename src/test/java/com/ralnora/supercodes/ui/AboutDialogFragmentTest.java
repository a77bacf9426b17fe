/*
 * Robolectric test that opens the about dialog from AppsActivity's navigation drawer and checks
 * its version line and its two links. The privacy-policy line is clicked through its first
 * URLSpan, and the website line through a plain performClick. Each link is checked by the data of
 * the next activity started.
 */
package com.ralnora.supercodes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.ralnora.supercodes.R;
import com.ralnora.supercodes.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogFragmentTest {

    @Test
    public void aboutShowsTheVersionAndLinks() throws Exception {
        // AppsActivity fetches campaigns as soon as it opens, so the server must be running first.
        StandIn.start();
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // The dialog appears through a fragment transaction run on the main looper, so the test
        // waits instead of looking it up at once.
        StandIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AboutDialog") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AboutDialog")).getDialog();

        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.textView_version)).getText().toString());
        TextView policy = dialog.findViewById(R.id.textView_privacy_policy);
        assertTrue(policy.getMovementMethod() instanceof LinkMovementMethod);
        // Takes the first URLSpan of the text and clicks it by hand; Robolectric records the
        // activity this starts instead of launching it.
        URLSpan link = ((Spanned) policy.getText()).getSpans(0, policy.getText().length(), URLSpan.class)[0];
        link.onClick(policy);
        assertEquals("https://www.vendor.example/privacy-policy", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.textView_website).performClick();
        assertEquals("https://www.appvendor.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
