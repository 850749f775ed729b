/*
 * Shows the saved chats and lets the user add and remove them. onCreate wires the RecyclerView to
 * chatList through ChatsAdapter, listens for the local "message" broadcast and loads the rows from
 * Room on a background task. The add button starts ChatLockerService with addChat=true when the
 * accessibility service is enabled, and otherwise opens accessibility settings. The service's
 * reply carries a success extra, which produces a toast and, on success, a full reload. A tap
 * shows the chat's details, and a long press deletes the chat in the background and drops its row
 * at once.
 */
package com.beltanor.chatlocker.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltanor.chatlocker.R;
import com.beltanor.chatlocker.adapter.ChatsAdapter;
import com.beltanor.chatlocker.database.ChatDatabase;
import com.beltanor.chatlocker.entities.Chat;
import com.beltanor.chatlocker.listeners.ChatsListener;
import com.beltanor.chatlocker.service.ChatLockerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the locked chats. "Add chat" puts ChatLockerService in add mode; its "message" broadcast
 * tells the result.
 */
public class MainActivity extends AppCompatActivity implements ChatsListener {

    /**
     * The adapter holds this same list object, and it is only changed on the main thread, each
     * change followed by a notify call.
     */
    private final List<Chat> chatList = new ArrayList<>();
    private ChatsAdapter adapter;

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reply without the extra counts as a failure, the same as success=false.
            if (intent.getBooleanExtra("success", false)) {
                Toast.makeText(MainActivity.this, R.string.chat_locked, Toast.LENGTH_SHORT).show();
                // The reply carries no chat, so the whole table is read again instead of one row
                // being inserted.
                loadChats();
            } else {
                Toast.makeText(MainActivity.this, R.string.chat_not_added, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        RecyclerView recyclerView = findViewById(R.id.chats_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatsAdapter(chatList, this);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.add_chat).setOnClickListener(v -> addChat());
        // Registered here and removed in onDestroy, so replies are received for as long as this
        // activity exists, even while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("message"));
        loadChats();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    private void addChat() {
        // The service instance is built with new only to call this check; creating it this way
        // doesn't start or bind a service.
        if (new ChatLockerService().isAccessibilityServiceEnabled(this, ChatLockerService.class)) {
            // startService hands the addChat extra to the service's onStartCommand; the outcome
            // comes back later as the "message" broadcast handled above.
            startService(new Intent(this, ChatLockerService.class).putExtra("addChat", true));
        } else {
            Toast.makeText(this, R.string.enable_service, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        }
    }

    /** Loads the saved chats off the main thread. */
    private void loadChats() {

        // Room throws on main-thread queries, so the read runs in doInBackground and the result is
        // applied in onPostExecute, which runs on the main thread.
        class GetChatTask extends AsyncTask<Void, Void, List<Chat>> {

            @Override
            protected List<Chat> doInBackground(Void... voids) {
                return ChatDatabase.getDatabase(getApplicationContext()).chatDao().getAllChat();
            }

            @Override
            protected void onPostExecute(List<Chat> chats) {
                // Clearing and refilling keeps the list object the adapter holds; a newly assigned
                // list would leave the adapter showing the old rows.
                chatList.clear();
                chatList.addAll(chats);
                adapter.notifyDataSetChanged();
            }
        }

        // AsyncTask's default executor runs tasks one at a time, so overlapping loads finish in
        // the order they were started.
        new GetChatTask().execute();
    }

    @Override
    public void onChatClicked(int position) {
        Chat chat = chatList.get(position);
        Toast.makeText(this, chat.getAppname() + ", " + chat.getDateTime(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onChatClickedLongPressed(Chat chat, int position) {
        // The delete is queued on AsyncTask's serial executor, behind any pending load, while the
        // row disappears right away. deleteChat matches the row by the chat's id.
        AsyncTask.execute(() -> ChatDatabase.getDatabase(getApplicationContext()).chatDao().deleteChat(chat));
        // notifyItemRemoved updates only this row and shifts the positions below it, instead of
        // rebinding the whole list.
        chatList.remove(position);
        adapter.notifyItemRemoved(position);
        Toast.makeText(this, R.string.chat_removed, Toast.LENGTH_SHORT).show();
    }
}
