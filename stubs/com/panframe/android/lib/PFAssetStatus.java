// Stand-in for the 360 video player library, which no registry serves.
package com.panframe.android.lib;

public enum PFAssetStatus { LOADED, PLAYING, PAUSED, STOPPED, COMPLETE, DOWNLOADING, DOWNLOADED, DOWNLOADCANCELLED, ERROR }
