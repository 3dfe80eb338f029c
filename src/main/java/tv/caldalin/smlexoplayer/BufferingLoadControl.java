package tv.caldalin.smlexoplayer;

import androidx.media3.exoplayer.n1_2;

import h1.s_2;

import i1.b_2;
import i1.h_2;

import l0.d_2;
import l0.q_2;

/**
 * Wraps a load control that is rebuilt on each setBufferProfile call; until the first call, every
 * method is a no-op returning null, false or the unset-time constant.
 */
class BufferingLoadControl implements q_2 {
    private int targetBufferBytes = -1;
    private d_2 loadControl;

    public BufferingLoadControl() {}

    @Override
    public void j() {
        if (loadControl != null) {
            loadControl.j();
        }
    }

    @Override
    public void d(n1_2[] renderers, e1.y_2 trackGroups, s_2[] trackSelections) {
        if (loadControl != null) {
            loadControl.d(renderers, trackGroups, trackSelections);
        }
    }

    @Override
    public void c() {
        if (loadControl != null) {
            loadControl.c();
        }
    }

    @Override
    public void b() {
        if (loadControl != null) {
            loadControl.b();
        }
    }

    /**
     * Null before any buffer profile is set; setBufferProfile reads this to carry the allocator
     * over.
     */
    @Override
    public b_2 i() {
        return loadControl != null ? loadControl.i() : null;
    }

    @Override
    public long k() {
        return loadControl != null ? loadControl.k() : -9223372036854775807L;
    }

    @Override
    public boolean e(long playbackPositionUs, float playbackSpeed, boolean rebuffering,
                     long targetLiveOffsetUs) {
        return loadControl != null && loadControl.e(playbackPositionUs, playbackSpeed, rebuffering, targetLiveOffsetUs);
    }

    @Override
    public boolean h(long bufferedDurationUs, long targetLiveOffsetUs, float playbackSpeed) {
        return loadControl != null && loadControl.h(bufferedDurationUs, targetLiveOffsetUs, playbackSpeed);
    }

    @Override
    public boolean a() {
        return loadControl != null && loadControl.a();
    }

    /**
     * Profile 3 uses 100 ms and profile 5 uses 300 ms for both thresholds; any other value keeps
     * 2500 ms and 5000 ms.
     */
    public void setBufferProfile(int bufferProfile) {
        int minBufferMs = 2500;
        int maxBufferMs = 5000;
        switch (bufferProfile) {
            case 3:
                minBufferMs = 100;
                maxBufferMs = 100;
                break;
            case 5:
                minBufferMs = 300;
                maxBufferMs = 300;
                break;
        }
        // Reuse the current allocator so buffered memory is kept across profile changes
        h_2 allocator = null;
        // The allocator is reused only when the current one is an h_2; otherwise null is passed to
        // the builder.
        b_2 loadControllerBuilder = loadControl != null ? loadControl.i() : null;
        if (loadControllerBuilder instanceof h_2) {
            allocator = (h_2) loadControllerBuilder;
        }
        // The builder reads targetBufferBytes now, so setTargetBufferBytes takes effect only at
        // the next setBufferProfile call.
        loadControl = new d_2.a_2()
                .b(allocator)
                .c(50000, 50000, minBufferMs, maxBufferMs)
                .d(targetBufferBytes)
                .a();
    }

    /**
     * Stored only; applied when setBufferProfile rebuilds the load control.
     */
    public void setTargetBufferBytes(int targetBufferBytes) {
        this.targetBufferBytes = targetBufferBytes;
    }

    /**
     * Calls c() on the wrapped control before dropping it; later calls do nothing until a profile
     * is set again.
     */
    public void release() {
        if (loadControl != null) {
            loadControl.c();
            loadControl = null;
        }
    }

}
