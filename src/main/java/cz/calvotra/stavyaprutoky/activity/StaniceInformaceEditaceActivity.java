/*
 * Shows one station's stored values and lets the user send edited values for it. The values are
 * the first, second, third and extra third stage, the dry level, and a flow for each of these.
 * onCreate reads the station id, basin id and name from the launching intent and queries the
 * station provider. It then fills every value both into a read-only text view and into a matching
 * edit field. Pressing save opens a nick dialog; confirming packs the edit fields into one
 * pipe-separated string, broadcasts it to StaniceUpdateReceiver and shows a progress card. The
 * card stays until this app broadcasts the STANCIE_SPA_ZMENENY action, which the receiver
 * registered in onCreate turns into a toast and a closed screen; onDestroy unregisters that
 * receiver.
 */
package cz.calvotra.stavyaprutoky.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.StaniceUpdateReceiver;
import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;

import app.stations.StationContract;

/**
 * Aktivita pro ukazani a editaci informaci o stanici
 */
public class StaniceInformaceEditaceActivity extends AppCompatActivity {
    /**
     * ID stanice pro kterou jsou zobrazovany informace
     */
    private String stationId;
    /**
     * Nazev stanice
     */
    private String stationName;
    /**
     * Prijimac zpravy, ze byly uspesne zmeneny informace o stanici
     */
    private BroadcastReceiver changeReceiver;

    /**
     * Nastavi viditelnost karty zobrazovane behem odesilani zmen
     *
     * @param showcard pokud true, karta se zobrazi
     */
    public void setCardVisible(boolean showcard) {
        // findViewById returns null when the current layout has no such view, so the call then
        // changes nothing.
        CardView cardview_edit_boxover = findViewById(R.id.cardview_edit_boxover);
        if (cardview_edit_boxover != null) {
            if (showcard) {
                cardview_edit_boxover.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the card from the layout pass, so the form beneath takes its space
                // again, unlike INVISIBLE, which would keep an empty gap.
                cardview_edit_boxover.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Order matters here: theme, extras, action bar, receiver, then layout, then the provider
     * query that fills the views created by setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before any view is inflated, otherwise
        // the inflated views would not use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        stationId = intent.getStringExtra("extraIdStanice");
        // -1 is the default returned when the launcher passed no basin id; that case is reported
        // to the error log and the query below then matches on the station id alone.
        int extraIdPovodi = intent.getIntExtra("extraIdPovodi", -1);
        if (extraIdPovodi == -1) {
            // The report goes to LogovaniChybReceiver as a broadcast, so the upload runs in the
            // background and this screen continues to load normally.
            Intent intentLoggingReceiver = new Intent(this, LogovaniChybReceiver.class);
            intentLoggingReceiver.putExtra("chyba", "StaniceInformaceEditaceActivity.onCreate - extraIdPovodi = " + extraIdPovodi + " extraIdStanice = " + stationId);
            sendBroadcast(intentLoggingReceiver);
        }
        stationName = intent.getStringExtra("extraNazevStanice");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.editovat);
        }

        IntentFilter filter = new IntentFilter();
        // This action is the signal that the submitted changes were accepted; only the receiver
        // below listens for it here.
        filter.addAction("cz.calvotra.stavyaprutoky.action.STANCIE_SPA_ZMENENY");

        if (changeReceiver != null) {
            unregisterReceiver(changeReceiver);
        }

        // On success the progress card is hidden, a long toast confirms the send and the activity
        // closes, returning to the previous screen.
        changeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setCardVisible(false);
                Toast.makeText(context, R.string.text_edit_odeslan, Toast.LENGTH_LONG).show();
                finish();
            }
        };

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(changeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        setContentView(R.layout.activity_edit_stanice);

        TextView tvStationTitle = findViewById(R.id.text_edit_stanice_name);
        tvStationTitle.setText(stationName);

        Cursor cursor;
        // Without a basin id, several rows could share the station id; the fields are then filled
        // only if exactly one row matches.
        if (extraIdPovodi == -1) {
            cursor = getContentResolver().query(StationContract.STATIONS_URI, StationContract.STATION_COLUMNS, "ID_STANICE = ?", new String[]{stationId}, "_id DESC");
        } else {
            cursor = getContentResolver().query(StationContract.STATIONS_URI, StationContract.STATION_COLUMNS, "ID_STANICE = ? AND ID_POVODI = ?", new String[]{stationId, String.valueOf(extraIdPovodi)}, "_id DESC");
        }

        // With zero rows or more than one row, only the station name is shown and every value
        // field stays empty.
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            int firstStageIndex = cursor.getColumnIndex("prvni_stupen");
            int secondStageIndex = cursor.getColumnIndex("druhy_stupen");
            int thirdStageIndex = cursor.getColumnIndex("treti_stupen");
            int thirdStageExIndex = cursor.getColumnIndex("treti_stupen_ex");
            int dryFlowIndex = cursor.getColumnIndex("sucho_prutok");
            int dryIndex = cursor.getColumnIndex("sucho");
            int firstStageFlowIndex = cursor.getColumnIndex("prvni_stupen_prutok");
            int secondStageFlowIndex = cursor.getColumnIndex("druhy_stupen_prutok");
            int thirdStageFlowIndex = cursor.getColumnIndex("treti_stupen_prutok");
            int thirdStageExFlowIndex = cursor.getColumnIndex("treti_stupen_ex_prutok");

            int firstStage = cursor.getInt(firstStageIndex);
            int secondStage = cursor.getInt(secondStageIndex);
            int thirdStage = cursor.getInt(thirdStageIndex);
            int thirdStageEx = cursor.getInt(thirdStageExIndex);
            double dryFlow = cursor.getDouble(dryFlowIndex);
            double dry = cursor.getDouble(dryIndex);
            double firstStageFlow = cursor.getDouble(firstStageFlowIndex);
            double secondStageFlow = cursor.getDouble(secondStageFlowIndex);
            double thirdStageFlow = cursor.getDouble(thirdStageFlowIndex);
            double thirdStageExFlow = cursor.getDouble(thirdStageExFlowIndex);

            // Formats with the default locale, so a comma locale shows 1.25 as "1,25"; at most
            // three decimals are kept and trailing zeros are dropped.
            NumberFormat df = new DecimalFormat("#.###");

            TextView textViewFirst = findViewById(R.id.first);
            TextView editTextFirst = findViewById(R.id.edit_first);
            // A value of 0 counts as missing: the text view shows the no-data string and the edit
            // field is left empty, so an unset value is submitted as an empty field.
            if (firstStage != 0) {
                textViewFirst.setText(String.valueOf(firstStage));
                editTextFirst.setText(String.valueOf(firstStage));
            } else {
                textViewFirst.setText(R.string.no_data);
            }


            TextView textViewFirstFlow = findViewById(R.id.first_flow);
            TextView editTextFirstFlow = findViewById(R.id.edit_first_flow);
            if (firstStageFlow != 0) {
                textViewFirstFlow.setText(df.format(firstStageFlow));
                // The edit field gets a dot decimal separator whatever the locale, e.g. "1,25"
                // becomes "1.25", matching the format used when the value is submitted.
                editTextFirstFlow.setText(df.format(firstStageFlow).replace(",", "."));
            } else {
                textViewFirstFlow.setText(R.string.no_data);
            }

            TextView textViewSecond = findViewById(R.id.second);
            TextView editTextSecond = findViewById(R.id.edit_second);
            if (secondStage != 0) {
                textViewSecond.setText(String.valueOf(secondStage));
                editTextSecond.setText(String.valueOf(secondStage));
            } else {
                textViewSecond.setText(R.string.no_data);
            }

            TextView textViewSecondFlow = findViewById(R.id.second_flow);
            TextView editTextSecondFlow = findViewById(R.id.edit_second_flow);
            if (secondStageFlow != 0) {
                textViewSecondFlow.setText(df.format(secondStageFlow));
                editTextSecondFlow.setText(df.format(secondStageFlow).replace(",", "."));
            } else {
                textViewSecondFlow.setText(R.string.no_data);
            }

            TextView textViewThird = findViewById(R.id.third);
            TextView editTextThird = findViewById(R.id.edit_third);
            if (thirdStage != 0) {
                textViewThird.setText(String.valueOf(thirdStage));
                editTextThird.setText(String.valueOf(thirdStage));
            } else {
                textViewThird.setText(R.string.no_data);
            }

            TextView textViewThirdFlow = findViewById(R.id.third_flow);
            TextView editTextThirdFlow = findViewById(R.id.edit_third_flow);
            if (thirdStageFlow != 0) {
                textViewThirdFlow.setText(df.format(thirdStageFlow));
                editTextThirdFlow.setText(df.format(thirdStageFlow).replace(",", "."));
            } else {
                textViewThirdFlow.setText(R.string.no_data);
            }

            TextView textViewThirdEx = findViewById(R.id.third_exc);
            TextView editTextThirdEx = findViewById(R.id.edit_third_exc);
            if (thirdStageEx != 0) {
                textViewThirdEx.setText(String.valueOf(thirdStageEx));
                editTextThirdEx.setText(String.valueOf(thirdStageEx));
            } else {
                textViewThirdEx.setText(R.string.no_data);
            }

            TextView textViewThirdExFlow = findViewById(R.id.third_exc_flow);
            TextView editTextThirdExFlow = findViewById(R.id.edit_third_exc_flow);
            if (thirdStageExFlow != 0) {
                textViewThirdExFlow.setText(df.format(thirdStageExFlow));
                editTextThirdExFlow.setText(df.format(thirdStageExFlow).replace(",", "."));
            } else {
                textViewThirdExFlow.setText(R.string.no_data);
            }

            TextView textViewDry = findViewById(R.id.dry_level);
            TextView editTextDry = findViewById(R.id.edit_dry_level);
            if (dry != 0) {
                textViewDry.setText(df.format(dry));
                editTextDry.setText(df.format(dry).replace(",", "."));
            } else {
                textViewDry.setText(R.string.no_data);
            }

            TextView textViewDryFlow = findViewById(R.id.dry_flow);
            TextView editTextDryFlow = findViewById(R.id.edit_dry_flow);
            if (dryFlow != 0) {
                textViewDryFlow.setText(df.format(dryFlow));
                editTextDryFlow.setText(df.format(dryFlow).replace(",", "."));
            } else {
                textViewDryFlow.setText(R.string.no_data);
            }
        }
        // Closed after every column has been read; the values above are copied into the views, so
        // nothing still depends on the cursor.
        cursor.close();
    }

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate has to be unregistered before the activity goes
        // away, or the registration would outlive the activity.
        if (changeReceiver != null) {
            unregisterReceiver(changeReceiver);
        }
        super.onDestroy();
    }


    /**
     * Obsluha tlacitka Ulozit, zobrazi dialog pro zadani nicku a odeslani zmen
     *
     * @param view View, na ktere bylo stisknuto (button)
     */
    public void ButtonUlozitOnClick(View view) {
        // All the work, including reading the edit fields, happens only when the dialog's OK
        // button is pressed.
        showEditDialog();
    }


    /**
     * Zobrazi dialog pro zadani nicku, po potvrzeni odesle nove hodnoty stanice prijimaci
     * {@link StaniceUpdateReceiver} a zobrazi kartu s odesilanim zmen
     */
    private void showEditDialog() {
        // Prefilled with the nick saved from a previous submission, so a returning user can simply
        // confirm.
        final EditText nickInput = new EditText(this);
        nickInput.getEditableText().append(AppPreferences.getNick(getApplicationContext()));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.title_dialog_nick).setMessage(getString(R.string.string_dialog_nick_1) + " " + stationName + "\n\n" + getString(R.string.string_dialog_nick_2) + " ").setView(nickInput).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The nick is saved before the values are read, so it is kept for the next dialog
                // even if building the payload below fails.
                AppPreferences.setNick(getApplicationContext(), nickInput.getText().toString());

                // The device's ANDROID_ID is sent with each submission alongside the nick.
                String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                // Flows are normalised through this pattern: at most three decimals, no grouping
                // separator. E.g. input "12,3456" becomes 12.3456, is formatted as "12,346" in a
                // comma locale, and ends up as "12.346" after the replace.
                Format form = new DecimalFormat("#####.###");
                EditText editFirst = findViewById(R.id.edit_first);
                // Stage values are not parsed; only commas are turned into dots and whitespace is
                // trimmed, so the text goes out as typed.
                String edited = editFirst.getText().toString().replace(",", ".").trim();
                EditText editFirstFlow = findViewById(R.id.edit_first_flow);
                String ziskanyText = editFirstFlow.getText().toString().trim();
                String flow;
                // An empty flow field is sent as an empty string instead of being parsed.
                if (!"".equals(ziskanyText)) {
                    // Commas are replaced before parsing because Double.valueOf accepts only a dot
                    // as the decimal separator.
                    double flowDouble = Double.valueOf(ziskanyText.replace(",", "."));
                    flow = form.format(flowDouble).replace(",", ".").trim();
                } else {
                    flow = "";
                }

                EditText editSecond = findViewById(R.id.edit_second);
                String edited2 = editSecond.getText().toString().replace(",", ".").trim();
                EditText editSecondFlow = findViewById(R.id.edit_second_flow);
                String ziskanyText2 = editSecondFlow.getText().toString().trim();
                String flow2;
                if (!"".equals(ziskanyText2)) {
                    double flowDouble2 = Double.valueOf(ziskanyText2.replace(",", "."));
                    flow2 = form.format(flowDouble2).replace(",", ".").trim();
                } else {
                    flow2 = "";
                }

                EditText editThird = findViewById(R.id.edit_third);
                String edited3 = editThird.getText().toString().replace(",", ".").trim();
                EditText editThirdFlow = findViewById(R.id.edit_third_flow);
                String ziskanyText3 = editThirdFlow.getText().toString().trim();
                String flow3;
                if (!"".equals(ziskanyText3)) {
                    double flowDouble3 = Double.valueOf(ziskanyText3.replace(",", "."));
                    flow3 = form.format(flowDouble3).replace(",", ".").trim();
                } else {
                    flow3 = "";
                }

                EditText editThirdEx = findViewById(R.id.edit_third_exc);
                String edited4 = editThirdEx.getText().toString().replace(",", ".").trim();
                EditText editThirdExFlow = findViewById(R.id.edit_third_exc_flow);
                String ziskanyText4 = editThirdExFlow.getText().toString().trim();
                String flow4;
                if (!"".equals(ziskanyText4)) {
                    double flowDouble4 = Double.valueOf(ziskanyText4.replace(",", "."));
                    flow4 = form.format(flowDouble4).replace(",", ".").trim();
                } else {
                    flow4 = "";
                }

                EditText editDry = findViewById(R.id.edit_dry_level);
                String edited5 = editDry.getText().toString().replace(",", ".").trim();
                EditText editDryFlow = findViewById(R.id.edit_dry_flow);
                String ziskanyText5 = editDryFlow.getText().toString().trim();
                String flow5;
                if (!"".equals(ziskanyText5)) {
                    double flowDouble5 = Double.valueOf(ziskanyText5.replace(",", "."));
                    flow5 = form.format(flowDouble5).replace(",", ".").trim();
                } else {
                    flow5 = "";
                }


                // Fields in order: station id, the five stage values (first, second, third, extra
                // third, dry level), the five flows in the same order, nick, device id, the
                // literal "none", and a trailing separator. Empty fields keep their position, e.g.
                // "X|100|||||2.5|||||nick|id|none|".
                String zmeny_data = stationId + "|" + edited + "|" + edited2 + "|" + edited3 + "|" + edited4 + "|" + edited5 + "|" + flow + "|" + flow2 + "|" + flow3 + "|" + flow4 + "|" + flow5 + "|" + nickInput.getText().toString() + "|" + androidId + "|none|";

                // An explicit intent addressed to StaniceUpdateReceiver, so the payload goes only
                // to that receiver.
                Intent stanice_update_intent = new Intent(getBaseContext(), StaniceUpdateReceiver.class);
                stanice_update_intent.putExtra("zmeny_data", zmeny_data);
                sendBroadcast(stanice_update_intent);

                // The card stays up until the STANCIE_SPA_ZMENENY broadcast arrives and the
                // receiver from onCreate hides it.
                setCardVisible(true);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel does nothing beyond the dialog's own dismissal; nothing is saved or sent.
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        final Dialog dialog = dialogBuilder.create();
        // The keyboard is requested once the dialog is shown, so the nick field can be edited at
        // once; SHOW_IMPLICIT lets the system decline.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(nickInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id belongs to the up arrow enabled in onCreate; it closes the screen without
        // sending anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
