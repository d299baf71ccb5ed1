// Stands in for the Android support library's RecyclerView: a vertical list (or, with a
// GridLayoutManager, rows of spanCount cells) inside a ScrollView. Every position gets its own
// holder (no recycling); notifyDataSetChanged binds them all again and lays the rows out anew.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    private final ScrollView scroller;
    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private Adapter adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new ScrollView(context);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(rows, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Unlike the real RecyclerView, whose direct children are the item views, this one's only
        // child is the ScrollView, so getChildCount() and getChildAt() never reach the items.
        addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Only a layout hint; this list always lays out all of its rows.
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
        populate();
    }

    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            adapter.recyclerView = null;
        }
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        adapter = newAdapter;
        if (newAdapter != null) {
            newAdapter.recyclerView = this;
        }
        populate();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        // This rebuilds and rebinds every item at once, while the real RecyclerView only marks the
        // decoration insets dirty and asks for a new layout.
        populate();
    }

    private int spanCount() {
        return (layoutManager instanceof GridLayoutManager)
                ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    // Binds every position (creating a holder for each new one) and puts the item views into rows.
    @SuppressWarnings("unchecked")
    void populate() {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((ViewGroup) rows.getChildAt(i)).removeAllViews();
        }
        rows.removeAllViews();
        int count = (adapter != null && layoutManager != null) ? adapter.getItemCount() : 0;
        while (holders.size() > count) {
            holders.remove(holders.size() - 1).position = NO_POSITION;
        }
        int span = spanCount();
        LinearLayout row = null;
        Rect offsets = new Rect();
        Rect sum = new Rect();
        for (int position = 0; position < count; position++) {
            ViewHolder holder;
            if (position < holders.size()) {
                holder = holders.get(position);
            } else {
                // Every holder is made with view type 0, while the real RecyclerView passes the
                // adapter's getItemViewType(position), which this Adapter does not declare.
                holder = adapter.onCreateViewHolder(this, 0);
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                holder.params = (lp instanceof MarginLayoutParams) ? new MarginLayoutParams((MarginLayoutParams) lp)
                        : (lp != null) ? new MarginLayoutParams(lp)
                        : new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                holders.add(holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);

            if (position % span == 0) {
                row = new LinearLayout(getContext());
                if (span > 1) {
                    row.setWeightSum(span);
                }
                rows.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // The decorations' offsets are added to the item's own margins.
            sum.setEmpty();
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, holder.itemView, this, state);
                sum.left += offsets.left;
                sum.top += offsets.top;
                sum.right += offsets.right;
                sum.bottom += offsets.bottom;
            }
            MarginLayoutParams base = holder.params;
            LinearLayout.LayoutParams cell = (span > 1)
                    ? new LinearLayout.LayoutParams(0, base.height, 1f)
                    : new LinearLayout.LayoutParams(base.width, base.height);
            cell.setMargins(base.leftMargin + sum.left, base.topMargin + sum.top,
                    base.rightMargin + sum.right, base.bottomMargin + sum.bottom);
            ViewGroup oldParent = (ViewGroup) holder.itemView.getParent();
            if (oldParent != null) {
                oldParent.removeView(holder.itemView);
            }
            row.addView(holder.itemView, cell);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A scroll asked for before the items existed waits, like the real one, for a non-empty list.
        if (layoutManager != null && layoutManager.pendingPosition != NO_POSITION && !holders.isEmpty()) {
            int row = layoutManager.pendingPosition / spanCount();
            layoutManager.pendingPosition = NO_POSITION;
            if (row >= 0 && row < rows.getChildCount()) {
                scroller.scrollTo(0, rows.getChildAt(row).getTop());
            }
        }
    }

    // The first position whose row lies wholly inside the visible part of the list, or NO_POSITION.
    int findFirstCompletelyVisiblePosition() {
        if (!scroller.isLaidOut()) {
            return NO_POSITION;
        }
        int visibleTop = scroller.getScrollY();
        int visibleBottom = visibleTop + scroller.getHeight();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.isLaidOut() && row.getTop() >= visibleTop && row.getBottom() <= visibleBottom) {
                return i * spanCount();
            }
        }
        return NO_POSITION;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // This rebinds every position inside the call, while the real RecyclerView only
                // marks the data as changed and rebinds at its next layout pass.
                recyclerView.populate();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        // The item view's own layout params, before any decoration offsets.
        MarginLayoutParams params;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
        int pendingPosition = NO_POSITION;
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }
}
