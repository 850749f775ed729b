/*
 * Drives ChatLockerService directly with fake conversation events. Add mode saves the opened chat
 * once and reports through the "message" broadcast. A saved chat starts LockActivity unless the
 * shown flag is set or the service is disabled. Home, back and swipe gestures clear both the shown
 * flag and add mode. Each test starts from an empty table with the service listed as enabled.
 */
package com.beltanor.chatlocker.service;

import static com.beltanor.chatlocker.TestSupport.awaitTasks;
import static com.beltanor.chatlocker.TestSupport.clearChats;
import static com.beltanor.chatlocker.TestSupport.conversation;
import static com.beltanor.chatlocker.TestSupport.enableService;
import static com.beltanor.chatlocker.TestSupport.savedChats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beltanor.chatlocker.ChatLockerApplication;
import com.beltanor.chatlocker.entities.Chat;
import com.beltanor.chatlocker.ui.activity.LockActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatLockerServiceTest {

    /**
     * The test runner creates the app's own Application class, so the cast holds, and the shown
     * flag set here is the one the service sees.
     */
    private final ChatLockerApplication app = (ChatLockerApplication) RuntimeEnvironment.getApplication();
    /**
     * Every success extra from the "message" broadcast, in arrival order, so a test can check a
     * sequence such as true then false.
     */
    private final List<Boolean> results = new ArrayList<>();
    private ChatLockerService service;

    @Before
    public void startEnabledService() throws Exception {
        clearChats();
        enableService(true);
        // setupService creates the service so it can take events and start commands without a
        // system accessibility connection.
        service = Robolectric.setupService(ChatLockerService.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("success", false));
            }
        }, new IntentFilter("message"));
    }

    private Intent openConversation(String contactName) throws Exception {
        service.onAccessibilityEvent(conversation(contactName));
        awaitTasks();
        // Gives null when nothing was started, which is how the tests show that no lock appeared.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Add mode, as the list screen starts it, then the conversation that the user opens. */
    private Intent addChat(String contactName) throws Exception {
        // The same intent the add button sends; 0 and 1 are the flags and the start id.
        service.onStartCommand(new Intent(app, ChatLockerService.class).putExtra("addChat", true), 0, 1);
        return openConversation(contactName);
    }

    @Test
    public void addModeSavesTheOpenedConversationOnce() throws Exception {
        // A conversation without the name view saves nothing, yet it still leaves add mode, so
        // every add needs a fresh start command.
        addChat(null);
        assertTrue(savedChats().isEmpty());
        assertFalse(service.isAddChat);

        // The surrounding spaces are trimmed before saving, as the stored name "Alice" below
        // shows.
        Intent whatsApp = addChat(" Alice ");

        // After a successful add the service opens com.whatsapp's HomeActivity.
        assertEquals(new ComponentName("com.whatsapp", "com.whatsapp.HomeActivity"), whatsApp.getComponent());
        Chat chat = savedChats().get(0);
        assertEquals(Arrays.asList("Alice", "WhatsApp", "com.whatsapp"),
                Arrays.asList(chat.getChat(), chat.getAppname(), chat.getPackagename()));
        assertFalse(chat.getDateTime().isEmpty());
        int back = AccessibilityService.GLOBAL_ACTION_BACK;
        // By this point two back actions have been performed, across the nameless add and the
        // Alice add.
        assertEquals(Arrays.asList(back, back), shadowOf(service).getGlobalActionsPerformed());

        // Adding the same name and package again is refused, so the table keeps one row and the
        // replies read true then false. The nameless add sent no broadcast at all.
        addChat("Alice");
        assertEquals(1, savedChats().size());
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void openingASavedChatStartsTheLockUnlessShownOrDisabled() throws Exception {
        addChat("Alice");
        addChat("Type a message");
        // Bob was never added, and a chat named "Type a message" never starts the lock, whether or
        // not its add saved it.
        assertNull(openConversation("Bob"));
        assertNull(openConversation("Type a message"));
        // With shown set, even a saved chat opens without a lock, which keeps an unlocked chat
        // usable until the user leaves it.
        app.setShown(true);
        assertNull(openConversation("Alice"));
        app.setShown(false);

        Intent lock = openConversation("Alice");
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        // showLock tells LockActivity to unlock a chat rather than the app.
        assertTrue(lock.getBooleanExtra("showLock", false));
        // A service has no task of its own to start an activity into, so Android requires NEW_TASK
        // here.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Only the setting changes and the same service instance is used, so the enabled check is
        // made on each event.
        enableService(false);
        assertNull(openConversation("Alice"));
    }

    @Test
    public void homeBackAndGesturesEndTheUnlockAndAddMode() {
        // Returning false from onKeyEvent leaves home and back unconsumed, so the system still
        // acts on them.
        Runnable[] actions = {
                () -> assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME))),
                () -> assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))),
                () -> service.onGesture(AccessibilityService.GESTURE_SWIPE_UP),
                () -> service.onGesture(AccessibilityService.GESTURE_SWIPE_DOWN),
        };
        // Each action starts with both flags set, which shows that every one of them clears both
        // on its own.
        for (Runnable action : actions) {
            app.setShown(true);
            service.isAddChat = true;
            action.run();
            assertFalse(app.isShown());
            assertFalse(service.isAddChat);
        }
    }
}
