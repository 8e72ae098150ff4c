// Stand-in for the Twitter Kit tweet composer written for this project: the Builder opens a plain
// text share chooser with the tweet text instead of the Twitter composer.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Tweet composer. Only the Builder that shares a tweet text is provided.
 */
public class TweetComposer {

    private TweetComposer() {
    }

    /**
     * Builds a tweet from a text and shows it through the system share chooser.
     */
    public static class Builder {

        private final Context context;
        private String text;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context;
        }

        /** Sets the tweet text. */
        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /** Opens a chooser that shares the text as plain text. */
        public void show() {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
            Intent chooser = Intent.createChooser(send, null);
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        }
    }
}
