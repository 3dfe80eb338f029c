/*
 * Adapts the player's DrmCallback to Media3's MediaDrmCallback, passing provisioning and key
 * requests straight to the delegate. Any exception the delegate throws is rethrown as a
 * MediaDrmCallbackException with an empty Uri, no response headers and zero bytes loaded, keeping
 * the caught exception as its cause.
 */
package tv.caldalin.smlexoplayer;

import android.net.Uri;

import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

import com.google.common.collect.ImmutableMap;

import java.util.UUID;

final class DrmCallbackAdapter implements MediaDrmCallback {
    private final Player.DrmCallback delegate;

    DrmCallbackAdapter(Player.DrmCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        try {
            return delegate.executeProvisionRequest(uuid, request);
        } catch (Exception e) {
            // No request details are available here, so the data spec, Uri and headers are empty
            // and bytesLoaded is 0; only the cause carries the failure.
            throw new MediaDrmCallbackException(
                    new DataSpec.Builder().setUri(Uri.EMPTY).build(),
                    Uri.EMPTY,
                    ImmutableMap.of(),
                    0,
                    e);
        }
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        try {
            return delegate.executeKeyRequest(uuid, request);
        } catch (Exception e) {
            // Built the same way as the provisioning failure, so both paths report errors
            // identically.
            throw new MediaDrmCallbackException(
                    new DataSpec.Builder().setUri(Uri.EMPTY).build(),
                    Uri.EMPTY,
                    ImmutableMap.of(),
                    0,
                    e);
        }
    }
}
