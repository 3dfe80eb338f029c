/*
 * Hands out DefaultBandwidthMeter instances per key built from the URI scheme, host and a path
 * category, caches up to five of them in memory, and stores each key's latest bitrate estimate in
 * shared preferences. getBandwidthMeter derives the key. It either returns a cached meter or
 * builds a new one seeded with the stored or given estimate, and attaches a listener that sends
 * each sample through onBandwidthSample to recordSample. Each sample updates both the stored
 * estimate and the key's last-used time, and trimMeters reads that time to decide which meters to
 * drop.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Creates DefaultBandwidthMeter bandwidth meters keyed by host and path category.
 * The last bitrate estimate of each key is kept in shared preferences and used
 * as the initial value for new meters.
 */
class BandwidthMeterFactory {
    private final Context context;

    private final SharedPreferences prefs;
    private final Handler handler;
    private final BandwidthMeter.EventListener listener;
    private final Map<String, DefaultBandwidthMeter> meters;
    private final Map<String, Long> lastUsedTimes;

    public BandwidthMeterFactory(Context context, Handler handler, BandwidthMeter.EventListener listener) {
        this.context = context;
        meters = new HashMap<>();
        lastUsedTimes = new HashMap<>();
        prefs = context.getSharedPreferences("smlexoplayer_bandwidth_values", Context.MODE_PRIVATE);
        this.handler = handler;
        this.listener = listener;
    }

    private void saveBitrate(String host, long bitrate) {
        // The stored key gets a "host_" prefix even when the meter key came from a scheme, so the
        // key "file" is stored as "host_file".
        prefs.edit().putLong("host_" + host, bitrate).apply();
    }

    private long getSavedBitrate(String host) {
        return prefs.getLong("host_" + host, 0L);
    }

    private static final List<Pair<Pattern, String>> categoryPatterns;
    private String categoryFor(String path) {
        // Patterns are tried in list order and the first match wins: the path "/vod/a" gives
        // "vod", while "/live/vod/" matches neither anchored pattern and gives "general".
        for (Pair<Pattern, String> pair : categoryPatterns) {
            if (pair.first.matcher(path).find())
                return pair.second;
        }
        return "general";
    }

    static {
        List<Pair<Pattern, String>> categories = new ArrayList<>();
        categories.add(new Pair<>(Pattern.compile("^/vod/"), "vod"));
        categories.add(new Pair<>(Pattern.compile("^/tstv/"), "tstv"));
        categoryPatterns = Collections.unmodifiableList(categories);
    }

    // keeps only the five most recently used meters
    private void trimMeters() {
        if (meters.size() <= 5)
            return;
        Set<String> keys = meters.keySet();
        String[] sorted = new String[keys.size()];
        keys.toArray(sorted);
        BandwidthMeterFactory self = this;
        // Reversing the comparator puts the newest time first and keys without a time last, so
        // entries from index 5 onward are the oldest or untimed keys.
        Arrays.sort(sorted, Collections.reverseOrder((k1, k2) -> self.compareLastUsed(k1, k2)));
        for (int i = 5; i < sorted.length; i++) {
            String key = sorted[i];
            meters.remove(key);
            lastUsedTimes.remove(key);
        }
    }

    private int compareLastUsed(String k1, String k2) {
        Long t1 = lastUsedTimes.get(k1);
        Long t2 = lastUsedTimes.get(k2);
        if (t1 == null && t2 == null)
            return 0;
        if (t1 == null)
            return -1;
        if (t2 == null)
            return 1;
        return t1.compareTo(t2);
    }

    private void onBandwidthSample(String host, int porptionsCount, long totalBytes, long totalTimeMs) {
        // The listener lambda passes elapsedMs, bytesTransferred and bitrateEstimate in that
        // order, so porptionsCount holds the elapsed time and totalTimeMs holds the bitrate
        // estimate.
        recordSample(host, porptionsCount, totalBytes, totalTimeMs);
    }

    private void recordSample(String host, int porptionsCount, long totalBytes, long totalTimeMs) {
        // Only a positive value is stored, and storing also refreshes the key's last-used time, so
        // a meter that keeps sampling stays out of trimMeters' removals.
        if (totalTimeMs > 0) {
            saveBitrate(host, totalTimeMs);
            lastUsedTimes.put(host, System.currentTimeMillis());
        }
    }
    public DefaultBandwidthMeter getBandwidthMeter(Uri uri, long initialBitrate) {
        String scheme = uri.getScheme();
        String bitrateKey;
        // For http and https URIs the key is the host plus the category, so host "h" with path
        // "/tstv/x" gives "h_tstv". Other schemes use the scheme alone, and every URI without a
        // scheme shares the key "general".
        if (scheme == null) scheme = "";
        if (scheme.startsWith("http")) {
            String host = uri.getHost();
            if (host == null)
                host = "";
            String path = uri.getPath();
            if (path == null)
                path = "";
            bitrateKey = host + "_" + categoryFor(path);
        } else {
            bitrateKey = scheme.isEmpty() ? "general" : scheme;
        }
        // -1 means reuse what is known. Any other value always builds a fresh meter, which
        // replaces the cached one for that key.
        if (initialBitrate == -1L && meters.containsKey(bitrateKey))
            return meters.get(bitrateKey);
        long savedBitrate = getSavedBitrate(bitrateKey);
        // With -1 and nothing stored, the seed is 0, and the check below then leaves the builder's
        // own default in place.
        if (initialBitrate == -1L)
            initialBitrate = savedBitrate;
        Log.i("BandwidthMeterFactory", "create new bandwidth meter for host "
                + bitrateKey + ". Last bitrate value: " + savedBitrate + ", initial bitrate value: " + initialBitrate);
        DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder(context);
        if (initialBitrate > 0)
            builder.setInitialBitrateEstimate(initialBitrate);
        DefaultBandwidthMeter bdm = builder.build();
        BandwidthMeterFactory self = this;
        String finalHost = bitrateKey;
        // The key is captured so that every sample from this meter is stored under the key it was
        // created for.
        bdm.addEventListener(handler, (elapsedMs, bytesTransferred, bitrateEstimate) -> self.onBandwidthSample(finalHost, elapsedMs, bytesTransferred, bitrateEstimate));
        if (listener != null) {
            bdm.addEventListener(handler, listener);
        }
        meters.put(bitrateKey, bdm);
        lastUsedTimes.put(bitrateKey, System.currentTimeMillis());
        trimMeters();
        return bdm;
    }

    public DefaultBandwidthMeter getBandwidthMeterForUrl(String url, long initialBitrate) {
        return getBandwidthMeter(Uri.parse(url), initialBitrate);
    }
}
