package p3;

import Q0.r_2;

import android.os.AsyncTask;

import z0.j_2;

/**
 * Requests data for the path in params[0] off the main thread; the listener gets the result or the
 * error.
 */
public class FileMetadataTask extends AsyncTask<String, Void, r_2> {

    private final H0.a_2 client;
    private final Listener listener;
    private Exception error;

    public FileMetadataTask(H0.a_2 client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    /**
     * On failure returns null and keeps the exception for deliverResult.
     */
    protected r_2 fetchMetadata(String... params) {
        r_2 result = null;
        try {
            result = client.a().d(params[0]);
        } catch (j_2 exc) {
            error = exc;
        }
        return result;
    }

    protected void deliverResult(r_2 result) {
        super.onPostExecute(result);
        // A recorded error wins, so onSuccess runs only after a request that did not throw.
        if(error != null) {
            listener.onError(error);
        } else {
            listener.onSuccess(result);
        }
    }

    @Override
    protected r_2 doInBackground(String... params) {
        return fetchMetadata(params);
    }

    @Override
    protected void onPostExecute(r_2 result) {
        deliverResult(result);
    }

    public interface Listener {
        void onSuccess(r_2 result);
        void onError(Exception e);
    }


}
