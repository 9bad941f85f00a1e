/*
 * Shows the About screen with the app's version, read from the package manager, and closes itself
 * when the action bar's Up button is pressed.
 */
package cz.calvotra.stavyaprutoky.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cz.calvotra.stavyaprutoky.R;

/**
 * About: the app name and its version, with an Up button.
 */
public class OProgramuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_o_programu);

        // getSupportActionBar returns null when the theme has no action bar, so the Up arrow is
        // enabled only when one exists.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, the screen shows "?" in place of the
            // version instead of failing.
            version = "?";
        }
        TextView versionView = findViewById(R.id.o_programu_verze);
        versionView.setText(getString(R.string.o_programu_verze, version));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to the activity below in the back stack; no parent activity is
            // started anew.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
