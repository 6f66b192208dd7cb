/*
 * Drives the chat screens under Robolectric against the StubServer that AssetTesting starts before
 * each test. The tests cover the user list fetching users and opening a conversation, the empty
 * and failed fetches that leave a sync card, and the message screen ordering stored messages. They
 * also cover sending a message, receiving a pushed one through FirebaseMsgService, and the
 * adapter's layout choice for another user's message. Messages are seeded straight into storage
 * through Chat.addMessage, and the screens are read by forcing a layout and collecting the bound
 * child views. Fetches finish asynchronously, so checks on their results go through waitFor.
 */
package com.altarix;

import static com.altarix.AssetTesting.value;
import static com.altarix.AssetTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarix.Chat.Chat;
import com.altarix.Chat.Message;
import com.altarix.adapters.ChatMessageAdapter;
import com.altarix.firebase.FirebaseMsgService;
import com.google.firebase.messaging.RemoteMessage;
import com.melretix.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import server.StubServer;

/** J26, J27: chat users from the server stand-in, a conversation, sending and a pushed message. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Each test gets its own server from setUp; tests use its port to build a failing address and
     * read its state() to see what the app sent.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AssetTesting.start();
    }

    /**
     * Measuring and laying out at an exact 480 by 4000 pixels makes the RecyclerView bind a child
     * for each adapter item that fits, so getChildCount and getChildAt reflect the adapter. It
     * returns the same view so it can be chained inside waitFor conditions, where each poll lays
     * out again and picks up items that arrived since the last one.
     */
    private static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    /**
     * i is a child index among the attached views, so it is only meaningful after laidOut has run.
     */
    private static String cardTitle(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.card_main_inner_simple_title)).getText().toString();
    }

    /**
     * Integer.parseInt turns the id string into the int message id, so ids must be numeric and
     * within int range or it throws NumberFormatException. The uuid is derived as "uuid-" plus the
     * id, and toName is always empty.
     */
    private static void addMessage(String id, String date, String fromID, String fromName, String toID, String text) {
        Message m = new Message();
        m.setMsgID(Integer.parseInt(id));
        m.setDatetime(date);
        m.setFromUID(fromID);
        m.setFromName(fromName);
        m.setToUID(toID);
        m.setToName("");
        m.setMessage(text);
        m.setUUID("uuid-" + id);
        new Chat().addMessage(m);
    }

    /**
     * Own messages are told apart by alignment: a row whose gravity contains all the END bits gets
     * a "me:" prefix. For example, a right-aligned row showing "second" yields "me:second", while
     * a start-aligned row yields just its text.
     */
    private static ArrayList<String> shown(RecyclerView rv) {
        ArrayList<String> out = new ArrayList<String>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each message row's root must be a LinearLayout, otherwise this cast throws
            // ClassCastException.
            LinearLayout item = (LinearLayout) rv.getChildAt(i);
            out.add((item.getGravity() & Gravity.END) == Gravity.END ? "me:" + text(item) : text(item));
        }
        return out;
    }

    private static String text(View item) {
        return ((TextView) item.findViewById(R.id.textViewMessage)).getText().toString();
    }

    @Test
    public void userListShowsTheServersChatUsersAndOpensAConversation() {
        // setup() runs the activity through create, start and resume, and the user fetch starts
        // during that sequence.
        ChatUserListActivity list = Robolectric.buildActivity(ChatUserListActivity.class).setup().get();
        final RecyclerView rv = (RecyclerView) list.findViewById(R.id.assetList);
        // The wait holds until three user cards are bound; calling laidOut inside the condition
        // re-runs layout on each check.
        waitFor(() -> laidOut(rv).getChildCount() == 3);
        assertEquals("Alex Turner", cardTitle(rv, 0));
        assertEquals("Jo Baker", cardTitle(rv, 2));
        // The progress indicator must be hidden once the fetch has delivered its users.
        assertEquals(View.GONE, list.findViewById(R.id.pbProgressAction).getVisibility());

        rv.getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatMessagesActivity.class.getName(), open.getComponent().getClassName());
        // The "user" extra carries JSON text, and the regex keeps only the digits of its "id"
        // value. For example, {"id":"2","name":"..."} reduces to "2". If the pattern does not
        // match, replaceAll returns the whole string, and the assertion fails visibly.
        assertEquals("2", open.getStringExtra("user").replaceAll(".*\"id\":\"(\\d+)\".*", "$1"));
    }

    @Test
    public void noUsersShowsACardWhoseButtonFetchesAgain() throws Exception {
        File seed = File.createTempFile("chat-seed", ".json");
        // The seed copies the default server data and replaces only its users with a single entry
        // whose id is 1, the same id the app's own messages carry in these tests.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
        data.put("users", new JSONArray().put(new JSONObject().put("id", "1").put("name", "Field User")));
        Files.write(seed.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set just around StubServer.start and cleared right after, so only this
        // second server reads the seed file.
        System.setProperty("stub.data", seed.getPath());
        StubServer lonely = StubServer.start(0);
        System.clearProperty("stub.data");
        try {
            // The app is pointed at the second server's random port before the activity is built,
            // so the first fetch returns only the single user and the list shows just the card
            // with the sync button.
            AltaRix.httpComms.setServerAddr("localhost:" + lonely.port());
            ChatUserListActivity list = Robolectric.buildActivity(ChatUserListActivity.class).setup().get();
            final RecyclerView rv = (RecyclerView) list.findViewById(R.id.assetList);
            waitFor(() -> laidOut(rv).getChildCount() == 1 && rv.getChildAt(0).findViewById(R.id.butSync) != null);

            TestServer.point();
            // After TestServer.point() the sync button fetches again; three cards then arrive,
            // which shows the retry reaches a server holding the full user list.
            rv.getChildAt(0).findViewById(R.id.butSync).performClick();
            waitFor(() -> laidOut(rv).getChildCount() == 3);
            assertEquals("Sam Patel", cardTitle(rv, 1));
        } finally {
            lonely.stop();
            seed.delete();
        }
    }

    @Test
    public void aFailedFetchEndsTheProgressWithAnErrorAndTheSyncCard() {
        // A path appended to the address makes the user fetch fail.
        AltaRix.httpComms.setServerAddr("localhost:" + server.port() + "/gone");
        ChatUserListActivity list = Robolectric.buildActivity(ChatUserListActivity.class).setup().get();
        final RecyclerView rv = (RecyclerView) list.findViewById(R.id.assetList);
        // This test waits on the progress bar instead of a child count because the failure still
        // adds one card.
        waitFor(() -> list.findViewById(R.id.pbProgressAction).getVisibility() == View.GONE);
        assertEquals("Unable to retrieve chat users", ShadowToast.getTextOfLatestToast());
        assertEquals(1, laidOut(rv).getChildCount());
        assertNotNull(rv.getChildAt(0).findViewById(R.id.butSync));
    }

    @Test
    public void conversationInTimeOrderSendingAndAPushedMessage() throws Exception {
        // The messages are inserted out of order, and the fourth one comes from a different user.
        // The screen for user 2 must therefore show three messages in ascending time, which here
        // is also ascending id.
        addMessage("1700000003", "2024-05-02 09:00:00", "2", "Alex Turner", "1", "third");
        addMessage("1700000001", "2024-05-01 09:00:00", "2", "Alex Turner", "1", "first");
        addMessage("1700000002", "2024-05-01 10:00:00", "1", "Me", "2", "second");
        addMessage("1700000004", "2024-05-01 11:00:00", "3", "Sam Patel", "1", "other user");

        Intent open = new Intent(AltaRix.getContext(), ChatMessagesActivity.class).putExtra("user", "{\"id\":\"2\",\"name\":\"Alex Turner\"}");
        ChatMessagesActivity chat = Robolectric.buildActivity(ChatMessagesActivity.class, open).setup().get();
        // Idling the main looper runs the work the activity posted, so the adapter is filled
        // before the layout below.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = laidOut((RecyclerView) chat.findViewById(R.id.reyclerview_message_list));
        assertEquals(java.util.Arrays.asList("first", "me:second", "third"), shown(rv));

        // sending: stored, shown as one's own and queued for the server
        ((EditText) chat.findViewById(R.id.edittext_chatbox)).setText("  on my way ");
        // The typed text has surrounding spaces. It must be trimmed to "on my way" in the list, in
        // the messages table and in what the server receives, and the input box must be cleared
        // afterwards.
        chat.findViewById(R.id.button_chatbox_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("me:on my way", shown(laidOut(rv)).get(3));
        assertEquals("", ((EditText) chat.findViewById(R.id.edittext_chatbox)).getText().toString());
        assertEquals("1", value("select count(*) from messages where message='on my way' and uidFrom=1 and uidTo=2"));
        // Sending is queued, so nothing reaches the server until sendQueue flushes it. The last
        // entry of chatMessages is then the message just sent, because seeded data may precede it.
        TestServer.sendQueue();
        JSONArray kept = server.state().getJSONArray("chatMessages");
        JSONObject sent = kept.getJSONObject(kept.length() - 1);
        assertEquals("on my way", sent.getString("message"));
        assertEquals("1", sent.getString("fromID"));
        assertEquals("2", sent.getString("toID"));

        // a pushed message from that user: stored once, broadcast, shown in the open conversation
        JSONObject push = new JSONObject().put("id", "1700000100").put("datestamp", "2099-01-01 08:00:00").put("fromName", "Alex Turner")
                .put("fromID", "2").put("toName", "Field User").put("toID", "1").put("message", "see you there").put("uuid", "push-1");
        // create() gives a service instance whose onMessageReceived can be called directly, as the
        // push library would call it.
        FirebaseMsgService fcm = Robolectric.buildService(FirebaseMsgService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage("server", Collections.singletonMap("chat", push.toString())));
        // The same push is delivered twice on purpose. The checks below expect one stored row with
        // that msgID and one broadcast, so a repeated delivery must be ignored.
        fcm.onMessageReceived(new RemoteMessage("server", Collections.singletonMap("chat", push.toString())));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", value("select count(*) from messages where msgID=1700000100"));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> chat.getString(R.string.broadcast_chat).equals(i.getAction())).count());
        // The list is laid out again because the pushed message added a row after the previous
        // layout.
        ArrayList<String> now = shown(laidOut((RecyclerView) chat.findViewById(R.id.reyclerview_message_list)));
        assertEquals("see you there", now.get(now.size() - 1));
    }

    @Test
    public void anotherUsersMessageAtPositionSelfUsesTheRemoteLayout() {
        ArrayList<Message> msgs = new ArrayList<Message>();
        // Every one of the 800 messages is from user 2, while the adapter is created for user 1,
        // so none of them is the device user's own.
        for (int i = 0; i < 800; i++) {
            Message m = new Message();
            m.setFromUID("2");
            msgs.add(m);
        }
        ChatMessageAdapter adapter = new ChatMessageAdapter(AltaRix.getContext(), msgs, "1");
        FrameLayout parent = new FrameLayout(AltaRix.getContext());
        // The view type the adapter reports for position 786 is used to build the row, and that
        // row must still be start-aligned because the message at that position belongs to user 2.
        LinearLayout item = (LinearLayout) adapter.onCreateViewHolder(parent, adapter.getItemViewType(786)).itemView;
        assertEquals(Gravity.START, item.getGravity() & Gravity.START);
    }
}
