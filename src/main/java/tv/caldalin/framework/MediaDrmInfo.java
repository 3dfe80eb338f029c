/*
 * Probes the device's Widevine and PlayReady DRM support once, in the constructor, and keeps the
 * results in final fields read through getters. Each scheme is first checked with
 * MediaDrm.isCryptoSchemeSupported. A MediaDrm instance is then opened to read its "securityLevel"
 * property, plus the maximum HDCP level for Widevine, and closed in a finally block. An exception
 * leaves that scheme unavailable, and any string not yet read stays "None".
 */
package tv.caldalin.framework;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.text.TextUtils;

import androidx.media3.common.C;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MediaDrmInfo {

    private static final UUID widevineUuid = C.WIDEVINE_UUID;
    private static final UUID playreadyUuid = C.PLAYREADY_UUID;

    /**
     * Maps MediaDrm HDCP level constants to display strings. A level missing from this map gives
     * null, which the constructor reports as "None".
     */
    private static final Map<Integer, String> hdcpLevels = new HashMap<>();
    static {
        hdcpLevels.put(MediaDrm.HDCP_NO_DIGITAL_OUTPUT, "no digital output");
        hdcpLevels.put(MediaDrm.HDCP_NONE, "none");
        hdcpLevels.put(MediaDrm.HDCP_V1, "1.x");
        hdcpLevels.put(MediaDrm.HDCP_V2, "2.0");
        hdcpLevels.put(MediaDrm.HDCP_V2_1, "2.1");
        hdcpLevels.put(MediaDrm.HDCP_V2_2, "2.2");
        hdcpLevels.put(MediaDrm.HDCP_V2_3, "2.3");
        hdcpLevels.put(MediaDrm.HDCP_LEVEL_UNKNOWN, "unknown");
    }

    private final boolean widevineAvailable;
    private final String widevineDrmLevel;
    private final String hdcpVersion;

    private final boolean playreadyAvailable;
    private final String playreadyDrmLevel;

    public String getHdcpVersion() {
        return hdcpVersion;
    }

    public String getPlayreadyDrmLevel() {
        return playreadyDrmLevel;
    }

    public String getWidevineDrmLevel() {
        return widevineDrmLevel;
    }

    public boolean isPlayreadyDrmAvailable() {
        return playreadyAvailable;
    }

    public boolean isWidevineDrmAvailable() {
        return widevineAvailable;
    }

    /**
     * Results go into locals first so that each final field is assigned exactly once, after its
     * try block.
     */
    public MediaDrmInfo() {
        boolean widevineAvailable = false;
        String widevineDrmLevel = "None";
        String hdcpVersion = "None";
        if (MediaDrm.isCryptoSchemeSupported(widevineUuid)) {
            MediaDrm drm = null;
            try {
                drm = new MediaDrm(widevineUuid);

                String level = drm.getPropertyString("securityLevel");
                // An empty or null Widevine security level is reported as "L3".
                widevineDrmLevel = TextUtils.isEmpty(level) ? "L3" : level;

                // For example, getMaxHdcpLevel returning MediaDrm.HDCP_V2_2 gives "2.2".
                level = hdcpLevels.get(drm.getMaxHdcpLevel());
                hdcpVersion = TextUtils.isEmpty(level) ? "None" : level;

                // Set only after both properties are read. An exception on either read skips it,
                // but a level already read is kept.
                widevineAvailable = true;
            } catch (UnsupportedSchemeException | RuntimeException ignore) {

            } finally {
                if (drm != null) {
                    drm.close();
                }
            }
        }
        this.widevineAvailable = widevineAvailable;
        this.widevineDrmLevel = widevineDrmLevel;
        this.hdcpVersion = hdcpVersion;

        boolean playreadyAvailable = false;
        String playreadyDrmLevel = "None";
        if (MediaDrm.isCryptoSchemeSupported(playreadyUuid)) {
            MediaDrm drm = null;
            try {
                drm = new MediaDrm(playreadyUuid);

                String level = drm.getPropertyString("securityLevel");
                // Unlike Widevine, an empty PlayReady level falls back to "None", not "L3".
                playreadyDrmLevel = TextUtils.isEmpty(level) ? "None" : level;

                playreadyAvailable = true;
            } catch (UnsupportedSchemeException | RuntimeException ignore) {

            } finally {
                if (drm != null) {
                    drm.close();
                }
            }
        }
        this.playreadyAvailable = playreadyAvailable;
        this.playreadyDrmLevel = playreadyDrmLevel;
    }
}
