// Stand-in for Play services Cast's framework.SessionProvider (served nowhere): extra session kinds.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
