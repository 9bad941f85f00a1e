package cz.calvotra.stavyaprutoky.logovanichyb;

/**
 * Exception, pro odeslani errors z LogSender
 **/
class LogSendException extends Exception {
}
