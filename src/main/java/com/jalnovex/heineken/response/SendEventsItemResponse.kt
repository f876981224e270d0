/*
 * Outcome for one sent event: its id, numeric state and message.
 */
package com.jalnovex.heineken.response

data class SendEventsItemResponse(
    val id: Long,
    val state: Int,
    val message: String
)
