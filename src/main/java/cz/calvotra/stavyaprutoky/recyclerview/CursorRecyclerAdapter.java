/*
 * Base RecyclerView adapter backed by a database Cursor that has an _id column. Row count and item
 * ids come straight from the cursor while dataValid is true. An observer registered on the current
 * cursor sets dataValid on change or invalidation and refreshes the list. Subclasses create
 * holders and fill them in bindCursorToViewHolder, which receives the cursor already moved to the
 * row.
 */
package cz.calvotra.stavyaprutoky.recyclerview;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerAdapter extends RecyclerView.Adapter {
    private Cursor cursor;
    private DataSetObserver changeObserver;
    private boolean dataValid;
    private int idColumn;

    public Cursor getCursor() {
        return cursor;
    }

    public void swapCursor(Cursor newCursor) {
        // Passing the current cursor again returns without re-registering or refreshing.
        if (newCursor == cursor) {
            return;
        }

        // The old cursor only loses the observer; it is not closed here, so it stays with whoever
        // supplied it.
        if (cursor != null && changeObserver != null) {
            cursor.unregisterDataSetObserver(changeObserver);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (changeObserver != null) cursor.registerDataSetObserver(changeObserver);

            // Unlike the constructor, a cursor without an _id column makes this throw
            // IllegalArgumentException.
            idColumn = cursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            idColumn = -1;
            dataValid = false;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when data is invalid or the position cannot be reached.
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (!dataValid) {
            // Binding while data is invalid, or to a row the cursor cannot reach, throws instead
            // of showing stale content.
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        bindCursorToViewHolder(viewHolder, cursor);
    }

    abstract public void bindCursorToViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor);

    CursorRecyclerAdapter(Cursor c) {
        cursor = c;
        dataValid = c != null;
        // A missing _id column gives -1 here instead of an exception.
        idColumn = dataValid ? c.getColumnIndex("_id") : -1;
        changeObserver = new DataChangeObserver();
        if (cursor != null) {
            cursor.registerDataSetObserver(changeObserver);
        }
    }

    private class DataChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Any change or invalidation of the registered cursor redraws the whole list; after
            // invalidation the count is 0.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
