/*
 * Checks that the app starts as MyApplication and that its start has stored HTTP credentials in
 * Config: the user "etprice" and a password of six lowercase hex digits.
 */
package pt.alverix.etprice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.alverix.etprice.Objects.Config
import pt.alverix.etprice.Objects.MyApplication

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartSavesAGeneratedHttpPassword() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        val password = Config(app).httpPassword
        assertTrue(password, password.matches(Regex("[0-9a-f]{6}")))
        assertEquals("etprice", Config(app).httpUser)
    }
}
