/*
 * Binds the rows of one station's measurement cursor: reading time, raw depth and flow text,
 * optional temperature, passability arrows, and a level color from the same depth-then-flow
 * threshold chain as the station list. The row at the cursor's first position also gets a trend
 * arrow. For that row, bindMeasurement queries the content resolver for the same station's depths
 * in the six hours before that row's time. It then compares the row's depth with a weighted
 * average of that history. The query repeats on every bind of that row. onCreateViewHolder
 * inflates item_station_measurement, and bindCursorToViewHolder delegates to bindMeasurement.
 */
package cz.calvotra.stavyaprutoky.recyclerview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cz.calvotra.stavyaprutoky.AppPreferences;
import cz.calvotra.stavyaprutoky.R;
import app.stations.StavyVodyContract;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StavVodyRecyclerAdapter extends CursorRecyclerAdapter {

    /**
     * Set by the constructor; used for colors, the temperature label string, preferences and the
     * content resolver query.
     */
    private Context context;

    @Override
    public void bindCursorToViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        StavVodyViewHolder holder = (StavVodyViewHolder) viewHolder;
        bindMeasurement(holder, cursor);
    }

    /**
     * Depth and flow become -1 when missing, and the rest of the method relies on that sentinel
     * for both the color chain and the trend.
     */
    public void bindMeasurement(final StavVodyViewHolder holder, Cursor cursor) {

        // Z databáze získáme sloupce
        int columnIdDatum = cursor.getColumnIndex("datum");
        int columnIdHloubka = cursor.getColumnIndex("hloubka");
        int columnIdPrutok = cursor.getColumnIndex("prutok");
        int columnIdTeplota = cursor.getColumnIndex("teplota");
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
        int columnIdIdStanice = cursor.getColumnIndex("id_stanice");

        double hloubka, prutok, navigabilni;

        String hloubkaString = cursor.getString(columnIdHloubka);
        // Only an empty string counts as missing depth here. Any other text must parse as a number
        // with a comma or dot decimal.
        if ("".equals(hloubkaString)) {
            hloubka = -1;
        }
        else {
            // Nahradit čárku tečkou (aby šla hloubka převést na double), zobrazí se původní text
            hloubka = Double.parseDouble(hloubkaString.replace(",", "."));
        }

        String prutokString = cursor.getString(columnIdPrutok);
        // Flow additionally treats "-" as missing.
        if ("".equals(prutokString) || "-".equals(prutokString)) {
            prutok = -1;
        }
        else {
            // Nahradit čárku tečkou (aby šel průtok převést na double), zobrazí se původní text
            prutok = Double.parseDouble(prutokString.replace(",", "."));
        }

        // Teplota
        String teplotaLabel = cursor.getString(columnIdTeplota);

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
        LinearLayout rl = holder.rowView.findViewById(R.id.hladina_mereni);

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
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        String kdy = df.format(new Date(dateMillis));
        holder.dateView.setText(kdy);


        // Zobrazit hloubku
        holder.depthView.setText(hloubkaString);

        // Zobrazit průtok
        holder.flowView.setText(prutokString);


        // Zobrazit teplotu
        if (teplotaLabel == null || "".equals(teplotaLabel) || "-".equals(teplotaLabel)) {
            holder.temperatureView.setVisibility(View.GONE);
        }
        else {
            holder.temperatureView.setText(String.format("%s %s", teplotaLabel, context.getString(R.string.mereni_teplota_label)));
            holder.temperatureView.setVisibility(View.VISIBLE);

        }

        // Zobrazit ikonu jestli je sjizdny
        if (zobrazitSjizdnost && AppPreferences.getPassableIcons(context)) {
            if (navigabilni > 0) {

                int stupnovani = 2; // Rezerva nad limitem sjízdnosti

                // Example with sjizdnost 50: 50–52 shows down, under 50 shows right, over 52 shows
                // up.
                if (hloubka >= navigabilni && hloubka <= (navigabilni+stupnovani)) { // Zobrazit šipku dolů pokud je nejvýše 2 centimetry nad limitem
                    holder.navigabilityView.setImageResource(R.drawable.arrow_down_24);
                }
                else if (hloubka < navigabilni) {
                    holder.navigabilityView.setImageResource(R.drawable.arrow_right_24);
                }
                else {
                    holder.navigabilityView.setImageResource(R.drawable.arrow_up_24);
                }

                holder.navigabilityView.setVisibility(View.VISIBLE); // Zobrazit sjizdnost
            }
            else {
                holder.navigabilityView.setVisibility(View.GONE); // Skrýt sjizdnost
            }
        } else {
            holder.navigabilityView.setVisibility(View.GONE); // Skrýt sjizdnost
        }

        // Načíst data za posledních 6 hodin (jen pro nejnovější měření)
        holder.trendView.setVisibility(View.GONE);
        if (cursor.isFirst()) {

            // 3,600,000 × 3 = 10,800,000 ms, which fits in int before widening to long.
            long des = 1000 * 60 * 60 * 3; // tři hodiny v milisekundách
            // The window starts 21,600,000 ms before this reading; values go in as strings in the
            // selection arguments.
            String casPocatekLastValues = String.valueOf(dateMillis - des*2l); // Posledních 6 hodin
            String casKonec = String.valueOf(dateMillis);

            int argIndex = 0;
            String[] where = new String[3];
            where[argIndex++] = cursor.getString(columnIdIdStanice);
            where[argIndex++] = casPocatekLastValues;
            where[argIndex++] = casKonec;

            // The window is half-open, so the current reading at casKonec is excluded from its own
            // history.
            String criteria = "stavvody.id_stanice = ? AND stavvody.datum >= ? AND stavvody.datum < ?";

            Double tLast = null;
            Double levelLast = null;
            double levelPocatek = 0;

            int pocetData = 0;

            // Newest-first order is required: levelLast takes the first valid depth and tLast must
            // be fixed at the first reading older than 3 h.
            Cursor historyCursor = context.getContentResolver().query(StavyVodyContract.stationLevelsUri, StavyVodyContract.detailColumns, criteria, where, "datum DESC");
            if (historyCursor != null) {
                // Extrahovat sloupce
                int COLUMN_HLOUBKA_INDEX = historyCursor.getColumnIndex("hloubka");
                int COLUMN_DATUM_INDEX = historyCursor.getColumnIndex("datum");
                if (historyCursor.moveToFirst()) {
                    do {
                        double hloubkaPocatek;
                        hloubkaString = historyCursor.getString(COLUMN_HLOUBKA_INDEX);
                        if ("".equals(hloubkaString)) {
                            hloubkaPocatek = -1;
                        }
                        else {
                            hloubkaPocatek = Double.parseDouble(hloubkaString.replace(",", ".")); // Nahradit čárku tečkou (aby šla hloubka převést na double)
                        }


                        // Missing depths are skipped and do not count towards pocetData.
                        if (hloubkaPocatek != -1) {

                            if (levelLast == null) {
                                levelLast = hloubkaPocatek;
                            }
                            // tLast is fixed once, at the first valid reading more than 3 h older,
                            // using only the sum and count gathered before it. Example: 100 at 1 h
                            // and 104 at 2 h, then 96 at 4 h, gives tLast 204/2 = 102; the sum
                            // then becomes 300 over 3 readings.
                            if (tLast == null) {
                                long dateDiffToLast = dateMillis - historyCursor.getLong(COLUMN_DATUM_INDEX);
                                // Average of the readings from the last 3 hours
                                if (des < dateDiffToLast) {
                                    tLast = levelPocatek / pocetData;
                                }
                            }

                            levelPocatek += hloubkaPocatek;
                            pocetData++;
                        }


                    } while (historyCursor.moveToNext());
                }

                // Closed only after all values have been taken from it.
                historyCursor.close();
            }

            // A missing newest depth (-1) has no trend, nor has a window whose newest valid depth is
            // already older than 3 h (tLast 0/0 = NaN).
            if (pocetData > 0 && hloubka != -1) {
                if (tLast != null && !tLast.isNaN()) {
                    // Weighted average of the newest value, the 3-hour average and the 6-hour average
                    double level = (levelLast*100+tLast*70+levelPocatek/pocetData*10)/180;

                    // Compare and display image accordingly
                    if (Math.abs(hloubka-level) >= 0.05*level) {
                        if (hloubka - level > 0) {
                            holder.trendView.setImageResource(R.drawable.arrow_up_double_24);
                        }
                        else {
                            holder.trendView.setImageResource(R.drawable.arrow_down_double_24);
                        }
                    }
                    else {
                        holder.trendView.setImageResource(R.drawable.arrow_right_double_24);
                    }
                    holder.trendView.setVisibility(View.VISIBLE);
                }
            }
        }

    }


    @Override
    public StavVodyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because there is one row layout; RecyclerView attaches the inflated
        // view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_station_measurement, parent, false);
        return new StavVodyViewHolder(itemView);
    }


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    static class StavVodyViewHolder extends RecyclerView.ViewHolder {

        View rowView;
        TextView dateView;
        TextView depthView;
        TextView flowView;
        TextView temperatureView;
        ImageView navigabilityView;
        ImageView trendView;

        StavVodyViewHolder(View v) {
            super(v);
            rowView = v;
            dateView = v.findViewById(R.id.datum);
            depthView = v.findViewById(R.id.text_hloubka);
            flowView = v.findViewById(R.id.text_prutok);
            temperatureView = v.findViewById(R.id.text_teplota);
            navigabilityView = v.findViewById(R.id.trend);
            trendView = v.findViewById(R.id.trend_hloubky);
        }
    }

    /**
     * The cursor goes to the base class, and context is stored for use by bindMeasurement.
     */
    public StavVodyRecyclerAdapter( Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
    }
}
