/*
 * Runs the real app inside Robolectric instead of checking it. It serves the folder named by the
 * videos property, switches resources to French when lang is fr, then builds and shows the player
 * activity. After that it steps the main looper until the asset stops.
 */
package fr.weltetra.champagne360;

import static com.panframe.android.lib.PFAssetStatus.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import example.media.MediaHost;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

/** Starts the app (not a test): see README. Runs until the video completes, or an hour. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test public void start() throws Exception {
    // Sends Robolectric's log output to the console so the app's log lines show.
    ShadowLog.stream = System.out;
    // The videos property must be set, since a null path makes File throw NullPointerException.
    MediaHost.serve(new File(System.getProperty("videos")));
    if ("fr".equals(System.getProperty("lang"))) RuntimeEnvironment.setQualifiers("fr");
    SimpleDownloadPlayerActivity app = Robolectric.buildActivity(SimpleDownloadPlayerActivity.class).setup().get();
    // 36000 steps of 100 ms of looper time make the hour; COMPLETE or ERROR ends the loop early.
    for (int i = 0; i < 36000 && app._pfasset.getStatus() != COMPLETE
        && app._pfasset.getStatus() != ERROR; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      // The short real sleep lets work off the main thread go on between looper steps.
      Thread.sleep(10);
    }
  }
}
