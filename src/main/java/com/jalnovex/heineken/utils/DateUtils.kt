package com.jalnovex.heineken.utils

object DateUtils{
    /**
     * String que define el formato de fecha para mostrar fecha y hora
     */
    const val dateTimeEspFormatString = "dd/MM/yyyy H:m:s"
}
