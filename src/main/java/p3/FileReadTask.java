package p3;

import Q0.J_2;
import Q0.j_2;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Sends every entry listed in a local folder to a remote folder; params[0] is the local File,
 * params[1] the remote folder path.
 */
public class FileReadTask extends AsyncTask<Object, Void, j_2> {

    private final H0.a_2 client;
    private final Listener listener;
    private Exception error;


    public FileReadTask(H0.a_2 client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    protected j_2 doInBackground(Object... params) {
        FileInputStream fileStream = null;
        j_2 result = null;
        File filePath = (File) params[0];
        // With a null or unlistable folder nothing is sent and the listener gets onError(null).
        if(filePath != null) {
            String ceskyStatDropboxPath = (String) params[1];
            File[] fileList = filePath.listFiles();
            if(fileList != null) {
                // Each file is tried on its own, so one failure does not stop the loop; result
                // keeps the last success, error the last failure.
                for(File file: fileList) {
                    String filename = file.getName();
                    try {
                        fileStream = new FileInputStream(file);
                        // Remote path is folder, "/" and local name: folder "/x" with file "a.csv"
                        // gives "/x/a.csv".
                        result = (j_2) client.a().f(ceskyStatDropboxPath + "/" + filename).d(J_2.d).b(fileStream);
                    } catch (Exception e) {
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

    protected void deliverResult(j_2 result) {
        super.onPostExecute(result);
        // Any failure is reported even if other files went through.
        if(error != null) {
            listener.onError(error);
        } else {
            if(result != null) {
                listener.onSuccess(result);
            } else {
                // A null exception here means nothing was sent, for example an empty folder.
                listener.onError(null);
            }
        }
    }

    @Override
    protected void onPostExecute(j_2 result) {
        deliverResult(result);
    }

    public interface Listener {
        void onSuccess(j_2 result);
        void onError(Exception e);
    }
}
