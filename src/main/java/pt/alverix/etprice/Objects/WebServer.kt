/*
 * Runs an embedded NanoHTTPD server that takes price-list, product and settings changes as JSON,
 * checks HTTP Basic credentials against Config, writes the changes through DatabaseHandler and
 * mirrors them on the running ActivityMain. The session-level serve reads the request body into a
 * map under "body", and the five-argument serve routes it by method and lowercased URI to one
 * handler. Each handler checks credentials, parses the body with a jsonTo* helper, updates the
 * database and the activity, then answers with a JSON code/message response. The companion holds
 * the single instance and the Context that every handler, checkAuth and getActivity read, so
 * getInstance must run before any request is served.
 */
package pt.alverix.etprice.Objects

import android.content.Context
import android.util.Base64
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import org.json.JSONObject
import pt.alverix.etprice.Activities.ActivityMain
import pt.alverix.etprice.Databases.DatabaseHandler
import pt.alverix.etprice.Functions
import pt.alverix.etprice.R

class WebServer(port: Int) : NanoHTTPD(port) {

  /**
   * Log tag, used only when reading the request body fails.
   */
  private var TAG: String = WebServer::class.java.name

  /**
   * Keys of the JSON response bodies; TAG_CODE holds the same "code" as the companion's, so the
   * response key is "code" whichever one is resolved.
   */
  val TAG_CODE : String = "code"
  val TAG_MESSAGE : String = "message"

  companion object {
    private var PORT = 9001
    private var context: Context? = null

    private var instance: WebServer? = null

    /**
     * Overwrites the shared context on every call, even when the server already exists; the server
     * is built once on PORT and is not started here.
     */
    fun getInstance(_context: Context): WebServer {
      context = _context
      if (instance == null) {
        instance = WebServer(PORT)
      }
      return instance!!
    }

    /**
     * JSON keys of request bodies; this class itself reads only TAG_FAMILIES, TAG_PRODUCTS and
     * TAG_SETTINGS.
     */
    var TAG_FAMILIES = "families"
    var TAG_CODE = "code"
    var TAG_NAME = "name"
    var TAG_HIGHLIGHT = "highlight"
    var TAG_UNAVAILABLE = "unavailable"
    var TAG_ORDER = "order"
    var TAG_PRODUCTS = "products"
    var TAG_UNIT = "unit"
    var TAG_IMAGE = "image"
    var TAG_CURRENT_PRICE = "current_price"
    var TAG_PROMO_PRICE = "promo_price"
    var TAG_VAT_RATE = "vat_rate"
    var TAG_STOCK = "stock"

    var TAG_SETTINGS = "settings"
    var TAG_CURRENCY = "currency"
    var TAG_CURRENCY_DEC_PLACES = "currency_dec_places"
    var TAG_CURRENCY_DEC_SEPARATOR = "currency_dec_separator"
  }

  /**
   * A missing or non-numeric content-length header throws inside the try, is only logged, and
   * leaves "body" absent, so the handler later fails on a null body. Given content-length "42", at
   * most 42 bytes are read.
   */
  override fun serve(session: IHTTPSession?): Response {
    val files: MutableMap<String, String> = HashMap()
    try {
      val contentLength = session!!.headers["content-length"]!!
      val contentLengthInteger = Integer.parseInt(contentLength)
      files["body"] = readFully(session.inputStream, contentLengthInteger)
    } catch (e: Exception) {
      Log.d(TAG, "serve IHTTPSession catch($e)")
    }
    return serve(session!!.uri, session.method, session.headers, session.parms, files)
  }

  /**
   * Routes POST of the price list to addFamily and settings to addSettings, PATCH and DELETE of
   * the price list or a product to the matching handler; every other route or method gets the 401
   * response. Any exception from a handler becomes NanoHTTPD's one-argument response, status OK,
   * with the exception text as body.
   */
  override fun serve(uri: String?, method: Method?, headers: MutableMap<String, String>?, parms: MutableMap<String, String>?, files: MutableMap<String, String>?): Response {
    // Routes are compared after lowercasing, so a path matches only an HTTPInternalManager
    // constant that is itself lowercase.
    val uriLower = uri!!.lowercase(Locale.getDefault())
    val strBody = files!!["body"]
    when (method) {
      Method.POST -> {
        try {
           when (uriLower) {
             HTTPInternalManager.API_PRICE_LIST -> {
               return addFamily(uriLower, method, headers, strBody)!!
             }
             HTTPInternalManager.API_SETTINGS -> {
               return addSettings(uriLower, method, headers, strBody)!!
             }
             else -> {
               return getErrorUnauthorizedMessage(method, uriLower)!!
             }
          }
        } catch (e: Exception) {
          return newFixedLengthResponse(e.toString())
        }
      }
      Method.PATCH -> {
        try {
          when (uriLower) {
            HTTPInternalManager.API_PRICE_LIST -> {
              return updateFamily(uriLower, method, headers, strBody)!!
            }
            HTTPInternalManager.API_PRODUCT -> {
              return updateProduct(uriLower, method, headers, strBody)!!
            }
            else -> {
              return getErrorUnauthorizedMessage(method, uriLower)!!
            }
          }
        } catch (e: Exception) {
          return newFixedLengthResponse(e.toString())
        }
      }
      Method.DELETE -> {
        try {
          when (uriLower) {
            HTTPInternalManager.API_PRICE_LIST -> {
              return deleteFamily(uriLower, method, headers, strBody)!!
            }
            HTTPInternalManager.API_PRODUCT -> {
              return deleteProduct(uriLower, method, headers, strBody)!!
            }
            else -> {
              return getErrorUnauthorizedMessage(method, uriLower)!!
            }
          }
        } catch (e: Exception) {
          return newFixedLengthResponse(e.toString())
        }
      }
      else -> {
        return getErrorUnauthorizedMessage(method!!, uriLower)!!
      }
    }
    // Not reached: every branch above returns.
    return super.serve(uriLower, method, headers, parms, files)
  }


  /**
   * Replaces the whole price list: parsing happens before clearFamilies, so malformed JSON leaves
   * stored families untouched, but a valid body without a "families" key parses to an empty list
   * and leaves no families. The activity is fetched first, so with no ActivityMain the request
   * fails before any database change.
   */
  fun addFamily(uri: String?, method: Method?, headers: MutableMap<String, String>?, strBody: String? ) : Response? {
    return if (checkAuth(headers!!)) {
      val activity = getActivity()!!
      val databaseHandler = DatabaseHandler(activity)
      val families = jsonToFamily(strBody!!)
      databaseHandler.clearFamilies()
      for (family in families) {
        // The id returned for the new family is stored on it and passed to addProduct, linking
        // each product to its family.
        family.id = databaseHandler.addFamily(family)
        val products = family.products!!
        for (product in products) {
          product.id = databaseHandler.addProduct(product, family.id)
        }
      }
      databaseHandler.close()
      // The activity reloads from the database after the handler is closed, so it sees every row
      // just inserted.
      activity.loadFamiliesFromDb()
      getRequestOk()
    } else {
      getErrorUnauthorizedMessage(method!!, uri!!)
    }
  }

  /**
   * Updates families and products matched by code. A family without a stored match (id below zero)
   * is not written, yet its products are still matched and it is still passed to
   * updateFamilyFromFlexLayout. Products keep their stored familyId, so a family body cannot move
   * a product to another family.
   */
  fun updateFamily(uri: String?, method: Method?, headers: MutableMap<String, String>?, strBody: String? ) : Response? {
    if (checkAuth(headers!!)) {
      val databaseHandler = DatabaseHandler(context!!)
      val activity = getActivity()!!
      val families = jsonToFamily(strBody!!)
      for (family in families) {
        val res = databaseHandler.getFamilyByCode(family.code)
        if (res.id >= 0) {
          family.id = res.id
          databaseHandler.updateFamily(family)
        }
        val products = family.products!!
        for (product in products) {
          val p = databaseHandler.getProductByCode(product.code)
          if (p.id >= 0) {
            product.id = p.id
            product.familyId = p.familyId
            databaseHandler.updateProduct(product)
            activity.updateProductFromFlexLayout(product)
          }
        }
        activity.updateFamilyFromFlexLayout(family)
      }
      return getRequestOk()
    } else {
      return getErrorUnauthorizedMessage(method!!, uri!!)
    }

  }

  private fun deleteFamily(uri: String?, method: Method?, headers: MutableMap<String, String>?, strBody: String? ) : Response? {
    if (checkAuth(headers!!)) {
      val databaseHandler = DatabaseHandler(context!!)
      val families = jsonToFamily(strBody!!)
      for (family in families) {
        // The stored id tells the board which product views belong to the family.
        family.id = databaseHandler.getFamilyByCode(family.code).id
        databaseHandler.deleteFamily(family)
        getActivity()!!.deleteFamilyFromFlexLayout(family)
      }
      return getRequestOk()
    } else {
      return getErrorUnauthorizedMessage(method!!, uri!!)
    }
  }

  /**
   * Matches each product by code and copies the stored id and familyId onto it, so the body need
   * not carry them; a product whose looked-up id is not above zero is skipped without error.
   */
  fun updateProduct(uri: String?, method: Method?, headers: MutableMap<String, String>?, strBody: String? ) : Response? {
    if (checkAuth(headers!!)) {
      val databaseHandler = DatabaseHandler(context!!)
      val activity = getActivity()!!
      val products = jsonToProduct(strBody!!)
      for (product in products) {
        val res = databaseHandler.getProductByCode(product.code)
        if (res.id > 0) {
          product.id = res.id
          product.familyId = res.familyId
          databaseHandler.updateProduct(product)
          activity.updateProductFromFlexLayout(product)
        }
      }
      return getRequestOk()
    } else {
      return getErrorUnauthorizedMessage(method!!, uri!!)
    }

  }

  /**
   * The stored familyId is copied onto each parsed product and goes with it into both the database
   * delete and the removal from the board.
   */
  private fun deleteProduct(uri: String?, method: Method?, headers: MutableMap<String, String>?, strBody: String? ) : Response? {
    if (checkAuth(headers!!)) {
      val databaseHandler = DatabaseHandler(context!!)
      val products = jsonToProduct(strBody!!)
      for (product in products) {
        product.familyId = databaseHandler.getProductByCode(product.code).familyId
        databaseHandler.deleteProduct(product)
        getActivity()!!.deleteProductFromFlexLayout(product)
      }
      return getRequestOk()
    } else {
      return getErrorUnauthorizedMessage(method!!, uri!!)
    }
  }

  /**
   * Replaces the stored settings as a whole; a body without a "settings" key stores a default
   * Settings(). The activity is not notified here.
   */
  private fun addSettings(uri: String?, method: Method?, headers: MutableMap<String, String>?, strBody: String? ) : Response? {
    if (checkAuth(headers!!)) {
      val databaseHandler = DatabaseHandler(context!!)
      // Parsed before the clear, so a body that fails to parse keeps the stored settings.
      val settings = jsonToSettings(strBody!!)
      databaseHandler.clearSettings()
      databaseHandler.addSettings(settings)
      return getRequestOk()
    } else {
      return getErrorUnauthorizedMessage(method!!, uri!!)
    }
  }

  /**
   * Expects an object like {"families":[...]}; a missing key yields an empty list, invalid JSON
   * throws JSONException and a non-object array element throws ClassCastException, both reaching
   * the dispatcher's catch.
   */
  fun jsonToFamily(data: String): ArrayList<Family> {
    val result = ArrayList<Family>()
    val jsonBody = JSONObject(data)
    if (jsonBody.has(TAG_FAMILIES)) {
      val jsonObjects = jsonBody.optJSONArray(TAG_FAMILIES)!!
      for (j in 0 until jsonObjects.length()) {
        result.add(Functions.jsonObjectToFamily(jsonObjects[j] as JSONObject))
      }
    }
    return result
  }

  private fun jsonToProduct(data: String): ArrayList<Product> {
    val result = ArrayList<Product>()
    val jsonBody = JSONObject(data)
    if (jsonBody.has(TAG_PRODUCTS)) {
      val jsonObjects = jsonBody.optJSONArray(TAG_PRODUCTS)!!
      for (j in 0 until jsonObjects.length()) {
        result.add(Functions.jsonObjectToProduct(jsonObjects[j] as JSONObject))
      }
    }
    return result
  }
  private fun jsonToSettings(data: String): Settings {
    var result = Settings()
    // Newlines are removed before parsing, including any inside string values.
    val jsonBody = JSONObject(data.replace("\n", ""))
    if (jsonBody.has(TAG_SETTINGS)) {
      val jsonObject = jsonBody.optJSONObject(TAG_SETTINGS)
      result = Functions.jsonObjectToSettings(jsonObject!!)
    }
    return result
  }

  // Basic authentication against the configured HTTP user and password
  private fun checkAuth(header: MutableMap<String, String>): Boolean {
    // A missing header means unauthenticated. The scheme check ignores case, the first five
    // characters are dropped and surrounding whitespace trimmed before Base64 decoding; invalid
    // Base64 throws rather than returning false.
    val auth = header["authorization"] ?: return false
    if( auth.lowercase(Locale.ROOT).startsWith("basic") ) {
      val credentials = Base64.decode(auth.substring("basic".length).trim {it <= ' '}, Base64.DEFAULT)
      val credentialsString = String(credentials, charset("UTF-8"))
      if (credentialsString.contains(":")) {
        // Splitting with a limit of 2 cuts at the first colon only, so "user:pa:ss" gives user
        // "user" and password "pa:ss"; a username containing a colon can never match.
        val userCreds = credentialsString.split(":".toRegex(), 2)
        val config = Config(context!!)
        if(
          config.httpUser == userCreds[0] &&
          config.httpPassword == userCreds[1]
        ) {
          return true
        }
      }
    }
    return false
  }

  /**
   * Reads in chunks of at most 1024 bytes until contentLength bytes arrive or the stream ends. For
   * contentLength 2500 the reads ask for 1024, 1024 and 452 bytes; a short read just loops again.
   * Bytes are decoded with the platform default charset.
   */
  private fun readFully(inputStream: InputStream, contentLength: Int): String {
    val outputStream = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    var size = 0
    while (size < contentLength) {
      val read = inputStream.read(buffer, 0, minOf(buffer.size, contentLength - size))
      if (read < 0) {
        break
      }
      outputStream.write(buffer, 0, read)
      size += read
    }
    return outputStream.toString()
  }

  /**
   * JSON body {"code": SUCCESS, "message": ...} with status 200; String.format runs without
   * arguments, so the message is the template after format processing.
   */
  private fun getRequestOk() : Response? {
    val strMessage  = String.format(HTTPInternalManager.getMessage(HTTPInternalManager.SUCCESS))
    val jObject = JSONObject()
    jObject.put(TAG_CODE, HTTPInternalManager.SUCCESS);
    jObject.put(TAG_MESSAGE, strMessage);
    return newFixedLengthResponse(Response.Status.OK, "application/json", jObject.toString())
  }

  /**
   * Same code/message shape as the success response, still sent with status 200, only the code and
   * message differ.
   */
  private fun getRequestBodyInvalidMessage() : Response? {
    val strMessage  = String.format(HTTPInternalManager.getMessage(HTTPInternalManager.INVALID_BODY_REQUEST))
    val jObject = JSONObject()
    jObject.put(TAG_CODE, HTTPInternalManager.INVALID_BODY_REQUEST);
    jObject.put(TAG_MESSAGE, strMessage);
    return newFixedLengthResponse(Response.Status.OK, "application/json", jObject.toString())
  }

  private fun getRequestBodyMessage() : Response? {
    val strMessage  = String.format(HTTPInternalManager.getMessage(HTTPInternalManager.BODY_REQUEST))
    val jObject = JSONObject()
    jObject.put(TAG_CODE, HTTPInternalManager.BODY_REQUEST);
    jObject.put(TAG_MESSAGE, strMessage);
    return newFixedLengthResponse(Response.Status.OK, "application/json", jObject.toString())
  }

  /**
   * The message template is filled with the method and URI, and the response carries status 405.
   */
  private fun getMethodNotAllowedMessage(method: Method, uri: String? ) : Response? {
    val strMessage  = String.format(HTTPInternalManager.getMessage(Response.Status.METHOD_NOT_ALLOWED.requestStatus), method.toString(), uri)
    val jObject = JSONObject()
    jObject.put(TAG_CODE, HTTPInternalManager.ERROR_HTTP_PROTOCOL);
    jObject.put(TAG_MESSAGE, strMessage);
    return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "application/json", jObject.toString())
  }

  /**
   * Fills the template with method, URI and exception text and answers with status 500.
   */
  private fun getInternalErrorMessage(method: Method, uri: String? , strException: String? ) : Response? {
    val strMessage  = String.format(HTTPInternalManager.getMessage(Response.Status.INTERNAL_ERROR.requestStatus), method.toString(), uri, strException)
    val jObject = JSONObject()
    jObject.put(TAG_CODE, HTTPInternalManager.ERROR_HTTP_PROTOCOL);
    jObject.put(TAG_MESSAGE, strMessage);
    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "application/json", jObject.toString())
  }

  /**
   * Status 401 plus a WWW-Authenticate header whose realm is the app name, which prompts
   * Basic-auth clients for credentials; this reads the shared context, so it fails if getInstance
   * never ran.
   */
  private fun getErrorUnauthorizedMessage(method: Method, uri: String ) : Response? {
    val strMessage  = String.format(HTTPInternalManager.getMessage(Response.Status.UNAUTHORIZED.requestStatus), method.toString(), uri)
    val jObject = JSONObject()
    jObject.put(TAG_CODE, HTTPInternalManager.ERROR_HTTP_PROTOCOL)
    jObject.put(TAG_MESSAGE, strMessage)
    val res = newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json", jObject.toString())
    res.addHeader("WWW-Authenticate", "Basic realm='" + context!!.getString(R.string.app_name) + "'")
    return res
  }

  /**
   * Same shape as the other error responses, with status 404 and the method and URI in the
   * message.
   */
  fun getErrorNotFoundMessage(method: Method, uri: String) : Response {
    val strMessage = String.format(
      HTTPInternalManager.getMessage(Response.Status.NOT_FOUND.requestStatus),
      method.toString(),
      uri
    )
    val jObject = JSONObject()
    jObject.put(TAG_CODE, HTTPInternalManager.ERROR_HTTP_PROTOCOL)
    jObject.put(TAG_MESSAGE, strMessage)

    return newFixedLengthResponse(
      Response.Status.NOT_FOUND,
      "application/json",
      jObject.toString()
    )
  }



  /**
   * Casts the shared context to MyApplication, so getInstance must receive the application object
   * or every call here throws ClassCastException. Returns the first ActivityMain in the in-memory
   * list, or null when none is held; callers apply !!, turning that null into an exception the
   * dispatcher catches.
   */
  private fun getActivity(): ActivityMain? {
    val arrActivityInMemory = (context as MyApplication).arrActivityInMemory!!
    for (activity in arrActivityInMemory) {
      if(activity is ActivityMain) {
        return activity
      }
    }
    return null
  }
}
