package com.jalnovex.heineken.utils

import android.content.Context
import android.net.ConnectivityManager
import com.jalnovex.heineken.App

object NetworkUtils {
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
