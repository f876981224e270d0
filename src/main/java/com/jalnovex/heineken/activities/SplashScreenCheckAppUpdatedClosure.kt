package com.jalnovex.heineken.activities

import android.content.Intent
import android.net.Uri

class SplashScreenCheckAppUpdatedClosure(private val updateLink: String, private val screen: SplashScreen) :
    () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setData(Uri.parse(updateLink))
        screen.startActivity(intent)
    }
}
