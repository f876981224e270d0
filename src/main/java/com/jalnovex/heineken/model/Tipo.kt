/*
 * Serializable pairing of a numeric id with a name.
 */
package com.jalnovex.heineken.model

import java.io.Serializable

data class Tipo(
    val id: Int,
    val nombre: String,
):Serializable
