/*
 * Presents one BandwidthMeter to the player, while the measuring is done by a
 * DefaultBandwidthMeter that startSession obtains from BandwidthMeterFactory for each media
 * request. Registered event listeners are recorded here so that every new session meter receives
 * them, and estimate queries return 0 until a session exists. Transfer callbacks go through a
 * thread-local captured in onTransferStart, so a transfer keeps reporting to the meter it started
 * on even if startSession swaps meters mid-transfer. Transfers that start before any session are
 * not measured.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.util.concurrent.CopyOnWriteArrayList;

final class ExoBandwidthMeter implements BandwidthMeter, TransferListener {

    private final BandwidthMeterFactory factory;
    /**
     * Handler and listener pairs in registration order, which startSession replays onto each
     * freshly created meter.
     */
    private final CopyOnWriteArrayList<Pair<Handler, BandwidthMeter.EventListener>> listeners;
    /**
     * Holds the meter that the current thread's running transfer started on. The byte,
     * initializing and end callbacks read it without taking the lock.
     */
    private final ThreadLocal<DefaultBandwidthMeter> threadSession;

    private DefaultBandwidthMeter bandwidthMeter; // remains null until a session is started

    public ExoBandwidthMeter(Context context, Handler eventHandler, BandwidthMeter.EventListener eventListener) {
        factory = new BandwidthMeterFactory(context, eventHandler, eventListener);
        listeners = new CopyOnWriteArrayList<>();
        threadSession = new ThreadLocal<>();
    }

    // bandwidth meter methods

    @Override
    synchronized public TransferListener getTransferListener() {
        return this;
    }

    @Override
    synchronized public long getBitrateEstimate() {
        DefaultBandwidthMeter meter = bandwidthMeter;
        return (meter != null) ? meter.getBitrateEstimate() : 0;
    }

    @Override
    synchronized public long getTimeToFirstByteEstimateUs() {
        DefaultBandwidthMeter meter = bandwidthMeter;
        return (meter != null) ? meter.getTimeToFirstByteEstimateUs() : 0;
    }

    @Override
    synchronized public void addEventListener(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
        // Removing first keeps at most one entry per listener instance, so adding the same
        // listener with a new handler replaces the old pair instead of registering it twice.
        removeEventListener(eventListener);
        listeners.add(Pair.create(eventHandler, eventListener));

        DefaultBandwidthMeter meter = bandwidthMeter;
        if (meter != null)
            meter.addEventListener(eventHandler, eventListener);
    }

    @Override
    synchronized public void removeEventListener(BandwidthMeter.EventListener eventListener) {
        removeListener(eventListener);

        DefaultBandwidthMeter meter = bandwidthMeter;
        if (meter != null)
            meter.removeEventListener(eventListener);
    }

    // transfer listener methods

    @Override
    synchronized public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        DefaultBandwidthMeter meterSession = bandwidthMeter;
        if (meterSession == null)
            return;

        // Pinning the meter to this thread makes the rest of this transfer's callbacks reach this
        // meter, even after startSession replaces bandwidthMeter.
        threadSession.set(meterSession);
        meterSession.onTransferStart(source, dataSpec, isNetwork);
    }

    @Override
    public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        DefaultBandwidthMeter threadMeter = threadSession.get();

        if (threadMeter != null)
            threadMeter.onBytesTransferred(source, dataSpec, isNetwork, bytesTransferred);
    }

    @Override
    public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        DefaultBandwidthMeter threadMeter = threadSession.get();

        if (threadMeter != null)
            threadMeter.onTransferInitializing(source, dataSpec, isNetwork);
    }

    @Override
    public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        DefaultBandwidthMeter threadMeter = threadSession.get();

        if (threadMeter != null)
            threadMeter.onTransferEnd(source, dataSpec, isNetwork);

        // Cleared even when no meter was pinned, so a later transfer on this thread that never
        // reached onTransferStart cannot report into an earlier session's meter.
        threadSession.remove();
    }

    ///////////////////////////

    synchronized public void startSession(Player.MediaRequest request) {
        // Replaces the session meter, and transfers already pinned through threadSession keep
        // reporting to the previous one. Every recorded listener is then attached to the new
        // meter.
        bandwidthMeter = factory.getBandwidthMeterForUrl(request.mediaId, request.initialBitrate);

        for (Pair<Handler, BandwidthMeter.EventListener> listener : listeners)
            bandwidthMeter.addEventListener(listener.first, listener.second);
    }

    synchronized public long getSessionValue() {
        DefaultBandwidthMeter meter = bandwidthMeter;
        return (meter != null) ? meter.getBitrateEstimate() : 0;
    }

    private void removeListener(BandwidthMeter.EventListener eventListener) {
        // Matches by identity and removes every matching pair. Iterating a CopyOnWriteArrayList
        // walks a snapshot, so removing inside the loop does not throw.
        for (Pair<Handler, BandwidthMeter.EventListener> event : listeners)
            if (event.second == eventListener)
                listeners.remove(event);
    }
}
