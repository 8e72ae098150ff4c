/*
 * Holds the summary of one conversation, filled from JSON by populate: ids, latest message body
 * and time, unread count and delegate ids. The time string is parsed into latestMessageTime.
 * getLatestMessageTime turns it into a short label, and compareTo uses it to put the newest
 * conversation first.
 */
package com.renvolia.conference.base.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationOverviewItem implements Comparable<ConversationOverviewItem>{

	private static final String TAG = "ConversationOverviewItem";
	private static final String CONVERSATION_ID_TAG = "conversationId";
	private static final String MESSAGE_ID_TAG = "messageId";
	private static final String BODY_TAG = "body";
	private static final String UNREAD_TAG = "unread";
	private static final String TIME_SENT_TAG = "timeSent";
	private static final String DELEGATE_IDS_TAG = "delegateIds";
	
	/**
	 * Each object owns its formatters because SimpleDateFormat keeps mutable parsing state; the
	 * first input pattern expects a numeric offset such as +0100, the second a literal Z.
	 */
	private final SimpleDateFormat timeFormatInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private final SimpleDateFormat timeFormat2Input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private final SimpleDateFormat timeFormatOutputToday = new SimpleDateFormat("HH:mm");
	private final SimpleDateFormat timeFormatOutputOtherDay = new SimpleDateFormat("d MMM");
	
	public int conversationId = -1;
	public int latestMessageId = -1;
	public String latestMessageBody = null;
	public int totalUnread = 0;
	public String strTimeSent = null;
	public int[] delegateIds = null;
	public Date latestMessageTime; 

	
	public void populate(JSONObject json){
		
		String jsonString = json.toString();
		
		try{
			if(jsonString.contains(CONVERSATION_ID_TAG)){
				conversationId = (Integer) json.get(CONVERSATION_ID_TAG);
			}
			if(jsonString.contains(MESSAGE_ID_TAG)){
				latestMessageId = (Integer) json.get(MESSAGE_ID_TAG);
			}
			if(jsonString.contains(BODY_TAG)){
				latestMessageBody = (String) json.get(BODY_TAG);
			}
			if(jsonString.contains(UNREAD_TAG)){
				totalUnread = (Integer) json.get(UNREAD_TAG);
			}
			if(jsonString.contains(TIME_SENT_TAG)){
				strTimeSent = (String) json.get(TIME_SENT_TAG);
				
				try {
					// The fallback reads the literal Z text as UTC by setting the zone before
					// parsing. If neither pattern matches, latestMessageTime stays null and
					// getLatestMessageTime returns null.
					latestMessageTime = timeFormatInput.parse(strTimeSent);
				} catch (ParseException e1) {
					try{
						timeFormat2Input.setTimeZone(TimeZone.getTimeZone("utc"));
						latestMessageTime = timeFormat2Input.parse(strTimeSent);

					}catch (ParseException e2) {
						e1.printStackTrace();
					}
				}
			}
			if(jsonString.contains(DELEGATE_IDS_TAG)){
				JSONArray jsonArray = (JSONArray) json.get(DELEGATE_IDS_TAG);
				delegateIds = new int[jsonArray.length()];
				for(int i = 0; i< jsonArray.length(); i++){
					try {
						delegateIds[i] = (Integer) jsonArray.get(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			
		}catch(JSONException e){
			
			e.printStackTrace();
		}
	}

	public String getLatestMessageTime(){
		
		if(latestMessageTime == null){
			return null;
		}

		Calendar refCal = Calendar.getInstance();
		Calendar thisCal = Calendar.getInstance();
				
		thisCal.setTime(latestMessageTime);


		// A message sent today at 14:05 gives 14:05, and the previous day gives Yesterday. Any
		// earlier day this year gives the day and short month name, not lowercased.
		if(refCal.get(Calendar.YEAR)==thisCal.get(Calendar.YEAR)){ // this year

			if(thisCal.get(Calendar.DAY_OF_YEAR)==refCal.get(Calendar.DAY_OF_YEAR)){ // today
				return timeFormatOutputToday.format(latestMessageTime).toLowerCase();	
				
			}else if(thisCal.get(Calendar.DAY_OF_YEAR)==refCal.get(Calendar.DAY_OF_YEAR)-1){ // yesterday
				
				return "Yesterday";

			}else{ // other day this year
				
				return timeFormatOutputOtherDay.format(latestMessageTime);
				
			}

		} else {// Other year
			
			// The same-year check cannot see yesterday on the first of January, because day 1
			// minus one is 0. Stepping the reference back one day catches the last day of the
			// previous year, and other dates here are lowercased.
			refCal.add(Calendar.DAY_OF_YEAR, -1); // yesterday across new year
			if(refCal.get(Calendar.YEAR)==thisCal.get(Calendar.YEAR) && refCal.get(Calendar.DAY_OF_YEAR)==thisCal.get(Calendar.DAY_OF_YEAR))
				return "Yesterday";
			return timeFormatOutputOtherDay.format(latestMessageTime).toLowerCase();
			
		}
		
	}
	
	@Override
	public int compareTo(ConversationOverviewItem conversationOverviewItem) {
		if(latestMessageTime!=null && conversationOverviewItem.latestMessageTime!=null){
			// Comparing the argument against this one puts the newest first; a missing time on
			// either side returns 0.
			return conversationOverviewItem.latestMessageTime.compareTo(latestMessageTime);
		}else{
			return 0;
		}
	}
}
