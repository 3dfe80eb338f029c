/*
 * Builds a progressive media source for an MPEG-TS stream that also counts transport errors while
 * it loads. Each source gets one Counters object. The same object is shared by every
 * CountingDataSource and TrackTypeExtractor its factory creates, and it is exposed through the
 * getters. TrackTypeExtractor records the track type of each PID as the extractor reports its
 * tracks. CountingDataSource reassembles 188-byte packets from the raw bytes, checks their
 * continuity counters and looks up that type to charge each error to video or audio. Errors on a
 * PID are charged only after its track has been reported.
 */
package s7;

import android.net.Uri;
import android.util.SparseIntArray;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.ForwardingExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import media.ts.TsExtractorFactory;

import tv.caldalin.smlexoplayer.source.ThreadedUdpDataSource;

/**
 * A media source for an MPEG-TS stream received over UDP. It counts continuity-counter errors of
 * the video and audio streams ({@link #getContinuityErrors()}) and the datagrams the UDP source had
 * to drop ({@link #getOverruns()}).
 */
public final class UdpTsMediaSource extends WrappingMediaSource {

    /**
     * Counters: for {@link #getContinuityErrors()} first = video and second = audio errors; for
     * {@link #getOverruns()} first = overruns.
     */
    public static final class CountPair {
        /**
         * The getters hand out these objects themselves, so callers read the running counts rather
         * than a copy.
         */
        public int first;
        public int second;
    }

    /** Creates {@link UdpTsMediaSource} sources over the given (UDP) data sources. */
    public static final class Factory implements MediaSource.Factory {

        private final DataSource.Factory dataSourceFactory;
        /**
         * When true, TsExtractorFactory.FACTORY supplies the extractors; when false, media3's
         * TsExtractor is built in createMediaSource.
         */
        private boolean useDefaultExtractor = true;
        private List<Format> closedCaptionFormats;
        private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
        private DrmSessionManagerProvider drmSessionManagerProvider;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * Whether the project's TS extractor is used; otherwise media3's, with
         * {@link #setClosedCaptionFormats} captions.
         */
        public Factory setUseDefaultExtractor(boolean useDefaultExtractor) {
            this.useDefaultExtractor = useDefaultExtractor;
            return this;
        }

        /** Closed-caption formats declared for the stream. */
        public Factory setClosedCaptionFormats(List<Format> closedCaptionFormats) {
            this.closedCaptionFormats = closedCaptionFormats;
            return this;
        }

        @Override
        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
            this.drmSessionManagerProvider = drmSessionManagerProvider;
            return this;
        }

        @Override
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return new int[] {C.CONTENT_TYPE_OTHER};
        }

        @Override
        public UdpTsMediaSource createMediaSource(MediaItem mediaItem) {
            // A single Counters per media source serves every data source and extractor created
            // for it, so counts keep adding up across reopenings of the stream.
            Counters counters = new Counters();
            // The lambda reads closedCaptionFormats each time it creates an extractor, and a null
            // list becomes an empty one. The media3 extractor reads only the first PMT.
            ExtractorsFactory extractorsFactory = useDefaultExtractor
                    ? TsExtractorFactory.FACTORY
                    : () -> new Extractor[] {new TsExtractor(TsExtractor.MODE_SINGLE_PMT, 0, new DefaultSubtitleParserFactory(),
                            new TimestampAdjuster(0), new DefaultTsPayloadReaderFactory(0,
                            closedCaptionFormats != null ? closedCaptionFormats : Collections.emptyList()),
                            TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES)};
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                    () -> new CountingDataSource(dataSourceFactory.createDataSource(), counters),
                    () -> {
                        // Every extractor is wrapped before the progressive source sniffs among
                        // them, so whichever one takes the stream reports its tracks into
                        // counters.trackTypes.
                        Extractor[] extractors = extractorsFactory.createExtractors();
                        for (int i = 0; i < extractors.length; i++) {
                            extractors[i] = new TrackTypeExtractor(extractors[i], counters);
                        }
                        return extractors;
                    });
            // A policy or DRM provider that was never set leaves ProgressiveMediaSource.Factory's
            // own default in place.
            if (loadErrorHandlingPolicy != null) {
                factory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
            }
            if (drmSessionManagerProvider != null) {
                factory.setDrmSessionManagerProvider(drmSessionManagerProvider);
            }
            return new UdpTsMediaSource(factory.createMediaSource(mediaItem), counters);
        }
    }

    /** What one source counts; the loading thread writes it, the player reads it. */
    private static final class Counters {
        final CountPair continuityErrors = new CountPair();
        final CountPair overruns = new CountPair();
        /** Track type by PID, as the extractor reports its tracks. */
        final SparseIntArray trackTypes = new SparseIntArray();
    }

    private final Counters counters;

    private UdpTsMediaSource(MediaSource mediaSource, Counters counters) {
        super(mediaSource);
        this.counters = counters;
    }

    /** Continuity-counter errors: first = video, second = audio. */
    public CountPair getContinuityErrors() {
        return counters.continuityErrors;
    }

    /** Datagrams dropped by the UDP source: first. */
    public CountPair getOverruns() {
        return counters.overruns;
    }

    /** Checks the continuity counter of each TS packet that passes through. */
    private static final class CountingDataSource implements DataSource {
        private final DataSource upstream;
        private final Counters counters;
        private final byte[] packet = new byte[TsExtractor.TS_PACKET_SIZE];
        /**
         * Holds the last continuity counter of each 13-bit PID, with 0x2000 entries; -1 marks a
         * PID whose first payload packet has not been seen yet.
         */
        private final int[] lastCounters = new int[0x2000];
        /**
         * Counts the bytes of the current packet gathered so far. It survives between read calls,
         * so a packet split across two reads is still checked whole.
         */
        private int packetPosition;

        CountingDataSource(DataSource upstream, Counters counters) {
            this.upstream = upstream;
            this.counters = counters;
            Arrays.fill(lastCounters, -1);
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            return upstream.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = upstream.read(buffer, offset, length);
            // At end of input read is negative, so the loop does nothing and the result is passed
            // back unchanged.
            for (int i = 0; i < read; i++) {
                byte b = buffer[offset + i];
                if (packetPosition == 0 && b != TsExtractor.TS_SYNC_BYTE) {
                    continue; // out of sync: wait for a sync byte
                }
                packet[packetPosition++] = b;
                if (packetPosition == packet.length) {
                    packetPosition = 0;
                    checkPacket();
                }
            }
            // Only a ThreadedUdpDataSource reports overruns. Its count is copied after every read,
            // including reads that return no data.
            if (upstream instanceof ThreadedUdpDataSource) {
                counters.overruns.first = ((ThreadedUdpDataSource) upstream).getOverrunCount();
            }
            return read;
        }

        private void checkPacket() {
            // The PID is the low 5 bits of byte 1 followed by byte 2: bytes 0x41 0x00 give 0x100.
            int pid = ((packet[1] & 0x1F) << 8) | (packet[2] & 0xFF);
            boolean hasPayload = (packet[3] & 0x10) != 0;
            int counter = packet[3] & 0x0F;
            // Packets without payload do not advance the counter, and 0x1FFF is the null-packet
            // PID, so neither is tracked.
            if (!hasPayload || pid == 0x1FFF) {
                return;
            }
            // The new counter is stored before it is judged, so after a gap the next packet is
            // compared with the one that broke the sequence. A counter passes on the first packet
            // of a PID, on a repeat, or when it equals last + 1 modulo 16. So 15 then 0 passes,
            // while 3 then 5 counts one error.
            int last = lastCounters[pid];
            lastCounters[pid] = counter;
            // A repeated counter is a legal duplicate packet.
            if (last == -1 || counter == last || counter == ((last + 1) & 0x0F)) {
                return;
            }
            int trackType;
            // This read takes the same lock as the write in TrackTypeExtractor.init.
            synchronized (counters.trackTypes) {
                trackType = counters.trackTypes.get(pid, C.TRACK_TYPE_UNKNOWN);
            }
            // Errors on PIDs the extractor has not reported yet, or on tracks of other types, are
            // detected but not counted.
            if (trackType == C.TRACK_TYPE_VIDEO) {
                counters.continuityErrors.first++;
            } else if (trackType == C.TRACK_TYPE_AUDIO) {
                counters.continuityErrors.second++;
            }
        }

        @Override
        public Uri getUri() {
            return upstream.getUri();
        }

        @Override
        public void close() throws IOException {
            // A new open starts by waiting for a sync byte. lastCounters is kept, so a PID's first
            // packet after reopening is compared with its last one before.
            packetPosition = 0;
            upstream.close();
        }
    }

    /** Records the type of each track (the TS extractors use the PID as track id). */
    private static final class TrackTypeExtractor implements Extractor {
        private final Extractor extractor;
        private final Counters counters;

        TrackTypeExtractor(Extractor extractor, Counters counters) {
            this.extractor = extractor;
            this.counters = counters;
        }

        @Override
        public boolean sniff(ExtractorInput input) throws IOException {
            return extractor.sniff(input);
        }

        @Override
        public void init(ExtractorOutput output) {
            // The output is wrapped so each track request records its type under its id before the
            // track is created.
            extractor.init(new ForwardingExtractorOutput(output) {
                @Override
                public TrackOutput track(int id, int type) {
                    synchronized (counters.trackTypes) {
                        counters.trackTypes.put(id, type);
                    }
                    return super.track(id, type);
                }
            });
        }

        @Override
        public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
            return extractor.read(input, seekPosition);
        }

        @Override
        public void seek(long position, long timeUs) {
            extractor.seek(position, timeUs);
        }

        @Override
        public void release() {
            extractor.release();
        }
    }
}
