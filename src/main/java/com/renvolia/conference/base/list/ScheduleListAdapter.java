/*
 * Fills the rows of a schedule list from an array of ProgrammeItem. Each row layout holds both a
 * header part and an item part, and only one of them is shown. getView inflates schedule_row when
 * no recycled view is passed and hands it to setView, which does all the binding. refresh swaps
 * the array and asks the list to rebind. Item rows pick their alignment, side icons and text-block
 * layout rules from the item type, then take the highlight colour from StyleManager by the item's
 * stream. Because rows are recycled, every branch resets the visibility and rules that another
 * branch may have set.
 */
package com.renvolia.conference.base.list;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.utils.StyleManager;
import com.renvolia.framework.list.ItemAdapter;
import com.renvolia.framework.utils.Log;

public class ScheduleListAdapter extends ItemAdapter
{

    private static final String TAG = "ScheduleListAdapter";
    /**
     * Array that setView reads by position. refresh replaces it, and when it is null setView
     * leaves the row untouched.
     */
    private ProgrammeItem[] items;
    private View.OnClickListener onMoreClickListener;
    /**
     * Application singleton taken in the constructor; setView fetches it again if it is still null
     * at bind time.
     */
    ConferenceMainApplication rdeApp;

    public ScheduleListAdapter (Context context, int resource,
                                ProgrammeItem[] items)
    {
        super(context, resource, items);
        this.items = items;
        rdeApp = ConferenceMainApplication.getInstance();
    }

    /**
     * Replaces the array that setView reads, then notifyDataSetChanged makes the list call getView
     * again for its rows.
     */
    public void refresh (ProgrammeItem[] items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        // A null convertView means there is no row to recycle, so schedule_row is inflated; with a
        // null parent the root's layout params from the XML are not resolved against the list.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.schedule_row, null);
        }

        setView(position, v);

        return v;
    }

    @Override
    public void setView (int position, View v)
    {
        if (rdeApp == null) {
            rdeApp = ConferenceMainApplication.getInstance();
        }

        // A null array, or a position past its end, leaves the view as it was last bound.
        if (items != null && position < items.length) {
            final View lytHeader = v.findViewById(R.id.lytScheduleRowHeader);
            final View lytItem = v.findViewById(R.id.lytScheduleRowItem);

            // Header rows show only the header part. Both parts are set every time because a
            // recycled view may come from the other kind of row, and each visibility is changed
            // only when it differs.
            if (items[position].header) {
                if (lytHeader.getVisibility() != View.VISIBLE) {
                    lytHeader.setVisibility(View.VISIBLE);
                }
                if (lytItem.getVisibility() != View.GONE) {
                    lytItem.setVisibility(View.GONE);
                }

                final TextView txtScheduleHeader = (TextView)v.findViewById(R.id.txtScheduleHeader);
                if (txtScheduleHeader != null) {
                    Log.d("TIM id: " + items[position].id);
                    Log.d("TIM start: " + items[position].start);
                    Log.d("TIM end: " + items[position].end);
                    // The header shows start and end in upper case joined by " - ", so "9:00 am"
                    // and "10:30 am" give "9:00 AM - 10:30 AM". Without an end only the start
                    // shows, and with no start the text is not set.
                    if (items[position].start != null) {
                        if (items[position].end != null)
                            txtScheduleHeader.setText(items[position].start.toUpperCase() + " - " + items[position].end.toUpperCase());
                        else
                            txtScheduleHeader.setText(items[position].start.toUpperCase());
                    }
                }
            } else {
                if (lytHeader.getVisibility() != View.GONE) {
                    lytHeader.setVisibility(View.GONE);
                }
                if (lytItem.getVisibility() != View.VISIBLE) {
                    lytItem.setVisibility(View.VISIBLE);
                }

                final ImageView imgHighlight = (ImageView)v.findViewById (R.id.imgScheduleItemHighlight);
                final RelativeLayout rlTexts = (RelativeLayout)v.findViewById(R.id.lytScheduelItemTexts);

                final TextView txtStreamItemTitle = (TextView)v.findViewById(R.id.txtStreamItemTitle);
                final ImageView imgDrinkLeft = (ImageView)v.findViewById(R.id.imgDrinkLeft);
                final ImageView imgDrinkRight = (ImageView)v.findViewById(R.id.imgDrinkRight);

                // Both side icons are hidden first so a recycled row keeps none from its last
                // item; the type checks below show them again where a type asks for it.
                imgDrinkLeft.setVisibility(View.GONE);
                imgDrinkRight.setVisibility(View.GONE);

                Log.d("SCHED items[position].type: " + items[position].type);

                // Because && binds tighter than ||, this reads as session, or workshop, or (event
                // and not lunch). Such items get a left-aligned title beside the highlight bar;
                // every other type goes to the centred branch.
                if( items[position].type.equalsIgnoreCase("session") ||
                    items[position].type.equalsIgnoreCase("workshop") ||
                    items[position].type.equalsIgnoreCase("event") &&
                    !items[position].type.equalsIgnoreCase("lunch"))
                {
                    txtStreamItemTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                    // These three lines only write the title, the stream and the configured stream
                    // name to the log.
                    Log.e(items[position].title);
                    Log.e(items[position].stream);
                    Log.e(app.config.getValue("stream", "stream" + items[position].stream));

                    imgHighlight.setVisibility(View.VISIBLE);

                    // Puts the text block to the left of the highlight bar. Rules stay on the
                    // params until they are overwritten, so the RIGHT_OF that the other branch may
                    // have set is removed with anchor 0.
                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlTexts.getLayoutParams();
                    lp.addRule(RelativeLayout.RIGHT_OF, 0);
                    lp.addRule(RelativeLayout.LEFT_OF, imgHighlight.getId());
                    rlTexts.setLayoutParams(lp);
                }
                else
                {
                    // Non-session items are centred, optionally flanked by icons
                    txtStreamItemTitle.setGravity(Gravity.CENTER);
                    imgHighlight.setVisibility(View.GONE);
                    // The text block loses both side anchors and is centred vertically; the type
                    // checks below may anchor it to the icons again before the params are set
                    // back.
                    final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlTexts.getLayoutParams();
                    lp.addRule(RelativeLayout.RIGHT_OF, 0);
                    lp.addRule(RelativeLayout.LEFT_OF, 0);
                    lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    if (items[position].type != null) {
                        Log.e("title: " + items[position].title);
                        Log.e("type: " + items[position].type);
                        // welcome and lunch show an icon on each side with the text between them.
                        // drinks, tour and reception show only the left icon, with the text to its
                        // right. break and any other type keep both icons hidden and the text
                        // centred.
                        if (items[position].type.equalsIgnoreCase("welcome")) {
                            imgDrinkLeft.setVisibility(View.VISIBLE);
                            imgDrinkLeft.setImageResource(R.drawable.cra_schedule_tile_icon_reception);
                            imgDrinkRight.setVisibility(View.VISIBLE);
                            imgDrinkRight.setImageResource(R.drawable.cra_schedule_tile_icon_reception);
                            lp.addRule(RelativeLayout.RIGHT_OF, imgDrinkLeft.getId());
                            lp.addRule(RelativeLayout.LEFT_OF, imgDrinkRight.getId());
                        } else if (items[position].type.equalsIgnoreCase("drinks")) {
                            imgDrinkLeft.setVisibility(View.VISIBLE);
                            imgDrinkLeft.setImageResource(R.drawable.cra_schedule_tile_icon_dinner);
                            imgDrinkRight.setVisibility(View.GONE);
                            imgDrinkRight.setImageResource(R.drawable.cra_schedule_tile_icon_dinner);
                            lp.addRule(RelativeLayout.RIGHT_OF, imgDrinkLeft.getId());
                        } else if (items[position].type.equalsIgnoreCase("tour")) {
                            imgDrinkLeft.setVisibility(View.VISIBLE);
                            imgDrinkLeft.setImageResource(R.drawable.cra_schedule_tile_icon_tour);
                            imgDrinkRight.setVisibility(View.GONE);
                            imgDrinkRight.setImageResource(R.drawable.cra_schedule_tile_icon_tour);
                            lp.addRule(RelativeLayout.RIGHT_OF, imgDrinkLeft.getId());
                        } else if (items[position].type.equalsIgnoreCase("reception")) {
                            imgDrinkLeft.setVisibility(View.VISIBLE);
                            imgDrinkLeft.setImageResource(R.drawable.cra_schedule_tile_icon_reception);
                            imgDrinkRight.setVisibility(View.GONE);
                            imgDrinkRight.setImageResource(R.drawable.cra_schedule_tile_icon_reception);
                            lp.addRule(RelativeLayout.RIGHT_OF, imgDrinkLeft.getId());
                        } else if (items[position].type.equalsIgnoreCase("lunch")) {
                            imgDrinkLeft.setVisibility(View.VISIBLE);
                            imgDrinkLeft.setImageResource(R.drawable.schedule_tile_icon_coffee);
                            imgDrinkRight.setVisibility(View.VISIBLE);
                            imgDrinkRight.setImageResource(R.drawable.schedule_tile_icon_coffee);
                            lp.addRule(RelativeLayout.RIGHT_OF, imgDrinkLeft.getId());
                            lp.addRule(RelativeLayout.LEFT_OF, imgDrinkRight.getId());
                        } else if (items[position].type.equalsIgnoreCase("break")) {
                            imgDrinkLeft.setVisibility(View.GONE);
                            imgDrinkRight.setVisibility(View.GONE);
                        }
                    }
                    // Setting the params back makes the layout apply the changed rules.
                    rlTexts.setLayoutParams(lp);
                }

                // A null title is shown as empty so a recycled row does not keep its last title.
                if (txtStreamItemTitle != null) {
                    if (items[position].title != null) {
                        txtStreamItemTitle.setText(items[position].title);
                    } else {
                        txtStreamItemTitle.setText("");
                    }
                }

                Log.d("SCHED applyLocationFromStreamId()");
                // A style of 0 is taken as none, and the highlight gets the layout's background.
                int wantedStyle = StyleManager.getInstance().getStyle(items[position].stream);
                if (wantedStyle != 0) {
                    imgHighlight.setBackgroundColor(wantedStyle);
                } else {
                    imgHighlight.setBackgroundResource(R.color.sick_green);
                }
            }
        }
    }

    /**
     * Shows the tile image and name for a stream number. The drawable is looked up by name, so 3
     * gives cra_planner_tile_stream3, and the title is the value of key stream3 in the stream
     * section of app.config. getIdentifier yields 0 when no drawable has that name. Both views are
     * then made visible, since a bind may have hidden them.
     */
    private void applyLocationFromStreamId(int streamId, ImageView imgHighlight, TextView txtStreamItemTitle) {
        Log.d("SCHED applyLocationFromStreamId()");
        int wantedImage = app.getResources()
                .getIdentifier("cra_planner_tile_stream" + streamId, "drawable", app.getPackageName());
        imgHighlight.setImageResource(wantedImage);
        txtStreamItemTitle.setText(app.config.getValue("stream", "stream" + streamId));

        txtStreamItemTitle.setVisibility(View.VISIBLE);
        imgHighlight.setVisibility(View.VISIBLE);
    }
}
