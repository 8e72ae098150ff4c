package com.renvolia.conference.base.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.TransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.DelegatesItem;
import com.renvolia.conference.base.utils.APIManager;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.utils.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * PIN login for messaging. After a 200 response it stores the token and account id, makes sure the
 * delegates list is loaded, and then opens a new message to a speaker, a given conversation or the
 * message list.
 */
public class LoginActivity extends ConferenceActivity implements APIManager.AsyncResponse {

    /**
     * The hard-coded edtPin[5] and "position < 5" below both assume six boxes.
     */
    private static final int DIGITS_IN_PIN = 6;
    Button btnMessageLogin;
    TextView txtTroubleLogin;
    protected EditText[] edtPin;
    private ProgressDialogFragment progressDialog;
    /**
     * Rebuilt from the boxes on every login attempt and stored as account_pin after a successful
     * login.
     */
    String pin = "";
    String speakerDelegateId = null;
    /**
     * -1 means no conversation to open after login.
     */
    int conversationId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Always do this!
        super.onCreate(savedInstanceState);

        // Get our specific layout for the activity - see /res/layout/
        setContentView(R.layout.login_page);

        // Check the framework and the app got all set up
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }
        TextView txtTroubleLogin = findViewById(R.id.txtTroubleLogin);
        if(txtTroubleLogin != null){
            txtTroubleLogin.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Static hook. This activity receives processFinish for both the login and the delegates
        // requests it starts.
        APIManager.delegate = this;



        // Resolved by reflection on R.id; getResId gives -1 if the field is not found.
        EditText edtPin1 = findViewById(LoginActivity.getResId("edtPin1", R.id.class));
        edtPin1.requestFocus();
        showKeyboard(edtPin1);
        // Add a back button to the toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set the title, hide logos etc
            actionBar.setTitle("");
            actionBar.setDisplayUseLogoEnabled(false);
            // Add the back button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    public void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
             // This toggles rather than shows, so calling it while the keyboard is already open
             // closes it.
             imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        Log.d("onResume()");
        // Always do this!
        super.onResume();

        // Handle login in case not logged in and tried to send via Speaker page
        Intent intent = getIntent();
        // speakerDelegateId is kept from earlier if the new intent lacks it. conversationId falls
        // back to -1 on every resume.
        if (intent.hasExtra("speakerDelegateId")) {
            speakerDelegateId = intent.getStringExtra("speakerDelegateId");
        }
        conversationId = intent.getIntExtra("conversationId", -1);

        // Set up only once. Repeating this on later resumes would stack extra text watchers and
        // listeners on each box.
        if (edtPin == null) {
            // Get info on all edtPin1-6 and handle when text has been entered and to move to the next pin box
            btnMessageLogin = (Button) findViewById(R.id.btnMessageLogin);
            edtPin = new EditText[DIGITS_IN_PIN];
            for (int i = 0; i < edtPin.length; i++) {
                // Get pin UI element
                edtPin[i] = (EditText) findViewById(getResId("edtPin" + (i + 1), R.id.class));
                // Store index as tag
                edtPin[i].setTag("999" + i);
                // Tag for box i is "999" + i; for i = 2 it is "9992".
                edtPin[i].setOnFocusChangeListener(editTextFocusChangeListener);
            }
            // A second pass, because each watcher needs the following box already looked up. After
            // the last box, focus goes to the login button.
            for (int i = 0; i < edtPin.length; i++) {
                // Get pin UI element - either next one in list, or 'login' button if this was last pin UI element
                View next = (i + 1 < edtPin.length) ? edtPin[i + 1] : btnMessageLogin;
                // Setup listener - the text watcher knows the UI element for the next up element to focus on after text has been input
                edtPin[i].addTextChangedListener(newTextWatcher(edtPin[i], next, i));
                // Turn all characters input into dot.
                edtPin[i].setTransformationMethod(new HiddenPassTransformationMethod());
            }
            // Handle login button being activated on keyboard press - set up listener for last pin UI element
            edtPin[5].setOnEditorActionListener(new TextView.OnEditorActionListener() {
                // Keyboard "send" on the last box logs in. Other actions return false so default
                // handling still runs.
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false; // not handled
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        // Log in when the user presses the send action on the keyboard
                        LoginActivity.this.onMessageLoginButtonListener(edtPin[5]);
                        handled = true; // handled
                    }
                    return handled;
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ensure that the soft keypad is not open on the view after hitting 'Back' - only want it open when required

        for(int i = 0; i < edtPin.length; i++){
            hideKeyboard(edtPin[i]);
        }
    }

    /**
     * Moving between boxes keeps the keyboard open; it is hidden only when no box has focus.
     */
    private View.OnFocusChangeListener editTextFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            Log.d("TXT onFocusChange()");
            boolean has = false;
            for(int i = 0; i < edtPin.length; i++){
               if(edtPin[i].hasFocus()){
                   has = true;
               }
            }

            if(has == false) {
                hideKeyboard(v);
            }
        }
    };

    /**
     * Reads a static int field by name, for example "edtPin3" from R.id. Any failure, such as a
     * missing name, returns -1.
     */
    public static int getResId(String resName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Generic text watcher used to move on to the next pin box
    public TextWatcher newTextWatcher(final View v, final View next, final int position) {
        // position is the box index 0-5. next is the following box, or the login button for the
        // last box.
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                Log.d("TXT afterTextChanged()");

                // Check if user has pressed backspace ('before == 1 && count == 0') and we are not on text box cursor position at position 0
                if (before == 1 && count == 0 && position > 0) {
                   // Deleting the single character (before 1, count 0) moves focus back one box.
                   // Box 0 has no previous box.
                   Log.d("TXT before == 1 && count == 0 && position > 0");
                   // Fire focus on the previous textbox as we are removing the current text
                   // Do not need to N.B. call 'previous.setText(("")'; that is handled automatically by the system
                    edtPin[position-1].requestFocus();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("TXT afterTextChanged()");

                if (s.length() == 1) {
                    Log.d("TXT s.length()==1");
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

                Log.d("TXT afterTextChanged()");

                // If a digit was entered, fire cursor focus on the 'next' View element which can either be the 'login' button or a new text box
                if (s.toString().length() == 1) {

                    Log.d("TXT s.toString().length() == 1");
                    if (next != null) {

                        Log.d("TXT next != null");

                    // Make the cursor visible on the next text box - only if we are in a position below 5, as the last position is followed by the login button
                      if(position < 5){

                          // The cast is only valid while next is a box. For position 5, next is
                          // the Button.
                          Log.d("TXT position < 5");
                          EditText txt = (EditText)next;
                          txt.setCursorVisible(true);
                      }
                        // Fire focus on the new text box as we are have added text to the current text box
                        next.requestFocus();
                    }
                }

               // Runs after every change. Login fires as soon as the boxes together hold six
               // characters, so no button press is needed.
               onMessageLoginButtonListener(edtPin[5]);
            }
        };
    }

    /**
     * requestType 1 is login and 2 is the delegates list. Any open progress dialog is dismissed
     * first for both.
     */
    @Override
    public void processFinish(int requestType, int responseCode, String result) {


        // dismiss progress in case still shown
        if (progressDialog != null && progressDialog.isAdded()) {
            progressDialog.dismiss();
        }
        // 1 = login request
        if (requestType == APIManager.CALLER_LOGIN) {
            if (responseCode == 200) {
                Log.e("login success");
                try {
                    // extract data
                    JSONTokener jsonTokener = new JSONTokener(result);
                    JSONObject jo = new JSONObject(jsonTokener);
                    String token;
                    int delegateId;
                    try {
                        // token must be a JSON string and delegateId an integer. If either is
                        // missing or of another type, the inner catch skips saving them and the
                        // flow goes on.
                        token = (String) jo.get("token");
                        delegateId = (int)jo.get("delegateId");
                        // NOTE - add the token to the settings file (not the config file for
                        // configurings the app via the servers
                        app.settings.set("account_token", token);
                        app.settings.set("account_id", delegateId);
                        app.settings.set("userId", delegateId);


                        app.settings.save();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The pin is saved even when the token fields failed above.
                    app.settings.set("account_pin",pin.toString());
                    app.settings.save();

                    //calling delegates so that user  cant message self
                    if(rdeApp.delegates == null){
                        // With no delegates loaded yet, they are fetched with the new token, and
                        // navigation happens when the requestType 2 response arrives. Otherwise
                        // navigation happens now.
                        progressDialog = new ProgressDialogFragment();
                        progressDialog.init("Loading...","",1);
                        progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
                        APIManager.delegates(app.settings.getString("account_token"));
                    } else {
                        // Order of precedence: a pending speaker message, then a given
                        // conversation, then the message list.
                        if(speakerDelegateId != null) {
                            Intent intent = new Intent(LoginActivity.this, NewMessageToSpeaker.class);
                            intent.putExtra("speakerDelegateId", speakerDelegateId);
                            hideKeypadForAllEdits();
                            startActivity(intent);
                            finish();
                        } else if(conversationId != -1) {
                            hideKeypadForAllEdits();
                            startMessageViewActivity(conversationId);
                        } else {
                            hideKeypadForAllEdits();
                            startMessageActivity();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("login failed");
                if (result != null) {
                    Log.e("login failed result = " + result);
                }
                // Any non-200 response shows this dialog, and the pin boxes keep their contents.
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setMessage("Failed to login")
                        .setPositiveButton("OK", null)
                        .show();
            }
        // 2 = delegates request
        } else if (requestType == APIManager.CALLER_DELEGATES) {
            try {
                // Convert the ConversationsDelegates to java objects with info we want
                JSONTokener tokener = new JSONTokener(result);
                JSONArray objs = new JSONArray(tokener);
                List<DelegatesItem> delegates = new ArrayList<DelegatesItem>();
                for (int i = 0; i < objs.length(); i++) {
                    // A malformed entry is skipped, so one bad delegate doesn't drop the whole
                    // list.
                    try {
                        DelegatesItem delegate = new DelegatesItem();
                        delegate.populate(objs.getJSONObject(i));
                        delegates.add(delegate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Removes the logged-in user so they can't message themselves. It iterates a copy,
                // because removing from delegates while iterating it would throw
                // ConcurrentModificationException.
                if(app.settings.getInt("account_id") != -1){
                    List<DelegatesItem> list = new ArrayList<>(delegates);
                    for(DelegatesItem d : list){
                        if(d.id == app.settings.getInt("account_id")){
                            delegates.remove(d);
                        }
                    }
                }

                // Turn the list into an array and save it for future
                rdeApp.delegates = new DelegatesItem[delegates.size()];
                // toArray fills the pre-sized array, which has exactly one slot per delegate.
                rdeApp.delegates = delegates.toArray(rdeApp.delegates);
                // Sort the delegates by name (alphabetically) for convenience
                rdeApp.sortDelegateNameAlphabetically();
                if (app.settings.contains("lastHighId")) {
                    app.settings.getString("lastHighId");
                }
                if (speakerDelegateId != null) {
                    Intent intent = new Intent(LoginActivity.this, NewMessageToSpeaker.class);
                    intent.putExtra("speakerDelegateId", speakerDelegateId);
                    hideKeypadForAllEdits();
                    startActivity(intent);
                    finish();
                } else if (conversationId != -1) {
                    hideKeypadForAllEdits();
                    startMessageViewActivity(conversationId);
                } else {
                    // Show the new conversations page
                    Handler handler = new Handler();
                    // The message list opens 500 ms later, while the keypad is hidden straight
                    // away.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startMessageActivity();
                        }
                    }, 500);
                    hideKeypadForAllEdits();
                }
            } catch (Exception e) {
                // A failed request brings no body. Like a body that is not a list of delegates, it
                // ends the login here: the user is told and may log in again.
                e.printStackTrace();
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setMessage("Failed to login")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }
    }

    /**
     * Login finishes itself so that back does not return to the PIN page.
     */
    protected void startMessageActivity() {
        Intent intent = new Intent(LoginActivity.this, MessageActivity.class);
        startActivity(intent);
        finish();
    }

    protected void startMessageViewActivity(int id) {
        Intent intent = new Intent(LoginActivity.this, MessageViewActivity.class);
        intent.putExtra("conversationId", id);
        startActivity(intent);
        finish();
    }

    protected void hideKeypadForAllEdits () {
        for(int i = 0; i < edtPin.length; i++){
              hideKeyboard(edtPin[i]);
        }
    }

    // Click event used to clear all pin boxes
    public void onClearAllPinButtonListener(View v) {
        Log.d("onClearAllPinButtonListener()");
        for (int i = 0 ; i <  edtPin.length ; i++) {
            if (edtPin[i] != null) {
                edtPin[i].setText("");
            }
        }
        // Clearing fires each box's watcher, which can move focus backwards, so focus is reset to
        // the first box afterwards.
        if (edtPin[0] != null) {
            edtPin[0].requestFocus();
        }
    }

    // Click event for the login button; also called on keyboard send and on every pin change. Logs in once all six digits are entered
    public void onMessageLoginButtonListener(View v) {
        try {
            pin = "";
            for (int i = 0; i < edtPin.length; i++) {
                if (edtPin[i] != null && edtPin[i].getText() != null && edtPin[i].getText().toString() != null) {
                    pin += edtPin[i].getText().toString();
                }
            }
            // Example: boxes "1","2","3","4","5","" give "12345", so nothing is sent. Each new
            // login replaces the progress dialog field.
            if(pin.length() == DIGITS_IN_PIN) {
                // Get the login token using the pin
                progressDialog = new ProgressDialogFragment();
                progressDialog.init("Logging in...","",1);
                progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
                APIManager.login(pin);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // click event when back button in header has been pressed
    @Override
    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");
        finish();
    }

    // Responsible for transforming characters such as 1234 to dot.
    private class HiddenPassTransformationMethod implements TransformationMethod {

        /**
         * Every character is shown as this bullet.
         */
        private char DOT = '\u2022';

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PassCharSequence(source);
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {

        }

        /**
         * Same length as the source but every character reads as DOT. The EditText's own text is
         * unchanged, so getText still returns the digits.
         */
        private class PassCharSequence implements CharSequence {

            private final CharSequence charSequence;

            public PassCharSequence(CharSequence source) {
                charSequence = source;
            }

            @Override
            public char charAt(int i) {
                return DOT;
            }

            @Override
            public int length() {
                return charSequence.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return new PassCharSequence(charSequence.subSequence(start, end));
            }
        }
    }
}
