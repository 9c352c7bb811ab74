/*
 * Drives SimpleDownloadPlayerActivity under Robolectric against a tiny generated MP4 served by
 * MediaHost. It checks layout, download, playback, seeking, view and navigation modes, the info
 * screen, the sensor dialog and the lifecycle. Each test first calls start, or play, which also
 * waits for PLAYING. start writes the file into a temporary folder, serves it and creates the
 * activity. The test then moves time with idle or until, which read the controller and a fields
 * that start sets.
 */
package fr.weltetra.champagne360;

import static android.view.View.*;
import static com.panframe.android.lib.PFAssetStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import android.widget.SeekBar.OnSeekBarChangeListener;
import com.panframe.android.lib.*;
import com.weltetra.champagne360.R;
import example.media.MediaHost;
import java.io.*;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SimpleDownloadPlayerActivityTest {
  static final String VA = "video_360_VA.mp4";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  ActivityController<SimpleDownloadPlayerActivity> controller;
  SimpleDownloadPlayerActivity a;

  /** Serves a 10 s MP4 (ftyp, then moov holding mvhd) as video/NAME, and creates the activity. */
  SimpleDownloadPlayerActivity start(String name) {
    try (DataOutputStream mp4 = new DataOutputStream(new FileOutputStream(new File(folder.newFolder("video"), name)))) {
      // A header-only ftyp box of size 8 leads the file.
      mp4.writeInt(8); mp4.writeBytes("ftyp");
      // moov's declared size covers its own 8-byte header plus the nested mvhd.
      mp4.writeInt(8 + 32); mp4.writeBytes("moov");
      // A zero version byte selects the 32-bit layout; zero flags and zero creation and
      // modification times follow.
      mp4.writeInt(32); mp4.writeBytes("mvhd"); mp4.writeInt(0); mp4.writeInt(0); mp4.writeInt(0);
      // A timescale of 1000 units per second and a duration of 10000 units give the 10 s that
      // later becomes the scrubber's max of 10.
      mp4.writeInt(1000); mp4.writeInt(10000);
      // Serving the temporary root maps the request path /video/NAME to the file just written.
      MediaHost.serve(folder.getRoot());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // Only create() runs, so tests that need pause or destroy drive the controller themselves.
    controller = Robolectric.buildActivity(SimpleDownloadPlayerActivity.class).create();
    return a = controller.get();
  }

  /** Runs the main looper, beside the download's thread, until the asset reports STATUS. */
  void until(PFAssetStatus status) {
    // Up to 100 rounds of zero-length idle, each parking 0.1 s, give the asset about 10 s of real
    // time before the assert fails.
    for (int i = 0; i < 100 && a._pfasset.getStatus() != status; i++) idle(0);
    assertEquals(status, a._pfasset.getStatus());
  }

  /**
   * Runs looper tasks due within the given seconds of looper time, then parks the test thread 0.1
   * s of real time.
   */
  void idle(int seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    LockSupport.parkNanos(100_000_000);
  }

  void play() {
    start(VA);
    until(PLAYING);
  }

  int[] visibility(View... views) {
    return Arrays.stream(views).mapToInt(View::getVisibility).toArray();
  }

  /**
   * Identifies the button's current image by the resource id its drawable was created from.
   */
  int image(ImageButton button) { return shadowOf(button.getDrawable()).getCreatedFromResId(); }

  boolean keepsScreenOn() {
    return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test public void startsWithControlsHiddenAndFetchesVA() {
    start(VA);
    assertArrayEquals(new int[] {GONE, GONE, GONE, VISIBLE}, visibility(a._playButton, a._touchButton, a._scrubber, a._downloadProgress));
    assertFalse(a._scrubber.isEnabled());
    assertSame(a._pfview.getView(), a._frameContainer.getChildAt(0));
    // The host is media.example; MediaHost's proxy setting routes this request to the local
    // server.
    assertEquals("http://media.example/video/" + VA, a._pfasset.getUrl());
  }

  /**
   * With French resources the activity is expected to ask for the VF file.
   */
  @Test @Config(qualifiers = "fr") public void frenchFetchesVF() {
    assertEquals("http://media.example/video/video_360_VF.mp4", start("video_360_VF.mp4")._pfasset.getUrl());
  }

  @Test public void downloadShowsControlsAndPlays() {
    play();
    assertEquals(100, a._downloadProgress.getProgress());
    assertArrayEquals(new int[] {INVISIBLE, INVISIBLE, GONE, VISIBLE, VISIBLE, VISIBLE}, visibility(a._imageView_splashcreen,
        a._textView_videoLoading, a._downloadProgress, a._playButton, a._touchButton, a._scrubber));
  }

  @Test public void playingMovesThumbUntilComplete() {
    play();
    assertTrue(keepsScreenOn() && a._scrubber.isEnabled());
    assertEquals(10, a._scrubber.getMax());
    assertEquals(R.drawable.btn_pause, image(a._playButton));
    // Three seconds of looper time move the thumb to 3, so progress counts seconds.
    idle(3);
    assertEquals(3, a._scrubber.getProgress());
    // Eight more seconds reach 11 s, past the 10 s end, so the asset has completed.
    idle(8);
    assertEquals(COMPLETE, a._pfasset.getStatus());
    assertEquals(R.drawable.btn_play, image(a._playButton));
    assertFalse(keepsScreenOn());
  }

  @Test public void playButtonPausesAndPlays() {
    play();
    a._playButton.performClick();
    until(PAUSED);
    assertEquals(R.drawable.btn_play, image(a._playButton));
    a._playButton.performClick();
    until(PLAYING);
  }

  @Test public void dragSeeks() {
    play();
    // Simulates a drag by wrapping a programmatic setProgress in the listener's start and stop
    // calls; the seek is expected once tracking stops.
    OnSeekBarChangeListener drag = shadowOf(a._scrubber).getOnSeekBarChangeListener();
    drag.onStartTrackingTouch(a._scrubber);
    a._scrubber.setProgress(7);
    drag.onStopTrackingTouch(a._scrubber);
    // The cast truncates any time played since the seek, so 7.05 still reads 7.
    assertEquals(7, (int) a._pfasset.getPlaybackTime());
  }

  @Test public void vrButtonSwitchesViewMode() {
    start(VA)._touchButton.performClick();
    assertEquals(2, a._pfview.mode);
    assertEquals(R.drawable.btn_classic, image(a._touchButton));
    a._touchButton.performClick();
    assertEquals(0, a._pfview.mode);
    assertEquals(R.drawable.btn_vr, image(a._touchButton));
  }

  @Test public void infoButtonShowsInfo() {
    start(VA)._btn_info.performClick();
    // The button is checked through the intent it started; the InfoActivity built from that intent
    // must show the info string as its first view.
    Intent intent = shadowOf(a).getNextStartedActivity();
    ViewGroup content = Robolectric.buildActivity(InfoActivity.class, intent).setup().get().findViewById(android.R.id.content);
    assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(a.getString(R.string.info), ((TextView) content.getChildAt(0)).getText().toString());
  }

  @Test public void withoutGyroscopeDialogAndTouch() {
    play();
    // No gyroscope is registered here, so a warning dialog is expected.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(R.string.no_sensor), shadowOf(dialog).getMessage().toString());
    assertEquals(a.getString(R.string.settings_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    a._touchButton.performClick();
    assertEquals(PFNavigationMode.TOUCH, a._pfview.navigationMode);
  }

  @Test public void withGyroscopeMotion() {
    // Adding a gyroscope before start makes motion navigation available.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    play();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(PFNavigationMode.MOTION, a._pfview.navigationMode);
  }

  @Test public void stoppedResetsScrubber() {
    play();
    idle(2);
    // Calls the activity's observer callback directly to simulate STOPPED after 2 s of play.
    a.onStatusMessage(a._pfasset, STOPPED);
    assertEquals(0, a._scrubber.getProgress());
    assertFalse(a._scrubber.isEnabled() || keepsScreenOn());
  }

  @Test public void leavingPausesAndReleases() {
    play();
    controller.pause();
    until(PAUSED);
    controller.destroy();
    // After destroy, a progress change must survive a looper run, so nothing updates the scrubber
    // any more.
    a._scrubber.setProgress(5);
    idle(0);
    assertEquals(5, a._scrubber.getProgress());
  }

  @Test public void menuInflates() {
    // The PopupMenu serves only to obtain an empty Menu to inflate into.
    Menu menu = new PopupMenu(start(VA), null).getMenu();
    assertTrue(a.onCreateOptionsMenu(menu));
    assertEquals(R.id.menu_settings, menu.getItem(0).getItemId());
  }

  @Test public void missingVideoGivesError() {
    // Only other.mp4 is served, so the activity's request for the VA file gets a 404 and ends in
    // ERROR with the controls still hidden.
    start("other.mp4");
    until(ERROR);
    assertArrayEquals(new int[] {GONE, GONE, GONE, VISIBLE}, visibility(a._playButton, a._touchButton, a._scrubber, a._downloadProgress));
  }
}
