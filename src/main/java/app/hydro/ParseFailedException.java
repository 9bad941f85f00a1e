/*
 * Declares a checked exception with no members of its own.
 */
package app.hydro;

public class ParseFailedException extends Exception {

}
