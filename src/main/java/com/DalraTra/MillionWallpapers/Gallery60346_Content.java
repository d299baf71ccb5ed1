package com.DalraTra.MillionWallpapers;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/** Shows one photo of Gallery60346 full size: the one at the "index_position" extra. */
public class Gallery60346_Content extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_content);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery60346_photo_files);
        int index = getIntent().getIntExtra("index_position", 0);
        // An index outside the array leaves the screen without a photo instead of throwing.
        if (index < 0 || index >= photoFiles.length) return;
        ImageView photo = (ImageView) findViewById(R.id.photo);
        try {
            // The names in the array are relative to this asset folder.
            InputStream in = getAssets().open("Gallery60346/gallery_0/" + photoFiles[index]);
            // decodeStream returns null for an undecodable image, which clears the view.
            photo.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
