/*
 * Lazily creates one shared HTTPConnection; every getInstance call replaces the stored context,
 * even when the instance already exists.
 */
package pt.alverix.etprice

import android.content.Context

class HTTPConnection {

    companion object {

        var context: Context? = null
        private var instance: HTTPConnection? = null

        fun getInstance(_context: Context): HTTPConnection {
            context = _context
            if (instance == null)
                instance = HTTPConnection()
            return instance!!
        }
    }

}
