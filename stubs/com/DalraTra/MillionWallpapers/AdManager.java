// Stands in for the ad network, which is not rebuilt here: no ad is ever loaded or shown, and the ad
// container stays gone.
package com.DalraTra.MillionWallpapers;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        hide(container);
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        hide(container);
    }

    public static void onRestart() {
        // No ad network, so nothing to resume.
    }

    private static void hide(LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
