/*
 * Screen for reordering monitored items, stored through the app's content provider with a "poradi"
 * position column. Each row's up or down button swaps that row's position with its neighbour
 * through two provider updates, then re-queries the list sorted by position and broadcasts a
 * package-local update so other screens can refresh. The row's hidden label supplies the item id
 * and current position.
 */
package cz.calvotra.stavyaprutoky.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.recyclerview.OrderCursorAdapter;

public class PoradiSledovaniActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Created on the first reloadCursor call and reused afterwards; it owns the current cursor,
     * which must be closed before each replacement and on destroy.
     */
    private OrderCursorAdapter adapter = null;

    /**
     * Moves a row one place down: the row at the next position takes the old position, and only if
     * such a row existed does the selected row take the next position, so the last item stays
     * where it is.
     */
    public void ButtonDoluOnClick(View view) {
        RelativeLayout rl = (RelativeLayout) view.getParent();
        TextView label = rl.findViewById(R.id.order_vodniCislo);

        // Label text has the form "id#position", e.g. "12#3" gives id 12 and old position 3, so
        // the row at position 4 is moved to 3 and item 12 moves to 4.
        String[] parts = label.getText().toString().split("#");
        Integer poradiOld = Integer.parseInt(parts[1]);
        Integer id = Integer.parseInt(parts[0]);
        Integer poradiNew = poradiOld + 1;

        // Update order number for currently higher order
        ContentValues valuesUpdate = new ContentValues();
        valuesUpdate.put("poradi", poradiOld);
        ContentResolver cr = getContentResolver();
        int aktualizovano = cr.update(DataContract.contentUri, valuesUpdate, "poradi = ?", new String[]{String.valueOf(poradiOld + 1)});
        if(aktualizovano > 0) {
            // Change order for selected item
            valuesUpdate = new ContentValues();
            valuesUpdate.put("poradi", poradiNew);
            cr = getContentResolver();
            cr.update(DataContract.contentUri, valuesUpdate, "_id = ?", new String[]{String.valueOf(id)});
        }

        reloadCursor();

        Intent iSledovaniUpdated = new Intent("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
        iSledovaniUpdated.setPackage("cz.calvotra.stavyaprutoky");

        sendBroadcast(iSledovaniUpdated);
    }

    /**
     * Moves a row one place up; for example, "12#3" moves the row at position 2 to 3 and then item
     * 12 to 2, while a row already at position 1 is only reloaded.
     */
    public void ButtonNahoruOnClick(View view) {
        RelativeLayout rl = (RelativeLayout) view.getParent();
        TextView label = rl.findViewById(R.id.order_vodniCislo);

        String[] parts = label.getText().toString().split("#");
        Integer poradiOld = Integer.parseInt(parts[1]);
        if(poradiOld > 1) {
            Integer id = Integer.parseInt(parts[0]);
            Integer poradiNew = poradiOld - 1;

            // Update order number for currently lower order
            ContentValues valuesUpdate = new ContentValues();
            valuesUpdate.put("poradi", poradiOld);
            ContentResolver cr = getContentResolver();
            cr.update(DataContract.contentUri, valuesUpdate, "poradi = ?", new String[]{String.valueOf(poradiOld - 1)});

            // Change order for selected item
            valuesUpdate = new ContentValues();
            valuesUpdate.put("poradi", poradiNew);
            cr = getContentResolver();
            cr.update(DataContract.contentUri, valuesUpdate, "_id = ?", new String[]{String.valueOf(id)});
        }

        reloadCursor();

        Intent iSledovaniUpdated = new Intent("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
        iSledovaniUpdated.setPackage("cz.calvotra.stavyaprutoky");

        sendBroadcast(iSledovaniUpdated);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so it applies when the window is created.
        setTheme(R.style.activity_dialog);
        super.onCreate(savedInstanceState);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);

            ab.setTitle(R.string.order_title_activity);
        }

        setContentView(R.layout.order_list_activity);

        RecyclerView rvItems = findViewById(R.id.order_recycler_order);
        rvItems.setLayoutManager(new LinearLayoutManager(this));

        reloadCursor();
    }

    /**
     * Closes the adapter's previous cursor, queries all items by ascending position, and either
     * creates and attaches the adapter or swaps the new cursor into it.
     */
    private void reloadCursor() {
        if(adapter != null)
            adapter.getCursor().close();

        Cursor cursor = getContentResolver().query(DataContract.contentUri, DataContract.projection, null, null, "poradi ASC");

        if(adapter == null) {
            adapter = new OrderCursorAdapter(this, cursor);

            RecyclerView rvItems = findViewById(R.id.order_recycler_order);
            rvItems.setAdapter(adapter);
        } else {
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onDestroy(){
        if(adapter != null)
            adapter.getCursor().close();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
