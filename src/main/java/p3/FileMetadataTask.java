/*
 * Lists a Dropbox folder on a background thread and passes the ListFolderResult, or the captured
 * DbxException, to a Listener on the main thread. fetchMetadata lists only the path in params[0].
 * On failure it stores the exception in error and returns null. deliverResult calls onError when
 * error is set and onSuccess otherwise.
 */
package p3;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;

public class FileMetadataTask extends AsyncTask<String, Void, ListFolderResult> {

    private final DbxClientV2 client;
    private final Listener listener;
    private Exception error;

    public FileMetadataTask(DbxClientV2 client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    protected ListFolderResult fetchMetadata(String... params) {
        ListFolderResult result = null;
        try {
            // A single listFolder call, so the result holds only the page of entries the SDK
            // returns for this request.
            result = client.files().listFolder(params[0]);
        } catch (DbxException exc) {
            error = exc;
        }
        return result;
    }

    protected void deliverResult(ListFolderResult result) {
        super.onPostExecute(result);
        if(error != null) {
            listener.onError(error);
        } else {
            listener.onSuccess(result);
        }
    }

    @Override
    protected ListFolderResult doInBackground(String... params) {
        return fetchMetadata(params);
    }

    @Override
    protected void onPostExecute(ListFolderResult result) {
        deliverResult(result);
    }

    public interface Listener {
        void onSuccess(ListFolderResult result);
        void onError(Exception e);
    }


}
