/*
 * Room entity that keeps an event as a JSON string and parses it back into the model Event with
 * Gson.
 */
package com.jalnovex.heineken.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import java.io.Serializable

@Entity(
    tableName = Event.TABLE_NAME
)
data class Event(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val event: String
):Serializable {
    companion object {
        const val TABLE_NAME = "event"
    }

    /**
     * A new Gson is built on each call, and malformed JSON makes fromJson throw.
     */
    fun toDTO(): com.jalnovex.heineken.model.Event {
        val gson = Gson()
        return gson.fromJson(event,com.jalnovex.heineken.model.Event::class.java)
    }

}
