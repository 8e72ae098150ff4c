/*
 * Binds speaker rows, each with a photo, a name and company text that may hold HTML, from a
 * SpeakerItem array: getView inflates speaker_row when no recycled view is passed, and setView
 * fills it.
 */
package com.renvolia.conference.base.list;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.SpeakerItem;
import com.renvolia.framework.list.ItemAdapter;

public class ScheduleSpeakerListAdapter extends ItemAdapter
{
    /**
     * Array read by position in setView; when it is null, or the position is past its end, the row
     * is left untouched.
     */
    SpeakerItem[] items;

    public ScheduleSpeakerListAdapter (Context context, int resource,
                                       SpeakerItem[] items)
    {
        super(context, resource, items);
        this.items = items;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.speaker_row, null);
        }

        setView(position, v);

        return v;
    }

    @Override
    public void setView (int position, View v)
    {
        // Glide is given the application rather than the row's context, so image loads follow the
        // application's lifecycle.
        ConferenceMainApplication rdeApp = ConferenceMainApplication.getInstance();

        if (items != null && position < items.length) {
            ImageView imgSpeakerImage = v.findViewById(R.id.imgSpeakerImage);
            TextView txtSpeakerName = v.findViewById(R.id.txtSpeakerName);
            TextView txtSpeakerDescription = v.findViewById(R.id.txtSpeakerDescription);

            // Only URLs starting with "http" are loaded, which covers https as well.
            // RoundedCorners(16) rounds the corners by 16 pixels. Missing data clears the image
            // and texts, so a recycled row does not show the previous speaker.
            if (items[position].imageUrl != null && items[position].imageUrl.startsWith("http")) {
                Glide.with(rdeApp)
                        .load(items[position].imageUrl)
                        .transform(new RoundedCorners(16))
                        .into(imgSpeakerImage);
            } else {
                Glide.with(rdeApp).clear(imgSpeakerImage);
            }
            // A null name or company is shown as empty text so a recycled row does not keep the
            // previous speaker's values.
            if (items[position].name != null) {
                txtSpeakerName.setText(items[position].name);
            } else {
                txtSpeakerName.setText("");
            }
            if (items[position].company != null) {
                // Html.fromHtml renders markup in the company field as styled text instead of
                // showing the raw tags.
                txtSpeakerDescription.setText(Html.fromHtml(items[position].company));
            } else {
                txtSpeakerDescription.setText("");
            }
        }
    }
}
