/*
 * Builds a media source for a player request. It turns the request into a MediaItem with DRM,
 * subtitle, live-speed and offline settings, picks a DASH, SmoothStreaming, HLS, UDP, progressive
 * or RTSP factory by an integer type, and merges side-loaded subtitles onto the result. Network
 * reads go through a read-only view of the download cache and are throttled for some requests. A
 * DRM session manager is built lazily through the factory's provider and kept between calls, so a
 * later request with a compatible DRM setup reuses it; fields record what the last manager was
 * built from for that check. Preparing and releasing managers is handed to the executor set by
 * setDrmExecutor, and TS extractors learn the item's DRM scheme through registered listeners.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.dash.manifest.Descriptor;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;

import app.playback.LiveOffsetSource;
import app.playback.WindowPauseLiveSource;

import com.google.common.primitives.Ints;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.caldalin.smlexoplayer.source.ThreadedUdpDataSource;

import time.Clock;

/**
 * Callers register here to learn the DRM init data of the item being built; listeners are kept
 * until the next createMediaSource call.
 */
@SuppressWarnings("deprecation")
final class MediaSourceBuilder implements media.ts.DrmSessionManager {

    private final Context context;
    private final String userAgent;
    /**
     * Supplies the maximum bitrate that getSpeedLimit scales by the request's volume.
     */
    private final TracksAdapter bandwidthEstimator;
    /**
     * One error policy shared by every source this builder creates, subtitle sources included; its
     * live flag is reset on each new source and on release.
     */
    private final LiveLoadErrorPolicy controller;
    /**
     * Set only for time-shifted DASH and HLS sources, and read by getPlaybackPosition.
     */
    private PlaybackPositionTracker positionTracker;

    /**
     * The source from the type factory, before subtitles are merged in.
     */
    private MediaSource lastMediaSource;
    /**
     * This and the DRM fields below record what the current manager was built from, so
     * buildDrmSessionManager can decide whether to reuse it.
     */
    private MediaItem.DrmConfiguration drmConfiguration;
    private Player.DrmCallback drmOffline;
    private String mediaUserAgent;
    private Map<String, String> mediaHeaders;
    /**
     * Non-null only when the current manager uses an HTTP license callback, whose key request
     * headers can then be changed in place.
     */
    private HttpMediaDrmCallback drmCallback;
    private androidx.media3.exoplayer.drm.DefaultDrmSessionManager drmSessionManager;
    private boolean forceL3;
    private DrmSessionManagerListener prepareListener;
    private DrmSessionManagerListener releaseListener;
    /**
     * Copy-on-write, so the loop in createDrmSessionManager can run while listeners are being
     * added.
     */
    private final List<DrmInitDataListener> drmInitDataListeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a listener added from another thread reads the value last published.
     */
    private volatile DrmInitData drmInitData;

    /**
     * Used only when force-l3 is requested; it lowers Widevine to L3 and leaves other schemes as
     * they are.
     */
    private static final ExoMediaDrm.Provider drmProvider = MediaSourceBuilder::createMediaDrm;

    public MediaSourceBuilder(Context context, String userAgent, TracksAdapter bandwidthEstimator) {
        this.context = context;
        // Created once here and reused for every source this builder makes.
        this.controller = new LiveLoadErrorPolicy();
        this.userAgent = userAgent;
        this.bandwidthEstimator = bandwidthEstimator;
    }

    private static DataSource selectDataSourceFactory(
            DataSource.Factory externalDataSourceFactory,
            DataSource.Factory localDataSourceFactory,
            int type) {
        // HLS asks for a data source per data type: key loads (the DRM type) use the external
        // factory when one is given, and all other loads, or every load when it is null, use the
        // cached media factory.
        return (type == C.DATA_TYPE_DRM && externalDataSourceFactory != null) ? externalDataSourceFactory.createDataSource() : localDataSourceFactory.createDataSource();
    }

    private DrmSessionManager createDrmSessionManager(Player.MediaRequest mediaRequest, MediaItem mediaItem) {
        // The TS extractors get the item's DRM scheme; the request holds no init data bytes.
        MediaItem.DrmConfiguration drm = Util.castNonNull(mediaItem.localConfiguration).drmConfiguration;
        // Only the scheme UUID is carried, with the MPEG-TS MIME type and no data; with no DRM
        // configuration the listeners receive null.
        drmInitData = drm == null ? null : new DrmInitData(new DrmInitData.SchemeData(drm.scheme, MimeTypes.VIDEO_MP2T, null));
        // Listeners are told before the manager is built or reused, so they get the scheme either
        // way.
        for (DrmInitDataListener listener : drmInitDataListeners) {
            listener.onDrmInitData(drmInitData);
        }
        return buildDrmSessionManager(mediaRequest, mediaItem);
    }

    /** Called by the TS extractors' track outputs, also after the init data is known. */
    @Override
    public void addDrmInitDataListener(DrmInitDataListener listener) {
        // The new listener is called at once with the current value, which is null until an item
        // with DRM has been built.
        drmInitDataListeners.add(listener);
        listener.onDrmInitData(drmInitData);
    }

    private static void prepareDrmSessionManager(DrmSessionManager drmSessionManager) {
        if (drmSessionManager != null) {
            // Binds the manager to the looper of the thread running this, which is the executor's
            // thread when called through prepareDrmSessionAsync.
            drmSessionManager.setPlayer(Looper.myLooper(), PlayerId.UNSET);
            drmSessionManager.prepare();
            if (SmlExoPlayerImpl.debugLogging) {
                Log.v("MediaSourceBuilder", "prepared drm session manager " + drmSessionManager);
            }
        }
    }

    private static void prepareDrmSessionAsync(DrmExecutor executor, DrmSessionManager drmSessionManager) {
        // Runs on whatever thread the executor chooses; nothing here waits for it to finish.
        executor.execute(() -> prepareDrmSessionManager(drmSessionManager));
    }

    private static void releaseDrmSessionManager(DrmSessionManager drmSessionManager) {
        if (drmSessionManager != null) {
            drmSessionManager.release();
            if (SmlExoPlayerImpl.debugLogging) {
                Log.v("MediaSourceBuilder", "released drm session manager " + drmSessionManager);
            }
        }
    }

    private static void releaseDrmSessionAsync(DrmExecutor executor, DrmSessionManager drmSessionManager) {
        executor.execute(() -> releaseDrmSessionManager(drmSessionManager));
    }

    private static ExoMediaDrm createMediaDrm(UUID uuid) {
        ExoMediaDrm mediaDrm = FrameworkMediaDrm.DEFAULT_PROVIDER.acquireExoMediaDrm(uuid);
        if (C.WIDEVINE_UUID.equals(uuid)) {
            Log.i("MediaSourceBuilder", "Force initialize MediaDrm as L3!");
            // Set on the new instance before the session manager opens any session with it.
            mediaDrm.setPropertyString("securityLevel", "L3");
        }

        return mediaDrm;
    }

    private MediaSource mergeSubtitles(
            MediaItem mediaItem,
            MediaSource mediaSource,
            DataSource.Factory dataSourceFactory,
            LoadErrorHandlingPolicy loadErrorHandlingPolicy) {

        List<MediaItem.SubtitleConfiguration> subtitleConfigurations = Util.castNonNull(mediaItem.localConfiguration).subtitleConfigurations;
        // With no side-loaded subtitles the source is returned as is, without a merging wrapper.
        if (subtitleConfigurations.isEmpty()) {
            return mediaSource;
        }

        // Slot 0 holds the main source and slot i+1 the i-th subtitle; two subtitles, for example,
        // give an array of three.
        MediaSource[] mediaSources = new MediaSource[1 + subtitleConfigurations.size()];
        mediaSources[0] = mediaSource;
        SingleSampleMediaSource.Factory singleSampleMediaSourceFactory = new SingleSampleMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        for (int i = 0; i < subtitleConfigurations.size(); i++) {
            // Each subtitle loads as a single sample of unknown duration, through the same data
            // source factory and error policy as the media.
            mediaSources[i + 1] = singleSampleMediaSourceFactory.createMediaSource(subtitleConfigurations.get(i), C.TIME_UNSET);
        }
        return new MergingMediaSource(mediaSources);
    }

    private DrmSessionManager buildDrmSessionManager(Player.MediaRequest mediaRequest, MediaItem mediaItem) {
        MediaItem.DrmConfiguration drmConfiguration = Util.castNonNull(mediaItem.localConfiguration).drmConfiguration;
        // No DRM configuration, or an SDK below 18, gives the shared DRM_UNSUPPORTED manager and
        // leaves the stored manager and fields untouched.
        if (drmConfiguration == null || Util.SDK_INT < 18) {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }

        boolean isForceL3 = isForceL3(mediaRequest);
        // Reuse is only considered when the request has enabledDefault set and a manager already
        // exists; otherwise a new one is built.
        if (mediaRequest.enabledDefault && drmSessionManager != null) {
            boolean isDrmConfigurationEqual = Util.areEqual(drmConfiguration, this.drmConfiguration);
            // Copies the license URI, its force flag and headers from the new configuration into
            // the old one, so only the scheme and other session settings decide; two Widevine
            // configurations that differ only in license headers count as equal here.
            boolean isDrmConfigurationEqualIgnoringLicense = isDrmConfigurationEqual
                    || Util.areEqual(drmConfiguration, this.drmConfiguration.buildUpon()
                    .setLicenseUri(drmConfiguration.licenseUri)
                    .setForceDefaultLicenseUri(drmConfiguration.forceDefaultLicenseUri)
                    .setLicenseRequestHeaders(drmConfiguration.licenseRequestHeaders)
                    .build()
            );
            boolean isLicenseRequestHeadersEqual = isDrmConfigurationEqual ||
                    Util.areEqual(drmConfiguration.licenseRequestHeaders, this.drmConfiguration.licenseRequestHeaders);
            // HTTP callback parameters also count as changed when the user agent or request headers
            // differ, because both are used to build the callback's HTTP data source.
            boolean isHttpDrmCallbackParamsEqual = (isDrmConfigurationEqual
                    || (Util.areEqual(drmConfiguration.licenseUri, this.drmConfiguration.licenseUri)
                    && drmConfiguration.forceDefaultLicenseUri == this.drmConfiguration.forceDefaultLicenseUri))
                    && Util.areEqual(mediaRequest.userAgent, mediaUserAgent)
                    && Util.areEqual(mediaRequest.requestHeaders, mediaHeaders);

            // The core match also needs the same force-l3 choice, since that choice picks the
            // ExoMediaDrm provider.
            boolean isDrmCoreConfigurationEquals = isDrmConfigurationEqualIgnoringLicense
                    && (isForceL3 == forceL3);
            if (SmlExoPlayerImpl.debugLogging) {
                Log.v("MediaSourceBuilder", "buildDrmSessionManager: drmConfigurationEqual=" + isDrmConfigurationEqual
                        + " drmCoreConfigurationEqual=" + isDrmCoreConfigurationEquals
                        + " licenseRequestHeadersEqual=" + isLicenseRequestHeadersEqual
                        + " httpDrmCallbackParamsEqual=" + isHttpDrmCallbackParamsEqual);
            }

            if (isDrmCoreConfigurationEquals) {
                // A request with its own callback reuses the manager only when it is the very same
                // callback object as before; any other callback falls through to a rebuild.
                if (mediaRequest.drmCallback != null) {
                    if (mediaRequest.drmCallback == drmOffline) {
                        return drmSessionManager;
                    }
                } else if (isHttpDrmCallbackParamsEqual && drmCallback != null) {
                    // Changed license headers are swapped in on the existing callback, clearing
                    // all old ones first so none linger.
                    if (!isLicenseRequestHeadersEqual) {
                        drmCallback.clearAllKeyRequestProperties();
                        for (Map.Entry<String, String> entry : drmConfiguration.licenseRequestHeaders.entrySet()) {
                            drmCallback.setKeyRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    return drmSessionManager;
                }
            }
        }

        // The replaced manager goes to the release listener; with no executor set it is simply
        // dropped.
        if (releaseListener != null && drmSessionManager != null) {
            releaseListener.onDrmSessionManagerChanged(drmSessionManager);
        }

        MediaDrmCallback drmCallback;
        // A request callback is wrapped in DrmCallbackAdapter, and the stored HTTP callback is
        // cleared so a later request cannot edit headers on it.
        if (mediaRequest.drmCallback != null) {
            drmCallback = new DrmCallbackAdapter(mediaRequest.drmCallback);
            this.drmCallback = null;
        } else {
            // License requests use the request's user agent and headers with no transfer listener;
            // a null license URI is passed on as null.
            HttpMediaDrmCallback httpCallback =
                    new HttpMediaDrmCallback(drmConfiguration.licenseUri != null ? drmConfiguration.licenseUri.toString() : null,
                            drmConfiguration.forceDefaultLicenseUri,
                            createHttpDataSourceFactory(mediaRequest, null));
            for (Map.Entry<String, String> entry : drmConfiguration.licenseRequestHeaders.entrySet()) {
                httpCallback.setKeyRequestProperty(entry.getKey(), entry.getValue());
            }
            drmCallback = httpCallback;
            this.drmCallback = httpCallback;
        }

        // The L3-forcing provider is used when force-l3 is set, other settings copy the item's DRM
        // configuration, and the keepalive is 5 * 60 * 1000 = 300000 ms, five minutes.
        DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(drmConfiguration.scheme, isForceL3 ? drmProvider : FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(drmConfiguration.multiSession)
                .setPlayClearSamplesWithoutKeys(drmConfiguration.playClearContentWithoutKey)
                .setUseDrmSessionsForClearContent(Ints.toArray(drmConfiguration.forcedSessionTrackTypes))
                .setSessionKeepaliveMs(5 * 60 * 1000)
                .build(drmCallback);
        // A key set id, present when an offline download stored one, makes playback use that
        // stored license.
        drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drmConfiguration.getKeySetId());

        // Recorded only here, after a new manager is built, for the next reuse check.
        this.drmSessionManager = drmSessionManager;
        this.drmConfiguration = drmConfiguration;
        this.drmOffline = mediaRequest.drmCallback;
        this.mediaUserAgent = mediaRequest.userAgent;
        this.mediaHeaders = mediaRequest.requestHeaders;
        this.forceL3 = isForceL3;

        if (SmlExoPlayerImpl.debugLogging) {
            Log.v("MediaSourceBuilder", "create a new DrmSessionManager");
        }
        // Preparation happens through the executor; without one the manager is returned
        // unprepared.
        if (prepareListener != null) {
            prepareListener.onDrmSessionManagerChanged(drmSessionManager);
        } else {
            Log.w("MediaSourceBuilder", "Unable to prepare new DrmSessionManager, no playback context");
        }

        return drmSessionManager;
    }

    /**
     * Builds an item with no prior DRM configuration, no offline data and no source; a seeking
     * request without a DRM type gets the default Widevine configuration.
     */
    public static MediaItem buildMediaItem(Player.MediaRequest mediaRequest) {
        MediaItem.Builder mediaItem = new MediaItem.Builder()
                .setUri(mediaRequest.mediaId);
        applyDrmConfiguration(mediaItem, mediaRequest, null);
        applySubtitles(mediaItem, mediaRequest);
        applyPlaybackParameters(mediaItem, mediaRequest);

        return mediaItem.build();
    }

    private static void applyOfflineConfiguration(MediaItem.Builder builder, Player.MediaRequest request) {
        // Only a request naming an offline id known to the download manager is changed; any
        // missing link leaves the builder as it was.
        if (TextUtils.isEmpty(request.offlineId)) {
            return;
        }
        OfflineMediaManager offlineManager = OfflineMediaManager.getInstance();
        if (offlineManager == null) {
            return;
        }
        DownloadRequest download = offlineManager.getDownloadManager().getDownloadRequest(request.offlineId);
        if (download == null) {
            return;
        }
        // The item then plays the downloaded content, with id, URI, cache key, MIME type and
        // stream keys all taken from the download request.
        builder.setMediaId(download.id);
        builder.setUri(download.uri);
        builder.setCustomCacheKey(download.customCacheKey);
        builder.setMimeType(download.mimeType);
        builder.setStreamKeys(download.streamKeys);
        // The stored key set id is added only to a DRM configuration already on the builder, so
        // this must run after applyDrmConfiguration; build() is called here just to read that
        // configuration.
        if (download.keySetId != null) {
            MediaItem.DrmConfiguration drmConfig = Util.castNonNull(builder.build().localConfiguration).drmConfiguration;
            if (drmConfig != null) {
                builder.setDrmConfiguration(
                    drmConfig.buildUpon()
                        .setKeySetId(download.keySetId)
                        .build()
                );
            }
        }
    }

    public static void applyDrmConfiguration(MediaItem.Builder mediaItem, Player.MediaRequest mediaRequest, MediaItem.DrmConfiguration media3DrmConfiguration) {
        // The DRM type comes from the 'type' extra parameter; missing extraParams count as no
        // type.
        String type = mediaRequest.extraParams != null ? mediaRequest.extraParams.get("type") : null;
        if (TextUtils.isEmpty(type)) {
            // Without a type only seeking requests get DRM: the passed configuration when
            // enabledDefault is set and it is non-null, otherwise a Widevine configuration with no
            // license URI that plays clear content and forces sessions for audio and video.
            if (mediaRequest.timing.seeking) {
                if (mediaRequest.enabledDefault && media3DrmConfiguration != null) {
                    mediaItem.setDrmConfiguration(media3DrmConfiguration);
                } else {
                    mediaItem.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                            .setPlayClearContentWithoutKey(true)
                            .setForceSessionsForAudioAndVideoTracks(true)
                            .build());
                }
            }
            return;
        }

        MediaItem.DrmConfiguration.Builder drmConfigurationBuilder;
        switch (type) {
            case "widevine":
                drmConfigurationBuilder = new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID);
                break;
            case "playready":
                drmConfigurationBuilder = new MediaItem.DrmConfiguration.Builder(C.PLAYREADY_UUID);
                break;
            // Any other type value, such as 'clearkey', leaves the item without DRM.
            default:
                return;
        }
        // A missing 'server-url' gives a null license URI; multi-session and
        // force-default-license-uri turn on by the key's presence alone, whatever its value.
        drmConfigurationBuilder.setLicenseUri(mediaRequest.extraParams.get("server-url"));
        drmConfigurationBuilder.setMultiSession(mediaRequest.extraParams.containsKey("multi-session"));
        drmConfigurationBuilder.setForceDefaultLicenseUri(mediaRequest.extraParams.containsKey("force-default-license-uri"));

        Map<String, String> drmHeaders = new HashMap<>();
        if (mediaRequest.extraParams.containsKey("request-headers-json")) {
            String jsonDrmHeaders = mediaRequest.extraParams.get("request-headers-json");
            PlayerUtil.parseHeadersJson(jsonDrmHeaders, drmHeaders);
        }
        // The token header is added after the JSON headers, so it replaces an X-UDRM-Token given
        // in the JSON.
        if (mediaRequest.extraParams.containsKey("token")) {
            drmHeaders.put("X-UDRM-Token", mediaRequest.extraParams.get("token"));
        }
        // Headers are set only when at least one exists.
        if (!drmHeaders.isEmpty()) {
            drmConfigurationBuilder.setLicenseRequestHeaders(drmHeaders);
        }

        // Seeking requests also get clear-content playback and forced sessions, as in the untyped
        // case.
        if (mediaRequest.timing.seeking) {
            drmConfigurationBuilder.setPlayClearContentWithoutKey(true);
            drmConfigurationBuilder.setForceSessionsForAudioAndVideoTracks(true);
        }

        mediaItem.setDrmConfiguration(drmConfigurationBuilder.build());
    }

    private static void applyPlaybackParameters(MediaItem.Builder builder, Player.MediaRequest request) {
        // The live configuration is only set when allowMetered is false; otherwise the item keeps
        // the default speed range.
        if (!request.allowMetered) {
            // Pin the playback speed to 1.0 through the live configuration.
            builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(1.0f)
                    .setMaxPlaybackSpeed(1.0f)
                    .build());
        }
    }

    private static void applySubtitles(MediaItem.Builder builder, Player.MediaRequest request) {
        // Each range header is read as a subtitle: name is the URI, value the MIME type and scheme
        // the language.
        if (request.ranges != null && !request.ranges.isEmpty()) {
            List<MediaItem.SubtitleConfiguration> subtitles = new ArrayList<>();
            for (Player.MediaRequest.Header subtitle : request.ranges) {
                // Entries without a URI or MIME type are logged and skipped; the language may be
                // empty.
                if (TextUtils.isEmpty(subtitle.name) || TextUtils.isEmpty(subtitle.value)) {
                    Log.w("MediaSourceBuilder", "Drop incorrect subtitle. " + "Uri: " + subtitle.name + " type:" + subtitle.value + "  lang: " + subtitle.scheme);
                    continue;
                }
                subtitles.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.name))
                        .setMimeType(subtitle.value)
                        .setLanguage(subtitle.scheme)
                        .build());
            }
            // If every entry was dropped, no subtitle list is set.
            if (!subtitles.isEmpty()) {
                builder.setSubtitleConfigurations(subtitles);
            }
        }
    }

    private static CacheDataSource.Factory createCacheFactory(
            DataSource.Factory upstreamFactory,
            Cache cache) {

        // A null write sink makes the cache read-only: data already in the download cache is
        // served from it, everything else comes from upstream without being stored, and cache
        // errors send reads upstream.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    private UdpDataSourceFactory createUdpDataSourceFactory(TransferListener listener) {
        return new UdpDataSourceFactory(listener);
    }

    private DataSource.Factory createDataSourceFactory(Player.MediaRequest mediaRequest, TransferListener listener) {
        // Throttling applies when either expiresMs or volume is positive; the rate supplier calls
        // createLimiter on demand, so it reads the bitrate estimate at that moment.
        if (mediaRequest.expiresMs > 0 || mediaRequest.volume > 0) {
            return new r7.ThrottledDataSource.Factory(new DefaultDataSource.Factory(context, createHttpDataSourceFactory(mediaRequest, null)))
                    .setTransferListener(listener)
                    .setBytesPerSecond(() -> createLimiter(mediaRequest));
        }

        return new DefaultDataSource.Factory(context, createHttpDataSourceFactory(mediaRequest, null))
                .setTransferListener(listener);
    }

    private long getSpeedLimit(Player.MediaRequest request) {
        // With a positive volume and a known maximum bitrate the limit is that bitrate times
        // volume, e.g. 4000000 * 0.5 = 2000000; otherwise expiresMs is the limit.
        if (request.volume > 0) {
            long bandwidthLimit = bandwidthEstimator.getMaxBitrate();
            if (bandwidthLimit > 0) {
                return (long) (bandwidthLimit * request.volume);
            }
        }
        return request.expiresMs;
    }

    private static boolean isForceL3(Player.MediaRequest request) {
        // True when extraParams holds a force-l3 key, whatever its value.
        return request.extraParams != null && request.extraParams.containsKey("force-l3");
    }

    private long createLimiter(Player.MediaRequest mediaRequest) {
        long limit = getSpeedLimit(mediaRequest);
        if (limit > 0) {
            // The limit is in bits per second: 2000000 gives 250000 bytes per second, logged as
            // 2000 kbit/s and 244 KiB/s.
            long bytesPerSecond = limit / 8;
            Log.i("MediaSourceBuilder", "Creating a limiter. " + "Download speed is limited to " + (limit / 1000) + " kbit/s (" + (bytesPerSecond / 1024) + " KiB/s)");
            return bytesPerSecond;
        } else {
            // A limit of zero or less yields -1.
            return -1L;
        }
    }

    public boolean isForceL3Changed(Player.MediaRequest mediaRequest) {
        // Compares with the force-l3 setting of the last manager built, which is false before any.
        return isForceL3(mediaRequest) != forceL3;
    }

    public void release() {
        // The DRM session manager and its listeners stay in place.
        controller.setLiveStream(false);
        positionTracker = null;
        lastMediaSource = null;
    }

    /**
     * A null executor releases the current manager right away through the old release listener and
     * forgets it. The prepare listener is dropped too, so managers built until the next executor
     * is set are not prepared.
     */
    public void setDrmExecutor(DrmExecutor executor) {
        // When one executor replaces another, the old release listener is dropped without
        // releasing the current manager.
        DrmSessionManagerListener newReleaseListener = null;
        prepareListener = null;
        if (executor != null) {
            prepareListener = manager -> prepareDrmSessionAsync(executor, manager);
            newReleaseListener = manager -> releaseDrmSessionAsync(executor, manager);
        } else if (releaseListener != null) {
            releaseListener.onDrmSessionManagerChanged(drmSessionManager);
            drmSessionManager = null;
        }
        releaseListener = newReleaseListener;
    }

    public DataSource.Factory createCachedDataSourceFactory(Player.MediaRequest request, TransferListener listener) {
        // Each call builds a new chain: optional throttling over the HTTP factory, wrapped in the
        // read-only download cache.
        return createCacheFactory(
                createDataSourceFactory(request, listener),
                PlayerUtil.getDownloadCache(context));
    }

    public HttpDataSource.Factory createHttpDataSourceFactory(Player.MediaRequest request, TransferListener listener) {
        // A non-empty request user agent is sent as the User-Agent. Only an empty one falls back to
        // the builder's user agent.
        String userAgent = request.userAgent;
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = this.userAgent;
        }
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory();
        httpDataSourceFactory.setUserAgent(userAgent);
        httpDataSourceFactory.setTransferListener(listener);
        // Request headers become default properties on every HTTP request made through this
        // factory.
        if (request.requestHeaders != null) {
            httpDataSourceFactory.setDefaultRequestProperties(request.requestHeaders);
        }
        return httpDataSourceFactory;
    }

    public MediaSource createMediaSource(Player.MediaRequest mediaRequest, int type, Clock clock, DataSource.Factory externalDataSourceFactory, TransferListener listener) {
        // Resets per-source state; listeners from the previous source's extractors are cleared so
        // they do not receive this item's DRM data.
        positionTracker = null;
        controller.setLiveStream(false);
        drmInitDataListeners.clear();

        boolean seekTimeShift = mediaRequest.enabled;
        long lastSeekPositionUs = mediaRequest.startTimeMs;
        // A negative start time other than the unset marker also turns time shift on; -30000 does,
        // while 0 does not.
        if (lastSeekPositionUs != C.TIME_UNSET && lastSeekPositionUs < 0L) {
            seekTimeShift = true;
        }
        // This factory serves media chunks and subtitles; DASH and SmoothStreaming manifests get a
        // second one without the transfer listener.
        DataSource.Factory mediaDataSourceFactory = createCachedDataSourceFactory(mediaRequest, listener);

        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                .setUri(mediaRequest.mediaId);
        // The current manager's DRM configuration is passed so that a seeking request without a
        // DRM type can keep it.
        applyDrmConfiguration(mediaItemBuilder, mediaRequest, drmConfiguration);
        applySubtitles(mediaItemBuilder, mediaRequest);
        applyPlaybackParameters(mediaItemBuilder, mediaRequest);
        // Offline setup runs last because it reads the DRM configuration set above.
        applyOfflineConfiguration(mediaItemBuilder, mediaRequest);
        MediaItem mediaItem = mediaItemBuilder.build();
        MediaSource.Factory mediaSourceFactory;
        switch (type) {
            case 0:
                DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        createCachedDataSourceFactory(mediaRequest, null)
                )
                        .setFallbackTargetLiveOffsetMs(20_000)
                        .setManifestParser(new ClosedCaptionManifestParser(mediaRequest.formats));
                if (mediaRequest.timing.dashSettings.accumulateDynamicManifest) {
                    // A duration of zero or less falls back to 2 * 60 * 60 * 1000 = 7200000 ms,
                    // two hours; the value is only logged.
                    long durationMs = mediaRequest.timing.dashSettings.accumulateDynamicManifestDurationMs <= 0 ? 2 * 60 * 60 * 1000 : mediaRequest.timing.dashSettings.accumulateDynamicManifestDurationMs;
                    // media3 1.8.0 cannot accumulate dynamic manifests: the window stays the manifest's own.
                    Log.w("MediaSourceBuilder", "DASH manifest accumulation not available: " + durationMs + " ms, threshold " + mediaRequest.timing.dashSettings.accumulateDynamicManifestThresholdUs + " us");
                }
                mediaSourceFactory = dashMediaSourceFactory;
                // Time shift wraps the DASH factory to target the request's offset and report
                // positions to a new tracker.
                if (seekTimeShift) {
                    positionTracker = new PlaybackPositionTracker();
                    mediaSourceFactory = new LiveOffsetSource.LiveOffsetSourceFactory(mediaSourceFactory)
                            .setClock(clock)
                            .setTargetLiveOffsetMs(mediaRequest.timing.offsetCorrectionMs)
                            .setListener(positionTracker);
                }
                break;
            case 1:
                mediaSourceFactory = new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        createCachedDataSourceFactory(mediaRequest, null)
                );
                break;
            case 2:
                // HLS gets a data source per load type instead of one factory, so key loads can
                // use the external factory.
                mediaSourceFactory = new HlsMediaSource.Factory(dataSourceType -> {
                        return selectDataSourceFactory(externalDataSourceFactory, mediaDataSourceFactory, dataSourceType);
                })
                        .setExtractorFactory(new ClosedCaptionHlsExtractorFactory(
                                new DefaultHlsExtractorFactory(0, false),
                                mediaRequest.formats
                        ));
                if (seekTimeShift) {
                    positionTracker = new PlaybackPositionTracker();
                    // A URI resolver for HLS time shift is set only when the request has a
                    // configStore.
                    mediaSourceFactory = new WindowPauseLiveSource.Factory(mediaSourceFactory)
                            .setClock(clock)
                            .setUrlCreator(mediaRequest.configStore != null ? new TimeShiftUriResolver(mediaRequest.configStore) : null)
                            .setPositionListener(positionTracker);
                }
                break;
            case 3:
                // UDP uses its own data sources with the transfer listener and no cache; the
                // default extractor is used only when no caption formats are given.
                mediaSourceFactory = new s7.UdpTsMediaSource.Factory(
                        createUdpDataSourceFactory(listener))
                        .setUseDefaultExtractor(mediaRequest.formats == null)
                        .setClosedCaptionFormats(mediaRequest.formats);
                break;
            case 4:
                // Progressive media uses the default extractors with the TS one replaced so it
                // carries the caption formats.
                mediaSourceFactory = new ProgressiveMediaSource.Factory(
                        mediaDataSourceFactory,
                        new FormatExtractorsFactory(mediaRequest.formats)
                );
                break;
            case 5:
                mediaSourceFactory = new RtspMediaSource.Factory()
                        .setForceUseRtpTcp(mediaRequest.timing.marker.forceUseRtpTcp);
                // A timeout is set only when positive; otherwise the factory keeps its default.
                if (mediaRequest.timing.marker.timeoutMs > 0) {
                    ((RtspMediaSource.Factory) mediaSourceFactory).setTimeoutMs(mediaRequest.timing.marker.timeoutMs);
                }
                break;
            default:
                // Any other type, such as 6, is rejected.
                throw new IllegalStateException("Unsupported type: " + type);
        }
        mediaSourceFactory.setLoadErrorHandlingPolicy(controller);
        // The provider runs per item, publishing the DRM scheme and then building or reusing a
        // manager.
        mediaSourceFactory.setDrmSessionManagerProvider(mediaItem2 -> createDrmSessionManager(mediaRequest, mediaItem2));
        lastMediaSource = mediaSourceFactory.createMediaSource(mediaItem);

        // Subtitle sources share the media factory and error policy; the merged source is returned
        // while lastMediaSource keeps the unmerged one.
        return mergeSubtitles(mediaItem, lastMediaSource, mediaDataSourceFactory, controller);
    }

    public long getPlaybackPosition() {
        // Gives the unset time value when no tracker exists, that is when time shift is off or
        // release has run.
        return positionTracker != null ? positionTracker.position : C.TIME_UNSET;
    }

    public LiveLoadErrorPolicy getController() {
        return controller;
    }

    public MediaSource getLastMediaSource() {
        return lastMediaSource;
    }

    // Inner Structures

    private static final class UdpDataSourceFactory implements DataSource.Factory {

        private final int bufferSize;
        private final int maxPacketCount;
        private final TransferListener transferListener;

        public UdpDataSourceFactory(TransferListener listener) {
            this.transferListener = listener;
            // 4194304 bytes is 4 MiB; both sizes are passed to each new UDP data source.
            bufferSize = 4194304;
            maxPacketCount = 4000;
        }

        @Override
        public DataSource createDataSource() {
            // Each call creates a separate data source with its own buffer.
            ThreadedUdpDataSource udpDataSource = new ThreadedUdpDataSource(bufferSize, maxPacketCount);
            udpDataSource.addTransferListener(transferListener);
            return udpDataSource;
        }
    }

    private static final class FormatExtractorsFactory implements ExtractorsFactory {

        private final List<Format> formats;

        public FormatExtractorsFactory(List<Format> formats) {
            this.formats = formats;
        }

        @Override
        public Extractor[] createExtractors() {
            // A new default set is built on every call, and only its TsExtractor entries are
            // swapped, so the other formats keep their usual extractors.
            Extractor[] extractors = new DefaultExtractorsFactory().createExtractors();
            List<Object> payloadReaders = Collections.emptyList();

            for (int i = 0; i < extractors.length; i++) {
                if (extractors[i] instanceof TsExtractor) {
                    // The replacement hands the request's caption formats to the payload reader
                    // factory, or an empty list when there are none.
                    extractors[i] = new TsExtractor(
                            1,
                            0,
                            new DefaultSubtitleParserFactory(),
                            new TimestampAdjuster(0L),
                            new DefaultTsPayloadReaderFactory(0, formats != null ? formats : Collections.emptyList()),
                            112800
                    );
                }
            }
            return extractors;
        }
    }

    private static final class PlaybackPositionTracker implements WindowPauseLiveSource.WindowPositionListener, LiveOffsetSource.LiveSourceListener {

        /**
         * Starts unset and holds the last position reported by either wrapped live source.
         */
        private long position = C.TIME_UNSET;

        @Override
        public void onPositionChanged(long position) {
            this.position = position;
        }
    }

    /**
     * Declares the request's closed-caption formats on each video adaptation set, as CEA-608/708
     * accessibility descriptors, so they are exposed as embedded text tracks.
     */
    private static final class ClosedCaptionManifestParser extends DashManifestParser {

        private final List<Format> formats;

        ClosedCaptionManifestParser(List<Format> formats) {
            this.formats = formats;
        }

        @Override
        protected AdaptationSet buildAdaptationSet(long id, int contentType, List<Representation> representations,
                List<Descriptor> accessibilityDescriptors, List<Descriptor> essentialProperties, List<Descriptor> supplementalProperties) {
            // Only video adaptation sets are changed, and only when caption formats are given.
            if (formats != null && !formats.isEmpty() && contentType == C.TRACK_TYPE_VIDEO) {
                StringBuilder cea608 = new StringBuilder();
                StringBuilder cea708 = new StringBuilder();
                for (Format format : formats) {
                    // A format without a language is tagged und.
                    String language = format.language != null ? format.language : "und";
                    if (MimeTypes.APPLICATION_CEA708.equals(format.sampleMimeType)) {
                        // CEA-708 formats become channel=lang:language entries, so channel 1 in
                        // eng gives 1=lang:eng; entries are joined with ';'.
                        cea708.append(cea708.length() > 0 ? ";" : "").append(format.accessibilityChannel).append("=lang:").append(language);
                    } else {
                        // Every other format is treated as CEA-608, so channel 1 in en gives
                        // CC1=en.
                        cea608.append(cea608.length() > 0 ? ";" : "").append("CC").append(format.accessibilityChannel).append('=').append(language);
                    }
                }
                // Copied before adding, so the list passed in stays as it was.
                accessibilityDescriptors = new ArrayList<>(accessibilityDescriptors);
                // A descriptor is added only for a caption kind that has entries.
                if (cea608.length() > 0) accessibilityDescriptors.add(new Descriptor("urn:scte:dash:cc:cea-608:2015", cea608.toString(), null));
                if (cea708.length() > 0) accessibilityDescriptors.add(new Descriptor("urn:scte:dash:cc:cea-708:2015", cea708.toString(), null));
            }
            return super.buildAdaptationSet(id, contentType, representations, accessibilityDescriptors, essentialProperties, supplementalProperties);
        }
    }

    /**
     * Hands the request's closed-caption formats, when given, to the TS payload readers in place of
     * the playlist's declarations.
     */
    private static final class ClosedCaptionHlsExtractorFactory implements HlsExtractorFactory {

        private final HlsExtractorFactory delegate;
        private final List<Format> formats;

        ClosedCaptionHlsExtractorFactory(HlsExtractorFactory delegate, List<Format> formats) {
            this.delegate = delegate;
            this.formats = formats;
        }

        @Override
        public HlsMediaChunkExtractor createExtractor(Uri uri, Format format, List<Format> muxedCaptionFormats,
                TimestampAdjuster timestampAdjuster, Map<String, List<String>> responseHeaders, ExtractorInput sniffingExtractorInput,
                PlayerId playerId) throws IOException {
            // Request formats, when non-null, replace the playlist's muxed caption formats, even
            // when the list is empty.
            return delegate.createExtractor(uri, format, formats != null ? formats : muxedCaptionFormats,
                    timestampAdjuster, responseHeaders, sniffingExtractorInput, playerId);
        }

        @Override
        public HlsExtractorFactory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
            delegate.setSubtitleParserFactory(subtitleParserFactory);
            // Returns this rather than the delegate, so chained calls keep the wrapper in place.
            return this;
        }

        @Override
        public HlsExtractorFactory experimentalParseSubtitlesDuringExtraction(boolean parseSubtitlesDuringExtraction) {
            delegate.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction);
            return this;
        }

        @Override
        public Format getOutputTextFormat(Format sourceFormat) {
            return delegate.getOutputTextFormat(sourceFormat);
        }
    }

    /**
     * Runs the prepare and release commands for DRM managers that this builder hands over.
     */
    public interface DrmExecutor {

        void execute(Runnable command);
    }

    private interface DrmSessionManagerListener {

        void onDrmSessionManagerChanged(DrmSessionManager drmSessionManager);
    }
}
