/*
 * Shows the info screen by inflating the activity_info layout; it keeps no state and handles no
 * input.
 */
package fr.weltetra.champagne360;

import android.app.Activity;
import android.os.Bundle;

import com.weltetra.champagne360.R;

/** The app's info screen, started by the info button. */
public class InfoActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info);
  }
}
