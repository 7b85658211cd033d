package se.garvera.play.util2;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;

import se.garvera.play.config.Partner;
import se.kh.play.BuildConfig;
import se.kh.play.R;

/**
 * Settings of this build (flavor khplay). The Parse values come from BuildConfig, whose defaults
 * point at this machine.
 */
public class PlayConfig {

    public enum PriceTier { free, premium, partnerOnly }

    /**
     * Policy for anonymous play: forbidPlay blocks it once the 7-day trial has run out.
     */
    public enum PlayAccess { forbidPlay }

    public static final String applicationId = BuildConfig.PARSE_APPLICATION_ID;
    public static final String clientKey = BuildConfig.PARSE_CLIENT_KEY;
    public static final String parseUrl = BuildConfig.PARSE_SERVER_URL;

    /**
     * Premium tier: content past its free window needs a premium or partner account.
     */
    public static final PriceTier playAccess = PriceTier.premium;

    private static final String ADDRESS = "Concert Hall, Main Street 1";

    public static PriceTier getTier() {
        return playAccess;
    }

    public static PriceTier getPlayAccess() {
        return playAccess;
    }

    /**
     * Release build: anonymous play is forbidden after the trial.
     */
    public static PlayAccess isDebug() {
        return PlayAccess.forbidPlay;
    }

    public static boolean isKhplayFlavor() {
        return Partner.KHPLAY.code.equals(BuildConfig.FLAVOR);
    }

    /**
     * The khplay concert list shows concerts already available, so its calendar keeps the ones
     * that start after now.
     */
    public static boolean requiresFutureDate() {
        return isKhplayFlavor();
    }

    public static String getAddress() {
        return ADDRESS;
    }

    /**
     * Drawable ids of the slides, from the welcome_images array (same order as the titles).
     */
    public static int[] getSlideImages(Context context) {
        TypedArray images = context.getResources().obtainTypedArray(R.array.welcome_images);
        int[] ids = new int[images.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = images.getResourceId(i, 0);
        }
        images.recycle();
        return ids;
    }

    public static String[] getWelcomeTitles(Context context) {
        return context.getResources().getStringArray(R.array.welcome_titles);
    }

    public static String[] getWelcomeTexts(Context context) {
        return context.getResources().getStringArray(R.array.welcome_texts);
    }

    public static String[] getTabNames(Activity activity) {
        return activity.getResources().getStringArray(R.array.info_tab_names);
    }

    /**
     * Same count and order as getTabNames (array info_tab_names).
     */
    public static String[] getEndpoints() {
        return new String[]{
                UrlLinks.getConcertsUrl(),
                UrlLinks.getHomeUrl(),
                UrlLinks.getNewsletterUrl(),
                UrlLinks.getFacebookUrl(),
                UrlLinks.getInstagramUrl(),
                UrlLinks.getYoutubeUrl()
        };
    }

    public static String getInfoText(Context context) {
        return context.getString(R.string.info_text);
    }

    /**
     * Rows in the order of SettingsFragment's index fields: profile, video quality, feedback,
     * rate, intro, privacy, e-mail.
     */
    public static String[] getSettingsMenu(Context context, String flavor) {
        return context.getResources().getStringArray(R.array.settings_menu);
    }

    public static String getFlavorName(Context context) {
        return context.getString(R.string.app_name);
    }
}
