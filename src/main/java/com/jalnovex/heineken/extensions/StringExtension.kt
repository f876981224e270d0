/*
 * Makes a URL string carry spaces as %20, leaving other characters unchanged.
 */
package com.jalnovex.heineken.extensions

fun String.sanitizeUrl() = replace(" ", "%20")
