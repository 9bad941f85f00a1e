/*
 * Uploads each file directly inside a local directory to a Dropbox folder on a background thread,
 * overwriting same-named files, and reports to a Listener on the main thread. doInBackground takes
 * the directory as params[0] and the target folder path as params[1]. Each file goes to the folder
 * path plus a slash plus its name. result keeps only the metadata of the last successful upload,
 * and error keeps only the last exception.
 */
package p3;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileReadTask extends AsyncTask<Object, Void, FileMetadata> {

    private final DbxClientV2 client;
    private final Listener listener;
    private Exception error;


    public FileReadTask(DbxClientV2 client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected FileMetadata doInBackground(Object... params) {
        FileInputStream fileStream = null;
        FileMetadata result = null;
        File filePath = (File) params[0];
        if(filePath != null) {
            String ceskyStatDropboxPath = (String) params[1];
            // listFiles returns null when the path is not a readable directory, and an empty
            // directory also leaves result null.
            File[] fileList = filePath.listFiles();
            if(fileList != null) {
                for(File file: fileList) {
                    String filename = file.getName();
                    try {
                        fileStream = new FileInputStream(file);
                        result = client.files().uploadBuilder(ceskyStatDropboxPath + "/" + filename).withMode(WriteMode.OVERWRITE).uploadAndFinish(fileStream);
                    } catch (Exception e) {
                        // Catching here lets the loop continue with the remaining files after one
                        // upload fails.
                        error = e;
                    } finally {
                        if (fileStream != null) {
                            try {
                                fileStream.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    protected void deliverResult(FileMetadata result) {
        super.onPostExecute(result);
        if(error != null) {
            listener.onError(error);
        } else {
            if(result != null) {
                listener.onSuccess(result);
            } else {
                // With no error and no result, nothing was uploaded, for example because the
                // directory was missing or empty. This case is reported as onError with a null
                // exception.
                listener.onError(null);
            }
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        deliverResult(result);
    }

    public interface Listener {
        void onSuccess(FileMetadata result);
        void onError(Exception e);
    }
}
