package com.renvolia.framework.model.okhttp3;

import android.net.Uri;

import com.renvolia.framework.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads a media file into the cache folder (given by setCache) and notifies its observers
 * with the local path as a String; a failed download notifies the error code (an Integer).
 */
public class AudioFeed extends Feed {

    @Override
    public void parseData(InputStream is) {
        File file = new File(context.getCacheDir(), "audio_" + Uri.parse(url).getLastPathSegment());
        try (FileOutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0; )
                os.write(buffer, 0, n);
        } catch (IOException e) {
            Log.e(e.getMessage());
            handleError(-1);
            return;
        }
        setChanged();
        notifyObservers(file.getAbsolutePath());
    }

    @Override
    public void handleError(int responseType) {
        setChanged();
        notifyObservers(responseType);
    }

    @Override
    protected void saveCache(byte[] body) {
    }
}
