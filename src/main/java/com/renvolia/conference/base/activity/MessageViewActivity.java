package com.renvolia.conference.base.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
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
import com.renvolia.conference.base.data.DelegatesItem;
import com.renvolia.conference.base.list.MessageAdapter;
import com.renvolia.conference.base.utils.APIManager;
import com.renvolia.conference.base.widget.PredicateLayout;
import com.renvolia.framework.controller.fragment.ProgressDialogFragment;
import com.renvolia.framework.utils.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows one conversation and polls the server for new messages. While registered as
 * APIManager.delegate, every API response arrives in processFinish.
 */
public class MessageViewActivity extends ConferenceActivity implements APIManager.AsyncResponse
{

	int conversationId = -1;		// ID of the conversation to view, set by the intent extra
	ConversationItem item;			// The ConferenceMainApplication's conversation by the same ID
	
	MessageAdapter messageAdapter;
	
	private ProgressDialogFragment progressDialog;
	private int loginErrorCount = 0;
	/**
	 * LOGIN_WAIT_MS is the delay before each login retry, MAX_LOGIN_ERRORS caps how many 401
	 * replies are tolerated since the last successful login, and MAX_MESSAGE_LENGTH counts
	 * characters of the typed text.
	 */
	private static final int LOGIN_WAIT_MS = 1000,
							 MAX_LOGIN_ERRORS = 3,
							 MAX_MESSAGE_LENGTH = 500;
	
	private Handler mHandler = new Handler();				// Used for refreshing the UI
	
	ListView lstMessages;
	Button btnSend;
	EditText edtNewMessage;
	PredicateLayout lytRecipient;
	
	/**
	 * Stops the poll from starting a second request while one is outstanding. It is cleared by any
	 * reply to the single conversation request but a 404, by a reply to a re-login, and by a failed
	 * delegates request.
	 */
	boolean isRefreshing = false;		// true if server is being polled
	boolean isPaused = false;
	boolean isRecipientInited = false;		// true when the participating delegates have been listed
	
	// Refresh the UI
	Runnable refreshMessage = new Runnable() 
	{
	     
		@Override
	    public void run() 
	    {
	        Log.e("refreshMessage");
	      
	        // While paused the runnable neither polls nor re-posts itself, so the loop stays
	        // stopped until onResume posts it again.
	        if(!isPaused)
	        {
		        Log.e("refreshMessage !isPaused");
		        if(conversationId != -1 && !isRefreshing)
		        {
		            isRefreshing = true;
		            
		            // 0 is sent when no conversation has been loaded yet.
		            int highId = 0;
		            
		            if(item != null)
		    		{
		    			highId = item.getLatestHighId();
		    		}
		            
		            APIManager.singleConversationMessages(app.settings.getString("account_token"), conversationId + "", highId + "");
		        }
	            if (mHandler != null)
	            {
		            // Removing before posting keeps at most one pending copy of this runnable.
		            mHandler.removeCallbacks(refreshMessage); 
		            mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
	            }
	    	}
	    }
	};
	
    @Override 
    public void onCreate(Bundle savedInstanceState) 
    {
    	Log.d("onCreate()");
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.write_message_page);  
        
        if(app != null && app.frameworkInitialised)
        {
            // Track the conversation ID via an intent extra from the calling context
            conversationId = getIntent().getIntExtra("conversationId", -1);
            
            // Keep note of this conversation in the settings
            app.settings.set("currentConversationId", conversationId);
    		// onDestroy deletes this key again.
    		app.settings.save();
    		
    		// Routes APIManager responses to processFinish; the login retries and every fetch
    		// below depend on this.
    		APIManager.delegate = this;
            isPaused = false;
            
            loadConversation();
            Log.e("STARTTED_MESSAGE_VIEW with id: " + conversationId);
            
        	ActionBar actionBar = getSupportActionBar();
        	
            if(actionBar != null)
			{
		        actionBar.setTitle(R.string.message_page_title);
		        actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(true);
			} 
        }
        else
        {
        	Log.e("Tried to restart crashed app. Exiting.");
    		finish();
        }
    }
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        setIntent(intent);
        
        // The screen turns to the intent's conversation: its stored copy and recipients show at
        // once, and its messages are asked for below.
        conversationId = intent.getIntExtra("conversationId", -1);
        app.settings.set("currentConversationId", conversationId);
        app.settings.save();
        item = rdeApp.loadConversation(this, conversationId);
        isRecipientInited = false;
        ((PredicateLayout)findViewById(R.id.lytReceipientList)).removeAllViews();
        loadRecipient();
        showMessages();
        
        if(progressDialog != null && progressDialog.isAdded())
		{
			progressDialog.dismiss();
		}
        
        // Any earlier dialog is dismissed first so only one shows; processFinish dismisses this
        // one on the next response.
        progressDialog = new ProgressDialogFragment();
		progressDialog.init("Refreshing...", "", 1);
		progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
		Log.e("REFRESHING_MESSAGE_VIEW with id: " + conversationId);
		
		isRefreshing = true;
		APIManager.singleConversationMessages(app.settings.getString("account_token"), conversationId + "", (item != null ? item.getLatestHighId() : 0) + "");
    }
	
    @Override
    public void onResume()
    {
    	Log.d("onResume()");
    	super.onResume();
    	
    	// The poll restarts one interval after resuming; onPause stops it by setting isPaused.
    	isPaused = false;
    	
    	if (mHandler != null)
    	{
    		
	    	mHandler.removeCallbacksAndMessages(null);
	    	mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
    	}
    }
    
    @Override
	protected void onStart() 
	{
		super.onStart();		
	}
	
    @Override
	protected void onStop() 
	{
		super.onStop();		
	}
	
	@Override
    public void onPause() 
    {
		super.onPause();
    	
    	isPaused = true;
    	
    	if (mHandler != null)
    	{
    		mHandler.removeCallbacksAndMessages(null);
    	}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		isPaused = true;
		
		// Clears the marker saved in onCreate, so no conversation stays recorded as open once this
		// screen is gone.
		if(app != null && app.settings != null && app.settings.contains("currentConversationId"))
		{
			app.settings.delete("currentConversationId");
			app.settings.save();
		}
		
		if (mHandler != null)
    	{
    		mHandler.removeCallbacksAndMessages(null);
    	}
		
    	// Drops any pending login retry so it cannot fire after the screen is destroyed.
    	cancelLoginTimer();
	}
	
	/**
	 * Populate the list of delegates involved in the conversation
	 *
	 */
	public void loadRecipient()
	{
		// Nothing is listed until a conversation is held. The views are built on the UI thread
		// because this is called from response handling.
		if (item != null)
		{
			runOnUiThread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
				
					lytRecipient = (PredicateLayout)findViewById(R.id.lytReceipientList);
					
					TextView tDelegateTextView[] = new TextView[item.delegates.length];		// Make empty TextViews that will house the names of the delegates.
		
					// The padding in pixels, as getDimension already scales it by the display density
				    int padding_in_px = (int) (getResources().getDimension(R.dimen.message_row_new_count_padding) + 0.5f);
					
					// One TextView per delegate id. Ids with no known name get a view that is
					// never added to the layout.
					for(int i=0; i<tDelegateTextView.length; i++)
					{
						tDelegateTextView[i] = new TextView(MessageViewActivity.this);
						
						// Check the app has a delegate object for this ID
						if(rdeApp.getDelegateNameById(item.delegates[i]) != null)
						{
							// Set the delegate names into the TextViews
							tDelegateTextView[i].setText(rdeApp.getDelegateNameById(item.delegates[i]));
							
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
						
							tDelegateTextView[i].setLayoutParams(params);
							
							tDelegateTextView[i].setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
							
							// Set padding and styling by manipulating the TextView
							tDelegateTextView[i].setBackgroundColor(getResources().getColor(R.color.message_recipient_text_background));
							tDelegateTextView[i].setTextColor(getResources().getColor(R.color.message_recipient_text));
							tDelegateTextView[i].setMaxLines(1);
							tDelegateTextView[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.new_message_receipient_text_size));
							
							lytRecipient.addView(tDelegateTextView[i]);
						}
						
					}
				
					// Set even when no names were found, so later replies do not list the
					// recipients again through the isRecipientInited check.
					isRecipientInited = true;
				}
			});
		}
	}
	
	/**
	 * Add messages to the list in this view.
	 *
	 */
	public void showMessages()
	{
		Log.e("showMessages()");
		Log.e("conversationId: " + conversationId);
		// If there is an associated conversation ready to view
		if (item != null && item.id == conversationId)
		{
			Log.e("item != null");
			
			runOnUiThread(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					
					lstMessages = (ListView)findViewById(R.id.lstMessages);
					// Sorts item.messageList itself, not a copy.
					Collections.sort(item.messageList);
					
					int accountId = app.settings.getInt("account_id");
					
					// The adapter is created once; later calls hand it the updated list.
					if (lstMessages.getAdapter() == null)
					{	
						Log.e("lstMessages.getAdapter() == null");
						// Populate the list
						MessageAdapter adapter = new MessageAdapter(MessageViewActivity.this, R.id.txtReceiveName, item.messageList, accountId);
						lstMessages.setAdapter(adapter);
						
					}
					else
					{
						Log.e("lstMessages.getAdapter()).refresh(item.messageList)");
						((MessageAdapter)lstMessages.getAdapter()).refresh(item.messageList);
					}
				}
			});
		}
		else
		{
			Log.e("item == null");
		}
	}
	
	public void onHeaderCancelButtonListener(View view)
    {
    	Log.d("onHeaderCancelButtonListener()");
    	// The cancel button behaves like the header back button.
    	onHeaderBackButtonListener(null);
    }
	
	@Override
	public void onBackPressed ()
	{
		// Closes the screen without the default back handling.
		finish();
	}
     
	public void onSendButtonListener(View view)
	{
		Log.d("onSendButtonListener");
		
		EditText edtStatus = (EditText)findViewById(R.id.edtNewMessage);
		
		if(edtStatus != null && edtStatus.getText() != null)
		{
			String message = edtStatus.getText().toString();
			// Empty and overlong messages are refused with a toast and nothing is sent. For
			// example, 612 characters is over the 500 limit.
			if(message.length() == 0) 
			{
				Toast.makeText(thisActivity, "Please enter a message...", Toast.LENGTH_SHORT).show();
			}
			else if (message.length() > MAX_MESSAGE_LENGTH)
			{
				Toast.makeText(thisActivity, "You can only send messages up to " + MAX_MESSAGE_LENGTH + " characters long. Your message is " + message.length() + " characters long.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				if(mHandler != null)
				{
					// Polling stops while sending; the caller 7 reply, or a failed send, posts it again.
					mHandler.removeCallbacks(refreshMessage);
				}
				
				// The view must be the send button. Its blank label and the spinner stay until a
				// caller 7 reply, or a failed send, restores them.
				Button btnSend = (Button)view;
				btnSend.setText("");
				findViewById(R.id.prgSend).setVisibility(View.VISIBLE);
				
				//hide keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(findViewById(R.id.edtNewMessage).getWindowToken(), 0);
				
				// Send a POST request through APIManager
		        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		        // The id is the account id, a colon, then the current time in the pattern above.
		        String uniqueId = app.settings.getInt("account_id") + ":" + dateFormat.format(new Date());
		        Log.e("uniqueId = " + uniqueId);
		        APIManager.postMessage(app.settings.getString("account_token"), conversationId, message, uniqueId);
			}
		}
	}
	
	@Override
	public void processFinish(int caller, int status, String response) 
	{
		Log.d("processFinish(" + status + ", " + response + ")");
		
		// Any response closes whichever progress dialog is showing.
		if(progressDialog != null && progressDialog.isAdded())
		{
			progressDialog.dismiss();
		}
		
		int highId = 0;
		
		// A 401 from any request counts as a failed login. The first two since the last successful
		// login schedule a retry after LOGIN_WAIT_MS; the third shows a toast and closes the screen.
		if(status == 401)
        {
        	loginErrorCount ++;
        	
        	if(loginErrorCount < MAX_LOGIN_ERRORS)
        	{
        		setLoginTimer();
        	}
        	else
        	{
        		Toast.makeText(thisActivity, "Sorry, we cannot log you in to read this conversation.", Toast.LENGTH_SHORT).show();
        		finish();
        	}
        }
		else if(caller == APIManager.CALLER_DELEGATES)
		{
			Log.e("callerId == APIManager.CALLER_DELEGATES");
			
			// Create new JSONTokener object with the JSON data as the source
			JSONTokener tJSONTokener = new JSONTokener(response);
			try 
			{
			
				JSONArray tJSONArray = new JSONArray(tJSONTokener);
				
				ArrayList<DelegatesItem> delegates = new ArrayList<DelegatesItem>();
				
				for(int i=0; i<tJSONArray.length(); i++)
				{
					// A malformed entry is skipped on its own, and the rest of the array is still
					// used.
					try 
					{
						JSONObject tDelegateItem = tJSONArray.getJSONObject(i);
						DelegatesItem tDelegatesItem = new DelegatesItem();
						tDelegatesItem.populate(tDelegateItem);
						
						delegates.add(tDelegatesItem);
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
					
				}
				
				// Remove from the returned delegates the one that matches yourself
				ArrayList<DelegatesItem> deleteTheseDelegates = new ArrayList<DelegatesItem>(delegates);
				// -1 means no account id is stored, so nothing is removed.
				if (app.settings.getInt("account_id") != -1)
				{
					// Iterating over the copy lets delegates.remove run without a
					// ConcurrentModificationException.
					for(DelegatesItem tItem : deleteTheseDelegates)
					{
						if(tItem.id == app.settings.getInt("account_id"))
						{
							Log.e("tItem.id " + tItem.id + " == " + app.settings.getInt("account_id"));
							delegates.remove(tItem);
						}
					}
				}
				
				
				
				// Cached on the application object; onConversationLoaded skips the delegates fetch
				// whenever this is non-null.
				rdeApp.delegates = new DelegatesItem[delegates.size()];
				rdeApp.delegates = delegates.toArray(rdeApp.delegates);
				rdeApp.sortDelegateNameAlphabetically();
				
				for(int i=0; i<delegates.size(); i++)
				{
					Log.e("rdeApp.delegates.name = " + rdeApp.delegates[i].name);
				}
				
				// The message fetch that follows counts as the outstanding poll.
				isRefreshing = true;
				
				if(item != null) 
				{
					Log.e("item not null ");
					highId = item.getLatestHighId();
				}
				
				APIManager.singleConversationMessages(app.settings.getString("account_token"), Integer.toString(conversationId), Integer.toString(highId));
				
	        } 
			catch (Exception e) 
			{
				// A failed request gives no body at all. Without delegates the next poll still
				// asks for the messages; only names stay unknown.
				e.printStackTrace();
				isRefreshing = false;
			}
		
			
		}
		else if(caller == APIManager.CALLER_LOGIN && status == 200 && response != null)
		{
			Log.e("callerId == APIManager.CALLER_LOGIN");
			
			// The new token and id are stored as MessageActivity stores them, the count of failed
			// logins starts again, and the poll goes on with them, also when a send had stopped it.
			try 
			{
				JSONObject tJSONItem = new JSONObject(new JSONTokener(response));
				app.settings.set("account_token", tJSONItem.getString("token"));
				app.settings.set("account_id", tJSONItem.getInt("delegateId"));
				app.settings.set("userId", tJSONItem.getInt("delegateId"));
				app.settings.save();
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			
			loginErrorCount = 0;
			isRefreshing = false;
			if(mHandler != null)
			{
				mHandler.removeCallbacks(refreshMessage);
				mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
			}
		}
		else if(caller == APIManager.CALLER_LOGIN)
		{
			// A re-login that fails otherwise, or gets no reply, lets the poll go on and try again.
			isRefreshing = false;
			if(mHandler != null)
			{
				mHandler.removeCallbacks(refreshMessage);
				mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
			}
		}
		else if(caller == APIManager.CALLER_POST_MESSAGE)
		{
			Log.e("callerId == APIManager.CALLER_POST_MESSAGE");
			
			// Only 200 or 204 count as sent; any other status, or no reply, leaves the typed text
			// in place, restores the send button and lets the poll go on.
			if(status == 204 || (status == 200 && response != null))
        	{
        		isRefreshing = true;
        	
        		if(edtNewMessage == null)
        		{
        			edtNewMessage = (EditText)findViewById(R.id.edtNewMessage);
        		}
        		
				edtNewMessage.setText("");

				
				if(item != null)
				{
					highId = item.getLatestHighId();
				}
				
				APIManager.singleConversationMessages(app.settings.getString("account_token"), conversationId + "", highId + "");
				
        	}
			else
			{
				((Button)findViewById(R.id.btnSend)).setText(R.string.send);
				findViewById(R.id.prgSend).setVisibility(View.GONE);
				
				if(mHandler != null)
				{
					mHandler.removeCallbacks(refreshMessage);
					mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
				}
			}
		}
		else if(caller == APIManager.CALLER_SINGLE_CONVERSATION)
		{
			Log.e("callerId == APIManager.CALLER_SINGLE_CONVERSATION");
			
			((Button)findViewById(R.id.btnSend)).setText(R.string.send);
			findViewById(R.id.prgSend).setVisibility(View.GONE);
			
			if(status == 200 && response != null)
			{
				try {
						// Set up a new JSON tokener
						JSONTokener tJSONTokener = new JSONTokener(response);
						JSONObject tJSONItem = new JSONObject(tJSONTokener);
					
						ConversationItem convItem = new ConversationItem();
						convItem.populate(tJSONItem);
						
						// Only use the response if it belongs to this conversation
						if(convItem.id == conversationId)
						{
							// Make sure it has message objects
							if(convItem.messageList != null && convItem.messageList.size() > 0)
							{
								// Merge into the existing conversation item if there is one
								if (item != null)
								{
									item.addMessage(convItem.messageList);
								}
								else
								{
									item = convItem;
								}
							
								// Enter conversation recipients into the layout
								if (!isRecipientInited) 
								{
									loadRecipient();
								}	
								
								// The conversation is saved and marked read up to its newest
								// message id only when the reply carried messages.
								rdeApp.saveConversationItem(this, item);
								APIManager.setConversationAsRead(app.settings.getString("account_token"), conversationId, item.getLatestHighId());
								
							}
							else
							{
								Log.e("convItem.messageList: " + convItem.messageList);
								if(convItem.messageList != null)
								{
									Log.e("convItem.messageList.size(): " + convItem.messageList.size());
								}
								
							}
						}
						
						// Recipients are listed here even when this reply carried no new messages.
						if(this.lytRecipient == null)
						{
							loadRecipient();
						}
						showMessages();					
					
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						((Button)findViewById(R.id.btnSend)).setText(R.string.send);
						findViewById(R.id.prgSend).setVisibility(View.GONE);
					}
		        
		        // A 200 reply ends the outstanding poll and schedules the next one.
		        isRefreshing = false;
		        
		        if(mHandler != null)
				{
					mHandler.removeCallbacks(refreshMessage);
					mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
				}
	        
			}
			else if(status == 404)
			{
				Log.e("status == 404");
				((Button)findViewById(R.id.btnSend)).setText(R.string.send);
				findViewById(R.id.prgSend).setVisibility(View.GONE);
				
				AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		        // The dialog cannot be dismissed except through OK, which opens MessageActivity
		        // and closes this screen.
		        builder1.setCancelable(false);
		        builder1.setMessage("You're not part of this conversation.");
		        
		        builder1.setPositiveButton(
		                "OK",
		                new DialogInterface.OnClickListener() 
		                {
		                    public void onClick(DialogInterface dialog, int id) 
		                    {
		                        startMessageActivity();
		                    }
		                }
		        );
		        
		        builder1.show();
			}
			else
			{
				// Any other failure, or no reply, ends the outstanding poll too, and the next one
				// follows as after a 200 reply.
				isRefreshing = false;
				
				if(mHandler != null)
				{
					mHandler.removeCallbacks(refreshMessage);
					mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
				}
			}
			
		}
	}
	
	protected void startMessageActivity()
    {
        Intent tIntent = new Intent(this, MessageActivity.class);
        startActivity(tIntent);
        finish();
    }
	
	private void loadConversation()
	{
		// Without an id nothing is loaded and no dialog is shown.
		if(conversationId != -1)
		{
			progressDialog = new ProgressDialogFragment();
			progressDialog.init("Loading...", "", 1);
			progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
			
			// The stored conversation is read off the UI thread; onConversationLoaded switches
			// back to it.
			new Thread()
			{
				public void run()
				{
					item = rdeApp.loadConversation(MessageViewActivity.this, conversationId);
					Log.e("STARTTED_MESSAGE_VIEW" + item);
					onConversationLoaded();
	            }
			}.start();
			
			if(mHandler != null)
			{
				mHandler.removeCallbacks(refreshMessage);
			}
	        
			// Cleared so that onConversationLoaded starts a fresh request.
			isRefreshing = false;
		}
	}
	
	private void onConversationLoaded()
	{
		runOnUiThread(new Runnable()
		{

			@Override
			public void run() 
			{	
				if(progressDialog != null && progressDialog.isAdded())
				{
					progressDialog.dismiss();
				}
				
				int highId = 0;
				
				if(item != null)
				{
					highId = item.getLatestHighId();
				}
				
				if(!isRefreshing) 
		    	{
		    		isRefreshing = true;
		    		
		    		// Without delegates, they are fetched first, and the caller 2 reply then
		    		// requests the messages.
		    		if(rdeApp.delegates == null)
		        	{
			    		Log.d("rdeApp.delegates == null");
			    		
		    			// Posted so this dialog is shown after the current runnable finishes,
		    			// replacing the one just dismissed.
		    			new Handler().post(new Runnable()
		    			{

							@Override
							public void run() 
							{
				        		if(progressDialog != null && progressDialog.isAdded())
				        		{
				        			progressDialog.dismiss();
				        		}
				        		
				        		progressDialog = new ProgressDialogFragment();
				        		progressDialog.init("Loading...", "", 1);
				        		progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
							}
		    			});
		    			
		    			
			        	APIManager.delegates(app.settings.getString("account_token"));
		        	}
		        	else
		        	{
						APIManager.singleConversationMessages(app.settings.getString("account_token"), Integer.toString(conversationId), Integer.toString(highId));
						
						isPaused = false;
						
						if (mHandler != null)
						{
			        	
				            mHandler.removeCallbacks(refreshMessage); 
				            mHandler.postDelayed(refreshMessage, rdeApp.conversationRefreshInterval);
						}
						
						// On first load only, recipients and messages are shown from the stored
						// conversation before the server replies.
						if(lstMessages == null)
						{
							loadRecipient();
							showMessages();
							
							
						}
					}
				}
			}
			
		});
	}
	
	/**
     * Delayed login task
     */
    protected Runnable startLoginTask = new Runnable() 
    {
        // Runs on the handler after the delay, then switches to the UI thread because it shows a
        // dialog.
        public void run() 
        {        	
        	runOnUiThread(new Runnable()
	    	{
				@Override
				public void run() 
				{
					progressDialog = new ProgressDialogFragment();
					progressDialog.init("Logging in...", "", 1);
					progressDialog.show(getSupportFragmentManager(), "ProgressDialogFragment");
	            	
	            	APIManager.login(app.settings.getString("account_pin"));
				}
	    	});
        }
    };
    
    /**
     * Control login process
     */
    protected void setLoginTimer()
    {
    	Log.d("setLoginTimer()");
    	// Removing first keeps a single pending login retry.
    	handler.removeCallbacks(startLoginTask);
        handler.postDelayed(startLoginTask, LOGIN_WAIT_MS);
    }
    
    protected void cancelLoginTimer()
    {
    	Log.d("cancelLoginTimer()");
    	handler.removeCallbacks(startLoginTask);
    }
	
}
