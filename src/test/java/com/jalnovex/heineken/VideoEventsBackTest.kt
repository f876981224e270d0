/*
 * Drives the app through the test base class in four scenarios: a video opened from the menu is
 * fetched through the cache and shared, menu clicks are stored as JSON events and sent, and failed
 * uploads keep events while a good one deletes a batch. The last scenario checks that back leaves
 * a screen first, then asks twice before leaving the app.
 */
package com.jalnovex.heineken

import android.content.Intent
import android.os.Looper
import android.widget.Button
import com.jalnovex.heineken.activities.VideoActivity
import com.jalnovex.heineken.fragments.GridFragment
import com.jalnovex.heineken.fragments.SubmenuContentFragment
import com.jalnovex.heineken.manager.EventManager
import com.jalnovex.heineken.model.Menu
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class VideoEventsBackTest : AppTest() {
    @Test
    fun videoStreamsThroughTheCacheAndSharesItsLink() {
        val main = mainScreen()
        tap(main, "Anuncio")
        val video = build(VideoActivity::class.java, started(main, VideoActivity::class.java))
        val url = System.getProperty("api.url") + "images/appmercado/anuncio.mp4"
        // the player loads the file through the cache (decoding it needs the device's codecs)
        waitUntil { App.exoPlayerSimpleCache.getCachedBytes(url, 0, 1024) == 1024L }
        video.findViewById<Button>(R.id.shareButton).performClick()
        // Sharing starts a chooser, so the share intent is the one wrapped in its EXTRA_INTENT
        // extra, not the started intent itself.
        val chooser = shadowOf(video).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(url, chooser.getStringExtra(Intent.EXTRA_TEXT))
        // The event must carry section 13, archive 1 and a share count of 1; the two parts are
        // matched separately because the date between them varies.
        assertTrue(events().contains(""""section_id":13,"archive_id":1,"date":""") && events().contains(""""share":1"""))
    }

    @Test
    fun clicksAreStoredAndSentWhileTheAppIsInTheForeground() {
        val main = mainScreen()
        // Waits until the startup menu event has been sent and the store is empty, so the tap
        // below leaves exactly one stored event.
        waitUntil { sentEvents().contains(""""menu_id":1,"date":""") && EventManager.listAll().isEmpty() }
        tap(main, "Web")
        assertEquals(1, EventManager.listAll().size)
        // The regex fixes field order and values: a date of digits, dashes, spaces and colons, the
        // path Portfolio/Web and share 0 for a plain click.
        assertTrue(EventManager.listAll()[0].event.matches(Regex("""\{"menu_id":1,"section_id":14,"archive_id":11,"date":"[-0-9 :]+","path_of_tree":"Portfolio/Web","share":0}""")))
    }

    @Test
    fun sentEventsAreDeletedAndKeptOnAGatewayErrorOrAFailedCall() {
        val menu = Menu(1, "Portfolio", "Portfolio", 1, true, null, tipo = 2, secciones = arrayOf())
        // Twelve events, so the final send can show a batch of ten leaving two behind.
        repeat(12) { EventManager.saveMenuClickEvent(menu) }
        answer = { if (it.path!!.endsWith("analytics")) json("", 503) else null }
        // The first round gets a 503 from the analytics path and the second a connection dropped
        // at start; neither may delete anything, hence 12 afterwards.
        runBlocking { EventManager.checkEvents() }
        answer = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        runBlocking { EventManager.checkEvents() }
        assertEquals(12, EventManager.listAll().size)
        answer = { null }
        runBlocking { EventManager.checkEvents() }
        // The third round succeeds: the last analytics body holds ten menu_id entries, and only
        // those ten are deleted, leaving 2.
        assertEquals(10, Regex("menu_id").findAll(requested("/ws/api/mercado/analytics").last().body.readUtf8()).count())
        assertEquals(2, EventManager.listAll().size)
    }

    @Test
    fun backReturnsOneScreenThenAsksAgainBeforeLeaving() {
        val main = mainScreen()
        tap(main, "Tarifas")
        main.onBackPressed()
        // Idling the main looper lets the fragment change from the first back run before the grid
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.menu_content) is GridFragment)
        assertEquals(0, ShadowToast.shownToastCount())

        main.onBackPressed()
        assertEquals("Pulsa atrás otra vez para salir", ShadowToast.getTextOfLatestToast())
        // The test expects a press 600 ms later to warn again (a second toast) rather than leave.
        Thread.sleep(600)
        main.onBackPressed()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(shadowOf(main).isTaskMovedToBack)
        // An immediate second press moves the task to the back instead of finishing the activity.
        main.onBackPressed()
        assertTrue(shadowOf(main).isTaskMovedToBack)
    }
}
