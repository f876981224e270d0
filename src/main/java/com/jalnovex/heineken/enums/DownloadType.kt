/*
 * Download timing modes by numeric id; getById returns null for unknown ids, e.g. 2 gives
 * BACKGROUND, 5 gives null.
 */
package com.jalnovex.heineken.enums

enum class DownloadType constructor(val id: Int) {
    IMMEDIATELY(1),
    BACKGROUND(2),
    ON_DEMAND(3);

    companion object {
        fun getById(id: Int): DownloadType? {
            for (e in values()) {
                if (e.id == id) return e
            }
            return null
        }
    }
}
