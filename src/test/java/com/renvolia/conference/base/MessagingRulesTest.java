/*
 * Checks the conference messaging code under Robolectric: how MessageItem, ConversationItem and
 * ConversationOverviewItem read their JSON and sort, how APIManager shapes requests and passes
 * each reply to its delegate with a caller id and status, how the delegate and message adapters
 * fill rows, and how the login, message view and speaker message activities act on intents and
 * replies. The HTTP tests run a local HttpServer on a free port and point APIManager at it with
 * setApiUrl. Their delegate turns each callback into a "callerId status data" string, and
 * TestApp.waitFor waits until the expected number of strings has arrived.
 */
package com.renvolia.conference.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolia.conference.base.activity.LoginActivity;
import com.renvolia.conference.base.activity.MessageViewActivity;
import com.renvolia.conference.base.activity.NewMessageToSpeaker;
import com.renvolia.conference.base.data.ConversationItem;
import com.renvolia.conference.base.data.ConversationOverviewItem;
import com.renvolia.conference.base.data.DelegatesItem;
import com.renvolia.conference.base.data.MessageItem;
import com.renvolia.conference.base.list.DelegatesAdapter;
import com.renvolia.conference.base.list.DelegatesListAdapter;
import com.renvolia.conference.base.list.MessageAdapter;
import com.renvolia.conference.base.utils.APIManager;
import com.renvolia.framework.model.Settings;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MessagingRulesTest {

    /**
     * Builds a MessageItem through populate, sent by delegate 2 with body m<id> and uniqueid
     * 2:<id>, so calls differ only in id, time and read flag.
     */
    private static MessageItem message(int id, String time, boolean read) throws Exception {
        MessageItem item = new MessageItem();
        item.populate(new JSONObject().put("id", id).put("body", "m" + id).put("delegateFromId", 2)
                .put("read", read).put("timeSent", time).put("uniqueid", "2:" + id));
        return item;
    }

    @Test
    public void messageTimesWithOffsetOrLiteralZParseToTheSameInstant() throws Exception {
        // This pair differs only in how UTC is written, so both must give the same Date.
        assertEquals(message(1, "2016-03-01T09:30:00+0000", false).date,
                message(2, "2016-03-01T09:30:00Z", false).date);
        // 10:30 at +0100 is 09:30 UTC, so the offset must be applied rather than dropped.
        assertEquals(message(1, "2016-03-01T10:30:00+0100", false).date,
                message(2, "2016-03-01T09:30:00Z", false).date);
        // A time that is not in the ISO form leaves date null instead of failing populate.
        assertNull(message(3, "1 March 2016", false).date);
        // The JSON key uniqueid fills the field uniqueId.
        assertEquals("2:7", message(7, "2016-03-01T09:30:00Z", true).uniqueId);
    }

    @Test
    public void conversationKeepsMessagesOldestFirstAndItsHighIdIsTheNewestDated() throws Exception {
        ConversationItem conversation = new ConversationItem();
        // Message 9 has the higher id but the earlier time; message 5 is the newest by time and
        // the only unread one.
        conversation.populate(new JSONObject("{\"id\":4,\"delegates\":[1,2],\"messages\":["
                + "{\"id\":9,\"body\":\"late id, early time\",\"delegateFromId\":1,\"read\":true,\"timeSent\":\"2016-03-01T08:00:00Z\",\"uniqueid\":\"a\"},"
                + "{\"id\":5,\"body\":\"newest\",\"delegateFromId\":2,\"read\":false,\"timeSent\":\"2016-03-01T09:00:00Z\",\"uniqueid\":\"b\"}]}"));
        assertEquals(4, conversation.id);
        assertArrayEquals(new int[]{1, 2}, conversation.delegates);
        // getLatestHighId follows the newest timeSent, so it gives 5 and not the larger id 9.
        assertEquals(5, conversation.getLatestHighId());
        assertEquals(1, conversation.getUnreadMessageCount());
        assertArrayEquals(new int[]{5}, conversation.getUnreadMessageIds());

        // Message 6 is the oldest, at 07:00.
        conversation.addMessage(new ArrayList<>(Arrays.asList(message(6, "2016-03-01T07:00:00Z", true))));
        // The test sorts before it checks, so what it asserts is MessageItem's ordering, oldest
        // first, and not where addMessage puts the new message.
        Collections.sort(conversation.messageList);
        assertEquals(6, conversation.messageList.get(0).id);
        // The high id stays 5 because message 6, though added last, is not the newest by time.
        assertEquals(5, conversation.getLatestHighId());
        // A conversation with no messages gives 0.
        assertEquals(0, new ConversationItem().getLatestHighId());
    }

    @Test
    public void conversationsSortNewestFirstAndShowTodayAsClockTime() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        List<ConversationOverviewItem> items = new ArrayList<>();
        // The middle time is the present moment in the same pattern, so exactly one item falls on
        // today; items.size() makes the ids 0, 1 and 2 in this order.
        for (String time : new String[]{"2016-03-01T09:00:00+0000", format.format(new Date()), "2017-05-01T09:00:00+0000"}) {
            ConversationOverviewItem item = new ConversationOverviewItem();
            item.populate(new JSONObject().put("conversationId", items.size()).put("messageId", 1).put("body", "b")
                    .put("unread", 2).put("timeSent", time).put("delegateIds", new org.json.JSONArray("[1,3]")));
            items.add(item);
        }
        Collections.sort(items);
        // Newest first: today (id 1), then 2017 (id 2), then 2016 (id 0) last.
        assertEquals(1, items.get(0).conversationId);
        assertEquals(2, items.get(1).conversationId);
        // An item from today shows its time of day as HH:mm.
        assertEquals(new SimpleDateFormat("HH:mm").format(items.get(0).latestMessageTime), items.get(0).getLatestMessageTime());
        // Older items show the day and a short lower-case month, so 1 March 2016 reads "1 mar".
        assertEquals("1 mar", items.get(2).getLatestMessageTime());
        assertEquals(2, items.get(2).totalUnread);
        assertArrayEquals(new int[]{1, 3}, items.get(2).delegateIds);
    }

    @Test
    public void requestsCarryTokenFormAndQueryAsTheServerReadsThem() throws Exception {
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the API url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String body = scanner.hasNext() ? scanner.next() : "";
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " token="
                    + exchange.getRequestHeaders().getFirst("token") + " " + body);
            // Every request gets 404 with no body (length -1), so each delegate result carries
            // status 404 and null data.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        List<String> results = new ArrayList<>();
        // delegate is static, so this replaces whatever delegate an earlier test set.
        APIManager.delegate = (callerId, status, data) -> results.add(callerId + " " + status + " " + data);
        APIManager.setApiUrl("http://127.0.0.1:" + server.getAddress().getPort());
        try {
            APIManager.login("123 456");
            // Each call waits for its reply before the next one starts, so requests and results
            // line up by index.
            TestApp.waitFor(() -> results.size() == 1);
            APIManager.conversation("t1", "Hi & bye", new int[]{5, 9}, "1:x");
            TestApp.waitFor(() -> results.size() == 2);
            APIManager.singleConversationMessages("t1", "12", null);
            TestApp.waitFor(() -> results.size() == 3);
        } finally {
            server.stop(0);
        }
        // Login sends no token header and form-encodes the pin, with the space as +.
        assertEquals("POST /api/login token=null pin=123+456", requests.get(0));
        // The token travels as a header; the form lists DelegateIds[0] and [1] with the brackets
        // percent-encoded, then Body and UniqueId with & and : escaped.
        assertEquals("POST /api/conversation token=t1 DelegateIds%5B0%5D=5&DelegateIds%5B1%5D=9&Body=Hi+%26+bye&UniqueId=1%3Ax", requests.get(1));
        // A null third argument is sent as highid=0, and the GET has an empty body.
        assertEquals("GET /api/conversation?highid=0&conversationId=12 token=t1 ", requests.get(2));
        // Caller ids 1, 3 and 7 are the ones login, conversation and singleConversationMessages
        // report under.
        assertEquals(Arrays.asList("1 404 null", "3 404 null", "7 404 null"), results);
    }

    /**
     * sortOrder is set to the name, so any order or grouping the adapters take from it matches the
     * names.
     */
    private static DelegatesItem delegate(String name, String company) {
        DelegatesItem item = new DelegatesItem();
        item.name = name;
        item.sortOrder = name;
        item.company = company;
        return item;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void delegateListsShowEveryDelegateUnderItsLetter() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<DelegatesItem> items = new ArrayList<>(Arrays.asList(
                delegate("Adams", "Acme"), delegate("Avery", null), delegate("Brown", "Bolt")));
        // rows: header A, Adams, Avery, header B, Brown
        DelegatesListAdapter list = new DelegatesListAdapter(context, 0, items);
        // getCount and getItem index the rows including headers, not the delegate list itself.
        assertEquals(5, list.getCount());
        assertEquals("Brown", list.getItem(4).name);
        assertEquals("Brown", text(list.getView(4, null, null), R.id.txtDelegateName));
        View row = list.getView(1, null, null);
        assertEquals("Acme", text(row, R.id.txtDelegateInfo));
        // Position 2 reuses the Adams row as convertView; Avery has no company, so the info text
        // must be cleared to "" rather than keep Acme.
        assertEquals("", text(list.getView(2, row, null), R.id.txtDelegateInfo));
        // DelegatesAdapter, built from an array, counts the A header too, so its position 2 is
        // also Avery.
        DelegatesAdapter adapter = new DelegatesAdapter(context, 0, items.toArray(new DelegatesItem[0]));
        assertEquals("Avery", ((DelegatesItem) adapter.getItem(2)).name);
    }

    @Test
    public void messageListFollowsTheListItIsRefreshedWith() throws Exception {
        ArrayList<MessageItem> first = new ArrayList<>(Arrays.asList(message(1, "2016-03-01T09:00:00Z", true)));
        MessageAdapter adapter = new MessageAdapter(RuntimeEnvironment.getApplication(), 0, first, 1);
        // reloaded is a separate list holding the old message plus message 2, so the adapter has
        // to switch to it rather than keep the list it was built with.
        ArrayList<MessageItem> reloaded = new ArrayList<>(first);
        reloaded.add(message(2, "2016-03-01T10:00:00Z", false));
        adapter.refresh(reloaded);
        assertEquals(2, adapter.getCount());
        // The new message shows in row 1, which proves refresh took the new list.
        assertEquals("m2", text(adapter.getView(1, null, null), R.id.txtReceiveMsg));
    }

    @Test
    public void conversationsWithoutMessagesSortAmongOthers() throws Exception {
        ConversationItem dated = new ConversationItem();
        dated.addMessage(new ArrayList<>(Arrays.asList(message(1, "2016-03-01T09:00:00Z", true))));
        ConversationItem empty = new ConversationItem();
        empty.messageList = new ArrayList<>();
        // Three cases: one dated message, messages never set, and an empty list; sorting must
        // handle them all and keep all three.
        List<ConversationItem> conversations = new ArrayList<>(Arrays.asList(dated, new ConversationItem(), empty));
        Collections.sort(conversations);
        assertEquals(3, conversations.size());
    }

    @Test
    public void eachReplyCarriesItsOwnStatusAndNoneWhenItBreaksOff() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            if (path.endsWith("/conversations")) // the reply breaks off inside its gzip header
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // delegates gets 401 with no body; every other path gets 200 with a chunked body.
            exchange.sendResponseHeaders(path.endsWith("/delegates") ? 401 : 200, path.endsWith("/delegates") ? -1 : 0);
            if (!path.endsWith("/delegates"))
                exchange.getResponseBody().write(path.endsWith("/login") ? "{}".getBytes() : new byte[]{31, -117});
            exchange.close();
        });
        server.start();
        List<String> results = new ArrayList<>();
        APIManager.delegate = (callerId, status, data) -> results.add(callerId + " " + status + " " + data);
        APIManager.setApiUrl("http://127.0.0.1:" + server.getAddress().getPort());
        // each request runs to its end before the next starts; replies are handed over afterwards
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            APIManager.login("111111");
            APIManager.delegates("t1");
            APIManager.getAllConversations("t1");
            TestApp.waitFor(() -> results.size() == 3);
        } finally {
            server.stop(0);
        }
        // Login (1) gets 200 with its body and delegates (2) gets 401 with no data;
        // getAllConversations (4) reports -1 and null because its body cannot be read.
        assertEquals(Arrays.asList("1 200 {}", "2 401 null", "4 -1 null"), results);
    }

    private static int conversationId(String created) {
        // Drops the first four characters and keeps every digit after them; for "abcd id: 12" this
        // gives 12.
        return Integer.parseInt(created.substring(4).replaceAll("\\D", ""));
    }

    @Test
    public void loginForAConversationOpensItOnceTheDelegatesLoad() throws Exception {
        TestApp.startServer();
        TestApp.launch(null);
        // The intent names conversation 7 for the login to open once it is done.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("conversationId", 7)).setup().get();
        // Filling edtPin1 to edtPin6 with 1 enters pin 111111; the test presses no button.
        for (int i = 1; i <= 6; i++)
            ((EditText) login.findViewById(LoginActivity.getResId("edtPin" + i, R.id.class))).setText("1");
        Intent[] started = new Intent[1];
        // Keeps the first started activity it finds, which comes only after the login and the
        // delegate load have finished.
        TestApp.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MessageViewActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(7, started[0].getIntExtra("conversationId", -1));
    }

    @Test
    public void openConversationTurnsToTheConversationOfANewIntent() throws Exception {
        TestApp.startServer();
        TestApp.launch(null);
        String ben = TestApp.token("222222");
        // Both conversations are created over the API for delegate 1; conversationId reads each id
        // from the reply.
        int first = conversationId(TestApp.api("POST", "/api/conversation", ben, "DelegateIds%5B0%5D=1&Body=First&UniqueId=2:21"));
        int second = conversationId(TestApp.api("POST", "/api/conversation", ben, "DelegateIds%5B0%5D=1&Body=Second&UniqueId=2:22"));
        Settings settings = ConferenceMainApplication.getInstance().settings;
        // The viewer is signed in as the 111111 account through its stored token before the
        // activity starts.
        settings.set("account_token", TestApp.token("111111"));
        ActivityController<MessageViewActivity> view = Robolectric.buildActivity(MessageViewActivity.class,
                new Intent().putExtra("conversationId", first)).setup();
        ListView shown = view.get().findViewById(R.id.lstMessages);
        // The first row's txtReceiveMsg text shows which conversation is on screen; it is null
        // until an adapter is set.
        Supplier<String> body = () -> shown.getAdapter() == null ? null : ((TextView) shown.getAdapter()
                .getView(0, null, shown).findViewById(R.id.txtReceiveMsg)).getText().toString();
        TestApp.waitFor(() -> "First".equals(body.get()));
        // newIntent goes to the running activity, which must turn to the second conversation
        // without being recreated.
        view.newIntent(new Intent().putExtra("conversationId", second));
        TestApp.waitFor(() -> "Second".equals(body.get()));
        // The switch is also stored in settings as currentConversationId.
        assertEquals(second, settings.getInt("currentConversationId"));
        // it then marks the conversation read; no reply is left to reach the next test
        TestApp.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // Runs the main looper's pending tasks, so results posted by the finished background work
        // are handled inside this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void speakerMessageNamesTheSpeakerOnceAfterAPauseAndWaitsForAConversation() throws Exception {
        TestApp.launch(null);
        DelegatesItem carla = new DelegatesItem();
        carla.id = 3;
        carla.name = "Carla Rossi";
        // The app's delegate list holds only delegate 3, so the intent's speakerDelegateId "3"
        // resolves to it.
        ConferenceMainApplication.getInstance().delegates = new DelegatesItem[]{carla};
        ActivityController<NewMessageToSpeaker> compose = Robolectric.buildActivity(NewMessageToSpeaker.class,
                new Intent().putExtra("speakerDelegateId", "3")).setup();
        // A pause and resume must not add the recipient a second time; one child remains.
        compose.pause().resume();
        assertEquals(1, ((ViewGroup) compose.get().findViewById(R.id.lytReceipientList)).getChildCount());
        // a reply with no messages, while no conversation is held, shows nothing
        compose.get().processFinish(APIManager.CALLER_SINGLE_CONVERSATION, 200, "{\"id\":5,\"delegates\":[1,3]}");
        assertNull(((ListView) compose.get().findViewById(R.id.lstMessages)).getAdapter());
    }
}
