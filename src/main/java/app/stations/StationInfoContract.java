package app.stations;

import android.net.Uri;

/**
 * Contract class for the station info content URIs
 */
public abstract class StationInfoContract {

	/**
	 * The base URI of the content provider
	 */
	private static final Uri AUTHORITY = Uri.parse("content://cz.calvotra.stavyaprutoky.provider");


	/**
	 * The base content URI for the StationInfoContract
	 */
	public static final Uri STATION_INFO_URI = Uri.withAppendedPath(AUTHORITY, "info_stanice");

	/**
	 * The base content URI for the StationInfoContract Update
	 */
	public static final Uri STATION_INFO_UPDATE_URI = Uri.withAppendedPath(AUTHORITY, "info_stanice_update");


	//vybrane sloupce
	public static final String[] STATION_INFO_COLUMNS = {"_id",
															"id_info_stanice",
															"id_stanice",
															"nazev",
															"skupina",
															"skupina_int",
															"latitude",
															"longitude",
															"st1",
															"st2",
															"st3",
															"st3ex",
															"sucho",
															"st1_pr",
															"st2_pr",
															"st3_pr",
															"st3ex_pr",
															"sucho_pr",
															"datum",
															"hloubka",
															"prutok"};

}
