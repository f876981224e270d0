/*
 * Declares an empty ExoPlayerCacheUtil class with no members or behaviour.
 */
package com.jalnovex.heineken.utils

class ExoPlayerCacheUtil
