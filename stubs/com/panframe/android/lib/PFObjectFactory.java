// Stand-in for the 360 video player library, which no registry serves.
package com.panframe.android.lib;

import android.app.Activity;
import android.content.Context;

public class PFObjectFactory {
  public static PFView view(Activity activity) { return new PFView(activity); }

  public static PFAsset assetFromUrl(Context context, String url, PFAssetObserver observer) {
    return new PFAsset(context, url, observer);
  }
}
