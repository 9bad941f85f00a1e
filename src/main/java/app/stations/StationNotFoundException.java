package app.stations;

/**
 * No data source is stored under the asked basin id.
 */
public class StationNotFoundException extends RuntimeException {

    public StationNotFoundException(String message) {
        super(message);
    }
}
