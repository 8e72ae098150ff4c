/*
 * Shows one card per key of a map from group name to sponsors. Each card has a header with the key
 * and a RelativeLayout filled with logo ImageViews built in code. Full items take a row alone, and
 * other items pair up two per row, left then right. Their places come from RelativeLayout rules
 * that name neighbouring tiles by view ids taken from each sponsor's id. Tapping a logo calls
 * openSponsorPage, so the context must be a SponsorsActivity, which is also cast to an Activity to
 * read the screen size.
 */
package com.renvolia.conference.base.list;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.activity.SponsorsActivity;
import com.renvolia.conference.base.data.SponsorItem;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

// recyclerView
public class SponsorAdapter extends RecyclerView.Adapter<SponsorAdapter.ViewHolder> {

	/**
	 * Must be a SponsorsActivity: it is cast to Activity for display metrics and to
	 * SponsorsActivity for clicks.
	 */
	private Context mContext;
	ConferenceMainApplication rdeApp;
	/**
	 * Holds the views looked up once per inflated card, so binding does not search the tree again.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		
		public View lytSponsorRowHeader;
		public TextView txtSponsorHeader;
		public RelativeLayout lytWrap;
		public  CardView card;


		public ViewHolder(View v) {
			super(v);
			lytSponsorRowHeader = (View) v.findViewById(R.id.lytSponsorRowHeader);
			txtSponsorHeader = (TextView) v.findViewById(R.id.txtSponsorHeader);

			lytWrap = (RelativeLayout) v.findViewById(R.id.lytWrap);
			card = (CardView) v.findViewById(R.id.card);
			 
			
		}
	}
	
	/**
	 * Keeps the map reference; the card order follows this map's key iteration order.
	 */
	public SponsorAdapter(Context _context, HashMap<String, ArrayList<SponsorItem>> sponsorItems) {
		this.items = sponsorItems;
		rdeApp = ConferenceMainApplication.getInstance();
		this.mContext = _context;
		
	}
	private HashMap<String, ArrayList<SponsorItem>> items;
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		android.view.LayoutInflater inflater = android.view.LayoutInflater.from(parent.getContext());
		View  view = inflater.inflate(R.layout.sponsor_row, parent, false);
		ViewHolder vh = new ViewHolder(view);
		return vh;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		 

		// The application instance is fetched again if it was missing when the adapter was built.
		if (rdeApp == null) {
			rdeApp = ConferenceMainApplication.getInstance();
		}
		
		if (items == null || position >= items.size()) {
			return;
		}
		// Maps the position to a key by listing the key set, which relies on the map not changing
		// between binds.
		String key = new ArrayList<String>(items.keySet()).get(position);
	
		holder.lytSponsorRowHeader.setVisibility(View.VISIBLE);
		holder.txtSponsorHeader.setText(key); 
		
		// A recycled card may still hold the previous group's logos, so they are removed before
		// new ones are added.
		holder.lytWrap.removeAllViews();
	
		
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		 
		// True while a half tile sits on the left waiting for its right-hand partner.
		boolean fullfilled = false;
		for (final SponsorItem sponsorItem : items.get(key)) {
			final	ImageView imageView = new ImageView(mContext);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
 
			imageView.setLayoutParams(lp);
			imageView.setPadding(Utils.dpToPx(mContext, 20), Utils.dpToPx(mContext, 10), Utils.dpToPx(mContext, 20), Utils.dpToPx(mContext, 10));
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					((SponsorsActivity)mContext).openSponsorPage(sponsorItem.linkUrl, sponsorItem.name);
					 
				}
			});
			imageView.setClickable(true);
			TypedValue outValue = new TypedValue();
			mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
			imageView.setBackgroundResource(outValue.resourceId);

			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			 
			// Full tile: width is the screen minus 40dp and height is the screen minus 80dp,
			// divided by 3. On a 1080px screen at 3x density this gives 960 by 280 pixels.
			if (sponsorItem.isFull()) {
				if (items.get(key).indexOf(sponsorItem) == 0) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				} else {
					// Assumes ids run one apart in list order, so id - 1 names the tile placed
					// just before.
					lp.addRule(RelativeLayout.BELOW, sponsorItem.id - 1);
				}
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				// A half tile after a full one starts a new row.
				fullfilled = false;
				
				imageView.getLayoutParams().height = (displaymetrics.widthPixels - Utils.dpToPx(mContext, 80) ) / 3;
				imageView.getLayoutParams().width = displaymetrics.widthPixels - Utils.dpToPx(mContext, 40);
			} else {
				// Half tile: on the same 1080px screen, the height is (1080 - 300) / 3 = 260 and
				// the width is (1080 - 120) / 2 = 480.
				imageView.getLayoutParams().height = (displaymetrics.widthPixels - Utils.dpToPx(mContext, 100) )/ 3;
				imageView.getLayoutParams().width = (displaymetrics.widthPixels - Utils.dpToPx(mContext, 40) )/ 2;
				if (!fullfilled) {
					if (items.get(key).indexOf(sponsorItem) == 0) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					} else {
						lp.addRule(RelativeLayout.BELOW, sponsorItem.id - 1);
					}
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
					fullfilled = true;
				} else {
					// A right-hand half at index 1 shares the top row with its partner. Later ones
					// go below id - 2, the tile before the partner, and right of id - 1, the
					// partner itself.
					if (items.get(key).indexOf(sponsorItem) == 1) {
						lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					} else {
						lp.addRule(RelativeLayout.BELOW, sponsorItem.id - 2);
					}
					lp.addRule(RelativeLayout.RIGHT_OF, sponsorItem.id - 1);
					fullfilled = false;
				}
			}
			// The id is set so that rules on later tiles can find this view.
			imageView.setId(sponsorItem.id);
			// Only URLs starting with http are loaded; any other value leaves the image empty.
			if( sponsorItem.imageUrl!= null && sponsorItem.imageUrl.startsWith("http"))
				Glide.with(mContext).load(sponsorItem.imageUrl).into(imageView);
			holder.lytWrap.addView(imageView);

		
		} 
		
		
	}
	@Override
	public int getItemCount() {
		return  items.size();
	}

}
