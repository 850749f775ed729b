/*
 * Binds the caller's chat list to item_chat rows, one per entry, each showing the chat name and a
 * "dateTime - appname" line. The list is kept by reference, so the owner changes it and then calls
 * a notify method. Taps and long presses go back to the ChatsListener with the row's current
 * position.
 */
package com.beltanor.chatlocker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beltanor.chatlocker.R;
import com.beltanor.chatlocker.entities.Chat;
import com.beltanor.chatlocker.listeners.ChatsListener;

import java.util.List;

/** Rows of locked chats; taps and long presses go to the ChatsListener. */
public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ChatViewHolder> {

    private final List<Chat> chatList;
    private final ChatsListener listener;

    public ChatsAdapter(List<Chat> chatList, ChatsListener listener) {
        this.chatList = chatList;
        this.listener = listener;
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        Chat chat = chatList.get(position);
        holder.name.setText(chat.getChat());
        holder.info.setText(chat.getDateTime() + " - " + chat.getAppname());
        // getAdapterPosition is read at click time, not at bind time, so after a row above is
        // removed the listener still gets this row's current index.
        holder.itemView.setOnClickListener(v -> listener.onChatClicked(holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            // The chat was captured when the row was bound, so the listener gets the entity itself
            // and can delete it by id without looking it up by position.
            listener.onChatClickedLongPressed(chat, holder.getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click also fires when the
            // finger lifts.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    /**
     * Caches the two text views once per inflated row, so binding doesn't search the view tree on
     * every scroll.
     */
    static class ChatViewHolder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView info;

        ChatViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.chat_name);
            info = itemView.findViewById(R.id.chat_info);
        }
    }
}
