package fr.weltetra.champagne360;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import com.panframe.android.lib.PFAssetStatus;
import com.sun.net.httpserver.HttpServer;
import example.media.MediaHost;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SimpleDownloadPlayerActivityTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  HttpServer host;
  ActivityController<SimpleDownloadPlayerActivity> controller;

  @After public void stopHost() { host.stop(0); }

  /** Serves a 10 s MP4 (ftyp, then moov holding mvhd) as video/NAME, and creates the activity. */
  SimpleDownloadPlayerActivity start(String name) throws Exception {
    File video = folder.newFolder("video");
    try (DataOutputStream mp4 = new DataOutputStream(new FileOutputStream(new File(video, name)))) {
      mp4.writeInt(16); mp4.writeBytes("ftypisom"); mp4.writeInt(0);
      mp4.writeInt(8 + 32); mp4.writeBytes("moov");
      mp4.writeInt(32); mp4.writeBytes("mvhd"); mp4.writeInt(0); mp4.writeInt(0); mp4.writeInt(0);
      mp4.writeInt(1000); mp4.writeInt(10000);
    }
    host = MediaHost.serve(folder.getRoot());
    controller = Robolectric.buildActivity(SimpleDownloadPlayerActivity.class).create();
    return controller.get();
  }

  @Test public void startsWithControlsHiddenAndFetchesVA() throws Exception {
    SimpleDownloadPlayerActivity a = start("video_360_VA.mp4");
    assertEquals(View.GONE, a._playButton.getVisibility());
    assertEquals(View.GONE, a._touchButton.getVisibility());
    assertEquals(View.GONE, a._scrubber.getVisibility());
    assertEquals(View.VISIBLE, a._progress2.getVisibility());
    assertFalse(a._scrubber.isEnabled());
    assertSame(a._pfview.getView(), a._frameContainer.getChildAt(0));
    assertEquals("http://media.example/video/video_360_VA.mp4", a._pfasset.getUrl());
  }

  @Test @Config(qualifiers = "fr") public void frenchFetchesVF() throws Exception {
    assertEquals("http://media.example/video/video_360_VF.mp4", start("video_360_VF.mp4")._pfasset.getUrl());
  }
}
