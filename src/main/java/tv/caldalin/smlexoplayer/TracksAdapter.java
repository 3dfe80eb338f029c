/*
 * Builds a list of selectable track options per renderer slot from the player's Tracks, adding a
 * synthetic "All" option ahead of each adaptive group, and turns chosen list positions into
 * DefaultTrackSelector parameter overrides. initialize must run before setTracks, because it
 * creates the selector. setTracks or setTracksAndParameters then rebuild the lists together with
 * the selected, preferred and fallback positions. selectTrack applies a choice at once when tracks
 * and selector exist, and otherwise stores it for applyPendingSelections. Positions use -1 for the
 * default selection, -2 for a disabled type and -3 for an empty pending slot; the nested selector
 * adds one-shot positional overrides and reports a maximum bitrate.
 */
package tv.caldalin.smlexoplayer;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.exoplayer.trackselection.RandomTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelector;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TracksAdapter {

    private static final String TAG = "TracksAdapter";

    private OverridableTrackSelector selector;

    /**
     * Slots 0 to 3 hold audio, video, text and all other track types. A slot stays null when the
     * current Tracks have no group of that kind, which is what hasTrackGroups and hasAnyTracks
     * test.
     */
    private final TrackOption[][] trackGroups = new TrackOption[4][]; // tracks grouped by renderer type

    /**
     * In these arrays -1 means no override (the selector decides) and -2 a disabled type;
     * updateTracks and applySelection set them.
     */
    private int[] selectedIndices;      // selected values for each renderer index after last selection applied
    private int[] preferredIndices;     // persistent values for each renderer index
    private int[] fallbackIndices;      // fallback values
    /**
     * -3 marks an empty slot, and a newer request for the same slot overwrites an older one.
     */
    private final int[] pendingSelections = new int[4];  // pending selections updated if selector is not ready and should be applied later

    /**
     * Last format given to setPreferredFormat for each slot. It picks a fallback position when the
     * "All" option is preferred, and reset leaves it in place.
     */
    private final Format[] preferredFormats = new Format[4];

    /**
     * Last Tracks seen; setTracks compares against it so that an equal report does not rebuild the
     * lists.
     */
    private Tracks tracks;

    /**
     * Edited by applySelection until applyParameters pushes it. It is null after reset until
     * updateTracks runs with non-empty tracks.
     */
    private DefaultTrackSelector.Parameters.Builder parametersBuilder;

    public TracksAdapter() {
        resetPendingSelections();
    }

    /**
     * Clears the built lists and positions but keeps tracks, selector, preferredFormats and
     * pendingSelections.
     */
    private void reset() {
        Arrays.fill(trackGroups, null);
        selectedIndices = null;
        preferredIndices = null;
        fallbackIndices = null;
        parametersBuilder = null;
    }

    /**
     * Maps a slot to a media3 track type: 0 to audio (1), 1 to video (2), 2 to text (3), and any
     * other slot to 5.
     */
    private static int toTrackType(int rendererIndex) {
        switch (rendererIndex) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            default:
                return 5;
        }
    }

    /**
     * Inverse of toTrackType for audio, video and text. Every other track type shares slot 3, so
     * mapping back from slot 3 gives 5 whatever type it came from.
     */
    private static int toRendererIndex(int trackType) {
        switch (trackType) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Returns the best match index from {@code tracks} according to {@code format}.
     * These rules are applied:
     * - if format is same as new one return existing index
     * - for audio, find tracks with same language and bitrate
     * - for video, find tracks with matching resolution and bitrate
     */
    private int findBestFormatIndex(List<TrackOption> tracks, int trackType, Format format) {
        // Returns the first match in list order, or -1 when no single-track option matches.
        for (int i = 0; i < tracks.size(); i++) {
            TrackOption t = tracks.get(i);

            // ignore "all" tracks
            if (t.trackIndices.size() > 1)
                continue;

            // same format
            Format f = t.trackInfo.format;
            // Checks run in order: same instance, equal format, then a looser per-kind match.
            // trackType is compared as a slot here, so 0 means audio and 1 video; text and other
            // slots match only equal formats. For example, an audio option with the same language
            // and a bitrate of 128000 matches even when its codec differs.
            if (format == f)
                return i;

            if (format.equals(f))
                return i;

            boolean equalBitrates = format.bitrate == f.bitrate;
            if (trackType == 0) {
                // assume equal audio track if language and bitrate are equal
                if (Objects.equal(format.language, f.language) && equalBitrates)
                    return i;
            } else if (trackType == 1) {
                if (format.width == f.width
                        && format.height == f.height
                        && equalBitrates)
                    return i;
            }
        }

        return -1;
    }

    /**
     * Return specified track position from track groups.
     */
    private int findTrackIndex(List<TrackOption> tracks, TrackGroup trackGroup, int trackIndex, boolean allTracks) {
        // Groups are matched by identity, so options from a different TrackGroup instance with
        // equal content are not found. With allTracks set, the group's first option is returned:
        // the "All" option when updateTracks inserted one, otherwise the group's first single
        // track.
        for (int i = 0; i < tracks.size(); i++) {
            TrackOption to = tracks.get(i);
            if (to.group == trackGroup) {
                if (allTracks && to.trackIndices.size() > 0) {
                    return i;
                } else if (!allTracks
                        && to.trackIndices.size() == 1
                        && to.trackIndices.get(0) == trackIndex) {
                    return i;
                }
            }
        }

        return -1;
    }

    private boolean hasTrackGroups(int trackType) {
        // False until updateTracks has built at least one slot, and false for slots the current
        // tracks do not fill.
        return hasAnyTracks() && isValidType(trackType) && trackGroups[trackType] != null;
    }

    private boolean isValidType(int rendererType) {
        return (rendererType >= 0 && rendererType < trackGroups.length);
    }

    /**
     * Null and empty lists come back unchanged; otherwise a new list holds each code passed
     * through Util.normalizeLanguageCode.
     */
    private static List<String> normalizeLanguages(List<String> languageList) {
        if (languageList == null || languageList.isEmpty())
            return languageList;

        List<String> normalized = new ArrayList<>();
        for (String language : languageList)
            normalized.add(Util.normalizeLanguageCode(language));

        return normalized;
    }

    /**
     * Called from {@link #setTracks} and {@link #setTracksAndParameters} when player reports new tracks.
     */
    private void updateTracks(Tracks tracks, DefaultTrackSelector.Parameters parameters) {
        // Starts from an empty state, so null or empty tracks leave every list, every position
        // array and parametersBuilder null.
        reset();

        if (tracks == null || tracks.isEmpty())
            return;

        selectedIndices = new int[trackGroups.length];
        preferredIndices = new int[trackGroups.length];
        fallbackIndices = new int[trackGroups.length];

        // -2 means "not decided yet". After the group loop it becomes -1 for enabled types and
        // stays -2 for disabled types.
        Arrays.fill(selectedIndices, -2);
        Arrays.fill(preferredIndices, -2);
        Arrays.fill(fallbackIndices, -2);

        // Working builder that applySelection edits; it starts from the parameters the tracks were
        // reported with.
        parametersBuilder = parameters.buildUpon();

        // group tracks
        List[] groupedTracks = new List[trackGroups.length];
        List<Integer> selectedTracks = new ArrayList<>();

        for (Tracks.Group groupInfo : tracks.getGroups()) {
            // Audio, video and text each get their own slot, while all other types share slot 3,
            // so their groups end up in one list.
            int rendererIndex = toRendererIndex(groupInfo.getType());
            if (groupedTracks[rendererIndex] == null)
                groupedTracks[rendererIndex] = new ArrayList<>();

            //noinspection unchecked
            List<TrackOption> selection = groupedTracks[rendererIndex];

            // insert All option before the tracks of this group.
            int allPosition = groupInfo.isAdaptiveSupported() ? selection.size() : -1;
            // allPosition is taken before this group's tracks are added and is where the "All"
            // option will be inserted. selectedTracks collects the list positions of the tracks
            // kept for this group.
            selectedTracks.clear();
            TrackGroup group = groupInfo.getMediaTrackGroup();

            for (int i = 0; i < groupInfo.length; i++) {
                int trackSupport = groupInfo.getTrackSupport(i);

                if (trackSupport != C.FORMAT_HANDLED) {
                    Log.i(TAG, "Track (" + Util.getTrackTypeString(groupInfo.getType())
                            + ") " + i + " (" + Format.toLogString(groupInfo.getTrackFormat(i)) + ")" +
                            " is not supported. " +
                            "Support level: " + Util.getFormatSupportString(trackSupport)
                    );

                    // Unsupported tracks are skipped, except a group's only track when it merely
                    // exceeds capabilities. initialize enables
                    // setExceedRendererCapabilitiesIfNecessary, so the selector may still pick
                    // such a track.
                    if (trackSupport != C.FORMAT_EXCEEDS_CAPABILITIES || groupInfo.length > 1)
                        continue;
                }

                TrackOption to = new TrackOption(group, i, new Player.TrackInfo(groupInfo.getTrackFormat(i)));

                selection.add(to);

                // Records the new option's position so the "All" option can list the group's kept
                // tracks.
                selectedTracks.add(selection.size() - 1);
            }

            // No "All" option is made for a group without adaptive support or with no kept track.
            if (allPosition > -1 && !selectedTracks.isEmpty()) {
                // create an extra "All" track option
                int[] positions = new int[selectedTracks.size()];

                List<Integer> groupTrackIndices = new ArrayList<>(selectedTracks.size());
                for (int i = 0; i < positions.length; i++) {
                    // The group track index is read before insertion, while the recorded positions
                    // still point at the right options.
                    groupTrackIndices.add(selection.get(selectedTracks.get(i)).trackIndices.get(0));
                    // Positions shift by one because inserting "All" at allPosition moves each
                    // kept track of this group up. Example: the list holds 2 earlier options and
                    // this group adds 3 tracks at positions 2, 3 and 4. After the insert they sit
                    // at 3, 4 and 5, which are the stored positions, and "All" takes position 2.
                    positions[i] = selectedTracks.get(i) + 1;
                }

                TrackOption to = new TrackOption(group, groupTrackIndices, new Player.TrackInfo(positions));
                selection.add(allPosition, to);
            }

            // Disabled types skip detection of current selections and overrides, so all three of
            // their positions stay -2.
            if (parameters.disabledTrackTypes.contains(groupInfo.getType())) {
                // track type is disabled
                continue;
            }

            // Counts the tracks of this group that the player reports as selected. Exactly one
            // makes that track both the preferred and the fallback position; two or more make the
            // "All" option preferred.
            int firstGroupIndex = -1;
            int i = 0;
            for (; i < groupInfo.length; i++) {
                // find first track that is selected
                if (!groupInfo.isTrackSelected(i))
                    continue;
                else if (firstGroupIndex == -1) {
                    // first selected track
                    firstGroupIndex = i;
                    continue;
                }

                // found two selected tracks
                // set preferred to "All"
                preferredIndices[rendererIndex] = findTrackIndex(selection, group, -1, true);
                if (preferredFormats[rendererIndex] != null)
                    fallbackIndices[rendererIndex] = findBestFormatIndex(selection, rendererIndex, preferredFormats[rendererIndex]);
                // Resetting keeps the single-track branch below from overwriting the "All"
                // preference.
                firstGroupIndex = -1; // dropped
                break;
            }

            if (firstGroupIndex > -1) {
                // Can be -1 when the selected track was dropped as unsupported and so has no
                // option in the list.
                preferredIndices[rendererIndex] = findTrackIndex(selection, group, firstGroupIndex, false);
                fallbackIndices[rendererIndex] = preferredIndices[rendererIndex];
            }

            // Check selection overrides.
            TrackSelectionOverride override = parameters.overrides.get(group);
            // An override with several indices maps to the "All" option, and one with a single
            // index maps to that track's option; -1 results if the track is not listed. When a
            // later group of the same slot also sets a position, its result replaces the earlier
            // one.
            if (override != null) {
                if (override.trackIndices.size() > 1) {
                    selectedIndices[rendererIndex] = findTrackIndex(selection, group, -1, true);
                } else {
                    selectedIndices[rendererIndex] = findTrackIndex(selection, group, override.trackIndices.get(0), false);
                }
            }
        }

        // finish existing selections
        for (int i = 0; i < selectedIndices.length; i++) {
            // The disabled check uses the slot's track type. A disabled type therefore keeps -2 in
            // all three arrays, and the getters return that value.
            if (!parameters.disabledTrackTypes.contains(toTrackType(i))) {
                if (selectedIndices[i] == -2)
                    selectedIndices[i] = -1;

                if (preferredIndices[i] == -2)
                    preferredIndices[i] = -1;

                if (fallbackIndices[i] == -2)
                    fallbackIndices[i] = -1;
            }
        }

        // set the final tracks
        for (int t = 0; t < trackGroups.length; t++) {
            //noinspection unchecked
            List<TrackOption> selections = groupedTracks[t];

            if (selections != null) {
                // Slots without groups stay null.
                trackGroups[t] = new TrackOption[selections.size()];
                //noinspection SuspiciousToArrayCall
                selections.toArray(trackGroups[t]);
            }
        }
    }

    /**
     * trackType is a slot from 0 to 3, and index is a list position, -1 or -2. When ready, the
     * builder is refreshed from the selector's current parameters so the change stacks on what the
     * selector already uses; it is then applied and pushed at once.
     */
    public void selectTrack(int trackType, int index, boolean info) {
        if (!isValidType(trackType))
            return;

        if (hasAnyTracks() && selector != null) {
            // track info are ready apply immediately
            parametersBuilder = selector.getParameters().buildUpon();

            applySelection(trackType, index, info);
            applyParameters();

            return;
        }

        // apply later
        if (info)
            Log.v(TAG, "select track pending. Type " + trackType + " index " + index);

        // applyPendingSelections replays stored requests later, and a later request for the same
        // slot replaces this one.
        pendingSelections[trackType] = index;
    }

    /**
     * Edits parametersBuilder only, so applyParameters must follow before the selector sees the
     * change. Assertions throw when no builder exists or the slot is out of range.
     */
    public void applySelection(int trackType, int index, boolean info) {
        Assertions.checkNotNull(parametersBuilder);
        Assertions.checkArgument(isValidType(trackType));

        if (info)
            Log.v(TAG, "select track active. Type " + trackType + " index " + index);

        int rendererType = toTrackType(trackType);

        // Every call sets the type's disabled flag, so any index other than -2 enables the type
        // again.
        parametersBuilder.setTrackTypeDisabled(rendererType, index == -2);

        // -1 drops the overrides for the type and lets the selector choose, without changing the
        // preferred position.
        if (index == -1) {
            parametersBuilder.clearOverridesOfType(rendererType);
        } else if (index != -2) {
            // if index == -2 nothing more has to be done

            // only valid track positions are applied
            if (index < 0 || (hasTrackGroups(trackType) && index < trackGroups[trackType].length)) {
                // Negative values other than -1 and -2, and positions past the list, return
                // without recording a position; the disabled flag set above stays on the builder.
                if (index < 0) {
                    return;
                }

                // Example: with slot 1 holding [All, 720p, 1080p], index 0 overrides the group
                // with all listed tracks and index 2 overrides it with the 1080p track alone.
                // Either one becomes the preferred position.
                TrackOption track = trackGroups[trackType][index];
                parametersBuilder.setOverrideForType(new TrackSelectionOverride(track.group, track.trackIndices));
                preferredIndices[trackType] = index;
            } else {
                return;
            }
        }

        // Reached for -2, for -1 and for accepted positions.
        selectedIndices[trackType] = index;
    }

    public void setPreferredFormat(int trackType, Format format) {
        if (!isValidType(trackType))
            return;

        // Stored even before tracks exist, so updateTracks can use it when the player selects
        // several tracks.
        preferredFormats[trackType] = format;

        // The fallback is recomputed only when the preferred position is an "All" option; with a
        // single-track preference the fallback keeps its value.
        if (hasTrackGroups(trackType)
                && preferredIndices != null
                && fallbackIndices != null
                && format != null
                && preferredIndices[trackType] >= 0
                && trackGroups[trackType][preferredIndices[trackType]].trackIndices.size() > 1) {
            // "All" option was selected AND format is being set AND there is actually more than one track to select from
            // update the fallback option
            fallbackIndices[trackType] = findBestFormatIndex(Arrays.asList(trackGroups[trackType]), trackType, format);
        }
    }

    /**
     * Forwards to the nested selector's one-shot positional overrides and preferences, and does
     * nothing before initialize.
     */
    public void updateParameters(int videoTrackIndex, int audioTrackIndex, int textTrackIndex,
                                 List<String> languages, List<String> subtitleLanguages, List<String> audioMimeTypes,
                                 boolean tunneling) {
        if (selector != null)
            selector.updateSelection(videoTrackIndex, audioTrackIndex, textTrackIndex, languages, subtitleLanguages, audioMimeTypes, tunneling);
    }

    /**
     * Assertions throw when there is no builder or no selector.
     */
    public void applyParameters() {
        Assertions.checkNotNull(parametersBuilder);
        Assertions.checkNotNull(selector);

        selector.setParameters(parametersBuilder);
    }

    /**
     * Each stored request goes through selectTrack. While tracks or the selector are still
     * missing, the requests stay stored for a later call.
     */
    public void applyPendingSelections(boolean info) {
        // Nothing is applied or cleared until tracks and selector are both present, so stored
        // requests are kept until then.
        if (!hasAnyTracks() || selector == null)
            return;

        // Readiness was just checked, so each selectTrack call applies at once and does not store
        // the request again.
        for (int i = 0; i < pendingSelections.length; i++)
            if (pendingSelections[i] != -3)
                selectTrack(i, pendingSelections[i], info);

        // no ongoing updates
        resetPendingSelections();
    }

    public void setTracks(Tracks tracks) {
        // Skips the rebuild when the new Tracks equal the stored ones. initialize must have run,
        // because the selector's parameters are read here. Those parameters include overrides the
        // selector recorded during its last selection.
        if (!Objects.equal(this.tracks, tracks)) {
            this.tracks = tracks;
            updateTracks(tracks,
                    Util.castNonNull(selector).getParameters());
        }
    }

    /**
     * Same as setTracks, but the caller chooses the parameters instead of taking the selector's.
     */
    public void setTracksAndParameters(Tracks tracks, DefaultTrackSelector.Parameters parameters) {
        if (!Objects.equal(this.tracks, tracks)) {
            this.tracks = tracks;
            updateTracks(tracks, parameters);
        }
    }

    /**
     * Null until tracks have been built. Callers may edit it and then call applyParameters.
     */
    public DefaultTrackSelector.Parameters.Builder getParametersBuilder() {
        return parametersBuilder;
    }

    /**
     * Highest declared bitrate seen by the selector's last selection across all groups. It is
     * Format.NO_VALUE before any selection or when there is no selector.
     */
    public long getMaxBitrate() {
        return selector != null ? selector.maxBitrate : Format.NO_VALUE;
    }

    /**
     * -2 when no lists have been built or the slot is out of range.
     */
    public int getFallbackIndex(int trackType) {
        return isValidType(trackType) && fallbackIndices != null
                ? fallbackIndices[trackType]
                : -2;
    }

    /**
     * persistent returns the preferred position, meaning the last explicit or detected choice;
     * otherwise it returns the selected one, meaning the override now in the parameters. Both are
     * -2 when nothing has been built.
     */
    public int getSelectedIndex(int trackType, boolean persistent) {
        if (isValidType(trackType)
                && selectedIndices != null
                && preferredIndices != null)
            return persistent ? preferredIndices[trackType] : selectedIndices[trackType];
        else
            return -2;
    }

    /**
     * The count includes the synthetic "All" options.
     */
    public int getTrackCount(int trackType) {
        return hasTrackGroups(trackType)
                ? trackGroups[trackType].length
                : 0;
    }

    /**
     * Null for a negative or out-of-range position, or for a slot without groups.
     */
    public Player.TrackInfo getTrackInfo(int trackType, int position) {
        return position >= 0 && hasTrackGroups(trackType) && position < trackGroups[trackType].length
                ? trackGroups[trackType][position].trackInfo
                : null;
    }

    public TrackSelector getSelector() {
        return selector;
    }

    /**
     * True once updateTracks has filled any slot.
     */
    public boolean hasAnyTracks() {
        for (TrackOption[] track : trackGroups)
            if (track != null)
                return true;

        return false;
    }

    /**
     * Initializes the instance.
     */
    public void initialize(Context context, float bandwidthFraction, int bitrate) {
        // Fractions above zero are clamped into the range 0.2 to 1.0, and anything else becomes
        // 0.7. For example, 1.5 gives 1.0, 0.1 gives 0.2 and 0 gives 0.7.
        bandwidthFraction = (bandwidthFraction > 0.0f) ? Math.max(0.2f, Math.min(bandwidthFraction, 1.0f)) : 0.7f;

        // A negative bitrate selects adaptive switching with durations of 10000, 25000 and 25000
        // milliseconds and the clamped fraction. Otherwise RandomTrackSelection.Factory is built
        // from the value.
        ExoTrackSelection.Factory bandwidthMeter = (bitrate < 0)
                ? new AdaptiveTrackSelection.Factory(10000, 25000, 25000, bandwidthFraction)
                : new RandomTrackSelection.Factory(bitrate);

        selector = new OverridableTrackSelector(context, bandwidthMeter);
        DefaultTrackSelector.Parameters.Builder parametersBuilder = selector.buildUponParameters();
        // Lets the selector pick tracks beyond the reported capabilities when nothing else fits.
        // This matches updateTracks keeping a group's only over-capability track.
        parametersBuilder.setExceedRendererCapabilitiesIfNecessary(true);
        selector.setParameters(parametersBuilder);
    }

    /**
     * Pending selections and preferred formats are kept, so they apply again after the next
     * initialize and track report.
     */
    public void release() {
        selector = null;
        tracks = null;
        reset();
    }

    /**
     * -3 marks a slot with no pending request.
     */
    private void resetPendingSelections() {
        Arrays.fill(pendingSelections, -3);
    }

    /**
     * One selectable entry: either a single track of a group, or the "All" entry listing each kept
     * track of an adaptive group.
     */
    private static final class TrackOption {
        public final List<Integer> trackIndices;
        public final TrackGroup group;
        public final Player.TrackInfo trackInfo;

        public TrackOption(TrackGroup group, int trackIndex, Player.TrackInfo trackInfo) {
            this(group, ImmutableList.of(trackIndex), trackInfo);
        }

        public TrackOption(TrackGroup group, List<Integer> trackIndices, Player.TrackInfo trackInfo) {
            this.group = group;
            // The indices are copied into an ImmutableList.
            this.trackIndices = ImmutableList.copyOf(trackIndices);
            this.trackInfo = trackInfo;
        }
    }

    /**
     * A DefaultTrackSelector that, for one selection, can force a track chosen by position instead
     * of using the base logic. It records the forced choice as an override in the parameters and
     * remembers the highest bitrate it saw.
     */
    private static final class OverridableTrackSelector extends DefaultTrackSelector {
        private final Object lock;

        /**
         * Slot 0 is audio, 1 video and 2 text. -1 means no forced position, and the next selection
         * consumes each forced one.
         */
        private final int[] overrideIndices;

        /**
         * -1 until selectAllTracks first runs.
         */
        private long maxBitrate;
        /**
         * Non-null only while selectAllTracks runs; selectOverride writes forced choices into it.
         */
        private DefaultTrackSelector.Parameters.Builder parametersBuilder;

        /**
         * Parameters produced by the last selection when they differ from the requested ones.
         */
        private DefaultTrackSelector.Parameters overrideParameters;

        /**
         * Creates a new instance with the specified factory.
         *
         * @param context        Context
         * @param bandwidthMeter the factory passed to the base selector
         */
        public OverridableTrackSelector(Context context, ExoTrackSelection.Factory bandwidthMeter) {
            super(context, bandwidthMeter);
            this.overrideIndices = new int[3];

            Arrays.fill(overrideIndices, -1);
            maxBitrate = -1;

            lock = new Object();
        }

        /**
         * Return array of supported tracks for a track group.
         * Returns an empty array if the group reports no adaptive support for them.
         */
        private static int[] getSupportedTrackIndices(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                              int rendererIndex, int groupIndex) {
            // Identify and retain only supported track indices
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(rendererIndex);
            // Example: a group of four tracks whose track 1 is not handled gives [0, 2, 3] after
            // the copy below.
            int[] supportedIndices = new int[groups.get(groupIndex).length];
            int count = 0;
            for (int i = 0; i < supportedIndices.length; i++)
                if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, i) == C.FORMAT_HANDLED)
                    supportedIndices[count++] = i;

            supportedIndices = Arrays.copyOf(supportedIndices, count);

            // An empty result makes findOverride fall back to picking a single track.
            if (mappedTrackInfo.getAdaptiveSupport(rendererIndex, groupIndex, supportedIndices) == RendererCapabilities.ADAPTIVE_NOT_SUPPORTED)
                return new int[0];
            else
                return supportedIndices;
        }

        /**
         * Returns whether the level indicates that tracks are supported
         */
        private static boolean isSupportedLevel(int level) {
            // Support values carry other capability bits too, so only the masked format-support
            // part is compared.
            return (level & RendererCapabilities.FORMAT_SUPPORT_MASK) == C.FORMAT_HANDLED;
        }

        /**
         * Chooses the specified override for this renderer.
         */
        private Pair<ExoTrackSelection.Definition, Integer> selectOverride(int rendererIndex, MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
            // -1 and -2 leave selection to the base logic. For -2, updateSelection has already
            // disabled the type in the parameters.
            int overrideIndex = overrideIndices[rendererIndex];
            if (overrideIndex == -1 || overrideIndex == -2)
                return null;

            // Look for the override
            Pair<ExoTrackSelection.Definition, Integer> o = findOverride(toTrackType(rendererIndex), mappedTrackInfo, overrideIndex);

            // Cleared before use so the next selection runs the base logic again. The choice
            // carries on through the override written into parametersBuilder below, which
            // selectAllTracks keeps in overrideParameters.
            overrideIndices[rendererIndex] = -1; //single use allowed only

            // record the override in the parameters being built
            if (o != null)
                parametersBuilder.setOverrideForType(new TrackSelectionOverride(
                        o.first.group,
                        Ints.asList(o.first.tracks)
                ));

            // Null when no track matched, which lets the caller use the base selection.
            return o;
        }

        /**
         * Find track override for specified renderer.
         */
        private static Pair<ExoTrackSelection.Definition, Integer> findOverride(int trackType,
                                                  MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int overrideIndex) {
            // Walks every renderer of the requested type and every group in order, counting
            // overrideIndex down through the positions. In a group with more than one track and
            // adaptive support, position 0 is "All", followed by each supported track; other
            // groups list only their supported tracks.
            for (int overrideRendererIndex = 0;
                 overrideRendererIndex < mappedTrackInfo.getRendererCount();
                 overrideRendererIndex++) {
                if (mappedTrackInfo.getRendererType(overrideRendererIndex) == trackType) {
                    TrackGroupArray mappedTrackGroups = mappedTrackInfo.getTrackGroups(overrideRendererIndex);

                    for (int groupIndex = 0; groupIndex < mappedTrackGroups.length; groupIndex++) {
                        TrackGroup trackGroup = mappedTrackGroups.get(groupIndex);
                        boolean adaptiveSupported = mappedTrackInfo.getAdaptiveSupport(overrideRendererIndex, groupIndex, false)
                                != RendererCapabilities.ADAPTIVE_NOT_SUPPORTED;
                        ExoTrackSelection.Definition override = null;

                        // group has more than one track, "All" option is available
                        if (trackGroup.length > 1 && adaptiveSupported) {
                            // If "All" is requested but getSupportedTrackIndices returns nothing,
                            // overrideIndex stays 0 and the loop below picks the group's first
                            // supported track.
                            if (overrideIndex == 0) {
                                // "All" is selected
                                int[] trackIndices = getSupportedTrackIndices(mappedTrackInfo, overrideRendererIndex,
                                        groupIndex);
                                if (trackIndices.length > 0) {
                                    override = new ExoTrackSelection.Definition(trackGroup, trackIndices);
                                    return Pair.create(override, overrideRendererIndex);
                                }
                            } else {
                                // index 0 is the "All" option, so skip it
                                overrideIndex--;
                            }
                        }

                        // Unsupported tracks take no position. Example with index 4: an adaptive
                        // group of three supported tracks uses positions 0 to 3 and leaves
                        // overrideIndex at 0. The next group's first position is then chosen,
                        // which is its "All" option when it has one.
                        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++)
                            if (isSupportedLevel(mappedTrackInfo.getTrackSupport(overrideRendererIndex, groupIndex, trackIndex))) {
                                if (overrideIndex == 0) {
                                    override = new ExoTrackSelection.Definition(trackGroup, trackIndex);
                                    break;
                                }

                                overrideIndex--;
                            }

                        // Returns the definition paired with the renderer index it was found on.
                        if (override != null)
                            return Pair.create(override, overrideRendererIndex);
                    }
                }
            }

            // Null when the position lies past every listed track of this type.
            return null;
        }

        /**
         * Returns the parameters with the overrides recorded by the last selection, so callers
         * building on them keep those choices; otherwise it returns the base parameters. The lock
         * guards only overrideParameters.
         */
        @Override
        public DefaultTrackSelector.Parameters getParameters() {
            synchronized (lock) {
                DefaultTrackSelector.Parameters ov = overrideParameters;
                if (ov != null)
                    return ov;

            }

            return super.getParameters();
        }

        @Override
        protected ExoTrackSelection.Definition[] selectAllTracks(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                               int[][][] rendererFormatSupports, int[] rendererMixedMimeTypeAdaptationSupports,
                               DefaultTrackSelector.Parameters params) throws ExoPlaybackException {
            // Reset for each selection, then set to the largest declared bitrate over every track
            // of every renderer. Tracks without a bitrate are ignored.
            maxBitrate = Format.NO_VALUE;

            // determine max supported bandwidth
            for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
                TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);

                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                    TrackGroup group = trackGroups.get(groupIndex);
                    for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                        int trackBitrate = group.getFormat(trackIndex).bitrate;
                        if (trackBitrate != Format.NO_VALUE && trackBitrate > maxBitrate)
                            maxBitrate = trackBitrate;
                    }
                }
            }

            // builder collecting the overrides chosen during this selection
            parametersBuilder = params.buildUpon();

            // Figure out the suggest tracks using the base selector
            ExoTrackSelection.Definition[] selected = super.selectAllTracks(mappedTrackInfo, rendererFormatSupports, rendererMixedMimeTypeAdaptationSupports, params);

            // now retrieve the final parameters
            DefaultTrackSelector.Parameters newParameters = parametersBuilder.build();
            // Stores the result only when an override changed it; otherwise an earlier stored
            // value stays until setParameters clears it.
            if (!newParameters.equals(params)) {
                synchronized (lock) {
                    this.overrideParameters = newParameters;
                }
            }

            parametersBuilder = null;

            return selected;
        }

        @Override
        protected Pair<ExoTrackSelection.Definition, Integer> selectAudioTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                           int[][][] formatSupport,
                                           int[] mixedMimeTypeAdaptationSupport,
                                           DefaultTrackSelector.Parameters params) throws ExoPlaybackException {
            // A forced position in slot 0 replaces the base audio choice.
            Pair<ExoTrackSelection.Definition, Integer> override = selectOverride(0, mappedTrackInfo);
            return override == null ? super.selectAudioTrack(mappedTrackInfo,
                            formatSupport,
                            mixedMimeTypeAdaptationSupport,
                            params)
                    : override;
        }

        @Override
        protected Pair<ExoTrackSelection.Definition, Integer> selectTextTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                               int[][][] formatSupport,
                                               DefaultTrackSelector.Parameters params,
                                               String tunnelingAudioSessionId) throws ExoPlaybackException {
            // A forced position in slot 2 replaces the base text choice.
            Pair<ExoTrackSelection.Definition, Integer> override = selectOverride(2, mappedTrackInfo);
            return override == null ? super.selectTextTrack(mappedTrackInfo,
                            formatSupport,
                            params,
                            tunnelingAudioSessionId)
                    : override;
        }

        @Override
        protected Pair<ExoTrackSelection.Definition, Integer> selectVideoTrack(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                               int[][][] formatSupport,
                                               int[] mixedMimeTypeAdaptationSupport,
                                               DefaultTrackSelector.Parameters params,
                                               String selectedAudioLanguage) throws ExoPlaybackException {
            // A forced position in slot 1 replaces the base video choice.
            Pair<ExoTrackSelection.Definition, Integer> override = selectOverride(1, mappedTrackInfo);
            return override == null ?
                    super.selectVideoTrack(mappedTrackInfo,
                            formatSupport,
                            mixedMimeTypeAdaptationSupport,
                            params,
                            selectedAudioLanguage)
                    : override;
        }

        /**
         * Explicit parameters from outside drop the recorded ones, so getParameters returns the
         * base value again.
         */
        @Override
        public void setParameters(TrackSelectionParameters parameters) {
            synchronized (lock) {
                overrideParameters = null;
            }

            super.setParameters(parameters);
        }

        /**
         * Applies the same clearing for the builder form, which TracksAdapter and updateSelection
         * use.
         */
        @Override
        public void setParameters(DefaultTrackSelector.Parameters.Builder parametersBuilder) {
            synchronized (lock) {
                overrideParameters = null;
            }
            super.setParameters(parametersBuilder);
        }

        /**
         * Sets forced positions for the next selection and rebuilds the parameters from the
         * current ones. It disables types marked -2, applies language, MIME type and tunneling
         * preferences, and pushes the result through setParameters.
         */
        public void updateSelection(int videoTrackIndex, int audioTrackIndex, int textTrackIndex,
                                    List<String> languages, List<String> subtitleLanguages, List<String> audioMimeTypes, boolean tunneling) {
            // Slot 1 gets the video, slot 0 the audio and slot 2 the text track index. A -2 in
            // any slot disables that renderer's type below.
            overrideIndices[1] = videoTrackIndex;
            overrideIndices[0] = audioTrackIndex;
            overrideIndices[2] = textTrackIndex;

            // Starting from getParameters keeps earlier preferences, while clearOverrides drops
            // every recorded override so that the forced positions decide afresh.
            DefaultTrackSelector.Parameters.Builder builder = getParameters().buildUpon();
            builder.clearOverrides();

            for (int type = 0; type < overrideIndices.length; type++)
                if (overrideIndices[type] == -2)
                    builder.setTrackTypeDisabled(toTrackType(type), true);

            // A null list leaves the existing preference unchanged, while an empty list sets an
            // empty preference.
            if (languages != null)
                builder.setPreferredAudioLanguages(normalizeLanguages(languages).toArray(new String[0]));

            if (subtitleLanguages != null)
                builder.setPreferredTextLanguages(normalizeLanguages(subtitleLanguages).toArray(new String[0]));

            if (audioMimeTypes != null)
                builder.setPreferredAudioMimeTypes(audioMimeTypes.toArray(new String[0]));

            builder.setTunnelingEnabled(tunneling);

            // This also clears overrideParameters, through the setParameters override above.
            setParameters(builder);
        }
    }
}
