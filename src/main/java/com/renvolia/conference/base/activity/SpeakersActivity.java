/*
 * Lists the speakers from the programme feed beside an A-Z column built from the first letters of
 * their names. The speaker list adapter converts between list rows and sections. Tapping a speaker
 * turns the row position into an index in the feed's speaker array and opens
 * SpeakersDetailsActivity with that speaker's id. Tapping a letter scrolls the speaker list to the
 * first row for that letter.
 */
package com.renvolia.conference.base.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.SpeakerItem;
import com.renvolia.conference.base.list.AZItemAdapter;
import com.renvolia.conference.base.list.SpeakerListAdapter;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Collections;

public class SpeakersActivity extends ConferenceActivity {

    private ListView lstSpeaker;
    SpeakerListAdapter speakerListAdapter;
    private ListView lstAZ;

    private Toolbar tlbMain;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.speaker_page);

        if ((app == null) || (!app.frameworkInitialised)) {
            // Check if the app has crashed
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        } else {

            // Use the programme feed to get the speaker items
            final SpeakerItem[] speakers = rdeApp.programFeed.getSpeakerItems();

            // Init speaker list
            lstSpeaker = (ListView) findViewById(R.id.lstSpeaker);
            // The adapter's section methods are used by both click listeners to convert between
            // list rows and letters.
            speakerListAdapter = new SpeakerListAdapter(this, R.id.txtSpeakerName, speakers);
            lstSpeaker.setAdapter(speakerListAdapter);
            lstSpeaker.setOnItemClickListener(onItemClickListener);

            // Use the programme feed to build the AZ Names
            ArrayList<String> azList = new ArrayList<>();
            // Collects each distinct upper-cased first letter; names "anna", "Ben" and "alex" give
            // "A" and "B".
            for (int i = speakers.length - 1; i >= 0; i--) {
                final String letter = speakers[i].name.substring(0, 1).toUpperCase();

                if (azList.contains(letter) == false) {
                    azList.add(letter);
                }
            }
            // Sorting makes the order of the loop irrelevant and keeps the column alphabetical.
            Collections.sort(azList);

            // init AZ list
            lstAZ = (ListView) findViewById(R.id.lstAZ);
            lstAZ.setAdapter(new AZItemAdapter(getApplicationContext(), R.id.txtLetter, azList));
            lstAZ.setOnItemClickListener(onAZItemClickListener);

            tlbMain = (Toolbar) findViewById(R.id.tlbMain);

            initToolbar();
        }

    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override protected void onStop() {
        super.onStop();
    }

    // Defines the way the toolbar (title & background) are determined and initialised
    private void initToolbar() {
        // Set toolbar and initialise status bar colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Golden yellow status bar for this screen, on Lollipop and later.
            window.setStatusBarColor(getResources().getColor(R.color.golden_yellow));
        }

        setSupportActionBar(tlbMain);

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Called when the user clicks a speaker from the list
     */
    public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        // The adapter's section number for the clicked row is subtracted from the row position to
        // get the speaker index; a position of 4 with an offset of 2 selects speaker 2.
        @Override public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

            final int positionOffset = speakerListAdapter.getSectionForPosition(position);

            // Start to populate the speakers details

            final int rowPosition = position - positionOffset;

            // The index is checked against the array length and the entry checked for null before
            // the details screen opens.
            if (rowPosition < rdeApp.programFeed.getSpeakerItems().length) {
                if (rdeApp.programFeed.getSpeakerItems()[rowPosition] != null) {
                    Log.d("rdeApp.programFeed.getSpeakerItems()[rowPosition].name = " + rdeApp.programFeed.getSpeakerItems()[rowPosition].name);
                    startSpeakerDetailsActivity(rdeApp.programFeed.getSpeakerItems()[rowPosition]);
                }
            }


        }
    };

    /**
     * Only the speaker id is passed, so the details screen must find the speaker from that id.
     */
    protected void startSpeakerDetailsActivity(SpeakerItem speakerItem) {
        final Intent intent = new Intent(this, SpeakersDetailsActivity.class);
        intent.putExtra("speakerId", speakerItem.id);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Called when the user clicks a letter in the A-Z list; scrolls the speaker list to that letter
     */
    protected AdapterView.OnItemClickListener onAZItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d("onItemClick()");

            // Find its position in the speaker list view (-1 if not found)
            final int positionForSection = speakerListAdapter.getPositionForSection(((TextView) view.findViewById(R.id.txtLetter))
                    .getText()
                    .toString());

            if (positionForSection != -1) {
                // Scrolls so the first row for that letter sits 32 pixels below the top of the
                // list.
                lstSpeaker.setSelectionFromTop(positionForSection, 32);
            }

        }
    };
}
