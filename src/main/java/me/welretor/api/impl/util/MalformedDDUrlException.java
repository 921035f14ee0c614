package me.welretor.api.impl.util;

/** A dd:// route whose parts do not make a valid route (e.g. a survey route without a survey id). */
public class MalformedDDUrlException extends Exception {
}
