/*
 * Broadcasts server start and stop codes to registered Android Handlers. Components register with
 * addHandler, and updateState posts each one a Message whose data bundle holds the code under
 * STATE_KEY.
 */
package org.xeustechnologies.android.kws;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Responsible to notify components about service life cycle events.
 */
public class StateManager {
    public static final String STATE_KEY = "MSG";
    public static final int SERVER_STARTED = 1;
    public static final int SERVER_STOPPED = 2;

    /**
     * Static, so registrations persist across all callers; addHandler prevents duplicates.
     */
    private static List<Handler> stateHandlers = new ArrayList<Handler>();
    private static StateManager manager = new StateManager();

    private StateManager() {

    }

    public static StateManager getInstance() {
        return manager;
    }

    public static void addHandler(Handler lh) {
        // contains uses equals, so adding the same handler twice still yields one message per
        // update.
        if (!stateHandlers.contains(lh)) {
            stateHandlers.add(lh);
        }
    }

    public static void removeHandler(Handler lh) {
        stateHandlers.remove(lh);
    }

    public void updateState(int code) {
        // Each handler gets its own Message and Bundle, since one Message cannot be queued to
        // several handlers; receivers read the code with getData().getInt(STATE_KEY).
        for (Handler lh : stateHandlers) {
            Message m = new Message();
            Bundle b = new Bundle();
            b.putInt(StateManager.STATE_KEY, code);
            m.setData(b);
            lh.sendMessage(m);
        }
    }
}
