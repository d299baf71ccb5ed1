// Stands in for the Android support library's menu item helper (obfuscated name g): b(item) shows an
// indeterminate ProgressBar as the item's action view, a(item) takes it away again.
package android.support.v4.view;

import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {

    public static void b(MenuItem item) {
        // A MenuItem hands out no Context; a layout inflated through it is made with the menu's
        // (themed) context, which then makes the ProgressBar.
        item.setActionView(android.R.layout.simple_list_item_1);
        ProgressBar progress = new ProgressBar(item.getActionView().getContext());
        progress.setIndeterminate(true);
        item.setActionView(progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
