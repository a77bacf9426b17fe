/*
 * Binds campaign cards in a RecyclerView: each card shows the app's icon, title, developer, a star
 * rating and either a claimed label or a low-stock count. bind reads the stored list of claimed
 * codes through PreferencesProvider to decide whether the campaign is claimed. It loads the icon
 * with Picasso and, once loading succeeds, picks a card color from the icon with Palette. Both the
 * color and the claimed flag are kept on the CampaignViewHolder so that the card's click listener
 * can pass them to CampaignActionsDialogFragment when the dialog opens.
 */
package com.ralnora.supercodes.ui.campaigns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralnora.supercodes.R;
import com.ralnora.supercodes.models.AppInfo;
import com.ralnora.supercodes.models.Campaign;
import com.ralnora.supercodes.models.Code;
import com.ralnora.supercodes.ui.CampaignActionsDialogFragment;
import com.ralnora.supercodes.utils.AppHelper;
import com.ralnora.supercodes.utils.PreferencesProvider;

import java.util.ArrayList;
import java.util.List;

public class CampaignAdapter extends RecyclerView.Adapter {

    private Context context;
    private View view;
    private List<Campaign> campaigns;
    /**
     * Reads go through a content provider query rather than direct SharedPreferences access, so
     * each bind performs one provider round trip.
     */
    private PreferencesProvider.MultiProcessSharedPreferences preferences;
    private PreferencesProvider.Editor editor;

    public CampaignAdapter(Context context, View view, List<Campaign> campaigns) {
        this.context = context;
        this.view = view;
        this.campaigns = campaigns;
        // Both come from the application context. The editor is created once here and reused;
        // commit clears its pending values after each write.
        preferences = PreferencesProvider.getPreferences(context.getApplicationContext());
        editor = preferences.edit();
    }

    @Override
    public int getItemCount() {
        return campaigns.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCampaignViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bind((CampaignViewHolder) holder, position);
    }

    public void bind(final CampaignViewHolder holder, int position) {
        final Campaign campaign = this.campaigns.get(position);
        AppInfo appInfo = campaign.getAppInfo();
        // Holders are recycled, so the color is reset on every bind. The accent color stays when
        // the icon fails to load, because onError does nothing, or when Palette finds no matching
        // swatch.
        holder.color = context.getResources().getColor(R.color.colorAccent);

        // Load the app icon, then take the card color from it
        Picasso.with(context).load(Uri.parse(appInfo.getIconURL()).buildUpon().build().toString()).fit().centerCrop().into(holder.appIcon, new Callback() {
            @Override
            public void onSuccess()
            {
                // The target accepts only swatches with saturation between 0.2 and 0.8 and
                // lightness between 0.1 and 0.7. Within those ranges, the weights rank candidates
                // by population and lightness more than by saturation.
                Target options = new Target.Builder()
                        .setTargetSaturation(0.45f)
                        .setMaximumSaturation(0.8f)
                        .setMinimumSaturation(0.2f)
                        .setMinimumLightness(0.1f)
                        .setTargetLightness(0.5f)
                        .setMaximumLightness(0.7f)
                        .setPopulationWeight(0.6f)
                        .setSaturationWeight(0.4f)
                        .setLightnessWeight(0.6f)
                        .setExclusive(false)
                        .build();
                Bitmap bm = ((BitmapDrawable) holder.appIcon.getDrawable()).getBitmap();
                // clearFilters removes Palette's default color filters, so every color in the icon
                // is considered before matching against the target.
                Palette.Swatch swatch = new Palette.Builder(bm).addTarget(options).clearFilters().generate().getSwatchForTarget(options);
                if (swatch != null) {
                    holder.color = swatch.getRgb();
                }
            }

            @Override
            public void onError() {
            }

        });

        // The claimed codes are stored as a single JSON array under one key and are parsed again
        // on every bind. A null parse result, as for a missing or empty value, becomes an empty
        // list.
        String claimedCodesString = preferences.getString("jsonListClaimedCodes", "");
        Gson gson = new Gson();
        List<Code> claimedCodes = gson.fromJson(claimedCodesString, new TypeToken<List<Code>>() {}.getType());
        if (claimedCodes == null) {
            claimedCodes = new ArrayList<>();
        }
        holder.claimed = false;
        // A campaign counts as claimed when any stored code has the same campaign id; the loop
        // stops at the first match.
        for (Code claimedCode : claimedCodes) {
            if (claimedCode.getCampaignId().equals(campaign.getId())) {
                holder.claimed = true;
                break;
            } else {
                holder.claimed = false;
            }
        }
        holder.title.setText(appInfo.getTitle());
        holder.developer.setText(appInfo.getDeveloper());
        if (holder.claimed) {
            holder.codesLeft.setText(context.getString(R.string.text_claimed));
        } else {
            int codesLeft = campaign.getCodesLeft();
            AppHelper.log("Supercodes.CampaignCardAdapter", codesLeft + " codes left for " + campaign.getAppInfo().getTitle());

            // The count is shown only when five or fewer codes remain. For example, 3 fills the
            // format string with 3, while 12 blanks the field so a recycled card does not keep
            // older text.
            if (codesLeft <= 5) {
                holder.codesLeft.setText(String.format(context.getString(R.string.textView_codes_left), codesLeft));
            } else {
                holder.codesLeft.setText("");
            }
        }

        // Fill the stars to show the rating.
        double rating = campaign.getAppInfo().getRating();
        // The first block decides whether starHalf shows; the later blocks only show it, for a
        // rating whose fraction is from .25 to .5. For example, 2.3 ends with two full stars and
        // the half star shown.
        if (rating >= 0.5) {
            holder.star1.setVisibility(View.VISIBLE);
            if (rating < 1.5 && rating >= 1.25) {
                holder.starHalf.setVisibility(View.VISIBLE);
            } else {
                holder.starHalf.setVisibility(View.GONE);
            }
        } else {
            holder.star1.setVisibility(View.GONE);
            if (rating >= 0.25) {
                holder.starHalf.setVisibility(View.VISIBLE);
            } else {
                holder.starHalf.setVisibility(View.GONE);
            }
        }

        if (rating >= 1.5) {
            holder.star2.setVisibility(View.VISIBLE);
            if (rating < 2.5 && rating >= 2.25) {
                holder.starHalf.setVisibility(View.VISIBLE);
            } else {
                holder.starHalf.setVisibility(View.GONE);
            }
        } else {
            holder.star2.setVisibility(View.GONE);
            if (rating >= 1.25) {
                holder.starHalf.setVisibility(View.VISIBLE);
            }
        }

        // For a rating of 3.4, stars one to three are shown. This block shows starHalf because 3.4
        // lies in [3.25, 3.5), and the next block shows it again. Stars four and five stay hidden.
        if (rating >= 2.5) {
            holder.star3.setVisibility(View.VISIBLE);
            if (rating < 3.5 && rating >= 3.25) {
                holder.starHalf.setVisibility(View.VISIBLE);
            }
        } else {
            holder.star3.setVisibility(View.GONE);
            if (rating >= 2.25) {
                holder.starHalf.setVisibility(View.VISIBLE);
            }
        }

        if (rating >= 3.5) {
            holder.star4.setVisibility(View.VISIBLE);
            if (rating < 4.5 && rating >= 4.25) {
                holder.starHalf.setVisibility(View.VISIBLE);
            }
        } else {
            holder.star4.setVisibility(View.GONE);
            if (rating >= 3.25) {
                holder.starHalf.setVisibility(View.VISIBLE);
            }
        }

        // For a rating of 4.7, all five stars show, and starHalf stays hidden because the first
        // two blocks set it to GONE and none of the later ranges match.
        if (rating >= 4.5) {
            holder.star5.setVisibility(View.VISIBLE);
        } else {
            holder.star5.setVisibility(View.GONE);
            if (rating >= 4.25) {
                holder.starHalf.setVisibility(View.VISIBLE);
            }
        }

        // The listener reads holder.color and holder.claimed when the card is clicked, not when it
        // is bound. A palette color found after binding is therefore used if it arrives before the
        // click.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                CampaignActionsDialogFragment dialogFragment = CampaignActionsDialogFragment.newInstance(campaign, holder.color, holder.claimed);
                // Casting to AppCompatActivity requires that the adapter was built with an
                // activity context, not the application context.
                dialogFragment.show(((AppCompatActivity) context).getSupportFragmentManager(), "CampaignActionsDialog");
            }
        });
    }

    public CampaignViewHolder createCampaignViewHolder(ViewGroup parent, int viewType) {
        // Create a new view
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_campaign_card, parent, false);

        return new CampaignViewHolder(view);
    }
}
