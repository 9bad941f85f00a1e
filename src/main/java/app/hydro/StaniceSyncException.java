package app.hydro;

/**
 * A basin's current readings could not be fetched or read.
 */
public class StaniceSyncException extends Exception {
}
