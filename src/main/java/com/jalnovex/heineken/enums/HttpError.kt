/*
 * Named HTTP status codes; holds only 505, HTTP Version Not Supported.
 */
package com.jalnovex.heineken.enums

enum class HttpError constructor(val value: Int) {
    HTTP_VERSION_NOT_SUPPORTED(505)
}
