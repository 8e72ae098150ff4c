/*
 * Binds an array of programme items into rows inflated from the schedule_row layout. Each row
 * shows a single item and never the header part. getView reuses or inflates a row and hands it to
 * setView, while refresh swaps the array and tells the list to redraw. setView picks one of two
 * looks by whether the item has a stream. Without one, the texts are centred and an icon pair is
 * chosen by type; with one, the highlight is shown and the texts sit left of it. Because rows are
 * recycled, each branch undoes the visibility and layout rules the other branch sets.
 */
package com.renvolia.conference.base.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.utils.StyleManager;
import com.renvolia.framework.list.ItemAdapter;
import com.renvolia.framework.utils.Log;

public class SpeakerProgrammeListAdapter extends ItemAdapter {

	/**
	 * The array setView reads; refresh replaces only this field, while the constructor also hands
	 * the first array to the superclass.
	 */
	private ProgrammeItem[] items;
	private static final String TAG = ScheduleListAdapter.class.getSimpleName();

	public SpeakerProgrammeListAdapter(Context context, int textViewResourceId, ProgrammeItem[] items) {
		super(context, textViewResourceId, items);
		this.items = items;
	}

	/**
	 * Passing null makes setView leave every row as it is.
	 */
	public void refresh(ProgrammeItem[] newItems) {
		items = newItems;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		View view = v;
		// A null view means there is no recycled row to reuse, so a fresh one is inflated.
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.schedule_row, null);
		}

		setView(pos, view);
		return view;
	}

	@Override
	public void setView(int pos, View view) {
		// Skips binding when the array is null or shorter than the position, for example after
		// refresh with fewer items.
		if (items == null || pos >= items.length) {
			return;
		}

		View rowHeader = view.findViewById(R.id.lytScheduleRowHeader);
		View rowLyt = view.findViewById(R.id.lytScheduleRowItem);

		if (rowHeader.getVisibility() != View.GONE) {
			rowHeader.setVisibility(View.GONE);
		}
		if (rowLyt.getVisibility() != View.VISIBLE) {
			rowLyt.setVisibility(View.VISIBLE);
		}

		ImageView highlight = (ImageView) view.findViewById(R.id.imgScheduleItemHighlight);
		RelativeLayout lytScheduleItemTexts = (RelativeLayout) view.findViewById(R.id.lytScheduelItemTexts);

		TextView title = (TextView) view.findViewById(R.id.txtStreamItemTitle);

		ImageView imgDrinkLeft = (ImageView) view.findViewById(R.id.imgDrinkLeft);
		ImageView imgDrinkRight = (ImageView) view.findViewById(R.id.imgDrinkRight);


		// The empty text clears a title left over from the item this recycled row showed before.
		if (title != null && items[pos].title != null) {
			title.setText(items[pos].title);
		} else if (title != null) {
			title.setText("");
		}

		if (items[pos].stream == null) {
			highlight.setVisibility(View.GONE);
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) lytScheduleItemTexts.getLayoutParams();
			// Passing 0 as the anchor removes the RIGHT_OF and LEFT_OF rules, so the texts no
			// longer hang off the highlight.
			param.addRule(RelativeLayout.RIGHT_OF, 0);
			param.addRule(RelativeLayout.LEFT_OF, 0);

			param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			lytScheduleItemTexts.setLayoutParams(param);

			// Types match case-insensitively; any other type shows no icons.
			imgDrinkLeft.setVisibility(View.GONE);
			imgDrinkRight.setVisibility(View.GONE);
			if (items[pos].type != null) {
				
				if(items[pos].type.equalsIgnoreCase("drinks")){
					imgDrinkLeft.setVisibility(View.VISIBLE);
					imgDrinkLeft.setImageResource(R.drawable.schedule_tile_icon_dinner);
					imgDrinkRight.setVisibility(View.VISIBLE);
					imgDrinkRight.setImageResource(R.drawable.schedule_tile_icon_dinner);
					
				}  else if(items[pos].type.equalsIgnoreCase("event")){
					imgDrinkLeft.setVisibility(View.VISIBLE);
					imgDrinkLeft.setImageResource(R.drawable.schedule_tile_icon_tour);
					imgDrinkRight.setVisibility(View.VISIBLE);
					imgDrinkRight.setImageResource(R.drawable.schedule_tile_icon_tour);

				}  else if(items[pos].type.equalsIgnoreCase("registration")){
					imgDrinkLeft.setVisibility(View.VISIBLE);
					imgDrinkLeft.setImageResource(R.drawable.schedule_tile_icon_reception);
					imgDrinkRight.setVisibility(View.VISIBLE);
					imgDrinkRight.setImageResource(R.drawable.schedule_tile_icon_reception);

				}


			}

		} else {
			highlight.setVisibility(View.VISIBLE);
			imgDrinkLeft.setVisibility(View.GONE);
			imgDrinkRight.setVisibility(View.GONE);
			// Puts back the layout's rules, which a row that showed an item without a stream
			// changed: the texts sit left of the highlight and are not centred.
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) lytScheduleItemTexts.getLayoutParams();
			// The LEFT_OF rule is set again and CENTER_IN_PARENT is cleared with 0, undoing the
			// no-stream branch.
			param.addRule(RelativeLayout.LEFT_OF, highlight.getId());
			param.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			lytScheduleItemTexts.setLayoutParams(param);

		}

		 
				 Log.d("SCHED applyLocationFromStreamId()");
				 
				 // A style of 0 gives the layout's highlight background.
				 int colLocation = StyleManager.getInstance().getStyle(items[pos].stream); 
				 if(colLocation != 0){
				 highlight.setBackgroundColor(colLocation);
				 } else {
				 highlight.setBackgroundResource(R.color.sick_green);
				 }


	}

	/**
	 * Builds a drawable name from the stream number, for example stream 3 gives
	 * cra_planner_tile_stream3, and looks its id up by name; getIdentifier yields 0 when no such
	 * drawable exists.
	 */
	private void applyLocationFromStreamId(int stream, ImageView highlight, TextView drinkConc, String drinkText) {
		
		highlight.setImageResource(app.getResources().getIdentifier("cra_planner_tile_stream"+stream, "drawable", app.getPackageName()));
		highlight.setVisibility(View.VISIBLE);
		
	}
}
