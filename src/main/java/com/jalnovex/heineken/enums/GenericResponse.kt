/*
 * Three-way outcome of an operation: success, error, or no network.
 */
package com.jalnovex.heineken.enums

enum class GenericResponse {
    SUCCESS,
    ERROR,
    NETWORK_NOT_AVAILABLE
}
