/*
 * Binds each row of a station cursor to a list item showing the station name, the formatted
 * reading time and depth and flow text. It colors the level strip by testing depth, then flow,
 * against stored flood and drought thresholds. bindCursorToViewHolder, overridden from
 * CursorRecyclerAdapter, delegates to bindStation, and onCreateViewHolder inflates item_station
 * and hands each holder the adapter's context. Each holder keeps the station id and name of the
 * row last bound to it. A tap opens StavVodyFragmentActivity with those values plus the basin
 * stored in default shared preferences.
 */
package cz.calvotra.stavyaprutoky.recyclerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.R;
import cz.calvotra.stavyaprutoky.StavVodyFragmentActivity;
import cz.calvotra.stavyaprutoky.logovanichyb.LogovaniChybReceiver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StaniceRecyclerAdapter extends CursorRecyclerAdapter {

    /**
     * Set only by the constructor; used for color and preference lookups and passed to every
     * holder so row taps can start the activity.
     */
    private Context context;

    @Override
    public void bindCursorToViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // The cast holds because onCreateViewHolder only ever creates StaniceViewHolder instances.
        StaniceViewHolder holder = (StaniceViewHolder) viewHolder;
        bindStation(holder, cursor);
    }

    /**
     * Reads every column by name, so the cursor must contain all of them. Missing depth or flow
     * becomes the sentinel -1, which the threshold chain below then ignores.
     */
    public void bindStation(final StaniceViewHolder holder, Cursor cursor) {

        // Z databáze získáme sloupce
        int columnIdIdStanice = cursor.getColumnIndex("id_stanice");
        int columnIdNazev = cursor.getColumnIndex("nazev");

        String idStanice = cursor.getString(columnIdIdStanice);
        String nazev = cursor.getString(columnIdNazev);

        // Holders are recycled, so the click listener created once per holder reads these fields
        // at click time to get the row currently shown.
        holder.stationId = idStanice;
        holder.stationName = nazev;

        holder.nameView.setText(nazev);

        int columnIdDatum = cursor.getColumnIndex("datum");
        int columnIdHloubka = cursor.getColumnIndex("hloubka");
        int columnIdPrutok = cursor.getColumnIndex("prutok");
        int columnIdPrvniStupen = cursor.getColumnIndex("prvni_stupen");
        int columnIdDruhyStupen = cursor.getColumnIndex("druhy_stupen");
        int columnIdTretiStupen = cursor.getColumnIndex("treti_stupen");
        int columnIdTretiStupenEx = cursor.getColumnIndex("treti_stupen_ex");
        int columnIdSuchoHloubka = cursor.getColumnIndex("sucho");
        int columnIdPrvniStupenPrutok = cursor.getColumnIndex("prvni_stupen_prutok");
        int columnIdDruhyStupenPrutok = cursor.getColumnIndex("druhy_stupen_prutok");
        int columnIdTretiStupenPrutok = cursor.getColumnIndex("treti_stupen_prutok");
        int columnIdTretiStupenExPrutok = cursor.getColumnIndex("treti_stupen_ex_prutok");
        int columnIdSuchoPrutok = cursor.getColumnIndex("sucho_prutok");
        int columnIdSjiznost = cursor.getColumnIndex("sjizdnost");

        String hloubkaString = cursor.getString(columnIdHloubka);
        if ("\u2014".equals(hloubkaString)) hloubkaString = null; //Ignorovat pomlčky ve smyslu "neměřeno"

        double hloubka;
        String hloubkaZobrazena;
        // -1 lies below every positive threshold, so no depth flood rule matches, and the depth
        // drought rule also demands hloubka > 0.
        if (hloubkaString == null || "".equals(hloubkaString)) {
            hloubka = -1;
            hloubkaZobrazena = "-";
        }
        else {
            // Nahradit možný čárku tečkou (aby šla hloubka převést na double), zobrazí se původní text
            hloubka = Double.parseDouble(hloubkaString.replace(",", "."));
            hloubkaZobrazena = hloubkaString;
        }

        String prutokString = cursor.getString(columnIdPrutok);
        double prutok;
        double navigabilni;
        String prutokZobrazeny;
        if ("\u2014".equals(prutokString)) prutokString = null; //Ignorovat pomlčky ve smyslu "neměřeno"
        // Unlike depth, flow also treats a plain "-" as not measured.
        if (prutokString == null || "".equals(prutokString) || "-".equals(prutokString)) {
            prutok = -1;
            prutokZobrazeny = "-";
        }
        else {
            // Nahradit možný čárku tečkou (aby šel průtok převést na double), zobrazí se původní text
            prutok = Double.parseDouble(prutokString.replace(",", "."));
            prutokZobrazeny = prutokString;
        }

        // Vybrané sloupce extrahuji
        int prvniStupen = cursor.getInt(columnIdPrvniStupen);
        int druhyStupen = cursor.getInt(columnIdDruhyStupen);
        int tretiStupen = cursor.getInt(columnIdTretiStupen);
        int tretiStupenEx = cursor.getInt(columnIdTretiStupenEx);
        double suchoHloubka = cursor.getDouble(columnIdSuchoHloubka);
        double prvniStupenPrutok = cursor.getDouble(columnIdPrvniStupenPrutok);
        double druhyStupenPrutok = cursor.getDouble(columnIdDruhyStupenPrutok);
        double tretiStupenPrutok = cursor.getDouble(columnIdTretiStupenPrutok);
        double tretiStupenExPrutok = cursor.getDouble(columnIdTretiStupenExPrutok);
        double suchoPrutok = cursor.getDouble(columnIdSuchoPrutok);
        navigabilni = cursor.getDouble(columnIdSjiznost);

        int barvaNormalni = ContextCompat.getColor(context, R.color.hladina_normalni);
        int barvaBezejici = ContextCompat.getColor(context, R.color.hladina_bezejici);
        int barvaVysoka = ContextCompat.getColor(context, R.color.hladina_vysoka);
        int barvaVelkaVoda = ContextCompat.getColor(context, R.color.hladina_velka_voda);
        int barvaNebezpecna = ContextCompat.getColor(context, R.color.hladina_nebezpecna);

        // Set new background color to the level layout
        RelativeLayout rl = holder.rowView.findViewById(R.id.hladina);

        // Any flood level clears this flag, which hides the passability arrow further down.
        boolean zobrazitSjizdnost = true;

        // Obarvit podle hladiny (nejdříve podle výšky)
        if (tretiStupenEx > 0 && hloubka >= tretiStupenEx) {
            rl.setBackgroundColor(barvaNebezpecna);
            zobrazitSjizdnost = false;
        } else if (tretiStupen > 0 && hloubka >= tretiStupen) {
            rl.setBackgroundColor(barvaNebezpecna);
            zobrazitSjizdnost = false;
        } else if (druhyStupen > 0 && hloubka >= druhyStupen) {
            rl.setBackgroundColor(barvaVelkaVoda);
            zobrazitSjizdnost = false;
        } else if (prvniStupen > 0 && hloubka >= prvniStupen) {
            rl.setBackgroundColor(barvaVysoka);
            zobrazitSjizdnost = false;
        } else if (suchoHloubka > 0 && hloubka > 0 && hloubka <= suchoHloubka) {
            rl.setBackgroundColor(barvaBezejici);
            zobrazitSjizdnost = true;
        } else if (tretiStupenExPrutok > 0 && prutok >= tretiStupenExPrutok) {
            rl.setBackgroundColor(barvaNebezpecna);
            zobrazitSjizdnost = false;
        } else if (tretiStupenPrutok > 0 && prutok >= tretiStupenPrutok) {
            rl.setBackgroundColor(barvaNebezpecna);
            zobrazitSjizdnost = false;
        } else if (druhyStupenPrutok > 0 && prutok >= druhyStupenPrutok) {
            rl.setBackgroundColor(barvaVelkaVoda);
            zobrazitSjizdnost = false;
        } else if (prvniStupenPrutok > 0 && prutok >= prvniStupenPrutok) {
            rl.setBackgroundColor(barvaVysoka);
            zobrazitSjizdnost = false;
        } else if (suchoPrutok > 0 && prutok > 0 && prutok <= suchoPrutok) {
            rl.setBackgroundColor(barvaBezejici);
            zobrazitSjizdnost = true;
        } else {
            rl.setBackgroundColor(barvaNormalni);
            zobrazitSjizdnost = true;
        }

        // Výpis data
        long dateMillis = cursor.getLong(columnIdDatum);

        @SuppressLint("SimpleDateFormat")
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        String dateString = dateFormat.format(new Date(dateMillis));

        holder.dateView.setText(dateString);

        // Zobrazit hladinu a průtok
        holder.levelView.setText(String.format("%s cm / %s  m3s-1", hloubkaZobrazena, prutokZobrazeny));
        // Reset on every bind so a recycled row never keeps another row's extra icons.
        holder.extraLayout.setVisibility(View.GONE);
        holder.iconView.setImageResource(R.drawable.ic_water);

        // Zobrazit ikonu jestli je sjizdny
        if (zobrazitSjizdnost && AppPreferences.getPassableIcons(context)) {
            if (navigabilni > 0) {

                int stupnovani = 2; // Rezerva nad limitem sjízdnosti

                // Example with sjizdnost 50: depth 50–52 shows the down arrow, below 50 (including
                // a missing depth of -1) the right arrow, and above 52 the up arrow.
                if (hloubka >= navigabilni && hloubka <= (navigabilni+stupnovani)) { // Zobrazit šipku dolů pokud je nejvýše 2 centimetry nad limitem
                    holder.trendView.setImageResource(R.drawable.arrow_down_24);
                }
                else if (hloubka < navigabilni) {
                    holder.trendView.setImageResource(R.drawable.arrow_right_24);
                }
                else {
                    holder.trendView.setImageResource(R.drawable.arrow_up_24);
                }

                holder.trendView.setVisibility(View.VISIBLE); // Zobrazit sjizdnost
            }
            else {
                // Both hide branches are needed so recycled rows lose an arrow set by an earlier
                // bind.
                holder.trendView.setVisibility(View.GONE); // Skrýt sjizdnost
            }
        } else {
            holder.trendView.setVisibility(View.GONE); // Skrýt sjizdnost
        }

    }


    @Override
    public StaniceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_station, parent, false);
        return new StaniceViewHolder(itemView, context);
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class StaniceViewHolder extends RecyclerView.ViewHolder {

        View rowView;
        TextView nameView;
        TextView dateView;
        TextView levelView;
        ImageView iconView;
        RelativeLayout extraLayout;
        ImageView trendView;
        String stationId;
        String stationName;

        /**
         * Takes the adapter's context rather than the parent view's, and uses it for preferences,
         * the broadcast and the activity start.
         */
        StaniceViewHolder(View v, final Context context) {
            super(v);
            rowView = v;
            nameView = v.findViewById(R.id.stanice_nazev);
            dateView = v.findViewById(R.id.datum);
            levelView = v.findViewById(R.id.text_hladina);
            extraLayout = v.findViewById(R.id.various_icons);
            iconView = v.findViewById(R.id.icon);
            trendView = v.findViewById(R.id.trend);

            // On Click the row
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    SharedPreferences lastSelectedBasinPref = PreferenceManager.getDefaultSharedPreferences(context);
                    // -1 is the value used when no basin has been stored yet.
                    int vybranePovodi = lastSelectedBasinPref.getInt("zvolenePovodi", -1);

                    Intent intentStavVodyFragmentActivity = new Intent(context, StavVodyFragmentActivity.class);

                    intentStavVodyFragmentActivity.putExtra("extraIdStanice", stationId);
                    intentStavVodyFragmentActivity.putExtra("extraNazevStanice", stationName);
                    intentStavVodyFragmentActivity.putExtra("extraIdPovodi", vybranePovodi);

                    // Spuštění mimo aktivitu => nový task
                    intentStavVodyFragmentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    //Pokud je chyba v datech, zaznamenat chybu
                    if (vybranePovodi == -1) {
                        Intent chyba = new Intent(context, LogovaniChybReceiver.class);
                        chyba.putExtra("chyba", "StaniceRecyclerAdapter.ViewHolder - extraIdPovodi = " + vybranePovodi + " mIdStanice = " + stationId);
                        context.sendBroadcast(chyba);
                    }

                    //start the activity
                    context.startActivity(intentStavVodyFragmentActivity);

                }
            });

        }

    }



    /**
     * The cursor goes to the base class; context must be set before the first bind, which happens
     * here.
     */
    public StaniceRecyclerAdapter( Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
    }

}
