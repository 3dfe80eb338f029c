/*
 * Supplies time-shift URLs for WindowPauseLiveSource by driving the player's config store: the
 * base URI string is handed to it, and each millisecond window becomes Dates before the store
 * yields the URL.
 */
package tv.caldalin.smlexoplayer;

import android.net.Uri;
import android.text.TextUtils;

import app.playback.WindowPauseLiveSource;

import java.util.Date;

class TimeShiftUriResolver implements WindowPauseLiveSource.UrlCreator {
    private final Player.ConfigStore player;

    TimeShiftUriResolver(Player.ConfigStore player) {
        this.player = player;
    }

    @Override
    public boolean setBaseUri(Uri uri) {
        player.setUserAgent(uri.toString());
        return player.isOffline();
    }

    @Override
    public Uri createUrl(long startTime, long endTime) {
        Date s = new Date(startTime);
        Date e = new Date(endTime);

        player.setValidityWindow(s, e);

        String url = player.getLabel(player.getRetryCount());
        // An empty or null string from the store yields null rather than an empty Uri.
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }
}
