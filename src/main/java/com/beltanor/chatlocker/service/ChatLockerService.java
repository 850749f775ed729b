/*
 * Accessibility service that watches WhatsApp window-state changes and acts only when the
 * conversation screen opens. In add mode, which onStartCommand switches on through the addChat
 * extra, it reads the contact name from the header view, builds a timestamped Chat and stores it
 * on a background thread. It then presses back twice and reports through sendBroadcast. Otherwise
 * it loads the saved chats and starts LockActivity when the opened name matches. The isAddChat,
 * chatAdded and chatList fields and the application's shown flag are shared between events, tasks
 * and key or gesture handlers, and home, back or swipes clear them.
 */
package com.beltanor.chatlocker.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.beltanor.chatlocker.ChatLockerApplication;
import com.beltanor.chatlocker.database.ChatDatabase;
import com.beltanor.chatlocker.entities.Chat;
import com.beltanor.chatlocker.ui.activity.LockActivity;
import com.beltanor.chatlocker.ui.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatLockerService extends AccessibilityService {

    /**
     * While true, the next conversation screen is saved instead of locked. It is cleared by
     * sendBroadcast, by home, back or swipe handling, and by a failed save.
     */
    boolean isAddChat = false;
    /**
     * Saved chat rows as last read. Both background tasks and getChats' onPostExecute assign it.
     */
    private List<Chat> chatList;
    /**
     * Set after a successful insert so the conversation just added is not locked on the same
     * visit. It is reset after the report in sendBroadcast and on home or back.
     */
    private boolean chatAdded = false;


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // The secure setting is reread on every event, and all events are ignored while this
        // service isn't listed as enabled.
        if (isAccessibilityServiceEnabled(getApplicationContext(), ChatLockerService.class)) {

            // Only window-state changes are handled, because they carry the activity class name
            // compared below. Events without a package or class name are skipped.
            if ((event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && null != event.getPackageName() && null != event.getClassName())) {
                String name = event.getClassName().toString();
                Log.e("CLASS_NAME",name);
                if ("com.whatsapp.Conversation".equals(name)) {

                    if(isAddChat){

                        // add chat to database
                        try{

                            // get contact name
                            String contactName = getContactName(event);
                            Chat chat = new Chat();
                            // If getContactName returned null, trim throws here, and the catch
                            // below ends add mode without saving anything.
                            chat.setChat(contactName.trim());

                            // add date and time
                            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMMM yyyy hh:mm a", Locale.getDefault());
                            String strDate = sdf.format(new Date());
                            chat.setDateTime(strDate);

                            // app name
                            chat.setAppname("WhatsApp");
                            // The package comes from the event, and onServiceConnected limits
                            // events to WhatsApp.
                            chat.setPackagename(event.getPackageName().toString());

                            // add to database
                            insertChat(chat);

                        }catch (Exception e){
                            e.printStackTrace();
                            // Leaving add mode on failure makes later conversation screens lock
                            // candidates again.
                            isAddChat = false;
                        }


                    }else{
                        // show lock screen
                        if(!(chatAdded)){
                            String contactName=  getContactName(event);
                            // A null name or the literal "Type a message" is not treated as a
                            // contact, so no lock is shown.
                            if(contactName!=null && !contactName.equals("Type a message")){

                                // show lock
                                if(!(((ChatLockerApplication)getApplication()).isShown())){

                                    Log.e("SHOW_LOCK",contactName.trim());
                                    // The lookup and any LockActivity launch happen later, off
                                    // this event callback.
                                    getChats(contactName.trim());

                                }

                            }
                        }



                    }


                }

            }
        }


    }

    /**
     * Get the contact name of whatsApp chat
     * @param event
     * @return contact name
     */
    public String getContactName(AccessibilityEvent event){
        String chatname = null;
        AccessibilityNodeInfo source = event.getSource();
        try {
            // Lookup by resource id only works because onServiceConnected sets
            // FLAG_REPORT_VIEW_IDS. A null source or text throws into the catch below.
            List<AccessibilityNodeInfo> nodes = source.findAccessibilityNodeInfosByViewId("com.whatsapp:id/conversation_contact_name");
            if (null != nodes && nodes.size() > 0) {

                // Only the first matching node is used.
                AccessibilityNodeInfo node = nodes.get(0);
                if (null != node) {

                    chatname = node.getText().toString();
                    if(chatname != null && !chatname.isEmpty()){

                        Log.e("chatname", chatname);

                    }

                }
            }
        } catch (Exception e) {
            Log.e("error",e.getMessage());
        }

        // Null when no header node was found or the lookup threw.
        return chatname;
    }

    /**
     * This function is used to open the whatsApp app
     */
    public void openWhatsApp() {

        try {
            Intent launchIntent = new Intent();
            // Explicit component of WhatsApp's home screen, so the user can open the chat to be
            // added.
            launchIntent.setComponent(new ComponentName("com.whatsapp","com.whatsapp.HomeActivity"));
            // NEW_TASK is required because a service, not an activity, starts it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);

        }catch (Exception e){
         Log.e("CHAT_LOCKER",e.getMessage());

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e("ON_START","ON_START");
        super.onStartCommand(intent, flags, startId);
        // Only an intent carrying addChat switches modes. A START_STICKY restart delivers a null
        // intent and leaves add mode as it was.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("addChat")) {
            this.isAddChat = intent.getBooleanExtra("addChat", false);
            openWhatsApp();
        }
        return START_STICKY;
    }


    @Override
    public void onInterrupt() {

    }

    /**
     * Reads every saved chat on a worker thread, then on the main thread starts LockActivity once
     * for each row whose name equals chat exactly (case-sensitive).
     */
    private void getChats(String chat) {

        class GetChatTask extends AsyncTask<Void, Void, List<Chat>> {

            @Override
            protected List<Chat> doInBackground(Void... voids) {
                 // Reset on the background thread. onPostExecute then replaces it with the query
                 // result.
                 chatList = new ArrayList<>();
                  return ChatDatabase.getDatabase(getApplicationContext()).chatDao().getAllChat();
            }

            @Override
            protected void onPostExecute(List<Chat> chats) {
                super.onPostExecute(chats);

                // Copy of the query result, assigned on the main thread.
                chatList = new ArrayList<>(chats);
                if(chatList != null){

                    for(int i=0;i<chatList.size();i++){
                        String chatname = chatList.get(i).getChat();
                        if(chatname.equals(chat)){
                            // The loop doesn't break, so duplicate rows with the same name launch
                            // the lock once per match.
                            startLockActivity();
                        }
                    }

                }
            }
        }

        new GetChatTask().execute();

    }

    /**
     * Saves chat unless it is already stored, then backs out of WhatsApp and reports whether a row
     * was added.
     */
    private void insertChat(Chat chat) {

        class SaveChatTask extends AsyncTask<Void, Void, Void> {

            @Override
            protected Void doInBackground(Void... voids) {

                try{
                    // The current rows are read first so the duplicate check sees the latest
                    // table.
                    chatList = ChatDatabase.getDatabase(getApplicationContext()).chatDao().getAllChat();
                    // An empty table skips the contains check and inserts directly.
                    if(chatList.size()>0){

                        // List.contains relies on Chat.equals to decide what counts as a
                        // duplicate. On a duplicate, chatAdded stays false.
                        if(!(chatList.contains(chat))){
                            Log.e("CHAT_LOCKER","Add Chat"+" "+chat.getChat()+" "+"to Lock");
                            ChatDatabase.getDatabase(getApplicationContext()).chatDao().insertChat(chat);

                            chatAdded = true;
                        }
                    }else{
                        ChatDatabase.getDatabase(getApplicationContext()).chatDao().insertChat(chat);

                        chatAdded = true;

                    }

                }catch (Exception e){

                    Log.e("CHAT_NULL",e.getMessage());

                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                try {

                    // Runs on the main thread: each of the two global back actions follows a 500
                    // ms pause, about one second in total.
                    Thread.sleep(500);
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    Thread.sleep(500);
                    performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                    // Passes true only if a row was inserted, and false for a duplicate or a
                    // failed insert.
                    sendBroadcast(chatAdded);
                    chatAdded = false;
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                    // An interrupted pause skips the report, so only add mode is cleared here.
                    isAddChat = false;
                }


            }
        }

        new SaveChatTask().execute();

    }


    public void startLockActivity() {

        Intent intent = new Intent(this, LockActivity.class);
        // NEW_TASK is needed because the start comes from the service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // showLock tells LockActivity that it covers a chat, so a successful unlock finishes it
        // instead of opening MainActivity.
        intent.putExtra("showLock",true);
        startActivity(intent);

    }

    /**
     * Depending on the isActive preference, either brings MainActivity forward or sends a local
     * broadcast. Both paths end add mode and clear chatAdded.
     */
    private void sendBroadcast(boolean success) {

        // Defaults to false when the preference was never written.
        boolean isActive = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isActive",false);
        if(isActive){

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The success flag is not passed on this path.
            startActivity(intent);
            this.chatAdded = false;

            this.isAddChat = false;
        }else{
            // The broadcast has action "message" and carries the success flag. Only receivers
            // registered with LocalBroadcastManager in this process get it.
            Intent intent = new Intent("message");
            intent.putExtra("success", success);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            this.chatAdded = false;
            this.isAddChat = false;
        }

    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        // Key events arrive here only because onServiceConnected sets
        // FLAG_REQUEST_FILTER_KEY_EVENTS.
        String log = "MyAccessibilityService: onKeyEvent: action = "
                + event.getAction() + ";"
                + " key code = " + event.getKeyCode() + ";"
                + " scan code = " + event.getScanCode() + ";"
                + " meta state = " + event.getMetaState() + ";"
                + " key = " + event.getNumber() + ";"
                + " isLongPress = " + event.isLongPress();
        Log.d("CLICK_EVENT", log);
        // Home and back both end the unlock session and add mode. Returning false lets
        // the key reach the system.
        if(event.getKeyCode() == KeyEvent.KEYCODE_HOME){
            ((ChatLockerApplication)getApplication()).setShown(false);
            this.chatAdded = false;
            this.isAddChat =false;
            return false;

        }else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            ((ChatLockerApplication)getApplication()).setShown(false);
            this.chatAdded = false;
            this.isAddChat = false;
            Log.e("BACK_CLICK","BACK "+this.isAddChat);
            return false;

        }

        // All other keys go to the default handling.
        return super.onKeyEvent(event);
    }

    @Override
    protected boolean onGesture(int gestureId) {

        // Swipe down is handled like home and swipe up like back. Both clear the unlock flag and
        // add mode.
        if(gestureId == GESTURE_SWIPE_DOWN){

            Log.d("CHAT_LOCKER","Gesture Home Pressed");
            ((ChatLockerApplication)getApplication()).setShown(false);
            this.chatAdded = false;
            this.isAddChat = false;

        }else if(gestureId == GESTURE_SWIPE_UP){

            Log.d("CHAT_LOCKER","Gesture Back Pressed");
            ((ChatLockerApplication)getApplication()).setShown(false);
            this.chatAdded = false;
            this.isAddChat = false;

        }

        return super.onGesture(gestureId);
    }


    @Override
    protected void onServiceConnected() {
        // Overrides the declared service configuration at connect time.
        AccessibilityServiceInfo info = getServiceInfo();
        // All event types are requested, although onAccessibilityEvent acts only on window-state
        // changes.
        info.eventTypes= AccessibilityEvent.TYPES_ALL_MASK;
        // Not-important views keep the header node reachable, view ids enable
        // findAccessibilityNodeInfosByViewId, and key filtering enables onKeyEvent.
        info.flags=AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
                | AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS
                | AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        // Only events from WhatsApp's package are delivered.
        info.packageNames = new String[]{"com.whatsapp"};
        // Events of one type are delivered at most once per 100 ms.
        info.notificationTimeout = 100;
        info.feedbackType=AccessibilityEvent.TYPES_ALL_MASK;
        setServiceInfo(info);

    }

    /**
     * Checks if the accessibility service is enabled
     * @param mContext
     * @param accessibilityService
     * @return true / false
     */

    public boolean isAccessibilityServiceEnabled(Context mContext,

                                                 Class<?> accessibilityService) {

        ComponentName expectedComponentName = new ComponentName(mContext, accessibilityService);

        // The setting is a colon-separated list of flattened component names, shaped like
        // a/a.B:c/.D.
        String enabledServicesSetting = Settings.Secure.getString(mContext.getContentResolver(),

                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

        // Null when no accessibility service has been enabled, which counts as disabled.
        if (enabledServicesSetting == null)

            return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {

            String componentNameString = colonSplitter.next();

            // Entries that fail to unflatten give null and are skipped.
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);

            if (enabledService != null && enabledService.equals(expectedComponentName))

                return true;

        }

        return false;
    }


}
