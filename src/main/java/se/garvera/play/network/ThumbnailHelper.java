/*
 * Builds a sized thumbnail image URL from a URL that returns JSON. getThumbnailUrl fetches the
 * body with fetchText, and parseThumbnailUrl reads thumbnail_url and cuts it at its last
 * underscore. The width suffix from getSizeSuffix is then appended. The width comes from the
 * IMAGE_WIDTH preference, read once in the constructor, with AppConstants.DEFAULT_IMAGE_WIDTH as
 * the fallback. Failures while fetching or parsing end in a null result.
 */
package se.garvera.play.network;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

import se.garvera.play.config.AppConstants;
import se.garvera.play.util2.PreferenceHelper;

public class ThumbnailHelper {
    private final int vimeoType = 1;
    private final int youtubeType = 2;
    private final String vimeoHost = "vimeocdn";
    private final String youtubeHost = "youtube.com";
    private final String thumbnailSuffix = "_300.jpg";
    private final String tag = this.getClass().getSimpleName();
    private int imageWidth = AppConstants.DEFAULT_IMAGE_WIDTH;
    static String cachedUrl;

    public ThumbnailHelper(Context context){
        imageWidth = PreferenceHelper.getIntFromPreference(context, "IMAGE_WIDTH", AppConstants.DEFAULT_IMAGE_WIDTH);
    }

    /**
     * The \\A delimiter makes Scanner return the whole stream as one token. An IOException gives
     * an empty string, while an empty body makes next throw NoSuchElementException to the caller.
     */
    public static String fetchText(String urlStr) {
        URL url = null;
        try {
            url = new URL(urlStr);
            InputStream in = url.openStream();
            Scanner s = new Scanner(in,"UTF-8").useDelimiter("\\A");
            String value = s.next();
            // Closing the scanner closes the stream it reads.
            s.close();
            Log.d("dev", value);
            return value;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Sends a GET with a browser-style User-Agent and joins the response lines without their line
     * breaks; an error status makes getInputStream throw.
     */
    private String httpGet(String url) throws Exception {

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("GET");
        //add request header
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        int responseCode = con.getResponseCode();
        Log.d(tag, "\nSending 'GET' request to URL : " + url);
        Log.d(tag, "Response Code : " + responseCode);

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        return response.toString();

    }
    /**
     * Any type other than 1 is checked against the YouTube host.
     */
    private boolean isValidUrl (String url, int type){
        return type == vimeoType ? (isNotEmpty(url) && url.contains(vimeoHost)):
                (isNotEmpty(url) && url.contains(youtubeHost));
    }

    private boolean isNotEmpty(String url){
        return !url.isEmpty();
    }

    /**
     * With imageWidth 640, this yields _640.jpg.
     */
    public String getSizeSuffix(){
        return "_" + Integer.toString(imageWidth) + ".jpg";
    }
    public String getThumbnailUrl(String url)
    {
        String thumbnailUrl = null;
        if(!isNotEmpty(url)){
            return null;
        }
        try {

            String response = fetchText(url);
            String rawUrl = parseThumbnailUrl(response);
            // An empty response or missing field gives null, not just the suffix.
            if (rawUrl.isEmpty()) {
                return null;
            }
            // For example, a raw URL ending in abc with width 300 becomes abc_300.jpg.
            thumbnailUrl = rawUrl + getSizeSuffix();
            Log.d(tag, "Vimeo url " + thumbnailUrl);
            return thumbnailUrl;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    protected String parseThumbnailUrl (String json){
        String thumbnailUrl = "";
        if (json.isEmpty()){
            return thumbnailUrl;
        }

        try {
            JSONObject obj = new JSONObject(json);
            // A missing thumbnail_url makes getString throw, which leaves the empty string as the
            // result.
            thumbnailUrl = obj.getString("thumbnail_url");
            if (!thumbnailUrl.isEmpty() ){
                // Drops everything from the last underscore, so a value ending in abc_640x360.jpg
                // ends in abc. With no underscore, lastIndexOf gives -1 and substring throws, and
                // getThumbnailUrl's catch turns that into null.
                int index = thumbnailUrl.lastIndexOf('_');
                thumbnailUrl = thumbnailUrl.substring(0, index);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return thumbnailUrl;
    }
}
