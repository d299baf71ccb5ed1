// Stands in for the Android support library's LinearLayoutManager: RecyclerView lays out one item
// per row; this scrolls to a position and reports the first fully visible one.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    // Scrolls the item's row to the top at the list's next layout.
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return (recyclerView != null) ? recyclerView.findFirstCompletelyVisiblePosition() : RecyclerView.NO_POSITION;
    }
}
