/*
 * Reverse-geocodes a location to its country name with the platform Geocoder. It asks for a single
 * address and falls back to an empty string whenever no name can be found.
 */
package se.garvera.play.util2;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CountryLookup {

    public static String getCountryName(Context context, Location location) {
        String countryName = "";
        // A null location returns "" without calling the geocoder.
        if (location == null) return countryName ;

        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            // An empty result list leaves ""; the first address's country name may itself be null,
            // and that null is returned.
            if (addresses.size() > 0) {
                countryName = addresses.get(0).getCountryName();
            }
        } catch (IOException ex) {
            // Geocoder I/O failures, and any other exception below, are only logged to
            // Crashlytics, and the method returns whatever countryName held at that point.
            FirebaseCrashlytics.getInstance().log("LocationUtil: IOException " + ex.getLocalizedMessage());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("LocationUtil: " + e.getLocalizedMessage());
        }

        return countryName;
    }
}
