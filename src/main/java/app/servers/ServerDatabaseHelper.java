/*
 * Creates and migrates a local SQLite database with one table, servery, whose rows carry
 * id_povodi, nazev, url, typ_server, razeni and aktivita. SQLiteOpenHelper picks the path:
 * onCreate when the database file is new, which builds the table and writes the full seed list, or
 * onUpgrade when the stored version is below 17, which patches existing rows step by step. For
 * every id and column the upgrade steps touch, the last value they write equals what onCreate
 * writes. A change to a seed row therefore needs both an edit in onCreate and a new versioned
 * block in onUpgrade. The helper keeps no state beyond the file name and version it passes to the
 * superclass.
 */
package app.servers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Package-private helper whose only job is schema creation and row migration; callers open the
 * database through the inherited getReadableDatabase or getWritableDatabase. No onDowngrade
 * override exists, so opening a file stamped above 17 uses the superclass default, which throws.
 */
class ServerDatabaseHelper extends SQLiteOpenHelper {
    ServerDatabaseHelper(Context context){
        // File name "servery.db", default cursor factory (null), schema version 17. Raising the
        // version triggers onUpgrade on existing installs, so any raise needs a matching block
        // guarded by oldVersion <= 17 && newVersion > 17.
        super(context, "servery.db",null,17);
    }

    /**
     * SQLiteOpenHelper runs this once, inside a transaction, when the file has no version yet. If
     * any statement throws, the table and seed rows roll back together and the version is not
     * stamped.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The format call fills in the table name and seven column names in order. _id is declared
        // INTEGER PRIMARY KEY, so it aliases the rowid and SQLite numbers it itself when an insert
        // omits it, as every insert here does. No column is UNIQUE, so two rows can share an
        // id_povodi, and any update keyed on id_povodi changes every matching row.
        db.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY NOT NULL, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL); ",
                "servery","_id","id_povodi","nazev","url","typ_server","razeni","aktivita"));
        // Each seed row gets a fresh ContentValues so no key carries over from the row before.
        // db.insert reports failure by returning -1 rather than throwing, and its return value is
        // ignored here. A row rejected by a NOT NULL column would simply be missing.
        ContentValues values;
        values = new ContentValues();
        values.put("id_povodi",0);
        values.put("nazev","Povodí Ohře");
        values.put("url","https://sap.poh.cz/portal/SaP/cz/Text/");
        values.put("typ_server",1);
        // razeni grows in steps of 10 through the seed list (10, 20, … 300), with 225 and 1000 as
        // the exceptions. Slotting a new row between two neighbours therefore only needs an unused
        // value between theirs.
        values.put("razeni",10);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",1);
        values.put("nazev","Povodí Vltavy");
        values.put("url","https://www.pvl.cz/portal/SaP/cz/Text/");
        values.put("typ_server",1);
        values.put("razeni",20);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",2);
        values.put("nazev","Povodí Moravy");
        values.put("url","https://sap.pmo.cz/portal/SaP/cz/Text/");
        values.put("typ_server",1);
        values.put("razeni",30);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",3);
        values.put("nazev","Povodí Odry");
        values.put("url","https://www.pod.cz/portal/SaP/cz/Text/");
        values.put("typ_server",1);
        values.put("razeni",40);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",4);
        values.put("nazev","Povodí Labe");
        values.put("url","https://www.pla.cz/portal/sap/cz/Text/");
        values.put("typ_server",1);
        values.put("razeni",50);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        // From this row through id_povodi 11, url holds a short code instead of an address, next
        // to typ_server 10. The column is plain NOT NULL text, so either form is stored unchanged.
        values = new ContentValues();
        values.put("id_povodi",5);
        values.put("nazev","ČHMÚ Brno");
        values.put("url","BR");
        values.put("typ_server",10);
        values.put("razeni",60);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",6);
        values.put("nazev","ČHMÚ České Budějovice");
        values.put("url","CB");
        values.put("typ_server",10);
        values.put("razeni",70);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",7);
        values.put("nazev","ČHMÚ Hradec Králové");
        values.put("url","HK");
        values.put("typ_server",10);
        values.put("razeni",80);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",8);
        values.put("nazev","ČHMÚ Ostrava");
        values.put("url","OS");
        values.put("typ_server",10);
        values.put("razeni",90);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",9);
        values.put("nazev","ČHMÚ Plzeň");
        values.put("url","PL");
        values.put("typ_server",10);
        values.put("razeni",100);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",10);
        values.put("nazev","ČHMÚ Praha");
        values.put("url","PR");
        values.put("typ_server",10);
        values.put("razeni",110);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",11);
        values.put("nazev","ČHMÚ Ústí nad Labem");
        values.put("url","UL");
        values.put("typ_server",10);
        values.put("razeni",120);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",12);
        values.put("nazev","PS - Ústecký kraj");
        values.put("url","https://voda.portabo.org/");
        values.put("typ_server",15);
        values.put("razeni",130);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        // This row differs from the rows after it only in its typ_server value, 21 against 20,
        // besides name and url.
        values = new ContentValues();
        values.put("id_povodi",13);
        values.put("nazev","DVT LVSMSP");
        values.put("url","http://dvt-info.cz/web_lvsmsp/dvtsite_public/");
        values.put("typ_server",21);
        values.put("razeni",140);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",14);
        values.put("nazev","DVT Hranice");
        values.put("url","http://www.dvt-info.cz/web_hranice/dvtsite_public/");
        values.put("typ_server",20);
        values.put("razeni",150);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",15);
        values.put("nazev","DVT Bystřice");
        values.put("url","http://www.dvt-info.cz/web_bystrice/dvtsite_public/");
        values.put("typ_server",20);
        values.put("razeni",160);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",16);
        values.put("nazev","DVT Kraslice");
        values.put("url","http://www.dvt-info.cz/web_kraslice/dvtsite_public/");
        values.put("typ_server",20);
        values.put("razeni",170);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",17);
        values.put("nazev","DVT KRKV");
        values.put("url","http://www.dvt-info.cz/web_krkv/dvtsite_public/");
        values.put("typ_server",20);
        values.put("razeni",180);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",18);
        values.put("nazev","DVT Tábor");
        values.put("url","http://www.dvt-info.cz/web_tabor/dvtsite_public/");
        values.put("typ_server",20);
        values.put("razeni",190);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",19);
        values.put("nazev","DVT Lanškroun");
        values.put("url","http://www.dvt-info.cz/web_lanskroun/dvtsite_public/");
        values.put("typ_server",20);
        values.put("razeni",200);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        // id_povodi 29 is inserted between 19 and 20, so _id order and id_povodi order differ from
        // here on. razeni 210 places it after 200 and before the 220 of the next row.
        values = new ContentValues();
        values.put("id_povodi",29);
        values.put("nazev","DVT Říčany");
        values.put("url","http://www.dvt-info.cz/web_ricany/dvtsite_public/");
        values.put("typ_server",20);
        values.put("razeni",210);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",20);
        values.put("nazev","Stanice měst a obcí (LVS)");
        values.put("url","https://www.hladiny.cz/cz/");
        values.put("typ_server",30);
        values.put("razeni",220);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        // razeni 225 falls between 220 and 230, placing this row between its neighbours without
        // renumbering them. The v2 upgrade block inserts the same values.
        values = new ContentValues();
        values.put("id_povodi",30);
        values.put("nazev","VOX - hladiny");
        values.put("url","http://hladiny-vox.pwsplus.eu/Senzors/");
        values.put("typ_server",35);
        values.put("razeni",225);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",21);
        values.put("nazev","OZ Bratislava");
        values.put("url","http://www.povodia.sk/dunaj/cz/");
        values.put("typ_server",40);
        values.put("razeni",230);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",22);
        values.put("nazev","OZ Piešťany");
        values.put("url","http://www.povodia.sk/ozpn/sap/cz/");
        values.put("typ_server",40);
        values.put("razeni",240);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",23);
        values.put("nazev","OZ Banská Bystrica");
        values.put("url","http://www.povodia.sk/hron/cz/");
        values.put("typ_server",40);
        values.put("razeni",250);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",24);
        values.put("nazev","OZ Košice");
        values.put("url","http://www.povodia.sk/bh/cz/");
        values.put("typ_server",40);
        values.put("razeni",260);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",25);
        values.put("nazev","SHMÚ Bratislavský región");
        values.put("url","https://www.shmu.sk/sk/?page=1&id=hydro_vod_ba");
        values.put("typ_server",50);
        values.put("razeni",270);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",26);
        values.put("nazev","SHMÚ Žilinský región");
        values.put("url","https://www.shmu.sk/sk/?page=1&id=hydro_vod_za");
        values.put("typ_server",50);
        values.put("razeni",280);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",27);
        values.put("nazev","SHMÚ Banskobystrický región");
        values.put("url","https://www.shmu.sk/sk/?page=1&id=hydro_vod_bb");
        values.put("typ_server",50);
        values.put("razeni",290);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        values = new ContentValues();
        values.put("id_povodi",28);
        values.put("nazev","SHMÚ Košický región");
        values.put("url","https://www.shmu.sk/sk/?page=1&id=hydro_vod_ke");
        values.put("typ_server",50);
        values.put("razeni",300);
        values.put("aktivita",1);
        db.insert("servery",null,values);
        // Catch-all entry with typ_server 100 and razeni 1000, well above the 300 of the last
        // regular row. The v5 upgrade block inserts identical values.
        values = new ContentValues();
        values.put("id_povodi",100);
        values.put("nazev","Ostatní stanice");
        values.put("url","https://stations.example/mobile/ostatniStanice.php");
        values.put("typ_server",100);
        values.put("razeni",1000);
        values.put("aktivita",1);
        db.insert("servery",null,values);

        // Rows are first inserted with aktivita 1, then ids 14, 29 and 22 are set to 0. These are
        // the same three ids the v1, v10 and v3 upgrade blocks deactivate, so fresh and upgraded
        // databases agree on their flags.
        values = new ContentValues();
        values.put("aktivita",0);
        db.update("servery",values,"id_povodi = ?",new String[] {"14"});
        values = new ContentValues();
        values.put("aktivita",0);
        db.update("servery",values,"id_povodi = ?",new String[] {"29"});
        values = new ContentValues();
        values.put("aktivita",0);
        db.update("servery",values,"id_povodi = ?",new String[] {"22"});

    }

    /**
     * Runs inside a transaction when the stored version is below 17. Each block has the form
     * oldVersion <= k && newVersion > k, so the blocks run in ascending k and every step between
     * the two versions is applied. Example: from version 5, blocks 5 through 16 run, while blocks
     * 1 through 4 are skipped because those changes are already in place. Later blocks overwrite
     * values written by earlier ones in the same call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The file was created at version 1 or later, since version 0 goes to onCreate. The
        // equality test therefore covers the same stored versions as <= 1 would.
        if (oldVersion == 1 && newVersion > 1)
        {
            ContentValues values = new ContentValues();
            values.put("aktivita",0);
            db.update("servery",values,"id_povodi = ?",new String[] {"14"});
        }
        // Adds the row that onCreate seeds with id_povodi 30. It runs for stored versions 1 and 2
        // only.
        if (oldVersion <= 2 && newVersion > 2)
        {
            ContentValues values = new ContentValues();
            values.put("id_povodi",30);
            values.put("nazev","VOX - hladiny");
            values.put("url","http://hladiny-vox.pwsplus.eu/Senzors/");
            values.put("typ_server",35);
            values.put("razeni",225);
            values.put("aktivita",1);
            db.insert("servery",null,values);
        }
        if (oldVersion <= 3 && newVersion > 3)
        {
            ContentValues values = new ContentValues();
            values.put("aktivita",0);
            db.update("servery",values,"id_povodi = ?",new String[] {"22"});
        }
        // Sets the url for id_povodi 1. For any stored version up to 4, the v7 block runs later in
        // the same call and writes the final url, which matches onCreate.
        if (oldVersion <= 4 && newVersion > 4)
        {
            ContentValues values = new ContentValues();
            values.put("url","http://www.pvl.cz/portal/SaP/cz/Text/");
            db.update("servery",values,"id_povodi = ?",new String[] {"1"});
        }
        // The url written here for id_povodi 12 is replaced again by the v10 and v16 blocks
        // whenever they run. The same block also inserts the id_povodi 100 row that onCreate
        // seeds.
        if (oldVersion <= 5 && newVersion > 5)
        {
            ContentValues values = new ContentValues();
            values.put("url","http://voda.kr-ustecky.cz/WEB_SESO/dvtsite_public/");
            db.update("servery",values,"id_povodi = ?",new String[] {"12"});
            values = new ContentValues();
            values.put("id_povodi",100);
            values.put("nazev","Ostatní stanice");
            values.put("url","https://stations.example/mobile/ostatniStanice.php");
            values.put("typ_server",100);
            values.put("razeni",1000);
            values.put("aktivita",1);
            db.insert("servery",null,values);
        }
        // Rewrites only the url of id_povodi 0, leaving its other columns as stored. The new value
        // matches onCreate.
        if (oldVersion <= 6 && newVersion > 6)
        {
            ContentValues values = new ContentValues();
            values.put("url","https://sap.poh.cz/portal/SaP/cz/Text/");
            db.update("servery",values,"id_povodi = ?",new String[] {"0"});
        }
        if (oldVersion <= 7 && newVersion > 7)
        {
            ContentValues values = new ContentValues();
            values.put("url","https://www.pvl.cz/portal/SaP/cz/Text/");
            db.update("servery",values,"id_povodi = ?",new String[] {"1"});
        }
        // Updates the url of the four rows with id_povodi 25 to 28, one update each, to the values
        // onCreate uses.
        if (oldVersion <= 8 && newVersion > 8)
        {
            ContentValues values = new ContentValues();
            values.put("url","https://www.shmu.sk/sk/?page=1&id=hydro_vod_ba");
            db.update("servery",values,"id_povodi = ?",new String[] {"25"});
            values = new ContentValues();
            values.put("url","https://www.shmu.sk/sk/?page=1&id=hydro_vod_za");
            db.update("servery",values,"id_povodi = ?",new String[] {"26"});
            values = new ContentValues();
            values.put("url","https://www.shmu.sk/sk/?page=1&id=hydro_vod_bb");
            db.update("servery",values,"id_povodi = ?",new String[] {"27"});
            values = new ContentValues();
            values.put("url","https://www.shmu.sk/sk/?page=1&id=hydro_vod_ke");
            db.update("servery",values,"id_povodi = ?",new String[] {"28"});
        }
        // Writes the short url codes for id_povodi 5 through 11. The v15 block writes the same
        // codes, so a database at stored version 10 to 15 gets them from that block alone.
        if (oldVersion <= 9 && newVersion > 9)
        {
            ContentValues values = new ContentValues();
            values.put("url","BR");
            db.update("servery",values,"id_povodi = ?",new String[] {"5"});
            values = new ContentValues();
            values.put("url","CB");
            db.update("servery",values,"id_povodi = ?",new String[] {"6"});
            values = new ContentValues();
            values.put("url","HK");
            db.update("servery",values,"id_povodi = ?",new String[] {"7"});
            values = new ContentValues();
            values.put("url","OS");
            db.update("servery",values,"id_povodi = ?",new String[] {"8"});
            values = new ContentValues();
            values.put("url","PL");
            db.update("servery",values,"id_povodi = ?",new String[] {"9"});
            values = new ContentValues();
            values.put("url","PR");
            db.update("servery",values,"id_povodi = ?",new String[] {"10"});
            values = new ContentValues();
            values.put("url","UL");
            db.update("servery",values,"id_povodi = ?",new String[] {"11"});
        }
        // Deactivates id_povodi 29, resets name and url for 13, and sets name, url and typ_server
        // for 12. The url for 12 is overwritten afterwards by the v16 block, which always runs
        // when this one does.
        if (oldVersion <= 10 && newVersion > 10)
        {
            ContentValues values = new ContentValues();
            values.put("aktivita",0);
            db.update("servery",values,"id_povodi = ?",new String[] {"29"});
            values = new ContentValues();
            values.put("nazev","DVT LVSMSP");
            values.put("url","http://dvt-info.cz/web_lvsmsp/dvtsite_public/");
            db.update("servery",values,"id_povodi = ?",new String[] {"13"});
            values = new ContentValues();
            values.put("nazev","PS - Ústecký kraj");
            values.put("url","https://voda.portabo.cz/");
            values.put("typ_server",15);
            db.update("servery",values,"id_povodi = ?",new String[] {"12"});
        }
        // The v11 and v12 blocks write identical values for id_povodi 2. Stored version 11 or
        // lower runs both, and version 12 runs only the second, so every path ends with the same
        // url and typ_server.
        if (oldVersion <= 11 && newVersion > 11)
        {
            ContentValues values = new ContentValues();
            values.put("url","https://sap.pmo.cz/portal/SaP/cz/Text/");
            values.put("typ_server",1);
            db.update("servery",values,"id_povodi = ?",new String[] {"2"});
        }
        if (oldVersion <= 12 && newVersion > 12)
        {
            ContentValues values = new ContentValues();
            values.put("url","https://sap.pmo.cz/portal/SaP/cz/Text/");
            values.put("typ_server",1);
            db.update("servery",values,"id_povodi = ?",new String[] {"2"});
        }
        // The v13 and v14 blocks write the same url for id_povodi 4, so stored versions 13 and 14
        // both reach the onCreate value.
        if (oldVersion <= 13 && newVersion > 13)
        {
            ContentValues values = new ContentValues();
            values.put("url","https://www.pla.cz/portal/sap/cz/Text/");
            db.update("servery",values,"id_povodi = ?",new String[] {"4"});
        }
        if (oldVersion <= 14 && newVersion > 14)
        {
            ContentValues values = new ContentValues();
            values.put("url","https://www.pla.cz/portal/sap/cz/Text/");
            db.update("servery",values,"id_povodi = ?",new String[] {"4"});
        }
        // Writes the same codes as the v9 block. Databases already past version 10 also end up
        // with them.
        if (oldVersion <= 15 && newVersion > 15)
        {
            ContentValues values = new ContentValues();
            values.put("url","BR");
            db.update("servery",values,"id_povodi = ?",new String[] {"5"});
            values = new ContentValues();
            values.put("url","CB");
            db.update("servery",values,"id_povodi = ?",new String[] {"6"});
            values = new ContentValues();
            values.put("url","HK");
            db.update("servery",values,"id_povodi = ?",new String[] {"7"});
            values = new ContentValues();
            values.put("url","OS");
            db.update("servery",values,"id_povodi = ?",new String[] {"8"});
            values = new ContentValues();
            values.put("url","PL");
            db.update("servery",values,"id_povodi = ?",new String[] {"9"});
            values = new ContentValues();
            values.put("url","PR");
            db.update("servery",values,"id_povodi = ?",new String[] {"10"});
            values = new ContentValues();
            values.put("url","UL");
            db.update("servery",values,"id_povodi = ?",new String[] {"11"});
        }
        // Last step before version 17. It sets the url and typ_server of id_povodi 12 to the
        // onCreate values, overriding whatever the v5 or v10 blocks wrote earlier in the same
        // upgrade.
        if (oldVersion <= 16 && newVersion > 16)
        {
            ContentValues values = new ContentValues();
            values = new ContentValues();
            values.put("url","https://voda.portabo.org/");
            values.put("typ_server",15);
            db.update("servery",values,"id_povodi = ?",new String[] {"12"});
        }
    }
}
