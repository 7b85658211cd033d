/*
 * Tracks device connectivity for a lifecycle owner and publishes it as LiveData. While the owner
 * is resumed, a ConnectivityManager callback rechecks NetworkUtil on each network gain or loss and
 * posts the result to connectionState. On pause the callback is unregistered and cleared.
 * checkNetwork sets connectionState once on the main thread. The companion's hasInternetConnection
 * probes a real endpoint to tell actual internet access apart from a bare network link.
 */
package se.garvera.play.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetworkMonitor(private val context: Context): LifecycleObserver  {

    private val tag = NetworkMonitor::class.java.simpleName
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Starts as true, so observers see a connected state until the first check or callback reports
     * otherwise.
     */
    val connectionState = MutableLiveData(true)
    val internetState = MutableLiveData<Boolean>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun checkNetwork() {
        // LiveData.value may only be set on the main thread, hence the Main dispatcher. A fresh
        // scope is created on every call.
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            connectionState.value = NetworkUtil.isNetworkAvailable(context)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun startNetworkCallback() {
        Log.d(tag, "Start network callback")
        val builder = NetworkRequest.Builder()
        // These methods run on a ConnectivityManager thread, so postValue is used. Each event
        // rechecks overall availability, because losing one network can leave another still
        // connected.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)

                if (NetworkUtil.isNetworkAvailable(context)) {
                    Log.d(tag, "Network is available")
                    connectionState.postValue(true)
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)

                if (!NetworkUtil.isNetworkAvailable(context)) {
                    Log.d(tag, "Network is lost")
                    connectionState.postValue(false)
                }
            }
        }
        // Stored so that ON_PAUSE can unregister this same instance.
        networkCallback = callback
        connectivityManager.registerNetworkCallback(builder.build(), callback)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun stopNetworkCallback() {
        Log.d(tag, "Stop network callback")
        try {
            // With no callback stored, a fresh, never-registered callback is passed instead.
            // unregisterNetworkCallback then throws IllegalArgumentException, which the catch
            // below logs.
            connectivityManager.unregisterNetworkCallback(networkCallback ?: ConnectivityManager.NetworkCallback())
            networkCallback = null
        } catch (e: Exception) {
            Log.d(tag, e.message?: "")
        }
    }

    companion object {

        // The endpoint answers 204 with an empty body only when the internet is actually reachable
        @JvmStatic
        fun hasInternetConnection(): Boolean {
            // Performs blocking I/O, so call it off the main thread. The 3500 ms timeout bounds
            // only connecting, not reading the response.
            return try {
                val urlConnection = URL("https://clients3.google.com/generate_204").openConnection() as HttpURLConnection
                urlConnection.setRequestProperty("User-Agent", "Android")
                urlConnection.setRequestProperty("Connection", "close")
                urlConnection.connectTimeout = 3500
                urlConnection.connect()
                return urlConnection.responseCode == HttpURLConnection.HTTP_NO_CONTENT && urlConnection.contentLength == 0
            } catch (e: IOException) {
                Log.e("Exception", "Error checking internet connection", e)
                false
            }
        }
    }
}
