/*
 * Thrown by StaniceParser when a version line's first field is not a number.
 */
package cz.calvotra.stavyaprutoky.mapa;

class StaniceFormatException extends Exception {
}
