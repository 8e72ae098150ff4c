/*
 * Collects a whole-star rating and a comment, either for one session when the intent carries both
 * sessionId and sessionName, or for the day otherwise. Submitting rounds the bar value and passes
 * it to rdeApp.rateSession or rdeApp.rateDay with this activity as the SendToServerListener;
 * ratingReceived thanks the user and closes the screen, ratingNotSent shows a toast and leaves it
 * open. At start the settings keys for a sent session or day rating are checked to grey out and
 * disable the submit control, and a stored day value is put back on the bar.
 */
package com.renvolia.conference.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.listener.SendToServerListener;
import com.renvolia.framework.utils.Log;

import java.math.BigDecimal;

public class RateActivity extends ConferenceActivity implements SendToServerListener {

    private EditText edtRateComment;
    private RatingBar rtbRate;
    private TextView txtRateValue;
    private TextView txtTitleRate;

    private Toolbar tlbMain;

    private SendToServerListener listener;

    private TextView txtSubmitReview;

    /**
     * Star counts 1 to 5; being final with constant values they serve as switch case labels in the
     * rating listener.
     */
    final int RATE_OUTSTANDING           = 5;
    final int RATE_VERY_GOOD             = 4;
    final int RATE_INTERESTING           = 3;
    final int RATE_NOT_SO_INTERESTING    = 2;
    final int RATE_NOT_ATTEND            = 1;


    int rating[] = new int[]{ RATE_OUTSTANDING, RATE_VERY_GOOD, RATE_INTERESTING, RATE_NOT_SO_INTERESTING, RATE_NOT_ATTEND };
    String ratingText[] = new String[]{"did not attend", "not so interesting", "interesting", "very good", "outstanding"};

    /**
     * Stay at 0 and null in day mode; ratingSession becomes true only when both keys are present,
     * so one key alone falls back to a day rating.
     */
    private int sessionId = 0;
    private String sessionName = null;
    private boolean ratingSession = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_page);

        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("sessionId") && bundle.containsKey("sessionName")) {
                sessionId = bundle.getInt("sessionId");
                sessionName = bundle.getString("sessionName");
                ratingSession = true;
            }
        }

        tlbMain = (Toolbar)findViewById(R.id.tlbMain);
        initToolbar();

        listener = this;
        txtTitleRate = (TextView)findViewById(R.id.txtTitleRate);
        txtRateValue = (TextView)findViewById(R.id.txtRateValue);
        rtbRate = (RatingBar)findViewById(R.id.rtbRate);
        // Whole steps keep the bar on full stars, matching the integer case labels below.
        rtbRate.setStepSize(1.0f);
        edtRateComment = (EditText)findViewById(R.id.edtRateComment);
        txtSubmitReview = (TextView)findViewById(R.id.txtSubmitReview);

        rtbRate.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                Log.d("RAT rating: "+rating);

                // The float is truncated, so 3.0 shows Interesting, and 0 (nothing chosen) falls
                // to Unrated.
                switch((int)rating){
                    case RATE_NOT_ATTEND :{
                        txtRateValue.setText("Did not attend");
                    }
                    break;
                    case RATE_NOT_SO_INTERESTING :{
                        txtRateValue.setText("Not so interesting");
                    }
                    break;
                    case RATE_INTERESTING :{
                        txtRateValue.setText("Interesting");
                    }
                    break;
                    case RATE_VERY_GOOD : {
                        txtRateValue.setText("Very good");
                    }
                    break;
                    case RATE_OUTSTANDING : {
                        txtRateValue.setText("Outstanding");
                    }
                    break;
                    default : {
                        txtRateValue.setText("Unrated");
                    }
                    break;
                }
            }
        });

        if (ratingSession) {
            txtTitleRate.setText(String.format("How do you rate '%s'?", sessionName));
            // A session already rated shows RATED and is disabled, but its earlier value is not
            // put back on the bar; the day branch does restore the stored value.
            if (rdeApp.settings.contains("RatingSessionSent" + sessionId)) {
                txtSubmitReview.setText("RATED");
                txtSubmitReview.setEnabled(false);
                findViewById(R.id.lytWrpSubmitReview).setBackground(getResources().getDrawable(R.drawable.rounded_button_grey));
            }
        } else {
            if (rdeApp.settings.contains("RatingDaySent")) {
                txtSubmitReview.setText("RATED");
                findViewById(R.id.lytWrpSubmitReview).setBackground(getResources().getDrawable(R.drawable.rounded_button_grey));
                txtSubmitReview.setEnabled(false);
                if (rdeApp.settings.contains("RatingDayValueSent")) {
                    rtbRate.setRating(rdeApp.settings.getFloat("RatingDayValueSent"));
                }
            }
        }
    }

    private void initToolbar() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Session ratings get purple colouring on status bar, toolbar and page; day ratings
            // only change the status bar, to light teal.
            if (ratingSession) {
                window.setStatusBarColor(getResources().getColor(R.color.purple));
            } else {
                window.setStatusBarColor(getResources().getColor(R.color.light_teal));
            }
        }

        if (ratingSession) {
            tlbMain.setBackgroundResource(R.drawable.toolbar_background_planner_purple);
            findViewById(R.id.lytRate).setBackgroundColor(getResources().getColor(R.color.purple_dark));
        }

        setSupportActionBar(tlbMain);

        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");

        finish();
    }

    public void onSubmitReviewButtonListener(View v) {

        // With whole steps the only value below .5 is 0, meaning no star chosen, which shows the
        // dialog instead of sending.
        if (rtbRate.getRating() < .5) {
            new AlertDialog.Builder(RateActivity.this)
                    .setTitle("Rating")
                    .setMessage("Please first select a rating value")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            Toast.makeText(thisActivity, "Sending rating...", Toast.LENGTH_SHORT).show();
            // The float's string goes through BigDecimal with half-up rounding, so 4.0 gives 4 and
            // a value of 2.5 would give 3; intValueExact cannot overflow for bar values.
            Integer rate = new BigDecimal(String.valueOf(rtbRate.getRating())).setScale(0, BigDecimal.ROUND_HALF_UP).intValueExact();

            Log.d("RAT rating: "+rate);
            if (ratingSession) {
                // The listener is this activity, set in onCreate, so the result comes back to
                // ratingReceived or ratingNotSent.
                rdeApp.rateSession(sessionName, sessionId, rate, edtRateComment.getText().toString(), listener);
            } else {
                rdeApp.rateDay(rate, edtRateComment.getText().toString(), listener);
            }
        }
    }

    /**
     * Registration results are part of the listener interface but need no handling on this screen.
     */
    @Override
    public void registrationReceived() {

    }

    @Override
    public void registrationNotSent() {

    }

    @Override
    public void ratingReceived() {

        // Posted to the main thread so the toast and finish run there whichever thread calls back.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(RateActivity.this, "Thanks for rating.", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    public void ratingNotSent() {
        // The screen stays open after a failure, so the user can submit again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(RateActivity.this, "Could not rate. Try again in a few minutes.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
