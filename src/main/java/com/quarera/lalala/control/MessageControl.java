/*
 * Keeps a static list of listeners and at most one ContentObserver on the message table URI,
 * including its descendant URIs. The first registration creates the observer and registers it
 * through the application context. Removing the last listener unregisters it and clears the field.
 * On each change the observer counts the rows whose has_read is "0" and passes that one count to
 * every listener, on the main thread.
 */
package com.quarera.lalala.control;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.quarera.lalala.provider.Acg;

import java.util.ArrayList;

/**
 * 新消息通知: tells the registered listeners how many messages are unread whenever the local
 * messages table changes. The table is watched only while a listener is registered.
 */
public class MessageControl {

    public interface OnNewMessageListener {
        /**
         * Receives the unread total, not just the number of new messages; the value can be 0.
         */
        void onNewMessageReceive(int count);
    }

    /**
     * Listeners in registration order; null and duplicates are kept out.
     */
    private static final ArrayList<OnNewMessageListener> sListeners = new ArrayList<OnNewMessageListener>();
    /**
     * The application context of the first registering caller; a static field holding it does not
     * keep any one screen alive.
     */
    private static Context sContext;
    /**
     * Non-null only while the observer is registered; it is reset on the last removal, so a later
     * registration builds a fresh one.
     */
    private static MessageObserver sObserver;

    public static void registerMessageListener(Context context, OnNewMessageListener listener) {
        // Because duplicates are ignored, registering the same listener twice needs only one
        // unregister.
        if (listener == null || sListeners.contains(listener)) {
            return;
        }
        sListeners.add(listener);
        if (sObserver == null) {
            sContext = context.getApplicationContext();
            sObserver = new MessageObserver();
            sContext.getContentResolver().registerContentObserver(Acg.Message.CONTENT_URI, true, sObserver);
        }
    }

    /**
     * Removing a listener that was never added is harmless. The observer stays registered until
     * the list is empty.
     */
    public static void unRegisterMessageListener(Context context, OnNewMessageListener listener) {
        sListeners.remove(listener);
        if (sListeners.isEmpty() && sObserver != null) {
            sContext.getContentResolver().unregisterContentObserver(sObserver);
            sObserver = null;
        }
    }

    /**
     * The unread messages of the current account.
     */
    private static int countUnread(Context context) {
        int count = 0;
        // Only the _id column is requested, since just the row count matters.
        Cursor c = context.getContentResolver().query(Acg.Message.CONTENT_URI, new String[]{"_id"},
                "has_read=?", new String[]{"0"}, null);
        // A null cursor counts as 0 unread.
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        return count;
    }

    /**
     * Runs on the main thread, where the listeners' views live.
     */
    private static class MessageObserver extends ContentObserver {
        MessageObserver() {
            // Binding the handler to the main looper makes onChange, and therefore every listener
            // callback, run on the main thread.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            // An observer that was unregistered may still deliver a change that was already
            // queued; this identity check drops it.
            if (sObserver != this) {
                return;
            }
            int count = countUnread(sContext);
            // Iterating over a copy lets a listener unregister itself inside its callback without
            // breaking the loop.
            for (OnNewMessageListener listener : new ArrayList<OnNewMessageListener>(sListeners)) {
                listener.onNewMessageReceive(count);
            }
        }
    }
}
