/*
 * Exercises MainActivity as it opens after the lock screen. It covers adding a chat through the
 * button and a fake conversation event, the path to accessibility settings when the service is
 * disabled, and listing, tapping and long-pressing a saved row. Each test clears the table,
 * enables the service and creates code 1234, then opens the activity with the intent that code
 * creation produced.
 */
package com.beltanor.chatlocker.ui.activity;

import static com.beltanor.chatlocker.TestSupport.awaitTasks;
import static com.beltanor.chatlocker.TestSupport.clearChats;
import static com.beltanor.chatlocker.TestSupport.conversation;
import static com.beltanor.chatlocker.TestSupport.enableService;
import static com.beltanor.chatlocker.TestSupport.savedChats;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltanor.chatlocker.R;
import com.beltanor.chatlocker.service.ChatLockerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Intent fromLockScreen;
    private MainActivity activity;

    @Before
    public void openFromLockScreen() throws Exception {
        clearChats();
        enableService(true);
        // This is the intent LockActivity starts once the code is created, so MainActivity opens
        // the way it does in the app.
        fromLockScreen = LockActivityTest.createCode("1234");
        activity = open();
    }

    private MainActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromLockScreen).setup().get();
        // Waits for the first loadChats task and its onPostExecute, so the list holds whatever the
        // table had.
        awaitTasks();
        return main;
    }

    /** The add button, then the conversation that the user opens in WhatsApp. */
    private Intent addChat(String contactName) throws Exception {
        // The click only records a startService intent on the shadow application; a service is
        // built from that intent by hand below.
        activity.findViewById(R.id.add_chat).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // The service is created and given the recorded intent, then the conversation event.
        // awaitTasks lets the resulting broadcast and the activity's reload finish before anything
        // is asserted.
        Robolectric.buildService(ChatLockerService.class, start).create().startCommand(0, 1).get()
                .onAccessibilityEvent(conversation(contactName));
        awaitTasks();
        return start;
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.chats_list);
    }

    private static View row(MainActivity main) {
        // Advancing the main looper lets the RecyclerView lay out its rows; until that happens,
        // the holder lookup below can give null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list(main).findViewHolderForAdapterPosition(0).itemView;
    }

    @Test
    public void addChatStartsServiceInAddModeAndShowsTheResult() throws Exception {
        Intent start = addChat("Alice");

        assertEquals(ChatLockerService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("addChat", false));
        assertEquals("Chat locked", ShadowToast.getTextOfLatestToast());
        // The success reply triggered a reload, so the one saved chat is now listed.
        assertEquals(1, list(activity).getAdapter().getItemCount());

        // The same name and package again is refused, so this time the reply carries
        // success=false.
        addChat("Alice");
        assertEquals("Chat was not added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addChatWhileServiceDisabledOpensAccessibilitySettings() {
        enableService(false);
        activity.findViewById(R.id.add_chat).performClick();

        // When the service is disabled, the user is sent to settings and no service intent is
        // recorded.
        assertEquals(app.getString(R.string.enable_service), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void savedChatsAreListedTapShowsDetailsLongPressUnlocks() throws Exception {
        addChat("Alice");
        // Reopening reads the row back from the database rather than relying on the first
        // activity's reload.
        MainActivity reopened = open();
        View row = row(reopened);
        // The saved date string is read back from the table, since the test can't predict the time
        // it was saved.
        String dateTime = savedChats().get(0).getDateTime();
        assertEquals("Alice", ((TextView) row.findViewById(R.id.chat_name)).getText().toString());
        assertEquals(dateTime + " - WhatsApp", ((TextView) row.findViewById(R.id.chat_info)).getText().toString());

        row.performClick();
        assertEquals("WhatsApp, " + dateTime, ShadowToast.getTextOfLatestToast());
        // The long press removes the row at once; awaitTasks then lets the background delete
        // finish before the table is checked.
        row.performLongClick();
        awaitTasks();
        assertEquals(app.getString(R.string.chat_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(reopened).getAdapter().getItemCount());
        assertTrue(savedChats().isEmpty());
    }
}
