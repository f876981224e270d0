/*
 * Records a menu event with optional section, archive and share ids, kept as JSON for storage.
 */
package com.jalnovex.heineken.model

import com.google.gson.Gson

data class Event(
    val menu_id: Int,
    val section_id: Int? = null,
    val archive_id: Int? = null,
    val date: String,
    val path_of_tree: String,
    val share: Int? = null
) {
    /**
     * Serializes the whole event with Gson, which by default leaves out null fields, into the Room
     * entity.
     */
    fun toDAO(): com.jalnovex.heineken.room.entity.Event {
        return com.jalnovex.heineken.room.entity.Event(
            event = Gson().toJson(this)
        )
    }
}
