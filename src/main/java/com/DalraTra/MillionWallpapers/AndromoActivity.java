package com.DalraTra.MillionWallpapers;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. The theme's action bar is the toolbar; Up goes to the first parent
 * activity of this app that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends Activity {

    /** Finds whether a screen has a parent activity of this app to go Up to. */
    public static class ParentChecker {
        /**
         * Reachable exactly when getParent finds a component.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParent(activity) != null;
        }

        /**
         * The first named class that is not this screen's own class and that the package manager
         * knows as an activity. Null when none matches or the array is null.
         */
        static ComponentName getParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    ComponentName component = new ComponentName(activity, name);
                    // Skipping the screen's own class keeps Up from restarting the same screen.
                    if (!name.equals(activity.getClass().getName())) {
                        try {
                            // Throws NameNotFoundException when the component is not an activity
                            // in the manifest, and the next name is then tried.
                            activity.getPackageManager().getActivityInfo(component, 0);
                            return component;
                        } catch (PackageManager.NameNotFoundException e) {
                            // not an activity of this app
                        }
                    }
                }
            }
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set first, so the action bar below is read from the built window.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows only when a parent activity can be found.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The toolbar color is the theme's primary color, known once the screen is built. Ads load
     * later: posted, so they load once the screen is shown.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called when ads may be loaded; the ad network is a stand-in that shows none. */
    public void onDelayedAdLoad() {
    }

    /** swatchColor is the toolbar's color; a textColor of -1 means none was given. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentChecker.getParent(this);
            if (parent != null) {
                // CLEAR_TOP returns to an existing parent instance in the task and clears the
                // screens above it, rather than stacking a new one. This screen then finishes.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Any other item, and Up with no parent, goes to the platform handling.
        return super.onOptionsItemSelected(item);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Retains whatever the custom hook returns. That is null here, so nothing is kept across a
        // configuration change.
        return onRetainCustomNonConfigurationInstance();
    }
}
