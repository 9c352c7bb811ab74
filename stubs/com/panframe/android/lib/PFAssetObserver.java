// Stand-in for the 360 video player library, which no registry serves.
package com.panframe.android.lib;

public interface PFAssetObserver {
  void onStatusMessage(PFAsset asset, PFAssetStatus status);
}
