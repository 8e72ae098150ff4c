/*
 * Activity where the user picks up to five delegates from an alphabetical list with an A–Z jump
 * index, writes one message to them, and then follows the conversation's replies. Delegate taps
 * change selectedDelegates and rebuild the recipient chips. The write button flips the ViewFlipper
 * to the compose view, and send calls APIManager to start a conversation or to post into the
 * current one. processFinish takes each reply, records conversationId, fetches newer messages into
 * item, saves them, marks them read and shows them. The refreshMessage runnable on mHandler
 * repeats that fetch on a timer. onResume must register the activity as APIManager.delegate, or no
 * replies reach processFinish.
 */
package com.renvolia.conference.base.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;

import com.renvolia.conference.base.R;
import com.renvolia.conference.base.data.ConversationItem;
import com.renvolia.conference.base.data.DelegatesItem;
import com.renvolia.conference.base.list.AZItemAdapter;
import com.renvolia.conference.base.list.DelegatesAdapter;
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

public class NewMessageDelegateActivity extends ConferenceActivity implements APIManager.AsyncResponse {

    /**
     * Longest message onSendButtonListener accepts. A 500-character message is sent, while a
     * 501-character one is refused with a toast.
     */
    private static final int MAX_MESSAGE_LENGTH = 500;
    private ListView lstDelegates, lstMessages, lstAZ;
    /**
     * Ids of the chosen delegates, in the order they were tapped. The delegate list listener keeps
     * at most five here and no duplicates, because tapping an id that is already present removes
     * it instead.
     */
    private final ArrayList<Integer> selectedDelegates = new ArrayList<>();
    private String msgInput = "";
    private EditText edtNewMessage;
    private DelegatesAdapter delegateAdapter;
    private ViewFlipper flpNewMessage;
    private ConversationItem item;
    /**
     * -1 means no conversation exists yet, so send starts one. processFinish replaces it with the
     * id from the start-conversation reply, and later sends post into that conversation.
     */
    int conversationId = -1;

    private Handler mHandler = new Handler();
    /**
     * Set whenever a conversation fetch is issued and cleared only when a single-conversation
     * reply arrives. While it is true, refreshMessage skips its fetch so that two requests never
     * overlap.
     */
    boolean isRefreshing = false;
    /**
     * Set in onPause and onDestroy, cleared in onResume. While it is true, refreshMessage neither
     * fetches nor posts itself again, which ends the polling loop.
     */
    boolean isPaused = false;


    //=========================================================================
    // Lifecycle
    //=========================================================================


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_message_page);

        // Setup goes on only when app exists and its framework is initialised. Otherwise the
        // activity closes and returns before the action bar is touched.
        if (app != null
                && app.frameworkInitialised) {
        } else {
            Log.e("Tried to restart crashed app. Exiting.");
            finish();

            return;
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
        // Skipped on the first resume, because conversationId only changes after a
        // start-conversation reply. On later resumes the stored conversation is reloaded into item
        // and recorded as current in settings, and onDestroy deletes that key again.
        if (conversationId != -1) {
            item = rdeApp.loadConversation(this, conversationId);
            app.settings.set("currentConversationId", conversationId);
            app.settings.save();
        }

        // Done on every resume so that replies come back to this activity after another screen has
        // registered itself in between.
        APIManager.delegate = this;

        isPaused = false;

        flpNewMessage = (ViewFlipper) findViewById(R.id.flpNewMessage);
        // The delegate and A–Z lists are built once for each activity instance. Later resumes find
        // lstDelegates already set and keep the existing adapters.
        if (lstDelegates == null) {

            lstDelegates = (ListView) findViewById(R.id.lstDelegates);

            delegateAdapter = new DelegatesAdapter(this, R.id.txtDelegateName, rdeApp.delegates);
            lstDelegates.setAdapter(delegateAdapter);
            lstDelegates.setOnItemClickListener(onDelegateListListener);

            ArrayList<String> arrayList = new ArrayList<>();
            String sortLetter;

            // Collects each distinct upper-case first letter of sortOrder, so every sortOrder must
            // have at least one character. The loop runs backwards, but the order does not matter
            // because the letters are sorted afterwards. For example, "adams", "Baker" and "abbot"
            // give A and B.
            for (int i = rdeApp.delegates.length - 1; i >= 0; i--) {
                sortLetter = rdeApp.delegates[i].sortOrder.substring(0, 1).toUpperCase();
                if (!arrayList.contains(sortLetter))
                    arrayList.add(sortLetter);
            }
            Collections.sort(arrayList);

            lstAZ = (ListView) findViewById(R.id.lstAZ);
            lstAZ.setAdapter(new AZItemAdapter(getApplicationContext(), R.id.txtLetter, arrayList));
            lstAZ.setOnItemClickListener(onAZItemClickListener);
        }

        // Any queued refresh is removed first, so a resume never leaves two copies of the poll
        // running; the next poll comes one interval later.
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshMessage);
            mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        isPaused = true;

        if (mHandler != null) {
            // Drops every pending runnable, including refreshMessage. A reply that arrives after
            // the pause can still post the runnable again, and the isPaused check then ends it
            // without a fetch.
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        isPaused = true;

        // Removes the current-conversation key that onResume and processFinish store, but only if
        // it was ever stored.
        if (app != null && app.settings != null && app.settings.contains("currentConversationId")) {
            app.settings.delete("currentConversationId");
            app.settings.save();
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    //=========================================================================
    // List item data
    //=========================================================================

    public void addRecipient(final int delegateId) {

        // Adds one recipient chip on the UI thread. If no name is found for the id, no chip is
        // made, although the id stays in selectedDelegates.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                PredicateLayout lytSelectedDelegatesList = (PredicateLayout) findViewById(R.id.lytSelectedDelegatesList);
                TextView txtSelectedDelegates = new TextView(NewMessageDelegateActivity.this);
                // getDimension already gives pixels for this display. Adding 0.5 before the int
                // cast rounds to the nearest pixel, for example 4.5 + 0.5 = 5.0 gives 5.
                int pxValue = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);

                if (rdeApp.getDelegateNameById(delegateId) != null) {
                    txtSelectedDelegates.setText(rdeApp.getDelegateNameById(delegateId));
                    // The tag holds the id as a String because OnSelectedDelegateNameClickListener
                    // casts the tag to String and parses it back to an int.
                    txtSelectedDelegates.setTag(Integer.toString(delegateId));

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(pxValue, pxValue, pxValue, pxValue);
                    txtSelectedDelegates.setLayoutParams(layoutParams);
                    txtSelectedDelegates.setPadding(pxValue, pxValue, pxValue, pxValue);
                    txtSelectedDelegates.setBackgroundColor(getResources().getColor(R.color.message_recipient_text_background));
                    txtSelectedDelegates.setTextColor(getResources().getColor(R.color.message_recipient_text));
                    txtSelectedDelegates.setMaxLines(1);
                    // The size is given in raw pixels because getDimension has already converted
                    // the resource value. A scaled unit here would convert it a second time.
                    txtSelectedDelegates.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_message_receipient_text_size));
                    txtSelectedDelegates.setOnClickListener(OnSelectedDelegateNameClickListener);

                    lytSelectedDelegatesList.addView(txtSelectedDelegates);
                }
            }
        });
    }

    /**
     * Rebuilds every chip from selectedDelegates after a removal. The layout is emptied first, so
     * the chips follow the order in which delegates were selected, and ids without a name get no
     * chip.
     */
    public void reloadRecipient() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                PredicateLayout lytSelectedDelegatesList = (PredicateLayout) findViewById(R.id.lytSelectedDelegatesList);
                lytSelectedDelegatesList.removeAllViews();

                // The array is sized inside the UI runnable, so it matches the list as it stands
                // when the runnable runs.
                TextView[] txtSelectedDelegates = new TextView[selectedDelegates.size()];
                int pxValue = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);

                for (int i = 0; i < txtSelectedDelegates.length; i++) {
                    txtSelectedDelegates[i] = new TextView(NewMessageDelegateActivity.this);

                    if (rdeApp.getDelegateNameById(selectedDelegates.get(i)) != null) {
                        txtSelectedDelegates[i].setText(rdeApp.getDelegateNameById(selectedDelegates.get(i)));
                        txtSelectedDelegates[i].setTag(Integer.toString(selectedDelegates.get(i)));

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(pxValue, pxValue, pxValue, pxValue);
                        txtSelectedDelegates[i].setLayoutParams(layoutParams);
                        txtSelectedDelegates[i].setPadding(pxValue, pxValue, pxValue, pxValue);
                        txtSelectedDelegates[i].setBackgroundColor(getResources().getColor(R.color.message_recipient_text_background));
                        txtSelectedDelegates[i].setTextColor(getResources().getColor(R.color.message_recipient_text));
                        txtSelectedDelegates[i].setMaxLines(1);
                        txtSelectedDelegates[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_message_receipient_text_size));
                        txtSelectedDelegates[i].setOnClickListener(OnSelectedDelegateNameClickListener);

                        lytSelectedDelegatesList.addView(txtSelectedDelegates[i]);
                    }
                }
            }
        });
    }

    /**
     * Does nothing until item holds a conversation. On the UI thread it sorts item.messageList in
     * place by the messages' natural order.
     */
    public void showMessages() {
        Log.e("showMessages()");
        if (item != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    lstMessages = (ListView) findViewById(R.id.lstMessages);

                    Collections.sort(item.messageList);
                    int accountId = app.settings.getInt("account_id");
                    // The first call creates the adapter with the user's account id. Later calls
                    // hand the same, now re-sorted, list to refresh.
                    if (lstMessages.getAdapter() == null) {
                        MessageAdapter messageAdapter = new MessageAdapter(NewMessageDelegateActivity.this, R.id.txtReceiveName, item.messageList, accountId);
                        lstMessages.setAdapter(messageAdapter);
                    } else
                        ((MessageAdapter) lstMessages.getAdapter()).refresh(item.messageList);
                }
            });
        }
    }


    //=========================================================================
    // UI Input
    //=========================================================================


    public void onWriteMessageButtonListener(View v) {
        Log.d("onWriteMessageButtonListener()");

        // The compose view opens only when at least one recipient is chosen; with none, a dialog
        // asks for one.
        if (selectedDelegates.size() > 0) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (flpNewMessage == null)
                        flpNewMessage = (ViewFlipper) findViewById(R.id.flpNewMessage);

                    // Moves the ViewFlipper to its next child, the compose view. The chips added
                    // below carry no tag or click listener, so recipients can't be removed from
                    // this view.
                    flpNewMessage.showNext();

                    PredicateLayout lytReceipientList = (PredicateLayout) findViewById(R.id.lytReceipientList);
                    TextView[] txtSelectedDelegates = new TextView[selectedDelegates.size()];
                    int pxValue = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);

                    for (int i = 0; i < txtSelectedDelegates.length; i++) {
                        txtSelectedDelegates[i] = new TextView(NewMessageDelegateActivity.this);

                        if (rdeApp.getDelegateNameById(selectedDelegates.get(i)) != null) {
                            txtSelectedDelegates[i].setText(rdeApp.getDelegateNameById(selectedDelegates.get(i)));

                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(pxValue, pxValue, pxValue, pxValue);
                            txtSelectedDelegates[i].setLayoutParams(layoutParams);
                            txtSelectedDelegates[i].setPadding(pxValue, pxValue, pxValue, pxValue);
                            txtSelectedDelegates[i].setBackgroundColor(getResources().getColor(R.color.message_recipient_text_background));
                            txtSelectedDelegates[i].setTextColor(getResources().getColor(R.color.message_recipient_text));
                            txtSelectedDelegates[i].setMaxLines(1);
                            txtSelectedDelegates[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_message_receipient_text_size));
                            lytReceipientList.addView(txtSelectedDelegates[i]);
                        }
                    }
                }
            });
        } else {
            new AlertDialog.Builder(this).setCancelable(true).setMessage("Please select at least one recipient").setPositiveButton("OK", null).show();
        }
    }

    @Override
    public void onBackPressed() {
        onHeaderBackButtonListener(null);
    }

    public void onHeaderCancelButtonListener(View v) {
        Log.d("onHeaderCancelButtonListener");
        onHeaderBackButtonListener(null);
    }

    @Override
    public void onHeaderBackButtonListener(View v) {
        Log.d("onHeaderBackButtonListener()");

        // Clears the selected flags on the shared rdeApp.delegates array, so the next screen that
        // uses it starts with no delegate marked. The polling is stopped before the activity
        // finishes.
        for (DelegatesItem delegate : rdeApp.delegates)
            if (delegate.selected)
                delegate.selected = false;

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        finish();
    }

    public void onSendButtonListener(View v) {
        Log.d("onSendButtonListener()");

        // The message is read from the field on every press. An empty message or one longer than
        // MAX_MESSAGE_LENGTH stops here with a toast, and polling keeps running.
        edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);

        if (edtNewMessage != null && edtNewMessage.getText() != null) {
            msgInput = edtNewMessage.getText().toString();

            if (msgInput.length() == 0) {
                Toast.makeText(thisActivity, "Please enter a message...", Toast.LENGTH_SHORT).show();
                return;

            } else if (msgInput.length() > MAX_MESSAGE_LENGTH) {
                Toast.makeText(thisActivity, "You can only send messages up to " + MAX_MESSAGE_LENGTH + " characters long. Your message is " + msgInput.length() + " characters long.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (mHandler != null) {
                // Polling stops while sending. Its conversation reply, or a failed post, restarts it.
                mHandler.removeCallbacks(refreshMessage);
            }

            // Copies the selected ids, in selection order, into the int array that
            // APIManager.conversation takes.
            int[] delegateList = new int[selectedDelegates.size()];
            Iterator<Integer> int_it = selectedDelegates.iterator();

            for (int i = 0; i < delegateList.length; i++) {
                delegateList[i] = int_it.next();
            }

            ((Button) v).setText("");

            //Shows loading wheel
            findViewById(R.id.prgSend).setVisibility(View.VISIBLE);

            //Closes keyboard when message button pushed
            InputMethodManager inputManager = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
            // Hides the soft keyboard while the send is in progress; the cleared button text and
            // the progress wheel above show that progress.
            inputManager.hideSoftInputFromWindow(findViewById(R.id.edtNewMessage).getWindowToken(), 0);

            // Unique id for this message, built from the account id and the current time
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            // The id is the account id, a colon, and the 17-character formatted time. Account 42
            // gives "42:" followed by those 17 characters.
            String uniqueId = app.settings.getInt("account_id") + ":" + dateFormat.format(new Date());
            Log.e("uniqueId = " + uniqueId);

            // With no conversation yet, the recipients and the text start one, and the reply
            // arrives as CALLER_START_NEW_CONVERSATION. Otherwise the text is posted into the
            // existing conversation without recipients, and the reply arrives as
            // CALLER_POST_MESSAGE.
            if (conversationId == -1) {
                Log.d("conversationId == -1");
                APIManager.conversation(app.settings.getString("account_token"), msgInput, delegateList, uniqueId);
            } else {
                Log.d("conversationId != -1");
                APIManager.postMessage(app.settings.getString("account_token"), conversationId, msgInput, uniqueId);
            }

        }
    }


    //=========================================================================
    // APIManager delegates
    //=========================================================================


    @Override
    public void processFinish(int callerId, int responseCode, String responseString) {
        Log.e("processFinish(" + responseCode + ", " + responseString + ")");
        Log.e("callerId: " + callerId);
        // 3: start new conversation
        if (callerId == APIManager.CALLER_START_NEW_CONVERSATION) {
            Log.e("CALLER_START_NEW_CONVERSATION");
            // The start counts as accepted only with status 200 and a body to parse.
            if (responseCode == 200 && responseString != null) {
                try {
                    JSONTokener tokenizer = new JSONTokener(responseString);
                    JSONObject conversation = new JSONObject(tokenizer);
                    Log.e(conversation.toString(2));

                    // The reply's conversationId must hold an integer value for this cast to
                    // succeed. From here on, sends post into this conversation.
                    conversationId = (Integer) conversation.get("conversationId");
                    if (conversationId != -1) {
                        app.settings.set("currentConversationId", conversationId);
                        app.settings.save();
                    }
                    Log.e("conversationId = " + conversationId);
                    if (edtNewMessage == null)
                        edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
                    edtNewMessage.setText("");
                    // A latestId of 0 is sent when no messages are held yet. Otherwise the highest
                    // message id in item is sent.
                    int latestId = 0;
                    if (item != null) {
                        Log.e("item not null ");
                        latestId = item.getLatestHighId();
                    }
                    // Set before the fetch so that the timer can't issue a second fetch before
                    // this one's reply is handled.
                    isRefreshing = true;
                    APIManager.singleConversationMessages(app.settings.getString("account_token"), "" + conversationId, "" + latestId);
                } catch (JSONException e) {
                    // A reply that can't be parsed restores the send button and keeps the typed
                    // text.
                    e.printStackTrace();
                    ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
                    findViewById(R.id.prgSend).setVisibility(View.GONE);
                }
            } else {
                // A refused start, or no reply, keeps the typed text and restores the send button.
                ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
                findViewById(R.id.prgSend).setVisibility(View.GONE);
            }
        // 7: single conversation messages
        } else if (callerId == APIManager.CALLER_SINGLE_CONVERSATION) {
            Log.e("CALLER_SINGLE_CONVERSATION");
            ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
            findViewById(R.id.prgSend).setVisibility(View.GONE);

            if (responseCode == 200 && responseString != null) {
                try {
                    JSONTokener tokenizer = new JSONTokener(responseString);
                    JSONObject conversation = new JSONObject(tokenizer);

                    ConversationItem newItem = new ConversationItem();
                    newItem.populate(conversation);

                    // Messages are merged only when the reply belongs to the current conversation.
                    // The list is redrawn either way.
                    if (newItem.id == conversationId) {
                        // An empty reply saves nothing and marks nothing read. Otherwise the new
                        // messages are added to item, or become item when none are held yet, the
                        // conversation is saved and marked read up to its highest message id.
                        if (newItem.messageList != null && newItem.messageList.size() > 0) {
                            if (item != null) item.addMessage(newItem.messageList);
                            else item = newItem;

                            rdeApp.saveConversationItem(this, item);
                            APIManager.setConversationAsRead(app.settings.getString("account_token"), conversationId, item.getLatestHighId());
                        }
                    }
                    showMessages();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Cleared after every conversation reply, successful or not, so the timer can fetch
            // again.
            isRefreshing = false;

            if (mHandler != null) {
                mHandler.removeCallbacks(refreshMessage);
                // Schedules the next poll one interval after this reply, and removes any pending
                // one first so that only one is queued.
                mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
            }

        // 5: post message
        } else if (callerId == APIManager.CALLER_POST_MESSAGE) {
            Log.e("callerId == APIManager.CALLER_POST_MESSAGE");
            // Both 200 and 204 count as a successful post and are followed by a fetch of newer
            // messages. Any other status, or no reply, keeps the typed text, restores the send
            // button and lets the poll go on.
            if (responseCode == 204 || (responseCode == 200 && responseString != null)) {

                // Marks a fetch as pending before the text is cleared and the newer messages are
                // requested, so that the timer does not request them too.
                isRefreshing = true;
                if (edtNewMessage == null)
                    edtNewMessage = (EditText) findViewById(R.id.edtNewMessage);
                edtNewMessage.setText("");

                int latestId = 0;
                if (item != null)
                    latestId = item.getLatestHighId();

                APIManager.singleConversationMessages(app.settings.getString("account_token"), "" + conversationId, "" + latestId);
            } else {
                ((Button) findViewById(R.id.btnSend)).setText(R.string.send);
                findViewById(R.id.prgSend).setVisibility(View.GONE);

                if (mHandler != null) {
                    mHandler.removeCallbacks(refreshMessage);
                    mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
                }
            }
        }
    }


    //=========================================================================
    // Screen listener
    //=========================================================================


	public AdapterView.OnItemClickListener onDelegateListListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int p, long id) {

			// The adapter's section number for p is subtracted from the row index to get the index
			// passed to getItemAtPosition. With p 5 and a section number of 2, item 3 is read.
			int position = p -  delegateAdapter.getSectionForPosition(p);

			Log.e("onDelegateListListener onDelegateListListener");

			DelegatesItem item = delegateAdapter.getItemAtPosition(position);

			// A tap on a selected delegate removes it. remove is given an Integer object, so the
			// list drops that id by value and not the element at that index.
			if (selectedDelegates.contains(item.id)) {
				selectedDelegates.remove(new Integer(item.id));
				reloadRecipient();
				item.selected = false;

			} else if (selectedDelegates.size() < 5) {
				selectedDelegates.add(new Integer(item.id));
				addRecipient(item.id);
				item.selected = true;

			} else {
                new AlertDialog.Builder(NewMessageDelegateActivity.this).setCancelable(true)
                        .setMessage("You can only select a maximum of 5 delegates. Click on a delegate in the list or at the top of the screen to remove them from this message.")
                        .setPositiveButton("OK", null).show();
			}
			delegateAdapter.notifyDataSetChanged();
		}
	};

    /**
     * Implementations of {@link android.widget.AdapterView.OnItemClickListener} to implement the action taken when
     * an item is clicked in the list view. For the A-Z list view it moves the delegate list to match the current letter.
     */
    protected AdapterView.OnItemClickListener onAZItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int p, long id)
        {
            Log.d("onItemClick()");

            TextView letter = (TextView)view.findViewById(R.id.txtLetter);

            // Finds the first delegate row for the tapped letter. -1 means no row matches and the
            // list stays where it is; otherwise that row is placed 32 pixels below the top of the
            // list.
            int section = delegateAdapter.getPositionForSection(letter.getText().toString());
            if (section != -1)
            {
                lstDelegates.setSelectionFromTop(section, 32);
            }
        }
    };

    /**
     * Tapping a recipient chip deselects that delegate. The id is parsed from the chip's String
     * tag, and nothing changes unless the adapter finds the delegate and it is still selected.
     */
    private View.OnClickListener OnSelectedDelegateNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v != null && v.getTag() != null) {
                int delegateIdBeingRemoved = Integer.parseInt((String) v.getTag());
                DelegatesItem item = delegateAdapter.getItemById(delegateIdBeingRemoved);

                if (item != null
                        && selectedDelegates.contains(item.id)) {

                    selectedDelegates.remove(new Integer(item.id));
                    item.selected = false;
                    reloadRecipient();
                    delegateAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Polling step: while not paused, it fetches newer messages when a conversation exists and no
     * fetch is pending, then posts itself again after rdeApp.conversationRefreshInterval. When
     * paused it returns without posting, which ends the loop until onResume starts it again.
     */
    Runnable refreshMessage = new Runnable() {
        @Override
        public void run() {
            Log.e("refreshMessage()");
            Log.e("isPaused: " + isPaused);
            if (!isPaused) {
                if (conversationId != -1 && !isRefreshing) {
                    Log.e("Refreshing");
                    isRefreshing = true;
                    int latestId = 0;
                    if (item != null) {
                        Log.e("item not null ");
                        latestId = item.getLatestHighId();
                    }
                    APIManager.singleConversationMessages(app.settings.getString("account_token"), "" + conversationId, "" + latestId);
                }

                //Always repeat using the mHandler
                if (mHandler != null) {
                    mHandler.removeCallbacks(refreshMessage);
                    mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
                }
            }
        }
    };

}
