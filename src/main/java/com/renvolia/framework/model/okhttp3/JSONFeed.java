package com.renvolia.framework.model.okhttp3;

import com.renvolia.framework.utils.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A feed whose body is JSON. By default the body is read as one object and handed to
 * parseData(JSONObject). The cache keeps the parsed result of type T (from getResultForCache)
 * rather than the body, and hands it back through onCachedResult.
 */
public class JSONFeed<T> extends Feed {

    @Override
    public void parseData(InputStream is) {
        try {
            parseData(new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next()));
        } catch (JSONException | java.util.NoSuchElementException e) {
            Log.e("JSONFeed " + url + ": " + e.getMessage());
        }
    }

    public void parseData(JSONObject json) {
    }

    protected void onCachedResult(T result) {
    }

    protected T getResultForCache() {
        return null;
    }

    @Override
    protected void saveCache(byte[] body) {
        T result = getResultForCache();
        if (!cache || context == null || !(result instanceof Serializable))
            return;
        try (ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(getCacheFile()))) {
            os.writeObject(result);
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean loadFromCache() {
        if (context == null || url == null || !getCacheFile().exists())
            return false;
        try (ObjectInputStream is = new ObjectInputStream(new FileInputStream(getCacheFile()))) {
            onCachedResult((T) is.readObject());
            return true;
        } catch (Exception e) {
            Log.e(e.getMessage());
            return false;
        }
    }
}
