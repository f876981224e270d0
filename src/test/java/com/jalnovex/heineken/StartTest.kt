/*
 * Checks the first screen after start: the splash comes up with the player cache already created,
 * shows the version and support phone texts, shows the email and debug rows and hides the
 * conditions row.
 */
package com.jalnovex.heineken

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun startShowsLoginForm() {
        val splash = splash()
        assertNotNull(App.exoPlayerSimpleCache)
        assertEquals("Versión 2.09 (3)", splash.findViewById<TextView>(R.id.textViewVersion).text.toString())
        assertEquals("900 100 200", splash.findViewById<TextView>(R.id.textViewSupportPhone).text.toString())
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.linearEmail).visibility)
        assertEquals(View.GONE, splash.findViewById<View>(R.id.linearCondiciones).visibility)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.textViewDebug).visibility)
    }
}
