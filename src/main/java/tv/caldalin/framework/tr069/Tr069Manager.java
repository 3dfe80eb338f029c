/*
 * Java side of a native TR-069 bridge. Native code calls the @UsedByNative methods to read, set
 * and subscribe to parameters, and results return through NativeCallbacks into native methods
 * keyed by nativeContext. The constructor picks one backend: SmlBackend if its service resolves,
 * otherwise ZteBackend, otherwise none, in which case every request returns false. Subscriptions
 * are kept in a list guarded by the manager's lock, so they can be set before the backend connects
 * and are sent again on each onAvailable.
 */
package tv.caldalin.framework.tr069;

import android.content.Context;
import android.util.Log;

import dev.cobalt.util.UsedByNative;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@UsedByNative
public class Tr069Manager {
    /**
     * Pointer set by native code through setNativeContext and passed back unchanged in every
     * native callback; it is 0 until that happens.
     */
    private long nativeContext;
    private final Backend backend;
    /**
     * Paths from the last subscribeForParameterChanges call; each call replaces the whole list.
     */
    private final List<String> subscriptions;

    public Tr069Manager(Context context) {
        backend = createBackend(context);
        subscriptions = new ArrayList<>();
    }

    // Flattens the map into alternating key/value entries
    private static String[] toFlatArray(Map<String, String> data) {
        // A null map gives a null array; e.g. {a=1, b=2} becomes ["a","1","b","2"], in the map's
        // iteration order.
        if (data == null)
            return null;
        int i = 0;
        String[] vars = new String[data.size() * 2];
        for (Map.Entry<String, String> entry : data.entrySet()) {
            vars[i++] = entry.getKey();
            vars[i++] = entry.getValue();
        }
        return vars;
    }

    private Backend createBackend(Context context) {
        // Order matters: when both services resolve, only SmlBackend is used. Each backend starts
        // binding inside its constructor.
        if (SmlBackend.isServiceAvailable(context))
            return new SmlBackend(context, new NativeCallbacks());
        if (ZteBackend.isServiceAvailable(context))
            return new ZteBackend(context, new NativeCallbacks());
        return null;
    }

    // Builds a map from alternating key/value entries
    private static HashMap<String, String> toParameterMap(String[] vars) {
        if (vars == null)
            return null;
        // An odd trailing entry is dropped: ["a","1","b"] gives count 1 and the map {a=1}; a
        // repeated key keeps its last value.
        int count = vars.length / 2;
        HashMap<String, String> parameters = new HashMap<String, String>();
        for (int i = 0; i < count; i++) {
            String key = vars[i * 2];
            String value = vars[i * 2 + 1];
            parameters.put(key, value);
        }
        return parameters;
    }

    @UsedByNative
    private void setNativeContext(long ptr) {
        nativeContext = ptr;
    }

    @UsedByNative
    public String[] getOnChangeSubscriptions() {
        return subscriptions.toArray(new String[0]);
    }

    @UsedByNative
    public boolean getParameter(String path) {
        if (!isAvailable())
            return false;
        // False covers three cases: no backend, not connected, or a failed send; true only means
        // the request went out, and the value arrives later through onParameterValueRead.
        return backend.requestParameter(path);
    }

    @UsedByNative
    public boolean isAvailable() {
        return backend != null && backend.isConnected();
    }

    public boolean setParameterMap(String path, String object, Map<String, String> parameters) {
        if (!isAvailable())
            return false;
        return backend.setParameterValues(path, object, parameters);
    }

    @UsedByNative
    public boolean setParameter(String path, String object, String[] vars) {
        // Null vars becomes a null map, which the backend rejects, so the call returns false.
        return setParameterMap(path, object, toParameterMap(vars));
    }

    @UsedByNative
    public synchronized void subscribeForParameterChanges(String[] paths) {
        // With no backend the paths are not stored either.
        if (backend == null)
            return;
        // Cleared first, so null paths leave an empty list and onAvailable then resends nothing.
        subscriptions.clear();
        if (paths != null)
            subscriptions.addAll(Arrays.asList(paths));
        // otherwise subscriptions will be applied as soon as backend is connected
        if (backend.isConnected() && !backend.subscribe(subscriptions))
            Log.w("Tr069Manager", "Failed to subscribe for parameter changes");
    }

    private final class NativeCallbacks implements Listener {
        @Override
        public void onParameterSet(String path, boolean valid) {
            nativeOnParameterSet(nativeContext, path, valid);
        }

        @Override
        public void onAvailable() {
            // An empty list sends no subscribe call, so nothing is re-sent when nothing is stored.
            // The manager is locked, as subscribeForParameterChanges is, while the list is read.
            synchronized (Tr069Manager.this) {
                if (!subscriptions.isEmpty()) {
                    if (backend != null && !backend.subscribe(subscriptions))
                        Log.w("Tr069Manager", "Failed to subscribe for parameter changes");
                }
            }
            // Runs after the re-subscribe, so native code hears of availability only once the
            // stored paths have been sent.
            nativeOnAvailabilityChanged(nativeContext);
        }

        @Override
        public void onParameterValueReceived(String path, String value, Map<String, String> attributes) {
            // true marks a value pushed by the service; onParameterValueRead passes false for a
            // value answering a read.
            nativeOnParameterValue(nativeContext, true, path, value, toFlatArray(attributes));
        }

        @Override
        public void onParameterUpdateRequested(String path) {
            nativeOnParameterUpdateRequested(nativeContext, path);
        }

        @Override
        public void onParameterValueRead(String path, String value, Map<String, String> attributes) {
            nativeOnParameterValue(nativeContext, false, path, value, toFlatArray(attributes));
        }

        @Override
        public void onUnavailable() {
            // Same native call as onAvailable; native code must check isAvailable to tell a loss
            // from a gain.
            nativeOnAvailabilityChanged(nativeContext);
        }
    }

    private native void nativeOnParameterSet(long nativeContext, String path, boolean valid);

    private native void nativeOnParameterUpdateRequested(long nativeContext, String path);

    private native void nativeOnAvailabilityChanged(long nativeContext);

    private native void nativeOnParameterValue(long nativeContext, boolean setNotGet, String path, String value, String[] vars);

    interface Backend {
        boolean isConnected();

        boolean subscribe(List<String> paths);

        boolean requestParameter(String path);

        boolean setParameterValues(String path, String object, Map<String, String> parameters);
    }

    interface Listener {
        void onParameterSet(String path, boolean valid);

        void onAvailable();

        void onParameterValueReceived(String path, String value, Map<String, String> attributes);

        void onParameterUpdateRequested(String path);

        void onParameterValueRead(String path, String value, Map<String, String> attributes);

        void onUnavailable();
    }
}
