/*
 * Sets up process-wide services when the app starts and keeps LanguageManager's language code
 * current. MultiDex is installed in attachBaseContext, before onCreate runs. onCreate then
 * registers for process lifecycle events, starts Firebase with Crashlytics collection on, starts
 * Koin, configures Parse, and only then starts background work. That order matters because the
 * background step asks Parse for the cached user, which needs Parse initialized. The language code
 * is seeded from the default locale and refreshed on every configuration change.
 */
package se.garvera.play

import androidx.multidex.MultiDex
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.parse.Parse
import com.parse.ParseACL
import com.parse.ParseUser
import java.util.Locale
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import se.garvera.play.config.DownloadCacheManager
import se.garvera.play.di.apiModule
import se.garvera.play.di.networkModule
import se.garvera.play.di.viewModelModule
import se.garvera.play.network.PartnerRefresher
import se.garvera.play.util2.FavoritesSync
import se.garvera.play.util2.LanguageManager
import se.garvera.play.util2.PlayConfig
import se.garvera.play.util2.UserHelper

class MyApplication : Application(), LifecycleObserver {

        override fun attachBaseContext(base: Context) {
                super.attachBaseContext(base)
        
                MultiDex.install(this)
        }

        private fun configureParse() {
                // The application ID, client key and server URL all come from PlayConfig;
                // enableLocalDataStore lets Parse keep objects on the device.
                Parse.initialize(
                        Parse.Configuration.Builder(this)
                                .applicationId(PlayConfig.applicationId)
                                .clientKey(PlayConfig.clientKey)
                                .server(PlayConfig.parseUrl)
                                .enableLocalDataStore()
                                .build()
                        )
                // Every new Parse object gets an empty ACL, and the true flag adds read and write
                // access for the user logged in when it is saved, so objects are private to their
                // creator by default.
                ParseACL.setDefaultACL(ParseACL(), true)
        }

        private fun startBackgroundServices() {
                // With no cached Parse user none of this work starts; for a logged-in user the
                // download cache is initialized on every launch.
                if (ParseUser.getCurrentUser() != null) {
                        DownloadCacheManager.getInstance().init(applicationContext)

                        // Favorites are loaded from preferences before the background sync starts,
                        // and partner data is refreshed on a separate thread so onCreate is not
                        // blocked.
                        if (UserHelper.needsUpgrade()) {
                                FavoritesSync.loadFavoritesFromPrefs(this)
                                FavoritesSync.syncFavoritesInBackground(applicationContext)
                                Thread(PartnerRefresher(applicationContext)).start()
                        }
                }
        }

        private fun initKoin() {
                startKoin {
                        androidContext(this@MyApplication)
                        modules(listOf(networkModule, apiModule, viewModelModule))
                }
        }

        @Synchronized
        fun getFirebaseAnalytics(): FirebaseAnalytics = Firebase.analytics

        /**
         * Runs through the observer added in onCreate when the process as a whole reaches started,
         * meaning its first activity becomes visible; it only logs.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onEnteredForeground() {
                Log.d("Main", "Application did enter foreground")
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
                super.onConfigurationChanged(newConfig)
                // Update language when configuration changes
                LanguageManager.languageCode = newConfig.locale.language
        }

        override fun onCreate() {
                super.onCreate()
                ProcessLifecycleOwner.get().lifecycle.addObserver(this)

                // Initializes Firebase Application
                FirebaseApp.initializeApp(applicationContext)
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

                // Initializes koin for dependency injection
                initKoin()

                // Initializes Parse client
                configureParse()

                // Handle background services
                startBackgroundServices()

                LanguageManager.languageCode = Locale.getDefault().language
        }

        override fun onTerminate() {
                // Android calls onTerminate only in emulated processes, so on devices Koin stays
                // started until the process is killed.
                stopKoin()
                super.onTerminate()
        }

        companion object{
                const val DEFAULT_RATIO = 0.05
                const val MAX_RETRIES = 20

        }

}
