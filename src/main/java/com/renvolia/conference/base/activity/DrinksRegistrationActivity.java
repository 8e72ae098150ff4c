/*
 * Shows a drinks registration form with name, company and email fields, and hands valid input to
 * rdeApp.sendDrinksRegistration, with this activity as the SendToServerListener. On creation, the
 * button shows as registered if settings already hold "DrinksRegistrationSent", and the intro text
 * comes from config. A press checks first that no field is empty and then the email pattern,
 * showing an alert on either failure. The button is disabled while a send is pending. The result
 * callbacks run on the UI thread and either close the screen or re-enable the button.
 */
package com.renvolia.conference.base.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.listener.SendToServerListener;
import com.renvolia.framework.utils.Log;

/**
 * Activity to handle Drinks Conference Registration
 */
public class DrinksRegistrationActivity extends ConferenceActivity  implements SendToServerListener {


    /**
	 * UI Widgets
	 */
	private Toolbar tlbMain;
    private TextView txtDrinks;
    private EditText edtDrinksName;
    private EditText edtDrinksCompany;
    private EditText edtDrinksEmail;
    private TextView txtRegisterDrinks;

    private SendToServerListener listener;

    // ----------------------------------
    // Activity lifecycle
    // ----------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Always do this!
        super.onCreate(savedInstanceState);

        // Get our specific layout for the activity - see /res/layout/
        setContentView(R.layout.drinks_registration_page);

        // Check the framework and the app got all set up
        if (app == null || !app.frameworkInitialised) {
            // Returning here skips the toolbar and widget setup, so none of the widget fields get
            // assigned.
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }


        // Set up the header for the page
        tlbMain = (Toolbar) findViewById(R.id.tlbMain);
        // tlbMain must be looked up first, because initToolbar hands it to setSupportActionBar.
        initToolbar();

        // Passed to sendDrinksRegistration so the send result comes back to the callbacks below.
        listener = this;

        // Get references to UI elements
        txtDrinks = (TextView) findViewById(R.id.txtDrinks);
        edtDrinksName = (EditText) findViewById(R.id.edtDrinksName);
        edtDrinksCompany = (EditText) findViewById(R.id.edtDrinksCompany);
        edtDrinksEmail = (EditText) findViewById(R.id.edtDrinksEmail);
        txtRegisterDrinks = (TextView) findViewById(R.id.txtRegisterDrinks);


        // Set up the UI fields (from the app.settings config file and current values)
        if (rdeApp.settings.contains("DrinksRegistrationSent")) {
            // An earlier registration locks the button, so this screen cannot send a second one.
            txtRegisterDrinks.setText("REGISTERED");
            txtRegisterDrinks.setEnabled(false);
        }

        // The layout's own text stays unless config has a "drinksText" entry.
        if (rdeApp.config.hasValue("text","drinksText")) {
            txtDrinks.setText(rdeApp.config.getValue("text","drinksText"));
        }

    }

    /**
     * Initialise the header
     */
    private void initToolbar() {
        // On API 21+ colour the status bar to match the toolbar
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Only on API 21 and above does the status bar take the toolbar's golden_yellow; older
            // versions keep the default colour.
            window.setStatusBarColor(getResources().getColor(R.color.golden_yellow));

        }
        // Use the views own toolbar
        setSupportActionBar(tlbMain);

        // This relies on setSupportActionBar above having installed tlbMain as the action bar.
        ActionBar actionBar = getSupportActionBar();
        // Hide the title
        actionBar.setTitle("");
        // Add the back button
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen straight away, with nothing saved.
        finish();
    }

    /**
     * Handle click listener for the register button
     *
     * @param view
     */
    public void onRegisterDrinksButtonListener(View view) {

        // Validate for all fields
        if (edtDrinksName.getText() != null && !edtDrinksName.getText().toString().isEmpty()
                && edtDrinksCompany.getText() != null && !edtDrinksCompany.getText().toString().isEmpty()
                && edtDrinksEmail.getText() != null && !edtDrinksEmail.getText().toString().isEmpty()) {

            // Reached only when all three fields have text; "bob@" fails the pattern, shows the
            // alert and sends nothing.
            if (!isValidEmail(edtDrinksEmail.getText())) {
                new AlertDialog.Builder(this, R.style.ConferenceAlertDialogStyle)
                        .setTitle("Drinks Conference")
                        .setMessage("Please add a valid email")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Dismiss the dialog when the 'OK' button is clicked
                                dialog.dismiss();
                            }
                        })

                        .show();
                return;
            }

            Toast.makeText(thisActivity,"Sending registration...",Toast.LENGTH_SHORT).show();
            // Disabling before sending blocks repeat taps while the request is pending;
            // registrationNotSent enables it again.
            txtRegisterDrinks.setEnabled(false);
            // Values are sent exactly as typed, so " Bob " keeps its spaces.
            rdeApp.sendDrinksRegistration(edtDrinksName.getText().toString(), edtDrinksCompany.getText().toString(), edtDrinksEmail.getText().toString(), listener);
        } else {
            // Any single empty field, such as a blank company, lands here and nothing is sent.
            new AlertDialog.Builder(this, R.style.ConferenceAlertDialogStyle)
                    .setTitle("Drinks Conference")
                    .setMessage("Please fill in all the fields")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Dismiss the dialog when the 'OK' button is clicked
                            dialog.dismiss();
                        }
                    })

                    .show();
            return;
        }

    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    @Override
    public void registrationReceived() {
        // Posting through runOnUiThread keeps the widget changes on the main thread, whichever
        // thread reports the result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DrinksRegistrationActivity.this,"Thanks for registering",Toast.LENGTH_LONG).show();
                txtRegisterDrinks.setText("REGISTERED");
                txtRegisterDrinks.setEnabled(false);
                // The toast still shows after finish closes the screen.
                finish();
            }
        });
    }

    @Override
    public void registrationNotSent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DrinksRegistrationActivity.this,"Could not send registration. Try again in a few minutes.",Toast.LENGTH_LONG).show();
                // Re-enabling lets the user retry with the same field values.
                txtRegisterDrinks.setEnabled(true);
            }
        });
    }

    /**
     * The rating callbacks belong to the listener interface and have no role on this screen.
     */
    @Override
    public void ratingReceived() {

    }

    @Override
    public void ratingNotSent() {

    }
}
