/*
 * Serializable record for one social post, filled by Gson from JSON keys that match the public
 * field names, with the type key mapped from lowercase network names to SocialType.
 */
package com.renvolia.conference.base.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ATSocialItem implements Serializable {

	public enum SocialType implements Serializable {
		@SerializedName("facebook")
		FACEBOOK, @SerializedName("twitter")
		TWITTER, @SerializedName("instagram")
		INSTAGRAM;
	}

	public String id;
	public ATSocialItem.SocialType type;
	
	public String fromAccount;
	public String fromName;
	public String text;
	public String publishTime;
	public String caption;
	public String thumbnailUrl;
	public String imageUrl;
	public String linkUrl;

}
