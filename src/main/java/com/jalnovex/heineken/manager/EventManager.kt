/*
 * Records user clicks on menus, sections and archives as rows in a local event store, and uploads
 * them in batches. Each save method stamps an Event with the current time, converts it to the
 * stored entity form, inserts it and logs the whole queue. checkEvents takes the first ten rows
 * from the repository and posts them on the IO dispatcher. It deletes those rows unless the call
 * threw or returned a code in SENDING_EVENTS_RESPONSE_ERROR_LIST. Otherwise the rows stay queued
 * for a later call.
 */
package com.jalnovex.heineken.manager

import android.annotation.SuppressLint
import android.util.Log
import com.jalnovex.heineken.api.ApiService
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.model.Event
import com.jalnovex.heineken.model.Menu
import com.jalnovex.heineken.model.Seccion
import com.jalnovex.heineken.model.SeccionDetalle
import com.jalnovex.heineken.request.SendEventsRequest
import com.jalnovex.heineken.room.AppDatabase
import com.jalnovex.heineken.room.entity.Event as EventDAO
import com.jalnovex.heineken.room.repository.EventRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("StaticFieldLeak")
object EventManager
{
    //<editor-fold desc="Events">
    private const val MENU_CLICK_EVENT_TAG = "MENU_CLICK"
    private const val SECTION_CLICK_EVENT_TAG = "SECTION_CLICK"
    private const val ARCHIVE_CLICK_EVENT_TAG = "ARCHIVE_CLICK"
    //</editor-fold>

    private const val CHECKING_EVENTS_TO_SEND_TAG = "CHECKING_EVENTS"
    const val CHECKING_EVENTS_TO_SEND_FREQUENCY: Long = 60000

    private const val DELETING_EVENTS_TAG = "DELETING_EVENTS"
    const val SENDING_EVENT_TAG = "SENDING_EVENT"

    // Response codes on which the events are kept to be sent again later
    private val SENDING_EVENTS_RESPONSE_ERROR_LIST = listOf(502, 503, 504)

    // Batch size for listFirstItems, so each checkEvents call uploads at most ten rows.
    private const val LIST_EVENTS_PAGE_SIZE = 10L
    // The database is fetched on first use, not when the object is initialized.
    private val appDB: AppDatabase by lazy { AppDatabase.getInstance() }

    private val eventRepository: EventRepository by lazy {
        EventRepository.getInstance(appDB.eventDao())
    }

    private fun getCurrentDateTimeString(): String {
        // A fresh formatter is made on every call, so no SimpleDateFormat instance is shared
        // across threads. It uses the device's default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return sdf.format(Date())
    }

    fun listAll(): List<EventDAO> {
        return eventRepository.listAll()
    }

    fun listFirstItems(): List<EventDAO> {
        return eventRepository.listFirstItems(LIST_EVENTS_PAGE_SIZE)
    }

    fun logEventsToSend() {
        val events = listAll()
        // Logs every queued row, not only the next batch.
        Log.i(CHECKING_EVENTS_TO_SEND_TAG, "${Date()} - Events: ${events.size}\n${events.map { "$it\n" }}")
    }

    fun saveMenuClickEvent(menu: Menu) {
        Log.i(MENU_CLICK_EVENT_TAG, menu.toString())
        eventRepository.insert(Event(menu_id = menu.id, date = getCurrentDateTimeString(), path_of_tree = menu.nombre).toDAO())
        logEventsToSend()
    }

    fun saveSectionClickEvent(section: Seccion) {
        Log.i(SECTION_CLICK_EVENT_TAG, section.toString())
        eventRepository.insert(Event(menu_id = section.menu_id, section_id = section.id, date = getCurrentDateTimeString(), path_of_tree = section.path_of_tree).toDAO())
        logEventsToSend()
    }

    fun saveArchiveClickEvent(menu: Menu? = null, parentSection: Seccion? = null, sectionDetail: SeccionDetalle, share: Int = 0, archive: Archivo? = null) {
        Log.i(ARCHIVE_CLICK_EVENT_TAG, sectionDetail.archivo.toString())
        // Sources are tried in order: menu, then parentSection, then sectionDetail. Example: if
        // menu is given, section_id is null even when parentSection is passed. Without menu,
        // section_id comes from parentSection.id or else sectionDetail.section_id.
        eventRepository.insert(Event(
            menu_id = menu?.id ?: parentSection?.menu_id ?: sectionDetail.menu_id,
            section_id = if (menu != null) null else parentSection?.id ?: sectionDetail.section_id,
            archive_id = archive?.id ?: sectionDetail.archivo.id,
            date = getCurrentDateTimeString(),
            share = share,
            path_of_tree = menu?.path_of_tree ?: parentSection?.path_of_tree ?: sectionDetail.path_of_tree
        ).toDAO())
        logEventsToSend()
    }

    fun saveAnalyticsSectionEvents(section: Seccion) {
        // A section with children is logged as a section click. A leaf section logs an archive
        // click for its first detail only. A section with neither logs nothing.
        if (section.children.isNotEmpty())
            saveSectionClickEvent(section)
        else if (section.detalle?.isNotEmpty() == true) {
            saveArchiveClickEvent(sectionDetail = section.detalle!![0])
        }
    }

    fun deleteSentEvents(events: List<EventDAO>) {
        // Deletes by id, so rows inserted after the batch was read remain queued.
        eventRepository.deleteWhereIdsIn(events.map { it.id })
        logEventsToSend()
    }




    suspend fun checkEvents() {
        logEventsToSend()
        val events = listFirstItems()
        if (events.isEmpty())
            return

        val sendingEventsResponse = withContext(Dispatchers.IO) {
            try {
                Log.i(SENDING_EVENT_TAG, "Events: $events")
                ApiService.create().postAnalytics(SendEventsRequest(items = events.map { it.toDTO() }))
            } catch(e: Exception) {
                // Any exception becomes a null response, which keeps the batch for retry.
                null
            }
        }

        // A null response or a 502/503/504 code keeps the rows. Any other code, including other
        // errors, falls through to deletion.
        if (sendingEventsResponse == null || sendingEventsResponse.code() in SENDING_EVENTS_RESPONSE_ERROR_LIST)
            return

        Log.i(DELETING_EVENTS_TAG, "Events: $events")
        deleteSentEvents(events = events)
    }

}
