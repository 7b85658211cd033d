/*
 * Downloads one URL into the app's private Media directory on an AsyncTask worker thread.
 * downloadFile checks free space, reuses an existing file of the reported size or streams a new
 * one while publishing percentages, and then records the saved path through FileHelper. The state
 * field is set on the worker thread, and onPostExecute hands it to the listener. After a cancel,
 * whether from the space check or from outside, AsyncTask calls onCancelled instead of
 * onPostExecute, so only DownloadCacheManager's callback hears of it.
 */
package se.garvera.play.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;

import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.util2.FileHelper;

public class MediaDownloader extends AsyncTask<String, Integer, Integer> {

    public MediaDownloader(Context context,
                            DownloadListener listener){
        this.context = context;
        this.listener = listener;
    }

    Context context;
    DownloadListener listener;
    // 1 while running, 2 when there is not enough space, 8 when cancelled, 4 on failure
    int state = 1;
    final int bufferSize = 32 * 1024;
    /**
     * Reused for every read; an AsyncTask instance executes only once, so a single download owns
     * this buffer.
     */
    final byte buffer[] = new byte[bufferSize];
    private String tag = "DownloadMediaFile";
    boolean downloading = false;


    private String downloadFile(String urlString, String fileName) throws IOException {
        BufferedInputStream input = null;
        FileOutputStream output = null;
        long fileLength = -1;
        if (urlString == null || urlString.isEmpty()){
            return null;
        }
        // setDefault is process-wide, so these credentials also apply to every later
        // HttpURLConnection in the app.
        Authenticator.setDefault (new CredentialsAuthenticator());
        URL url = new URL(DownloadCacheManager.encodePath(urlString));
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        File fileDir = new File(context.getFilesDir(), "Media");
        File file = null;
        String localName = getLocalFileName(urlString, fileName);
        // set when the local file has to be removed and the download marked as failed
        boolean discard = false;
        try {
            // An HTTP error status makes this throw, which reaches the catch before any file is
            // touched.
            connection.getInputStream();
            // this will be useful so that you can show a typical 0-100% progress bar
            fileLength = connection.getContentLength();
            if (!hasEnoughSpace(fileLength)){
                cancel(true);
                discard = true;
                state = 2;
                DownloadCacheManager.getInstance().notifyCallback(state);
                return null;
            }

            // download the file
            input = new BufferedInputStream(connection.getInputStream(), bufferSize);


            // create directory if not exists
            fileDir.mkdirs();
            file = new File(fileDir.toString(), localName);
            // A file whose size matches the reported length counts as complete and is returned
            // without saving its path again. A file of any other size is deleted first; if the
            // delete fails, the result is null and state stays 1.
            if (file.exists()) {
                if (file.length() ==  fileLength){
                    return file.toString();
                } else if (!file.delete()) {
                    return null;
                }
            }
            downloading = true;
            file.createNewFile();
            output = new FileOutputStream(file);
            long total = 0;
            int count;
            long lastReported = 0;
            while ((count = input.read(buffer, 0, bufferSize)) != -1) {
                total += count;
                // publishing the progress....
                long progress = (total / 1000000);
                // Without a content length (-1) no percentage can be given.
                if (fileLength > 0 && progress > lastReported)  {
                    // progress counts whole millions of bytes, so at most one percentage is
                    // published per million. For a 4,000,000-byte file, passing 1,000,000 bytes
                    // gives progress 1 and publishes 25.
                    publishProgress((int) ((float) total / fileLength * 100));
                    lastReported = progress;
                }
                output.write(buffer, 0, count);
                // Checked after each write, so a cancel stops the loop at the next chunk boundary.
                if (isCancelled()) {
                    output.flush();
                    output.close();
                    file = new File(fileDir.toString(), localName);
                    if (file.exists()) {
                        file.delete();
                    }
                    discard = true;
                    state = 8;
                    DownloadCacheManager.getInstance().notifyCallback(state);
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            discard = true;
            // A null file makes the method return null below instead of recording a path.
            file = null;
        } finally {
            // Runs on every exit, including the early returns inside the try, so the streams close
            // and the connection is released each time.
            if (input != null)
                input.close();
            if (output != null) {
                output.flush();
                output.close();
            }
            connection.disconnect();
            // Every discard ends with state 4, so the listener sees 4 even when the callback was
            // told 2 or 8. Only a file this download began writing is removed, so a failed request
            // leaves a file downloaded earlier.
            if (discard){
                File partial = new File(fileDir.toString(), localName);
                if (downloading && partial.exists()) {
                    partial.delete();
                }
                state = 4;
            }
        }

        if (file == null) {
            return null;
        }
        FileHelper.saveFilePath(context, fileName, file.toString());
        return file.toString();
    }

    /**
     * Takes the URL's file name with whitespace and literal %20 removed, so my song.mp3 becomes
     * mysong.mp3. A caller name containing tmp_audio is used instead, followed by the extension
     * FileHelper takes from that cleaned name.
     */
    private String getLocalFileName(String urlString, String fileName) {
        String name = FileHelper.getFileNameFromUrl(urlString).replaceAll("\\s+", "")
                .replaceAll("%20","");
        return fileName.contains("tmp_audio") ? fileName + FileHelper.getFileExtension(name) : name;
    }

    /**
     * Requires free space of twice the file size plus 100 MB, so a 50 MB file needs 200 MB. An
     * unknown length of -1 needs about 100 MB. The log rounds both figures down to whole MiB.
     */
    private boolean hasEnoughSpace(long fileSize){
        long freeSpace = Environment.getDataDirectory().getFreeSpace();
        Log.d(tag, "Free space " + freeSpace/1048576 + " MB, file size " + fileSize/1048576 +"MB");
        return freeSpace >= fileSize*2 + 100*1024*1024;
    }

    @Override
    protected Integer doInBackground(String... params) {
        // params[0] is the URL and params[1] is the caller's name for the file; onPostExecute
        // reports the state field, not this result.
        try {
            downloadFile(params[0], params[1]);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        listener.onFinished(state);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgress(values[0]);
    }

}
