package com.ralnora.supercodes.utils;

import android.graphics.RectF;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * HighlightLinkMovementMethod provides a MovementMethod to be set on a TextView. When
 * touching a ClickableSpan in the TextView, the link is highlighted first, and on release its click is
 * passed to the listener or to the span itself.
 */
public class HighlightLinkMovementMethod extends LinkMovementMethod {

    /**
     * One shared instance whose touch state (pressed span, highlight flag) is shared by every
     * TextView that uses it.
     */
    private static HighlightLinkMovementMethod instance;
    private final RectF spanBounds = new RectF();
    private LinkClickListener clickListener; // Listen for link click events.
    private boolean dragged;
    private boolean highlighted;
    private ClickableSpan pressedSpan;
    private int lastViewHash;

    /**
     * Get the shared instance, creating it if it does not exist yet
     * @return the shared HighlightLinkMovementMethod instance
     */
    public static HighlightLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new HighlightLinkMovementMethod();
        }
        return instance;
    }

    /**
     * Reset the touch state and clear any highlight.
     * @param tv The textview to reset
     */
    private void reset(TextView tv) {
        dragged = false;
        pressedSpan = null;
        clearHighlight(tv);
    }

    /**
     * Determine if the user is touching on a ClickableSpan contained within the current TextView
     * @param tv The TextView that we are evaluating
     * @param text The Spannable text associated with the TextView
     * @param event The MotionEvent of the user's action
     */
    protected ClickableSpan getClickableSpanAt(TextView tv, Spannable text, MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts view coordinates to layout coordinates by removing the padding and adding the
        // scroll offset.
        x -= tv.getTotalPaddingLeft();
        y -= tv.getTotalPaddingTop();

        x += tv.getScrollX();
        y += tv.getScrollY();

        Layout layout = tv.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        spanBounds.left = layout.getLineLeft(line);
        // The hit area extends 50 px above and below the touched line, so near misses still count.
        // For example, a line spanning 100–140 accepts y from 50 to 190. Horizontally it stops at
        // the line's drawn width, so a touch past the end of the text does not pick the last
        // character's span.
        spanBounds.top = layout.getLineTop(line) - 50;
        spanBounds.right = layout.getLineWidth(line) + spanBounds.left;
        spanBounds.bottom = layout.getLineBottom(line) + 50;

        if (spanBounds.contains(x, y)) {

            // When several spans cover the offset, the first one returned is used.
            ClickableSpan[] links = text.getSpans(off, off, ClickableSpan.class);
            for (Object o : links) {
                if (o instanceof ClickableSpan) {
                    return (ClickableSpan) o;
                }
            }
        }
        return null;
    }

    /**
     * Remove the highlight spans and the selection from the text.
     * @param tv The TextView that we are cleaning up
     */
    protected void clearHighlight(TextView tv) {
        // The highlighted flag keeps this idempotent. It removes every BackgroundColorSpan in the
        // text, not only the one added by highlightSpan.
        if (!highlighted) {
            return;
        }
        highlighted = false;

        Spannable text = (Spannable) tv.getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);

        for (BackgroundColorSpan span : spans) {
            text.removeSpan(span);
        }

        Selection.removeSelection(text);
    }

    /**
     * Call the appropriate event handlers for the ClickableSpan
     * @param tv The TextView that contains the ClickableSpan to dispatch an event to
     */
    protected void dispatchClick(TextView tv, ClickableSpan span) {
        LinkSpanInfo info = LinkSpanInfo.create(tv, span);
        // The listener gets the first chance. The span's own onClick runs only if there is no
        // listener or it returns false.
        boolean urlClickHandled = clickListener != null && clickListener.onLinkClick(tv, info.getUrl());
        if (!urlClickHandled) {
            // Fall back to the span's own click handling
            info.getSpan().onClick(tv);
        }

    }

    /**
     * Highlight the ClickableSpan pointed to by the users touch event
     * @param tv The TextView that contains the ClickableSpan to highlight
     * @param span The ClickableSpan that we are highlighting
     * @param text The Spannable text associated with the TextView
     */
    protected void highlightSpan(TextView tv, ClickableSpan span, Spannable text) {
        // Only one highlight at a time; a further span is ignored until clearHighlight runs.
        if (highlighted) {
            return;
        }
        highlighted = true;

        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);

        BackgroundColorSpan highlightSpan = new BackgroundColorSpan(tv.getHighlightColor());

        text.setSpan(highlightSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        Selection.setSelection(text, start, end);
    }

    /**
     * Listen for the user TextView Touch API and display feedback for ClickableSpan events.
     * @param tv The TextView that we are handling Touch events on
     * @param text The Spannable text associated with the TextView
     * @param event The MotionEvent of the user's action
     */
    @Override
    public boolean onTouchEvent(TextView tv, Spannable text, MotionEvent event) {
        // The auto-link mask is cleared whenever the TextView differs by hash from the previous
        // one, so later setText calls add no automatic link spans to it.
        if (lastViewHash != tv.hashCode()) {
            lastViewHash = tv.hashCode();
            tv.setAutoLinkMask(0);
        }

        ClickableSpan link = getClickableSpanAt(tv, text, event);
        // The pressed span is recorded only on ACTION_DOWN; later events of the gesture compare
        // against it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressedSpan = link;
        }
        boolean touched = pressedSpan != null;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (link != null) {
                    highlightSpan(tv, link, text);
                }
                // The gesture is consumed only when it started on a link; other touches fall
                // through to the TextView.
                return touched;
            case MotionEvent.ACTION_MOVE:
                if (!dragged) {
                    if (link != null) {
                        highlightSpan(tv, link, text);
                    } else {
                        clearHighlight(tv);
                    }
                }
                return touched;
            case MotionEvent.ACTION_UP:
                // A click fires only when the finger lifts over the same span it pressed.
                if (!dragged && touched && link == pressedSpan) {
                    dispatchClick(tv, link);
                }
                reset(tv);
                return touched;
            case MotionEvent.ACTION_CANCEL:
                // After a cancel, the highlight and the pressed span are dropped and false is
                // returned.
                reset(tv);
                break;
        }
        return false;
    }

    /**
     * Helper class that allows us to store ClickableSpan/String tuples
     */
    protected static class LinkSpanInfo {
        private String url;

        private ClickableSpan span;

        private LinkSpanInfo(ClickableSpan clickableSpan, String spanUrl) {
            span = clickableSpan;
            url = spanUrl;
        }

        /**
         * For spans that are not URLSpan, the covered text is passed to the listener as the url.
         */
        protected static LinkSpanInfo create(TextView tv, ClickableSpan span) {
            Spanned text = (Spanned) tv.getText();

            String url;
            if (span instanceof URLSpan) {
                url = ((URLSpan) span).getURL();
            } else {
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                url = text.subSequence(start, end).toString();
            }

            return new LinkSpanInfo(span, url);
        }

        ClickableSpan getSpan() {
            return span;
        }

        String getUrl() {
            return url;
        }
    }

    /**
     * Interface that can be used to handle clicks on links.
     */
    public interface LinkClickListener {
        /**
         * Called when the user clicks on a link.
         * @param view The TextView that holds the link
         * @param url the URL of the clicked link, or the link's text if it is not a URLSpan
         * @return 'true' if the click was handled by this event listener, 'false' otherwise
         */
        boolean onLinkClick(TextView view, String url);
    }

}
