/*
 * Room database holding only the Chat table, kept in the file chat_database and shared as one
 * instance per process through getDatabase.
 */
package com.beltanor.chatlocker.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.beltanor.chatlocker.entities.Chat;

@Database(entities = {Chat.class}, version = 1, exportSchema = false)
public abstract class ChatDatabase extends RoomDatabase {

    private static ChatDatabase INSTANCE;

    public abstract ChatDao chatDao();

    // Synchronized so that two threads calling at once can't build two instances. The application
    // context is used so the singleton never keeps an activity alive.
    public static synchronized ChatDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), ChatDatabase.class, "chat_database").build();
        }
        return INSTANCE;
    }
}
