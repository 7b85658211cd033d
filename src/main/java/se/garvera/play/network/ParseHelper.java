/*
 * Keeps the user's related partner cached from Parse. syncPartner checks whether the partner image
 * saved earlier still exists and, if not, fetchPartner loads the Partner object, subscribes to its
 * topic, stores its text fields in preferences and saves two images through downloadImage.
 * downloadImage stores each image path in preferences under the file name itself as the key. That
 * key matches the one syncPartner reads when the object id equals the partner id. The Parse get
 * and getData calls block, so these methods belong off the main thread.
 */
package se.garvera.play.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import se.garvera.play.model.Partner;
import se.garvera.play.util2.PreferenceHelper;
import se.garvera.play.util2.UserHelper;
import se.garvera.play.util2.Utils;

public class ParseHelper {
	private static final String tag = "ParseHelper";
    public static void syncPartner(Context context){
        String id = UserHelper.INSTANCE.getRelatedPartnerId();
        if (id == null) return;
        // The stored path is checked on disk, so a file removed after saving triggers a refetch.
        String path = PreferenceHelper.getStringFromPreference(context, id + "partner.png");
        if ((!Utils.fileExists(path))) {
            fetchPartner(id, context);
        } else {
            Log.d(tag, "Get image directly from local path " + path + "-" + id + "-partner.png");
        }


    }

    public static void fetchPartner(String partnerId, Context context){
    	
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Partner");
		Log.d(tag, "Get partner " + partnerId + " from Parse");
		try {
			 // get throws ParseException when no object has this id, and that exception is only
			 // logged. The steps after it run in order, so a failure partway through keeps the
			 // values already saved.
			 ParseObject obj = query.get(partnerId);
			 if (obj != null) {
				 obj.pinInBackground();
                 UserHelper.INSTANCE.subscribeToPartnerTopic(new Partner(obj));
				 PreferenceHelper.saveInPreference(context, "text", obj.getString("text"));
				 downloadImage(context, obj, "infoImage", obj.getObjectId()
						 + "partner.png");
				 downloadImage(context, obj, "navbarImage", obj.getObjectId()
						 + "navbar.png");
				 PreferenceHelper.saveInPreference(context, "navbarTitle", obj.getString("navbarTitle"));
                 return;
			 }
		} catch (ParseException e) {
			Log.d(tag, "getPartnerFromParse" + e.getMessage());
		} catch (Exception ep) {
			Log.d(tag, "Exception" + ep.getMessage());
		}   
    }
    
    
    
    public static void downloadImage(Context context, ParseObject obj, String imageField, String fileName){
    	ParseFile file = (ParseFile) obj.get(imageField);
	    if (file == null) {
	    	Log.d(tag, "get parse file return null");
	    	return;
	    }
	    byte[] data = null;
	    try {
	    	data = file.getData();
	    	if (data != null) {
	    		Bitmap renderedBitmap = Utils.decodeBitmap(data);
	            // Only a decodable image is saved; null data or a failed decode leaves the
	            // preference unchanged.
	            if (renderedBitmap != null) {
	                String filePath = Utils.saveBitmap(context, renderedBitmap, fileName);
	                PreferenceHelper.saveInPreference(context, fileName, filePath);
	                Log.d(tag, "Downloaded " + fileName + " , save to " + filePath);
	            }
	    	}
	    	
	    } catch (ParseException e) {
	    	Log.d(tag, " get parse file " + e.getMessage());
	    } catch (Exception ep) {
	    	Log.d(tag, "Exception in getting parse file: " + ep.getMessage());
	    }
    }
    
}
