package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import i1.j_2;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards bandwidth queries and transfer events to a per-session meter that is replaced on each
 * startSession. Listeners added here are copied onto each new meter.
 */
final class ExoBandwidthMeter implements i1.e_2, i0.n_2 {

    private final BandwidthMeterFactory factory;
    private final CopyOnWriteArrayList<Pair<Handler, i1.e_2.a_2>> listeners;
    private final ThreadLocal<j_2> threadSession;

    private j_2 bandwidthMeter; // remains null until a session is started

    public ExoBandwidthMeter(Context context, Handler eventHandler, i1.e_2.a_2 eventListener) {
        factory = new BandwidthMeterFactory(context, eventHandler, eventListener);
        listeners = new CopyOnWriteArrayList<>();
        threadSession = new ThreadLocal<>();
    }

    // bandwidth meter methods

    @Override
    synchronized public i0.n_2 a() {
        return this;
    }

    @Override
    synchronized public long e() {
        j_2 meter = bandwidthMeter;
        // Returns 0 until a session is started.
        return (meter != null) ? meter.e() : 0;
    }

    @Override
    synchronized public long c() {
        j_2 meter = bandwidthMeter;
        return (meter != null) ? meter.c() : 0;
    }

    @Override
    public void d(Handler eventHandler, i1.e_2.a_2 eventListener) {
        // Removing first keeps one entry per listener, so adding the same listener twice does not
        // register it twice.
        f(eventListener);
        listeners.add(Pair.create(eventHandler, eventListener));

        j_2 meter = bandwidthMeter;
        if (meter != null)
            meter.d(eventHandler, eventListener);
    }

    @Override
    public void f(i1.e_2.a_2 eventListener) {
        removeEventListener(eventListener);

        j_2 meter = bandwidthMeter;
        if (meter != null)
            meter.f(eventListener);
    }

    // transfer listener methods

    @Override
    synchronized public void h(androidx.media3.datasource.a_2 dataSpec, i0.g_2 dataSource, boolean isNetwork) {
        j_2 meterSession = bandwidthMeter;
        if (meterSession == null)
            return;

        // The meter from transfer start is pinned to this thread, so a transfer started before a
        // session change keeps reporting to its original meter.
        threadSession.set(meterSession);
        meterSession.h(dataSpec, dataSource, isNetwork);
    }

    @Override
    public void b(androidx.media3.datasource.a_2 dataSpec, i0.g_2 dataSource, boolean isNetwork, int bytesTransferred) {
        j_2 threadMeter = threadSession.get();

        if (threadMeter != null)
            threadMeter.b(dataSpec, dataSource, isNetwork, bytesTransferred);
    }

    @Override
    public void i(androidx.media3.datasource.a_2 dataSpec, i0.g_2 dataSource, boolean isNetwork) {
        j_2 threadMeter = threadSession.get();

        if (threadMeter != null)
            threadMeter.i(dataSpec, dataSource, isNetwork);
    }

    @Override
    public void g(androidx.media3.datasource.a_2 dataSpec, i0.g_2 dataSource, boolean isNetwork) {
        j_2 threadMeter = threadSession.get();

        if (threadMeter != null)
            threadMeter.g(dataSpec, dataSource, isNetwork);

        // Cleared at transfer end so the thread does not keep an old meter.
        threadSession.remove();
    }

    ///////////////////////////

    synchronized public void startSession(Player.MediaRequest request) {
        // Replaces any earlier meter; listeners are registered again on the new one.
        bandwidthMeter = factory.create(request.mediaId, request.lastModifiedMs);

        for (Pair<Handler, i1.e_2.a_2> listener : listeners)
            bandwidthMeter.d(listener.first, listener.second);
    }

    synchronized public long getSessionValue() {
        j_2 meter = bandwidthMeter;
        return (meter != null) ? meter.l() : 0;
    }

    private void removeEventListener(i1.e_2.a_2 eventListener) {
        // Removing inside the loop works because CopyOnWriteArrayList iterates over a snapshot.
        for (Pair<Handler, i1.e_2.a_2> event : listeners)
            if (event.second == eventListener)
                listeners.remove(event);
    }
}
