package com.DalraTra.MillionWallpapers;

import android.content.Context;

/**
 * The id of a gallery is the resource id of its photo array, named after the gallery's activity
 * (Gallery60346 -> R.array.Gallery60346_photo_files); 0 where there is none.
 */
public class IdResolver {
    public static int resolve(Context context) {
        // Looked up by simple class name, so renaming the activity class means renaming its array
        // too.
        return context.getResources().getIdentifier(context.getClass().getSimpleName() + "_photo_files",
                "array", context.getPackageName());
    }
}
