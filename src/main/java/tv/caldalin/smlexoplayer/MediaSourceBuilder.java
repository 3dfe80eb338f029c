package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.v_2;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.i_2;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.b0_2;
import androidx.media3.exoplayer.source.h0_2;
import androidx.media3.exoplayer.source.r_2;

import f0.c0_2;
import f0.Util;

import h2.h_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import m0.t1_2;

import q2.r0_2;

import tv.caldalin.smlexoplayer.source.ThreadedUdpDataSource;

import v7.Clock;

/**
 * Builds media sources per stream type and keeps the last DRM session manager so a later request
 * with a matching DRM setup can reuse it instead of opening a new one.
 */
@SuppressWarnings("deprecation")
final class MediaSourceBuilder {

    private static final boolean debugLogging = SmlExoPlayerImpl.debugLogging;

    private final Context context;
    private final String userAgent;
    private final TracksAdapter bandwidthEstimator;
    private final LiveLoadErrorPolicy controller;
    private PlaybackPositionTracker positionTracker;

    private r_2 lastMediaSource;
    private v_2.f_2 drmConfiguration;
    private Player.DrmCallback drmOffline;
    private String mediaUri;
    private Map<String, String> mediaHeaders;
    private androidx.media3.exoplayer.drm.o_2 drmCallback;
    private androidx.media3.exoplayer.drm.DefaultDrmSessionManager drmSessionManager;
    private boolean forceL3;
    private DrmSessionManagerListener prepareListener;
    private DrmSessionManagerListener releaseListener;

    private static final androidx.media3.exoplayer.drm.m_2.c_2 drmProvider = MediaSourceBuilder::createMediaDrm;

    public MediaSourceBuilder(Context context, String userAgent, TracksAdapter bandwidthEstimator) {
        this.context = context;
        this.controller = new LiveLoadErrorPolicy();
        this.userAgent = userAgent;
        this.bandwidthEstimator = bandwidthEstimator;
    }

    /**
     * Only data source type 3 goes to the external factory, and only when one is given. Every
     * other type, or a null external factory, uses the local cached factory.
     */
    private static androidx.media3.datasource.a_2.a_3 selectDataSourceFactory(
            androidx.media3.datasource.a_2.a_3 externalDataSourceFactory,
            androidx.media3.datasource.a_2.a_3 localDataSourceFactory,
            int type) {
        return (type == 3 && externalDataSourceFactory != null) ? externalDataSourceFactory.a() : localDataSourceFactory.a();
    }

    private i_2 createDrmSessionManager(Player.MediaRequest mediaRequest, v_2 mediaItem) {
        return buildDrmSessionManager(mediaRequest, mediaItem);
    }

    private static void prepareDrmSessionManager(i_2 drmSessionManager) {
        if (drmSessionManager != null) {
            drmSessionManager.b(Looper.myLooper(), t1_2.b);
            drmSessionManager.c();
            if (debugLogging) {
                Log.v("MediaSourceBuilder", "prepared drm session manager " + drmSessionManager);
            }
        }
    }

    private static void prepareDrmSessionAsync(DrmExecutor executor, i_2 drmSessionManager) {
        executor.execute(() -> prepareDrmSessionManager(drmSessionManager));
    }

    private static void releaseDrmSessionManager(i_2 drmSessionManager) {
        if (drmSessionManager != null) {
            drmSessionManager.a();
            if (debugLogging) {
                Log.v("MediaSourceBuilder", "released drm session manager " + drmSessionManager);
            }
        }
    }

    private static void releaseDrmSessionAsync(DrmExecutor executor, i_2 drmSessionManager) {
        executor.execute(() -> releaseDrmSessionManager(drmSessionManager));
    }

    /**
     * For the scheme passed to the first check, the security level is set to L3 before the
     * instance is returned. Any other UUID is returned unchanged.
     */
    private static androidx.media3.exoplayer.drm.m_2 createMediaDrm(UUID uuid) {
        androidx.media3.exoplayer.drm.m_2 mediaDrm = androidx.media3.exoplayer.drm.n_2.d.a(uuid);
        if (androidx.media3.common.g_2.d.equals(uuid)) {
            Log.i("MediaSourceBuilder", "Force initialize MediaDrm as L3!");
            mediaDrm.e("securityLevel", "L3");
        }

        return mediaDrm;
    }

    private r_2 mergeSubtitles(
            v_2 mediaItem,
            r_2 mediaSource,
            androidx.media3.datasource.a_2.a_3 dataSourceFactory,
            androidx.media3.exoplayer.upstream.b_2 loadErrorHandlingPolicy) {

        // With no subtitle configurations the source is returned as is. Otherwise each subtitle
        // becomes one single-sample source, merged after the main source at index 0.
        List<v_2.k_2> subtitleConfigurations = Util.l(mediaItem.b).f;
        if (subtitleConfigurations.isEmpty()) {
            return mediaSource;
        }

        r_2[] mediaSources = new r_2[1 + subtitleConfigurations.size()];
        mediaSources[0] = mediaSource;
        h0_2.b_2 singleSampleMediaSourceFactory = new h0_2.b_2(dataSourceFactory).b(loadErrorHandlingPolicy);
        for (int i = 0; i < subtitleConfigurations.size(); i++) {
            mediaSources[i + 1] = singleSampleMediaSourceFactory.a(subtitleConfigurations.get(i), -9_223_372_036_854_775_807L);
        }
        return new MergingMediaSource(mediaSources);
    }

    /**
     * A manager is reused only when enabledDefault is set and the scheme, license URI,
     * forced-default flag, request headers and force-L3 flag all match. A changed header set alone
     * is applied to the existing HTTP callback in place. Any other difference hands the old
     * manager to the release listener and builds a new one.
     */
    private i_2 buildDrmSessionManager(Player.MediaRequest mediaRequest, v_2 mediaItem) {
        v_2.f_2 drmConfiguration = Util.l(mediaItem.b).c;
        if (drmConfiguration == null || Util.a < 18) {
            return i_2.a;
        }

        boolean isForceL3 = isForceL3(mediaRequest);
        if (mediaRequest.enabledDefault && drmSessionManager != null) {
            boolean isDrmConfigurationEqual = Util.c(drmConfiguration, this.drmConfiguration);
            // Copies the previous configuration with this request's license URI, forced-default
            // flag and headers swapped in, so the comparison ignores exactly those three fields.
            boolean isDrmConfigurationEqualIgnoringLicense = isDrmConfigurationEqual
                    || Util.c(drmConfiguration, this.drmConfiguration.b()
                    .o(drmConfiguration.c)
                    .j(drmConfiguration.h)
                    .n(drmConfiguration.e)
                    .i()
            );
            boolean isLicenseRequestHeadersEqual = isDrmConfigurationEqual ||
                    Util.c(drmConfiguration.e, this.drmConfiguration.e);
            // HTTP callback parameters also count as changed when the cache key or request headers
            // differ, because both are used to build the callback's HTTP data source.
            boolean isHttpDrmCallbackParamsEqual = isDrmConfigurationEqual
                    || (Util.c(drmConfiguration.c, this.drmConfiguration.c)
                    && drmConfiguration.h == this.drmConfiguration.h
                    && Util.c(mediaRequest.cacheKey, mediaUri)
                    && Util.c(mediaRequest.requestHeaders, mediaHeaders));

            boolean isDrmCoreConfigurationEquals = isDrmConfigurationEqualIgnoringLicense
                    && (isForceL3 == forceL3);
            if (debugLogging) {
                Log.v("MediaSourceBuilder", "buildDrmSessionManager: drmConfigurationEqual=" + isDrmConfigurationEqual
                        + " drmCoreConfigurationEqual=" + isDrmCoreConfigurationEquals
                        + " licenseRequestHeadersEqual=" + isLicenseRequestHeadersEqual
                        + " httpDrmCallbackParamsEqual=" + isHttpDrmCallbackParamsEqual);
            }

            if (isDrmCoreConfigurationEquals) {
                if (mediaRequest.drmCallback != null) {
                    // An app-supplied callback is reused only when it is the same instance,
                    // compared by reference, as the one the stored manager was built with.
                    if (mediaRequest.drmCallback == drmOffline) {
                        return drmSessionManager;
                    }
                } else if (isHttpDrmCallbackParamsEqual && drmCallback != null) {
                    if (!isLicenseRequestHeadersEqual) {
                        // Clears every header on the existing callback and writes the new set, so
                        // headers from the earlier request do not linger.
                        drmCallback.c();
                        for (Map.Entry<String, String> entry : drmConfiguration.e.entrySet()) {
                            drmCallback.f(entry.getKey(), entry.getValue());
                        }
                    }
                    return drmSessionManager;
                }
            }
        }

        // The old manager is passed to the release listener before the fields are overwritten;
        // without this it would never be released.
        if (releaseListener != null && drmSessionManager != null) {
            releaseListener.onDrmSessionManagerChanged(drmSessionManager);
        }

        androidx.media3.exoplayer.drm.p_2 drmCallback;
        if (mediaRequest.drmCallback != null) {
            drmCallback = new DrmCallbackAdapter(mediaRequest.drmCallback);
            // Clearing the stored HTTP callback keeps the header-patching path from touching a
            // callback that the new manager does not use.
            this.drmCallback = null;
        } else {
            androidx.media3.exoplayer.drm.o_2 httpCallback =
                    new androidx.media3.exoplayer.drm.o_2(drmConfiguration.c != null ? drmConfiguration.c.toString() : null,
                            drmConfiguration.h,
                            createHttpDataSourceFactory(mediaRequest, null));
            for (Map.Entry<String, String> entry : drmConfiguration.e.entrySet()) {
                httpCallback.f(entry.getKey(), entry.getValue());
            }
            drmCallback = httpCallback;
            this.drmCallback = httpCallback;
        }

        DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.b_2()
                .g(drmConfiguration.a, isForceL3 ? drmProvider : androidx.media3.exoplayer.drm.n_2.d)
                .c(drmConfiguration.f)
                .d(drmConfiguration.g)
                .f(d5.f_2.l(drmConfiguration.j))
                .e(5 * 60 * 1000)
                .a(drmCallback);
        drmSessionManager.G(DefaultDrmSessionManager.MODE_PLAYBACK, drmConfiguration.d());

        this.drmSessionManager = drmSessionManager;
        this.drmConfiguration = drmConfiguration;
        this.drmOffline = mediaRequest.drmCallback;
        this.mediaUri = mediaRequest.cacheKey;
        this.mediaHeaders = mediaRequest.requestHeaders;
        this.forceL3 = isForceL3;

        if (debugLogging) {
            Log.v("MediaSourceBuilder", "create a new DrmSessionManager");
        }
        // Without a DRM executor there is no prepare listener, so the new manager is returned
        // without being prepared.
        if (prepareListener != null) {
            prepareListener.onDrmSessionManagerChanged(drmSessionManager);
        } else {
            Log.w("MediaSourceBuilder", "Unable to prepare new DrmSessionManager, no playback context");
        }

        return drmSessionManager;
    }

    public static v_2 buildMediaItem(Player.MediaRequest mediaRequest) {
        v_2.c_2 mediaItem = new v_2.c_2()
                .k(mediaRequest.mediaId);
        applyDrmConfiguration(mediaItem, mediaRequest, null);
        applySubtitles(mediaItem, mediaRequest);
        applyPlaybackParameters(mediaItem, mediaRequest);

        return mediaItem.a();
    }

    private static void applyOfflineConfiguration(v_2.c_2 builder, Player.MediaRequest request) {
        if (TextUtils.isEmpty(request.label)) {
            return;
        }
        OfflineMediaManager offlineManager = OfflineMediaManager.getInstance();
        if (offlineManager == null) {
            return;
        }
        androidx.media3.exoplayer.offline.c_2 download = offlineManager.getDownloadManager().r(request.label);
        if (download == null) {
            return;
        }
        // The fields copied from the stored download take the place of those set on the builder,
        // including the media id.
        builder.e(download.f);
        builder.j(download.g);
        builder.b(download.k);
        builder.f(download.h);
        builder.g(download.i);
        if (download.j != null) {
            // Keys from the download are added only if a DRM configuration was already applied.
            // Without one, the download's keys are ignored.
            v_2.f_2 drmConfig = Util.l(builder.a().b).c;
            if (drmConfig != null) {
                builder.c(
                    drmConfig.b()
                        .m(download.j)
                        .i()
                );
            }
        }
    }

    /**
     * With no "type" extra, a DRM configuration is set only when timing.seeking is set. It reuses
     * the previous configuration when enabledDefault allows it and one exists. An unknown type
     * leaves the item without DRM.
     */
    public static void applyDrmConfiguration(v_2.c_2 mediaItem, Player.MediaRequest mediaRequest, v_2.f_2 media3DrmConfiguration) {
        String type = mediaRequest.extraParams != null ? mediaRequest.extraParams.get("type") : null;
        if (TextUtils.isEmpty(type)) {
            if (mediaRequest.timing.seeking) {
                if (mediaRequest.enabledDefault && media3DrmConfiguration != null) {
                    mediaItem.c(media3DrmConfiguration);
                } else {
                    mediaItem.c(new v_2.f_2.a_2(androidx.media3.common.g_2.d)
                            .r(true)
                            .k(true)
                            .i());
                }
            }
            return;
        }

        v_2.f_2.a_2 drmConfigurationBuilder;
        switch (type) {
            case "widevine":
                drmConfigurationBuilder = new v_2.f_2.a_2(androidx.media3.common.g_2.d);
                break;
            case "playready":
                drmConfigurationBuilder = new v_2.f_2.a_2(androidx.media3.common.g_2.e);
                break;
            default:
                return;
        }
        drmConfigurationBuilder.p(mediaRequest.extraParams.get("server-url"));
        // Both flags are switched on by the mere presence of the key; the value is ignored.
        drmConfigurationBuilder.q(mediaRequest.extraParams.containsKey("multi-session"));
        drmConfigurationBuilder.j(mediaRequest.extraParams.containsKey("force-default-license-uri"));

        Map<String, String> drmHeaders = new HashMap<>();
        if (mediaRequest.extraParams.containsKey("request-headers-json")) {
            String jsonDrmHeaders = mediaRequest.extraParams.get("request-headers-json");
            PlayerUtil.parseHeadersJson(jsonDrmHeaders, drmHeaders);
        }
        if (mediaRequest.extraParams.containsKey("token")) {
            // When both sources supply the token header, the "token" extra overwrites any copy
            // parsed from the JSON.
            drmHeaders.put("X-UDRM-Token", mediaRequest.extraParams.get("token"));
        }
        if (!drmHeaders.isEmpty()) {
            drmConfigurationBuilder.n(drmHeaders);
        }

        if (mediaRequest.timing.seeking) {
            drmConfigurationBuilder.r(true);
            drmConfigurationBuilder.k(true);
        }

        mediaItem.c(drmConfigurationBuilder.i());
    }

    private static void applyPlaybackParameters(v_2.c_2 builder, Player.MediaRequest request) {
        if (!request.allowMetered) {
            // Pin the playback speed to 1.0 through the live configuration.
            builder.d(new v_2.g_2.a_2()
                    .j(1.0f)
                    .h(1.0f)
                    .f());
        }
    }

    private static void applySubtitles(v_2.c_2 builder, Player.MediaRequest request) {
        if (request.ranges != null && !request.ranges.isEmpty()) {
            List<v_2.k_2> subtitles = new ArrayList<>();
            for (Player.MediaRequest.Header subtitle : request.ranges) {
                if (TextUtils.isEmpty(subtitle.name) || TextUtils.isEmpty(subtitle.value)) {
                    Log.w("MediaSourceBuilder", "Drop incorrect subtitle. " + "Uri: " + subtitle.name + " type:" + subtitle.value + "  lang: " + subtitle.scheme);
                    continue;
                }
                subtitles.add(new v_2.k_2.a_2(Uri.parse(subtitle.name))
                        .l(subtitle.value)
                        .k(subtitle.scheme)
                        .i());
            }
            if (!subtitles.isEmpty()) {
                builder.h(subtitles);
            }
        }
    }

    private static androidx.media3.datasource.cache.a_2.c_2 createCacheFactory(
            androidx.media3.datasource.a_2.a_3 upstreamFactory,
            Cache cache) {

        return new androidx.media3.datasource.cache.a_2.c_2()
                .i(cache)
                .l(upstreamFactory)
                .j(null)
                .k(2);
    }

    private UdpDataSourceFactory createUdpDataSourceFactory(i0.n_2 listener) {
        return new UdpDataSourceFactory(listener);
    }

    private androidx.media3.datasource.a_2.a_3 createDataSourceFactory(Player.MediaRequest mediaRequest, i0.n_2 listener) {
        // The throttling wrapper is added only when an absolute limit (expiresMs) or a bandwidth
        // fraction (volume) is positive. The limiter is computed each time a source is created.
        if (mediaRequest.expiresMs > 0 || mediaRequest.volume > 0) {
            return new r7.a_2.b_2(new androidx.media3.datasource.b_2.a_2(context, createHttpDataSourceFactory(mediaRequest, null)))
                    .c(listener)
                    .b(() -> createLimiter(mediaRequest));
        }

        return new androidx.media3.datasource.b_2.a_2(context, createHttpDataSourceFactory(mediaRequest, null))
                .c(listener);
    }

    /**
     * Volume is a fraction of the estimator's maximum bitrate; for example, 0.5 of 8000000 gives
     * 4000000. With no estimate available, the value falls back to expiresMs.
     */
    private long getSpeedLimit(Player.MediaRequest request) {
        if (request.volume > 0) {
            long bandwidthLimit = bandwidthEstimator.getMaxBitrate();
            if (bandwidthLimit > 0) {
                return (long) (bandwidthLimit * request.volume);
            }
        }
        return request.expiresMs;
    }

    private static boolean isForceL3(Player.MediaRequest request) {
        return request.extraParams != null && request.extraParams.containsKey("force-l3");
    }

    /**
     * The limit is in bits per second. For example, 4000000 becomes 500000 bytes/s, logged as 4000
     * kbit/s (488 KiB/s). A value of 0 or less returns -1.
     */
    private long createLimiter(Player.MediaRequest mediaRequest) {
        long limit = getSpeedLimit(mediaRequest);
        if (limit > 0) {
            long bytesPerSecond = limit / 8;
            Log.i("MediaSourceBuilder", "Creating a limiter. " + "Download speed is limited to " + (limit / 1000) + " kbit/s (" + (bytesPerSecond / 1024) + " KiB/s)");
            return bytesPerSecond;
        } else {
            return -1L;
        }
    }

    public boolean isForceL3Changed(Player.MediaRequest mediaRequest) {
        return isForceL3(mediaRequest) != forceL3;
    }

    public void release() {
        controller.setLiveStream(false);
        positionTracker = null;
        lastMediaSource = null;
    }

    /**
     * A null executor releases the current manager right away through the old release listener and
     * forgets it. The old prepare listener is kept.
     */
    public void setDrmExecutor(DrmExecutor executor) {
        DrmSessionManagerListener newReleaseListener = null;
        if (executor != null) {
            prepareListener = manager -> prepareDrmSessionAsync(executor, manager);
            newReleaseListener = manager -> releaseDrmSessionAsync(executor, manager);
        } else if (releaseListener != null) {
            releaseListener.onDrmSessionManagerChanged(drmSessionManager);
            drmSessionManager = null;
        }
        releaseListener = newReleaseListener;
    }

    public androidx.media3.datasource.a_2.a_3 createCachedDataSourceFactory(Player.MediaRequest request, i0.n_2 listener) {
        return createCacheFactory(
                createDataSourceFactory(request, listener),
                PlayerUtil.getDownloadCache(context));
    }

    public androidx.media3.datasource.f_2 createHttpDataSourceFactory(Player.MediaRequest request, i0.n_2 listener) {
        // A non-empty cache key is sent as the User-Agent. Only an empty key falls back to the
        // builder's user agent.
        String userAgent = request.cacheKey;
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = this.userAgent;
        }
        androidx.media3.datasource.c_2.b_2 httpDataSourceFactory = new androidx.media3.datasource.c_2.b_2();
        httpDataSourceFactory.e(userAgent);
        httpDataSourceFactory.d(listener);
        if (request.requestHeaders != null) {
            httpDataSourceFactory.c(request.requestHeaders);
        }
        return httpDataSourceFactory;
    }

    /**
     * Clears the position tracker and live flag first, so state from the previous source never
     * leaks into this one. Throws IllegalStateException for an unknown type.
     */
    public r_2 createMediaSource(Player.MediaRequest mediaRequest, int type, Clock clock, androidx.media3.datasource.a_2.a_3 externalDataSourceFactory, i0.n_2 listener) {
        positionTracker = null;
        controller.setLiveStream(false);

        boolean seekTimeShift = mediaRequest.enabled;
        long lastSeekPositionUs = mediaRequest.startTimeMs;
        // A negative start position, other than the unset sentinel, forces time-shift handling
        // even when it is not enabled.
        if (lastSeekPositionUs != -9_223_372_036_854_775_807L && lastSeekPositionUs < 0L) {
            seekTimeShift = true;
        }
        androidx.media3.datasource.a_2.a_3 mediaDataSourceFactory = createCachedDataSourceFactory(mediaRequest, listener);

        v_2.c_2 mediaItemBuilder = new v_2.c_2()
                .k(mediaRequest.mediaId);
        applyDrmConfiguration(mediaItemBuilder, mediaRequest, drmConfiguration);
        applySubtitles(mediaItemBuilder, mediaRequest);
        applyPlaybackParameters(mediaItemBuilder, mediaRequest);
        applyOfflineConfiguration(mediaItemBuilder, mediaRequest);
        v_2 mediaItem = mediaItemBuilder.a();
        r_2.a_2 mediaSourceFactory;
        switch (type) {
            case 0:
                DashMediaSource.Factory dashMediaSourceFactory = new DashMediaSource.Factory(
                        new androidx.media3.exoplayer.dash.d_2.a_2(mediaDataSourceFactory),
                        createCachedDataSourceFactory(mediaRequest, null)
                )
                        .l(20_000)
                        .o(mediaRequest.formats);
                if (mediaRequest.timing.window.active) {
                    // A window start of 0 or less defaults to 2 * 60 * 60 * 1000 = 7200000.
                    long startTimeUs = mediaRequest.timing.window.startUs <= 0 ? 2 * 60 * 60 * 1000 : mediaRequest.timing.window.startUs;
                    dashMediaSourceFactory.i(startTimeUs);
                    if (mediaRequest.timing.window.endUs > 0) {
                        dashMediaSourceFactory.n(new p0.d_2(mediaRequest.timing.window.endUs));
                    }
                }
                mediaSourceFactory = dashMediaSourceFactory;
                if (seekTimeShift) {
                    positionTracker = new PlaybackPositionTracker();
                    mediaSourceFactory = new t7.c_2.b_2(mediaSourceFactory)
                            .setClock(clock)
                            .setTargetLiveOffsetMs(mediaRequest.timing.lastSeekUs)
                            .setListener(positionTracker);
                }
                break;
            case 1:
                mediaSourceFactory = new SsMediaSource.Factory(
                        new androidx.media3.exoplayer.smoothstreaming.a_2.a_3(mediaDataSourceFactory),
                        createCachedDataSourceFactory(mediaRequest, null)
                );
                break;
            case 2:
                mediaSourceFactory = new HlsMediaSource.Factory(dataSourceType -> {
                        return selectDataSourceFactory(externalDataSourceFactory, mediaDataSourceFactory, dataSourceType);
                })
                        .k(new s0.d_2(
                                0,
                                false,
                                q2.r_2::new
                        ))
                        .m(mediaRequest.formats);
                if (seekTimeShift) {
                    positionTracker = new PlaybackPositionTracker();
                    mediaSourceFactory = new t7.f_2.c_2(mediaSourceFactory)
                            .setClock(clock)
                            .setUrlCreator(mediaRequest.configStore != null ? new TimeShiftUriResolver(mediaRequest.configStore) : null)
                            .setPositionListener(positionTracker);
                }
                break;
            case 3:
                mediaSourceFactory = new s7.d_2.b_2(
                        createUdpDataSourceFactory(listener))
                        .h(mediaRequest.formats == null)
                        .j(mediaRequest.formats);
                break;
            case 4:
                mediaSourceFactory = new b0_2.b_2(
                        mediaDataSourceFactory,
                        new FormatExtractorsFactory(mediaRequest.formats)
                );
                break;
            case 5:
                mediaSourceFactory = new RtspMediaSource.Factory()
                        .i(mediaRequest.timing.marker.forceUseRtpTcp);
                if (mediaRequest.timing.marker.timeoutMs > 0) {
                    ((RtspMediaSource.Factory) mediaSourceFactory).k(mediaRequest.timing.marker.timeoutMs);
                }
                break;
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
        mediaSourceFactory.f(controller);
        // The DRM session manager is chosen lazily, once per media item, which allows reuse across
        // calls.
        mediaSourceFactory.c(mediaItem2 -> createDrmSessionManager(mediaRequest, mediaItem2));
        lastMediaSource = mediaSourceFactory.d(mediaItem);

        return mergeSubtitles(mediaItem, lastMediaSource, mediaDataSourceFactory, controller);
    }

    public long getPlaybackPosition() {
        return positionTracker != null ? positionTracker.position : -9_223_372_036_854_775_807L;
    }

    public LiveLoadErrorPolicy getController() {
        return controller;
    }

    public r_2 getLastMediaSource() {
        return lastMediaSource;
    }

    // Inner Structures

    private static final class UdpDataSourceFactory implements androidx.media3.datasource.a_2.a_3 {

        private final int bufferSize;
        private final int maxPacketCount;
        private final i0.n_2 transferListener;

        public UdpDataSourceFactory(i0.n_2 listener) {
            this.transferListener = listener;
            // 4194304 bytes is 4 MiB of buffer, with room for up to 4000 packets.
            bufferSize = 4194304;
            maxPacketCount = 4000;
        }

        @Override
        public androidx.media3.datasource.a_2 a() {
            ThreadedUdpDataSource udpDataSource = new ThreadedUdpDataSource(bufferSize, maxPacketCount);
            udpDataSource.g(transferListener);
            return udpDataSource;
        }
    }

    private static final class FormatExtractorsFactory implements l1.y_2 {

        private final List<Format> formats;

        public FormatExtractorsFactory(List<Format> formats) {
            this.formats = formats;
        }

        @Override
        public l1.s_2[] b() {
            l1.s_2[] extractors = new l1.m_2().b();
            List<Object> payloadReaders = Collections.emptyList();

            for (int i = 0; i < extractors.length; i++) {
                // Only the extractor of the type checked here is replaced with a configured
                // instance; all other default extractors are kept.
                if (extractors[i] instanceof r0_2) {
                    extractors[i] = new q2.n_2(
                            1,
                            0,
                            new h_2(),
                            new c0_2(0L),
                            new q2.r_2(0),
                            112800
                    );
                }
            }
            return extractors;
        }
    }

    private static final class PlaybackPositionTracker implements t7.f_2.d_2, t7.c_2.c_3 {

        /**
         * Holds the unset sentinel until the first position callback arrives.
         */
        private long position = -9_223_372_036_854_775_807L;

        @Override
        public void a(long position) {
            this.position = position;
        }
    }

    public interface DrmExecutor {

        void execute(Runnable command);
    }

    private interface DrmSessionManagerListener {

        void onDrmSessionManagerChanged(i_2 drmSessionManager);
    }
}
