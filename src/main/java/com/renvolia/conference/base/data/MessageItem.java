/*
 * Represents one chat message parsed from JSON by populate: body, ids, read flag and send time,
 * with the time string also parsed into date. getTime and getDetailTime turn that date into
 * display labels. compareTo orders messages by date, oldest first, which is the order
 * ConversationItem.addMessage sorts into.
 */
package com.renvolia.conference.base.data;

import android.text.format.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem implements Comparable<MessageItem>, Serializable {

	private static final String ID_TAG = "id";
	private static final String BODY_TAG = "body";
	private static final String SENDER_TAG = "delegateFromId";
	private static final String READ_TAG = "read";
	private static final String TIME_TAG = "timeSent";
	private static final String UNIQUE_ID_TAG = "uniqueid";
	
	private final SimpleDateFormat timeFormatInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private final SimpleDateFormat timeFormat2Input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private final SimpleDateFormat timeFormatOutputToday = new SimpleDateFormat("HH:mm");
	private final SimpleDateFormat timeFormatOutputOtherDay = new SimpleDateFormat("dd/MM/yy");
	
	public String body = null;
	public int id = -1;
	public int senderId = -1;
	public boolean read = false;
	public String time = null;
	public Date date = null;
	public String uniqueId = null;

	/**
	 * Each key is looked for in the whole serialized text, so a key word inside any value also
	 * counts. A JSONException then ends parsing and leaves later fields unchanged.
	 */
	public void populate(JSONObject json){
		
		String jsonString = json.toString();

		try{
			if(jsonString.contains(BODY_TAG)){
				body = (String) json.get(BODY_TAG);
			}
			if(jsonString.contains(ID_TAG)){
				id = (Integer) json.get(ID_TAG);
			}
			if(jsonString.contains(SENDER_TAG)){
				senderId = (Integer) json.get(SENDER_TAG);
			}
			if(jsonString.contains(READ_TAG)){
				// The read value must be a JSON boolean; any other type throws ClassCastException
				// out of populate.
				read = (Boolean) json.get(READ_TAG);
			}
			if(jsonString.contains(TIME_TAG)){
				time = (String) json.get(TIME_TAG);
				try {
					date = timeFormatInput.parse(time);
				} catch (ParseException e1) {
					try{
						timeFormat2Input.setTimeZone(TimeZone.getTimeZone("utc"));
						date = timeFormat2Input.parse(time);
					}catch (ParseException e2) {
						e1.printStackTrace();
					}
				}
				
                
			}
			if(jsonString.contains(UNIQUE_ID_TAG)){
                uniqueId = (String) json.get(UNIQUE_ID_TAG);
            }
		}catch(JSONException e){

			e.printStackTrace();
		}
	}

	/**
	 * Today gives hour and minute, and the previous calendar day gives Yesterday, even across the
	 * new year. Any other day gives the dd/MM/yy pattern.
	 */
	public String getTime(){

		Calendar refCal = Calendar.getInstance();
		Calendar thisCal = Calendar.getInstance();

		thisCal.setTime(date);


		if(refCal.get(Calendar.YEAR)==thisCal.get(Calendar.YEAR)){ // this year
			if(thisCal.get(Calendar.DAY_OF_YEAR)==refCal.get(Calendar.DAY_OF_YEAR)){ // today

				return timeFormatOutputToday.format(date).toLowerCase();	

			}else if(thisCal.get(Calendar.DAY_OF_YEAR)==refCal.get(Calendar.DAY_OF_YEAR)-1){ // yesterday
				
				return "Yesterday";

			}else{ // other day this year

				return timeFormatOutputOtherDay.format(date).toLowerCase();
			}

		} else {// Other year

			refCal.add(Calendar.DAY_OF_YEAR, -1); // yesterday across new year
			if(refCal.get(Calendar.YEAR)==thisCal.get(Calendar.YEAR) && refCal.get(Calendar.DAY_OF_YEAR)==thisCal.get(Calendar.DAY_OF_YEAR))
				return "Yesterday";
			return timeFormatOutputOtherDay.format(date).toLowerCase();
		}

	}
	
	public String getDetailTime(){

		Calendar refCal = Calendar.getInstance(TimeZone.getDefault());
		Calendar thisCal = Calendar.getInstance(TimeZone.getDefault());

		thisCal.setTime(date);


		if(refCal.get(Calendar.YEAR)==thisCal.get(Calendar.YEAR)){ // this year

			if(thisCal.get(Calendar.DAY_OF_YEAR)==refCal.get(Calendar.DAY_OF_YEAR)){ // today
				
				// Today's label is abbreviated and relative to now, such as some minutes or hours
				// ago; the minimum resolution of 0 allows seconds.
				CharSequence textTime = DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE );
				return (String) textTime;

			}else if(thisCal.get(Calendar.DAY_OF_YEAR)==refCal.get(Calendar.DAY_OF_YEAR)-1){ // yesterday
				
				return "Yesterday";

			}else{ // other day this year

				return timeFormatOutputOtherDay.format(date);
			}

		} else {// Other year

			refCal.add(Calendar.DAY_OF_YEAR, -1); // yesterday across new year
			if(refCal.get(Calendar.YEAR)==thisCal.get(Calendar.YEAR) && refCal.get(Calendar.DAY_OF_YEAR)==thisCal.get(Calendar.DAY_OF_YEAR))
				return "Yesterday";
			return timeFormatOutputOtherDay.format(date);
		}

	}

	/**
	 * Sorts ascending by date, oldest first, the reverse of the conversation classes; a null date
	 * on either side gives 0.
	 */
	@Override
	public int compareTo(MessageItem messageItem) {

		if(date!=null && messageItem.date!=null){
			return date.compareTo(messageItem.date);
		}else{
			return 0;
		}
	}
}
