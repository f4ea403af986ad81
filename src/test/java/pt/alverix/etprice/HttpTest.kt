/*
 * Robolectric tests of the web server that the board starts, called over HTTP at localhost:9001
 * through Host.request with the stored user and password. Most tests seed two families, start the
 * board and wait for its five rows. They then send a price list, product or settings request and
 * check the JSON answer, the database through codes and DatabaseHandler, and the board rows after
 * they reload. The last test checks that wrong credentials, unknown paths and bodies that do not
 * parse leave the seeded data as it was.
 */
package pt.alverix.etprice

import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import java.net.ConnectException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pt.alverix.etprice.Activities.ActivityMain
import pt.alverix.etprice.Databases.DatabaseHandler
import pt.alverix.etprice.Host.boardTexts
import pt.alverix.etprice.Host.codes
import pt.alverix.etprice.Host.family
import pt.alverix.etprice.Host.product
import pt.alverix.etprice.Host.request

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge-land")
class HttpTest {
    /**
     * Set by board(); tests that do not call it must not read these.
     */
    private lateinit var activity: ActivityMain
    private lateinit var flex: FlexboxLayout

    @After
    fun end() = Host.finish()

    /** The board started on two families, shown once loaded. */
    private fun board() {
        // Fruit holds Apple and Pear, and Bread holds Loaf: five rows with the headers.
        Host.seed(family("F1", "Fruit", 1, product("P1", "Apple", 1.5, order = 1), product("P2", "Pear", 2.0, order = 2)),
            family("F2", "Bread", 2, product("P3", "Loaf", 0.8, order = 1)))
        activity = Host.startBoard().get()
        flex = activity.findViewById(R.id.horizontalFlexLayout)
        Host.waitUntil { boardTexts(flex) == listOf("Fruit", "Apple", "Pear", "Bread", "Loaf") }
    }

    /**
     * A successful call answers HTTP 200 with a JSON body whose code is 1.
     */
    private fun ok(method: String, path: String, body: String) {
        val response = request(method, path, body)
        assertEquals(200, response.statusCode())
        assertEquals(1, JSONObject(response.body()).getInt("code"))
    }

    private fun price(name: String) = Host.productRow(flex, name)
        .findViewById<TextView>(R.id.productPrice).text.toString()

    @Test
    fun serverAnswersOnlyOnceTheBoardHasStarted() {
        // Before the board starts, nothing listens on the port, so the connection is refused.
        try {
            request("POST", "/api/settings", "{}")
            fail("answered before the board started")
        } catch (e: ConnectException) {
        }
        Host.startBoard()
        // Starting the board starts the server, and the next request succeeds at once.
        assertEquals(200, request("POST", "/api/settings", "{}").statusCode())
    }

    @Test
    fun postReplacesThePriceListAndTheBoardReloads() {
        board()
        // POST replaces everything, so F1 and F2 disappear; an integer price such as 4 is
        // accepted.
        ok("POST", "/api/price_list", """{"families":[
            {"code":"F7","name":"Fish","order":1,"products":[{"code":"P7","name":"Cod","unit":"kg","current_price":9.5,"order":1}]},
            {"code":"F8","name":"Wine","order":2,"products":[{"code":"P8","name":"Red","unit":"l","current_price":4,"order":1},
                                                          {"code":"P9","name":"White","unit":"l","current_price":3.25,"order":2}]}]}""")
        Host.waitUntil { boardTexts(flex) == listOf("Fish", "Cod", "Wine", "Red", "White") }
        // 3.25 with unit l shows as 3,25 €/l.
        assertEquals("3,25 €/l", price("White"))
        assertEquals(listOf("F7[P7]", "F8[P8, P9]"), codes())
        // Product counts per family, as getFamilies(true, false) returns them: 1 and 2.
        assertEquals(listOf(1, 2), DatabaseHandler(Host.app).getFamilies(true, false).map { it.products!!.size })
    }

    @Test
    fun patchPriceListUpdatesFamiliesAndTheirProductsInPlace() {
        board()
        // Only P2 is listed for F1, and F2 has no products key; Apple and Loaf stay, while the
        // names and P2's price change.
        ok("PATCH", "/api/price_list", """{"families":[{"code":"F1","name":"Fresh fruit","order":1,
            "products":[{"code":"P2","name":"Pears","unit":"kg","current_price":2.4,"order":2}]},
            {"code":"F2","name":"Bakery","order":2}]}""")
        Host.waitUntil { boardTexts(flex) == listOf("Fresh fruit", "Apple", "Pears", "Bakery", "Loaf") }
        assertEquals("2,40 €/kg", price("Pears"))
        val db = DatabaseHandler(Host.app)
        assertEquals("Bakery", db.getFamilyByCode("F2").name)
        assertEquals(2.4, db.getProductByCode("P2").currentPrice, 0.0)
    }

    @Test
    fun deletePriceListDeletesFamiliesAndTheirViews() {
        board()
        // F9 does not exist, yet the call still succeeds; deleting F2 removes Loaf with it.
        ok("DELETE", "/api/price_list", """{"families":[{"code":"F2"},{"code":"F9"}]}""")
        Host.waitUntil { "Bread" !in boardTexts(flex) }
        assertEquals(listOf("Fruit", "Apple", "Pear"), boardTexts(flex))
        assertEquals(listOf("F1[P1, P2]"), codes())
        // A product that is no longer stored comes back with id -1.
        assertEquals(-1, DatabaseHandler(Host.app).getProductByCode("P3").id)
    }

    @Test
    fun patchProductUpdatesProductsAndTheirViewsInPlace() {
        board()
        ok("PATCH", "/api/product", """{"products":[{"code":"P1","name":"Apples","unit":"kg","current_price":1.75,"order":1},
            {"code":"P3","name":"Loaf","unit":"un","current_price":0.9,"order":1}]}""")
        // Loaf keeps its name, so the wait also checks its price: 0,90 €, with the un unit
        // dropped.
        Host.waitUntil { boardTexts(flex) == listOf("Fruit", "Apples", "Pear", "Bread", "Loaf") && price("Loaf") == "0,90 €" }
        assertEquals("1,75 €/kg", price("Apples"))
        assertEquals("Apples", DatabaseHandler(Host.app).getProductByCode("P1").name)
    }

    @Test
    fun deleteProductDeletesProductsAndTheirViews() {
        board()
        // Deleting every product of a family keeps the family: Bread still shows as a header with
        // no rows, and F2 lists no codes.
        ok("DELETE", "/api/product", """{"products":[{"code":"P1"},{"code":"P3"}]}""")
        Host.waitUntil { boardTexts(flex) == listOf("Fruit", "Pear", "Bread") }
        assertEquals(listOf("F1[P2]", "F2[]"), codes())
    }

    @Test
    fun postSettingsFormatsTheNextLoad() {
        board()
        // New settings are stored, but the shown board keeps its format until the next load.
        ok("POST", "/api/settings", """{"settings":{"currency":"CHF","currency_dec_places":1,"currency_dec_separator":"."}}""")
        assertEquals("1,50 €/kg", price("Apple"))
        // A body that does not parse keeps the stored settings.
        assertTrue(request("POST", "/api/settings", "not json").body().startsWith("org.json.JSONException"))
        // A new price list reloads the board, which is now formatted with one decimal, a dot and
        // Fr. for CHF.
        ok("POST", "/api/price_list", """{"families":[{"code":"F1","name":"Fruit","order":1,
            "products":[{"code":"P1","name":"Apple","unit":"kg","current_price":1.5,"order":1}]}]}""")
        Host.waitUntil { boardTexts(flex) == listOf("Fruit", "Apple") }
        assertEquals("1.5 Fr./kg", price("Apple"))
    }

    @Test
    fun wrongCredentialsUnknownPathsAndBadBodiesChangeNothing() {
        board()
        // A null password sends no Authorization header. Both cases get 401, a message naming the
        // method and path, and a Basic challenge.
        for (password in listOf(null, "wrong")) {
            val response = request("POST", "/api/price_list", """{"families":[]}""", password)
            assertEquals(401, response.statusCode())
            assertEquals("Uri request POST '/api/price_list' not authorized", JSONObject(response.body()).getString("message"))
            assertTrue(response.headers().firstValue("WWW-Authenticate").get().startsWith("Basic realm="))
        }
        // Unknown paths answer 401 even with valid credentials.
        for (method in listOf("POST", "PATCH", "DELETE")) {
            assertEquals(401, request(method, "/api/unknown", "{}").statusCode())
        }
        // A body that is not JSON is answered with the exception text, and the seeded data stays.
        val response = request("POST", "/api/price_list", "not json")
        assertTrue(response.body(), response.body().startsWith("org.json.JSONException"))
        assertEquals(listOf("F1[P1, P2]", "F2[P3]"), codes())
    }
}
