package cz.calvotra.stavyaprutoky;

import android.content.Context;

import app.stations.WaterDataException;

/**
 * Brings the station lists of changed groups and the limits of changed stations up to the versions
 * the server holds, starting from the versions stored last time.
 */
public class VersionUpdater {
    private Context context;

    public VersionUpdater(Context context) {
        this.context = context;
    }

    public void update() {
        WaterDataSyncer syncer = new WaterDataSyncer(context);
        try {
            syncer.syncRivers(AppPreferences.getGroupVersion(context));
            syncer.updateStations(AppPreferences.getStationVersion(context));
        } catch (ParseFailureException | WaterDataException e) {
            e.printStackTrace();
        }
    }
}
