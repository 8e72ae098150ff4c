/*
 * Robolectric tests drive the conference app's messaging screens against a local HTTP server that
 * TestApp starts before each test. They log in by typing a six-digit PIN, then open, read, start
 * and send conversations, and check what other delegates see by calling the same API with those
 * delegates' tokens. The PINs 111111 to 444444 belong to Alice, Ben, Carla and Dev; Alice's
 * delegate id is 1. Many tests make one endpoint fail once through failOnce, and answerAllAgain
 * removes any such handler still registered after each test. Polling screens are moved forward by
 * idling the main looper, so that refreshes the app schedules there actually run while
 * TestApp.waitFor checks a condition.
 */
package com.renvolia.conference.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renvolia.conference.base.activity.LoginActivity;
import com.renvolia.conference.base.activity.MainActivity;
import com.renvolia.conference.base.activity.MessageActivity;
import com.renvolia.conference.base.activity.MessageViewActivity;
import com.renvolia.conference.base.activity.NewMessageDelegateActivity;
import com.renvolia.conference.base.activity.NewMessageToSpeaker;
import com.renvolia.conference.base.activity.SpeakersDetailsActivity;
import com.renvolia.framework.model.Settings;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric runs the Android activities, views, dialogs and toasts on the JVM, so the tests can
 * click views and read their text directly.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; some tests stop and restart the server partway through, and
        // loginWhileTheServerIsDownShowsFailure leaves it stopped.
        TestApp.startServer();
    }

    /**
     * Writes one character into each of the six fields edtPin1 to edtPin6, resolving each id by
     * name through LoginActivity.getResId. The pin needs at least six characters, or substring
     * throws. No test clicks anything afterwards, so entering the sixth digit is what starts the
     * login.
     */
    private static void typePin(LoginActivity login, String pin) {
        for (int i = 0; i < 6; i++)
            ((EditText) login.findViewById(LoginActivity.getResId("edtPin" + (i + 1), R.id.class)))
                    .setText(pin.substring(i, i + 1));
    }

    /**
     * Logs in from the home screen's Messages button with the PIN and returns the conversations.
     */
    static MessageActivity logIn(String pin) throws Exception {
        MainActivity home = TestApp.launch(null);
        TestApp.click(home, "Messages");
        LoginActivity login = TestApp.next(LoginActivity.class);
        typePin(login, pin);
        // Returns only after MessageActivity has started, so a refused PIN makes callers fail here
        // rather than later.
        return TestApp.next(MessageActivity.class);
    }

    @Test
    public void wrongPinShowsFailureAndStays() throws Exception {
        // The PIN 999999 belongs to no delegate, so the app should refuse it and keep the login
        // screen open.
        MainActivity home = TestApp.launch(null);
        TestApp.click(home, "Messages");
        LoginActivity login = TestApp.next(LoginActivity.class);
        typePin(login, "999999");
        // Login runs asynchronously, so the test waits for the dialog before reading its message
        // view.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failed to login", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
        // The login screen must not finish, so the user can type the PIN again.
        assertFalse(login.isFinishing());
    }

    @Test
    public void conversationOpensSendsAndIsRead() throws Exception {
        // Ben creates the conversation with his own token, so it reaches Alice as an unread
        // incoming message.
        String ben = TestApp.token("222222");
        // The form is URL-encoded: DelegateIds%5B0%5D decodes to DelegateIds[0], which adds Alice
        // (id 1), and the body decodes to "Coffee at ten?".
        String created = TestApp.api("POST", "/api/conversation", ben, "DelegateIds%5B0%5D=1&Body=Coffee+at+ten%3F&UniqueId=2:1");
        // Skips the first four characters of the reply and keeps every digit after them, so the
        // new id must be the only number there; for example, a remaining tail of "id":17} gives
        // 17.
        int conversationId = Integer.parseInt(created.substring(4).replaceAll("\\D", ""));
        MessageActivity messages = logIn("111111");
        ListView list = messages.findViewById(R.id.lstMessages);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The row stays -1 if no conversation matches, and getView(-1) would then fail.
        int row = -1;
        // conViewItem on the application singleton is read in the same order as the adapter's
        // rows, so index i gives the conversation shown in row i.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (ConferenceMainApplication.getInstance().conViewItem[i].conversationId == conversationId)
                row = i;
        View rowView = list.getAdapter().getView(row, null, list);
        assertEquals("Ben Okafor", ((TextView) rowView.findViewById(R.id.txtMessageName)).getText().toString());
        assertEquals("Coffee at ten?", ((TextView) rowView.findViewById(R.id.txtMessageMsg)).getText().toString());
        // One unread message, because Alice has not opened the conversation yet.
        assertEquals("1", ((TextView) rowView.findViewById(R.id.txtNewMessageCount)).getText().toString());
        assertFalse(((TextView) rowView.findViewById(R.id.txtMessageTime)).getText().toString().isEmpty());

        // the list refreshes by itself
        TestApp.api("POST", "/api/message", ben, "ConversationId=" + conversationId + "&Body=Or+at+eleven&UniqueId=2:2");
        // Moves the main looper's clock forward by the app's own refresh interval, so a refresh
        // scheduled within that time runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConferenceMainApplication.getInstance().messageRefreshInterval));
        // row is reassigned above, so it is not effectively final; the lambda below needs this
        // copy.
        int refreshed = row;
        // The unread count rises from 1 to 2 once the refresh picks up Ben's second message.
        TestApp.waitFor(() -> "2".contentEquals(((TextView) list.getAdapter().getView(refreshed, null, list)
                .findViewById(R.id.txtNewMessageCount)).getText()));

        // The row index is passed both as position and as id.
        list.performItemClick(rowView, row, row);
        MessageViewActivity view = TestApp.next(MessageViewActivity.class);
        ListView shown = view.findViewById(R.id.lstMessages);
        // The two messages are "Coffee at ten?" and "Or at eleven".
        TestApp.waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 2);
        ((EditText) view.findViewById(R.id.edtNewMessage)).setText("Yes, see you there");
        view.findViewById(R.id.btnSend).performClick();
        // Alice's reply makes three messages in the open view.
        TestApp.waitFor(() -> shown.getAdapter().getCount() == 3);
        String onBensSide = TestApp.api("GET", "/api/conversations", ben, null);
        // On Ben's side, the conversation shows Alice's reply as the latest body, unread once.
        assertTrue(onBensSide, onBensSide.contains("\"body\":\"Yes, see you there\",\"unread\":1"));
        String onAlicesSide = TestApp.api("GET", "/api/conversations", TestApp.token("111111"), null);
        // The first check, ending in a comma, keeps a longer id that starts with the same digits
        // from matching. The regex forbids a closing brace between the id and "unread":0, so both
        // must sit in the same JSON object; opening the conversation marked it read for Alice.
        assertTrue(onAlicesSide, onAlicesSide.contains("\"conversationId\":" + conversationId + ",") && onAlicesSide.matches(".*\"conversationId\":" + conversationId + ",[^}]*\"unread\":0.*"));
    }

    /**
     * Alice logs in and opens the conversation that Ben starts with her; returns it once its first
     * message shows.
     */
    private static MessageViewActivity openConversationFromBen(String ben) throws Exception {
        String created = TestApp.api("POST", "/api/conversation", ben, "DelegateIds%5B0%5D=1&Body=Lunch%3F&UniqueId=2:3");
        MessageActivity messages = logIn("111111");
        ListView list = messages.findViewById(R.id.lstMessages);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        // Walks forward until the row's id matches the created one; if no row matches, the index
        // runs past the array and throws.
        while (ConferenceMainApplication.getInstance().conViewItem[row].conversationId != Integer.parseInt(created.substring(4).replaceAll("\\D", "")))
            row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        MessageViewActivity view = TestApp.next(MessageViewActivity.class);
        ListView shown = view.findViewById(R.id.lstMessages);
        // The single message is Ben's "Lunch?".
        TestApp.waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 1);
        return view;
    }

    private static void postFromBen(String ben, MessageViewActivity view, String form) throws Exception {
        // The conversation id is taken from the intent that opened the view; getIntExtra yields -1
        // if the extra is missing.
        TestApp.api("POST", "/api/message", ben, "ConversationId=" + view.getIntent().getIntExtra("conversationId", -1) + "&" + form);
    }

    @Test
    public void conversationListLogsInAgainWhenTheServerForgetsTheToken() throws Exception {
        MainActivity home = TestApp.launch(null);
        TestApp.click(home, "Messages");
        // After this login, the PIN and token stay stored in settings.
        typePin(TestApp.next(LoginActivity.class), "111111");
        TestApp.next(MessageActivity.class).finish();
        // Restarting the server should clear the token the app stored, so its next request with
        // that token is refused.
        TestApp.stopServer();
        TestApp.startServer();
        // The only conversation on the restarted server, which is why exactly one row is expected
        // below.
        TestApp.api("POST", "/api/conversation", TestApp.token("222222"), "DelegateIds%5B0%5D=1&Body=Still+there%3F&UniqueId=2:4");

        // With a PIN stored, Messages opens the conversation list directly, with no login screen.
        TestApp.click(home, "Messages");
        ListView list = TestApp.next(MessageActivity.class).findViewById(R.id.lstMessages);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Still there?", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtMessageMsg)).getText().toString());
    }

    @Test
    public void openConversationLogsInAgainAndGoesOnPolling() throws Exception {
        // The app's stored token is overwritten with one the server does not know; the next poll
        // must log in again with the stored PIN to show Ben's message.
        String ben = TestApp.token("222222");
        MessageViewActivity view = openConversationFromBen(ben);
        Settings settings = ConferenceMainApplication.getInstance().settings;
        settings.set("account_token", "forgotten");
        postFromBen(ben, view, "Body=Table+for+two&UniqueId=2:5");
        ListView shown = view.findViewById(R.id.lstMessages);
        TestApp.waitFor(() -> shown.getAdapter().getCount() == 2);
        // A new token must have replaced the forgotten one.
        assertFalse("forgotten".equals(settings.getString("account_token")));
    }

    @Test
    public void refusedSendKeepsPolling() throws Exception {
        String ben = TestApp.token("222222");
        MessageViewActivity view = openConversationFromBen(ben);
        // The message box is empty, so the send is refused locally with a toast and no request is
        // made.
        view.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter a message...", ShadowToast.getTextOfLatestToast());
        // Ben's later message must still arrive, proving the refusal did not stop polling.
        postFromBen(ben, view, "Body=Table+for+two&UniqueId=2:6");
        ListView shown = view.findViewById(R.id.lstMessages);
        TestApp.waitFor(() -> shown.getAdapter().getCount() == 2);
    }

    @Test
    public void newConversationWithChosenDelegatesStartsWithFirstMessage() throws Exception {
        MessageActivity messages = logIn("111111");
        // The compose screen lists delegates, so it is opened only after they have loaded.
        TestApp.waitFor(() -> ConferenceMainApplication.getInstance().delegates != null);
        TestApp.click(messages, "New message");
        NewMessageDelegateActivity compose = TestApp.next(NewMessageDelegateActivity.class);
        ListView delegates = compose.findViewById(R.id.lstDelegates);
        // rows: header C, Carla Rossi, header D, Dev Patel, ...
        for (String name : new String[]{"Carla Rossi", "Dev Patel"})
            for (int row = 0; row < delegates.getAdapter().getCount(); row++) {
                View view = delegates.getAdapter().getView(row, null, delegates);
                TextView text = view.findViewById(R.id.txtDelegateName);
                if (text != null && name.equals(text.getText().toString()))
                    delegates.performItemClick(view, row, row);
            }
        TestApp.click(compose, "Write message");
        ((EditText) compose.findViewById(R.id.edtNewMessage)).setText("Panel prep at noon");
        // The compose screen turns into the conversation view, showing the first message in its
        // own lstMessages.
        compose.findViewById(R.id.btnSend).performClick();
        ListView shown = compose.findViewById(R.id.lstMessages);
        TestApp.waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 1);
        String onDevsSide = TestApp.api("GET", "/api/conversations", TestApp.token("444444"), null);
        // Dev's view must list the sender, Alice (1), followed by the chosen Carla (3) and Dev
        // (4), in that order.
        assertTrue(onDevsSide, onDevsSide.matches(".*\"body\":\"Panel prep at noon\"[^}]*\"delegateIds\":\\[1,3,4\\].*"));
    }

    @Test
    public void speakerWithDelegateIdIsMessagedFromTheSpeakerPage() throws Exception {
        // Launching home sets up the application before the speaker page is built directly with
        // speaker id S1.
        TestApp.launch(null);
        SpeakersDetailsActivity speaker = Robolectric.buildActivity(SpeakersDetailsActivity.class,
                new Intent().putExtra("speakerId", "S1")).setup().get();
        View messageMe = speaker.findViewById(R.id.btnMessageMe);
        // The Message me button shows only for a speaker who has a delegate id, as S1 does.
        assertEquals(View.VISIBLE, messageMe.getVisibility());
        messageMe.performClick();
        // Nobody is logged in yet, so the button leads to the login screen first.
        LoginActivity login = TestApp.next(LoginActivity.class);
        typePin(login, "111111");
        NewMessageToSpeaker compose = TestApp.next(NewMessageToSpeaker.class);
        ((EditText) compose.findViewById(R.id.edtNewMessage)).setText("Loved your talk");
        compose.findViewById(R.id.btnSend).performClick();
        ListView shown = compose.findViewById(R.id.lstMessages);
        TestApp.waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 1);
        // The message reaches Carla's token, so speaker S1 is Carla as a delegate.
        String onCarlasSide = TestApp.api("GET", "/api/conversations", TestApp.token("333333"), null);
        assertTrue(onCarlasSide, onCarlasSide.contains("\"body\":\"Loved your talk\""));
    }

    @Test
    public void logoutForgetsPinAndToken() throws Exception {
        MessageActivity messages = logIn("111111");
        Settings settings = ConferenceMainApplication.getInstance().settings;
        assertTrue(settings.contains("account_pin") && settings.contains("account_token"));
        TestApp.click(messages, "Log out");
        // Logging out must remove both keys, not just clear their values.
        assertFalse(settings.contains("account_pin") || settings.contains("account_token"));
        // After logout the app returns to the home screen.
        TestApp.next(MainActivity.class);
    }

    @Test
    public void loginWhileTheServerIsDownShowsFailure() throws Exception {
        MessageActivity messages = logIn("111111");
        // Waiting for delegates lets the first session finish loading before logout.
        TestApp.waitFor(() -> ConferenceMainApplication.getInstance().delegates != null);
        // Logging out clears the PIN, so the next Messages click shows the login screen again.
        TestApp.click(messages, "Log out");
        MainActivity home = TestApp.next(MainActivity.class);
        // With the server stopped, the login request cannot connect, and the app must show the
        // same failure dialog as for a wrong PIN.
        TestApp.stopServer();
        TestApp.click(home, "Messages");
        LoginActivity login = TestApp.next(LoginActivity.class);
        typePin(login, "111111");
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Failed to login".contentEquals(
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText()));
    }

    /**
     * Holds handlers from failOnce that have not yet fired. The server's handler thread removes
     * entries while the test thread adds and iterates, and a copy-on-write list lets both happen
     * without ConcurrentModificationException.
     */
    private static final List<HttpContext> failing = new CopyOnWriteArrayList<>();

    /**
     * The stand-in answers the next request to this path with the status and body instead, once;
     * a longer path that it catches on the way gets the same answer.
     */
    private static void failOnce(String path, int status, String body) {
        // The running HttpServer is read from the system property conference.server.
        HttpServer server = (HttpServer) System.getProperties().get("conference.server");
        // HttpServer sends each request to the context with the longest matching path prefix, so
        // this more specific context overrides the normal handler for the path.
        failing.add(server.createContext(path, exchange -> {
            // Only a request for the exact path removes the context, and only the request that
            // wins remove() does so. A longer path caught on the way gets the same answer but
            // leaves the failure armed.
            if (exchange.getRequestURI().getPath().equals(path) && failing.remove(exchange.getHttpContext()))
                server.removeContext(exchange.getHttpContext());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            // A length of -1 means no body, so an empty body sends headers only; {"error":"busy"}
            // sends a length of 16.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        }));
    }

    @After
    public void answerAllAgain() {
        for (HttpContext context : failing)
            if (failing.remove(context))
                ((HttpServer) System.getProperties().get("conference.server")).removeContext(context);
    }

    /**
     * Waits for the condition while the app's clock runs on a second a look, so that polls fire.
     */
    private static void waitWhilePolling(BooleanSupplier condition) throws InterruptedException {
        // Each time the condition is checked, the clock first moves one second forward, so pending
        // polls fire.
        TestApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /**
     * Types the text, presses Send, then waits until the send finishes, whether it succeeded or
     * failed.
     */
    private static void sendAndWaitForTheButton(Activity screen, String text) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.edtNewMessage)).setText(text);
        screen.findViewById(R.id.btnSend).performClick();
        // The progress indicator hides and the button reads Send again once the request has ended.
        TestApp.waitFor(() -> screen.findViewById(R.id.prgSend).getVisibility() == View.GONE);
        assertEquals("Send", ((Button) screen.findViewById(R.id.btnSend)).getText().toString());
    }

    @Test
    public void loginWhoseDelegatesFailSaysSoAndStays() throws Exception {
        MainActivity home = TestApp.launch(null);
        TestApp.click(home, "Messages");
        LoginActivity login = TestApp.next(LoginActivity.class);
        // Armed before the PIN is typed, so the delegates request made during login gets a 500 and
        // the login counts as failed.
        failOnce("/api/delegates", 500, "");
        typePin(login, "111111");
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Failed to login"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(login.isFinishing());
    }

    /**
     * Opens the conversations from home as after an earlier session, with the PIN and this token
     * stored but no delegates loaded yet.
     */
    private static ListView openListAsBefore(String token) throws Exception {
        MainActivity home = TestApp.launch(null);
        // These are set after launch, because the application instance only exists once home has
        // started.
        ConferenceMainApplication.getInstance().settings.set("account_pin", "111111");
        ConferenceMainApplication.getInstance().settings.set("account_token", token);
        // With a PIN stored, Messages skips the login screen and goes straight to the list.
        TestApp.click(home, "Messages");
        return TestApp.next(MessageActivity.class).findViewById(R.id.lstMessages);
    }

    private static void waitForNewestConversation(ListView list, String body) throws InterruptedException {
        waitWhilePolling(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Only row 0 is checked, which callers expect to hold the newest conversation.
        assertEquals(body, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtMessageMsg)).getText().toString());
    }

    @Test
    public void conversationListLoadsWhenItsDelegatesFail() throws Exception {
        String alice = TestApp.token("111111");
        TestApp.api("POST", "/api/conversation", TestApp.token("222222"), "DelegateIds%5B0%5D=1&Body=Still+there%3F&UniqueId=2:7");
        // A 200 status with an error body, so the app must treat a successful status with an error
        // as a failed delegates load.
        failOnce("/api/delegates", 200, "{\"error\":\"busy\"}");
        ListView list = openListAsBefore(alice);
        waitForNewestConversation(list, "Still there?");
        // the next poll asks for the delegates again, whom a new message is written to
        waitWhilePolling(() -> ConferenceMainApplication.getInstance().delegates != null);
        TestApp.click((Activity) list.getContext(), "New message");
        TestApp.next(NewMessageDelegateActivity.class);
    }

    @Test
    public void conversationListPollsAgainAfterAFailedList() throws Exception {
        String alice = TestApp.token("111111");
        TestApp.api("POST", "/api/conversation", TestApp.token("222222"), "DelegateIds%5B0%5D=1&Body=Are+you+in%3F&UniqueId=2:8");
        // The first list request fails with a 500; a later poll must still load Ben's
        // conversation.
        failOnce("/api/conversations", 500, "{\"error\":\"internal\"}");
        waitForNewestConversation(openListAsBefore(alice), "Are you in?");
    }

    @Test
    public void conversationListPollsAgainAfterARefusedReLogin() throws Exception {
        TestApp.api("POST", "/api/conversation", TestApp.token("222222"), "DelegateIds%5B0%5D=1&Body=Hello+again&UniqueId=2:9");
        // The stored token forgotten is unknown, so the app logs in again, and that login is
        // refused once with a 401; a later poll must log in and load the list.
        failOnce("/api/login", 401, "{\"error\":\"unknown PIN\"}");
        waitForNewestConversation(openListAsBefore("forgotten"), "Hello again");
    }

    @Test
    public void openConversationGoesOnAfterFailedRequests() throws Exception {
        String ben = TestApp.token("222222");
        String alice = TestApp.token("111111");
        TestApp.api("POST", "/api/conversation", ben, "DelegateIds%5B0%5D=1&Body=Lunch%3F&UniqueId=2:10");
        // The delegates request made when the list opens fails once.
        failOnce("/api/delegates", 500, "");
        ListView list = openListAsBefore(alice);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The failure is armed again, so opening the conversation also meets a failed delegates
        // request.
        failOnce("/api/delegates", 500, "");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MessageViewActivity view = TestApp.next(MessageViewActivity.class);
        ListView shown = view.findViewById(R.id.lstMessages);
        waitWhilePolling(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 1);

        // A failure on this path meets the open view's polling, which must still show Ben's next
        // message.
        failOnce("/api/conversation", 500, "");
        postFromBen(ben, view, "Body=Table+for+two&UniqueId=2:11");
        waitWhilePolling(() -> shown.getAdapter().getCount() == 2);

        failOnce("/api/message", 500, "");
        // The send is answered with a 500.
        sendAndWaitForTheButton(view, "See you there");
        // After a failed send, the text stays in the box so it can be sent again.
        assertEquals("See you there", ((EditText) view.findViewById(R.id.edtNewMessage)).getText().toString());
        postFromBen(ben, view, "Body=Noon%3F&UniqueId=2:12");
        // Three messages: "Lunch?", "Table for two" and "Noon?"; the failed reply is not shown.
        waitWhilePolling(() -> shown.getAdapter().getCount() == 3);
    }

    @Test
    public void openConversationLogsInAgainEachTimeTheTokenIsForgotten() throws Exception {
        String ben = TestApp.token("222222");
        MessageViewActivity view = openConversationFromBen(ben);
        ListView shown = view.findViewById(R.id.lstMessages);
        // Each round forgets the token again and expects one more message: 1 original plus i - 1
        // pings, with UniqueIds 2:12, 2:13 and 2:14.
        for (int i = 2; i <= 4; i++) {
            ConferenceMainApplication.getInstance().settings.set("account_token", "forgotten");
            postFromBen(ben, view, "Body=Ping+" + i + "&UniqueId=2:1" + i);
            int count = i;
            waitWhilePolling(() -> shown.getAdapter().getCount() == count);
        }
        // Repeated re-logins must not close the conversation.
        assertFalse(view.isFinishing());
    }

    @Test
    public void newConversationIsSentAgainAfterARefusalAndGoesOnAfterAFailedPost() throws Exception {
        MessageActivity messages = logIn("111111");
        TestApp.waitFor(() -> ConferenceMainApplication.getInstance().delegates != null);
        TestApp.click(messages, "New message");
        NewMessageDelegateActivity compose = TestApp.next(NewMessageDelegateActivity.class);
        ListView delegates = compose.findViewById(R.id.lstDelegates);
        for (int row = 0; row < delegates.getAdapter().getCount(); row++) {
            View view = delegates.getAdapter().getView(row, null, delegates);
            TextView text = view.findViewById(R.id.txtDelegateName);
            if (text != null && "Carla Rossi".equals(text.getText().toString()))
                delegates.performItemClick(view, row, row);
        }
        TestApp.click(compose, "Write message");
        // The first attempt to create the conversation is answered with a 500.
        failOnce("/api/conversation", 500, "");
        sendAndWaitForTheButton(compose, "Panel prep at noon");
        // Pressing Send again without typing resends the text the failed attempt left in the box.
        compose.findViewById(R.id.btnSend).performClick();
        ListView shown = compose.findViewById(R.id.lstMessages);
        TestApp.waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 1);

        failOnce("/api/message", 500, "");
        sendAndWaitForTheButton(compose, "Room 4");
        String carla = TestApp.token("333333");
        // (?s) lets . cross newlines, the lazy .*? stops at the first conversationId, and $1
        // leaves only its digits; for example, [{"conversationId":7,...}] becomes 7.
        String conversationId = TestApp.api("GET", "/api/conversations", carla, null).replaceAll("(?s)^.*?\"conversationId\":(\\d+).*$", "$1");
        TestApp.api("POST", "/api/message", carla, "ConversationId=" + conversationId + "&Body=Fine&UniqueId=3:1");
        // Two messages: "Panel prep at noon" and Carla's "Fine"; the failed "Room 4" is not
        // listed.
        waitWhilePolling(() -> shown.getAdapter().getCount() == 2);
    }

    @Test
    public void speakerMessageIsSentAgainAfterARefusalAndFollowedByMore() throws Exception {
        TestApp.launch(null);
        Robolectric.buildActivity(SpeakersDetailsActivity.class, new Intent().putExtra("speakerId", "S1")).setup().get()
                .findViewById(R.id.btnMessageMe).performClick();
        typePin(TestApp.next(LoginActivity.class), "111111");
        NewMessageToSpeaker compose = TestApp.next(NewMessageToSpeaker.class);
        // The speaker message's first attempt to create the conversation is answered with a 500.
        failOnce("/api/conversation", 500, "");
        sendAndWaitForTheButton(compose, "Loved your talk");
        // Resends the text kept in the box after the failure.
        compose.findViewById(R.id.btnSend).performClick();
        ListView shown = compose.findViewById(R.id.lstMessages);
        TestApp.waitFor(() -> shown.getAdapter() != null && shown.getAdapter().getCount() == 1);
        ((EditText) compose.findViewById(R.id.edtNewMessage)).setText("Are the slides online?");
        compose.findViewById(R.id.btnSend).performClick();
        // A follow-up on the now existing conversation is added as a second message.
        TestApp.waitFor(() -> shown.getAdapter().getCount() == 2);
    }
}
