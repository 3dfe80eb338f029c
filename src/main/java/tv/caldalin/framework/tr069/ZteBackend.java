/*
 * Binds to a fixed TR-069 service component over AIDL and relays requests and callbacks between
 * that service and a Tr069Manager.Listener. connect() creates and binds a ServiceConnection. On
 * connection it wraps the binder and registers a ZteCallbacks stub, whose onCallbacksRegistered
 * supplies the cookie and reports onAvailable. Request methods require a live service and send the
 * cookie with every call. Binding state lives in the connection and service fields, which are
 * shared by the callbacks and the request methods; a disconnect retries after 10 seconds and a
 * failed bind after 60.
 */
package tv.caldalin.framework.tr069;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import ztetr069.ITr069Callbacks;
import ztetr069.ITr069Service;
import ztetr069.ParameterInfo;

import java.util.List;
import java.util.Map;

class ZteBackend implements Tr069Manager.Backend {
    private final Context context;
    /**
     * Takes the Looper of the constructing thread, which must have one; the 5, 10 and 60 second
     * tasks all run on it.
     */
    private final Handler handler;
    private final Tr069Manager.Listener callbacks;

    /**
     * Non-null from onServiceConnected until a disconnect or failed bind; it alone decides
     * isConnected.
     */
    private ITr069Service service;
    /**
     * Marks the live binding; it blocks repeated connect() calls and lets older ServiceConnection
     * instances recognise themselves as stale.
     */
    private ServiceConnection connection;
    /**
     * Assigned by the service through onCallbacksRegistered and sent as the first argument of
     * every request.
     */
    private int cookie;

    public ZteBackend(Context context, Tr069Manager.Listener listener) {
        this.context = context;
        callbacks = listener;
        handler = new Handler();
        connect();
    }

    private void connect() {
        // A retry that fires after the old binding has already come back finds this set and
        // returns.
        if (connection != null)
            return;
        connection = new ServiceConnection() {
            private static void reconnect(ZteBackend backend) {
                backend.connect();
            }
            private void unbindStale() {
                // Checked 5 seconds after a disconnect: if this binding reconnected meanwhile it
                // is kept; if the field is still null or holds a newer binding, this one is
                // unbound, with errors ignored.
                if (connection == null || connection != this) {
                    Log.v("ZteTr069Backend", "unbind old Tr069 service connection. It hasn't been restored");
                    try {
                        context.unbindService(this);
                    } catch (Exception _e) {
                    }
                }
            }
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // While the field is null, the old binding is still allowed to reattach itself.
                if (connection != null && connection != this)
                    return; // don't restore connection if we have a new one
                Log.d("ZteTr069Backend", "Connected to ZTE Tr069 service");
                connection = this;
                service = ITr069Service.Stub.asInterface(iBinder);
                try {
                    // A failed registration is ignored; service is set, but availability is
                    // reported only after onCallbacksRegistered.
                    service.registerCallbacks(new ZteCallbacks());
                } catch (RemoteException _e) {
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                if (connection != this)
                    return; // don't restore connection if it has been replaced by a new one
                Log.d("ZteTr069Backend", "Disconnected from ZTE Tr069 service");
                handler.postDelayed(() -> unbindStale(), 5000);
                service = null;
                connection = null;
                // Example: disconnect at t=0, stale check at 5 s, connect() at 10 s; a
                // reconnection of this binding at, say, 3 s restores the field, so both later
                // tasks leave it alone.
                handler.postDelayed(() -> reconnect(ZteBackend.this), 10000);
                // Called only after service is null, so isConnected already returns false inside
                // the listener.
                callbacks.onUnavailable();
            }
        };
        boolean bound = false;
        Log.d("ZteTr069Backend", "Start Tr069 service from the app");
        Intent cmd = new Intent();
        cmd.setComponent(new ComponentName("com.zte.netmanager", "com.zte.netmanager.Acsclient"));
        try {
            // An exception from bindService is logged and handled the same as a false result.
            bound = context.bindService(cmd, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } catch (Exception e) {
            Log.e("ZteTr069Backend", "Failed to bind to Tr069 service", e);
        }
        // On a failed bind, connection is unbound and cleared so that the delayed connect() is not
        // stopped by its own guard.
        if (!bound) {
            try {
                context.unbindService(connection);
            } catch (Exception _e) {
            }
            service = null;
            connection = null;
            // retry binding later
            handler.postDelayed(() -> connect(), 60000);
        }
    }

    /**
     * Resolves the service component through PackageManager without binding; a null or empty
     * result means unavailable.
     */
    public static boolean isServiceAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent cmd = new Intent();
        cmd.setComponent(new ComponentName("com.zte.netmanager", "com.zte.netmanager.Acsclient"));
        List<ResolveInfo> services = pm.queryIntentServices(cmd, PackageManager.MATCH_DEFAULT_ONLY);
        return services != null && !services.isEmpty();
    }

    @Override
    public boolean subscribe(List<String> subscriptions) {
        // Returns false without a service; a RemoteException is logged and gives false, so true
        // means only that the call was delivered.
        if (!isConnected())
            return false;
        try {
            service.subscribe(cookie, subscriptions);
            return true;
        } catch (RemoteException e) {
            Log.e("ZteTr069Backend", "Failed to subscribe for parameter changes", e);
        }
        return false;
    }

    @Override
    public boolean requestParameter(String path) {
        if (!isConnected())
            return false;
        try {
            service.requestParameter(cookie, path);
            return true;
        } catch (RemoteException e) {
            Log.e("ZteTr069Backend", "Failed to request parameter " + path, e);
        }
        return false;
    }

    @Override
    public boolean setParameterValues(String path, String object, Map<String, String> parameters) {
        if (!isConnected())
            return false;
        // Empty path, null object, or a null or empty attribute map returns false before a
        // ParameterInfo is built.
        if (TextUtils.isEmpty(path) || object == null || parameters == null || parameters.isEmpty())
            return false;
        ParameterInfo pi = new ParameterInfo();
        pi.path = path;
        pi.value = object;
        pi.attributes = parameters;
        try {
            service.setParameter(cookie, pi);
            return true;
        } catch (RemoteException e) {
            Log.e("ZteTr069Backend", "Failed to set parameter " + path, e);
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    /**
     * Callback stub given to the service; it forwards each event to the listener and ignores a
     * null ParameterInfo.
     */
    private final class ZteCallbacks extends ITr069Callbacks.Stub {

        public ZteCallbacks() {
        }

        @Override
        public void onParameterSet(String path, boolean valid) {
            callbacks.onParameterSet(path, valid);
        }

        @Override
        public void onParameterUpdateRequested(String path) {
            callbacks.onParameterUpdateRequested(path);
        }

        @Override
        public void onCallbacksRegistered(int c) {
            Log.i("ZteTr069Backend", "callbacks are registered. Cookie: " + c);
            // Set before onAvailable so that the listener's re-subscribe inside onAvailable uses
            // the new cookie.
            cookie = c;
            callbacks.onAvailable();
        }

        @Override
        public void onParameterValueReceived(ParameterInfo info) {
            if (info == null)
                return;
            callbacks.onParameterValueReceived(info.path, info.value, info.attributes);
        }

        @Override
        public void onParameterValueRead(ParameterInfo info) {
            if (info == null)
                return;
            callbacks.onParameterValueRead(info.path, info.value, info.attributes);
        }
    }
}
