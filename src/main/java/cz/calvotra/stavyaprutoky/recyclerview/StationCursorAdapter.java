/*
 * Lists stations from a cursor as selectable cards. Tapping a card adds or removes the row's _id
 * in the static collection from OdstranitSledovaniActivity.getSledovaniIds() and switches the card
 * between its normal and selected colour. Binding repaints each card from that same collection, so
 * the colour follows the shared selection after holders are recycled. Each card also shows the
 * station name and the parent name looked up by id_povodi.
 */
package cz.calvotra.stavyaprutoky.recyclerview;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.servers.ItemRepository;
import model.Station;
import cz.calvotra.stavyaprutoky.OdstranitSledovaniActivity;
import cz.calvotra.stavyaprutoky.R;

public class StationCursorAdapter extends CursorRecyclerAdapter {
    private Context context;

    static class StationViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView regionView;
        TextView detailView;
        /**
         * Id of the row this holder currently shows, set on every bind and read at click time.
         */
        long itemId;
        View itemView;

        StationViewHolder(View v, Context context) {
            super(v);
            nameView = v.findViewById(R.id.nazev_stanice);
            regionView = v.findViewById(R.id.rodica_stanice);
            detailView = v.findViewById(R.id.rodica_podrobne);
            itemView = v;

            // The listener reads itemId when clicked, not when created, so a recycled holder
            // toggles the row it now displays.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int colorDefault = androidx.core.content.ContextCompat.getColor(context, R.color.sledovani_karta);
                    int colorSelected = androidx.core.content.ContextCompat.getColor(context, R.color.sledovani_karta_vybrana);

                    // The inflated layout root has to be a CardView, or this cast throws.
                    CardView cardView = (CardView) v;
                    // Membership decides the direction: a present id is deselected and removed, an
                    // absent one selected and added.
                    if (OdstranitSledovaniActivity.getSledovaniIds().contains(itemId)) {
                        cardView.setCardBackgroundColor(colorDefault);
                        OdstranitSledovaniActivity.getSledovaniIds().remove(Long.valueOf(itemId));
                    } else {
                        cardView.setCardBackgroundColor(colorSelected);
                        OdstranitSledovaniActivity.getSledovaniIds().add(Long.valueOf(itemId));
                    }
                }
            });
        }
    }

    public void bindStationView(StationViewHolder holder, Cursor cursor) {

        int nameIdx = cursor.getColumnIndex("nazev_stanice");
        int rodicIdx = cursor.getColumnIndex("id_povodi");
        int idIdx = cursor.getColumnIndex("_id");

        long itemId = cursor.getLong(idIdx);
        holder.nameView.setText(cursor.getString(nameIdx));
        ItemRepository itemRepository = new ItemRepository(context);
        Station parentItem = itemRepository.loadById(cursor.getInt(rodicIdx));
        if (parentItem != null) {
            holder.regionView.setText(parentItem.getName());
        } else {
            holder.regionView.setText("");
        }
        // Stored for the click listener, which has no access to the cursor.
        holder.itemId = itemId;

        int colorDefault = androidx.core.content.ContextCompat.getColor(context, R.color.sledovani_karta);
        int colorSelected = androidx.core.content.ContextCompat.getColor(context, R.color.sledovani_karta_vybrana);

        CardView cardView = (CardView) holder.itemView;
        // Colour is set in both branches because the holder may still carry a previous row's
        // colour.
        if (OdstranitSledovaniActivity.getSledovaniIds().contains(itemId))
            cardView.setCardBackgroundColor(colorSelected);
        else
            cardView.setCardBackgroundColor(colorDefault);
    }

    @Override
    public void bindCursorToViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        StationViewHolder stationViewHolder = (StationViewHolder) viewHolder;
        bindStationView(stationViewHolder, cursor);
    }

    @Override
    public StationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sledovani_karta, parent, false);
        return new StationViewHolder(v, context);
    }

    public StationCursorAdapter(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
    }
}
