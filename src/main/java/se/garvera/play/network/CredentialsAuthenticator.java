package se.garvera.play.network;

import android.content.Context;
import android.net.Uri;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import se.garvera.play.config.DownloadCacheManager;
import se.garvera.play.util2.CredentialStore;
import se.kh.play.BuildConfig;

/**
 * Answers an HTTP authentication challenge of the app's media host (the host of the Parse server
 * setting) with the user name and password the user logged in with. Other hosts get no
 * credentials.
 */
class CredentialsAuthenticator extends Authenticator {

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        Context context = DownloadCacheManager.getInstance().getContext();
        String mediaHost = Uri.parse(BuildConfig.PARSE_SERVER_URL).getHost();
        if (context == null || mediaHost == null || !mediaHost.equalsIgnoreCase(getRequestingHost())) return null;

        CredentialStore store = new CredentialStore(context);
        String userName = store.getUserName();
        if (userName.isEmpty()) return null;
        return new PasswordAuthentication(userName, store.getPassword().toCharArray());
    }
}
