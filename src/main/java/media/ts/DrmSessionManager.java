package media.ts;

import androidx.annotation.Nullable;
import androidx.media3.common.DrmInitData;

/** Hands the DRM init data of the stream being played to the track outputs of a TS extractor. */
public interface DrmSessionManager {

  /** Adds a listener that is called with the DRM init data whenever it becomes known or changes. */
  void addDrmInitDataListener(DrmInitDataListener listener);

  /** Receives the DRM init data. */
  interface DrmInitDataListener {

    /**
     * May be called with null as well as with new data, so a listener has to accept both.
     */
    void onDrmInitData(@Nullable DrmInitData drmInitData);
  }
}
