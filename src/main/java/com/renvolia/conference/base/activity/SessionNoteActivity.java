/*
 * Lets the user write a note for one programme item, keep it in the app's info manager under that
 * item's id, and email it through a chooser. The item is looked up in the programme feed by the
 * "position" extra. The toolbar, status bar and detail strip take the colour of the item's stream,
 * or purple defaults when there is none. Leaving by the up arrow, the system back key or the
 * header back button saves the note and then finishes.
 */
package com.renvolia.conference.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.renvolia.conference.base.ConferenceMainApplication;
import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ProgrammeItem;
import com.renvolia.conference.base.utils.StyleManager;
import com.renvolia.framework.utils.Log;

public class SessionNoteActivity extends ConferenceActivity {

    private ImageView imgToolbarImage;
    private EditText edtNote;

    protected ProgrammeItem item;
    protected int programmePosition = 0;

    private TextView txtNoteDetail, txtNoteDetailTitle;

    private Toolbar tlbMain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.session_note_page);

        // When the app object is missing or its framework is not initialised, the screen closes
        // and none of the views below are set up.
        if ((app == null) || (!app.frameworkInitialised)) {
            // Check if the app has crashed
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
        } else {

            // Falls back to the application singleton so the feed and info manager below can be
            // reached.
            if (rdeApp == null) {
                rdeApp = ConferenceMainApplication.getInstance();
            }

            // Get the calling activities programme number
            final Intent intent = getIntent();
            // Without the extra, the field keeps its initial value of 0, so the first programme
            // item is used.
            if (intent.hasExtra("position"))
                programmePosition = intent.getIntExtra("position", 0);

            // item stays null when the feed is missing or has nothing at this position; the save
            // paths check item before using its id.
            if ((rdeApp != null) && (rdeApp.programFeed != null) && (rdeApp.programFeed.getItemByPosition(programmePosition) != null))
                item = rdeApp.programFeed.getItemByPosition(programmePosition);

            txtNoteDetail = (TextView) findViewById(R.id.txtNoteDetail);
            txtNoteDetailTitle = (TextView) findViewById(R.id.txtNoteDetailTitle);

            edtNote = (EditText) findViewById(R.id.edtNote);

            imgToolbarImage = (ImageView) findViewById(R.id.imgToolbarImage);

            // Populate the notes details
            if ((rdeApp.programFeed != null) && (rdeApp.programFeed.getTotalProgrammeItem() > programmePosition)) {
                // Filled only when the position is below the feed's item count; a title of
                // "Keynote" shows as "Keynote NOTES".
                txtNoteDetailTitle.setText(item.title + " NOTES");

                // An existing note is loaded into the editor, so saving later writes back the
                // edited text.
                if (rdeApp.infoManager.containsNote(item.id)) {
                    edtNote.setText(rdeApp.infoManager.getNoteById(item.id));
                }

            }

            tlbMain = (Toolbar) findViewById(R.id.tlbMain);

            // Runs last because it needs tlbMain, imgToolbarImage, txtNoteDetail and the resolved
            // item.
            initToolbar();
        }


    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * Used when there is no item or its stream has no colour: purple status bar on Lollipop and
     * later, an empty title and an up arrow.
     */
    private void initDefaultToolbar() {
        // Default statusbar and toolbar colour
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // setStatusBarColor only takes effect while the window draws its own system bar
            // backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.purple));
        }

        setSupportActionBar(tlbMain);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        // Default back button
        ab.setDisplayHomeAsUpEnabled(true);
    }

    // Defines the way the toolbar (title & background) are determined and initialised
    private void initToolbar() {
        // A style value of 0 counts as an unknown stream, and so does a missing item; both fall
        // back to the defaults.
        if (item != null) {

            final int colours = StyleManager.getInstance()
                    .getStyle(item.stream);

            if (colours != 0) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = this.getWindow();
                    window.addFlags(
                            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(colours);
                }

                // The toolbar, the status bar and the detail strip share one colour, and the
                // programme header icon is shown.
                tlbMain.setBackgroundColor(colours);
                imgToolbarImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.cra_header_program_icon));

                txtNoteDetail.setBackgroundColor(colours);

            } else { // we don't have (or know) what/where this stream is so back to defaults
                this.initDefaultToolbar();
            }
        } else { // we don't have (or know) what/where this stream is so back to defaults
            this.initDefaultToolbar();
        }

        // Runs after either branch, so the empty title and up arrow are set whichever colour path
        // was taken.
        setSupportActionBar(tlbMain);

        // Set action bar title
        ActionBar ab = getSupportActionBar();

        ab.setTitle("");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    public void onSendNotesButtonListener(View v) {

        if (edtNote.getText().toString() != null) {

            // Without a programme item there is no id to keep the note under, so it is only sent.
            if (item != null) {
                rdeApp.infoManager.containsNote(item.id);
                // The old note is deleted before the current text is added under the same id.
                rdeApp.infoManager.deleteNote(item.id);


                rdeApp.infoManager.addNote(item.id, edtNote.getText().toString());
            }

            // send your notes
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
            // With no item, the subject is only the "Radio Alive : " prefix.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Radio Alive : " + (item != null ? item.title : ""));
            emailIntent.putExtra(Intent.EXTRA_TEXT, edtNote.getText().toString());

            // The chooser asks for an app each time instead of using a default.
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        // The up arrow goes through the header back handler, so the note is saved before the
        // screen closes.
        if (item.getItemId() == android.R.id.home) {
            onHeaderBackButtonListener(null);
            return true;
        } else return super.onOptionsItemSelected(item);


    }

    /**
     * The system back key takes the same save-and-finish path.
     */
    @Override public void onBackPressed() {
        onHeaderBackButtonListener(null);
    }

    /**
     * Every exit route comes here, so the typed text is stored under the item id before finishing.
     */
    @Override
    public void onHeaderBackButtonListener (View v) {
        // Without a programme item there is no id to keep the note under.
        if (item != null && edtNote.getText().toString() != null) {


            rdeApp.infoManager.containsNote(item.id);
            rdeApp.infoManager.deleteNote(item.id);


            rdeApp.infoManager.addNote(item.id, edtNote.getText().toString());
        }
        finish();
    }

    /**
     * Sharing does nothing on this screen.
     */
    @Override
    public void onShareButtonClick (View v) {
    }
}
