/*
 * Thrown by MapaSynchronizer fetches when any step of an HTTPS request fails.
 */
package cz.calvotra.stavyaprutoky.mapa;

class NetworkException extends Exception {
}
