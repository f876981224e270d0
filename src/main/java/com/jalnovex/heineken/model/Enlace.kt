/*
 * Ties an Archivo to a position x, y and the size ancho by alto.
 */
package com.jalnovex.heineken.model

import java.io.Serializable

data class Enlace(
    val id: Int,
    val archivo: Archivo,
    val x: Int,
    val y: Int,
    val ancho: Int,
    val alto: Int
) : Serializable
