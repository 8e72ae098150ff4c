package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xml.sax.InputSource;

/**
 * A document loaded from a URL over HTTP and handed to parseData, which subclasses override in the
 * form they need (stream or XML source). A load can run once on the calling thread (load()) or on
 * a worker thread, repeated every update interval (startFeed()). With the cache on, the last good
 * body is kept and read back when a load fails. Observers are notified by the subclasses, from the
 * thread that loads.
 */
public class Feed extends Observable {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    protected DocumentBuilder builder;

    protected Context context;

    protected String url;

    /**
     * The device clock less the server clock, from the Date header of the last response.
     */
    protected long httpServerOffset = 0;

    private int updateInterval = -1, maxLoadErrors = 1, loadErrors = 0;
    private int connectTimeout = 10000, readTimeout = 10000;
    protected boolean cache = false;
    private String authorization, hostType;
    private volatile Thread worker;

    public Feed() {
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.e(e.getMessage());
        }
    }

    public void parseData(InputStream is) {
        parseData(new InputSource(is));
    }

    public void parseData(InputSource is) {
    }

    /**
     * Called when loading has failed maxLoadErrors times in a row, with the HTTP status, or -1
     * when no response came.
     */
    public void handleError(int responseType) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * In milliseconds; -1 loads once.
     */
    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    public void setMaxLoadErrors(int maxLoadErrors) {
        this.maxLoadErrors = maxLoadErrors;
    }

    public void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    public void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    public void setHTTPAuthorization(String user, String password) {
        authorization = Credentials.basic(user, password);
    }

    /**
     * Names the host this feed talks to in the log.
     */
    public void setHostType(String hostType) {
        this.hostType = hostType;
    }

    public void setCache(Context context, boolean enabled) {
        this.context = context;
        cache = enabled;
    }

    public long getHttpServerOffset() {
        return httpServerOffset;
    }

    /**
     * Loads the URL once on the calling thread and parses the body. Returns false when the URL
     * could not be loaded.
     */
    public boolean load() {
        if (url == null)
            return false;
        int status = -1;
        try {
            Request.Builder request = new Request.Builder().url(url);
            if (authorization != null)
                request.header("Authorization", authorization);
            OkHttpClient client = CLIENT.newBuilder().connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS).build();
            try (Response response = client.newCall(request.build()).execute()) {
                Date date = response.headers().getDate("Date");
                if (date != null)
                    httpServerOffset = System.currentTimeMillis() - date.getTime();
                status = response.code();
                if (response.isSuccessful()) {
                    byte[] body = response.body().bytes();
                    loadErrors = 0;
                    parseData(new ByteArrayInputStream(body));
                    saveCache(body);
                    return true;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e((hostType != null ? hostType : "feed") + " " + url + ": " + e.getMessage());
        }
        if (++loadErrors >= maxLoadErrors)
            handleError(status);
        return false;
    }

    /**
     * Loads on a worker thread, again every update interval until stopFeed(); a failed load falls
     * back to the cache.
     */
    public void startFeed() {
        stopFeed();
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    do {
                        if (!load() && cache)
                            loadFromCache();
                        if (updateInterval > 0)
                            Thread.sleep(updateInterval);
                    } while (updateInterval > 0 && worker == Thread.currentThread());
                } catch (InterruptedException ignore) {
                }
            }
        });
        worker.start();
    }

    public void stopFeed() {
        Thread thread = worker;
        worker = null;
        if (thread != null && thread != Thread.currentThread())
            thread.interrupt();
    }

    protected File getCacheFile() {
        return new File(context.getCacheDir(), "feed" + Integer.toHexString(url.hashCode()));
    }

    protected void saveCache(byte[] body) {
        if (!cache || context == null)
            return;
        try (FileOutputStream os = new FileOutputStream(getCacheFile())) {
            os.write(body);
        } catch (IOException e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Parses the last good body kept by the cache; false when there is none.
     */
    public boolean loadFromCache() {
        if (context == null || url == null || !getCacheFile().exists())
            return false;
        try (InputStream is = new FileInputStream(getCacheFile())) {
            parseData(is);
            return true;
        } catch (IOException e) {
            Log.e(e.getMessage());
            return false;
        }
    }

    /**
     * Parses a bundled raw resource on the calling thread.
     */
    public void loadFromResourceSingleThread(Context context, int resourceId) {
        try (InputStream is = context.getResources().openRawResource(resourceId)) {
            parseData(is);
        } catch (IOException e) {
            Log.e(e.getMessage());
        }
    }
}
