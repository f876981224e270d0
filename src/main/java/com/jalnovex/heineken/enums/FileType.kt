/*
 * File kinds by numeric id, each with a base download URL and directory name. getById scans
 * linearly and returns null for ids not listed, e.g. 4 gives PDF, 2 gives null. URL has empty url
 * and dir.
 */
package com.jalnovex.heineken.enums

import com.jalnovex.heineken.api.ApiService

enum class FileType constructor(val id: Int, val url: String, val dir: String) {
    ICON(100, ApiService.Factory.ICONOS_AND_LOGOS_URL, "icon"),
    IMAGE(1, ApiService.Factory.IMAGES_AND_PDFS_URL, "img"),
    VIDEO(3, ApiService.Factory.IMAGES_AND_PDFS_URL, "video"),
    PDF(4, ApiService.Factory.IMAGES_AND_PDFS_URL, "pdf"),
    URL(6, "", "");

    companion object {
        fun getById(id: Int): FileType? {
            for (e in values()) {
                if (e.id == id) return e
            }
            return null
        }
    }
}
