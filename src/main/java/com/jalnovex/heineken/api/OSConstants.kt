/*
 * Platform names for the sistema header; the interceptor sends Android's value.
 */
package com.jalnovex.heineken.api

enum class OSConstants constructor(val value: String) {
    iOS("ios"),
    Android("android")
}
