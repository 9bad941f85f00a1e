/*
 * Callback interface receiving a file name together with a string named bytes.
 */
package app.callback;

public interface PairCallback {
    void onPair(String fileName, String bytes);
}
