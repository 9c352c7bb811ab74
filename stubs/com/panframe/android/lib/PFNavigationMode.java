// Stand-in for the 360 video player library, which no registry serves.
package com.panframe.android.lib;

public enum PFNavigationMode { TOUCH, MOTION }
