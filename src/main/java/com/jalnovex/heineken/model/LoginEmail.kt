/*
 * Holds an email login response with code, message and optional update link.
 */
package com.jalnovex.heineken.model

data class LoginEmail(
    val codigo: String,
    val msg: String,
    val update_link: String?
)
