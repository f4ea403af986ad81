/*
 * Defines API paths, result codes and message templates used with a NanoHTTPD server. Custom codes
 * are 1 for success and negative for errors, while HTTP failures use NanoHTTPD's numeric status
 * values as keys, so one map serves both kinds.
 */
package pt.alverix.etprice.Objects

import fi.iki.elonen.NanoHTTPD

import java.util.HashMap

class HTTPInternalManager {
    var TAG = HTTPInternalManager::class.java.toString()

    companion object {
        const val API_PRICE_LIST = "/api/price_list"
        const val API_SETTINGS = "/api/settings"
        const val API_PRODUCT = "/api/product"

        const val ERROR_HTTP_PROTOCOL = -1
        const val SUCCESS = 1
        const val BODY_REQUEST = -2
        const val INVALID_BODY_REQUEST = -3

        val message: HashMap<Int, String> = setMessage()

        private fun setMessage() : HashMap<Int, String> {
            return hashMapOf(
                SUCCESS to "Data processed successfully  ",
                NanoHTTPD.Response.Status.NOT_FOUND.requestStatus to "Uri request %s '%s' not found",
                NanoHTTPD.Response.Status.UNAUTHORIZED.requestStatus to "Uri request %s '%s' not authorized",
                NanoHTTPD.Response.Status.INTERNAL_ERROR.requestStatus to "Uri request %s '%s' throw exception (%s)",
                NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED.requestStatus to "Uri request %s '%s' not allowed",
                BODY_REQUEST to "Request payload not found",
                INVALID_BODY_REQUEST to "Invalid Request payload"
            )
        }

        fun getMessage(code: Int) : String{
            // Throws for any code without an entry, such as an HTTP status absent from the map;
            // callers fill the %s slots themselves.
            return message[code]!!
        }
    }




}
