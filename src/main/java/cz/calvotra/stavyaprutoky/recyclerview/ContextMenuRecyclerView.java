/*
 * RecyclerView that supplies context-menu info for a child. Before delegating a menu request, it
 * records the child's adapter position and item id, and getContextMenuInfo returns that record so
 * menu handlers can tell which row was chosen.
 */
package cz.calvotra.stavyaprutoky.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView {
    private RecyclerContextMenuInfo lastContextMenuInfo;

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return lastContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getChildAdapterPosition(originalView);
        // A child with a negative adapter position, or a list with no adapter, gets no menu, and
        // the previous info is kept.
        if (longPressPosition >= 0 && getAdapter() != null) {
            // With a CursorRecyclerAdapter this id is the row's _id value.
            final long longPressId = getAdapter().getItemId(longPressPosition);
            lastContextMenuInfo = new RecyclerContextMenuInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {

        RecyclerContextMenuInfo(int position, long id) {
            this.position = position;
            this.itemId = id;
        }

        public final int position;
        public final long itemId;
    }
}
