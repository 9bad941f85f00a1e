/*
 * Downloads one Dropbox file into the app's external download folder on a background thread, then
 * reports the local File or the failure to a Listener on the main thread. downloadFile requests
 * the file by its lower-cased path and its revision, so exactly that version is fetched. It writes
 * the data through a FileOutputStream that is closed in a finally block. Any DbxException or
 * IOException is stored in error and null is returned. deliverResult then calls onError if error
 * is set, and onSuccess otherwise.
 */
package p3;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileDownloadTask extends AsyncTask<FileMetadata, Void, File> {

    private final Context context;
    private final DbxClientV2 client;
    private final Listener listener;
    private Exception error;

    public FileDownloadTask(Context context, DbxClientV2 client, Listener listener) {
        this.context = context;
        this.client = client;
        this.listener = listener;
    }

    protected File downloadFile(FileMetadata... params) {
        // Only the first argument is used, and calling the task with no arguments throws
        // ArrayIndexOutOfBoundsException.
        FileMetadata fileToDownload = params[0];
        try {
            // soubor se stahuje do slozky "download/" v externich souborech aplikace
            File exportDir = context.getExternalFilesDir("download/");
            // The name comes from getName(); an existing file with that name is overwritten.
            File downloadFilename = new File(exportDir, fileToDownload.getName());

            OutputStream downloadedFile = null;
            try {
                downloadedFile = new FileOutputStream(downloadFilename);
                client.files().download(fileToDownload.getPathLower(), fileToDownload.getRev()).download(downloadedFile);
            } finally {
                if (downloadedFile != null) {
                    try {
                        // A failure while closing is only printed, so the task can still report
                        // the file as downloaded.
                        downloadedFile.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return downloadFilename;
        } catch (DbxException | IOException exc1) {
            error = exc1;
            return null;
        }
    }

    protected void deliverResult(File result) {
        super.onPostExecute(result);
        if(error != null) {
            listener.onError(error);
        } else {
            listener.onSuccess(result);
        }
    }

    @Override
    protected File doInBackground(FileMetadata... params) {
        return downloadFile(params);
    }

    @Override
    protected void onPostExecute(File result) {
        deliverResult(result);
    }

    public interface Listener {
        void onSuccess(File result);
        void onError(Exception e);
    }

}
