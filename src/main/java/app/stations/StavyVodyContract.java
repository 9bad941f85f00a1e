package app.stations;

import android.net.Uri;

/**
 * Content URIs and column projections for water-level data. Both paths hang off the single
 * provider authority. Each column array defines exactly which columns a query using it returns.
 */
public abstract class StavyVodyContract {
	// Autorita obsahového poskytovatele pro tuto třídu
	private static final Uri AUTHORITY_URI =
			Uri.parse("content://cz.calvotra.stavyaprutoky.provider");

	// Cesta ke stavům vody
	public static final Uri waterLevelsUri =
			Uri.withAppendedPath(AUTHORITY_URI, "stavyVody");

	// Cesta ke stavům vody s údaji o stanicích
	public static final Uri stationLevelsUri =
			Uri.withAppendedPath(AUTHORITY_URI, "stavyVodyStanice");

	// Tyto dvě konstanty obsahují seznamy sloupců zdrojové databáze, které budou v návratové hodnotě
	// při vykonávání SQL dotazů, které je využivají.

	// Seznam základnách položek hodnot ze základní tabulky
	public static final String[] summaryColumns = {
			"_id",
			"id_stanice",
			"datum",
			"hloubka",
			"prutok",
			"teplota",
			"ulozeno"
	};

	// Seznam detailních položek dat ze vztahové tabulky s tabulkou údajů o stanicích
	public static final String[] detailColumns = {
			"_id",
			"id_stanice",
			"datum",
			"hloubka",
			"prutok",
			"teplota",
			"prvni_stupen",
			"druhy_stupen",
			"treti_stupen",
			"treti_stupen_ex",
			"sucho",
			"prvni_stupen_prutok",
			"druhy_stupen_prutok",
			"treti_stupen_prutok",
			"treti_stupen_ex_prutok",
			"sucho_prutok",
			"aktualizace",
			"prumer_stav",
			"prumer_prutok",
			"sjizdnost"
	};
}
