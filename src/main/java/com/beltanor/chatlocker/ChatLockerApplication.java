/*
 * Keeps one in-memory flag for the process, so it reads false again after a restart; LockActivity
 * sets it after unlocking a chat, and the service clears it on home, back or a swipe.
 */
package com.beltanor.chatlocker;

import android.app.Application;

/**
 * Holds the shown flag: true while a locked chat has been unlocked, so the service doesn't lock
 * it again until the user leaves it.
 */
public class ChatLockerApplication extends Application {

    private boolean shown = false;

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
