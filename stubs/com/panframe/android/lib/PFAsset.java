// Stand-in for the 360 video player library's asset: downloads the MP4 for real and keeps a
// playback clock (SystemClock), with no decoding.
package com.panframe.android.lib;

import static com.panframe.android.lib.PFAssetStatus.*;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Status changes reach the observer through posts to the main thread, and none arrive after
 * release. The playback clock advances by uptime while playing, and completion fires from a
 * main-thread timer set to the duration read from the MP4's mvhd box. A real player would instead
 * finish when its decoder reaches the end of the stream.
 */
public class PFAsset {
  final Context context;
  final PFAssetObserver observer;
  final Handler main = new Handler(Looper.getMainLooper());
  String url;
  PFAssetStatus status;
  int progress;
  double duration;
  volatile boolean playing, released;
  volatile double position;
  volatile long startedAt;
  final Runnable end = () -> { run(false, 0); report(COMPLETE, progress); };

  PFAsset(Context context, String url, PFAssetObserver observer) {
    this.context = context;
    this.url = url;
    this.observer = observer;
  }

  void load() {
    report(LOADED, 0);
    new Thread(this::download).start();
  }

  private void download() {
    try {
      HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
      if (http.getResponseCode() != 200) throw new IOException(url + ": " + http.getResponseCode());
      File file = new File(context.getCacheDir(), url.substring(url.lastIndexOf('/') + 1));
      long total = http.getContentLengthLong(), done = 0;
      try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[8192];
        for (int n, last = -1; (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
          int percent = (int) (100 * (done += n) / total);
          if (percent != last) report(DOWNLOADING, last = percent);
        }
      }
      duration = movieDuration(file);
      url = file.getPath();
      report(DOWNLOADED, 100);
    } catch (IOException e) {
      report(ERROR, progress);
    }
  }

  /** Seconds from the movie header box (moov/mvhd): duration / timescale. */
  static double movieDuration(File file) throws IOException {
    try (RandomAccessFile mp4 = new RandomAccessFile(file, "r")) {
      byte[] type = new byte[4];
      for (long at = 0, size; at + 8 <= mp4.length(); at += size) {
        mp4.seek(at);
        size = mp4.readInt() & 0xffffffffL;
        mp4.readFully(type);
        if (size == 1) size = mp4.readLong();
        String box = new String(type, "ISO-8859-1");
        if (box.equals("moov")) {
          size = 8;
        } else if (box.equals("mvhd")) {
          boolean wide = mp4.readUnsignedByte() == 1;
          mp4.skipBytes(wide ? 19 : 11);
          long timescale = mp4.readInt() & 0xffffffffL;
          return (wide ? mp4.readLong() : mp4.readInt() & 0xffffffffL) / (double) timescale;
        } else if (size < 8) {
          break;
        }
      }
    }
    return 0;
  }

  private void report(PFAssetStatus next, int percent) {
    main.post(() -> {
      if (released) return;
      status = next;
      progress = percent;
      observer.onStatusMessage(this, next);
    });
  }

  private void run(boolean play, double at) {
    position = at;
    playing = play;
    startedAt = SystemClock.uptimeMillis();
    main.removeCallbacks(end);
    if (play) main.postDelayed(end, (long) ((duration - at) * 1000));
  }

  public PFAssetStatus getStatus() { return status; }

  public int getDownloadProgress() { return progress; }

  public String getUrl() { return url; }

  public double getDuration() { return duration; }

  public double getPlaybackTime() {
    return playing ? Math.min(duration, position + (SystemClock.uptimeMillis() - startedAt) / 1000.0) : position;
  }

  public void play() {
    run(true, position);
    report(PLAYING, progress);
  }

  public void pause() {
    run(false, getPlaybackTime());
    report(PAUSED, progress);
  }

  public void setPLaybackTime(double time) { run(playing, time); }

  public void release() {
    released = true;
    run(false, position);
  }
}
