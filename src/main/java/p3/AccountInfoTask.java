package p3;

import android.os.AsyncTask;

import z0.j_2;

/**
 * Fetches account data off the main thread and hands the result or the error to the listener on
 * the UI thread.
 */
public class AccountInfoTask extends AsyncTask<Void, Void, V0.c_2> {

    private final H0.a_2 client;
    private final Listener listener;
    private Exception error;

    public AccountInfoTask(H0.a_2 client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    /**
     * Returns null when the request throws; the exception is kept for deliverResult.
     */
    protected V0.c_2 fetchAccount(Void... params) {
        V0.c_2 account = null;
        try {
            account = client.b().a();
        } catch (j_2 e) {
            error = e;
        }
        return account;
    }

    protected void deliverResult(V0.c_2 account) {
        super.onPostExecute(account);
        // A recorded error wins, so onSuccess never sees a failed request.
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onSuccess(account);
        }
    }

    @Override
    protected V0.c_2 doInBackground(Void... params) {
        return fetchAccount(params);
    }

    @Override
    protected void onPostExecute(V0.c_2 account) {
        deliverResult(account);
    }

    public interface Listener {
        void onSuccess(V0.c_2 result);
        void onError(Exception e);
    }
}
