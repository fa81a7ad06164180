/*
 * Drives MyIntentService's conversation and message actions against a StubServer started for each
 * test, with Ana logged in during setUp. It checks three things: the answers the service
 * broadcasts, the JSON files it writes, and what the server returns on a later fetch. Every start
 * call is followed by AppHost.runServices before any answer is read. A LocalBroadcastManager
 * receiver keeps the latest answer for each action in a map. ok and the error checks read that
 * map.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.tortedex.beqbe.controllers.ConversationsController;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

/**
 * Conversations and messages through MyIntentService's start calls: the answers it broadcasts,
 * what it stores and what the server then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Shared prefix of the broadcast actions. The receiver cuts it off, so map keys are bare names
     * such as GET_MESSAGES.
     */
    private static final String ACTION = "com.tortedex.beqbe.services.action.";

    private StubServer server;
    private Context app;
    /**
     * Holds one answer per action, so a later broadcast of the same action replaces the earlier
     * one. ok removes the entry it reads, which stops a leftover answer from passing the next
     * check of that action.
     */
    private final Map<String, Intent> answers = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example, an intent with action ACTION + "GET_MESSAGES" is stored under the key
            // "GET_MESSAGES".
            answers.put(intent.getAction().substring(ACTION.length()), intent);
        }
    };

    @Before
    public void setUp() {
        server = AppHost.startServer();
        app = RuntimeEnvironment.getApplication();
        // The login runs before the receiver is registered, and LOGIN is not in the filter, so its
        // answer never enters the map. It gives the later calls a session, which messageErrors
        // later ends to get 401 answers.
        MyIntentService.startLogin(app, "ana@example.com", "ana12345");
        AppHost.runServices();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"GET_CONVERSATIONS", "GET_MESSAGES", "CREATE_MESSAGE", "MARK_MSG_AS_READ"}) {
            filter.addAction(ACTION + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Stopping the server here lets the next setUp start a fresh one, so each test sees the
        // same starting data.
        server.stop();
    }

    @Test
    public void conversationsAndMessagesAreFetchedAndStored() throws Exception {
        MyIntentService.startGetConversations(app, 0);
        AppHost.runServices();
        Conversations conversations = (Conversations) ok("GET_CONVERSATIONS").getSerializableExtra("conversations");
        assertEquals(1, conversations.size());
        Conversation withLuis = conversations.get(0);
        assertEquals("Luis Pérez", withLuis.conversator.name);
        assertEquals("¡Claro que sí!", withLuis.text);
        assertTrue(withLuis.unread);
        // The controller returns the same conversation, which shows the service stored the list as
        // well as broadcasting it.
        assertEquals("Luis Pérez", ConversationsController.getInstance(app).getConversations().get(0).conversator.name);

        MyIntentService.startGetMessages(app, 3001);
        AppHost.runServices();
        Messages messages = (Messages) ok("GET_MESSAGES").getSerializableExtra("messages");
        assertEquals("Hola Ana, ¿vienes al concierto?", messages.get(0).text);
        // Read back from messages_3001.json: the service wrote both fetched messages to disk.
        assertEquals(2, stored(3001).size());
    }

    @Test
    public void sentMessagesReachTheConversation() throws Exception {
        // One message goes to user 2 and one to conversation 3001. The fetch below shows both end
        // up in conversation 3001.
        MyIntentService.startCreateUserMessage(app, 2, "¿A qué hora?");
        AppHost.runServices();
        ok("CREATE_MESSAGE");
        MyIntentService.startCreateConversationMessage(app, 3001, "Hasta luego");
        AppHost.runServices();
        ok("CREATE_MESSAGE");

        MyIntentService.startGetMessages(app, 3001);
        AppHost.runServices();
        Messages messages = stored(3001);
        // The two original messages plus the two sent, in send order. Index 2 is the one to user 2
        // and index 3 the one to the conversation.
        assertEquals(4, messages.size());
        assertEquals("¿A qué hora?", messages.get(2).text);
        assertEquals("Hasta luego", messages.get(3).text);
        assertEquals(1, messages.get(3).sender_id);
    }

    @Test
    public void markAsReadChangesTheServerState() {
        // Marking 3101 clears the unread flag that the first test sees as true on the
        // conversation.
        MyIntentService.startMarkMessageAsRead(app, 3101);
        AppHost.runServices();
        ok("MARK_MSG_AS_READ");
        MyIntentService.startGetConversations(app, 0);
        AppHost.runServices();
        Conversations conversations = (Conversations) ok("GET_CONVERSATIONS").getSerializableExtra("conversations");
        assertFalse(conversations.get(0).unread);

        // One's own message can't be marked: the server refuses it.
        MyIntentService.startMarkMessageAsRead(app, 3102);
        AppHost.runServices();
        // Read with answers.get, not ok, because an error is expected here and ok would fail on
        // it.
        assertTrue(answers.get("MARK_MSG_AS_READ").getBooleanExtra("com.tortedex.beqbe.ERROR", false));
    }

    @Test
    public void messageErrors() {
        // Empty text is not sent at all.
        MyIntentService.startCreateUserMessage(app, 2, "");
        AppHost.runServices();
        // Null, not an error answer: the empty text produces no CREATE_MESSAGE broadcast at all.
        assertNull(answers.get("CREATE_MESSAGE"));
        // An unknown conversation is an error.
        MyIntentService.startGetMessages(app, 9999);
        AppHost.runServices();
        assertTrue(answers.get("GET_MESSAGES").getBooleanExtra("com.tortedex.beqbe.ERROR", false));
        // Once the server ended the session it refuses the stale token with 401.
        MyIntentService.startCloseSession(app);
        AppHost.runServices();
        // Both calls are started before a single runServices, and each produces its own error
        // answer.
        MyIntentService.startGetConversations(app, 0);
        MyIntentService.startCreateUserMessage(app, 2, "Hola");
        AppHost.runServices();
        assertTrue(answers.get("GET_CONVERSATIONS").getBooleanExtra("com.tortedex.beqbe.ERROR", false));
        assertTrue(answers.get("CREATE_MESSAGE").getBooleanExtra("com.tortedex.beqbe.ERROR", false));
    }

    /**
     * Removes and returns the answer for the action, asserting its ERROR extra is false. The
     * default of true makes an answer without that extra count as a failure. A missing answer is
     * null and fails with a NullPointerException.
     */
    private Intent ok(String action) {
        Intent answer = answers.remove(action);
        assertFalse(action, answer.getBooleanExtra("com.tortedex.beqbe.ERROR", true));
        return answer;
    }

    private Messages stored(int conversation) throws Exception {
        // Reads the file the service keeps for a conversation, messages_<id>.json in the app's
        // files dir, and parses it with Gson into Messages.
        try (Reader in = new FileReader(new File(app.getFilesDir(), "messages_" + conversation + ".json"))) {
            return new Gson().fromJson(in, Messages.class);
        }
    }
}
