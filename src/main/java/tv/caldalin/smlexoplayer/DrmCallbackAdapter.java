package tv.caldalin.smlexoplayer;

import android.net.Uri;

import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import b5.x_2;

import java.util.UUID;

/**
 * Adapts Player.DrmCallback to the media3 DRM callback by wrapping any exception in
 * MediaDrmCallbackException.
 */
final class DrmCallbackAdapter implements androidx.media3.exoplayer.drm.p_2 {
    private final Player.DrmCallback delegate;

    DrmCallbackAdapter(Player.DrmCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[] a(UUID uuid, androidx.media3.exoplayer.drm.m_2.d_2 request) throws MediaDrmCallbackException {
        try {
            return delegate.executeKeyRequest(uuid, request);
        } catch (Exception e) {
            // No real request details exist here, so an empty URI, empty headers and zero bytes
            // loaded are reported; the original exception is kept as the cause.
            throw new MediaDrmCallbackException(
                    new i0.g_2.b_2().i(Uri.EMPTY).a(),
                    Uri.EMPTY,
                    x_2.j(),
                    0,
                    e);
        }
    }

    @Override
    public byte[] b(UUID uuid, androidx.media3.exoplayer.drm.m_2.a_2 request) throws MediaDrmCallbackException {
        try {
            return delegate.executeProvisionRequest(uuid, request);
        } catch (Exception e) {
            throw new MediaDrmCallbackException(
                    new i0.g_2.b_2().i(Uri.EMPTY).a(),
                    Uri.EMPTY,
                    x_2.j(),
                    0,
                    e);
        }
    }
}
