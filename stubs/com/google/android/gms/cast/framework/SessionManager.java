// Stand-in for Play services Cast's framework.SessionManager (served nowhere): no device until a session is started.
package com.google.android.gms.cast.framework;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();
    private final List<Class<?>> listenerClasses = new ArrayList<>();
    private CastSession currentSession;

    SessionManager() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.add((SessionManagerListener<Session>) listener);
        listenerClasses.add(sessionClass);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /** Connects to the stand-in receiver; a session already running is kept. */
    public void startSession(Intent intent) {
        if (currentSession != null) {
            return;
        }
        // The session exists at once and its callbacks run synchronously, with no chosen device;
        // in Play services they follow the route connection.
        CastSession session = new CastSession();
        String sessionId = UUID.randomUUID().toString();
        for (int i = 0; i < listeners.size(); i++) {
            if (listenerClasses.get(i).isInstance(session)) {
                listeners.get(i).onSessionStarting(session);
            }
        }
        currentSession = session;
        for (int i = 0; i < listeners.size(); i++) {
            if (listenerClasses.get(i).isInstance(session)) {
                listeners.get(i).onSessionStarted(session, sessionId);
            }
        }
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            if (listenerClasses.get(i).isInstance(session)) {
                listeners.get(i).onSessionEnding(session);
            }
        }
        currentSession = null;
        for (int i = 0; i < listeners.size(); i++) {
            if (listenerClasses.get(i).isInstance(session)) {
                // The error is always 0 here.
                listeners.get(i).onSessionEnded(session, 0);
            }
        }
        session.connected = false;
    }
}
