/*
 * Holds a code response with message, legal text and an optional update link.
 */
package com.jalnovex.heineken.model

data class Codigo(
    val codigo: String,
    val msg: String,
    val legal: String,
    val update_link: String?
)
