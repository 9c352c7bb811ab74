/*
 * Streams a 360-degree mp4 through the PanFrame library and drives the player controls from the
 * asset's status callbacks. onCreate hides the title bar, binds the views, shows only the download
 * progress bar and picks a video URL from the device language, then loadVideo builds the player
 * view and an asset that reports back to this activity. onStatusMessage moves the UI along:
 * DOWNLOADING fills the progress bar, DOWNLOADED hides the splash and starts playback, PLAYING
 * starts a timer that moves the scrubber, and STOPPED or COMPLETE cancel that timer. The
 * _updateThumb flag is shared between the timer task and the seek bar callbacks, so a thumb the
 * user is dragging is not overwritten.
 */
package fr.weltetra.champagne360;

import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.weltetra.champagne360.R;
import com.panframe.android.lib.PFAsset;
import com.panframe.android.lib.PFAssetObserver;
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFNavigationMode;
import com.panframe.android.lib.PFObjectFactory;
import com.panframe.android.lib.PFView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SimpleDownloadPlayerActivity extends FragmentActivity implements PFAssetObserver, OnSeekBarChangeListener {
  /**
   * Both stay null until loadVideo runs, which is why showControls, onPause and onDestroy check
   * them for null.
   */
  PFView  _pfview;
  PFAsset _pfasset;
  ViewGroup _frameContainer;
  ProgressBar _downloadProgress;
  
  ImageButton _touchButton, _btn_info;

  ImageButton _playButton;
  SeekBar _scrubber;
  ImageView _imageView_splashcreen;
  TextView _textView_videoLoading;

  /**
   * Reapplied after every view mode switch, and changed to TOUCH by showControls when the view
   * does not support MOTION.
   */
  PFNavigationMode _currentNavigationMode = PFNavigationMode.MOTION;
  
  /**
   * Replaced on each PLAYING status and cancelled on STOPPED, COMPLETE and onDestroy.
   */
  Timer _scrubberMonitorTimer;
  /**
   * Set to false while the user holds the scrubber thumb, so the timer task skips its progress
   * update.
   */
  boolean               _updateThumb = true;

  /**
   * Records which view mode the touch button last set, so each click toggles to the other one.
   */
  boolean _isVR = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    /*** HIDE ACTION BAR ***/
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    /*** SET MAIN LAYOUT ***/
    setContentView(R.layout.activity_main);

    /*** GET VIEWS FROM MAIN LAYOUT ***/
    _frameContainer = findViewById(R.id.framecontainer);
    _frameContainer.setBackgroundColor(Color.BLACK);
    _playButton = findViewById(R.id.playbutton);
    _touchButton = findViewById(R.id.touchbutton);
    _scrubber = findViewById(R.id.scrubber);
    _downloadProgress = findViewById(R.id.progressBar2);
    _imageView_splashcreen = findViewById(R.id.imageView_splashcreen);
    _btn_info = findViewById(R.id.btn_info);
    _textView_videoLoading = findViewById(R.id.textView_videoLoading);
    
    /*** SETUP LISTENERS ***/
    _playButton.setOnClickListener(playListener);
    _touchButton.setOnClickListener(touchListener);
    _btn_info.setOnClickListener(infoListener);
    
    _scrubber.setOnSeekBarChangeListener(this);
    // Kept disabled until PLAYING, when the asset duration is known and can become the scrubber
    // maximum.
    _scrubber.setEnabled(false);
    
    showControls(false);
    showDownloadProgress(true);
    
    /*** LOAD MOVIE ***/
    final String mp4Url;
    
    // Only the code "fr" selects the VF file; every other language gets the VA file.
    String lang = Locale.getDefault().getLanguage();
    
    if(lang.equals("fr")) {
      mp4Url = "http://media.example/video/video_360_VF.mp4";
    } else {
      mp4Url = "http://media.example/video/video_360_VA.mp4";
    }
    
    loadVideo(mp4Url);
  }
  
  
  /**
   * onCreate calls this before loadVideo, while _pfview is still null, so the navigation check
   * only acts on later calls such as the one from DOWNLOADED.
   */
  public void showControls(boolean bShow) {
    int vis = bShow ? View.VISIBLE : View.GONE;
    _playButton.setVisibility(vis);
    _touchButton.setVisibility(vis);
    _scrubber.setVisibility(vis);
    
    if (_pfview != null && !_pfview.supportsNavigationMode(PFNavigationMode.MOTION)) {
      _currentNavigationMode = PFNavigationMode.TOUCH;
      _pfview.setNavigationMode(_currentNavigationMode);
    }
  }
  
  public void showDownloadProgress(boolean bShow) {
    int vis = bShow ? View.VISIBLE : View.GONE;

    _downloadProgress.setVisibility(vis);
  }
  
  /**
   * The asset is created with this activity as its observer, so its status changes arrive in
   * onStatusMessage. Adding the view at index 0 makes it the container's first child, so the other
   * children are drawn over it.
   */
  public void loadVideo(String filename) { 
    /*** CREATE PLAYER VIEW OBJECT ***/
    _pfview = PFObjectFactory.view(this);

    /*** CREATE ASSET ***/
    _pfasset = PFObjectFactory.assetFromUrl(this, filename, this);
    /*** SET ASSET INTO VIEW OBJECT ***/
    _pfview.displayAsset(_pfasset);

    /*** SET NAVIGATION MODE ***/
    _pfview.setNavigationMode(_currentNavigationMode);

    /*** GET ANDROID VIEW FROM VIEW OBJECT AND ADD INTO FRAME CONTAINER ***/
    _frameContainer.addView(_pfview.getView(), 0);
  }

  @Override
  public void onStatusMessage(PFAsset asset, final PFAssetStatus status){
    switch ( status ) {
      case LOADED:
        /* Check if the device supports gyroscope*/
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (null == gyro)
        {
          //no gyro enabled
          this.displayDialogNoSensor();
        }
        Log.d("SimplePlayer", "Loaded");
        break;
      case PLAYING:
        Log.d("SimplePlayer", "Playing");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        _scrubber.setEnabled(true);
        // The duration becomes the scrubber maximum, in the same unit as getPlaybackTime, so the
        // timer's progress values fit the bar.
        _scrubber.setMax((int) asset.getDuration());
        _playButton.setImageResource(R.drawable.btn_pause);
        // A new PLAYING status can arrive after a pause, so the old timer is cancelled first;
        // otherwise two tasks would update the scrubber.
        if (_scrubberMonitorTimer != null) _scrubberMonitorTimer.cancel();
        _scrubberMonitorTimer = new Timer();
        TimerTask tt = new TimerTask() {
          @Override
          public void run() {
            // Runs on the Timer's background thread, not the UI thread.
            if (_updateThumb) _scrubber.setProgress((int) asset.getPlaybackTime());
          }
        };
        // Every 33 ms, so the thumb is refreshed about 30 times per second, starting at once.
        _scrubberMonitorTimer.schedule(tt, 0, 33);
        break;
      case PAUSED:
        Log.d("SimplePlayer", "Paused");
        _playButton.setImageResource(R.drawable.btn_play);
        break;
      case STOPPED:
        Log.d("SimplePlayer", "Stopped");
        _playButton.setImageResource(R.drawable.btn_play);
        // STOPPED also sets the scrubber back to 0 and disables it until the next PLAYING.
        _scrubberMonitorTimer.cancel();
        _scrubberMonitorTimer = null;
        _scrubber.setProgress(0);
        _scrubber.setEnabled(false);
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        break;
      case COMPLETE:
        Log.d("SimplePlayer", "Complete");
        _playButton.setImageResource(R.drawable.btn_play);
        // Unlike STOPPED, COMPLETE leaves the scrubber enabled at its last position.
        _scrubberMonitorTimer.cancel();
        _scrubberMonitorTimer = null;
        
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        break;
      case DOWNLOADING:
        Log.d("SimplePlayer", "Downloading 360 movie: " + _pfasset.getDownloadProgress() + " percent complete");
        // A maximum of 100 lets the percentage be used directly; a download at 42 percent fills 42
        // of 100 steps.
        _downloadProgress.setMax(100);
        _downloadProgress.setProgress(_pfasset.getDownloadProgress());
        break;
      case DOWNLOADED:
        Log.d("SimplePlayer", "Downloaded to " + asset.getUrl());
        
        /*** HIDE SPLASH CREEN ***/
        _imageView_splashcreen.setVisibility(View.INVISIBLE);
        _textView_videoLoading.setVisibility(View.INVISIBLE);
        
        
        showDownloadProgress(false);
        showControls(true);
        // Runs playListener, which calls play because the status is not PLAYING at this point.
        _playButton.performClick();
        break;
      case DOWNLOADCANCELLED:
        Log.d("SimplePlayer", "Download cancelled");
        break;
      case ERROR:
        Log.d("SimplePlayer", "Error");
        break;
    }
  }
  
  @Override
  public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {}

  @Override
  public void onStartTrackingTouch(SeekBar seekbar) {
    _updateThumb = false;
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekbar) {
    // Seeks to the released thumb position first, then lets the timer move the thumb again.
    _pfasset.setPLaybackTime(seekbar.getProgress());
    _updateThumb = true;
  }

  
  /*** BUTTONS CONTROLS ***/
  private OnClickListener playListener = new OnClickListener() {
    public void onClick(View v) {
      // One button toggles: pause while playing, play in any other status.
      if (_pfasset.getStatus() == PFAssetStatus.PLAYING) {
        _pfasset.pause();
      } else {
        _pfasset.play();
      }
    }
  };
  private OnClickListener infoListener = new OnClickListener() {
    public void onClick(View v) {
      Intent i = new Intent(SimpleDownloadPlayerActivity.this, InfoActivity.class);
      startActivity(i);
    }
  };
  
  /*** TOUCH BUTTON LISTENER ***/
  private OnClickListener touchListener = new OnClickListener() {
    public void onClick(View v) {
      if (_pfview != null) {
        if (_isVR == false) {
          // switch to the split-screen (VR) view mode
          _pfview.setMode(2, 100);
          // The navigation mode is applied again after each view mode change.
          _pfview.setNavigationMode(_currentNavigationMode);

          _isVR = true;
          
          _touchButton.setImageResource(R.drawable.btn_classic);
        }
        else {
          // back to the single-view mode
          _pfview.setMode(0, 100);
          _pfview.setNavigationMode(_currentNavigationMode);

          _isVR = false;
          
          _touchButton.setImageResource(R.drawable.btn_vr);
        }
      }
    }
  };
  
  public void displayDialogNoSensor() {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    // The OK button has no listener, so pressing it only dismisses the dialog.
    dialog.setMessage(this.getResources().getString(R.string.no_sensor));
    dialog.setPositiveButton(
            this.getResources().getString(R.string.settings_ok), null);
    AlertDialog alert = dialog.create();
    alert.show();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return true;
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    // Pauses only a playing asset when the activity leaves the foreground.
    if (_pfasset != null && _pfasset.getStatus() == PFAssetStatus.PLAYING)
    {
        _pfasset.pause();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels the timer so its task stops reading the asset, then releases the asset.
    if (_scrubberMonitorTimer != null) _scrubberMonitorTimer.cancel();
    if (_pfasset != null) _pfasset.release();
  }
}
