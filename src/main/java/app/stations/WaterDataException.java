/*
 * Declares a checked exception that adds nothing to Exception.
 */
package app.stations;

public class WaterDataException extends Exception {}
