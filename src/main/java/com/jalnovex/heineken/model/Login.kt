/*
 * Holds a login response with id, code, message and token.
 */
package com.jalnovex.heineken.model

data class Login(
    val id: Int,
    val codigo: String,
    val msg: String,
    val token: String
)
