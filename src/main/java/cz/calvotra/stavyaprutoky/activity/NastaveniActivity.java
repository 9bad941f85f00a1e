/*
 * Hosts the app's settings screen: the activity places a SettingsFragment that loads the
 * preference XML and wires custom behaviour onto several entries, while the activity itself
 * listens to default SharedPreferences changes and reacts to each saved key. Reactions include
 * rescheduling or cancelling the repeating download alarm, switching night mode, offering an app
 * restart when the start screen changes, broadcasting package-local refresh actions to other
 * screens and the widget, and asking for notification permission. The fragment and activity share
 * the static startOknoPreference so the restart dialog's back button can revert the visible list
 * selection.
 */
package cz.calvotra.stavyaprutoky.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.SledovanaHloubkaReceiver;
import cz.calvotra.stavyaprutoky.preference.MyListPreference;
import cz.calvotra.stavyaprutoky.preference.SeekBarDialogPreference;
import cz.calvotra.stavyaprutoky.preference.SeekBarPreferenceDialog;
import cz.calvotra.stavyaprutoky.widget.StavyWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NastaveniActivity extends androidx.appcompat.app.AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener  {

    public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

        /**
         * Parallel arrays filled by loadRingtones: index i of ringtoneTitles is the label shown
         * for the value at index i of ringtoneValues, so both must always be replaced together.
         */
        private String[] ringtoneTitles = {};
        private String[] ringtoneValues = {};

        /**
         * Rebuilds both ringtone arrays from a fresh RingtoneManager cursor over all sound types;
         * on an empty cursor both arrays become empty.
         */
        private void loadRingtones() {
            List<String> titleList = new ArrayList<>();
            List<String> valueList = new ArrayList<>();

            RingtoneManager manager = new RingtoneManager(getContext());
            manager.setType(RingtoneManager.TYPE_ALL);

            Cursor cursor = manager.getCursor();
            while (cursor.moveToNext()) {
                String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // The stored value joins the row's base URI and its id, giving a per-sound URI
                // such as a base ending in "/media" plus "/" plus "42".
                String notificationValue = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
                titleList.add(notificationTitle);
                valueList.add(notificationValue);
            }

            // Arrays are assigned only after the whole cursor is read, so the fields never hold
            // half-built lists.
            ringtoneTitles = titleList.toArray(new String[0]);
            ringtoneValues = valueList.toArray(new String[0]);
        }

        /**
         * Walks a view tree depth-first and, for every ViewGroup that has children, zeroes its
         * start padding while keeping top, end and bottom padding; plain views are left untouched.
         */
        private void applyPaddingRecursively(View view) {
            if (!(view instanceof ViewGroup)) return;

            ViewGroup vg = (ViewGroup) view;
            int childCount = vg.getChildCount();
            for (int i = 0; i < childCount; i++) {
                applyPaddingRecursively(vg.getChildAt(i));

                // Runs once per child, but repeating it is harmless because each pass writes the
                // same zero start padding.
                vg.setPaddingRelative(0, vg.getPaddingTop(), vg.getPaddingEnd(), vg.getPaddingBottom());
            }
        }

        /**
         * Supplies an adapter that post-processes every bound row: category headers lose their
         * start indent, and other rows hide the icon frame when they have no icon so titles line
         * up at the left.
         */
        @Override
        protected androidx.recyclerview.widget.RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
            return new androidx.preference.PreferenceGroupAdapter(preferenceScreen) {
                @Override
                public void onBindViewHolder(androidx.preference.PreferenceViewHolder holder, int position) {
                    // The default binding must run first, because the adjustments below override
                    // the layout it has just applied.
                    super.onBindViewHolder(holder, position);
                    Preference item = getItem(position);

                    if (item instanceof PreferenceCategory) {
                        applyPaddingRecursively(holder.itemView);
                    } else {
                        // check for the existence of a preference_icon_frame element
                        View preferenceIconView = holder.itemView.findViewById(R.id.preference_icon_frame);
                        // Rows whose layout lacks an icon frame are left as the default binding
                        // set them.
                        if (preferenceIconView != null) {
                            // set the visibility of the icon_frame based on the presence of an icon
                            preferenceIconView.setVisibility(item.getIcon() != null ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            };
        }


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the Preferences from the XML file
            addPreferencesFromResource(R.xml.preferences);

            // In the XML, these two entries cover the same setting in two ways; exactly one of
            // them is left visible depending on the branch below.
            Preference notificationSettingsButton = findPreference("preference_nastaveni_channel");
            MyListPreference notificationSound = findPreference("vyber_souboru");

            // From Android O onward, if the custom-sound notification channel already exists, its
            // sound is managed by the system, so the in-app sound picker is hidden and the button
            // opens that channel's system settings instead.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (((NotificationManager) Objects.requireNonNull(requireContext().getSystemService(Context.NOTIFICATION_SERVICE))).getNotificationChannel("stavyaprutoky_notif_vlastni_zvuk") != null)) {
                notificationSound.setVisible(false);
                notificationSettingsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
                        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "stavyaprutoky_notif_vlastni_zvuk");
                        startActivity(intent);
                        return true;
                    }
                });
            } else {
                // Without the channel, the system settings button is useless, so the in-app list
                // of device sounds is shown and filled.
                notificationSettingsButton.setVisible(false);

                loadRingtones();
                notificationSound.setEntries(ringtoneTitles);
                notificationSound.setEntryValues(ringtoneValues);
                // Reloads the list on every click so sounds added to the device after the screen
                // opened also appear.
                notificationSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MyListPreference lp = (MyListPreference) preference;
                        loadRingtones();
                        lp.setEntries(ringtoneTitles);
                        lp.setEntryValues(ringtoneValues);
                        return true;
                    }
                });
            }

            // Stored in the activity's static field so the restart dialog can reset this list's
            // selection later.
            startOknoPreference = findPreference("start_okno");
            SeekBarDialogPreference grafDnyPreference = findPreference("graf_dny");
            // Chart day count is limited to 1..30 and displayed with a unit suffix.
            grafDnyPreference.setShowUnits(true);
            grafDnyPreference.setUnits(" dny");
            grafDnyPreference.setMinValue(1);
            grafDnyPreference.setMaxValue(30);

            // Transparency is limited to 0..100 with a percent suffix.
            SeekBarDialogPreference pruhlednostPreference = findPreference("pruhlednost");
            pruhlednostPreference.setUnits("%");
            pruhlednostPreference.setMinValue(0);
            pruhlednostPreference.setMaxValue(100);

            Preference consentSettings = findPreference("preference_sprava_nastaveni_reklam");
            // Lets the user revisit ad consent: stored consent is reset, fresh consent info is
            // requested, and on success the consent form is loaded and shown if required; failures
            // are only logged.
            consentSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final com.google.android.ump.ConsentInformation consentInformation = com.google.android.ump.UserMessagingPlatform.getConsentInformation(requireContext());

                    // Resetting first discards the earlier decision, so the following update
                    // treats the user as not yet having answered.
                    consentInformation.reset();

                    com.google.android.ump.ConsentRequestParameters params = new com.google.android.ump.ConsentRequestParameters.Builder().build();
                    consentInformation.requestConsentInfoUpdate(getActivity(),
                            params,
                            () -> requestConsentForm(consentInformation),
                            this::logConsentError);

                    return true;
                }

                private void logConsentError(com.google.android.ump.FormError requestConsentError) {
                    Log.w(TAG, String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));

                }

                private void requestConsentForm(com.google.android.ump.ConsentInformation consentInformation) {
                    // The callback receives null on success; even after an error the ad permission
                    // is still checked, since earlier stored consent may allow ads.
                    com.google.android.ump.UserMessagingPlatform.loadAndShowConsentFormIfRequired(getActivity(), (com.google.android.ump.FormError requestConsentError) -> {
                        if( requestConsentError != null) {
                            logConsentError(requestConsentError);
                        }

                        if( consentInformation.canRequestAds() ) {
                            // The broadcast is limited to this package so only the app's own
                            // receivers learn that ad consent changed.
                            Intent iZmeneno = new Intent("cz.calvotra.stavyaprutoky.action.VYPNOUT_REKLAMU_ZMENA");
                            iZmeneno.setPackage("cz.calvotra.stavyaprutoky");

                            getActivity().sendBroadcast(iZmeneno);
                        }
                    });
                }
            });
        }

        /**
         * SeekBarDialogPreference has no built-in dialog, so its own dialog fragment is created by
         * key and targeted at this fragment; every other preference type uses the library's
         * default dialog.
         */
        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            if (preference instanceof SeekBarDialogPreference) {
                SeekBarPreferenceDialog dialogFragment = SeekBarPreferenceDialog.newInstance(preference.getKey());
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

    }

    private static final String TAG = NastaveniActivity.class.getCanonicalName();

    /**
     * Static so the nested fragment can set it and the activity's dialog can read it; it stays
     * null until the fragment has created its preferences.
     */
    private static MyListPreference startOknoPreference;
    /**
     * Start screen value read once in onCreate, used to tell whether a later change differs and to
     * restore it if the user backs out.
     */
    private int startOkno = 0;
    /**
     * Registered as a field initializer because an activity may register a result launcher only
     * before it reaches the started state.
     */
    private androidx.activity.result.ActivityResultLauncher notificationPermissionLauncher =
            registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
                    isGranted -> NastaveniActivity.onPermissionResult((Boolean) isGranted));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_settings_activity);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment is added in a transaction that is committed asynchronously, so its
        // preferences are not available until later.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_container,
                        new SettingsFragment())
                .commit();

        // The listener registered here must be removed in onDestroy; otherwise the preferences
        // object would keep referring to a destroyed activity.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        startOkno = AppPreferences.getStartWindow(this);
    }

    @Override
    protected void onDestroy() {
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private static void onPermissionResult(Boolean isGranted) {
        isGranted.booleanValue();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up button closes this screen instead of navigating to a parent.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the dialog shown after the start screen changes: OK restarts the app so the new start
     * screen takes effect, and back restores the earlier value in both storage and the list.
     */
    private androidx.appcompat.app.AlertDialog buildRestartDialog() {
        return new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.dialog_restart_app_title)
                .setMessage(R.string.dialog_restart_app_message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes settings, tells the app's receivers that the start screen
                        // changed, then relaunches the launcher activity as a new task that clears
                        // the activities above it.
                        finish();
                        Intent iZmeneno = new Intent("cz.calvotra.stavyaprutoky.action.ACTION_ZMENA_UVODNI_OBRAZOVKY");
                        iZmeneno.setPackage("cz.calvotra.stavyaprutoky");

                        getBaseContext().sendBroadcast(iZmeneno);

                        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                                getBaseContext().getPackageName());
                        if (mStartActivity != null) {
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(mStartActivity);
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_restart_app_back, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writing the old value back fires onSharedPreferenceChanged again, but by
                        // then it equals startOkno, so no second dialog appears.
                        AppPreferences.setStartWindow(getBaseContext(), startOkno);
                        if(startOknoPreference != null)
                            startOknoPreference.setValueIndex(startOkno);
                    }
                })
                .create();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "aut_stahovani":
            case "cas_opakovani":
                // The pending intent is built the same way every time (same receiver, request code
                // 0), so a new schedule replaces the old one and the cancel below targets the
                // alarm set earlier.
                Intent iAlarm = new Intent(this, SledovanaHloubkaReceiver.class);
                iAlarm.putExtra("nacasovanaUdalost", true);

                PendingIntent piAlarm;
                // From Android S onward, a pending intent must declare mutability, so
                // FLAG_IMMUTABLE is added there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    piAlarm = PendingIntent.getBroadcast(this, 0, iAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    piAlarm = PendingIntent.getBroadcast(this, 0, iAlarm, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }

                if (AppPreferences.getAutoDownload(this)) {
                    // Each option stores the time of the next run and sets an RTC alarm that does
                    // not wake the device; for example, option 0 gives 10 × 60 × 1000 = 600000 ms,
                    // so the first run happens 10 minutes after now.
                    switch (AppPreferences.getRepeatInterval(this)) {
                        case 0: // 10 minut
                            long intervalInMillis10 = 10L * 60 * 1000L;
                            long nextUpdateTime10 = System.currentTimeMillis() + intervalInMillis10;
                            AppPreferences.setNextUpdate(this, nextUpdateTime10);

                            AlarmManager alarmManager10 = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                            if (alarmManager10 != null) {
                                alarmManager10.setRepeating(AlarmManager.RTC, nextUpdateTime10, intervalInMillis10, piAlarm);
                            }
                            break;
                        case 1: // 30 minut
                            long intervalInMillis30 = 30L * 60 * 1000L;
                            long nextUpdateTime30 = System.currentTimeMillis() + intervalInMillis30;
                            AppPreferences.setNextUpdate(this, nextUpdateTime30);

                            AlarmManager alarmManager30 = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                            if (alarmManager30 != null) {
                                alarmManager30.setRepeating(AlarmManager.RTC, nextUpdateTime30, intervalInMillis30, piAlarm);
                            }
                            break;
                        case 2: // 1 hodina
                            long intervalInMillis = 1L * 60 * 60 * 1000L;
                            long nextUpdateTime = System.currentTimeMillis() + intervalInMillis;
                            AppPreferences.setNextUpdate(this, nextUpdateTime);

                            AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                            if (alarmManager != null) {
                                alarmManager.setRepeating(AlarmManager.RTC, nextUpdateTime, intervalInMillis, piAlarm);

                            }
                            break;
                        // Option 3 and any unknown value fall back to 4 hours, that is 14400000
                        // ms; because default sits in the middle, options 4 and 5 still match
                        // their own cases.
                        case 3:
                        default: // 4 hodiny
                            long intervalInMillis2 = 4L * 60 * 60 * 1000L;
                            long nextUpdateTime2 = System.currentTimeMillis() + intervalInMillis2;
                            AppPreferences.setNextUpdate(this, nextUpdateTime2);

                            AlarmManager alarmManager2 = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                            if (alarmManager2 != null) {
                                alarmManager2.setRepeating(AlarmManager.RTC, nextUpdateTime2, intervalInMillis2, piAlarm);
                            }
                            break;
                        case 4: // 12 hodin
                            long intervalInMillis3 = 12L * 60 * 60 * 1000L;
                            long nextUpdateTime3 = System.currentTimeMillis() + intervalInMillis3;
                            AppPreferences.setNextUpdate(this, nextUpdateTime3);

                            AlarmManager alarmManager3 = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                            if (alarmManager3 != null) {
                                alarmManager3.setRepeating(AlarmManager.RTC, nextUpdateTime3, intervalInMillis3, piAlarm);
                            }
                            break;
                        case 5: // 24 hodin
                            long intervalInMillis4 = 24L * 60 * 60 * 1000L;
                            long nextUpdateTime4 = System.currentTimeMillis() + intervalInMillis4;
                            AppPreferences.setNextUpdate(this, nextUpdateTime4);

                            AlarmManager alarmManager4 = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                            if (alarmManager4 != null) {
                                alarmManager4.setRepeating(AlarmManager.RTC, nextUpdateTime4, intervalInMillis4, piAlarm);
                            }
                            break;
                    }

                    // After rescheduling, monitored screens and the widget are told to refresh so
                    // they can show the new next-update time.
                    Intent iZmeneno = new Intent("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
                    iZmeneno.setPackage("cz.calvotra.stavyaprutoky");

                    this.getBaseContext().sendBroadcast(iZmeneno);

                    Intent updateWidgetIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
                    updateWidgetIntent.setClass(this.getBaseContext(), StavyWidget.class);
                    this.getBaseContext().sendBroadcast(updateWidgetIntent);
                } else {
                    AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
                    if (alarmManager != null) {
                        alarmManager.cancel(piAlarm);
                    }
                    // A next-update time of 0 marks that automatic download is off.
                    AppPreferences.setNextUpdate(this, 0L);
                }
                break;
            case "mod_aplikace":
                // Maps the stored mode to an AppCompat night mode: 0 follows the system, 1 is
                // light, 2 is dark; other values leave the mode unchanged.
                switch (AppPreferences.getAppMode(this)) {
                    case 0: // podle systemu
                        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                    case 1: // svetly
                        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case 2: // tmavy
                        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                }

                // Below Android M, the whole app is restarted the same way as the restart dialog's
                // OK so the new theme is applied everywhere.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    finish();
                    Intent iZmeneno = new Intent("cz.calvotra.stavyaprutoky.action.ACTION_ZMENA_UVODNI_OBRAZOVKY");
                    iZmeneno.setPackage("cz.calvotra.stavyaprutoky");

                    getBaseContext().sendBroadcast(iZmeneno);

                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                            getBaseContext().getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(mStartActivity);
                    }
                }
                break;
            case "start_okno":
                    // Shows the restart dialog only when the new value differs from the one saved
                    // at activity creation, so restoring the old value does not prompt again.
                    if(startOkno != AppPreferences.getStartWindow(this)) {
                        androidx.appcompat.app.AlertDialog startDialog = buildRestartDialog();
                        startDialog.show();
                    }
                break;
            case "graf_od_nuly":
            case "graf_dny":
            case "pruhlednost":
                // Chart and transparency settings affect only monitored views and the widget, so
                // just those are told to refresh.
                Intent iSledovaniUpdated = new Intent("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
                iSledovaniUpdated.setPackage("cz.calvotra.stavyaprutoky");

                getBaseContext().sendBroadcast(iSledovaniUpdated);

                Intent updateWidgetIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
                updateWidgetIntent.setClass(getBaseContext(), StavyWidget.class);
                getBaseContext().sendBroadcast(updateWidgetIntent);
                break;
            // The sailability icons also appear in station lists, so the station screens are
            // refreshed as well as monitored views and the widget.
            case "ikony_sjizdnost":
                iSledovaniUpdated = new Intent("cz.calvotra.stavyaprutoky.action.SLEDOVANI_UPDATED");
                iSledovaniUpdated.setPackage("cz.calvotra.stavyaprutoky");

                getBaseContext().sendBroadcast(iSledovaniUpdated);

                Intent iStanice = new Intent("cz.calvotra.stavyaprutoky.action.STANICE_UPDATED");
                iStanice.setPackage("cz.calvotra.stavyaprutoky");

                getBaseContext().sendBroadcast(iStanice);

                updateWidgetIntent = new Intent("cz.calvotra.stavyaprutoky.action.STAVVODY_WIDGET_UPDATE");
                updateWidgetIntent.setClass(getBaseContext(), StavyWidget.class);
                getBaseContext().sendBroadcast(updateWidgetIntent);
                break;
            case "upozorneni":
                // The runtime notification permission exists only from Android 13, and it is
                // requested only when warnings are being turned on.
                if (AppPreferences.getWarning(this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    }
                }
                break;
        }

    }

}
