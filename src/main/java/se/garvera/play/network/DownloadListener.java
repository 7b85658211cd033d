/*
 * Callback through which MediaDownloader reports progress percentages and a final state code.
 */
package se.garvera.play.network;

public interface DownloadListener {
    void onFinished(Integer result);
    void onProgress(Integer progress);
}
