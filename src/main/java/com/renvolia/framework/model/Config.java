package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.utils.Log;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app configuration: a JSON resource of sections, each a set of named text values, e.g.
 * {"urls": {"apiUrl": "http://..."}}.
 */
public class Config {

    private JSONObject sections = new JSONObject();

    /**
     * Reads the configuration from a raw resource; a resource that does not parse leaves the
     * configuration empty.
     */
    public void load(Context context, int resourceId) {
        try (InputStream is = context.getResources().openRawResource(resourceId)) {
            sections = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            Log.e("Config: " + e.getMessage());
        }
    }

    public boolean hasValue(String section, String key) {
        JSONObject values = sections.optJSONObject(section);
        return values != null && key != null && values.has(key);
    }

    /**
     * Returns null when the section or the key is missing.
     */
    public String getValue(String section, String key) {
        try {
            return hasValue(section, key) ? sections.getJSONObject(section).getString(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
