/*
 * Stateless helpers that check whether the active network is connected and return the context's
 * package name.
 */
package live.copilot.client.helper

import android.content.Context
import android.net.ConnectivityManager

object Utils {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        // Offline is assumed: a service that isn't a ConnectivityManager, or no active network
        // info, yields false.
        return when (connectivityManager) {
            is ConnectivityManager -> {
                connectivityManager.activeNetworkInfo?.isConnected ?: false
            }
            else -> false
        }
    }

    fun getPackageName(mContext: Context): String {
        return mContext.packageName;

    }

}
