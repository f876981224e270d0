/*
 * Menu item kinds by id; notSelectables builds a new list on each read holding only 7.
 */
package com.jalnovex.heineken.enums

enum class MenuItemType constructor(val id: Int) {
    GALERIA(2),
    BOTON(7);

    companion object {
        val notSelectables
            get() = listOf(BOTON.id)
    }
}
