package com.jalnovex.heineken.utils

/**
 * Claves de las preferencias PREFS_MERCADO
 */
enum class MercadoSharedPreference constructor(val value: String) {
    LOGIN("login"),
    PASSWORD("password"),
    PASSWORD_IV("password_iv"),
    REMEMBER_USERNAME("remember_username"),
    SUPPORT_PHONE("support_phone")
}
