/*
 * Thrown by DataUploader when the JSON POST hits an I/O error.
 */
package cz.calvotra.stavyaprutoky.odesilanidat;

class UploadException extends Exception {
}
