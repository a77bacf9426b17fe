/*
 * Robolectric tests of the campaign list. Cards come from pages fetched from the StandIn server,
 * and swipe-to-refresh replaces them. Scrolling to the last card appends the next page until an
 * empty page ends paging, and snackbars report an empty server or a failed fetch. The drawer tests
 * check that each item starts its page and closes the drawer. StandIn.pageRequests counts page
 * fetches, so a test can prove that a fetch did or did not happen.
 */
package com.ralnora.supercodes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.ralnora.supercodes.R;
import com.ralnora.supercodes.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppsActivityTest {

    private AppsActivity activity;
    private RecyclerView list;

    @Before
    public void startServer() throws Exception {
        StandIn.start();
    }

    private void open() {
        activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerView_cardList);
    }

    /**
     * Position is a child index among the laid-out views, not an adapter position; the two match
     * only while the list is unscrolled.
     */
    private String text(int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void swipeToRefresh() {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.layout_swipe_to_refresh);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read and onRefresh called as a swipe would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    @Test
    public void browseShowsOneCardPerCampaignBehindTheGate() throws Exception {
        // Two campaigns, of six and five codes.
        StandIn.submit("com.example.puzzlegarden", "A1", "A2", "A3", "A4", "A5", "A6");
        StandIn.submit("com.example.pocketbudget", "B1", "B2", "B3", "B4", "B5");
        open();
        // The integrity gate stays in force: no store installed this copy, so the activity finishes.
        assertTrue(activity.isFinishing());
        // The list still fills although the activity is finishing, so its cards can be checked.
        StandIn.waitFor(() -> list.getChildCount() == 2);

        // Newest first: Pocket Budget was submitted second yet sits at position 0.
        assertEquals("Pocket Budget", text(0, R.id.textView_title));
        assertEquals("Example Tools", text(0, R.id.textView_developer_name));
        assertEquals("5 codes left", text(0, R.id.textView_codes_left));
        assertEquals("", text(1, R.id.textView_codes_left));
        // A rating of 2.3: two stars and the half star.
        View card = list.getChildAt(0);
        int[] stars = {R.id.imageView_star_1, R.id.imageView_star_2, R.id.imageView_star_3, R.id.imageView_star_4,
                R.id.imageView_star_5, R.id.imageView_star_half};
        // Indexes line up with stars, and the assertion message names the index that differs.
        int[] shown = {View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < stars.length; i++) {
            assertEquals("star " + i, shown[i], card.findViewById(stars[i]).getVisibility());
        }
    }

    @Test
    public void emptyServerAndFailingServerShowTheirSnackbars() throws Exception {
        open();
        // With no campaigns the first page is empty and nothing is listed, so the empty-list
        // snackbar shows.
        StandIn.waitFor(() -> "No campaigns yet".equals(StandIn.snackbar(list)));
        // The next fetch then gets a 404, which surfaces as the generic error snackbar.
        StandIn.refuseAll();
        swipeToRefresh();
        StandIn.waitFor(() -> "Something went wrong, please try again".equals(StandIn.snackbar(list)));
    }

    @Test
    public void refreshReplacesTheList() throws Exception {
        StandIn.submit("com.example.puzzlegarden", "A1");
        open();
        StandIn.waitFor(() -> list.getChildCount() == 1);
        StandIn.submit("com.example.trailnotes", "T1");
        swipeToRefresh();
        StandIn.waitFor(() -> list.getChildCount() == 2);
        // Exactly two cards, newest first, so refresh replaced the old card instead of adding the
        // whole page after it.
        assertEquals("Trail Notes", text(0, R.id.textView_title));
        assertEquals("Puzzle Garden", text(1, R.id.textView_title));
    }

    @Test
    public void scrollingToTheLastCardAppendsTheNextPageUntilAnEmptyOne() throws Exception {
        StandIn.submit("com.example.trailnotes", "T1");
        for (int i = 0; i < 10; i++) {
            // Eleven campaigns in all. The first page holds ten, so only the oldest, Trail Notes,
            // is left for the second page.
            StandIn.submit("com.example.puzzlegarden", "A" + i);
        }
        open();
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Scrolling far past the end brings the last card into view, which asks for the next page.
        list.scrollBy(0, 100000);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 11);
        StandIn.settle();
        // Scrolling up and down again reaches the last card anew; the first return fetches the
        // empty page and the second must fetch nothing.
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        StandIn.settle();
        list.scrollBy(0, -100);
        list.scrollBy(0, 100000);
        StandIn.settle();

        // The first page, the next one and an empty one that ends paging.
        assertEquals(3, StandIn.pageRequests.get());
        assertEquals(11, list.getAdapter().getItemCount());
        // After the final scroll the last laid-out child is the oldest campaign.
        assertEquals("Trail Notes", text(list.getChildCount() - 1, R.id.textView_title));
        // A list that has cards shows no snackbar for the empty page.
        assertNull(StandIn.snackbar(list));
    }

    /** The drawer slides shut as frames are drawn, each of which calls computeScroll. */
    private static void waitUntilClosed(DrawerLayout drawer) throws InterruptedException {
        // waitFor runs the looper between checks, while each computeScroll call moves the drawer's
        // slide one step further.
        StandIn.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void drawerItemsOpenTheirPagesAndCloseTheDrawer() throws Exception {
        open();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_rate, R.id.nav_ralnora_apps, R.id.nav_contact};
        // Paired by index with items: the data each item's started activity must carry.
        String[] pages = {"market://details?id=com.example.supercodes", "https://www.appvendor.example", "mailto:support@vendor.example"};
        for (int i = 0; i < items.length; i++) {
            // false opens the drawer without animation, so it is already open when the item is
            // tapped.
            drawer.openDrawer(GravityCompat.START, false);
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(pages[i], shadowOf(activity).getNextStartedActivity().getData().toString());
            waitUntilClosed(drawer);
        }

        // These two items are tapped without reopening the drawer; only the page they start is
        // checked.
        navigation.getMenu().performIdentifierAction(R.id.nav_add_campaign, 0);
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddCampaignActivity.class.getName(), add.getComponent().getClassName());
        navigation.getMenu().performIdentifierAction(R.id.nav_about, 0);
        StandIn.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("AboutDialog") != null);

        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open shuts the drawer, and waitUntilClosed waits for it to finish
        // sliding.
        activity.onBackPressed();
        waitUntilClosed(drawer);
    }

    @Test
    public void aResultOtherThanSubmittedLeavesTheList() throws Exception {
        StandIn.submit("com.example.puzzlegarden", "A1");
        open();
        StandIn.waitFor(() -> list.getChildCount() == 1);
        StandIn.submit("com.example.trailnotes", "T1");
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.nav_add_campaign, 0);
        Intent add = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Settling first lets any fetch in flight finish, so the count taken next is stable.
        StandIn.settle();
        int pages = StandIn.pageRequests.get();
        // Trail Notes was submitted meanwhile, so a reload on this cancelled result would show
        // both in the count and in the item total.
        shadowOf(activity).receiveResult(add, Activity.RESULT_CANCELED, null);
        StandIn.settle();
        assertEquals(pages, StandIn.pageRequests.get());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
