/*
 * Lists campaigns in a scrolling card list that loads page by page from the server, with a side
 * drawer for navigation. onStart loads the first page. Scrolling near the end calls
 * loadMoreCampaignsIfNeeded, and pull-to-refresh or a successful return from the add-campaign
 * screen reset the cursor; all of these go through fetchCampaigns. The fields isLoading,
 * isEndOfList and lastCampaign hold the shared paging state. The campaign dialog calls back into
 * markCampaignSoldOut and saveClaimedCode to update the list and the stored claimed codes.
 */
package com.ralnora.supercodes.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.supercodes.R;
import com.ralnora.supercodes.api.SupercodesClient;
import com.ralnora.supercodes.models.Campaign;
import com.ralnora.supercodes.models.Code;
import com.ralnora.supercodes.ui.campaigns.CampaignAdapter;
import com.ralnora.supercodes.utils.AppHelper;
import com.ralnora.supercodes.utils.PreferencesProvider;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private CampaignAdapter campaignAdapter;
    /**
     * Campaigns shown so far, in server order; each later page is appended, while a first page
     * replaces the old contents.
     */
    private List<Campaign> campaigns;
    private ContentLoadingProgressBar progressBar;

    private View snackbarView;
    /**
     * True from the start of a request until its callback finishes. Scroll events arrive many
     * times per gesture, and this flag keeps them from firing duplicate page requests.
     */
    private boolean isLoading;
    /**
     * Set when a page comes back empty and cleared when a page has items, so the scroll check
     * stops asking once the server has nothing more.
     */
    private boolean isEndOfList;
    /**
     * Last campaign of the most recent page, or null before the first page; its id and creation
     * time are the cursor sent with the next request.
     */
    private Campaign lastCampaign;
    /**
     * Filter value passed with every request; it is set to "ALL" in onStart, and refreshes and
     * later pages reuse it.
     */
    private String campaignFilter;
    private LinearLayoutManager layoutManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        swipeRefreshLayout = findViewById(R.id.layout_swipe_to_refresh);
        recyclerView = findViewById(R.id.recyclerView_cardList);
        snackbarView = findViewById(R.id.snackbar_layout);
        progressBar = findViewById(R.id.progressBar);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        campaigns = new ArrayList<>();
        campaignAdapter = new CampaignAdapter(this, snackbarView, campaigns);
        recyclerView.setAdapter(campaignAdapter);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorAccent);

        // Both branches attach the same paging check; only the registration call differs by
        // platform level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    loadMoreCampaignsIfNeeded();
                }
            });
        else
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    loadMoreCampaignsIfNeeded();
                }
            });

        // Drawer menu
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the cursor makes the next request fetch the first page, whose result
                // replaces rather than extends the list.
                lastCampaign = null;
                fetchCampaigns();
            }
        });

        // The two verification scores must add up to 4, otherwise the activity closes
        if (AppHelper.getFirstVerificationScore(this)+AppHelper.getSecondVerificationScore(this) != 4) finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.nav_add_campaign) {
            intent = new Intent(this, AddCampaignActivity.class);
            // Request code 1001 is matched again in onActivityResult to reload the list after a
            // campaign is added.
            startActivityForResult(intent, 1001);
        } else if (id == R.id.nav_rate) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.supercodes"));
            startActivity(intent);
        } else if (id == R.id.nav_ralnora_apps) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.appvendor.example"));
            startActivity(intent);
        } else if (id == R.id.nav_contact) {
            AppHelper.openContact(this);
        } else if (id == R.id.nav_about) {
            AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
            aboutDialogFragment.show(getSupportFragmentManager(), "AboutDialog");
        }

        // The drawer is closed after any item, including ids not handled above.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppHelper.log("Supercodes.AppsActivity", "onActivityResult, resultCode " + resultCode);
        // Only result code 2001 on request 1001 triggers a reload; any other result, such as
        // backing out, leaves the list as it is.
        if (requestCode == 1001 && resultCode == 2001) {
            lastCampaign = null;
            // The spinner is switched on by hand here because this reload was not started by a
            // swipe gesture.
            swipeRefreshLayout.setRefreshing(true);
            fetchCampaigns();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only leaves the activity when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning from another screen calls onStart again, and this guard keeps it from
        // reloading a list that is already filled or already loading.
        if(campaigns.isEmpty() && !isLoading) {
            swipeRefreshLayout.setRefreshing(true);
            campaignFilter = "ALL";
            fetchCampaigns();
        }
    }

    private void fetchCampaigns() {
        AppHelper.log("Supercodes.AppsActivity", "getCampaigns");
        isLoading = true;
        // A refresh drops the cursor while a page may still be on its way. That page's answer is
        // then stale and is ignored.
        final Campaign cursor = lastCampaign;
        // The first page sends a null id and a time of 0, while later pages send the id and
        // creation time of the last campaign shown. For example, after a page ending with campaign
        // X, the next call sends X's id and creation time, and the server returns what follows X.
        SupercodesClient.fetchCampaigns(campaignFilter, (lastCampaign == null ? null : lastCampaign.getId()), (lastCampaign == null ? 0L : lastCampaign.getCreatedAt()), new Callback<List<Campaign>>() {
            @Override
            public void onResponse(Call<List<Campaign>> call, Response<List<Campaign>> response) {
                if (cursor != lastCampaign)
                    return;
                if (response.isSuccessful()) {
                    List<Campaign> returnedList = response.body();
                    AppHelper.log("Supercodes.AppsActivity", "returnedList size: " + returnedList.size());
                    if (!returnedList.isEmpty()) {
                        // The old list is cleared only once a first page arrives, so during a
                        // refresh the previous campaigns stay on screen until new data replaces
                        // them.
                        if (lastCampaign == null)
                            campaigns.clear();
                        lastCampaign = returnedList.get(returnedList.size() - 1);
                        campaigns.addAll(returnedList);
                        campaignAdapter.notifyDataSetChanged();
                        isEndOfList = false;
                    } else {
                        // An empty page stops further paging. The "no campaigns" message appears
                        // only when the whole list is empty, not at the end of a longer list. An
                        // empty first page clears the list.
                        isEndOfList = true;
                        if (lastCampaign == null) {
                            campaigns.clear();
                            campaignAdapter.notifyDataSetChanged();
                        }
                        if (campaigns.isEmpty())
                            AppHelper.showSnackbar(snackbarView, getString(R.string.snackBar_message_no_campaigns));
                    }
                } else {
                    AppHelper.logError("Supercodes.AppsActivity", "Response not successful! Code: " + response.code());
                    AppHelper.showSnackbar(snackbarView, getString(R.string.snackBar_message_error_general));
                }
                // Whatever the response, both progress indicators are hidden and isLoading is
                // reset, so later scrolls or refreshes can request again.
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                progressBar.hide();
            }

            @Override
            public void onFailure(Call<List<Campaign>> call, Throwable t) {
                AppHelper.logError("Supercodes.AppsActivity", "onFailure: " + t.getMessage());
                AppHelper.showSnackbar(snackbarView, getString(R.string.snackBar_message_error_general));
                // A failed call leaves lastCampaign and isEndOfList unchanged, so the next scroll
                // near the end asks for the same page again.
                swipeRefreshLayout.setRefreshing(false);
                progressBar.hide();
                isLoading = false;
            }
        });
    }

    /**
     * Checks whether the end of the list is on screen and, if no request is running and paging has
     * not ended, fetches the next page.
     */
    private void loadMoreCampaignsIfNeeded() {
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        // Example: with 20 items, first visible position 14 and 6 children on screen, 14 + 6 = 20
        // reaches the total, so a page is requested. The position check rules out -1, which the
        // layout manager returns when nothing is laid out.
        if (!isLoading && !isEndOfList && ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount) && (firstVisibleItemPosition >= 0)) {
            AppHelper.log("Supercodes.AppsActivity", "visibleItemCount: " + visibleItemCount + ", totalItemCount: " + totalItemCount + ", firstVisibleItemPosition: " + firstVisibleItemPosition);
            progressBar.show();
            fetchCampaigns();
        }
    }

    /**
     * Sets the matching campaign's code count to 0 so its card shows it as sold out. Campaigns are
     * matched by id, only the first match changes, and an id not in the list changes nothing.
     */
    public void markCampaignSoldOut(Campaign campaign) {
        for (Campaign loopCampaign : campaigns) {
            if (loopCampaign.getId().equals(campaign.getId())) {
                loopCampaign.setCodesLeft(0);
                campaignAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Appends a claimed code to the JSON list kept under one key in the multi-process preferences,
     * by reading the current list, adding to it and writing all of it back.
     */
    public void saveClaimedCode(Code code) {
        PreferencesProvider.MultiProcessSharedPreferences prefs = PreferencesProvider.getPreferences(getApplicationContext());
        PreferencesProvider.Editor editor = prefs.edit();
        List<Code> listCodes = new Gson().fromJson(prefs.getString("jsonListClaimedCodes", ""), new TypeToken<List<Code>>(){}.getType());
        // A null parse result starts a new list, so the first claimed code can still be stored.
        if (listCodes == null)
            listCodes = new ArrayList<>();
        listCodes.add(code);
        // Stores the whole list again. commit() writes it through the provider at once.
        editor.putString("jsonListClaimedCodes", new Gson().toJsonTree(listCodes).toString()).commit();
        // The adapter is notified after the write so the rows are redrawn.
        campaignAdapter.notifyDataSetChanged();
    }

}
