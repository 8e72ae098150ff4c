package com.renvolia.framework.utils;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Builds intents that hand a URL (http(s), mailto:, tel:, sms:, geo:, market:, intent: ...) to an
 * external app.
 */
public class URIManager {

    private URIManager() {
    }

    /**
     * Returns an intent for the url, or null if the url is empty, has no scheme or cannot be
     * parsed. mailto: gives ACTION_SENDTO, intent: the intent it describes, anything else
     * ACTION_VIEW. The title and MIME type the callers may pass are not needed for these.
     */
    public static Intent actionURI(String url, String title, String mimeType) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);

        if (scheme.equals("intent")) {
            try {
                return Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                Log.e("Unparsable intent url: " + url);
                return null;
            }
        }

        return new Intent(scheme.equals("mailto") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
