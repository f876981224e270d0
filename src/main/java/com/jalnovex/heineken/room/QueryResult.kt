package com.jalnovex.heineken.room

/**
 * Wrapper genérico para resultados de consultas de datos.
 *
 * @property result Indica si la operación fue **exitosa** (`true`) o falló (`false`).
 * @property data   Datos retornados por la consulta. Si es `null`, se considera "datos nulos".
 * @property msg    Mensaje opcional de error o información adicional.
 *
 * Uso típico:
 * ```
 * val qr = QueryResult(result = true, data = userList)
 * if (qr.result) {
 *   // Procesar qr.data (puede ser null si no hay datos)
 * } else {
 *   // Manejar error usando qr.msg
 * }
 * ```
 */
data class QueryResult(
    /** `true` si la consulta se ejecutó correctamente; `false` si hubo error. */
    val result: Boolean,

    /** Resultado de la consulta; puede ser `null` si no hay datos. */
    val data: Any?,

    /** Mensaje de error o detalle adicional; `null` si no aplica. */
    val msg: String? = null
)
