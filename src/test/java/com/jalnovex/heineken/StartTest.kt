package com.jalnovex.heineken

import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.jalnovex.heineken.activities.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun device() {
        Settings.Secure.putString(App.appContext.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
    }

    @Test
    fun startShowsLoginForm() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        assertEquals("Versión 2.09 (3)", splash.findViewById<TextView>(R.id.textViewVersion).text.toString())
        assertEquals("900 100 200", splash.findViewById<TextView>(R.id.textViewSupportPhone).text.toString())
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.linearEmail).visibility)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.linearCondiciones).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.textViewDebug).visibility)
    }
}
