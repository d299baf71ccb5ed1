package com.DalraTra.MillionWallpapers;

import android.widget.ImageView;

/** The view that waits for an image and the asset path it waits for. */
public class ThumbnailRequest {
    /**
     * Both fields are final, so a new request for a view needs a new object.
     */
    final ImageView view;
    final String assetPath;

    public ThumbnailRequest(ImageView view, String assetPath) {
        this.view = view;
        this.assetPath = assetPath;
    }
}
