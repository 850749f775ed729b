/*
 * Room access to the Chat table: read every saved row, insert one, and delete one, matched by its
 * primary key id.
 */
package com.beltanor.chatlocker.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.beltanor.chatlocker.entities.Chat;

import java.util.List;

@Dao
public interface ChatDao {

    @Query("SELECT * FROM Chat")
    List<Chat> getAllChat();

    @Insert
    void insertChat(Chat chat);

    @Delete
    void deleteChat(Chat chat);
}
