/*
 * Runner that launches the activity named by the activity property, replays the
 * semicolon-separated taps property against it, then prints the visible texts, the latest toast
 * and dialog, and saves a PNG of the window. tap tries, in this order: a button of an open dialog,
 * a view found by text or by item index, the context menu from the last long-press, the last
 * permission request, and finally the options menu. After each tap, started activities are
 * drained, and one of this app's own screens is started through the Host and becomes the target of
 * the taps that follow. contextMenu persists between taps, so a long-press and its menu choice can
 * be given as two taps.
 */
package com.DalraTra.MillionWallpapers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start runner: mvn -q test -Dtest=Start -Dactivity=Audio89257 [-Dtaps="Morning Tone;long:Night Tone;Track info"]
 * launches the activity through the Host, does each tap (a view's text or description, "item:N" for the
 * list's N-th item from 0, "long:" before either for a long-press, a menu or context menu item's title,
 * a dialog button, or Allow or Deny for the system's permission request), prints what the screen
 * shows and writes target/screens/ACTIVITY.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Replaced when a tap opens another screen of this app, so later taps and the final print
     * apply to that screen.
     */
    private Activity activity;
    /**
     * Set by each long-press and kept for later taps until the next long-press replaces it.
     */
    private ContextMenuBuilder contextMenu;

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String name = System.getProperty("activity", "Audio89257");
        Host host = new Host();
        activity = host.start((Class<? extends Activity>) Class.forName("com.DalraTra.MillionWallpapers." + name));
        String taps = System.getProperty("taps", "");
        // An unset property splits into one empty string, which the length check skips; "a;long:b"
        // gives two taps.
        for (String tap : taps.split(";")) {
            if (tap.length() > 0) {
                System.out.println("> " + tap + (tap(tap.trim()) ? "" : "   (nothing to tap)"));
                host.settle();
                // Prints every started intent, along with any intent wrapped in EXTRA_INTENT, and
                // stops at the first one aimed at this package.
                for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("  started: " + started + (inner != null ? " with " + inner : ""));
                    if (started.getComponent() != null && started.getComponent().getPackageName().equals(activity.getPackageName())) {
                        // A screen of this app comes to the front.
                        activity = host.start((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started);
                        break;
                    }
                }
            }
        }
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
        host.close();
    }

    private boolean tap(String label) {
        // "long:" is 5 characters, so "long:Night Tone" taps "Night Tone" with a long-press.
        boolean longPress = label.startsWith("long:");
        String text = longPress ? label.substring(5) : label;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An open dialog's buttons are searched first, so a label that also appears on the screen
        // behind it hits the dialog.
        if (dialog != null && dialog.isShowing()) {
            View button = find(dialog.getWindow().getDecorView(), text);
            if (button != null) {
                return button.performClick();
            }
        }
        // "item:3" parses to 3; the one-element array carries the count across the recursion.
        View view = text.startsWith("item:")
                ? item(activity.findViewById(R.id.recycler), Integer.parseInt(text.substring(5)), new int[1])
                : find(activity.getWindow().getDecorView(), text);
        if (view != null && longPress) {
            // What the framework does on a long-press: build the view's context menu.
            contextMenu = new ContextMenuBuilder(activity);
            // Walks from the view up through its parents until one builds a non-empty menu, for
            // instance a row whose text view has none; the entries are printed so the next tap can
            // name one.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                v.createContextMenu(contextMenu);
                if (contextMenu.size() > 0) {
                    for (int i = 0; i < contextMenu.size(); i++) {
                        System.out.println("  menu: " + contextMenu.getItem(i).getTitle());
                    }
                    return true;
                }
            }
            return false;
        } else if (view != null) {
            // The click goes to the nearest view upward that has a listener; when none has one,
            // the later fallbacks are tried.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        if (contextMenu != null) {
            for (int i = 0; i < contextMenu.size(); i++) {
                // Titles are CharSequence, so contentEquals compares text regardless of type.
                if (text.contentEquals(contextMenu.getItem(i).getTitle())) {
                    return activity.onContextItemSelected(contextMenu.getItem(i));
                }
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && (text.equals("Allow") || text.equals("Deny"))) {
            // The system's permission dialog: its answer goes back to the activity.
            int[] results = new int[request.requestedPermissions.length];
            if (text.equals("Allow")) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        MenuItem item = find(shadowOf(activity).getOptionsMenu(), text);
        // Options menu items, submenus included, are the last resort; false means nothing matched.
        return item != null && activity.onOptionsItemSelected(item);
    }

    private static MenuItem find(android.view.Menu menu, String title) {
        // Depth-first; a null menu or no match gives null.
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                return item;
            }
            MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (sub != null) {
                return sub;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        // A view that is not visible hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matches either a TextView's text or any view's content description, and the first match
        // in depth-first order wins.
        if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The n-th view of the list that takes clicks, counting from 0. */
    private static View item(View view, int n, int[] count) {
        // Pre-order counting: a clickable view is counted before its children, and only clickable
        // views advance the count.
        if (view.hasOnClickListeners() && count[0]++ == n) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = item(((ViewGroup) view).getChildAt(i), n, count);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every level gets the same indent; views without text show their content description in
        // brackets, except groups.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
