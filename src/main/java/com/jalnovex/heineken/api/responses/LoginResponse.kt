/*
 * Body of the login call; Gson matches JSON keys to these property names, hence snake_case.
 */
package com.jalnovex.heineken.api.responses

data class LoginResponse(val code: Int, val msg: String, val legal: String?, val update_link: String?, val id: Int?, val user_token: String?,
                         val token: String?, val tubar_login: String?, val tubar_email: String?, val tubar_token: String?, val contact_telephone: String?)
