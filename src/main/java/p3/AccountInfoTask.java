/*
 * Fetches the current Dropbox account on a background thread and reports it to a Listener on the
 * main thread. doInBackground hands off to fetchAccount, which stores any DbxException in the
 * error field instead of throwing. onPostExecute then calls deliverResult, which calls onError or
 * onSuccess depending on whether error was set.
 */
package p3;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

public class AccountInfoTask extends AsyncTask<Void, Void, FullAccount> {

    private final DbxClientV2 client;
    private final Listener listener;
    /**
     * Written on the worker thread and read afterwards on the main thread by deliverResult to
     * choose the callback.
     */
    private Exception error;

    public AccountInfoTask(DbxClientV2 client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    protected FullAccount fetchAccount(Void... params) {
        FullAccount account = null;
        try {
            account = client.users().getCurrentAccount();
        } catch (DbxException e) {
            error = e;
        }
        return account;
    }

    protected void deliverResult(FullAccount account) {
        super.onPostExecute(account);
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onSuccess(account);
        }
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        return fetchAccount(params);
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        deliverResult(account);
    }

    public interface Listener {
        void onSuccess(FullAccount result);
        void onError(Exception e);
    }
}
