/*
 * Logs playback quality figures every five minutes. The reporter reschedules itself on the given
 * handler and logs the change since the previous report in TCP retransmissions and in the player's
 * stream counters. Each report fills a fresh PlaybackStats from the player proxy and from
 * /proc/net/netstat, then compares it with the previous one and keeps it as the new baseline.
 * Wi-Fi details are logged on each run even while reporting is disabled, but counters are only
 * read and the baseline only moves while reporting is enabled. The stream label gates the
 * per-stream lines and is cleared by stop.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

class PlaybackStatsReporter {

  private final Context context;
  private final Handler handler;
  private final Runnable reportTask;
  private final PlayerProxy playerProxy;
  /**
   * Baseline for the deltas; it starts with the system retransmit count taken at construction, so
   * the first report counts only retransmissions since the reporter was created.
   */
  private PlaybackStats lastStats;
  /**
   * Prefix for the per-stream lines; while it is null only the TCP line is logged.
   */
  private String streamLabel;
  private boolean reportingEnabled;

  public PlaybackStatsReporter(Context context, Handler handler, PlayerProxy playerProxy) {
    this.context = context;
    this.handler = handler;
    this.playerProxy = playerProxy;
    reportTask = () -> reportAndReschedule();
    // The first report runs 300000 ms, five minutes, after construction; each run then posts the
    // same task again.
    handler.postDelayed(reportTask, 300000);
    lastStats = new PlaybackStats();
    lastStats.tcpRetransmits = readTcpRetransmits();
  }

  /**
   * Sums the TCPFastRetrans, TCPForwardRetrans and TCPSlowStartRetrans columns from
   * /proc/net/netstat, returning 0 when the file can't be read or no values line parses.
   */
  private int readTcpRetransmits() {
    BufferedReader reader = null;
    int retransmits = 0;
    try {
      reader = new BufferedReader(new FileReader("/proc/net/netstat"));
      String line;
      boolean titleParsed = false;
      int indexTCPFastRetrans = -1;
      int indexTCPForwardRetrans = -1;
      int indexTCPSlowStartRetrans = -1;
      for (; (line = reader.readLine()) != null; ) {
        // The first "TcpExt:" line is a header of column names and a later one holds the values,
        // so both split the same way and a name's index in the header is also its value's index.
        if (line.startsWith("TcpExt:")) {
          String[] tokens = line.split(" ");
          if (! titleParsed) {
            for (int i = 0; i < tokens.length; i++) {
              // A column missing from the header keeps index -1 and adds nothing, so the sum
              // covers only the columns present; for example header indices 3 and 7 with values
              // "12" and "5" and no slow-start column give 17.
              if (indexTCPFastRetrans == -1 && "TCPFastRetrans".equals(tokens[i])) {
                indexTCPFastRetrans = i;
              } else if (indexTCPForwardRetrans == -1 && "TCPForwardRetrans".equals(tokens[i])) {
                indexTCPForwardRetrans = i;
              } else if (indexTCPSlowStartRetrans == -1 && "TCPSlowStartRetrans".equals(tokens[i])) {
                indexTCPSlowStartRetrans = i;
              }
            }
            titleParsed = true;
          } else {
            try {
              int sum = 0;
              if (indexTCPFastRetrans != -1) {
                sum += Integer.parseInt(tokens[indexTCPFastRetrans]);
              }
              if (indexTCPForwardRetrans != -1) {
                sum += Integer.parseInt(tokens[indexTCPForwardRetrans]);
              }
              if (indexTCPSlowStartRetrans != -1) {
                sum += Integer.parseInt(tokens[indexTCPSlowStartRetrans]);
              }
              retransmits = sum;
            } catch (NumberFormatException e) {
              // A values line that fails to parse is skipped and the next "TcpExt:" line is tried
              // as values, since the header is already marked parsed.
              continue;
            }
            // Stops at the first values line that parses, so only that line's sum is returned.
            break;
          }
        }
      }
    } catch (IOException e) {
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
        }
      }
    }
    return retransmits;
  }

  /**
   * Logs one report; when disabled, or when the proxy cannot fill the statistics, it returns
   * before the baseline is replaced, so the next successful report measures from the older
   * baseline.
   */
  private void report() {
    // checkSelfPermission, used by logWifiInfo, needs API 23 (M), so older devices skip the Wi-Fi
    // line.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      logWifiInfo();
    }
    if (! reportingEnabled) {
      return;
    }
    PlaybackStats curStats = new PlaybackStats();
    if (! playerProxy.fillStreamStatistics(curStats)) {
      return;
    }
    curStats.tcpRetransmits = readTcpRetransmits();
    // A counter that went down, such as after a new stream restarted its counts, zeroes that
    // baseline field, so the delta is the new total; a baseline of 50 dropped frames against a
    // current 10 logs 10.
    lastStats.resetDecreasedCounters(curStats);
    logMessage("TCP/IP packet retransmissions number: "
            + (curStats.tcpRetransmits - lastStats.tcpRetransmits));
    if (streamLabel != null) {
      // Bitrate is logged as the current value, not a difference, since it is a rate rather than a
      // running count.
      logMessage(streamLabel + " Bitrate: " + curStats.bitrate);
      logMessage(streamLabel + " Dropped frames: "
              + (curStats.droppedFrames - lastStats.droppedFrames));
      logMessage(streamLabel + " Buffer underrun: "
              + (curStats.bufferUnderruns - lastStats.bufferUnderruns));
      logMessage(streamLabel + " Buffer overrun: "
              + (curStats.bufferOverruns - lastStats.bufferOverruns));
      logMessage(streamLabel + " Audio continuity counter errors: "
              + (curStats.audioContinuityErrors - lastStats.audioContinuityErrors));
      logMessage(streamLabel + " Video continuity counter errors: "
              + (curStats.videoContinuityErrors - lastStats.videoContinuityErrors));
    }
    // The current figures become the baseline for the next report.
    lastStats = curStats;
  }

  private void reportAndReschedule() {
    report();
    // Rescheduling follows the report, so runs are spaced 300000 ms apart, counted from the end of
    // each report.
    handler.postDelayed(reportTask, 300000);
  }

  private void logWifiInfo() {
    // Without ACCESS_WIFI_STATE the Wi-Fi line is skipped rather than calling the WifiManager.
    if (context.checkSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) !=
        PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // The application context is used to get the WifiManager rather than the context passed in.
    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    if (wifiManager == null || !wifiManager.isWifiEnabled()) {
      return;
    }
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo != null) {
      Log.i("QMS", "ssid='" + wifiInfo.getSSID()
          + "' level=" + wifiInfo.getRssi()
          + " freq=" + wifiInfo.getFrequency());
    }
  }

  private void logMessage(String message) {
    Log.i("QMS", "QMS_NGSTB " + message);
  }

  public void setStreamLabel(String value) {
    streamLabel = value;
  }

  /**
   * The final report runs while the stream label is still set, so its per-stream lines are logged
   * before the label is cleared.
   */
  public void stop() {
    report();
    streamLabel = null;
  }

  public void setReportingEnabled(boolean reportingEnabled) {
    this.reportingEnabled = reportingEnabled;
  }

  /**
   * Holds cumulative counters from one reading plus the bitrate at that moment; reports subtract
   * one snapshot from the next.
   */
  public static final class PlaybackStats {
    public int tcpRetransmits;
    public int droppedFrames;
    public int videoContinuityErrors;
    public int audioContinuityErrors;
    public int bufferUnderruns;
    public int bufferOverruns;
    public int bitrate;

    public PlaybackStats() {
      tcpRetransmits = 0;
      droppedFrames = 0;
      videoContinuityErrors = 0;
      audioContinuityErrors = 0;
      bufferUnderruns = 0;
      bufferOverruns = 0;
      bitrate = 0;
    }

    /**
     * Called on the older snapshot with the newer one; it zeroes each field of its own whose newer
     * value is smaller, so subtracting it from the newer one never gives a negative delta. Bitrate
     * is not compared since it is never subtracted.
     */
    public void resetDecreasedCounters(PlaybackStats other) {
      if (other.tcpRetransmits < tcpRetransmits) {
        tcpRetransmits = 0;
      }
      if (other.droppedFrames < droppedFrames) {
        droppedFrames = 0;
      }
      if (other.videoContinuityErrors < videoContinuityErrors) {
        videoContinuityErrors = 0;
      }
      if (other.audioContinuityErrors < audioContinuityErrors) {
        audioContinuityErrors = 0;
      }
      if (other.bufferUnderruns < bufferUnderruns) {
        bufferUnderruns = 0;
      }
      if (other.bufferOverruns < bufferOverruns) {
        bufferOverruns = 0;
      }
    }
  }
}
