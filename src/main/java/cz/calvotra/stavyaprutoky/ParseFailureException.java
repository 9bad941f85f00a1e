/*
 * Checked exception with no message or cause, built without arguments.
 */
package cz.calvotra.stavyaprutoky;

class ParseFailureException extends Exception {
    ParseFailureException() {
        super();
    }
}
