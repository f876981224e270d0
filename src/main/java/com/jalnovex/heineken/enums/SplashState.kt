/*
 * Splash screen outcomes by id: show login, show conditions, or continue.
 */
package com.jalnovex.heineken.enums

enum class SplashState constructor(val id: Int) {
    SHOW_LOGIN(0),
    SHOW_CONDITIONS(1),
    CONTINUE(2)
}
