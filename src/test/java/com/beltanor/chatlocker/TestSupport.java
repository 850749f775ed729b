/*
 * Shared helpers for the Robolectric tests. They list or unlist the accessibility service in
 * secure settings, drain background tasks and main-thread work, read and clear the Room table, and
 * build a fake com.whatsapp conversation event. awaitTasks is what lets a test assert after a
 * chain of AsyncTask, onPostExecute and follow-up work has finished. conversation makes the event
 * whose source window holds the contact-name view, and ShadowWindowNode gives that window a search
 * by view id.
 */
package com.beltanor.chatlocker;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.beltanor.chatlocker.database.ChatDao;
import com.beltanor.chatlocker.database.ChatDatabase;
import com.beltanor.chatlocker.entities.Chat;
import com.beltanor.chatlocker.service.ChatLockerService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class TestSupport {

    /** Lists ChatLockerService in the secure setting that enabled accessibility services are read from. */
    public static void enableService(boolean enabled) {
        Context context = RuntimeEnvironment.getApplication();
        // The setting is a colon-separated list of flattened component names. An unrelated entry
        // comes first, so the service is found only past the first entry; null removes the setting
        // so that the service reads as disabled.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                enabled ? "a.b/.Other:" + new ComponentName(context, ChatLockerService.class).flattenToString() : null);
    }

    /** Waits for the AsyncTasks and what they post to the main thread, until both are done. */
    public static void awaitTasks() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            // An empty marker task. The serial executor runs tasks one at a time in order, so once
            // the marker has run, every task queued before it is done.
            FutureTask<Void> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            // The timeout turns a stuck task into a TimeoutException instead of a hung test run.
            done.get(10, TimeUnit.SECONDS);
            // An idle main looper means no onPostExecute or other posted work is pending, so
            // nothing can queue more tasks.
            if (main.isIdle()) {
                return;
            }
            // Running the posted work may start new AsyncTasks, for example a reload after a
            // broadcast, so the loop checks the executor again.
            main.idle();
        }
    }

    /** The saved chats, read off the main thread as Room requires. */
    public static List<Chat> savedChats() throws Exception {
        ChatDao dao = ChatDatabase.getDatabase(RuntimeEnvironment.getApplication()).chatDao();
        // A single-thread executor takes the query off the test's main thread, because Room throws
        // on main-thread queries.
        return Executors.newSingleThreadExecutor().submit(dao::getAllChat).get();
    }

    /** The database outlives each test's application, so each test empties it first. */
    public static void clearChats() throws Exception {
        ChatDatabase database = ChatDatabase.getDatabase(RuntimeEnvironment.getApplication());
        // clearAllTables also refuses to run on the main thread, hence the executor.
        Executors.newSingleThreadExecutor().submit(database::clearAllTables).get();
    }

    /** A WhatsApp conversation screen, with the contact's name view when a name is given. */
    public static AccessibilityEvent conversation(String contactName) {
        // This node acts as the event's source window; the name view, when given, is its only
        // child.
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        if (contactName != null) {
            AccessibilityNodeInfo name = AccessibilityNodeInfo.obtain();
            // The view id searched for on the conversation screen. With a null contactName the
            // node is left out, so the search finds nothing.
            name.setViewIdResourceName("com.whatsapp:id/conversation_contact_name");
            name.setText(contactName);
            shadowOf(window).addChild(name);
        }
        // A window-state change from package com.whatsapp with class com.whatsapp.Conversation is
        // the event shape these tests feed the service.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.whatsapp");
        event.setClassName("com.whatsapp.Conversation");
        shadowOf(event).setSourceNode(window);
        return event;
    }

    /** Stands in for the system's lookup by view id, which Robolectric leaves empty. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowWindowNode extends ShadowAccessibilityNodeInfo {

        @RealObject
        private AccessibilityNodeInfo node;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            // Only direct children are searched, unlike the platform's lookup, which covers the
            // whole subtree. That is enough because conversation adds the name view directly under
            // the window.
            for (int i = 0; i < node.getChildCount(); i++) {
                if (viewId.equals(node.getChild(i).getViewIdResourceName())) {
                    found.add(node.getChild(i));
                }
            }
            return found;
        }
    }
}
