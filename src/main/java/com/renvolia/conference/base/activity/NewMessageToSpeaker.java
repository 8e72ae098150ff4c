/*
 * Lets the user write to one or more delegates (seeded from a speaker id passed in the intent),
 * sends the text and keeps the thread's messages on screen while the activity is visible.
 * onSendButtonListener starts a conversation through APIManager.conversation when no
 * conversationId is held yet, and otherwise uses postMessage. processFinish handles each reply by
 * its apiCode: a successful send leads to a fetch of messages above item's latest high id, and the
 * fetch reply merges them into item, saves it, marks it read and redraws the list. A
 * Handler-posted Runnable repeats that fetch every rdeApp.conversationRefreshInterval. isPaused
 * ends the loop, and isRefreshing stops a new fetch while one is outstanding.
 */
package com.renvolia.conference.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ConversationItem;
import com.renvolia.conference.base.list.MessageAdapter;
import com.renvolia.conference.base.utils.APIManager;
import com.renvolia.conference.base.widget.PredicateLayout;
import com.renvolia.framework.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NewMessageToSpeaker extends ConferenceActivity implements APIManager.AsyncResponse {

    /**
     * Both are looked up on demand rather than in onCreate; edtNewMessage is first set by
     * onSendButtonListener, and the post-message reply handler uses it without a null check,
     * relying on that send having run.
     */
    EditText edtNewMessage;
    ListView lstMessages;

    /**
     * Compared with String.length, so the limit counts Java chars: 500 is accepted and 501 is
     * refused with a toast.
     */
    private static final int MAX_MESSAGE_LENGTH = 500;

    /**
     * Local copy of the conversation, null until onResume loads one or the first fetch reply
     * supplies one; each fetch passes its getLatestHighId, or 0 while it is null.
     */
    ConversationItem item;
    String msgInput = "";
    /**
     * -1 means none for both; conversationId only changes when a start-conversation reply arrives,
     * so the load in onResume only runs on a resume after that.
     */
    int speakerDelegateId = -1;
    int conversationId = -1;

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper and refreshMessage runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Set just before each fetch request and cleared only in the fetch reply handler, so
     * refreshMessage skips fetching in between.
     */
    boolean isRefreshing = false;
    boolean isPaused = false;

    /**
     * Recipient ids; the order here is the order of both the id array sent and the name chips
     * shown.
     */
    ArrayList<Integer> selectedDelegates = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message_to_speaker_page);

        // Without an initialised framework the app fields used below are not usable, so the
        // activity closes before reading them.
        if (app == null || !app.frameworkInitialised) {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();
            return;
        }

        // The extra is a String; a non-numeric value makes Integer.parseInt throw, and a missing
        // one leaves the recipient list empty.
        String s = getIntent().getStringExtra("speakerDelegateId");
        if (s != null) {
            speakerDelegateId = Integer.parseInt(s);
            selectedDelegates.add(new Integer(speakerDelegateId));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onResume() {
        Log.d("onResume()");
        super.onResume();

        // load the existing conversation if it exists
        if (conversationId != -1) {
            // Kept in settings only while this screen lives; onDestroy deletes the key.
            app.settings.set("currentConversationId", conversationId);
            app.settings.save();

            item = rdeApp.loadConversation(this, conversationId);
        }

        APIManager.delegate = this;
        isPaused = false;
        if (mHandler != null) {
            // Removing first means repeated resumes never leave two timer runs queued.
            mHandler.removeCallbacks(refreshMessage);
            mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
        }

        // fill in the recipient list, afresh on every resume
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PredicateLayout recipientLayout = (PredicateLayout) findViewById(R.id.lytReceipientList);
                recipientLayout.removeAllViews();
                // The array is sized for every id, but a TextView is only added to the layout when
                // its name lookup is non-null, so unknown ids leave no chip.
                TextView[] recipients = new TextView[selectedDelegates.size()];
                // Padding and margin for each name chip, rounded to whole pixels; getDimension
                // already gives pixels for this display. A dimension of 8.5 gives 8.5 + 0.5 = 9.0,
                // cast to 9.
                final int padding = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);

                for (int i = 0; i < recipients.length; i++) {
                    recipients[i] = new TextView(NewMessageToSpeaker.this);

                    if (rdeApp.getDelegateNameById(selectedDelegates.get(i).intValue()) != null) {
                        recipients[i].setText(rdeApp.getDelegateNameById(selectedDelegates.get(i).intValue()));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.setMargins(padding, padding, padding, padding);

                        recipients[i].setLayoutParams(params);
                        recipients[i].setPadding(padding, padding, padding, padding);
                        recipients[i].setBackgroundColor(getResources().getColor(R.color.message_recipient_text_background));
                        recipients[i].setTextColor(getResources().getColor(R.color.message_recipient_text));
                        recipients[i].setMaxLines(1);
                        // getDimension already returns pixels, so the size is given in
                        // COMPLEX_UNIT_PX to avoid a second scaling.
                        recipients[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_message_receipient_text_size));
                        recipientLayout.addView(recipients[i]);
                    }
                }
            }
        });
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onPause() {
        super.onPause();

        // isPaused ends the refresh loop, and the run already queued is dropped. onResume clears
        // it and restarts the loop.
        isPaused = true;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isPaused = true;
        if (app != null && app.settings != null && app.settings.contains("currentConversationId")) {
            app.settings.delete("currentConversationId");
            app.settings.save();
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Each run while not paused fetches if a conversation exists and no fetch is outstanding, then
     * reschedules itself; with no conversation it still ticks but sends nothing. Once isPaused is
     * set it neither fetches nor reschedules, so the loop stops.
     */
    Runnable refreshMessage = new Runnable() {
        @Override
        public void run() {
            if ( !isPaused ) {
                if ( (conversationId != -1) && !isRefreshing) {
                    Log.e("Refreshing");
                    isRefreshing = true;
                    int latestId = 0;
                    if (item != null) {
                        Log.e("item not null ");
                        latestId = item.getLatestHighId();
                    }

                    // Ids are sent as strings; latestId is 0 when no conversation item is held,
                    // e.g. on the first fetch after a start.
                    APIManager.singleConversationMessages(
                        app.settings.getString("account_token"),
                        "" + conversationId,
                        "" + latestId
                    );
                }

                if (mHandler != null) {
                    mHandler.removeCallbacks(refreshMessage);
                    mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
                }
            }
        }
    };

    /**
     * Sorts item.messageList in place by its elements' natural order and builds a new adapter on
     * every call.
     */
    public void showMessages() {
        // Nothing to show until a conversation is held.
        if (item == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lstMessages = (ListView) findViewById(R.id.lstMessages);

                // sort the message list
                Collections.sort(item.messageList);

                MessageAdapter adapter = new MessageAdapter(
                    NewMessageToSpeaker.this,
                    R.id.txtReceiveName,
                    item.messageList,
                    app.settings.getInt("account_id")
                );
                lstMessages.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the header button, so queued refreshes are cleared
        // before finishing.
        onHeaderBackButtonListener(null);
    }

    public void onHeaderCancelButtonListener(View v) {
        Log.d("onHeaderCancelButtonListener");
        onHeaderBackButtonListener(null);
    }

    @Override
    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");

        if (mHandler != null) {
            // A null token removes every queued callback and message, so refreshMessage cannot run
            // after finish.
            mHandler.removeCallbacksAndMessages(null);
        }

        finish();
    }

    public void onSendButtonListener(View v) {
        Log.d("onSendButtonListener()");
        edtNewMessage = (EditText)findViewById(R.id.edtNewMessage);

        if (edtNewMessage != null && edtNewMessage.getText() != null) {
            msgInput = edtNewMessage.getText().toString();

            // Only zero length is refused; a message of three spaces has length 3 and is sent.
            if (msgInput.length() == 0) {
                Toast.makeText(thisActivity, "Please enter a message...", Toast.LENGTH_SHORT).show();
            } else if (msgInput.length() > MAX_MESSAGE_LENGTH) {
                Toast.makeText(thisActivity, "You can only send messages up to " + MAX_MESSAGE_LENGTH + " characters long. Your message is " + msgInput.length() + " characters long.", Toast.LENGTH_SHORT).show();
            } else {
                // The timer stops while a send is in flight and is scheduled again when the
                // messages reply is handled, or when the post fails.
                if (mHandler != null) {
                    mHandler.removeCallbacks(refreshMessage);
                }

                // create the delegate ID array
                int[] delegateIds = new int[selectedDelegates.size()];
                // The raw Iterator yields Objects, cast back to Integer and unboxed;
                // selectedDelegates holds only Integers.
                Iterator iterator = selectedDelegates.iterator();
                for (int i = 0; i < delegateIds.length; i++) {
                    delegateIds[i] = ((Integer) iterator.next()).intValue();
                }

                ((Button)v).setText("");
                // The button text stays cleared and the spinner stays shown until a reply restores
                // them (code 7, or a failed code 3 or 5).
                findViewById(R.id.prgSend).setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(R.id.edtNewMessage).getWindowToken(), 0);

                // create a unique ID
                DateFormat dateFormat = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );
                String uniqueId = app.settings.getInt("account_id") + ":" + dateFormat.format(new Date());
                Log.e("uniqueId = " + uniqueId);

                // -1 means no thread exists yet, so the first send creates the conversation with
                // the recipient ids; later sends go to conversationId.
                if (conversationId == -1) {
                    APIManager.conversation(
                        app.settings.getString("account_token"),
                        msgInput,
                        delegateIds,
                            uniqueId
                    );
                } else {        // if we have a conversation ID, simply send a message to that thread
                    APIManager.postMessage(
                        app.settings.getString("account_token"),
                        conversationId,
                        msgInput,
                            uniqueId
                    );
                }
            }
        }
    }

    @Override
    public void processFinish(int apiCode, int responseCode, String response) {
        switch (apiCode) {
            case APIManager.CALLER_START_NEW_CONVERSATION: {
                if (responseCode == 200 && response != null) {
                    try {
                        JSONTokener tokener = new JSONTokener(response);
                        JSONObject object = new JSONObject(tokener);
                        Log.e(object.toString(2));
                        // JSONObject.get throws JSONException when the key is missing, which lands
                        // in the catch below with conversationId unchanged.
                        conversationId = (Integer) object.get("conversationId");
                        if (conversationId != -1) {
                            app.settings.set("currentConversationId", conversationId);
                            app.settings.save();
                        }

                        Log.e("conversationId = " + conversationId);

                        // Marks a fetch outstanding before requesting it; the fetch reply clears
                        // it and reschedules the timer.
                        isRefreshing = true;

                        if (edtNewMessage == null) {
                            edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
                        }

                        // Input is cleared only after the server accepted the new conversation.
                        edtNewMessage.setText("");

                        int latestId = 0;
                        if (item != null) {
                            Log.e("item not null ");
                            latestId = item.getLatestHighId();
                        }
                        APIManager.singleConversationMessages(
                            app.settings.getString("account_token"),
                            "" + conversationId,
                            "" + latestId
                        );

                    } catch (JSONException e) {
                        e.printStackTrace();

                        ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
                        findViewById(R.id.prgSend).setVisibility(View.GONE);
                    }
                } else {
                    // A refused start, or no reply, keeps the typed text and restores the button.
                    ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
                    findViewById(R.id.prgSend).setVisibility(View.GONE);
                }
                break;
            }

            // Reply to a message posted into the conversation. 200 or 204 counts as sent, and the
            // messages are fetched at once. Otherwise the typed text stays, the button is restored
            // and the loop rearmed.
            case APIManager.CALLER_POST_MESSAGE: {
                // 204 counts as sent whatever the body; 200 needs a non-null body. A 201, or a 200
                // with null, takes the else branch.
                if (responseCode == 204 || (responseCode == 200 && response != null)) {
                    isRefreshing = true;
                    // Set by the onSendButtonListener call that made this post.
                    edtNewMessage.setText("");

                    int latestId = 0;
                    if (item != null) {
                        latestId = item.getLatestHighId();
                    }
                    APIManager.singleConversationMessages(
                        app.settings.getString("account_token"),
                        "" + conversationId,
                        "" + latestId
                    );
                } else {
                    ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
                    findViewById(R.id.prgSend).setVisibility(View.GONE);

                    if (mHandler != null) {
                        mHandler.removeCallbacks(refreshMessage);
                        mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
                    }
                }
                break;
            }

            case APIManager.CALLER_SINGLE_CONVERSATION: {
                ((Button)findViewById(R.id.btnSend)).setText(R.string.send);
                findViewById(R.id.prgSend).setVisibility(View.GONE);

                if (responseCode == 200 && response != null) {
                    try {
                        JSONTokener tokener = new JSONTokener(response);
                        JSONObject object = new JSONObject(tokener);

                        // The reply is parsed into a new item; when its messageList is null
                        // nothing is merged, saved or marked read, but the list is still redrawn.
                        ConversationItem newItem = new ConversationItem();
                        newItem.populate(object);

                        if (newItem.messageList != null) {
                            // we might not have this conversation stored, so let's add these messages to this thread
                            if (item != null) {
                                // New messages are appended to the held item; with none held the
                                // parsed item becomes the thread.
                                item.addMessage(newItem.messageList);
                            } else {
                                // no conversation thread so just add these as the first messages of this thread
                                item = newItem;
                            }

                            rdeApp.saveConversationItem(this, item);

                            // mark them all as read!
                            APIManager.setConversationAsRead(
                                app.settings.getString("account_token"),
                                conversationId,
                                item.getLatestHighId()
                            );
                        }

                        // showMessages returns without drawing while item is still null.
                        showMessages();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared on every outcome, including non-200 replies and parse failures, so the
                // timer can fetch again.
                isRefreshing = false;
                if (mHandler != null) {
                    mHandler.removeCallbacks(refreshMessage);
                    mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
                }
                break;
            }
        }
    }
}
