package com.DalraTra.MillionWallpapers;

/** Told which photo of a gallery grid was tapped (its adapter position). */
public interface PhotoClickListener {
    /**
     * index is the adapter position: 0 is the first photo.
     */
    void onPhotoClick(int index);
}
