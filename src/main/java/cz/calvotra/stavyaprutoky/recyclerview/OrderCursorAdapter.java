/*
 * Shows rows of an ordering list from a cursor. Each row displays the station name, the name of
 * its parent record looked up through ItemRepository by the id_povodi column, and a label
 * combining the row's _id and poradi values. Holders come from the poradi_radek layout and are
 * filled by bindOrderView each time the base adapter binds a row.
 */
package cz.calvotra.stavyaprutoky.recyclerview;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.servers.ItemRepository;
import model.Station;
import cz.calvotra.stavyaprutoky.R;

import java.util.Locale;

public class OrderCursorAdapter extends CursorRecyclerAdapter {
    private Context context;

    static class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView regionView;
        TextView orderView;

        OrderViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.nazev_stanice);
            regionView = v.findViewById(R.id.rodica_stanice);
            orderView = v.findViewById(R.id.order_vodniCislo);
        }
    }

    public void bindOrderView(OrderViewHolder holder, Cursor cursor) {
        // Column indexes are looked up by name on every bind; a missing column gives -1.
        int nameIdx = cursor.getColumnIndex("nazev_stanice");
        int rodicIdx = cursor.getColumnIndex("id_povodi");
        int orderIdx = cursor.getColumnIndex("poradi");
        int idIdx = cursor.getColumnIndex("_id");

        holder.nameView.setText(cursor.getString(nameIdx));
        // A repository is created and queried for each bound row; a null result clears the region
        // text so a recycled holder does not keep an earlier row's name.
        ItemRepository itemRepository = new ItemRepository(context);
        Station parentItem = itemRepository.loadById(cursor.getInt(rodicIdx));
        if (parentItem != null) {
            holder.regionView.setText(parentItem.getName());
        } else {
            holder.regionView.setText("");
        }
        // With _id 12 and poradi 3 the label reads "12#3#"; the default locale decides the digit
        // characters.
        holder.orderView.setText(String.format(Locale.getDefault(), "%d#%d#", cursor.getInt(idIdx), cursor.getInt(orderIdx)));
    }

    @Override
    public void bindCursorToViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        OrderViewHolder orderViewHolder = (OrderViewHolder) viewHolder;
        bindOrderView(orderViewHolder, cursor);
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.poradi_radek, parent, false);
        return new OrderViewHolder(v);
    }

    public OrderCursorAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
    }
}
