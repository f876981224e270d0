/*
 * Models a section that can nest child sections and hold detail items, ordered by its orden value.
 */
package com.jalnovex.heineken.model

import java.io.Serializable

data class Seccion(
    val id: Int,
    val menu_id: Int,
    val nombre: String,
    val path_of_tree: String,
    val orden: Int,
    val allow_download: Boolean,
    val imagen: Archivo,
    var children: Array<Seccion>  = arrayOf(),
    val detalle: Array<SeccionDetalle>?
):Serializable,Comparable<Seccion>{
    /**
     * Subtraction sets the sign: orden 2 against 5 gives -3, so the lower orden sorts first.
     */
    override fun compareTo(other: Seccion) = (this.orden - other.orden)
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var position = 0
    var level = 1
}
