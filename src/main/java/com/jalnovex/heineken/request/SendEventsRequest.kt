/*
 * Request body carrying the list of events to send in one call.
 */
package com.jalnovex.heineken.request

import com.jalnovex.heineken.model.Event

data class SendEventsRequest(
    val items: List<Event>
)
