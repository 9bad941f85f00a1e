/*
 * Shows the water data of one station in a five-tab pager and manages the user's watch entries for
 * that station through content-provider tables. onCreate reads the station id, name and basin id
 * from the launching intent into fields, and the dialogs and queries read them from there. Option
 * and context menu items open AlertDialogs built by private methods. Their OK handlers insert,
 * update or delete rows in the watched-stations and watches tables, then switch the same three
 * menu items through the stored optionsMenu. Export runs through a document picker,
 * onActivityResult and a background task, and a second background task sends a sjizdnost value to
 * a server through WaterDataSyncer.
 */
package cz.calvotra.stavyaprutoky;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.chart.FlowChartFragment;
import app.chart.WaterChartFragment;
import app.export2.StationXmlExporter;
import app.servers.ItemRepository;
import app.stations.StationContract;
import app.stations.StationInfoFragment;
import stations.StationValuesFragment;
import app.stations.StavyVodyContract;
import app.stations.WatchedStationsFragment;

import cz.calvotra.stavyaprutoky.activity.OProgramuActivity;
import cz.calvotra.stavyaprutoky.activity.StaniceInformaceEditaceActivity;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;
import cz.calvotra.stavyaprutoky.mapa.MapaActivity;
import cz.calvotra.stavyaprutoky.recyclerview.ContextMenuRecyclerView;
import cz.calvotra.stavyaprutoky.slidingtab.SlidingTabLayout;
import cz.calvotra.stavyaprutoky.widget.StavyWidget;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.Station;

/**
 * Also serves as the SwipeRefreshLayout listener, so a pull-to-refresh sends the same station
 * update broadcast as the action_update menu item.
 */
public class StavVodyFragmentActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Shown only while the page at index 4 is selected, as set by the page listener in onCreate. A
     * tap opens the same dialog as the action_add menu item.
     */
    private FloatingActionButton addFab;
    /**
     * Holds the menu passed to onCreateOptionsMenu and stays null until that runs. Every dialog
     * handler checks it for null before it toggles menu_smazat_sledovani, action_edit_aktivni and
     * action_add.
     */
    private Menu optionsMenu = null;
    /**
     * Taken from the extraIdStanice intent extra. It is the selection argument of nearly every
     * query and delete here, and it is passed on to the map, the editor, the export and the update
     * broadcast.
     */
    private String stationId;
    private String stationName;
    /**
     * Taken from extraIdPovodi with -1 as the default. onCreate logs -1 but carries on, so -1 can
     * reach ItemRepository.loadById, the update broadcast and the export.
     */
    private int basinId;
    /**
     * Created lazily by setupAds or by the toggle receiver, then resumed, paused and destroyed
     * with the activity lifecycle.
     */
    private AdView adView;
    /**
     * Registered in setupAds and unregistered in onDestroy. setupAds also unregisters any earlier
     * instance before it registers a new one.
     */
    private BroadcastReceiver adToggleReceiver;
    /**
     * Builds, but does not show, the dialog that adds a watch entry. It prefills the form from the
     * newest water-level row of this station and returns null when the query fails or finds no
     * rows, so both callers show nothing. The OK handler writes one row to the watches table. That
     * row is linked either to the station's alias row or to a watched-station row that the handler
     * inserts first.
     */
    private AlertDialog showAddDialog() {
            // Sorting by datum DESC lets moveToFirst below land on the latest reading, which
            // supplies the prefill values and the kontrola time.
            Cursor data = getContentResolver().query(StavyVodyContract.waterLevelsUri, StavyVodyContract.summaryColumns,
                    "id_stanice = ?", new String[]{stationId}, "datum DESC");
            if (data==null) return null;

            if (data.getCount()==0) {
                data.close();
                return null;
            }

            int IndHloubka = data.getColumnIndex("hloubka");
            int IndPrutok = data.getColumnIndex("prutok");
            int IndKontrola = data.getColumnIndex("ulozeno");

            // Zero in vodniStav or prutok stands for "no value", and the form field is then left
            // empty.
            int vodniStav=0;
            double prutok=0;
            long kontrola;

            data.moveToFirst();
            vodniStav = data.getInt(IndHloubka);
            String SPrutok = data.getString(IndPrutok);
            // Only an empty string and "-" are treated as missing; anything else is parsed after
            // commas become dots. For example "12,5" becomes "12.5" and then 12.5.
            if (!("".equals(SPrutok) || "-".equals(SPrutok))) prutok = Double.parseDouble(SPrutok.replace(",", "."));

            // Captured before the cursor closes because the OK handler needs it later as
            // posledni_kontrola when it inserts a new watched-station row.
            kontrola = data.getLong(IndKontrola);

        data.close();

            //Add custom view
            AlertDialog.Builder builder = new AlertDialog.Builder(StavVodyFragmentActivity.this);
            View layout = LayoutInflater.from(this).inflate(R.layout.standardni_dialog, findViewById(R.id.layout_root));

        final EditText hloubka = layout.findViewById(R.id.hloubka_value);
            // Appending to the editable text keeps the cursor at the end of the prefilled value. A
            // zero value leaves the field empty.
            if (vodniStav==0) hloubka.getEditableText().append(""); else hloubka.getEditableText().append(String.valueOf(vodniStav));
            final EditText prutokEditText = layout.findViewById(R.id.prutok_value);
            if (prutok==0.0) prutokEditText.getEditableText().append(""); else prutokEditText.getEditableText().append(String.valueOf(prutok));
        final EditText hloubkaKom = layout.findViewById(R.id.hloubka_komentar);
        final EditText prutokKom = layout.findViewById(R.id.prutok_komentar);
        final RadioButton hloubkaRadio = layout.findViewById(R.id.hloubka_radio);
        // Called directly because programmatic setup does not go through the radio's click
        // listener. It hides all eight label and input views, then shows the hloubka ones only if
        // that radio is already checked in the inflated layout.
        onRadioButtonClicked(hloubkaRadio);

            builder.setTitle(R.string.title_default_water_level)
                .setView(layout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    // Reads both inputs but uses only the one whose radio is checked. The hloubka
                    // branch stores an integer hodnota with data_sledovani 0, and the prutok
                    // branch stores a rounded double with data_sledovani 1. Empty input, or a
                    // prutok that does not parse, cancels the dialog without saving anything.
                    public void onClick(DialogInterface dialog, int which) {
                        String hloubkaString = hloubka.getText().toString().trim();
                            String pString = prutokEditText.getText().toString().trim();
                            // Commas become dots so that Double.parseDouble accepts input such as
                            // "3,25".
                            pString = pString.replace(",", ".");


                            ContentValues values = new ContentValues();
                            double prutok = 0.0;
                            String komentar = null;

                            if (hloubkaRadio.isChecked()) {
                                if ("".equals(hloubkaString)) {
                                    dialog.cancel();
                                    return;
                                }

                                values.put("data_sledovani", 0);
                                values.put("hodnota", Integer.parseInt(hloubkaString));
                                values.put("smer_sledovani", 0);
                                komentar = hloubkaKom.getText().toString().trim();
                            } else {
                                if ("".equals(pString)) {
                                    dialog.cancel();
                                    return;
                                }
                                try {
                                    prutok = Double.parseDouble(pString);
                                } catch (NumberFormatException nfe) {
                                    dialog.cancel();
                                    return;
                                }
                                // Rounds to at most three decimals and drops trailing zeros. In a
                                // locale that uses a decimal comma the output contains a comma,
                                // which the next step turns back into a dot before reparsing. For
                                // example, 2.34567 formats as "2,346" or "2.346", and both give
                                // 2.346.
                                DecimalFormat df = new DecimalFormat("#####.###");
                                String pfString = df.format(prutok);
                                pfString = pfString.replace(",", ".");
                                prutok = Double.parseDouble(pfString);

                                values.put("data_sledovani", 1);
                                values.put("hodnota", prutok);
                                values.put("smer_sledovani", 0);

                                komentar = prutokKom.getText().toString().trim();

                            }



                            // Becomes the aktivni column of the new row. It stays true unless the
                            // alias row already carries a nonzero value for the chosen type.
                            boolean sledovaniExistuje = true;
                            int id_sledovany;

                            //Kontrola, zda existuje zaznam ve sledovanychStanicich
                            Cursor aliasData = getContentResolver().query(DataContract.stationAliasUri, DataContract.stationAliasColumns,
                                    "id_stanice = ?", new String[]{stationId}, "poradi ASC");
                            // Returning here skips the save entirely. The dialog has already
                            // closed, so the user sees no message.
                            if (aliasData == null) return;

                            // When an alias row exists, the first one by poradi supplies the _id
                            // used as id_sledovani, and no watched-station row is inserted.
                            if (aliasData.getCount() > 0) {
                                double alias_vodniStav;
                                double alias_prutok;

                                aliasData.moveToFirst();
                                int IndUroven = aliasData.getColumnIndex("alias_stav");
                                int IndPrutok = aliasData.getColumnIndex("alias_prutok");
                                int index = aliasData.getColumnIndex("_id");
                                id_sledovany = aliasData.getInt(index);

                                alias_vodniStav = aliasData.getDouble(IndUroven);
                                alias_prutok = aliasData.getDouble(IndPrutok);

                                // The type is decided by the same radio as above. For example,
                                // with alias_stav 120 and the hloubka radio checked, the new entry
                                // is stored with aktivni false, while alias_prutok 0 with the
                                // prutok radio checked leaves it true.
                                if (hloubkaRadio.isChecked()) {
                                    if (alias_vodniStav != 0) sledovaniExistuje = false;
                                } else {
                                    if (alias_prutok != 0) sledovaniExistuje = false;
                                }

                            } else {
                                // With no alias row, a watched-station row is inserted with
                                // notifikace off. Its new row id, parsed from the returned Uri,
                                // links the watch entry to it.
                                ContentValues stationValues = new ContentValues();
                                stationValues.put("id_povodi", basinId);
                                stationValues.put("id_stanice", stationId);
                                stationValues.put("nazev_stanice", stationName);
                                stationValues.put("posledni_kontrola", kontrola);
                                stationValues.put("notifikace", false);

                                Uri newUri = getContentResolver().insert(DataContract.watchedStationsUri, stationValues);
                                if (newUri == null) {
                                    // Marks a failed insert. The check before bulkInsert then
                                    // skips the save, the toast and the menu change.
                                    id_sledovany = -1;
                                } else {
                                    id_sledovany = (int) ContentUris.parseId(newUri);
                                }
                            }
                            aliasData.close();

                            // An empty comment is stored as null, not as an empty string, and the
                            // two edit dialogs do the same.
                            if ("".equals(komentar)) komentar = null;

                            values.put("id_sledovani", id_sledovany);
                            values.put("aktivni", sledovaniExistuje);
                            values.put("popis", komentar);


                            // After a save, the menu is switched to the state onCreateOptionsMenu
                            // gives a station that has a watched-station row: the delete and
                            // edit-active items are shown and add is hidden.
                            if (id_sledovany!=-1) {

                                // A one-element bulkInsert writes the single row built above.
                                getContentResolver().bulkInsert(DataContract.watchesUri, new ContentValues[]{values});

                                Toast toast = Toast.makeText(getBaseContext(), R.string.waterlevel_added, Toast.LENGTH_SHORT);
                                toast.show();

                                if (optionsMenu != null) {
                                    optionsMenu.findItem(R.id.menu_smazat_sledovani).setVisible(true);
                                    optionsMenu.findItem(R.id.action_edit_aktivni).setVisible(true);
                                    optionsMenu.findItem(R.id.action_add).setVisible(false);
                                }
                            }
                    }
                })
                .setNegativeButton(R.string.alert_ne, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }


                });
            AlertDialog dialog = builder.create();
            // The keyboard is requested in onShow because before that the dialog window, and so
            // the hloubka field, is not attached yet.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(hloubka, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        return dialog;
    }

    /**
     * Builds the confirmation dialog for deleting the watch row id_record. On confirm it deletes
     * the row and then tidies up. If the station has no watch rows left, its watched-station row
     * is deleted and the menu is reset. Otherwise, if the deleted row was active, another row of
     * the same type is made active. In every case that gets past the null checks, it ends with two
     * broadcasts.
     */
    private AlertDialog showDeleteDialog(final long id_record) {

        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.remove_station)
        .setMessage(R.string.otazka_odebrat_stanici)
        .setPositiveButton("Odebrat", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //check, jestli je aktivni
                int jeAktivni = 0;
                int typSledovani=0;
                // The row's aktivni and data_sledovani are read before the delete because they
                // decide whether a replacement must be activated, and the row is gone afterwards.
                Cursor data = getContentResolver().query(ContentUris.withAppendedId(DataContract.watchesUri,id_record),
                        DataContract.watchColumns, null, null, null);
                if (data == null) return;
                int ind = data.getColumnIndex("aktivni");
                int indTyp = data.getColumnIndex("data_sledovani");
                data.moveToFirst();
                jeAktivni = data.getInt(ind);

                typSledovani = data.getInt(indTyp);
                data.close();

                int deleted = getContentResolver().delete(ContentUris.withAppendedId(DataContract.watchesUri, id_record), null, null);

                //check, jestli zustal posledni zaznam u sledovaneStanice
                data = getContentResolver().query(DataContract.watchedStationsUri, DataContract.watchedStationColumns,
                        "id_stanice = ?", new String[] { stationId }, null);
                if (data==null) return;
                // The watched-station _id is the key that watch rows store in id_sledovani. It is
                // used below to count and search the remaining rows.
                ind = data.getColumnIndex("_id");
                data.moveToFirst();
                int stanice_id = data.getInt(ind);
                data.close();

                data = getContentResolver().query(DataContract.watchesUri, DataContract.watchColumns,
                        "id_sledovani = ?", new String[] { String.valueOf(stanice_id) }, null);
                if (data == null) return;
                int ukazatel = data.getCount();
                data.close();
                // No watch rows remain, so the parent watched-station row goes too, and the menu
                // returns to the add-only state.
                if (ukazatel==0)  {
                    deleted = getContentResolver().delete(DataContract.watchedStationsUri, "id_stanice = ?", new String[] { stationId });
                    if (deleted==1) {
                        Toast.makeText(getBaseContext(), R.string.stanice_odebrana_ze_sledovani, Toast.LENGTH_SHORT).show();
                    }
                    if (optionsMenu!=null) {
                        optionsMenu.findItem(R.id.menu_smazat_sledovani).setVisible(false);
                        optionsMenu.findItem(R.id.action_edit_aktivni).setVisible(false);
                        optionsMenu.findItem(R.id.action_add).setVisible(true);
                    }


                } else {
                    if (deleted==1) {
                        if (jeAktivni==1) {
                            // Ordering by hodnota ascending makes the smallest remaining value of
                            // the same type the new active row. For example, if rows 80 and 150
                            // remain after deleting the active 120, the row with 80 becomes
                            // active.
                            data = getContentResolver().query(DataContract.watchesUri, DataContract.watchColumns,
                                    "id_sledovani = ? and data_sledovani = ?", new String[]{String.valueOf(stanice_id), String.valueOf(typSledovani)}, "hodnota ASC");
                            if (data == null) return;
                            if (data.getCount() > 0) {
                                int ind_id = data.getColumnIndex("_id");
                                data.moveToFirst();
                                long id_sledovani = data.getLong(ind_id);

                                ContentValues values = new ContentValues();
                                values.put("aktivni", true);
                                getContentResolver().update(ContentUris.withAppendedId(DataContract.watchesUri, id_sledovani), values, null, null);
                            }
                            data.close();
                        }
                        Toast.makeText(getBaseContext(), R.string.sledovani_smazano, Toast.LENGTH_SHORT).show();
                    }
                }

                // Broadcast receivers
                Intent stavZmenenIntent = new Intent("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
                // setPackage keeps the first broadcast inside this app's own receivers. The second
                // one is sent explicitly to StavyWidget through setClass, so the widget refreshes
                // too.
                stavZmenenIntent.setPackage("cz.calvotra.stavyaprutoky");
                getBaseContext().sendBroadcast(stavZmenenIntent);

                stavZmenenIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
                stavZmenenIntent.setClass(getBaseContext(), StavyWidget.class);
                getBaseContext().sendBroadcast(stavZmenenIntent);
            }
        })
        .setNegativeButton(R.string.alert_ne, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        })
        .create();

        return dialog;
    }

    /**
     * Builds the dialog that removes the whole watch for this station. On confirm it finds the
     * watched-station _id, deletes every watch row that carries it, then deletes the
     * watched-station row itself. The _id must be read before that last delete, because the watch
     * rows can only be found through it.
     */
    private AlertDialog showDeleteStationDialog() {

        AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.remove_station)
        .setMessage(R.string.otazka_odebrat_stanici_vse)
        .setPositiveButton(R.string.remove_station_button, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Cursor data = getContentResolver().query(DataContract.watchedStationsUri, DataContract.watchedStationColumns,
                        "id_stanice = ?", new String[] { stationId }, null);
                if (data==null) return;
                int ind = data.getColumnIndex("_id");
                data.moveToFirst();
                int stanice_id = data.getInt(ind);
                data.close();

                getContentResolver().delete(DataContract.watchesUri, "id_sledovani = ?", new String[] { String.valueOf(stanice_id) });

                int deleted = getContentResolver().delete(DataContract.watchedStationsUri, "id_stanice = ?", new String[] { stationId });
                // The toast appears only when exactly one watched-station row was deleted. The
                // menu is reset in any case.
                if (deleted==1) {
                    Toast.makeText(getBaseContext(), R.string.stanice_odebrana_ze_sledovani, Toast.LENGTH_SHORT).show();
                }
                if (optionsMenu!=null) {
                    optionsMenu.findItem(R.id.menu_smazat_sledovani).setVisible(false);
                    optionsMenu.findItem(R.id.action_edit_aktivni).setVisible(false);
                    optionsMenu.findItem(R.id.action_add).setVisible(true);
                }

                // Broadcast receivers
                Intent stavZmenenIntent = new Intent("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
                stavZmenenIntent.setPackage("cz.calvotra.stavyaprutoky");
                getBaseContext().sendBroadcast(stavZmenenIntent);

                stavZmenenIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
                stavZmenenIntent.setClass(getBaseContext(), StavyWidget.class);
                getBaseContext().sendBroadcast(stavZmenenIntent);
            }
        })
        .setNegativeButton(R.string.alert_ne, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        })
        .create();

        return dialog;
    }

    /**
     * Builds a dialog that edits the active watch values of this station. It returns null if
     * either query fails or no active row has a nonzero hodnota, and the caller then shows
     * nothing. Rows are ordered by hodnota descending. If one type had several active rows, the
     * last one read, with the smallest value, would win in the loop below.
     */
    private AlertDialog showEditActiveDialog() {
        AlertDialog dialog=null;
        Cursor data = getContentResolver().query(DataContract.watchedStationsUri, DataContract.watchedStationColumns,
                "id_stanice = ?", new String[] { stationId }, null);
        if (data==null) return dialog;
        int ind = data.getColumnIndex("_id");
        data.moveToFirst();
        int stanice_id = data.getInt(ind);
        data.close();

        data = getContentResolver().query(DataContract.watchesUri, DataContract.watchColumns,
                "id_sledovani = ? and aktivni = 1", new String[] {String.valueOf(stanice_id)}, "hodnota DESC");
        if (data == null) return dialog;
        int ind_hloubka = data.getColumnIndex("hodnota");
        int ind_datatyp = data.getColumnIndex("data_sledovani");
        int ind_komentar = data.getColumnIndex("popis");
        int ind_id = data.getColumnIndex("_id");
        long id_sledovani, id_prutok;
        int hloubkaHodnota = 0;
        double prutok = 0.0;
        String popis_h = "";
        String popis_p = "";

        // Zero is used as "no row of this type". The OK handler would then update the row with id
        // 0 for a type that had no active entry.
        id_sledovani=0;
        id_prutok=0;

        // data_sledovani 0 rows fill the hloubka variables and any other value fills the prutok
        // ones. With activateRecord keeping one active row per type, each pair is set at most
        // once.
        while (data.moveToNext()) {
            if (data.getInt(ind_datatyp)==0) {
                id_sledovani = data.getLong(ind_id);
                hloubkaHodnota = data.getInt(ind_hloubka);
                popis_h = data.getString(ind_komentar);
            } else {
                id_prutok = data.getLong(ind_id);
                prutok = data.getDouble(ind_hloubka);
                popis_p = data.getString(ind_komentar);
            }
        }
        data.close();

        // A stored hodnota of 0 counts as missing here, so a station whose active values are all
        // zero gets no dialog.
        if ((hloubkaHodnota==0) && (prutok==0.0)) return dialog;


        //Add custom view
        AlertDialog.Builder builder = new AlertDialog.Builder(StavVodyFragmentActivity.this);
        View layout = LayoutInflater.from(this).inflate(R.layout.standardni_dialog, findViewById(R.id.layout_root));

        final RadioButton hloubkaRadio = layout.findViewById(R.id.hloubka_radio);
        final RadioButton prutokRadio = layout.findViewById(R.id.prutok_radio);
        final EditText hloubka = layout.findViewById(R.id.hloubka_value);
        final EditText prutokEditText = layout.findViewById(R.id.prutok_value);
        final EditText hloubkaKom = layout.findViewById(R.id.hloubka_komentar);
        final EditText prutokKom = layout.findViewById(R.id.prutok_komentar);

        // Final copies are needed so the anonymous OK listener can capture the row ids.
        final long id_sled = id_sledovani;
        final long id_prutok_sled = id_prutok;
        // Covers the three non-empty combinations. When both values exist, both fields are filled
        // and hloubka is preselected, and the radio group below stays visible so the user can
        // switch to prutok.
        if ((hloubkaHodnota==0) && (prutok!=0.0)) {
            prutokRadio.setChecked(true);
            onRadioButtonClicked(prutokRadio);
            prutokEditText.getEditableText().append(String.valueOf(prutok));
            if (popis_p!=null) prutokKom.getEditableText().append(popis_p);

        } else if ((hloubkaHodnota!=0) && (prutok==0.0)) {
            hloubkaRadio.setChecked(true);
            onRadioButtonClicked(hloubkaRadio);
            hloubka.getEditableText().append(String.valueOf(hloubkaHodnota));
            if (popis_h!=null) hloubkaKom.getEditableText().append(popis_h);
        } else if ((hloubkaHodnota!=0) && (prutok!=0.0)) {
            hloubkaRadio.setChecked(true);
            onRadioButtonClicked(hloubkaRadio);
            hloubka.getEditableText().append(String.valueOf(hloubkaHodnota));
            if (popis_h!=null) hloubkaKom.getEditableText().append(popis_h);

            prutokEditText.getEditableText().append(String.valueOf(prutok));
            if (popis_p!=null) prutokKom.getEditableText().append(popis_p);
        }

        // Volba typu se nabizi jen tehdy, kdyz jsou aktivni obe hodnoty
        if ((hloubkaHodnota==0) || (prutok==0)) ((RadioGroup) layout.findViewById(R.id.radioGroup1)).setVisibility(View.GONE);

        builder.setTitle(R.string.title_default_water_level)
                .setView(layout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    // Updates only hodnota and popis of the existing row chosen by the checked
                    // radio: id_sled for hloubka, id_prutok_sled for prutok. aktivni and the type
                    // are left unchanged.
                    public void onClick(DialogInterface dialog, int which) {
                        String hloubkaString = hloubka.getText().toString().trim();
                        String pString = prutokEditText.getText().toString().trim();
                        pString = pString.replace(",", ".");


                        ContentValues values = new ContentValues();
                        long stav_id = 0;
                        String komentar = null;


                        if (hloubkaRadio.isChecked()) {
                            if ("".equals(hloubkaString)) {
                                dialog.cancel();
                                return;
                            }

                            values.put("hodnota", Integer.parseInt(hloubkaString));

                            komentar =  hloubkaKom.getText().toString().trim();
                            stav_id = id_sled;
                        } else {
                            if ("".equals(pString)) {
                                dialog.cancel();
                                return;
                            }
                            double prutok = 0.0;
                            try {
                                prutok = Double.parseDouble(pString);
                            } catch (NumberFormatException nfe) {
                                dialog.cancel();
                                return;
                            }
                            // Applies the same three-decimal rounding as the add dialog, so edited
                            // and newly added prutok values are stored with the same precision.
                            DecimalFormat df = new DecimalFormat("#####.###");
                            String pfString = df.format(prutok);
                            pfString = pfString.replace(",", ".");

                            values.put("hodnota", Double.parseDouble(pfString));

                            komentar =  prutokKom.getText().toString().trim();
                            stav_id = id_prutok_sled;
                        }

                        if ("".equals(komentar)) komentar = null;

                        values.put("popis", komentar);

                        // Updates a single row by appending its id to the watches Uri.
                        getContentResolver().update(ContentUris.withAppendedId(DataContract.watchesUri, stav_id), values, null, null);

                        Toast toast = Toast.makeText(getBaseContext(), R.string.sledovani_upraveno, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                })
                .setNegativeButton(R.string.alert_ne, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Focuses the keyboard on whichever input matches the preselected radio.
                    imm.showSoftInput(hloubkaRadio.isChecked() ? hloubka : prutokEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        return dialog;
    }

    /**
     * Builds a dialog for editing one watch row chosen from the context menu. The row's
     * data_sledovani decides which field set is shown, and the radio group is hidden so the type
     * cannot change. The OK handler writes hodnota and popis back to the same id_record. Returns
     * null only when the query itself fails.
     */
    private AlertDialog showEditDialog(final long id_record) {
        AlertDialog dialog=null;

        Cursor data = getContentResolver().query(ContentUris.withAppendedId(DataContract.watchesUri, id_record), DataContract.watchColumns,null, null, null);
        if (data==null) return dialog;
        int ind_hloubka = data.getColumnIndex("hodnota");
        int ind_datatyp = data.getColumnIndex("data_sledovani");
        int ind_komentar = data.getColumnIndex("popis");
        int hloubkaHodnota = 0;
        double prutok = 0.0;
        int datatyp = 0;
        String popis = null;

        data.moveToFirst();

        datatyp = data.getInt(ind_datatyp);
        // The same hodnota column is read both as int and as double. The int is shown for type 0
        // and the double for any other type.
        hloubkaHodnota = data.getInt(ind_hloubka);
        prutok = data.getDouble(ind_hloubka);
        popis = data.getString(ind_komentar);

        data.close();

        //Add custom view
        AlertDialog.Builder builder = new AlertDialog.Builder(StavVodyFragmentActivity.this);
        View layout = LayoutInflater.from(this).inflate(R.layout.standardni_dialog, findViewById(R.id.layout_root));

        final RadioButton hloubkaRadio = layout.findViewById(R.id.hloubka_radio);
        final RadioButton prutokRadio = layout.findViewById(R.id.prutok_radio);
        final EditText hloubka = layout.findViewById(R.id.hloubka_value);
        final EditText prutokEditText = layout.findViewById(R.id.prutok_value);
        final EditText hloubkaKom = layout.findViewById(R.id.hloubka_komentar);
        final EditText prutokKom = layout.findViewById(R.id.prutok_komentar);

        if (datatyp==0) {
            hloubkaRadio.setChecked(true);
            onRadioButtonClicked(hloubkaRadio);

            hloubka.getEditableText().append(String.valueOf(hloubkaHodnota));
            if (popis!=null) hloubkaKom.getEditableText().append(popis);

        } else {
            prutokRadio.setChecked(true);
            onRadioButtonClicked(prutokRadio);

            prutokEditText.getEditableText().append(String.valueOf(prutok));
            if (popis!=null) prutokKom.getEditableText().append(popis);
        }

        ((RadioGroup) layout.findViewById(R.id.radioGroup1)).setVisibility(View.GONE);

        builder.setTitle(R.string.title_default_water_level)
                .setView(layout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String hloubkaString = hloubka.getText().toString().trim();
                        String pString = prutokEditText.getText().toString().trim();
                        pString = pString.replace(",", ".");


                        ContentValues values = new ContentValues();
                        long stav_id = 0;
                        String komentar = null;


                        // Both branches write to id_record. The radio only picks which input and
                        // comment field are read, and since the group is hidden it stays as set
                        // above.
                        if (hloubkaRadio.isChecked()) {
                            if ("".equals(hloubkaString)) {
                                dialog.cancel();
                                return;
                            }

                            values.put("hodnota", Integer.parseInt(hloubkaString));

                            komentar =  hloubkaKom.getText().toString().trim();
                            stav_id = id_record;
                        } else {
                            if ("".equals(pString)) {
                                dialog.cancel();
                                return;
                            }
                            double prutok = 0.0;
                            try {
                                prutok = Double.parseDouble(pString);
                            } catch (NumberFormatException nfe) {
                                dialog.cancel();
                                return;
                            }
                            DecimalFormat df = new DecimalFormat("#####.###");
                            String pfString = df.format(prutok);
                            pfString = pfString.replace(",", ".");

                            values.put("hodnota", Double.parseDouble(pfString));

                            komentar =  prutokKom.getText().toString().trim();
                            stav_id = id_record;
                        }

                        if ("".equals(komentar)) komentar = null;

                        values.put("popis", komentar);

                        getContentResolver().update(ContentUris.withAppendedId(DataContract.watchesUri, stav_id), values, null, null);

                        Toast toast = Toast.makeText(getBaseContext(), R.string.sledovani_upraveno, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                })
                .setNegativeButton(R.string.alert_ne, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(hloubkaRadio.isChecked() ? hloubka : prutokEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        return dialog;
    }

    /**
     * Opens the system document picker to create an XML file. The suggested name is "stanice-"
     * followed by the current time as yyyyMMdd-HHmmss, then ".xml". Locale.US keeps the digits
     * ASCII whatever the device locale. Request code 100 is matched in onActivityResult, which
     * starts ExportTask with the chosen Uri.
     */
    private void startExportFile() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        String soubor_jmeno = String.format("stanice-%s.xml", sdf.format(new Date()));

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/xml");
        intent.putExtra(Intent.EXTRA_TITLE, soubor_jmeno);
        startActivityForResult(intent, 100);
    }

    /**
     * Sends an explicit broadcast to StavVodyUpdateReceiver with the station and basin ids as
     * extras. Both action_update and onRefresh use it.
     */
    private void sendStationUpdateBroadcast() {
        Intent intent = new Intent(this, StavVodyUpdateReceiver.class);
        intent.putExtra("idStanice", stationId);
        intent.putExtra("idPovodi", basinId);
        sendBroadcast(intent);
    }

    /**
     * Makes one watch row the active one for its type. It reads the row's data_sledovani, finds
     * the station's watched-station _id, clears aktivni on every row of that station and type,
     * then sets it on id_record. The clear must come first, because it also matches id_record and
     * would undo the activation if run second.
     */
    private void activateRecord(long id_record) {
        int typSledovani=0;
        Cursor data = getContentResolver().query(ContentUris.withAppendedId(DataContract.watchesUri,id_record),
                DataContract.watchColumns, null, null, null);
        if (data == null) return;
        int indTyp = data.getColumnIndex("data_sledovani");
        data.moveToFirst();

        typSledovani = data.getInt(indTyp);
        data.close();

        data = getContentResolver().query(DataContract.watchedStationsUri, DataContract.watchedStationColumns,
                "id_stanice = ?", new String[] { stationId }, null);
        if (data==null) return;
        int ind = data.getColumnIndex("_id");
        data.moveToFirst();
        int stanice_id = data.getInt(ind);
        data.close();

        // Stejny typ dat muze mit aktivni jen jeden zaznam
        ContentValues values = new ContentValues();
        values.put("aktivni", false);
        getContentResolver().update(DataContract.watchesUri, values, "id_sledovani = ? and data_sledovani = ? ", new String[]{String.valueOf(stanice_id), String.valueOf(typSledovani)});


        ContentValues activeValues = new ContentValues();
        activeValues.put("aktivni", true);
        getContentResolver().update(ContentUris.withAppendedId(DataContract.watchesUri, id_record), activeValues, null, null);
    }

    /**
     * The whole setup runs inside one try block. An exception is only printed, and any steps after
     * the failing one, such as the FAB listener or the pager, are then skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Preference 0 follows the system, 1 forces light and 2 forces dark, and other values
            // leave the mode alone. The mode is only set when it differs from the current one, so
            // an unchanged preference does not trigger a mode change.
            int themeMode = AppPreferences.getAppMode(this);
            switch (themeMode) {
                case 0:
                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
                case 1:
                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case 2:
                    if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                default:
                    break;
            }

            stationId = getIntent().getStringExtra("extraIdStanice");
            basinId = getIntent().getIntExtra("extraIdPovodi", -1);
            // A missing basin id is reported to LogovaniChybReceiver with both extras in the text.
            // Setup then continues with -1.
            if (basinId==-1) {
                Intent data = new Intent(this, LogovaniChybReceiver.class);
                data.putExtra("chyba", "StavVodyFragmentActivity.onCreate - extraIdPovodi = " + basinId + " extraIdStanice = " + stationId);
                sendBroadcast(data);
            }
            stationName = getIntent().getStringExtra("extraNazevStanice");

            //Pokud mame odeslat smazani notifikace
            int smazatNotifikaci = getIntent().getIntExtra("extraSmazatNotifikaci", 0);
            // Launches from a notification can ask for it to be removed. The notification is
            // cancelled by tag stationId and id extraSmazatIdZaznamu, which defaults to 0.
            if (smazatNotifikaci==1) {
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(stationId, getIntent().getIntExtra("extraSmazatIdZaznamu", 0));
                }
            }



            setContentView(R.layout.stavvody_dialog);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(stationName);
                // The subtitle comes from the object ItemRepository returns for basinId and is
                // left unset when that is null.
                Station station = new ItemRepository(this).loadById(basinId);
                if (station != null) {
                    actionBar.setSubtitle(station.getName());
                }
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setupAds();

            addFab = findViewById(R.id.addFab);
            addFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog = showAddDialog();
                    if (dialog != null) dialog.show();
                }
            });

            ViewPager pager = findViewById(R.id.viewpager);
            // The adapter supplies the five fragments; the sliding tab strip below reads their
            // titles from getPageTitle.
            pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));


            SlidingTabLayout mCustomTabLayout = findViewById(R.id.sticky_view);
            mCustomTabLayout.setViewPager(pager);

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Tlacitko pridani je jen na zalozce Sledovani
                    if (position == 4) {
                        addFab.setVisibility(View.VISIBLE);
                    } else {
                        addFab.setVisibility(View.GONE);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the export picker are handled: request code 100, RESULT_OK and a
        // non-null Uri start ExportTask. Anything else goes straight to super.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                new ExportTask().execute(uri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Passes the configuration change on to the support action bar, if there is one, after the
        // activity has handled it.
        if (getSupportActionBar() != null) {
            getSupportActionBar().onConfigurationChanged(newConfig);
        }
    }


    /**
     * Supplies a fixed set of five pages. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the
     * visible page resumed while its neighbours stay started. Positions outside 0 to 4 fall back
     * to StationValuesFragment and the title "Nevyplněno".
     */
    public static class TabsAdapter extends FragmentPagerAdapter {


        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle, and the index 4 check in the page
            // listener.
            return 5;
        }

        TabsAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is created on each call. FragmentPagerAdapter only asks for one when
            // no fragment exists yet for that position.
            switch (position) {
                case 0:
                    return new StationValuesFragment();
                case 1:
                    return new WaterChartFragment();
                case 2:
                    return new FlowChartFragment();
                case 3:
                    return new StationInfoFragment();
                case 4:
                    return new WatchedStationsFragment();
                default:
                    return new StationValuesFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Hodnoty";
                case 1:
                    return "Graf stav";
                case 2:
                    return "Graf průtok";
                case 3:
                    return "Informace";
                case 4:
                    return "Sledování";
                default:
                    return "Nevyplněno";
            }
        }



    }

    /**
     * Item ids 0, 1 and 2 are the keys onContextItemSelected switches on. They are not resource
     * ids, so they must stay in step with that switch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0, 0, 0, R.string.active_waterlevel);
        menu.add(0, 1, 1, R.string.edit_waterlevel);
        menu.add(0, 2, 2, R.string.remove_waterlevel);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast assumes the menu was opened from a ContextMenuRecyclerView. Its itemId is taken
        // as the watch row id for activation, editing or deletion.
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
        Dialog dialog;

        switch (item.getItemId()) {
            case 0:
                activateRecord(info.itemId);
                return true;
            case 1:
                dialog = showEditDialog(info.itemId);
                if (dialog!=null) dialog.show();
                return true;
            case 2:
                dialog = showDeleteDialog(info.itemId);
                if (dialog!=null) dialog.show();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept so the dialog handlers can later flip item visibility without
        // rebuilding it.
        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stanice_watches, menu);


        Cursor data = getContentResolver().query(DataContract.watchedStationsUri, new String[] {"_id"}, "id_stanice = ?",
                new String[] {stationId}, null );
        if (data!=null) {

            // With no watched-station row, only add stays visible. With one or more, add is hidden
            // and the delete and edit-active items keep their inflated visibility. A failed query
            // leaves all three as inflated.
            if (data.getCount() == 0) {
                menu.findItem(R.id.menu_smazat_sledovani).setVisible(false);
                menu.findItem(R.id.action_edit_aktivni).setVisible(false);
            } else {
                menu.findItem(R.id.action_add).setVisible(false);
            }
            data.close();
        }

        data = getContentResolver().query(StationContract.STATIONS_URI, new String[] {"pov_editace"}, "id_stanice = ?",
                new String[] {stationId}, null );
        if (data!=null) {
            if (data.getCount()>0) {
                data.moveToFirst();
                int povolenoEditovat = 0;
                int admin_rights = AppPreferences.getAdminRights(this);
                // Editing is offered only when admin rights are 1 or 2 and the station's
                // pov_editace column is 1. For example, admin rights 0 leave povolenoEditovat at 0
                // even if pov_editace is 1, and the item keeps its inflated visibility.
                if ( (admin_rights == 1) || (admin_rights == 2) ) {
                    povolenoEditovat = data.getInt(0);
                }

                if (povolenoEditovat==1) {
                    menu.findItem(R.id.menu_editace_informace).setVisible(true);
                }

            }
            data.close();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each handled item returns true to consume the event. Dialog-building items show the dialog
     * only when the builder returns non-null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Dialog dialog;
        // Respond to the action bar's Up/Home button
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                // Up closes this activity and does not start a parent.
                finish();
                return true;
            case R.id.action_update:
                sendStationUpdateBroadcast();
                return true;
            case R.id.menu_map: {
                // Code 0 opens the map, and codes 1 to 3 show what getErrorDialog returns for that code. Any
                // other code gets a plain message.
                int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

                if (availability == 0) {
                    Intent nastavitIntent = new Intent(this, MapaActivity.class);
                    nastavitIntent.putExtra("extraIdStanice", stationId);
                    startActivity(nastavitIntent);
                } else if (availability == 1 ||
                        availability == 2 ||
                        availability == 3) {
                    // Request code 1 is passed to the error dialog; no result for it is handled
                    // here.
                    GoogleApiAvailability.getInstance().getErrorDialog(this, availability,
                            1).show();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .create();
                    alertDialog.setTitle(R.string.action_map);
                    alertDialog.setMessage(getString(R.string.nemame_verzi_google_play));
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }
                    return true;
            }
            case R.id.menu_editace_informace: {
                // Confirms before the station info editor opens, and passes the station id, name
                // and basin id so the editor gets the same context.
                AlertDialog alertDialog = new AlertDialog.Builder(StavVodyFragmentActivity.this).create();
                alertDialog.setTitle(getString(R.string.editace_informaci_o_stanici));
                alertDialog.setMessage(getString(R.string.otazka_editace_informaci_o_stanici));

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ano",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent nastavitIntent = new Intent(getBaseContext(), StaniceInformaceEditaceActivity.class);
                                nastavitIntent.putExtra("extraIdStanice", stationId);
                                nastavitIntent.putExtra("extraNazevStanice", stationName);
                                nastavitIntent.putExtra("extraIdPovodi", basinId);
                                startActivity(nastavitIntent);
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ne",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();

                return true;
            }
            case R.id.session_change:
                dialog = showSjizdnostDialog();
                if (dialog!=null) dialog.show();
                return true;
            case R.id.menu_exportuj:
                // The runtime storage permission is checked only from API 23 up to API 32. Older
                // and newer versions go straight to the picker. When it is missing, the request's
                // result arrives in onRequestPermissionsResult under REQUEST_WRITE_EXPORT, which
                // then starts the export.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    startExportFile();
                else {
                    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXPORT);
                }
                return true;
            case R.id.action_add:
                //Akce pridat
                dialog = showAddDialog();
                if (dialog!=null) dialog.show();

                return true;
            case R.id.menu_smazat_sledovani:
                //Akce uplne smazat vsechna data ze sledovani
                dialog = showDeleteStationDialog();
                if (dialog!=null) dialog.show();
                return true;
            case R.id.action_edit_aktivni:
                //Akce editace aktivni hodnoty
                dialog = showEditActiveDialog();
                if (dialog!=null) dialog.show();
                return true;
            case R.id.action_about:
                Intent intent = new Intent(this, OProgramuActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }

    }


    // Metoda, kdy radio button je zaskrtnut nebo odskrtnut
    public void onRadioButtonClicked(View view) {
        // Walks two parents up from the radio button and expects the LinearLayout that holds all
        // the field views. It hides all eight views, then shows the four belonging to the button
        // if it is checked and focuses its input. For an unchecked button, all eight stay hidden.
        // The dialogs call it directly after setting a radio programmatically.
        LinearLayout parent = (LinearLayout) view.getParent().getParent();
        TextView hloubka_label = parent.findViewById(R.id.hloubka_label);
        EditText hloubka_value = parent.findViewById(R.id.hloubka_value);
        TextView prutok_label = parent.findViewById(R.id.prutok_label);
        EditText prutok_value = parent.findViewById(R.id.prutok_value);
        TextView hloubka_kom_label = parent.findViewById(R.id.hloubka_kom_label);
        EditText hloubka_kom_value = parent.findViewById(R.id.hloubka_komentar);
        TextView prutok_kom_label = parent.findViewById(R.id.prutok_kom_label);
        EditText prutok_kom_value = parent.findViewById(R.id.prutok_komentar);


        hloubka_label.setVisibility(View.GONE);
        hloubka_value.setVisibility(View.GONE);
        prutok_label.setVisibility(View.GONE);
        prutok_value.setVisibility(View.GONE);
        hloubka_kom_label.setVisibility(View.GONE);
        hloubka_kom_value.setVisibility(View.GONE);
        prutok_kom_label.setVisibility(View.GONE);
        prutok_kom_value.setVisibility(View.GONE);


        // Is the view now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.hloubka_radio:
                if (checked) {
                    hloubka_label.setVisibility(View.VISIBLE);
                    hloubka_value.setVisibility(View.VISIBLE);
                    hloubka_kom_label.setVisibility(View.VISIBLE);
                    hloubka_kom_value.setVisibility(View.VISIBLE);

                    hloubka_value.requestFocus();
                }
                break;
            case R.id.prutok_radio:
                if (checked) {
                    prutok_label.setVisibility(View.VISIBLE);
                    prutok_value.setVisibility(View.VISIBLE);
                    prutok_kom_label.setVisibility(View.VISIBLE);
                    prutok_kom_value.setVisibility(View.VISIBLE);

                    prutok_value.requestFocus();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad is resumed after super and paused before super in onPause, so it runs only while
        // the activity is in the foreground.
        if (adView!=null) adView.resume();

    }

    @Override
    public void onPause() {
        if (adView!=null) adView.pause();
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh does not reload locally. It sends the same broadcast as the
        // action_update menu item.
        sendStationUpdateBroadcast();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in setupAds. Without it the receiver would stay registered
        // on a destroyed activity.
        if (adToggleReceiver != null) {
            unregisterReceiver(adToggleReceiver);
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, because the request asks for exactly one
        // permission. A denial does nothing.
        if (requestCode == REQUEST_WRITE_EXPORT && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startExportFile();
        }
    }

    /**
     * Runs the export off the main thread. onPreExecute shows an indeterminate progress dialog.
     * doInBackground builds the XML and writes it to the picked Uri. onPostExecute closes the
     * dialog and reports success or failure.
     */
    class ExportTask extends AsyncTask <Uri, Integer, Boolean> {
        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(StavVodyFragmentActivity.this,
                    getString(R.string.info_export_send_title),
                    "Probíhá export dat",
                    true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            try {
                String xml = StationXmlExporter.exportStation(StavVodyFragmentActivity.this, stationName, stationId, basinId);
                // The result is what saveToUri returns. Any exception while building or writing is
                // printed and reported as false, so the user sees the error toast.
                return StationXmlExporter.saveToUri(StavVodyFragmentActivity.this, xml, params[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Toast.makeText(StavVodyFragmentActivity.this, result ?  R.string.info_export_ok : R.string.info_export_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends a sjizdnost value to the server off the main thread. params[0] is the value and
     * params[1] the nick. The three flags set in doInBackground pick the message in onPostExecute.
     */
    class RemoteCheckTask extends AsyncTask <String, Integer, Void> {
        ProgressDialog progressDialog;
        /**
         * chyba wins over offline, which wins over prijato. When none is set, for example with no
         * ConnectivityManager or a return code other than 1, the progress dialog just closes with
         * no message.
         */
        Boolean chyba = false, offline = false;
        Boolean prijato = false;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(StavVodyFragmentActivity.this,
                    getString(R.string.info_export_send_title),
                    getString(R.string.info_kontrola_send_text),
                    true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(String... params) {
            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm==null) return null;

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Connecting counts as connected, so the request may start before the network is fully
            // up.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            //Pokud ano, probiha odesilani
            if (isConnected) {
                String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Joins five pipe-separated fields with a trailing pipe: station id, the value,
                // the nick, the device's ANDROID_ID and the literal "none". With station "S1",
                // value "0.8" and nick "nick" it starts with "S1|0.8|nick|".
                String full_id = String.format("%s|%s|%s|%s|%s|", stationId, params[0], params[1], androidId, "none");

                WaterDataSyncer syncer = new WaterDataSyncer(getApplicationContext());
                try {
                    // Only a return code of 1 sets prijato. onPostExecute then shows
                    // showEditBlockedDialog, so that code leads to the blocked-editing message.
                    int rc = syncer.updateSjizdnost(full_id);
                    if (rc==1) {
                        prijato = true;
                    }
                } catch (ParseFailureException e) {
                    // A parse failure is reported as an error toast once the task finishes.
                    chyba = true;
                    e.printStackTrace();
                }

            } else {
                offline = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (chyba) {
                Toast.makeText(StavVodyFragmentActivity.this, R.string.chyba, Toast.LENGTH_LONG).show();
            } else if (offline) {
                Toast.makeText(StavVodyFragmentActivity.this, R.string.vortex_internet_info, Toast.LENGTH_LONG).show();
            } else if (prijato) {
                showEditBlockedDialog();
            }
        }
    }

    /**
     * Builds the dialog for sending a sjizdnost value. It prefills the station's current sjizdnost
     * and the saved nick. On OK it saves the nick to preferences and starts RemoteCheckTask with
     * the typed value and nick. An empty value shows a toast and cancels instead.
     */
    protected AlertDialog showSjizdnostDialog() {
        Cursor data = getContentResolver().query(StationContract.STATIONS_URI, StationContract.STATION_COLUMNS, "id_stanice = ?", new String[]{stationId}, null);
        double sjizdnost = 0.0;
        if (data != null) {
            int sjizdnostInd = data.getColumnIndex("sjizdnost");
            data.moveToFirst();
            sjizdnost = data.getDouble(sjizdnostInd);
            data.close();
        }

        //Add custom view
        AlertDialog.Builder builder = new AlertDialog.Builder(StavVodyFragmentActivity.this);
        View layout = LayoutInflater.from(this).inflate(R.layout.standardni_sjizdnost_dialog, findViewById(R.id.layout_sjizdnost_root));

        final EditText hloubka = layout.findViewById(R.id.sjizdnost_value);
        // Zero is shown as an empty field. Other values are formatted with at most three decimals,
        // so 1.23456 becomes "1.235", or "1,235" in a decimal-comma locale.
        if (sjizdnost == 0.0) hloubka.getEditableText().append("");
        else {
            DecimalFormat df = new DecimalFormat("#.###");
            hloubka.getEditableText().append(df.format(sjizdnost));
        }
        final EditText nick = layout.findViewById(R.id.nick_value);
        nick.getEditableText().append(AppPreferences.getNick(getApplicationContext()));

        builder.setTitle(R.string.title_default_session)
                .setView(layout)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String hloubkaString = hloubka.getText().toString().trim();

                        if ("".equals(hloubkaString)) {
                            Toast.makeText(getApplicationContext(), "Sjízdnost nebyla vyplněna", Toast.LENGTH_LONG).show();

                            dialog.cancel();
                            return;
                        }

                        String nickString = nick.getText().toString();
                        // The nick is saved before the task starts, so it stays stored even if
                        // sending fails.
                        AppPreferences.setNick(getApplicationContext(), nickString);
                        // The value goes to the task as typed, with no comma conversion or number
                        // check.
                        new RemoteCheckTask().execute(hloubkaString, nickString);
                    }
                })
                .setNegativeButton(R.string.alert_ne, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(hloubka, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        return dialog;
    }



    /**
     * When ads are enabled, creates the AdView once, adds it to card_reklama, sets the test device
     * ids and loads an ad. Failures are only logged to LogovaniChybReceiver. The receiver for the
     * ad toggle action is registered whether or not ads are enabled. It creates the view if
     * missing, then loads or hides it according to the current preference.
     */
    private void setupAds() {
        if (AppPreferences.getAdsDisabled(this) == 0) {
            try {
                if (adView == null) {
                    adView = AdsHelper.createAdView(this, "ca-app-pub-0000000000000000/0000000000", this.getWindowManager());
                    LinearLayout layout = findViewById(R.id.card_reklama);
                    layout.addView(adView);
                }
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                // Tvorba testovacich zarizeni
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder()
                                .setTestDeviceIds(AdsHelper.getTestDeviceIds())
                                .build();
                MobileAds.setRequestConfiguration(configuration);

                // Start loading the ad in the background.
                adView.loadAd(adRequest);
            } catch (Exception e) {
                Intent data = new Intent(this, LogovaniChybReceiver.class);
                data.putExtra("chyba", "StavVodyFragmentActivity.praceSReklamou - prvniVyskyt AdView, AdRequest");
                sendBroadcast(data);
            }
        }

        IntentFilter filtr = new IntentFilter();
        filtr.addAction("cz.calvotra.stavyaprutoky.action.VYPNOUT_REKLAMU_ZMENA");
        // Unregistering an earlier receiver first means repeated calls leave only one registered
        // instance, which onDestroy then removes.
        if (adToggleReceiver != null) unregisterReceiver(adToggleReceiver);
        adToggleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    // The view may not exist yet, for example when ads were disabled at startup.
                    // The receiver then creates and attaches it before deciding whether to show or
                    // hide it.
                    if (adView == null) {
                        adView = AdsHelper.createAdView(context, "ca-app-pub-0000000000000000/0000000000", StavVodyFragmentActivity.this.getWindowManager());
                        LinearLayout layout = (LinearLayout) findViewById(R.id.card_reklama);
                        layout.addView(adView);
                    }

                    if (AppPreferences.getAdsDisabled(context) == 0) {
                        adView.setVisibility(LinearLayout.VISIBLE);
                        AdRequest adRequest = new AdRequest.Builder()
                                .build();

                        // Tvorba testovacich zarizeni
                        RequestConfiguration configuration =
                                new RequestConfiguration.Builder()
                                        .setTestDeviceIds(AdsHelper.getTestDeviceIds())
                                        .build();
                        MobileAds.setRequestConfiguration(configuration);
                        // Start loading the ad in the background.
                        adView.loadAd(adRequest);
                    } else {
                        adView.setVisibility(LinearLayout.GONE);
                    }
                } catch (Exception e) {
                    Intent data = new Intent(context, LogovaniChybReceiver.class);
                    data.putExtra("chyba", "StavVodyFragmentActivity.praceSReklamou - druhyVyskyt-Receiver AdView, AdRequest");
                    sendBroadcast(data);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which matches the
        // package-scoped toggle action.
        registerReceiver(adToggleReceiver, filtr, Context.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Shown by RemoteCheckTask after the server returns 1. Its only button closes it.
     */
    private void showEditBlockedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Zákaz editace sjízdnosti")
                            .setMessage("Vašemu zařízení bylo zakázáno editovat sjízdnost.\nPokud chcete požádat o znovupovolení zašlete dotaz pomocí Odeslat názor.")
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Request code that links the storage permission request in onOptionsItemSelected to its
     * result in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXPORT = 350;
}
