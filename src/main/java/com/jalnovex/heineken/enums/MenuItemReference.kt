/*
 * Two menu item references with their string values, tubar and exit.
 */
package com.jalnovex.heineken.enums

enum class MenuItemReference constructor(val value: String) {
    TUBAR("tubar"),
    EXIT("exit")
}
