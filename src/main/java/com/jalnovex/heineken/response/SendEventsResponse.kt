/*
 * Reply to a send call: overall flags, two message fields, per-item outcomes.
 */
package com.jalnovex.heineken.response

data class SendEventsResponse(
    val result: Boolean,
    val state: Boolean,
    val msg: String,
    val message: String,
    val items: List<SendEventsItemResponse>
)
