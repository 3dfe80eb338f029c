// Stand-in for Play services Cast's framework.Session (served nowhere): a connection to a receiver.
package com.google.android.gms.cast.framework;

public abstract class Session {
    boolean connected = true;

    public boolean isConnected() {
        return connected;
    }
}
