package com.renvolia.conference.base.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Helpers for the social feed items.
 */
public class ATSocialUtils {

    private ATSocialUtils() {
    }

    /**
     * Opens the system share chooser with the item's text and link joined by a space. Either part
     * may be null or empty and is then left out.
     */
    public static void shareSocialItem(Context context, String text, String linkUrl) {
        StringBuilder shareText = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            shareText.append(text);
        }
        if (!TextUtils.isEmpty(linkUrl)) {
            if (shareText.length() > 0) {
                shareText.append(' ');
            }
            shareText.append(linkUrl);
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shareText.toString());
        Intent chooser = Intent.createChooser(send, "Share...");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
