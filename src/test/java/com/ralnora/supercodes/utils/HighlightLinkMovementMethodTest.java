/*
 * Robolectric tests of HighlightLinkMovementMethod on the privacy-policy text of
 * AddCampaignActivity's consent checkbox. A touch down on a ClickableSpan adds one
 * BackgroundColorSpan, and lifting removes it and clicks the link. Cancel removes the highlight
 * without a click, and a touch outside the link adds none. With the clickListener field set, the
 * listener gets the click instead of an activity starting. Touches are aimed at character offsets
 * through the text layout, which needs native graphics to measure real widths.
 */
package com.ralnora.supercodes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ralnora.supercodes.R;
import com.ralnora.supercodes.ui.AddCampaignActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

// Real text measuring, so that a touch lands on the link it aims at.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class HighlightLinkMovementMethodTest {

    private final HighlightLinkMovementMethod method = HighlightLinkMovementMethod.getInstance();
    private AddCampaignActivity activity;
    private TextView consent;
    private Spannable text;

    @Before
    public void openConsent() {
        activity = Robolectric.buildActivity(AddCampaignActivity.class).setup().get();
        consent = activity.findViewById(R.id.checkBox_read_privacy_policy);
        // The checkbox text is Spannable, so spans the method adds are visible to highlights.
        text = (Spannable) consent.getText();
    }

    /** Sends one touch event at the character offset given. */
    private boolean touch(int action, int offset) {
        Layout layout = consent.getLayout();
        int line = layout.getLineForOffset(offset);
        // One pixel right of the character's left edge lands inside that character, not on its
        // boundary; the padding turns layout coordinates into view coordinates.
        float x = consent.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        // The vertical middle of the character's line.
        float y = consent.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // Down time, event time and meta state are 0; only the action and the position matter
        // here.
        return method.onTouchEvent(consent, text, MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private int link() {
        // One past the span's start, so the offset falls inside the link, not on its first
        // boundary.
        return text.getSpanStart(text.getSpans(0, text.length(), ClickableSpan.class)[0]) + 1;
    }

    private int highlights() {
        return text.getSpans(0, text.length(), BackgroundColorSpan.class).length;
    }

    @Test
    public void touchHighlightsTheLinkAndLiftingClicksIt() {
        // The down is consumed and adds exactly one highlight.
        assertTrue(touch(MotionEvent.ACTION_DOWN, link()));
        assertEquals(1, highlights());
        assertTrue(touch(MotionEvent.ACTION_UP, link()));
        assertEquals(0, highlights());
        assertEquals("https://www.vendor.example/privacy-policy", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void listenerComesFirstCancelClearsAndOtherTextIsLeftAlone() {
        List<String> clicked = new ArrayList<>();
        ReflectionHelpers.setField(method, "clickListener", (HighlightLinkMovementMethod.LinkClickListener) (view, url) -> clicked.add(url));
        try {
            touch(MotionEvent.ACTION_DOWN, link());
            touch(MotionEvent.ACTION_UP, link());
            assertEquals("[privacy policy]", clicked.toString());
            // No activity is recorded, so the listener took the place of the default click.
            assertNull(shadowOf(activity).getNextStartedActivity());

            touch(MotionEvent.ACTION_DOWN, link());
            // Cancel returns false but still removes the highlight from the down before it.
            assertFalse(touch(MotionEvent.ACTION_CANCEL, link()));
            assertEquals(0, highlights());
            // A down on the first character is not consumed and highlights nothing, so that
            // character lies outside the link.
            assertFalse(touch(MotionEvent.ACTION_DOWN, 0));
            assertEquals(0, highlights());
            // Neither the cancelled touch nor the touch outside the link reached the listener.
            assertEquals(1, clicked.size());
        } finally {
            // Reset in finally so the field goes back to null even when an assertion fails.
            ReflectionHelpers.setField(method, "clickListener", null);
        }
    }
}
