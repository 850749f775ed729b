/*
 * Callbacks for a chat list: taps report a position, long presses also pass the Chat.
 */
package com.beltanor.chatlocker.listeners;

import com.beltanor.chatlocker.entities.Chat;

public interface ChatsListener {

    public void onChatClicked(int position);

    public void onChatClickedLongPressed(Chat chat, int position);
}
