/*
 * Holds the views of one inflated campaign card, looked up once when the holder is created so that
 * each bind can reuse them. It also carries two values that CampaignAdapter.bind sets on every
 * bind, the card color and the claimed flag, which the card's click listener reads later.
 */
package com.ralnora.supercodes.ui.campaigns;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnora.supercodes.R;

class CampaignViewHolder extends RecyclerView.ViewHolder {

        ImageView appIcon, star1, star2, star3, star4, star5, starHalf;
        TextView title, codesLeft, developer;
        CardView card;
        /**
         * Starts as the accent color on each bind and is replaced asynchronously by the icon's
         * palette color.
         */
        int color;
        boolean claimed;

        /**
         * Every id must exist in layout_campaign_card; otherwise the matching field is null and
         * bind fails when it uses that field.
         */
        CampaignViewHolder(View itemView) {
            super(itemView);

            this.appIcon = itemView.findViewById(R.id.imageView_app_icon);
            this.star1 = itemView.findViewById(R.id.imageView_star_1);
            this.star2 = itemView.findViewById(R.id.imageView_star_2);
            this.star3 = itemView.findViewById(R.id.imageView_star_3);
            this.star4 = itemView.findViewById(R.id.imageView_star_4);
            this.star5 = itemView.findViewById(R.id.imageView_star_5);
            this.starHalf = itemView.findViewById(R.id.imageView_star_half);
            this.title = itemView.findViewById(R.id.textView_title);
            this.codesLeft = itemView.findViewById(R.id.textView_codes_left);
            this.developer = itemView.findViewById(R.id.textView_developer_name);
            this.card = itemView.findViewById(R.id.cardView_campaign);
        }
}
