/*
 * Checked exception, carrying no message or cause, thrown when a station download fails.
 */
package cz.calvotra.stavyaprutoky;

class FetchException extends Exception {
}
