/*
 * Models one conversation, filled from a JSON object by populate and extended by addMessage: its
 * id, the delegate ids taking part and its messages. The query methods all work from messageList.
 * They pick the newest message by date, count unread messages or list their ids, and compareTo
 * uses that newest date to order conversations. Each key check searches the whole serialized
 * object text, so a key name that appears inside any value also counts as present.
 */
package com.renvolia.conference.base.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationItem implements Comparable<ConversationItem>, Serializable {

	private static final String TAG = "ConversationItem";
	private static final String ID_TAG = "id";
	private static final String DELEGATES_TAG= "delegates";
	private static final String MESSAGES_TAG = "messages";
	
	public int id = -1;
	public int[] delegates = null;
	public ArrayList<MessageItem> messageList;

	
	
	public ConversationItem(){
		
		
	}

	@Override
	public String toString() {
		return "ConversationItem [id=" + id + ", delegates="
				+ Arrays.toString(delegates) + ", messageList="
				+ messageList + "]";
	}

	

	
	public void populate(JSONObject json){
		
		String jsonString = json.toString();
		
		try{
			if(jsonString.contains(ID_TAG)){
				// A JSONException from any get ends populate through the outer catch, so later
				// fields keep their old values; a non-integer value throws ClassCastException out
				// of the method.
				id = (Integer) json.get(ID_TAG);
			}
			if(jsonString.contains(DELEGATES_TAG)){
				JSONArray jsonArray = (JSONArray) json.get(DELEGATES_TAG);
				delegates = new int[jsonArray.length()];
				for(int i = 0; i< jsonArray.length(); i++){
					try {
						// A failing element leaves its slot at 0 and the loop goes on.
						delegates[i] = (Integer) jsonArray.get(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			if(jsonString.contains(MESSAGES_TAG)){
				JSONArray jsonArray = (JSONArray) json.get(MESSAGES_TAG);
				messageList = new ArrayList<MessageItem>();
				for(int i = 0; i< jsonArray.length(); i++){
					try {
						MessageItem newMessage = new MessageItem();
						// A message that fails to parse is dropped, so messageList can be shorter
						// than the JSON array.
						newMessage.populate(jsonArray.getJSONObject(i));
						messageList.add(newMessage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			
		}catch(JSONException e){
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null, not an empty array, when no message list was ever set; otherwise the messages
	 * in list order.
	 */
	public MessageItem[] getMessage(){
		
		MessageItem[] messages = null;
		if(messageList!=null){
			messages = new MessageItem[messageList.size()];
			messages = messageList.toArray(messages);
		}
		
		return messages;
	}
	
	public MessageItem getLatestMessage(){
		
		MessageItem newestMessage = null;
		
		if(messageList!=null){
			
			for(MessageItem message : messageList){
				
				if(newestMessage==null){
					newestMessage = message;
				}
				// The first message is compared with itself and stays; on equal dates the earlier
				// message is kept. Each message needs a non-null date or this line throws.
				if(newestMessage.date.before(message.date)){
					newestMessage = message;
				}
			}
		}
		
		return newestMessage;
	}
	
	

	
	/**
	 * The id comes from the message with the newest date, not the largest id; it is 0 when there
	 * are no messages.
	 */
	public int getLatestHighId(){
		
		int highestId = 0;
		
		MessageItem newestMessage = getLatestMessage();
		if(newestMessage!=null){
			highestId =  newestMessage.id;
		}
		
		return highestId;
	}
	
	
	public int getUnreadMessageCount(){
		
		int unreadMessageCount = 0;
		
		if(messageList!=null){
			
			for(MessageItem message : messageList){
				if(!message.read){
					unreadMessageCount ++; 
				}
			}
		}
		
		return unreadMessageCount;
	}
	
	
	public int[] getUnreadMessageIds(){
		
		ArrayList<Integer> idList = new ArrayList<Integer>();

		if(messageList!=null){
			
			for(MessageItem message : messageList){
				if(!message.read){
					idList.add(new Integer(message.id)); 
				}
			}
		}
		
		int[] returnIds = new int[idList.size()];
		
		Iterator<Integer> iterator = idList.iterator();
		
		for(int i = 0; i< returnIds.length; i++){
			returnIds[i] = iterator.next();
		}
		
		return returnIds;
	}
	
	
	/**
	 * The argument's date is compared against this one, which orders the newest first. The result
	 * is 0 when either conversation has no latest message or its date is null.
	 */
	@Override
	public int compareTo(ConversationItem conversationItem) {
		
		if(getLatestMessage()==null || getLatestMessage().date==null || conversationItem.getLatestMessage()==null || conversationItem.getLatestMessage().date==null){
			return 0;
		}else{
			return conversationItem.getLatestMessage().date.compareTo(getLatestMessage().date);
		}
		
	}
	
	/**
	 * Appends without removing duplicates, then sorts the whole list oldest first through
	 * MessageItem.compareTo, where a null date compares equal to everything.
	 */
	public void addMessage(ArrayList<MessageItem> upDateMessageList){
		
		if(messageList==null){
			messageList = new ArrayList<MessageItem>();
		}
		
		for(int i = 0; i < upDateMessageList.size(); i++){
			
			messageList.add(upDateMessageList.get(i));
			
		}
		
		Collections.sort(messageList);
		
		
	}
}
