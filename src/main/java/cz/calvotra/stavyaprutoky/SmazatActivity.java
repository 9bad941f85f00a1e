/*
 * Screen that deletes stored water-level records older than a chosen age. onCreate restores the
 * last spinner choice from preferences. The delete button opens a confirmation dialog; confirming
 * turns the spinner position into a cutoff time, deletes the matching rows from waterLevelsUri,
 * saves the position, shows a toast and finishes the activity.
 */
package cz.calvotra.stavyaprutoky;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import app.stations.StavyVodyContract;

public class SmazatActivity extends AppCompatActivity {
    private AlertDialog buildDeleteDialog(Activity activity) {
        // The spinner is looked up when the dialog is built, but its position is read only when
        // the user confirms.
        final Spinner spinnerCas = findViewById(R.id.spinnerCas);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.smazani_zaznamu_titulek)
                .setMessage(R.string.smazani_zaznamu_dotaz);
        builder.setPositiveButton(R.string.smazani_zaznamu_potvrdit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Calendar mujCas = null;

                        int idx = spinnerCas.getSelectedItemPosition();
                        // Position 0 deletes all records, 1 those older than 7 days, 3 one month,
                        // 4 six months and 5 one year. Position 2 and any position not listed,
                        // including -1 when nothing is selected, use 14 days.
                        switch(idx) {
                            case 1: {
                                mujCas = Calendar.getInstance();
                                mujCas.add(Calendar.DAY_OF_MONTH, -7);
                                break;
                            }
                            case 2:
                            default: {
                                mujCas = Calendar.getInstance();
                                mujCas.add(Calendar.DAY_OF_MONTH, -14);
                                break;
                            }
                            case 3: {
                                mujCas = Calendar.getInstance();
                                // Calendar.add adjusts the day when the target month is shorter,
                                // so 31 March minus one month gives the last day of February.
                                mujCas.add(Calendar.MONTH, -1);
                                break;
                            }
                            case 4: {
                                mujCas = Calendar.getInstance();
                                mujCas.add(Calendar.MONTH, -6);
                                break;
                            }
                            case 5: {
                                mujCas = Calendar.getInstance();
                                mujCas.add(Calendar.YEAR, -1);
                                break;
                            }

                            case 0: {
                                mujCas = null;
                                break;
                            }
                        }

                        // Bez casove hranice se smazou vsechny zaznamy
                        if (mujCas == null) {
                            // A null selection deletes every row behind waterLevelsUri.
                            getContentResolver().delete(StavyVodyContract.waterLevelsUri, null, null);
                        }
                        else {
                            long milis = mujCas.getTime().getTime();
                            // Strictly older rows only: if now is 15 May 12:00 and position 1 is
                            // chosen, rows dated before 8 May 12:00 are removed, and a row at
                            // exactly that time is kept.
                            getContentResolver().delete(StavyVodyContract.waterLevelsUri, "datum < ?", new String[] { String.valueOf(milis) });
                        }

                        // The saved position is the one onCreate selects the next time this screen
                        // opens.
                        AppPreferences.setRecordDeletionChoice(getBaseContext(), spinnerCas.getSelectedItemPosition());

                        Toast.makeText(getBaseContext(), R.string.smazani_zaznamu_hotovo, Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }
                });
        builder.setNegativeButton(R.string.dialog_zpet, new DialogInterface.OnClickListener() {
            // Cancel leaves the records untouched and only closes the dialog.
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return builder.create();
    }

    public void ButtonOdstranitOnClick(View v) {
            buildDeleteDialog(this).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_smazat);

        int preferedItem = AppPreferences.getRecordDeletionChoice(this);
        final Spinner spinnerCas = findViewById(R.id.spinnerCas);
        // The stored preference is used directly as the spinner position.
        spinnerCas.setSelection(preferedItem);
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
