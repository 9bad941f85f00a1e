package app.text;

import java.text.Normalizer;

/**
 * Strips accents from text so that names compare and search without diacritics.
 */
public class DiacriticsRemover {

    public static String remove(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static String removeDiacritics(String text) {
        return remove(text);
    }
}
