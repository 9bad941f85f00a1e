package cz.calvotra.stavyaprutoky.mapa;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import cz.calvotra.stavyaprutoky.R;

/**
 * Picker row adapter: binds "nazev" and "skupina" of each row to the item's two TextViews.
 */
public class StationCursorAdapter extends CursorAdapter {

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // Inflated with attachToRoot false, then bound straight away through bindView().
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_station_picker_item, viewGroup, false);
        bindView(view, context, cursor);
        return view;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor c) {

        // Indices are looked up on every bind, so a cursor swapped in through changeCursor() only needs these
        // column names.
        int nameCol = c.getColumnIndex("nazev");
        int groupCol = c.getColumnIndex("skupina");

        TextView tvName = convertView.findViewById(R.id.tvName);
        TextView tvGroup = convertView.findViewById(R.id.tvGroups);

        String nameContent = c.getString(nameCol);
        String groupContent = c.getString(groupCol);

        tvName.setText(nameContent);
        tvGroup.setText(groupContent);
    }

    StationCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
}
