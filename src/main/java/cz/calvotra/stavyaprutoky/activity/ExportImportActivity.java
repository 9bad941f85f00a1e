/*
 * Lets the user back up and restore the app's water-level data, either through a document chosen
 * in the system file dialogs or through a Dropbox backup folder. An export writes settings and
 * then station data into a per-run directory, and finally ExportHelper.exportZipToUri writes the
 * result to a target Uri. With Dropbox, that Uri is a file in the app's upload/ directory, which
 * is then handed to FileReadTask together with the remote folder path and emptied once that task
 * succeeds. An import takes a picked Uri or a file downloaded from the remote backup list, runs
 * WaterDataImporter's archive, station-data and settings steps in that order, and on success asks
 * the user to restart the app. The useDropbox flag, kept in shared preferences and toggled by the
 * switch, chooses the path for both directions; backupName is fixed once in onCreate, and the
 * import progress dialog built there is reused by every ImportTask.
 */
package cz.calvotra.stavyaprutoky.activity;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.export.ExportHelper;
import app.export.WaterDataImporter;

import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.StartRebootReceiver;
import cz.calvotra.stavyaprutoky.widget.StavyWidget;

import p3.AccountInfoTask;
import p3.ClientStore;
import p3.DropboxBaseActivity;
import p3.FileDownloadTask;
import p3.FileMetadataTask;
import p3.FileReadTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Slouží k exportu a importu dat o stavu vody
 */
public class ExportImportActivity extends DropboxBaseActivity {

    private static final String TAG = ExportImportActivity.class.getName();

    /**
     * Both buttons are enabled only through setExportButtonState and setImportButtonState, which
     * require mounted external storage.
     */
    private Button exportButton;
    private Button importButton;

    /**
     * Created once in onCreate and shared by every ImportTask, which also passes it into
     * WaterDataImporter, so onCreate must run before any import starts.
     */
    private ProgressDialog importProgressDialog;

    private TextView importHint;
    private TextView exportHint;

    /**
     * Loaded from the "pouzivat-dropbox" preference in onCreate and rewritten by the switch
     * listener; when true, export goes to the upload/ directory and import lists remote backups
     * instead of opening the system pickers.
     */
    private boolean useDropbox = false;

    /**
     * Remote folder path given both to FileReadTask after an export and to FileMetadataTask when
     * listing backups, so exported files and the listed backups share one location.
     */
    private String backupFolder = "/backup";

    /**
     * Set once in onCreate from the current time, so every export made by one activity instance
     * reuses the same file name and the same backup/<name>/ working directory.
     */
    private String backupName;

    /**
     * The file name embeds the timestamp; for example a backupName of "<yyMMdd>-0905" gives
     * "stavy-zaloha-<yyMMdd>-0905.data". With Dropbox the export runs at once into the upload/
     * directory. Otherwise the system create-document dialog lets the user choose where to save,
     * and onActivityResult picks up request code 1 to start the export.
     */
    private void startExport(String backupName) {
        String fileName = String.format("stavy-zaloha-%s.data", backupName);
        if (this.useDropbox) {
            File uploadDir = this.getExternalFilesDir("upload/");
            File backupFile = new File(uploadDir, fileName);
            Uri uri = Uri.fromFile(backupFile);
            // The file Uri points into upload/, which uploadPendingFiles later reads after
            // ExportTask finishes successfully.
            this.exportToFile(this.backupName, uri);
        } else {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            // Request code 1 is matched in onActivityResult, which calls exportToFile with the
            // returned Uri.
            this.startActivityForResult(intent, 1);
        }
    }

    /**
     * Shows a non-cancelable spinner while FileDownloadTask fetches the chosen remote backup. On
     * success, the local file it returns is imported through a file Uri. On error, the spinner is
     * closed and a toast is shown, and nothing is imported.
     */
    private void downloadBackup(FileMetadata remoteFile) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(this.getString(R.string.app_name));
        dialog.setCancelable(false);
        dialog.setMessage("Stahování souboru");
        dialog.show();

        FileDownloadTask downloadTask = new FileDownloadTask(this, ClientStore.getClient(), new FileDownloadTask.Listener() {
            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Log.e(TAG, "Chyba při stahování souboru", e);
                Toast.makeText(ExportImportActivity.this, "Chyba při stahování souboru", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(File result) {
                dialog.dismiss();

                Uri uri = Uri.fromFile(result);

                // After a successful import, ImportTask clears the app's download/ directory when
                // Dropbox is in use.
                ExportImportActivity.this.importFile(uri);
            }
        });

        downloadTask.execute(remoteFile);
    }

    /**
     * The working directory backup/<backupName>/ in app-specific external storage receives the
     * settings and station exports before the final write to the Uri. getExternalFilesDir returns
     * null when shared storage is unavailable; in that case no task starts and no message is
     * shown.
     */
    private void exportToFile(String backupName, Uri uri) {
        File backupRootDir = this.getExternalFilesDir("backup/" + backupName + "/");
        if (backupRootDir != null) {
            // The parameters are positional and read by index in ExportTask.doInBackground: 0 is
            // the directory path, 1 is the target Uri, and 2 is whether to upload afterwards.
            new ExportTask().execute(backupRootDir.getPath(), uri, this.useDropbox);
        }
    }

    private void importFile(Uri uri) {
        new ImportTask().execute(uri);
    }

    /**
     * Enables the export button and hides its hint only when external storage is mounted and state
     * is true; in every other case the hint is shown and the button is disabled. The null checks
     * make calls made before the views are found do nothing.
     */
    private void setExportButtonState(boolean state) {
        String externalStorageState = Environment.getExternalStorageState();
        if (this.exportHint != null && this.exportButton != null) {
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState) && state) {
                this.exportHint.setVisibility(View.GONE);
                this.exportButton.setEnabled(true);
            } else {
                this.exportHint.setVisibility(View.VISIBLE);
                this.exportButton.setEnabled(false);
            }
        }
    }

    /**
     * Same rule as setExportButtonState, applied to the import button and its hint.
     */
    private void setImportButtonState(boolean state) {
        String externalStorageState = Environment.getExternalStorageState();
        if (this.importHint != null && this.importButton != null) {
            if (Environment.MEDIA_MOUNTED.equals(externalStorageState) && state) {
                this.importHint.setVisibility(View.GONE);
                this.importButton.setEnabled(true);
            } else {
                this.importHint.setVisibility(View.VISIBLE);
                this.importButton.setEnabled(false);
            }
        }
    }

    /**
     * With Dropbox the user picks from the remote backup list; otherwise the system open-document
     * dialog is used, and onActivityResult handles request code 2.
     */
    private void chooseImportFile() {
        if (this.useDropbox) {
            this.loadBackupList();
        } else {
            Intent intent;
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/octet-stream");
            this.startActivityForResult(intent, 2);
        }
    }


    /**
     * The only button finishes this activity and then sends three broadcasts: one to
     * StartRebootReceiver, one explicit widget update to StavyWidget, and one home-screen-change
     * action limited to the app's package. After that it relaunches the app's launch activity with
     * CLEAR_TOP and NEW_TASK, so the app is re-entered with the imported data. Because the dialog
     * cannot be cancelled, this sequence is the only way to leave it.
     */
    private void showRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.data_import_title);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.data_imported_restart));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExportImportActivity.this.finish();
                Intent startRebootIntent = new Intent(getBaseContext(), StartRebootReceiver.class);
                getBaseContext().sendBroadcast(startRebootIntent);

                Intent widgetUpdate = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
                widgetUpdate.setClass(getBaseContext(), StavyWidget.class);
                getBaseContext().sendBroadcast(widgetUpdate);

                Intent intent = new Intent("cz.calvotra.stavyaprutoky.action.ACTION_ZMENA_UVODNI_OBRAZOVKY");
                intent.setPackage("cz.calvotra.stavyaprutoky");
                getBaseContext().sendBroadcast(intent);

                // getLaunchIntentForPackage may return null, in which case only the broadcasts are
                // sent.
                Intent startIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                if (startIntent != null) {
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startIntent);
                }
            }
        });
        dialog.show();
    }

    /**
     * Takes the directory that startExport's Dropbox branch writes into.
     */
    private void uploadPendingFiles() {
        File uploadDir = this.getExternalFilesDir("upload/");
        this.uploadFolder(uploadDir);
    }

    /**
     * On success, every file directly inside folder is deleted so that the next export starts from
     * an empty upload directory. A file that cannot be deleted is only logged. On error, the files
     * stay where they are and a toast is shown.
     */
    private void uploadFolder(File folder) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(this.getString(R.string.app_name));
        dialog.setCancelable(false);
        dialog.setMessage("Nahrávám na DropBox");
        dialog.show();

        FileReadTask readTask = new FileReadTask(ClientStore.getClient(), new FileReadTask.Listener() {
            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Log.e(TAG, "Nepodařilo se nahrát soubor na DropBox", e);
                Toast.makeText(ExportImportActivity.this, "Nepodařilo se nahrát soubor na DropBox", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(FileMetadata result) {
                dialog.dismiss();
                File[] files = folder.listFiles();
                if (files != null) {
                    for (File f : files) {
                        boolean deleted = f.delete();
                        if (!deleted) {
                            Log.e(TAG, "Nepodařilo se smazat soubor ze slozky upload");
                        }
                    }
                }

                Toast.makeText(ExportImportActivity.this, R.string.data_successfully_exported, Toast.LENGTH_LONG).show();
            }
        });

        // The second argument is the remote folder path, the same one loadBackupList reads from.
        readTask.execute(folder, this.backupFolder);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        this.exportToFile(this.backupName, uri);
                    }
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    if (uri != null) {
                        this.importFile(uri);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.backup_export_import_title);
        }
        this.setContentView(R.layout.activity_export_import);

        SharedPreferences sharedPref = this.getSharedPreferences("dropbox-stavyprutoky", Context.MODE_PRIVATE);
        this.useDropbox = sharedPref.getBoolean("pouzivat-dropbox", false);

        Switch dropboxSwitch = findViewById(R.id.dropbox_switch);


        // Turning the switch on starts the Dropbox login only if it was not already in use.
        // Turning it off while in use clears the stored credential and the in-memory sign-in
        // result and hides the account label. In both cases the new state goes into useDropbox and
        // the preference.
        dropboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!useDropbox) {
                        DropboxBaseActivity.startLogin(ExportImportActivity.this, ExportImportActivity.this.getString(R.string.link_dropbox), null);
                    }
                }

                SharedPreferences.Editor editor = ExportImportActivity.this.getSharedPreferences("dropbox-stavyprutoky", Context.MODE_PRIVATE).edit();
                if (!isChecked) {
                    if (useDropbox) {
                        editor.putString("credential", null);
                        // The sign-in result kept in memory would store it again on resume.
                        AuthActivity.result = null;
                        findViewById(R.id.credentials_label).setVisibility(View.GONE);
                    }
                }

                useDropbox = isChecked;
                editor.putBoolean("pouzivat-dropbox", isChecked);
                editor.apply();
            }
        });


        // A fixed US locale keeps the digits ASCII whatever the device language; the pattern gives
        // a two-digit year, month, day, hour (24-hour clock) and minute.
        backupName = new SimpleDateFormat("yyMMdd-HHmm", Locale.US).format(
                Calendar.getInstance().getTime()
        );

        exportHint = findViewById(R.id.export_hint);
        importHint = findViewById(R.id.import_hint);
        exportButton = findViewById(R.id.btn_export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExportImportActivity.this.startExport(backupName);
            }
        });

        importButton = findViewById(R.id.btn_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExportImportActivity.this.chooseImportFile();
            }
        });

        // No runtime request is needed below API 23, and from API 33 on this permission is no
        // longer granted to apps, so both cases enable the buttons directly. Otherwise, request
        // code 300 is handled in onRequestPermissionsResult, and the buttons stay as the layout
        // defines them until the answer arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setExportButtonState(true);
            setImportButtonState(true);
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 300);
        }

        // Horizontal style with a max of 0; the importer receives this dialog and may set its own
        // progress range. The message set here is the one shown during the first unpacking step.
        importProgressDialog = new ProgressDialog(this);
        importProgressDialog.setIndeterminate(false);

        importProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        importProgressDialog.setTitle(getString(R.string.app_name));
        importProgressDialog.setMessage("Probíhá rozbalení souborů s daty");

        importProgressDialog.setMax(0);
        importProgressDialog.setProgress(0);
        importProgressDialog.setCancelable(false);
    }

    /**
     * Tato metoda reaguje na stisknutí tlačítka "zpět"
     *
     * @param item Vybraná položka menu
     * @return Výsledek volání
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 300 from onCreate is handled. A denial or a cancelled request disables both
        // buttons and shows their hints.
        if (requestCode == 300) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setExportButtonState(true);
                setImportButtonState(true);
            } else {
                setExportButtonState(false);
                setImportButtonState(false);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Switch dropboxSwitch = this.findViewById(R.id.dropbox_switch);
        dropboxSwitch.setChecked(this.hasCredential());
        this.findViewById(R.id.credentials_label).setVisibility(View.GONE);
    }

    @Override
    protected void onCredentialReady() {
        new AccountInfoTask(ClientStore.getClient(), new AccountInfoTask.Listener() {
            @Override
            public void onError(Exception e) {
                Log.e(this.getClass().getName(), "Failed to get account details.", e);
                ExportImportActivity.this.findViewById(R.id.credentials_label).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(FullAccount result) {
                TextView credentialsText = ExportImportActivity.this.findViewById(R.id.credentials_label);
                credentialsText.setText(String.format("%s (%s)", result.getName().getDisplayName(), result.getEmail()));
                credentialsText.setVisibility(View.VISIBLE);
            }
        }).execute();
    }

    /**
     * Lists the remote backup folder behind a non-cancelable spinner. An empty folder produces a
     * toast. Otherwise a dialog offers the entry names, and the chosen entry is downloaded and
     * imported.
     */
    protected void loadBackupList() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setTitle(this.getString(R.string.app_name));
        dialog.setCancelable(false);
        dialog.setMessage("Načítám seznam záloh z DropBox");
        dialog.show();
        FileMetadataTask metadataTask = new FileMetadataTask(ClientStore.getClient(), new FileMetadataTask.Listener() {
            @Override
            public void onError(Exception e) {
                dialog.dismiss();
                Log.e(TAG, "Chyba při načítání seznamu záloh", e);
                Toast.makeText(ExportImportActivity.this, "Chyba při načítání seznamu záloh", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(final ListFolderResult backups) {
                dialog.dismiss();
                if (backups.getEntries().size() == 0) {
                    Toast.makeText(ExportImportActivity.this, "Nebyla nalezena žádná záloha", Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExportImportActivity.this);
                    builder.setTitle("Vyberte zálohu");
                    List<String> backupList = new ArrayList<>();
                    for (Metadata entry : backups.getEntries()) {
                        backupList.add(entry.getName());
                    }
                    // The names are added in entry order, so the clicked index "which" picks the
                    // matching entry from the same list below.
                    CharSequence[] backupNamesArray = backupList.toArray(new String[0]);
                    builder.setItems(backupNamesArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FileMetadata entry = (FileMetadata) backups.getEntries().get(which);
                            ExportImportActivity.this.downloadBackup(entry);
                        }
                    });

                    AlertDialog backupListDialog = builder.create();
                    backupListDialog.show();
                }
            }

        });

        metadataTask.execute(backupFolder);
    }


    /**
     * Runs the three export steps in order, and each step starts only if the previous one returned
     * true. Any false result or exception makes the task return false.
     */
    class ExportTask extends AsyncTask<Object, Integer, Boolean> {

        ProgressDialog progressDialog;

        /**
         * Set only after both export steps succeed; onPostExecute reads it only when the result is
         * true, so a failed run never depends on its default.
         */
        boolean uploadAfterExport;

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                if (ExportHelper.exportSettings(ExportImportActivity.this, (String) params[0])) {
                    // Progress values 1 and 2 only switch the dialog text in onProgressUpdate to
                    // the next step's message.
                    publishProgress(1);
                    if (ExportHelper.exportStations(ExportImportActivity.this, (String) params[0])) {
                        publishProgress(2);

                        this.uploadAfterExport = (Boolean) params[2];
                        return ExportHelper.exportZipToUri(ExportImportActivity.this, (String) params[0], (Uri) params[1]);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * progressDialog is always created in onPreExecute before this runs. On success with
         * Dropbox, the upload begins and its own success toast is shown later; without Dropbox,
         * the success toast appears at once.
         */
        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (data) {
                if (this.uploadAfterExport) {
                    ExportImportActivity.this.uploadPendingFiles();
                } else {
                    Toast.makeText(ExportImportActivity.this, R.string.data_successfully_exported, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(ExportImportActivity.this, R.string.data_export_failed, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ExportImportActivity.this, getString(R.string.app_name), "Probíhá export dat nastavení", true);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values[0] == 1) {
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage("Probíhá export dat stanic");
                }
            } else if (values[0] == 2) {
                if (progressDialog.isShowing()) {
                    progressDialog.setMessage("Probíhá dokončení exportovaných dat");
                }
            }
            super.onProgressUpdate(values);
        }
    }

    /**
     * Imports from a Uri in three steps: unpack the archive, import the unpacked data, then import
     * settings from the same path. Each step runs only after the previous one succeeds, and an
     * exception gives the same false result as a failed step.
     */
    class ImportTask extends AsyncTask<Uri, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Uri... params) {
            try {
                String path = WaterDataImporter.importArchive(
                        ExportImportActivity.this,
                        params[0],
                        importProgressDialog
                );

                // A null path from the extraction stops the import, and it is reported as
                // failed.
                if (path != null) {
                    publishProgress(1);
                    // Receives the shared progress dialog, the same as the unpacking step.
                    if (WaterDataImporter.importExtractedData(ExportImportActivity.this, path, importProgressDialog)) {
                        publishProgress(2);
                        return WaterDataImporter.importSettings(ExportImportActivity.this, path);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * On success with Dropbox, every file in the download/ directory is deleted, and only
         * failures to delete are logged. A success toast is then shown together with the restart
         * dialog. On failure, a toast and a non-cancelable error dialog appear, and its OK button
         * only closes the dialog.
         */
        @Override
        protected void onPostExecute(Boolean data) {
            super.onPostExecute(data);
            if (ExportImportActivity.this.importProgressDialog.isShowing()) {
                ExportImportActivity.this.importProgressDialog.dismiss();
            }


            if (data) {
                if (ExportImportActivity.this.useDropbox) {
                    File downloadRoot = ExportImportActivity.this.getExternalFilesDir("download/");
                    if (downloadRoot != null) {
                        File[] files = downloadRoot.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                boolean deleted = f.delete();
                                if (!deleted) {
                                    Log.e(TAG, "Nepodařilo se smazat soubor ze slozky download");
                                }
                            }
                        }
                    }
                }

                Toast.makeText(ExportImportActivity.this, R.string.data_successfully_imported, Toast.LENGTH_LONG).show();
                ExportImportActivity.this.showRestartDialog();
            } else {
                Toast.makeText(ExportImportActivity.this, R.string.data_import_failed, Toast.LENGTH_LONG).show();
                AlertDialog.Builder dialog = new AlertDialog.Builder(ExportImportActivity.this);
                AlertDialog dialogWindow = dialog.create();
                dialogWindow.setTitle("Chyba");
                dialogWindow.setCancelable(false);
                dialogWindow.setMessage(getString(R.string.data_import_failed));
                dialogWindow.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogWindow.show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the dialog that onCreate built; because it is shared, it must exist before
            // execute is called.
            ExportImportActivity.this.importProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values 1 and 2 come from doInBackground after the unpacking step and after the data
            // step; the message changes only while the dialog is visible.
            if (values[0] == 1) {
                if (ExportImportActivity.this.importProgressDialog.isShowing()) {
                    ExportImportActivity.this.importProgressDialog.setMessage("Probíhá import dat stanic");
                }
            } else if (values[0] == 2) {
                if (ExportImportActivity.this.importProgressDialog.isShowing()) {
                    ExportImportActivity.this.importProgressDialog.setMessage("Probíhá import dat nastavení");
                }
            }
            super.onProgressUpdate(values);
        }
    }
}
