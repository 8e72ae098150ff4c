package com.renvolia.conference.base.utils;

import android.os.AsyncTask;

import com.renvolia.conference.base.data.CompatSSLSocketFactory;
import com.renvolia.framework.utils.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Applications HTTP Requests Manager class. From Activity/Fragment we call
 * the request method, which starts an AsyncTask with the right callerId,
 * the request URL and the parameters if needed. The task does the HTTP request
 * by looping through the parameters provided,
 * then assigning any result to delegate which in case of Activity/Fragment will
 * be "this"
 */
public class APIManager {

    /**
     * All requests report to one static delegate, so callers tell replies apart only by callerId.
     */
    private static final String TAG = "APIManager";

    /**
     * Passed back unchanged to processFinish as callerId.
     */
    public static final int CALLER_CREATE_USER = 0;
    public static final int CALLER_LOGIN = 1;
    public static final int CALLER_DELEGATES = 2;
    public static final int CALLER_START_NEW_CONVERSATION = 3;
    public static final int CALLER_ALL_CONVERSATION = 4;
    public static final int CALLER_POST_MESSAGE = 5;
    public static final int CALLER_READ = 6;
    public static final int CALLER_SINGLE_CONVERSATION = 7;

    /**
     * The status of the request that finished last, or -1 if none has run or it got no reply.
     */
    public static int requestStatus = -1;
    /**
     * Must be set before any request finishes; onPostExecute calls it without a null check, on the
     * main thread.
     */
    public static AsyncResponse delegate;

    /**
     * The URL getters read this on every call, so setApiUrl affects only requests built after it.
     */
    private static String apiUrl = "https://api.example";

    public static void setApiUrl(String url) {
        apiUrl = url;
    }

    /**
     * It's an interface used so the AsyncTask can report back to the Activity or
     * Fragment that called it, so you must have this interface declaration inside
     * the class
     * that need to respond to AsyncTask Background thread tasks, Activity/Fragment
     * need to add "implements AsyncResponse" then "processFinish" method inside the
     * Activity/Fragment
     * We will use processFinish to send response back to Activity/Fragment
     */
    public interface AsyncResponse {
        void processFinish(int callerId, int responseCode, String data);
    }

    public static String getLoginServiceUrl() {
        return apiUrl + "/api/login";
    }

    public static String getDelegatesServiceUrl() {
        return apiUrl + "/api/delegates";
    }

    public static String getConversationServiceUrl() {
        return apiUrl + "/api/conversation";
    }

    public static String getMessageServiceUrl() {
        return apiUrl + "/api/message";
    }

    public static String getMessageReadServiceUrl() {
        return apiUrl + "/api/markasread";
    }

    public static String getAllConversationsServiceUrl() {
        return apiUrl + "/api/conversations";
    }

    /**
     * @param pin string parameter
     */
    public static void login(String pin) {
        // Uses the constructor without a token, so no token header is sent and postHttp keeps its
        // default of true; with params present this is a form POST.
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("pin", pin));
        PostRequestTask httpTask = new PostRequestTask(CALLER_LOGIN, getLoginServiceUrl(), params);
        httpTask.execute();
    }

    /**
     * @param token string parameter
     */
    public static void delegates(String token) {
        final List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", token));
        // The token travels only in the "token" header. postHttp false with no params gives a
        // plain GET with no Accept-Encoding header.
        PostRequestTask httpTask = new PostRequestTask(CALLER_DELEGATES, token, false, getDelegatesServiceUrl(), null);
        httpTask.execute();
    }

    /**
     * @param token       string parameter
     * @param messageBody string parameter
     * @param delegateIds array of integers
     * @param uniqueId    string parameter
     */
    public static void conversation(String token, String messageBody, int[] delegateIds, String uniqueId) {
        List<NameValuePair> params = new ArrayList<>();
        // Indexed names, e.g. ids {5, 9} become DelegateIds[0]=5&DelegateIds[1]=9 before encoding.
        // An empty array sends no DelegateIds.
        for (int i = 0; i < delegateIds.length; i++) {
            params.add(new BasicNameValuePair(String.format("DelegateIds[%d]", i), Integer.toString(delegateIds[i])));
        }
        params.add(new BasicNameValuePair("Body", messageBody));
        params.add(new BasicNameValuePair("UniqueId", uniqueId));
        PostRequestTask httpTask = new PostRequestTask(CALLER_START_NEW_CONVERSATION, token, true, getConversationServiceUrl(), params);
        httpTask.execute();
    }

    /**
     * @param token          string parameter
     * @param conversationId string parameter
     * @param highId         string parameter
     */
    public static void singleConversationMessages(String token, String conversationId, String highId) {
        // A null highId is sent as 0, e.g. conversationId "12" gives
        // ".../api/conversation?highid=0&conversationId=12". The values are appended without URL
        // encoding.
        PostRequestTask httpTask = new PostRequestTask(CALLER_SINGLE_CONVERSATION, token, false, getConversationServiceUrl() + "?highid=" + ((highId != null) ? "" + highId : "0") + "&conversationId=" + conversationId, null);
        httpTask.execute();
    }

    /**
     * @param token          string parameter
     * @param conversationId int parameter
     * @param messageBody    string parameter
     * @param uniqueId       string parameter
     */
    public static void postMessage(String token, int conversationId, String messageBody, String uniqueId) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("ConversationId", Integer.toString(conversationId)));
        params.add(new BasicNameValuePair("Body", messageBody));
        params.add(new BasicNameValuePair("UniqueId", uniqueId));
        PostRequestTask httpTask = new PostRequestTask(CALLER_POST_MESSAGE, token, true, getMessageServiceUrl(), params);
        httpTask.execute();
    }

    /**
     * @param token          string parameter
     * @param conversationId int parameter
     * @param messageId      int parameter
     */
    public static void setConversationAsRead(String token, int conversationId, int messageId) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("conversationId", Integer.toString(conversationId)));
        params.add(new BasicNameValuePair("highId", Integer.toString(messageId)));
        // The message ID is sent under the name "highId".
        PostRequestTask httpTask = new PostRequestTask(CALLER_READ, token, true, getMessageReadServiceUrl(), params);
        httpTask.execute();
    }

    /**
     * @param token string parameter
     */
    public static void getAllConversations(String token) {
        // A GET with no body.
        PostRequestTask httpTask = new PostRequestTask(CALLER_ALL_CONVERSATION, token, false, getAllConversationsServiceUrl(), null);
        httpTask.execute();
    }

    /**
     * Runs the HTTP request on a background thread and reports the result on the
     * main thread. Void is the type of the parameters passed to doInBackground,
     * Integer is the progress type and String is the result type.
     */
    private static class PostRequestTask extends AsyncTask<Void, Integer, String> {

        String rawText = null;
        String requestUrl;
        List<NameValuePair> params = null;
        int callerId;
        String token = null;
        boolean postHttp = true;
        // This request's own status, or -1 when the request or the reading of its reply failed.
        int status = -1;

        public PostRequestTask(int callerId, String requestUrl, String rawText) {
            this.callerId = callerId;
            this.requestUrl = requestUrl;
            this.rawText = rawText;
        }

        public PostRequestTask(int callerId, String requestUrl, List<NameValuePair> params) {
            this.callerId = callerId;
            this.requestUrl = requestUrl;
            this.params = params;
        }

        /**
         * postHttp true with null params still sends GET, but it also asks for gzip.
         */
        public PostRequestTask(int callerId, String token, boolean postHttp, String requestUrl, List<NameValuePair> params) {
            this.callerId = callerId;
            this.token = token;
            this.postHttp = postHttp;
            this.requestUrl = requestUrl;
            this.params = params;
        }

        /**
         * Background thread task.
         *
         */
        @Override
        protected String doInBackground(Void... voids) {

            String responseText = null;
            HttpURLConnection conn = null;
            try {
                URL requestUrlFormated = new URL(requestUrl);
                boolean requestHTTPS = requestUrlFormated.toString().startsWith("https");
                conn = (HttpURLConnection) requestUrlFormated.openConnection();
                // Only HTTPS connections get their default socket factory wrapped in
                // CompatSSLSocketFactory.
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(new CompatSSLSocketFactory(((HttpsURLConnection) conn).getSSLSocketFactory()));
                }
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // 10 s read and 5 s connect timeouts; a timeout surfaces as an IOException, so the
                // result is null and the status -1.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(5000);
                conn.setDoInput(true);
                if (token != null) {
                    conn.addRequestProperty("token", token);
                }

                if (postHttp) {//Check if we are calling get or post
                    conn.setRequestProperty("Accept-Encoding", "gzip");
                    // The method follows params: null means GET, anything else means a POST with a
                    // form body.
                    if (params == null) {// If no parameters provided, Then it is get method, if provided then it is post method
                        conn.setRequestMethod("GET");
                    } else {// If parameters were provided, then it is post method, we now loop through parameters
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        OutputStream os = conn.getOutputStream();
                        // The body must be written and closed before getResponseCode, which sends
                        // the request.
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(getQuery(params));
                        writer.flush();
                        writer.close();
                        os.close();
                    }
                    status = conn.getResponseCode();
                    // Any status other than 200 leaves responseText null; the error body is never
                    // read.
                    if (status == HttpsURLConnection.HTTP_OK) {
                        InputStream is = null;
                        is = (InputStream) conn.getContent();
                        String contentEncoding = conn.getHeaderField("Content-Encoding");
                        // Accept-Encoding is set explicitly above, so the body is decompressed
                        // here when the server marks it as gzip.
                        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }
                        responseText = getTextFromStream(is);
                        is.close();
                    }
                } else { // if it's get HTTP...
                    conn.setRequestMethod("GET");
                    status = conn.getResponseCode();
                    if (status == HttpsURLConnection.HTTP_OK) {
                        InputStream is = null;
                        is = (InputStream) conn.getContent();
                        String contentEncoding = conn.getHeaderField("Content-Encoding");
                        if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }
                        responseText = getTextFromStream(is);
                        is.close();
                    }
                }
                Log.e("responseText: " + responseText);
                return responseText;
            } catch (IOException e) {
                Log.e("ERROR IOException");
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("ERROR Exception");
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            status = -1;
            return null;
        }

        /**
         *
         * When background thread finish it's task, we will use
         * onPostExecute(String result) to send response back to activity, the result
         * has been sent from "doInBackground" method inside the background thread.
         *
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // result is null on errors and non-200 replies; status is this task's own, -1 when no
            // reply was read.
            requestStatus = status;
            delegate.processFinish(callerId, status, result);
        }

        /**
         * To convert the InputStream to String we use a Scanner with the "\A"
         * (beginning of input) delimiter, so the whole stream is read as a single
         * token. An empty stream gives an empty String.
         */
        private String getTextFromStream(InputStream stream) {
            Scanner s = new Scanner(stream, "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }

        /**
         * The method getQuery(List<NameValuePair>) returns a string that contains all
         * the parameter in the given list in valid format to use in an URL. using
         * StringBuilder and a boolean flag, we append "&" followed by name=value
         * elements. the name and the value passed through the UTF-8 URL-encoder to
         * assure that the resulting string could be used in an URL further.
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
            // Example: [("pin","12 34"), ("a","&")] gives "pin=12+34&a=%26". An empty list gives
            // "".
            StringBuilder result = new StringBuilder();
            boolean first = true;
            for (NameValuePair pair : params) {
                if (first) {
                    first = false;
                } else {
                    result.append("&");
                }
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            return result.toString();
        }

    }
}
