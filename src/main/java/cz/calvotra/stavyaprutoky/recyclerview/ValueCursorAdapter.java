/*
 * Displays tracked values from a cursor. Each row is copied into a ValueViewHolder and shown
 * either as an integer or as a formatted decimal with extra min, max, average and delta views,
 * chosen by the data_sledovani column. The description falls back to a placeholder string, and the
 * background shows whether the aktivni flag is 1. Tapping a row opens its context menu.
 */
package cz.calvotra.stavyaprutoky.recyclerview;

import android.content.Context;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.calvotra.stavyaprutoky.R;

import java.text.DecimalFormat;

public class ValueCursorAdapter extends CursorRecyclerAdapter {

    private Context context;

    /**
     * Holds the row views together with the raw values of the row last bound to it.
     */
    public static class ValueViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TextView intValueView;
        TextView doubleValueView;
        TextView descriptionView;
        TextView doubleMinView;
        TextView doubleMaxView;
        TextView doubleAvgView;
        TextView doubleDeltaView;
        TextView intDeltaView;
        int valueId;
        int valueType;
        double doubleValue;
        int intValue;
        String description;
        View itemView;
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        }

        ValueViewHolder(View view) {
            super(view);

            view.setOnCreateContextMenuListener(this);

            itemView = view;
            intValueView = view.findViewById(R.id.int_value);
            doubleValueView = view.findViewById(R.id.double_value);
            doubleMinView = view.findViewById(R.id.double_min);
            doubleMaxView = view.findViewById(R.id.double_max);
            doubleAvgView = view.findViewById(R.id.double_avg);
            doubleDeltaView = view.findViewById(R.id.double_delta);
            intDeltaView = view.findViewById(R.id.int_delta);
            descriptionView = view.findViewById(R.id.popis);

            // A tap opens the same context menu as a long press; when the list is a
            // ContextMenuRecyclerView, its showContextMenuForChild first records the row position
            // and id.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });
        }
    }

    public void bindValueView(ValueViewHolder holder, Cursor cursor) {
        int dataIdx = cursor.getColumnIndex("hodnota");
        int dateIdx = cursor.getColumnIndex("data_sledovani");
        int idIdx = cursor.getColumnIndex("_id");
        int descriptionIdx = cursor.getColumnIndex("popis");
        int flagIdx = cursor.getColumnIndex("aktivni");

        holder.valueId = cursor.getInt(idIdx);
        // The data_sledovani column is read as a type code: 0 selects the integer display, any
        // other value the decimal one.
        holder.valueType = cursor.getInt(dateIdx);
        holder.description = cursor.getString(descriptionIdx);

        if (holder.valueType == 0) {
            // Only the field for the chosen type is refreshed; the other keeps whatever an earlier
            // bind left.
            holder.intValue = cursor.getInt(dataIdx);
            holder.intValueView.setText(String.valueOf(holder.intValue));

            // Every view's visibility is set in both branches because a recycled holder may have
            // shown the other type.
            holder.intValueView.setVisibility(View.VISIBLE);
            holder.doubleValueView.setVisibility(View.GONE);
            holder.doubleMinView.setVisibility(View.GONE);
            holder.doubleMaxView.setVisibility(View.GONE);
            holder.doubleAvgView.setVisibility(View.GONE);
            holder.intDeltaView.setVisibility(View.VISIBLE);
            holder.doubleDeltaView.setVisibility(View.GONE);

        } else {
            holder.doubleValue = cursor.getDouble(dataIdx);

            // Up to three decimals with trailing zeros dropped: 2.34567 shows as 2.346 and 4.0 as
            // 4.
            DecimalFormat df = new DecimalFormat("#.###");
            holder.doubleValueView.setText(df.format(holder.doubleValue));

            holder.doubleValueView.setVisibility(View.VISIBLE);
            holder.doubleMinView.setVisibility(View.VISIBLE);
            holder.doubleMaxView.setVisibility(View.VISIBLE);
            holder.doubleAvgView.setVisibility(View.VISIBLE);
            holder.doubleDeltaView.setVisibility(View.VISIBLE);
            holder.intDeltaView.setVisibility(View.GONE);
            holder.intValueView.setVisibility(View.GONE);
        }

        // A null or empty description shows the placeholder string instead.
        if (holder.description == null || "".equals(holder.description))
            holder.descriptionView.setText(context.getString(R.string.sledovani_bez_popisu));
        else
            holder.descriptionView.setText(holder.description);

        // Only exactly 1 counts as active; 0 and any other value get the inactive colour.
        boolean aktivni = cursor.getInt(flagIdx) == 1;

        int colorDefault = androidx.core.content.ContextCompat.getColor(context, R.color.sledovani_neaktivni);
        int colorSelected = androidx.core.content.ContextCompat.getColor(context, R.color.sledovani_aktivni);

        // The colour goes on the inner value_layout rather than the row root, and is set in both
        // cases so recycled rows lose the old colour.
        RelativeLayout rl = holder.itemView.findViewById(R.id.value_layout);
        if (aktivni) {
            rl.setBackgroundColor(colorSelected);
        } else rl.setBackgroundColor(colorDefault);

    }

    @Override
    public void bindCursorToViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        ValueViewHolder valueViewHolder = (ValueViewHolder) viewHolder;
        bindValueView(valueViewHolder, cursor);
    }

    @Override
    public ValueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sledovani_hodnota, parent, false);
        return new ValueViewHolder(v);
    }

    public ValueCursorAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
    }
}
