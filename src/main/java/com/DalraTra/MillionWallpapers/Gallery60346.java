/*
 * Shows a grid of wallpaper thumbnails read from app assets and lets the user open a photo or set
 * it as the wallpaper. The adapter builds square cells sized from the screen. A tap reports the
 * adapter position back to the activity, which opens the detail screen with that index. A long
 * press opens a context menu whose item id carries the position. The wallpaper action first needs
 * storage permission, then either copies the asset into the public Pictures folder and offers a
 * "set as" chooser, or streams the asset straight to WallpaperManager. The wallpaperPending flag
 * links those calls to the broadcast receiver, which shows a success toast when the system reports
 * a wallpaper change.
 */
package com.DalraTra.MillionWallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.c;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Acts as the PhotoClickListener for its own adapter, so taps on cells arrive in onPhotoClick with
 * the adapter position.
 */
public class Gallery60346 extends AndromoActivity implements PhotoClickListener {
    /**
     * Shared by all instances and queried in isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    static {
        // The static block runs when the class loads. The field declarations below have no
        // initializers, so they keep these values. Both flags are read by every view holder and
        // context menu.
        wallpaperEnabled = !FeatureFlags.isLocked();
        shareEnabled = false;
        parentChecker = new AndromoActivity.ParentChecker();
    }

	private static boolean wallpaperEnabled;

	private static boolean shareEnabled;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    PhotoAdapter adapter;
    int galleryId = -1;
	
	private int pendingIndex = -1;
	/**
	 * Holds the adapter position chosen in the context menu while the permission request is
	 * pending, and is read back in onRequestPermissionsResult.
	 */
	private int pendingItemId; // used for on-device storage permission request.
	/**
	 * Set just before a stream is handed to WallpaperManager. It is cleared on IOException or by
	 * the receiver, and only while it is true does a wallpaper-change broadcast show the success
	 * toast.
	 */
	private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	int permissionRequestCode; // used for on-device storage permission request.
	/**
	 * Computed in onCreate and passed to the adapter, which uses it as both width and height of
	 * each thumbnail.
	 */
	private int columnWidth = 0;
	private int spanCount = 0;
	/**
	 * 1 selects a grid with spacing decoration. 0 or any other value gives a plain vertical list.
	 */
	private int layoutType = 1;
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery60346_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateContextMenu stores the adapter position as the item id and the action as the
        // group id, so both are recovered here.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:  // Wallpaper
                if (wallpaperEnabled) {
					// storage access is needed before the wallpaper can be saved
					permissionRequestCode = 2;
		            // The request code must match case 2 in onRequestPermissionsResult, which
		            // resumes the wallpaper flow for pendingItemId.
		            pendingItemId = position;
		            // Without the permission, the code shows a rationale dialog or asks directly,
		            // and the result arrives asynchronously. With the permission already granted,
		            // the wallpaper is applied at once.
		            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		                    final String message = getString(R.string.file_save_permission_request);
		                    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                            // Only the positive button leads to a permission request. Any
		                            // other button closes the dialog, and nothing further happens
		                            // for pendingItemId.
		                            if (which == DialogInterface.BUTTON_POSITIVE) {
		                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		                                ActivityCompat.requestPermissions(Gallery60346.this, permissions, permissionRequestCode);
		                            }
		                        }
		                    };
		                    c.a_2 builder = new c.a_2(this);
		                    builder.b(message)
		                            .a(listener)
		                            .b(listener)
		                            .a()
		                            .show();
		                } else {
		                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		                    ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
		                }
		            } else {
		                applyWallpaper(pendingItemId);
		            }
                }
                break;

            // The group is consumed with no action, so the method still returns true.
            case 2:
                break;

            case 3: // Share
                if (shareEnabled) {
                    Intent intent = null;
			        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    String imagePath = getPhotoPath(position);
                    if (imagePath != "") {
                    	// The asset path is appended to the app's file-asset provider URI. For
                    	// example, "Gallery60346/gallery_0/a.jpg" becomes that provider URI
                    	// followed by "/Gallery60346/gallery_0/a.jpg".
                    	imagePath = "content://com.DalraTra.MillionWallpapers.provider.FileAssetProvider/" + imagePath;
                        Uri imageUri = Uri.parse(imagePath);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    	intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                    } 
                    // intent stays null when the path is empty, and then no chooser is shown.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// start observing wallpaper changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, filter);
		
        // resolve the gallery id once
        if (galleryId == -1) {
            galleryId = IdResolver.resolve(this);
        }

        setToolbarTitle(R.string.Gallery60346_activity_title);

        // now try to setup the content
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Without the recycler view no adapter is set up, but the banner below is still loaded.
        if (recyclerView != null) {

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Takes a third of the shorter screen side, then fits whole columns. For a 1080x1920
			// screen, columnWidth is min(360, 640) = 360 and spanCount is 3. For a 1920x1080
			// screen, columnWidth is min(640, 360) = 360, spanCount becomes 5, and so on below.
			columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = display.getWidth() / columnWidth;
			// Rounds the column count up whenever the division left a remainder. In the 1920-wide
			// case, 5 < 5.33, so spanCount becomes 6 and columnWidth is 1920/6 = 320, which fills
			// the width exactly.
			if (spanCount < (double)display.getWidth() / columnWidth) {spanCount = spanCount + 1;}
			columnWidth = display.getWidth()/spanCount;
			// display layout code on RecyclerView
            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }
            recyclerView.setLayoutManager(layoutManager);

            // set the adapter
            adapter = new PhotoAdapter(this, columnWidth, this);
            // Spacing is added only in grid mode, matching the GridLayoutManager chosen above.
            if (layoutType == 1) {
            	float spacing = 4.0F;
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, spacing)); 
            }
            recyclerView.setAdapter(adapter);
		}

        // The banner is requested here and again in onDelayedAdLoad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private int columnWidth;
        private ImageLoader imageLoader = null;
        private PhotoClickListener clickListener;
        String[] photoFiles;
        Resources resources;
        /**
         * Holds the thumbnail file names, read once in the constructor. Its length fixes the item
         * count, and a position in it is also used to index the full-size array in getPhotoPath.
         */
        int photoIndexFilesResId = R.array.Gallery60346_photo_index_files;

        public PhotoAdapter(Context context, int columnWidth, PhotoClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.from(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexFilesResId);
            this.columnWidth = columnWidth;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            final PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            if (holder == null) return;

            if (holder.thumbnail != null) {
                // Uses the same asset folder prefix as getPhotoPath, so a thumbnail and its
                // full-size file live side by side.
                String assetPath = "Gallery60346/gallery_0/" + photoFiles[position];
                ThumbnailRequest request = new ThumbnailRequest(holder.thumbnail, assetPath);
                // The tag marks the path the view is waiting for, so an asynchronous load can tell
                // whether the view has since been recycled for another item. The tag is cleared
                // when the drawable is available right away.
                holder.thumbnail.setTag(assetPath);
                // A non-null result is shown at once. When it is null, the view keeps its tag and
                // the request holds the view and path for a later load.
                BitmapDrawable drawable = imageLoader.load(assetPath, request);
                if (drawable != null) {
                    holder.thumbnail.setImageDrawable(drawable);
                    holder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
            // columnWidth becomes the square size of each thumbnail.
            return new PhotoViewHolder(v, columnWidth, clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private PhotoClickListener clickListener;

            public PhotoViewHolder(View itemView, int imageSize, PhotoClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;

                itemView.setOnClickListener(this);

                // The context menu is needed for setting wallpapers and sharing
                if (wallpaperEnabled ||
                        shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces a square cell of imageSize pixels regardless of the image's own
                    // aspect ratio.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (clickListener != null) {
                    // The value can be RecyclerView.NO_POSITION during a pending layout change,
                    // and it is passed on as is.
                    int position = getAdapterPosition();
                    clickListener.onPhotoClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The adapter position is stored as the menu item id.
				// Wallpaper=1, Share=3
                int position = getAdapterPosition();
                // Group ids 1 and 3 must match the cases in onContextItemSelected.
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

	/**
	 * Runs after storage permission is granted, either straight from the context menu or from
	 * onRequestPermissionsResult.
	 */
	private void applyWallpaper(int index) {
		if (wallpaperEnabled) {
			// From Gingerbread on, or when PermissionHelper reports a restriction, the photo is
			// copied and offered through a chooser. Only older unrestricted devices stream the
			// asset directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || PermissionHelper.isRestricted()) {
				// save it to storage and let the user pick how to apply it
				shareOrSetWallpaper(index);
			} else {
				String path = getPhotoPath(index);
				if (path != "") {
					try {
						// Set before setStream, so the ACTION_WALLPAPER_CHANGED broadcast that
						// follows triggers the success toast.
						wallpaperPending = true;
						try (InputStream stream = getResources().getAssets().open(path)) {
							WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
							wallpaperManager.setStream(stream);
						}
						// the result is communicated asynchronously.
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						// Cleared so a later, unrelated wallpaper change does not show the success
						// message.
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
    /**
     * Copies the photo to public storage and registers it in MediaStore, then asks the user which
     * app should use it.
     */
    private void shareOrSetWallpaper(int index) {
		if (wallpaperEnabled) {
			String imagePath = getPhotoPath(index);
			if (imagePath != "") {
				Uri uri = saveWallpaperToStorage(index, wallpaperEnabled);
				// saveWallpaperToStorage returns null when the asset path is empty or the URI
				// cannot be parsed, and then uri.getPath() throws here. It also returns a URI even
				// when the copy failed (after telling the user), so the file may not exist. In that
				// case insertImageIntoMediaStore returns null and nothing is launched.
				File wallpaperFile = new File(uri.getPath());
				Uri mediaStoreUri = insertImageIntoMediaStore(this, wallpaperFile);
				if (mediaStoreUri != null) {
	                // ACTION_ATTACH_DATA with an image MediaStore URI opens the system "set as"
	                // chooser. The grant flags let the chosen app read and write that URI.
	                Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					attachIntent.setDataAndType(mediaStoreUri, "image/*");
	                attachIntent.putExtra("mimeType", "image/*");
					attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	                Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					// the result is communicated asynchronously.
					getActivityTitleForAnalytics();
					try {
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException e) {
	                	// When no app can handle the chooser, the code either requests access
	                	// through PermissionHelper or falls back to streaming the asset straight
	                	// to WallpaperManager.
	                	if (PermissionHelper.hasFileAccess()) {
							PermissionHelper.requestAccess(this);
	                	} else {
							// fall back to setting the wallpaper directly
							try {
								installWallpaperFile(index);
							} catch (NullPointerException e1) {
							}
	            		}
					}
				}
			}
		}
    }	
	
	/*
	 * Copies the photo asset into the public Pictures folder and returns the file URI of the copy.
	 */
	private Uri saveWallpaperToStorage(int index, boolean isWallpaper) {
		// The index must be within the bounds of the photo_files array, and an empty entry yields
		// "" so the method returns null.
		String path = getPhotoPath(index);
		if (path != "") {
			Uri uri = Uri.parse(path);
            if (uri != null) {
				// get file extension from Uri.
                String filename = uri.getLastPathSegment();
                // The asset file name must contain a dot. The extension is everything from the
                // last dot, so "a.b.png" gives ".png".
                String extension = filename.substring(filename.lastIndexOf("."));
				// For a wallpaper, only the extension is kept. Asset "sea.png" is saved as
				// "wallpaper.png", or as "wallpaper1.png" if that name exists.
				if (isWallpaper) {
					if (filename != null && !"".equals(filename)) {
						int indexOfExtension = filename.lastIndexOf(".");
						extension = filename.substring(indexOfExtension);
						filename = "wallpaper";
					} else {
						filename = "wallpaper";
						extension = ".jpg";
					}
				} else {
					if (filename == null || "".equals(filename)) {
						filename = "image";
						extension = ".jpg";
					}
				}

				File root = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					// Saves into a "Saved Images" folder under the public Pictures directory,
					// which is created on first use.
					root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator+ "Saved Images");
				} else {
					root = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Saved Images");
				}
				if (!root.exists()) {
					root.mkdirs();
				}
				String savedPath = root.getAbsolutePath();
				if (savedPath != null) {
					// Picks a free name so earlier saves are not overwritten.
					savedPath = uniqueFilePath(savedPath, filename, extension);
				}
				Uri savedUri = null;
				File wallpaper = null;
				if (savedPath != null) {
					savedUri = Uri.parse(savedPath);
					if (savedUri != null) {
						wallpaper = new File(savedUri.getPath());
					}
				}
				if (wallpaper != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package.
                        // Otherwise it throws an IOException, which the catch below handles.
                        AssetFileDescriptor file = getResources().getAssets().openFd(path);
                        copyStream(file, wallpaper);
                        // let the media scanner pick up the new file
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written copy. The method still returns savedUri
                        // below.
                        wallpaper.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
				}
				return savedUri;
			}
		}
		return null;
	}

	private static Uri insertImageIntoMediaStore(Context context, File wallpaper) {
       	String path = wallpaper.getAbsolutePath();
        // Looks up an existing MediaStore row whose DATA column equals the file's absolute path.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { path }, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                // Reusing the existing row means that saving the same path again does not create a
                // duplicate entry.
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (wallpaper.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
	}

	/*
	 * Returns a file URL for dir/filename.ext; if that file exists, for the first of
	 * dir/filename1.ext, dir/filename2.ext, ... that doesn't exist yet.
	 */
	private static String uniqueFilePath(String dir, String filename, String ext) {
		String nextName = filename + ext;
         File test = new File(dir, nextName);
         for (int i=1; test.exists(); i=i+1) {
             nextName = filename + i + ext;
             test = new File(dir, nextName);
         }
         return "file://" + dir + File.separator + nextName;
	}
	private static void copyStream(AssetFileDescriptor input, File output) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new BufferedInputStream(input.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(output));

			// Copies in 8 KB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			int len;

			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both streams are closed whether or not the copy succeeded, and a close failure is
			// rethrown to the caller.
			try {
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}	

    private String getPhotoPath(int index) {
		// Uses the full-size file array, not the thumbnail array the adapter reads, so the same
		// position must refer to the same photo in both.
		String[] photoFiles = getResources().getStringArray(R.array.Gallery60346_photo_files);
        String item = "";
		if (!"".equals(photoFiles[index])) {
            item = "Gallery60346/gallery_0/" + photoFiles[index];
		}
        return item;
    }
    /**
     * Streams the asset directly to WallpaperManager. It sets and clears wallpaperPending the same
     * way as the direct branch in applyWallpaper.
     */
    private void installWallpaperFile(int index) {
        String item = getPhotoPath(index);
		if (item != "") {
			try {
				wallpaperPending = true;
				try (InputStream stream = getResources().getAssets().open(item)) {
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
					wallpaperManager.setStream(stream);
				}
				// the result is communicated asynchronously.
				getActivityTitleForAnalytics();
			} catch (IOException e) {
				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
    }

    @Override
    public final void onPhotoClick(int index) {
        try {
            // The detail activity is looked up by name. If the class is missing, the tap does
            // nothing.
            Class contentActivity = Class.forName("com.DalraTra.MillionWallpapers.Gallery60346_Content");
            Intent intent = new Intent(this, contentActivity);
            // CLEAR_TOP reuses an existing detail activity in the task instead of stacking a new
            // one on each tap.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The detail screen reads the tapped position from the "index_position" extra.
            intent.putExtra("index_position", index);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

	/**
	 * Sets the pending wallpaper once storage access has been granted.
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Only code 2, set in onContextItemSelected, is handled here. Other codes go to the parent
	    // class.
	    switch (requestCode) {
	    case 2:
	        // An empty result array, as when the request is interrupted, is treated the same as a
	        // denial.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            applyWallpaper(pendingItemId);
	        }
	        break;
	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
    /**
     * An inner class, so it reads and clears the activity's wallpaperPending flag.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Any wallpaper change, including one made by another app, ends the pending state, and
            // it is the first such change that shows the toast.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
