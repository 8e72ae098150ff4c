/*
 * Holds one delegate, filled from a JSON object by populate: id, name, company, country and a sort
 * key. It also has a selected flag that populate never touches.
 */
package com.renvolia.conference.base.data;

import org.json.JSONException;
import org.json.JSONObject;

public class DelegatesItem {

	private static final String TAG = "DelegatesItem";
	private static final String ID_TAG = "id";
	private static final String NAME_TAG = "name";
	private static final String COMPANY_TAG= "company";
	private static final String COUNTRY_TAG= "country";
	private static final String SORT_TAG = "sortOrder";

	public int id = -1;
	public String name = null;
	public String company = null;
	public String country = null;
	public String sortOrder = null;
	public boolean selected = false;


	public DelegatesItem(){


	}

	public void populate(JSONObject json){

		String jsonString = json.toString();

		try{
			if(jsonString.contains(ID_TAG)){
				id = (Integer) json.get(ID_TAG);
			}
			if(jsonString.contains(NAME_TAG)){
				name = (String) json.get(NAME_TAG);
			}
			if(jsonString.contains(COMPANY_TAG)){
				// A JSON null reads back as the text null, so this test leaves the field null for
				// it, and also for a real string spelled null.
				if(json.get(COMPANY_TAG)!=null && !json.get(COMPANY_TAG).toString().equals("null")){
					company = (String) json.get(COMPANY_TAG);
				}
			}
			if(jsonString.contains(COUNTRY_TAG)){
				if(json.get(COUNTRY_TAG)!=null && !json.get(COUNTRY_TAG).toString().equals("null")){
					country = (String) json.get(COUNTRY_TAG);
				}
			}
			
			if(jsonString.contains(SORT_TAG)){
				if(json.get(SORT_TAG)!=null && !json.get(SORT_TAG).toString().equals("null")){
					sortOrder = (String) json.get(SORT_TAG);
				}
			}
			


		}catch(JSONException e){

			e.printStackTrace();
		}
	}
	
	/**
	 * Code that compares items by their string form therefore orders them by the lowercased
	 * sortOrder, with items that lack one counting as the empty string.
	 */
	@Override
	public String toString() {
		if(sortOrder==null){
			return "";
		}else{
			return sortOrder.toLowerCase();	
		}
		
	}

}
