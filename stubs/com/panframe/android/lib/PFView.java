// Stand-in for the 360 video player library's view: a blank view, no 360 renderer.
package com.panframe.android.lib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

public class PFView {
  final View view;
  public PFNavigationMode navigationMode;
  public int mode;

  PFView(Context context) { view = new View(context); }

  public View getView() { return view; }

  public void displayAsset(PFAsset asset) { asset.load(); }

  public boolean supportsNavigationMode(PFNavigationMode mode) {
    SensorManager sensors = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
    return mode == PFNavigationMode.TOUCH || sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
  }

  public void setNavigationMode(PFNavigationMode mode) { navigationMode = mode; }

  public void setMode(int mode, float unused) { this.mode = mode; }
}
