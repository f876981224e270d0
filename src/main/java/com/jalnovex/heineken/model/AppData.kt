/*
 * Holds an app record with id, name, version and a replaceable menu array.
 */
package com.jalnovex.heineken.model

data class AppData(
    val id: Int,
    val nombre: String,
    val version: String,
    var menu: Array<Menu>
)
