/*
 * Feeds a RecyclerView with social posts, each bound into a social_item_row card. A card shows the
 * network icon, author, Twitter handle, post age, message and an optional picture.
 * onCreateViewHolder inflates the card and SimpleViewHolder caches its child views;
 * onBindViewHolder fills them from the item at that position. The card and its options icon both
 * carry the item as their tag, so the card click listener and the popup's share action get the
 * item back from the clicked view. The list is kept by reference, and getItemCount reads its size.
 */
package com.renvolia.conference.base.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ATSocialItem;
import com.renvolia.conference.base.utils.ATSocialUtils;
import com.renvolia.conference.base.utils.FuzzyDate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SocialAdapter extends RecyclerView.Adapter<SocialAdapter.SimpleViewHolder>
{
    private Context context = null;
    private ArrayList<ATSocialItem> items = null;
    private View.OnClickListener onClickListener = null;

    /**
     * Parses publishTime as date, 'T', time to the second and a numeric zone offset such as +0100.
     * One instance is shared by all binds.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    public SocialAdapter(Context context, ArrayList<ATSocialItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Each card takes the listener when it is bound, so only cards bound after this call get it;
     * the card's tag holds its ATSocialItem.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public CardView carView;
        public ImageView imgSocialType;
        public TextView txtSocialName;
        public TextView txtSocialTag;
        public TextView txtSocialTime;
        public ImageView imgSocialOptions;
        public ImageView imgSocialPicture;
        public TextView txtSocialMessage;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            // The row root is the CardView itself, as inflated by onCreateViewHolder.
            carView = (CardView)itemView;
            imgSocialType = (ImageView)itemView.findViewById(R.id.imgSocialType);
            txtSocialName = (TextView)itemView.findViewById(R.id.txtSocialName);
            txtSocialTag = (TextView)itemView.findViewById(R.id.txtSocialTag);
            txtSocialTime = (TextView)itemView.findViewById(R.id.txtSocialTime);
            imgSocialOptions = (ImageView)itemView.findViewById(R.id.imgSocialOptions);
            imgSocialPicture = (ImageView)itemView.findViewById(R.id.imgSocialPicture);
            txtSocialMessage = (TextView)itemView.findViewById(R.id.txtSocialMessage);
        }
    }

    /**
     * Inflates against the parent without attaching, so the card gets layout params from the
     * RecyclerView while the RecyclerView adds the card itself.
     */
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the Social Item layout
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.social_item_row, parent, false);
        return new SimpleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, int position) {
        ATSocialItem item = items.get(position);

        // Set the social logo
        int imageRid = R.drawable.cra_social_icon_facebook;
        // Any type not listed (read as null) keeps the Facebook icon.
        if (item.type != null) switch (item.type) {
            case FACEBOOK:
                imageRid = R.drawable.cra_social_icon_facebook;
                break;
            case TWITTER:
                imageRid = R.drawable.cra_social_icon_twitter;
                break;
            case INSTAGRAM:
                imageRid = R.drawable.cra_social_icon_instagram;
                break;
        }
        holder.imgSocialType.setImageResource(imageRid);

        // Set the name
        holder.txtSocialName.setText(item.fromName);

        // Set the from account
        if (item.type == ATSocialItem.SocialType.TWITTER) {
            // Only Twitter posts show the handle, prefixed with " @"; other types hide the tag so
            // a recycled card does not keep it.
            holder.txtSocialTag.setText(" @"+item.fromAccount);
            holder.txtSocialTag.setVisibility(View.VISIBLE);
        } else {
            holder.txtSocialTag.setVisibility(View.GONE);
        }

        // Set date stamp
        try {
            // A null or unparseable publishTime lands in the catch, which blanks the time.
            // Otherwise FuzzyDate turns the epoch milliseconds into a relative label.
            Date date = sdf.parse(item.publishTime);
            holder.txtSocialTime.setText(FuzzyDate.getTimeAgo(date.getTime()));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            holder.txtSocialTime.setText("");
        }

        // Set the options menu listener and tag
        holder.imgSocialOptions.setOnClickListener(new OptionsMenuClick());
        // A new listener is made on each bind; the tag lets its popup find the item of the icon
        // that was clicked.
        holder.imgSocialOptions.setTag(item);

        // Set the message text
        holder.txtSocialMessage.setText(item.text);

        // Only URLs starting with "http", which covers https, are loaded; otherwise the picture is
        // hidden.
        if (item.imageUrl != null && item.imageUrl.startsWith("http")) {
            holder.imgSocialPicture.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(item.imageUrl)
                    .into(holder.imgSocialPicture);
        } else {
            holder.imgSocialPicture.setVisibility(View.GONE);
        }

        // set the click listener of the card
        holder.carView.setOnClickListener(onClickListener);
        holder.carView.setTag(item);
    }

    /**
     * Opens the options popup for a post. The share entry's title is set in code, and picking any
     * entry returns true so the click counts as handled. Share passes the post's text, or its
     * caption when text is null, together with its link to ATSocialUtils.shareSocialItem.
     */
    private class OptionsMenuClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.getMenuInflater().inflate(R.menu.social_popup_menu, popupMenu.getMenu());

            MenuItem menuItem = popupMenu.getMenu().findItem(R.id.menuItemShare);
            menuItem.setTitle("Share...");

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The item is read from the icon's tag at click time, so it matches the last
                    // bind of that recycled row.
                    ATSocialItem socialItem = (ATSocialItem)v.getTag();

                    if (item.getItemId() == R.id.menuItemShare) {
                        if (socialItem != null) {
                            String text = (socialItem.text == null ? socialItem.caption : socialItem.text);
                            ATSocialUtils.shareSocialItem(context, text, socialItem.linkUrl);
                        }
                    }

                    return true;
                }
            });

            popupMenu.show();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
