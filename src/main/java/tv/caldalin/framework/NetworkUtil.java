/*
 * Tracks Wi-Fi and Ethernet through ConnectivityManager callbacks, reports each change to native
 * code, and looks up a local IP address for the active network or for a tracked transport by name.
 * registerNetworks creates one callback per transport and keeps it in a static list that the
 * name-based queries search. Each callback sends its new state along with the static native
 * pointer, so callbacks fired before setNativePointer pass 0. The address lookups need API 23 and
 * the ACCESS_NETWORK_STATE permission, and return null otherwise.
 */
package tv.caldalin.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

class NetworkUtil {

    // States: 0 - offline, 1 - available, 2 - losing, 3 - lost
    public static class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
        /**
         * A NetworkCapabilities TRANSPORT_* value, used by getAddressByName to pick a matching
         * network.
         */
        private final int transportType;
        private final String networkName;
        /**
         * Last state reported by the system. It is read by getNetworkState and starts at 0,
         * offline.
         */
        private int state;

        private NetworkStateCallback(int type, String name) {
            transportType = type;
            networkName = name;
            state = 0;
        }

        @Override
        public void onAvailable(Network network) {
            state = 1;
            // Only onLosing passes a nonzero delay. The other transitions send 0.
            nativeOnNetStateChanged(nativePointer, networkName, state, 0);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            state = 2;
            // Passes maxMsToLive through as the delay argument of the native callback.
            nativeOnNetStateChanged(nativePointer, networkName, state, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            state = 3;
            nativeOnNetStateChanged(nativePointer, networkName, state, 0);
        }

        @Override
        public void onUnavailable() {
            // Resets to offline, the same code a fresh callback starts with.
            state = 0;
            nativeOnNetStateChanged(nativePointer, networkName, state, 0);
        }
    }

    /**
     * Read by every callback at the moment it fires. It stays 0 until setNativePointer runs.
     */
    private static long nativePointer;

    /**
     * Grows by one entry per registerNetwork call and is never pruned. Calling registerNetworks
     * twice duplicates names, and the lookups use the first match.
     */
    private static ArrayList<NetworkStateCallback> callbacks = new ArrayList<>();

    public static String getActiveAddress(Context context, boolean preferIpv6) {
        String address = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

            if (result == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    // The active network can be null when there is no default network.
                    // getNetworkAddress then returns null.
                    Network network = cm.getActiveNetwork();
                    address = getNetworkAddress(network, cm, preferIpv6);
                }
            }
        }

        return address;
    }

    public static String getAddressByName(String networkName, Context context, boolean preferIpv6) {
        String address = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

            if (result == PackageManager.PERMISSION_GRANTED) {
                for (NetworkStateCallback callback : callbacks) {
                    // The name comparison is case-sensitive and must match a name passed to
                    // registerNetwork.
                    if (callback.networkName.equals(networkName)) {
                        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm != null) {
                            Network[] networks = cm.getAllNetworks();
                            for (Network network : networks) {
                                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                                if (capabilities != null && capabilities.hasTransport(callback.transportType)) {
                                    // The first network that has the transport decides the result,
                                    // even when it has no usable address. Later networks are not
                                    // tried.
                                    return getNetworkAddress(network, cm, preferIpv6);
                                }
                            }
                        }
                    }
                }
            }
        }

        return address;
    }

    private static String getNetworkAddress(Network network, ConnectivityManager cm, boolean preferIpv6) {
        String address = null;

        if (cm != null && network != null) {
            LinkProperties lps = cm.getLinkProperties(network);
            if (lps != null) {
                for (LinkAddress link_address : lps.getLinkAddresses()) {
                    if (link_address == null)
                        continue;

                    InetAddress inet = link_address.getAddress();
                    if (inet == null)
                        continue;

                    String localAddress = inet.getHostAddress();
                    if (localAddress == null)
                        continue;

                    // Any address whose text form has no colon counts as IPv4.
                    boolean isIpv4 = localAddress.indexOf(':') < 0;
                    if (preferIpv6) {
                        if (isIpv4)
                            continue;

                        // Strip the scope id
                        int percent = localAddress.indexOf('%');
                        // Drops the scope suffix and lowercases, so "FE80::1%wlan0" becomes
                        // "fe80::1".
                        address = percent < 0
                                ? localAddress.toLowerCase()
                                : localAddress.substring(0, percent).toLowerCase();
                        // The first IPv6 address wins. With preferIpv6 set, IPv4 addresses are
                        // never returned, even when no IPv6 address exists.
                        break;
                    }

                    // Without the preference, IPv6 entries fall through and the first IPv4 address
                    // wins. The result is null when there is none.
                    if (isIpv4) {
                        address = localAddress;
                        break;
                    }
                }
            }
        }

        return address;
    }

    public static List<String> getNetworkNames() {
        List<String> names = new ArrayList<>();
        for (NetworkStateCallback callback : callbacks) {
            names.add(callback.networkName);
        }

        return names;
    }

    public static int getNetworkState(String networkName) {
        // An unknown name reports 0, the same as offline.
        int state = 0;
        for (NetworkStateCallback callback : callbacks) {
            if (callback.networkName.equals(networkName)) {
                state = callback.state;
                break;
            }
        }

        return state;
    }

    public static void registerNetworks(Context context) {
        registerNetwork(context, NetworkCapabilities.TRANSPORT_WIFI, "WIFI");
        registerNetwork(context, NetworkCapabilities.TRANSPORT_ETHERNET, "ETHERNET");
    }

    private static void registerNetwork(Context context, int type, String name) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkStateCallback callback = new NetworkStateCallback(type, name);
        // The callback is listed even when ConnectivityManager is missing. Its name then shows in
        // getNetworkNames while its state stays 0.
        callbacks.add(callback);
        builder.addTransportType(type);
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            cm.registerNetworkCallback(builder.build(), callback);
        }
    }

    public static void setNativePointer(long pointer) {
        nativePointer = pointer;
    }

    private static native void nativeOnNetStateChanged(long pointer, String network, int state, int delay);

}
