/*
 * Shows the watched stations from the watch-list URI, sorted by the "poradi" column, in a
 * RecyclerView with pull-to-refresh, and offers editing or deleting a watch's limits through a
 * context menu and exporting watches to an XML document. The cursor-backed adapter is built by
 * reloadStations in onCreate and attached in onCreateView; each reload closes the previous cursor
 * and onDestroy closes the last one. A refresh, by swipe or menu item, goes through syncStations,
 * which sends an explicit broadcast to SledovanaHloubkaReceiver. The receiver registered in
 * onCreate then stops the spinner and reloads the list when an update reports an error or no watch
 * is still flagged as loading. Export goes from the menu item through an optional permission
 * request to the document picker, then onActivityResult, then ExportTask.
 */
package app.stations;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.DataContract;
import cz.calvotra.stavyaprutoky.OdstranitSledovaniActivity;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.SledovanaHloubkaReceiver;
import cz.calvotra.stavyaprutoky.StaniceActivity;
import cz.calvotra.stavyaprutoky.activity.PoradiSledovaniActivity;
import cz.calvotra.stavyaprutoky.mapa.MapaActivity;
import cz.calvotra.stavyaprutoky.recyclerview.ContextMenuRecyclerView;
import cz.calvotra.stavyaprutoky.recyclerview.StationRecyclerAdapter;

import app.export2.StationXmlExporter;
import model.Station;
import app.servers.ItemRepository;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements OnRefreshListener so the SwipeRefreshLayout calls onRefresh when the user pulls the
 * list down.
 */
public class StationListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

  /**
   * Kept in a field so that exactly the instance registered in onCreate can be unregistered again,
   * there or in onDestroy.
   */
  private BroadcastReceiver stationUpdateReceiver;
  /**
   * Null until onCreateView inflates the layout; reloadStations checks for that.
   */
  private SwipeRefreshLayout swipeRefresh;

  /**
   * Exports on a background thread. The result stays false when getActivity() is null or any step throws, so
   * the failure toast is shown.
   */
  class ExportTask extends AsyncTask<Uri, Integer, Boolean> {

    /**
     * Created in onPreExecute on the main thread and dismissed in onPostExecute only while the
     * fragment is still added.
     */
    ProgressDialog progressDialog;
    Context appContext;

    /**
     * Only the first URI is used. The whole XML text is built first and then written to that URI,
     * and the saver's boolean becomes the task result.
     */
    protected Boolean doInBackground(Uri... uris) {
      boolean result = false;

      try {
        if (getActivity() != null) {
          String xml = StationXmlExporter.exportStations(getActivity());
          result = StationXmlExporter.saveToUri(getActivity(), xml, uris[0]);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return result;
    }

    protected void onPreExecute() {
      super.onPreExecute();

      //zobrazi progress dialog
      this.progressDialog = ProgressDialog.show(getActivity(), getString(R.string.wait_title), "Probíhá export dat", true);
      // The result toast uses the application, which outlives a screen closed or rotated meanwhile.
      this.appContext = getActivity().getApplicationContext();
    }

    /**
     * doInBackground never publishes progress, so this only calls through.
     */
    protected void onProgressUpdate(Integer... progress) {
      super.onProgressUpdate(progress);
    }

    /**
     * Runs on the main thread. The Boolean picks between the success and failure strings for a
     * long toast.
     */
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);

      //vypne progress dialog
      if (isAdded() && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      //vypise zda doslo k chybe
      Toast.makeText(appContext, result ? R.string.toast_export_ok : R.string.toast_export_fail, Toast.LENGTH_LONG).show();
    }
  }


  /**
   * Holds the current watch-list cursor: reloadStations replaces it and onDestroy closes it.
   */
  private StationRecyclerAdapter stationAdapter = null;

  /**
   * Queries all watch-list rows in ascending order of "poradi". The first call builds the adapter
   * and later calls swap the new cursor in, so one adapter instance lives for the whole fragment.
   */
  private void reloadStations() {
    if (this.stationAdapter != null) {
      // The old cursor is closed here because swapCursor below is given only the new cursor.
      this.stationAdapter.getCursor().close();
    }

    if (getActivity() != null) {
      //data ze stanic
      Cursor cursorStanice = getActivity().getContentResolver().query(DataContract.WATCH_LIST_URI,
              DataContract.WATCH_LIST_COLUMNS,
              null, null, "poradi ASC");

      if (this.stationAdapter == null) {
        // The adapter gets the activity's base context, not the activity itself.
        this.stationAdapter = new StationRecyclerAdapter(getActivity().getBaseContext(), cursorStanice);
      } else {
        this.stationAdapter.swapCursor(cursorStanice);
      }
    }

    // swipeRefresh is set only once onCreateView has inflated the layout. Before that, the spinner is not
    // touched.
    if (swipeRefresh != null) {
      this.swipeRefresh.setRefreshing(false);
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Required so that the activity routes this fragment's menu items to onOptionsItemSelected.
    this.setHasOptionsMenu(true);

    // The adapter is created here. onCreateView only attaches an adapter that already exists.
    reloadStations();

    //prijem zprav o aktualizaci dat
    IntentFilter intentFilter = new IntentFilter();
    // Both actions share one receiver; onReceive tells them apart by the action string.
    intentFilter.addAction("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
    intentFilter.addAction("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED");

    // A receiver still held from an earlier onCreate is unregistered before the field is
    // overwritten, so no registration is left without a reference.
    if (stationUpdateReceiver != null && getActivity() != null) {
      getActivity().unregisterReceiver(stationUpdateReceiver);
    }

    stationUpdateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        ItemRepository itemRepository;
        // A water-level update matters here only when "chybaPripojeni" is 1; a successful one
        // leaves the spinner and the list as they are.
        if ("cz.calvotra.stavyaprutoky.action.STAVVODY_UPDATED".equals(intent.getAction())) {
          //aktualizace stavu vody
          if (intent.getIntExtra("chybaPripojeni", 0) == 1) {
            //chyba pri pripojovani nebo stahovani
            Toast erToast;
            // -1 means the broadcast named no single station, so the general connection-error text
            // is used instead of the per-station one.
            int idPovodi = intent.getIntExtra("extraIdPovodi", -1);
            if (idPovodi != -1) {
              itemRepository = new ItemRepository(context);
              Station stanice = itemRepository.loadById(idPovodi);
              // A station that cannot be loaded leaves an empty name in the message.
              erToast = Toast.makeText(context, context.getString(R.string.toast_connection_error_one, stanice != null ? stanice.getName(): ""), Toast.LENGTH_SHORT);
            } else {
              erToast = Toast.makeText(context, R.string.toast_connection_error, Toast.LENGTH_SHORT);
            }

            erToast.show();
            swipeRefresh.setRefreshing(false);
            reloadStations();
          }
        } else {
          // The filter admits only the two actions, so this branch handles SLEDOVANI_UPDATED.
          int idPovodi;
          Toast erToast;

          if (intent.getIntExtra("chybaPripojeni", 0) == 1) {
            //chyba pri pripojovani nebo stahovani
            idPovodi = intent.getIntExtra("extraIdPovodi", -1);
            if (idPovodi != -1) {
              itemRepository = new ItemRepository(context);
              Station stanice = itemRepository.loadById(idPovodi);
              erToast = Toast.makeText(context, context.getString(R.string.toast_connection_error_one, stanice != null ? stanice.getName(): ""), Toast.LENGTH_SHORT);
            } else {
              erToast = Toast.makeText(context, R.string.toast_connection_error, Toast.LENGTH_SHORT);
            }

            // The error toast does not end the refresh; only the loading count below decides that.
            erToast.show();
          }

          //aktualizace informaci o sledovanych
          Cursor seznamNactenych = context.getContentResolver().query(DataContract.WATCHES_URI, DataContract.WATCHES_COLUMNS,
                  "nacitani = ?", new String[]{"1"}, null);

          //jakmile jsou stazeny vsechny provede aktualizaci
          if (seznamNactenych != null) {
            // Each broadcast counts the watches still flagged with nacitani = 1. For example, if
            // three flags clear one by one, the broadcasts that see 2 and then 1 change nothing,
            // and the one that sees 0 stops the spinner and reloads.
            if (seznamNactenych.getCount() == 0) {
              swipeRefresh.setRefreshing(false);
              reloadStations();
            }

            // The cursor is closed whatever the count, since it is only used for getCount.
            seznamNactenych.close();
          }
        }
      }
    };

    if (getActivity() != null) {
      // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to the receiver.
      getActivity().registerReceiver(stationUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Defines the xml file for the fragment
    View v = inflater.inflate(R.layout.fragment_station_list, container, false);
    // Setup handle to the RecyclerView
    ContextMenuRecyclerView recyclerView = v.findViewById(R.id.recyclerList);
    // Setup the RecyclerView
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    // The adapter is null when getActivity() was null during reloadStations. The list then stays without an
    // adapter.
    if (this.stationAdapter != null) {
      // The adapter already exists from onCreate and is attached here without a new query.
      recyclerView.setAdapter(this.stationAdapter);
    }

    this.swipeRefresh = v.findViewById(R.id.swipeRefresh);
    // Pull-to-refresh calls onRefresh on this fragment, which starts syncStations.
    this.swipeRefresh.setOnRefreshListener(this);

    // Configure the refreshing colors
    this.swipeRefresh.setColorSchemeColors(
            Color.argb(255, 0, 127, 0),
            Color.RED,
            Color.argb(255, 12, 164, 245),
            Color.argb(255, 239, 215, 11));

    //Nastavi kontext menu pro obrazovku
    registerForContextMenu(recyclerView);

    //oznameni o pristi aktualizaci
    if (getActivity() != null && AppPreferences.getAutoDownload(getActivity().getBaseContext())) {
      // The stored value is compared with System.currentTimeMillis, so it is epoch milliseconds. A
      // value of 0 or one in the past keeps the banner hidden.
      long nextUpdateAt = AppPreferences.getNextUpdate(getActivity().getBaseContext());

      if (nextUpdateAt > 0 && nextUpdateAt > System.currentTimeMillis()) {
        //nastavi text a zobrazi oznameni, nevypina se, zustava jiz zobrazene
        View box = v.findViewById(R.id.nextUpdateBox);
        box.setVisibility(View.VISIBLE);

        // The formatter uses the device time zone. Locale.US keeps the formatted digits
        // independent of the device language.
        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US);
        TextView nextUpdateTextBox = v.findViewById(R.id.nextAutoUpdate);
        nextUpdateTextBox.setText(formatter.format(new Date(nextUpdateAt)));
      }
    }

    return v;
  }

  @Override
  public void onDestroy() {
    if (this.stationAdapter != null) {
      // Closes the cursor the adapter still holds, because nothing else closes it once the
      // fragment is gone.
      this.stationAdapter.getCursor().close();
    }

    // Paired with the registration in onCreate. Otherwise the receiver would outlive the fragment.
    if (stationUpdateReceiver != null && getActivity() != null) {
      getActivity().unregisterReceiver(stationUpdateReceiver);
    }

    super.onDestroy();
  }

  /**
   * The two request codes must differ. REQUEST_PERMISSION returns through onRequestPermissionsResult, and REQUEST_EXPORT
   * returns through onActivityResult.
   */
  static final int REQUEST_PERMISSION = 300;
  static final int REQUEST_EXPORT = 100;
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Dialog dialog;
    int status;

    // The importData item starts the export flow. The exportData item opens
    // OdstranitSledovaniActivity.
    switch (item.getItemId()) {
      case R.id.importData:
        //export sledovani do souboru, do API 33 je treba opravneni k zapisu
        // The write permission is requested only on API 23 to 32. On other levels the document
        // picker opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Context context = this.getContext();
          Objects.requireNonNull(context);
          // ContextCompat performs the same check on every API level.
          int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
          if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After the user grants the permission, the export continues in onRequestPermissionsResult. A denial leaves it
            // cancelled.
            this.requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    REQUEST_PERMISSION);
          } else {
            launchCreateDocument();
          }
        } else {
          launchCreateDocument();
        }

        return true;
      case R.id.editOrderStations:
        //zobrazi aktivitu pro preusporadani stanic
        this.startActivity(new Intent(getActivity(), PoradiSledovaniActivity.class));
        return true;
      case R.id.exportData:
        //zobrazi aktivitu pro odstraneni sledovani
        this.startActivity(new Intent(getActivity(), OdstranitSledovaniActivity.class));
        return true;
      case R.id.refreshData:
        //aktualizuje sledovane stanice
        swipeRefresh.setRefreshing(true);
        syncStations();

        return true;
      case R.id.showMap:
        // Asks the Play services library whether its services are usable on this device.
        status = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());

        // 0 is the library's success status. MapaActivity is then opened with extraSledovani set
        // to true.
        if (status == 0) {
          Intent showMapIntent = new Intent(getActivity(), MapaActivity.class);
          showMapIntent.putExtra("extraSledovani", true);
          startActivity(showMapIntent);
        } else {

          // For statuses 1 to 3 the library builds its own error dialog. Any other non-zero status
          // gets a plain alert whose single OK button only closes it.
          if (status == 1 || status == 2 || status == 3) {
            dialog = com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), status, 1);
          } else {
            // Without getActivity() no dialog can be built, so the item is still reported as handled.
            if (getActivity() == null) {
              return true;
            }

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
            androidx.appcompat.app.AlertDialog errorDialog = builder.create();
            dialog = errorDialog;
            errorDialog.setTitle(R.string.gps_error_title);
            errorDialog.setMessage(getString(R.string.error_gps_info));
            //noinspection deprecation
            errorDialog.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            });
          }

          // Both branches above assign dialog before this point, so it is never null here.
          dialog.show();
        }

        return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSION: {
        // An empty grantResults array counts as a denial, so the picker opens only for an explicit
        // grant.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          launchCreateDocument();
        }
      }
    }
  }

  @Override
  public void onRefresh() {
    // The layout has already shown its spinner on a swipe, so only the sync is started.
    syncStations();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    //tvorba jen editace a smazani
    menu.add(0, 0, 0, R.string.dialog_button_edit);
    // Item ids 0 and 1 must match the cases handled in onContextItemSelected.
    menu.add(0, 1, 1, R.string.dialog_button_delete);
  }

  //pro zpracovani souboru vybraneho pro export
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled picker or another request code falls through to super without exporting.
    if (requestCode == REQUEST_EXPORT && resultCode == Activity.RESULT_OK) {
      // The result data contains a URI for the document or directory that
      // the user selected.
      if (data != null && data.getData() != null) {
        // Perform operations on the document using its URI.
        ExportTask task = new ExportTask();
        // A new task is created for every result, because an AsyncTask instance can be executed
        // only once.
        task.execute(data.getData());

      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The id in the context-menu info is passed to both dialogs as the watch id.
    ContextMenuRecyclerView.RecyclerContextMenuInfo menuInfo = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();
    androidx.appcompat.app.AlertDialog dialog;

    switch (item.getItemId()) {
      case 0:
        //upravit
        dialog = this.createEditDialog(menuInfo.itemId);

        // Null means there was no activity or no limit worth editing, so nothing is shown.
        if (dialog != null) {
          dialog.show();
        }

        return true;
      case 1:
        //smazat
        dialog = this.createDeleteDialog(menuInfo.itemId);

        if (dialog != null) {
          dialog.show();
        }

        return true;
    }
    return super.onContextItemSelected(item);
  }

  //pro tvorbu dialogu pro smazani sledovani
  private androidx.appcompat.app.AlertDialog createDeleteDialog(final long idStanice) {
    androidx.appcompat.app.AlertDialog dialog = null;

    // Without an activity no builder can be made, and the method returns null.
    if (getActivity() != null) {
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());

      //nastaveni dialogu
      builder.setTitle(R.string.dialog_title_delete).setMessage(R.string.dialog_content_delete)
              //nastaveni tlacitka
              .setPositiveButton(R.string.button_delete,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          // User clicked OK button, delete record
                          //smazat hodnoty
                          if (StationListFragment.this.getActivity() != null) {
                            //smazani treba
                            StationListFragment.this.getActivity().getContentResolver().delete(DataContract.LIMITS_URI,
                                    "id_sledovani = ?",
                                    new String[]{String.valueOf(idStanice)});

                            // Limit rows linked through id_sledovani are deleted first, then the
                            // watch row by its id. The toast confirms only when exactly one watch
                            // row was removed.
                            int updated = StationListFragment.this.getActivity().getContentResolver().delete(ContentUris.withAppendedId(DataContract.WATCHES_URI, idStanice),
                                    null,
                                    null);

                            if (updated == 1) {
                              Toast.makeText(StationListFragment.this.getActivity().getBaseContext(), R.string.toast_delete, Toast.LENGTH_SHORT).show();
                            }
                          }

                          // Reloads the list so the deleted watch disappears from it.
                          reloadStations();
                        }
                      })
              .setNegativeButton(R.string.dialog_button_cancel,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          // User cancelled the dialog
                        }
                      });

      //create new dialog instance
      dialog = builder.create();
    }

    return dialog;
  }

  //pro tvorbu dialogu pro editaci hodnot
  private androidx.appcompat.app.AlertDialog createEditDialog(final long idStanice) {
    androidx.appcompat.app.AlertDialog stationEditDialog = null;

    if (getActivity() != null) {
      // Reads only the active limits of this watch, with the highest "hodnota" first.
      Cursor cursor = getActivity().getContentResolver().query(DataContract.LIMITS_URI,
              DataContract.LIMITS_COLUMNS,
              "id_sledovani = ? and aktivni = 1",
              new String[]{String.valueOf(idStanice)},
              "hodnota DESC");

      int hodnotaIndex = cursor.getColumnIndex("hodnota");
      int prutokIndex = cursor.getColumnIndex("data_sledovani");
      int popisIndex = cursor.getColumnIndex("popis");
      int hodnotaIdIndex = cursor.getColumnIndex("_id");
      double hodnotaPrutoku = 0; //m3/s
      int hodnota = 0; //cm
      long idHodnotyCm = 0;
      long idHodnotyPrutoku = 0;
      String popisCm = "";
      String popisPrutoku = "";

      // A "data_sledovani" of 0 marks a level limit in cm, and any other value marks a flow limit.
      // Later rows overwrite earlier ones, so with the descending sort the lowest of each kind
      // wins. For example, level rows of 120 and 80 leave hodnota at 80.
      while (cursor.moveToNext()) {
        if (cursor.getInt(prutokIndex) == 0) {
          idHodnotyCm = cursor.getLong(hodnotaIdIndex);
          hodnota = cursor.getInt(hodnotaIndex);
          popisCm = cursor.getString(popisIndex);
        } else {
          hodnotaPrutoku = cursor.getDouble(hodnotaIndex);
          idHodnotyPrutoku = cursor.getLong(hodnotaIdIndex);
          popisPrutoku = cursor.getString(popisIndex);
        }
      }

      //uzavreni cursor
      cursor.close();

      //Get the layout inflater
      LayoutInflater inflater = LayoutInflater.from(getActivity());
      View layout = inflater.inflate(R.layout.dialog_stavy, getActivity().findViewById(R.id.toast_layout_root));

      //nastaveni pro dialogove okno a vytvoreni
      RadioButton waterLevelBtn = layout.findViewById(R.id.stavyButton);
      RadioButton waterRateBtn = layout.findViewById(R.id.prutokyButton);

      EditText waterLevelValue = layout.findViewById(R.id.stavyHodnota);
      EditText waterRateValue = layout.findViewById(R.id.prutokyHodnota);

      EditText waterLevelDesc = layout.findViewById(R.id.stavyPopis);
      EditText waterRateDesc = layout.findViewById(R.id.prutokyPopis);

      // A zero counts as missing. With neither a non-zero level nor a non-zero flow there is
      // nothing to edit, and null tells the caller to show no dialog.
      if (hodnota == 0 && hodnotaPrutoku == 0) {
        return null;
      }

      if (hodnota != 0) {
        //nastaveni hodnot
        waterLevelBtn.setChecked(true);

        ((StaniceActivity) getActivity()).onRadioButtonClicked(waterLevelBtn);
        // The value is appended to the field's editable text, so the field shows it as its
        // starting content.
        waterLevelValue.getEditableText().append(String.valueOf(hodnota));

        if (popisCm != null) {
          waterLevelDesc.getEditableText().append(popisCm);
        }
      }

      if (hodnotaPrutoku != 0) {
        // Flow is preselected only when there is no level limit. When both exist, the level button
        // stays checked.
        if (hodnota == 0) {
          waterRateBtn.setChecked(true);

          ((StaniceActivity) getActivity()).onRadioButtonClicked(waterRateBtn);
        }

        // String.valueOf on a double always shows a decimal part, for example "3.0" or "2.5".
        waterRateValue.getEditableText().append(String.valueOf(hodnotaPrutoku));

        if (popisPrutoku != null) {
          waterRateDesc.getEditableText().append(popisPrutoku);
        }
      }

      // The radio group is hidden unless both kinds exist. The user then cannot switch to a kind
      // whose row id stayed 0.
      if (hodnota == 0 || hodnotaPrutoku == 0) {
        RadioGroup radioGroup = layout.findViewById(R.id.groupRadio);
        radioGroup.setVisibility(View.GONE);
      }

      // Final copies let the click listener below capture the ids found in the loop.
      final long idCm = idHodnotyCm;
      final long idPrutoku = idHodnotyPrutoku;

      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.dialog_title_edit_station)
              .setView(layout)
              .setPositiveButton("Ok",
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          // User clicked OK button, update record
                          String zadanaHodnota = waterLevelValue.getText().toString().trim();
                          // A comma becomes a dot, so an entry of "2,5" parses as 2.5.
                          String zadanoPrutoku = waterRateValue.getText().toString().trim().replace(",", ".");
                          String popis;
                          long idHodnoty;

                          ContentValues contentValues = new ContentValues();
                          // The checked button decides which value, row id and description are
                          // saved. An empty or unparsable entry cancels the dialog without writing
                          // anything.
                          if (waterLevelBtn.isChecked()) {
                            if ("".equals(zadanaHodnota)) {
                              dialog.cancel();
                              return;
                            }
                            idHodnoty = idCm;

                            try {
                              contentValues.put("hodnota", Integer.parseInt(zadanaHodnota));
                            } catch (java.lang.NumberFormatException e) {
                              dialog.cancel();
                              return;
                            }

                            popis = waterLevelDesc.getText().toString().trim();
                          } else {
                            if ("".equals(zadanoPrutoku)) {
                              dialog.cancel();
                              return;
                            }
                            idHodnoty = idPrutoku;

                            //parsuje cislo
                            double prutok;
                            try {
                              prutok = Double.parseDouble(zadanoPrutoku);
                            } catch (java.lang.NumberFormatException e) {
                              dialog.cancel();
                              return;
                            }

                            //zaokrouhli na max 3 desetinna mista
                            DecimalFormat decimalFormat = new DecimalFormat("#####.###");
                            // DecimalFormat rounds to at most three decimals using the default
                            // locale's separator, which is turned back into a dot before
                            // reparsing. For example, 2.34567 becomes "2.346" or "2,346", and then
                            // 2.346.
                            prutok = Double.parseDouble((decimalFormat.format(prutok)).replace(",", "."));
                            contentValues.put("hodnota", prutok);

                            popis = waterRateDesc.getText().toString().trim();
                          }

                          // A blank description is stored as null rather than as empty text.
                          contentValues.put("popis", "".equals(popis) ? null : popis);

                          //mam ulozit update
                          if (StationListFragment.this.getActivity() != null) {
                            //cm nebo prutok
                            StationListFragment.this.getActivity().getContentResolver().update(ContentUris.withAppendedId(DataContract.LIMITS_URI, idHodnoty),
                                    contentValues,
                                    null,
                                    null);

                            //oznami ulozeni
                            Toast.makeText(StationListFragment.this.getActivity().getBaseContext(), R.string.toast_edit_save, Toast.LENGTH_SHORT).show();
                          }
                        }
                      })
              .setNegativeButton(R.string.dialog_button_cancel,
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          // User cancelled the dialog, do nothing
                        }
                      });

      //create new dialog instance
      stationEditDialog = builder.create();
      // When the dialog appears, the soft keyboard is requested for the value field of the checked
      // kind.
      stationEditDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
              // SHOW_IMPLICIT only asks for the keyboard, so the system may still decide not to
              // show it.
              imm.showSoftInput(waterLevelBtn.isChecked() ? waterLevelValue : waterRateValue, InputMethodManager.SHOW_IMPLICIT);
            }
          }
        }
      });
    }

    return stationEditDialog;
  }

  private void launchCreateDocument() {
    // Create a file with the requested MIME type.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    String stringDate = simpleDateFormat.format(new Date());

    // The suggested name has the form sledovani-yyyyMMdd-HHmmss.xml, built from the local time
    // when the picker opens.
    String fileName = String.format("sledovani-%s.xml", stringDate);
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("text/xml");
    intent.putExtra(Intent.EXTRA_TITLE, fileName);
    // The picker result arrives in onActivityResult with REQUEST_EXPORT.
    startActivityForResult(intent, REQUEST_EXPORT);
  }

  //spusti aktualizaci sledovanych stanic, pokud je dostupne pripojeni
  private void syncStations() {
    // Starts a sync only when at least one watch exists and a network is connected or connecting;
    // otherwise it stops the spinner itself.
    if (getActivity() != null) {
      Cursor cursor = getActivity().getBaseContext().getContentResolver().query(DataContract.WATCHES_URI,
              DataContract.WATCHES_COLUMNS,
              null,
              null, "_id DESC");

      ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
      // If either the connectivity service or the cursor is null, the method returns without
      // touching the spinner or showing a toast.
      if (connectivityManager != null && cursor != null) {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        // For example, two watches and an active network send the broadcast, while zero watches or
        // no network stop the spinner.
        if (cursor.getCount() > 0 && isConnected) {
          //spusti synchronizaci
          Intent sledovaniUpdate = new Intent(getActivity().getApplicationContext(), SledovanaHloubkaReceiver.class);

          //send to Broadcast
          getActivity().sendBroadcast(sledovaniUpdate);
        } else {
          //v pripade, ze zadna stanice nebo neni dostupne pripojeni
          swipeRefresh.setRefreshing(false);
        }

        //uzavreni
        cursor.close();

        // The no-connection toast depends only on the network, so it also appears when there are
        // no watches.
        if (!isConnected) {
          Toast.makeText(getActivity(), R.string.toast_connection_error, Toast.LENGTH_SHORT).show();
        }
      }
    }
  }
}
