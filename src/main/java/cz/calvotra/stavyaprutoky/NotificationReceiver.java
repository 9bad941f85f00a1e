/*
 * Posts notifications for the watched records of one station that have their notification flag
 * set, then clears those flags. onReceive takes the station id from the intent and queries the
 * flagged records. Only when the warning preference is on, it handles each record in turn: it
 * reads the exceeded level and flow values by their SLEDOVANI_DATA ids, makes sure the channels
 * exist on Android 8 and later, and picks a channel from the sound preferences. It then finds the
 * station row and cached water state and posts a big-text notification tagged by station id. The
 * flagged records are reset afterwards even when warnings are off, so they are not reported twice.
 */
package cz.calvotra.stavyaprutoky;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import model.Station;

import app.servers.ItemRepository;

import app.stations.StationContract;
import app.stations.StavyVodyContract;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Group key set on every notification posted here, so the system can bundle notifications for
     * several stations together.
     */
    String notificationGroup = "cz.calvotra.stavyaprutoky.VODA_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentResolver cr = context.getContentResolver();

        // Vycist sledovane zaznamy stanice s cekajici notifikaci
        final String selection = "notifikace = 1 AND id_stanice = ?";
        // The same selection and arguments are reused by the reset update at the end, so that
        // update touches exactly the records this query returns.
        final String[] selectionArgs = new String[] { intent.getStringExtra("extraIdStanice") };
        Cursor cursor = cr.query(DataContract.SLEDOVANI_URI, DataContract.SLEDOVANI_COLUMNS, selection, selectionArgs, null);
        NotificationManager nmgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (cursor != null) {
            // With no flagged rows, nothing is posted and the reset update is skipped as well;
            // only the cursor is closed.
            if (cursor.getCount() > 0) {
                // Zjisti indexy sloupcu
                int colId = cursor.getColumnIndex("_id");
                int colNazevStanice = cursor.getColumnIndex("nazev_stanice");
                int colIdStanice = cursor.getColumnIndex("id_stanice");
                int colIdPovodi = cursor.getColumnIndex("id_povodi");
                int colTypPrekroceni = cursor.getColumnIndex("typ_prekroceni");
                int colStavPrekroceniId = cursor.getColumnIndex("id_sledovani_data_prekroceni_stav");
                int colPrutokPrekroceniId = cursor.getColumnIndex("id_sledovani_data_prekroceni_prutok");

                // When warnings are off, the loop is skipped but the records are still reset
                // below, so pending notifications are dropped rather than kept for later.
                boolean warning = AppPreferences.getWarning(context);
                // Zkusi zjistit, zda je aktivovane upozorneni
                if (warning) {
                    while (cursor.moveToNext()) {
                        // Podle id zaznamu z tabulky SLEDOVANI_DATA zjisti hodnotu stavu
                        long idStavPrekroceni = cursor.getLong(colStavPrekroceniId);
                        long idPrutokPrekroceni = cursor.getLong(colPrutokPrekroceniId);
                        // stav stays 0 and prutok stays 0.0 when the data id is 0 or less, the
                        // data row is missing or the query returns null; those zeros then appear
                        // in the notification text.
                        int stav = 0;
                        if (idStavPrekroceni > 0) {
                            Uri ur = ContentUris.withAppendedId(DataContract.SLEDOVANI_DATA_URI, idStavPrekroceni);
                            Cursor csStav = cr.query(ur, DataContract.SLEDOVANI_DATA_COLUMNS, null, null, null);
                            if (csStav != null) {
                                if (csStav.getCount() > 0) {
                                    int colHodnota = csStav.getColumnIndex("hodnota");
                                    // Only the first row of the lookup by id is read.
                                    csStav.moveToFirst();
                                    stav = csStav.getInt(colHodnota);
                                }
                                csStav.close();
                            }
                        }

                        // Podle id zaznamu z tabulky SLEDOVANI_DATA zjisti hodnotu prutoku
                        double prutok = 0.0;
                        if (idPrutokPrekroceni > 0) {
                            Uri ur = ContentUris.withAppendedId(DataContract.SLEDOVANI_DATA_URI, idPrutokPrekroceni);
                            Cursor csPrutok = cr.query(ur, DataContract.SLEDOVANI_DATA_COLUMNS, null, null, null);
                            if (csPrutok != null) {
                                if (csPrutok.getCount() > 0) {
                                    int colHodnota = csPrutok.getColumnIndex("hodnota");
                                    csPrutok.moveToFirst();
                                    prutok = csPrutok.getDouble(colHodnota);
                                }
                                csPrutok.close();
                            }
                        }

                        // The watched record's _id serves as the notify id and the PendingIntent
                        // request code, and it goes into the extras of the opened activity.
                        int id = cursor.getInt(colId);
                        String nazevStanice = cursor.getString(colNazevStanice);
                        String idStanice = cursor.getString(colIdStanice);
                        int povodi = cursor.getInt(colIdPovodi);
                        int typPrekroceni = cursor.getInt(colTypPrekroceni);

                        boolean vlastniZvukNotifikace = AppPreferences.getCustomSound(context);
                        // Default choice, the channel with the standard sound; it is replaced
                        // below according to the sound preferences.
                        String channelId = "stavyaprutoky_notif_sound";
                        // Kontrola existence notifikacniho kanalu
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (nmgr != null) {
                                // Vytvori notifikacni kanaly pro oznameni, pokud je nemam vytvorene
                                NotificationChannel ncBackground = nmgr.getNotificationChannel("stavyaprutoky_notif_nosound");
                                if (ncBackground == null) {
                                    ncBackground = new NotificationChannel("stavyaprutoky_notif_nosound", "Notifikace Stavy a průtoky", NotificationManager.IMPORTANCE_HIGH);
                                    ncBackground.enableLights(true);
                                    ncBackground.setLightColor(Color.RED);
                                    // Kanal bez zvuku
                                    ncBackground.setSound(null, null);
                                    nmgr.createNotificationChannel(ncBackground);
                                }

                                NotificationChannel ncSound = nmgr.getNotificationChannel("stavyaprutoky_notif_sound");
                                if (ncSound == null) {
                                    ncSound = new NotificationChannel("stavyaprutoky_notif_sound", "Notifikace Stavy a průtoky se zvukem", NotificationManager.IMPORTANCE_HIGH);
                                    ncSound.enableLights(true);
                                    ncSound.setLightColor(Color.RED);
                                    // This channel keeps the system default notification sound,
                                    // because setSound is not called on it.
                                    nmgr.createNotificationChannel(ncSound);
                                }

                                // The custom sound URI is built into the channel only when it is
                                // first created; this code does not change the sound of a channel
                                // that already exists.
                                if (vlastniZvukNotifikace) {
                                    // Pokud chci pouzit vlastni zvuk notifikace
                                    NotificationChannel ncPopupSound = nmgr.getNotificationChannel("stavyaprutoky_notif_vlastni_zvuk");
                                    if (ncPopupSound == null) {
                                        ncPopupSound = new NotificationChannel("stavyaprutoky_notif_vlastni_zvuk", "Notifikace Stavy a průtoky s vlastním zvukem", NotificationManager.IMPORTANCE_HIGH);
                                        ncPopupSound.enableLights(true);
                                        ncPopupSound.setLightColor(Color.RED);
                                        Uri uriZvukNotifikace = null;
                                        String zvuk = AppPreferences.getFileSelection(context);
                                        // An empty file preference leaves the URI null, so the
                                        // channel keeps the default sound.
                                        if (!"".equals(zvuk)) {
                                            uriZvukNotifikace = Uri.parse(zvuk);
                                        }
                                        if (uriZvukNotifikace != null) {
                                            // Reuses the channel's own current audio attributes
                                            // and changes only the sound URI.
                                            ncPopupSound.setSound(uriZvukNotifikace, ncPopupSound.getAudioAttributes());
                                        }
                                        nmgr.createNotificationChannel(ncPopupSound);
                                    }
                                }
                            }
                        }

                        // Bez zvuku notifikace se pouzije kanal bez zvuku, jinak pripadne kanal s vlastnim zvukem
                        boolean zvukNotifikace = AppPreferences.getNotificationSound(context);
                        // Sound off always gives the silent channel, even if custom sound is on.
                        // Sound on with custom sound gives the custom channel, and sound on
                        // without it keeps the default sound channel.
                        if (!zvukNotifikace) {
                            channelId = "stavyaprutoky_notif_nosound";
                        } else if (vlastniZvukNotifikace) {
                            channelId = "stavyaprutoky_notif_vlastni_zvuk";
                        }

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

                        Intent notificationIntent = new Intent(context, StavVodyFragmentActivity.class);
                        notificationIntent.putExtra("extraIdStanice", idStanice);
                        notificationIntent.putExtra("extraNazevStanice", nazevStanice);
                        notificationIntent.putExtra("extraIdPovodi", povodi);
                        notificationIntent.putExtra("extraSmazatNotifikaci", 1);
                        notificationIntent.putExtra("extraSmazatIdZaznamu", id);
                        // A receiver context is not an activity, so NEW_TASK is needed to start
                        // the activity. Together with MULTIPLE_TASK, each tap can open the
                        // activity in a separate task.
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        // A basin id of -1 is only reported through LogovaniChybReceiver;
                        // processing goes on, and the station query below then searches with
                        // id_povodi -1.
                        if (povodi == -1) {
                            Intent broadcastLog = new Intent(context, LogovaniChybReceiver.class);
                            broadcastLog.putExtra("chyba", "NotificationReceiver.onReceive - idPovodi = " + povodi + " idStanice = " + idStanice);
                            context.sendBroadcast(broadcastLog);
                        }
                        // Zjistit zaznam stanice v danem povodi
                        final String selectionStation = "id_stanice = ? AND id_povodi = ?";
                        final String[] selectionStationArgs = new String[] { idStanice, String.valueOf(povodi) };
                        // If no station row matches the station and basin, nothing is posted for
                        // this record, but it is still reset after the loop.
                        Cursor cs = cr.query(StationContract.STATIONS_URI, StationContract.STATION_COLUMNS, selectionStation, selectionStationArgs, null);
                        if (cs != null) {
                            if (cs.getCount() != 0) {
                                int colStationId = cs.getColumnIndex("_id");
                                cs.moveToFirst();
                                int stationPk = cs.getInt(colStationId);
                                cs.close();

                                // Sestrojit id notifikace
                                String pkString = String.format(Locale.getDefault(),"%04d", stationPk);
                                int notificationId = Integer.parseInt("10" + povodi + pkString);

                                PendingIntent pi;
                                // Android 12 and later require an explicit mutability flag; the
                                // extras are not changed by whoever sends it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    // The request code is the record id, as the notification id
                                    // is, and each post's extras replace the older ones, so each
                                    // record's notification opens that record.
                                    pi = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                }
                                else {
                                    pi = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                }

                                // The title is the station name alone; the basin name appears only
                                // in the expanded text built below.
                                builder.setContentTitle(nazevStanice);

                                StringBuilder contentText = new StringBuilder();

                                // Type 1 appends the level in cm, type 2 the flow in m3s-1, and
                                // type 3 only the generic warning text. Any other type leaves the
                                // short text empty. For example, type 1 with stav 250 gives the
                                // level string followed by "250 cm".
                                switch (typPrekroceni) {
                                    case 1:
                                        contentText.append(context.getString(R.string.prekroceni_stavu));
                                        contentText.append(stav);
                                        contentText.append(" cm");
                                        break;
                                    case 2:
                                        contentText.append(context.getString(R.string.prekroceni_prutoku));
                                        contentText.append(prutok);
                                        contentText.append(" m3s-1");
                                        break;
                                    case 3:
                                        contentText.append(context.getString(R.string.prekroceni_upozorneni));
                                }

                                // When loadById finds no object for the basin id, povodiNazev
                                // stays null and the header below omits the basin part.
                                ItemRepository povodiRepo = new ItemRepository(context);
                                Station povodiObj = povodiRepo.loadById(povodi);
                                String povodiNazev = null;
                                if (povodiObj != null)
                                    povodiNazev = povodiObj.getName();

                                String datum;
                                String hladina;
                                String prutokStav = null;
                                final String[] columns = StavyVodyContract.detailColumns;
                                // Vytahne z databaze nacachovane informace o stavu vody
                                Cursor csStav = cr.query(StavyVodyContract.stationLevelsUri, columns, "stavvody.id_stanice = ? AND stanice.id_povodi = ?", new String[]{idStanice, String.valueOf(povodi)}, null);
                                if (csStav != null) {
                                    if (csStav.getCount() != 0) {
                                        int colDatum = csStav.getColumnIndex("datum");
                                        int colHladina = csStav.getColumnIndex("hloubka");
                                        int colPrutokZaznamu = csStav.getColumnIndex("prutok");
                                        csStav.moveToFirst();
                                        long datumMillis = csStav.getLong(colDatum);
                                        // The stored datum is epoch milliseconds. It is formatted
                                        // in the device's default time zone, and Locale.US keeps
                                        // the digits fixed.
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
                                        datum = sdf.format(new Date(datumMillis));
                                        hladina = csStav.getString(colHladina);
                                        prutokStav = csStav.getString(colPrutokZaznamu);
                                        // A null or empty level becomes "-". The flow is replaced
                                        // only when it is empty, so a null flow stays null.
                                        if (hladina == null || "".equals(hladina)) {
                                            hladina = "-";
                                        }
                                        if ("".equals(prutokStav)) {
                                            prutokStav = "-";
                                        }
                                        csStav.close();
                                    } else {
                                        // Without a cached row, datum stays null, and the level
                                        // and date line is left out of the text.
                                        datum = null;
                                        hladina = null;
                                        csStav.close();
                                    }
                                } else {
                                    datum = null;
                                    hladina = null;
                                }

                                // The expanded text has the form: name (basin), a line break, the
                                // exceedance text, then, if cached data exists, another line break
                                // and the level and flow line followed by " m3s-1 (date)".
                                StringBuilder hlavicka = new StringBuilder();
                                hlavicka.append(nazevStanice);
                                if (povodiNazev != null) {
                                    hlavicka.append(" (");
                                    hlavicka.append(povodiNazev);
                                    hlavicka.append(")");
                                }

                                hlavicka.append(System.getProperty("line.separator"));
                                hlavicka.append(contentText.toString());
                                if (datum != null) {
                                    hlavicka.append(System.getProperty("line.separator"));
                                    // The level and flow line is added only when a cached row was
                                    // found, because datum is set only in that branch.
                                    hlavicka.append(context.getResources().getString(R.string.hladina_a_prutok, hladina, prutokStav));
                                    hlavicka.append(" m3s-1");
                                    hlavicka.append(" (");
                                    hlavicka.append(datum);
                                    hlavicka.append(")");
                                }

                                NotificationCompat.BigTextStyle bigtext = new NotificationCompat.BigTextStyle();
                                builder.setStyle(bigtext.bigText(hlavicka.toString()));
                                // The ticker carries only the short exceedance text, without the
                                // station header.
                                builder.setTicker(contentText.toString());
                                builder.setSmallIcon(R.drawable.ic_notifikace);
                                builder.setContentIntent(pi);
                                // Before Android 8 the sound is set per notification here, and a
                                // non-empty custom file overrides the default notification sound.
                                // On Android 8 and later the channel's sound is used instead.
                                if (AppPreferences.getNotificationSound(context)) {
                                    Uri myUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    boolean vlastniZvuk = AppPreferences.getCustomSound(context);
                                    if (vlastniZvuk) {
                                        Uri uriZvukNotifikace = null;
                                        String zvuk = AppPreferences.getFileSelection(context);
                                        if (!"".equals(zvuk)) {
                                            uriZvukNotifikace = Uri.parse(zvuk);
                                        }
                                        if (uriZvukNotifikace != null) {
                                            myUri = uriZvukNotifikace;
                                        }
                                    }
                                    builder.setSound(myUri);
                                }

                                // Priority and visibility take effect on versions before Android
                                // 8; from Android 8 the channel's high importance governs how the
                                // notification is shown.
                                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                builder.setGroup(notificationGroup);

                                Notification notification = builder.build();

                                // The tag is the station id and the id is the record id, so
                                // posting again for the same record replaces its notification
                                // instead of adding another one.
                                if (nmgr != null)
                                    nmgr.notify(idStanice, id, notification);
                            } else {
                                cs.close();
                            }
                        }
                    }
                }

                // Resets every record matched at the start: ulozeno gets the current time in
                // milliseconds, the flag is cleared, the type is set to 0 and both data ids are
                // set to null.
                ContentValues cv = new ContentValues();
                cv.put("ulozeno", (new Date()).getTime());
                cv.put("notifikace", false);
                cv.put("typ_prekroceni", 0);
                cv.putNull("id_sledovani_data_prekroceni_stav");
                cv.putNull("id_sledovani_data_prekroceni_prutok");
                cr.update(DataContract.SLEDOVANI_URI, cv, selection, selectionArgs);
            }

            // The outer cursor is closed in both cases, with and without rows.
            cursor.close();
        }
    }
}
