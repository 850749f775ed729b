/*
 * Room entity for one locked chat: the chat name, the app's label and package, and when it was
 * saved, all as plain strings.
 */
package com.beltanor.chatlocker.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Objects;

/** A locked chat; equal to another of the same name and package, whatever the id and date. */
@Entity
public class Chat {

    /**
     * Room assigns this on insert because autoGenerate treats 0 as unset, and deleteChat finds the
     * row by it.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    private String chat;
    private String dateTime;
    private String appname;
    private String packagename;

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    /**
     * Ignores id and dateTime. A row read back from the table therefore equals a freshly built
     * Chat with the same name and package, for example "Alice" in com.whatsapp, so list lookups
     * such as contains match on those two fields alone.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Chat)) {
            return false;
        }
        Chat other = (Chat) o;
        return Objects.equals(chat, other.chat) && Objects.equals(packagename, other.packagename);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal chats always share a hash
        // code.
        return Objects.hash(chat, packagename);
    }
}
