/*
 * Screen that lists all watched records in poradi order and deletes the ones selected in the
 * static sledovaniIds list. The list is shared with other code through getSledovaniIds and
 * outlives any single activity instance. The delete button opens a confirmation dialog only when
 * something is selected. Confirming deletes each record's data rows and then the record itself,
 * clears the selection, sends an in-app update broadcast and a widget update, and finishes the
 * activity.
 */
package cz.calvotra.stavyaprutoky;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.calvotra.stavyaprutoky.recyclerview.StationCursorAdapter;
import cz.calvotra.stavyaprutoky.widget.StavyWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OdstranitSledovaniActivity extends AppCompatActivity {
    /**
     * Raw list of selected record ids; the confirm handler casts each element to Long, so any
     * other element type would throw ClassCastException. It is created in onCreate only when null,
     * and it is cleared only after a confirmed deletion.
     */
    private static List sledovaniIds;

    /**
     * Stays null until the first reloadList; after that, reloadList swaps the adapter's cursor
     * instead of creating a new adapter.
     */
    private StationCursorAdapter adapter = null;

    /**
     * The activity passed in is finished after a confirmed deletion; the dialog itself is built on
     * this instance.
     */
    private AlertDialog buildConfirmDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.odstraneni_sledovani_titulek)
                .setMessage(R.string.odstraneni_sledovani_dotaz);
        builder.setPositiveButton(R.string.odstraneni_sledovani_potvrdit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Iterator it = sledovaniIds.iterator();
                        while(it.hasNext()) {
                            // For id 7, the data rows with id_sledovani 7 are deleted first, then
                            // the record at SLEDOVANI_URI/7.
                            Long idSledovaniZaznamu = (Long) it.next();
                            // Smazat hodnoty ve sledovacich datech
                            getContentResolver().delete(DataContract.SLEDOVANI_DATA_URI, "id_sledovani = ?", new String[]{String.valueOf(idSledovaniZaznamu)});
                            // Smazat sledovaci zaznam
                            getContentResolver().delete(ContentUris.withAppendedId(DataContract.SLEDOVANI_URI, idSledovaniZaznamu), null, null);
                        }
                        // The removed ids must not stay selected the next time the screen opens.
                        sledovaniIds.clear();
                        Toast.makeText(getBaseContext(), R.string.odstraneni_sledovani_hotovo, Toast.LENGTH_SHORT).show();
                        // setPackage limits the update broadcast to receivers inside this app; the
                        // widget update is made explicit with setClass.
                        Intent intentUpdate = new Intent("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
                        intentUpdate.setPackage("cz.calvotra.stavyaprutoky");
                        getBaseContext().sendBroadcast(intentUpdate);

                        Intent itW = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
                        itW.setClass(getBaseContext(), StavyWidget.class);
                        getBaseContext().sendBroadcast(itW);
                        activity.finish();
                    }
                });
        builder.setNegativeButton(R.string.dialog_zpet, new DialogInterface.OnClickListener() {
            // Cancel does nothing beyond closing the dialog, so the selection is kept.
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    /**
     * Returns null until an instance of this activity has run onCreate.
     */
    public static List getSledovaniIds() { return sledovaniIds; }

    private void reloadList() {
        // Closes the old cursor before querying again, so only the cursor held by the adapter
        // stays open.
        if (adapter != null)
            adapter.getCursor().close();
        Cursor cs = getContentResolver().query(DataContract.SLEDOVANI_URI, DataContract.SLEDOVANI_COLUMNS,null, null, "poradi ASC");

        if (adapter == null) {
            adapter = new StationCursorAdapter(this, cs);
            RecyclerView rv = findViewById(R.id.listSledovaniStanice);
            rv.setAdapter(adapter);
        }
        else
            adapter.swapCursor(cs);
    }

    public void ButtonOdstranitOnClick(View v) {
        // With an empty selection, the click does nothing and no dialog is shown.
        if (!sledovaniIds.isEmpty())
            buildConfirmDialog(this).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        // Created only when null, so a selection made in an earlier instance of the screen is
        // kept.
        if (sledovaniIds == null)
            sledovaniIds = new ArrayList();
        setContentView(R.layout.activity_odstranit_sledovani);
        RecyclerView rv = findViewById(R.id.listSledovaniStanice);
        rv.setLayoutManager(new LinearLayoutManager(this));
        reloadList();
    }

    @Override
    public void onDestroy() {
        // The adapter owns the list cursor, so closing it here releases the last query.
        if (adapter != null) {
            adapter.getCursor().close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
