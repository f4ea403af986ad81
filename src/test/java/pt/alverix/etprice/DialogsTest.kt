/*
 * Robolectric tests of settings dialogs and screens, driven through SettingsFlow's openSettings,
 * tap, open, confirmAndReturn and loadedBoard. Each test acts on the latest MyDialog or on a
 * screen, fakes the gallery's answer to image picks, and types on the keyboard dialog. It then
 * checks what landed in Config, in the database, on the board after returning, or at the HTTP
 * server. Expected texts are the app's Portuguese strings.
 */
package pt.alverix.etprice

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pt.alverix.etprice.Activities.ActivityMain
import pt.alverix.etprice.Objects.MyDialog
import pt.alverix.etprice.Objects.Config as AppConfig

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xlarge-land")
class DialogsTest : SettingsFlow() {
    /**
     * The latest dialog the host has shown; a dialog of another class makes the cast throw.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MyDialog

    private fun description() = dialog().findViewById<TextView>(R.id.txtDescription).text.toString()

    /** The gallery's answer to the app's ACTION_PICK: a picture of the given size. */
    private fun pick(screen: Activity, size: Int) {
        // The host's record of started activities also holds the ones started earlier.
        val request = generateSequence { shadowOf(screen).nextStartedActivityForResult }
            .first { it.intent.action == Intent.ACTION_PICK }
        // The app must ask for any image type.
        assertEquals("image/*", request.intent.type)
        // The file is named by size, so each pick writes a distinct file and the board can tell
        // which picture was kept.
        val file = File(screen.cacheDir, "picked$size.png")
        file.outputStream().use {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Delivers RESULT_OK with the file's URI as the data, as a gallery would.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Types digits on the current keyboard dialog. With confirm, btnConfirm is pressed afterwards;
     * false leaves the dialog to act on the digits alone.
     */
    private fun type(digits: String, confirm: Boolean) {
        val keyboard = dialog()
        Host.press(keyboard, digits)
        if (confirm) keyboard.findViewById<View>(R.id.btnConfirm).performClick()
    }

    @Test
    fun highlightedAreaConfirmedSavesTextsSwitchesAndLogoThatTheBoardShows() {
        openSettings()
        // screen is what open(1, 3) returns; its layoutImgButton toggles between picking and
        // removing the logo.
        val screen = open(1, 3)
        val logo = screen.findViewById<ImageView>(R.id.imgHighlightedArea)
        val button = screen.findViewById<View>(R.id.layoutImgButton)
        button.performClick()
        // After a pick the logo shows and the button's label changes; the next click removes the
        // logo and restores the label.
        pick(screen, 9)
        assertEquals(View.VISIBLE, logo.visibility)
        assertEquals("Remover imagem", screen.findViewById<TextView>(R.id.textViewImg).text.toString())
        button.performClick()
        assertEquals(View.GONE, logo.visibility)
        assertEquals("Escolher imagem", screen.findViewById<TextView>(R.id.textViewImg).text.toString())
        button.performClick()
        // A second pick, 12 px wide, is the one that must be kept.
        pick(screen, 12)
        screen.findViewById<CheckBox>(R.id.chkHeader).isChecked = true
        screen.findViewById<EditText>(R.id.edtHeaderText).setText("Welcome")
        screen.findViewById<CheckBox>(R.id.chkFooter).isChecked = true
        screen.findViewById<EditText>(R.id.edtHighlightedAreaText).setText("Open daily")

        // confirmAndReturn saves the screen, after which the config must hold both texts and both
        // switches.
        confirmAndReturn(screen)
        val config = AppConfig(Host.app)
        assertEquals(listOf("Welcome", "Open daily", true, true),
            listOf(config.headerText, config.footerText, config.showHeader, config.showFooter))
        loadedBoard()
        assertEquals("Welcome", board.findViewById<TextView>(R.id.txtHeader).text.toString())
        assertEquals("Open daily", board.findViewById<TextView>(R.id.txtHighlighedArea).text.toString())
        // Width 12 shows that the board uses the last picked image, not the removed 9 px one.
        assertEquals(12, (board.findViewById<ImageView>(R.id.imgHighlightedArea).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun networkShowsAddressUserAndPasswordAndGeneratesAKeyThatTheServerTakes() {
        openSettings()
        // Kept to check that generating a key replaces it and that the server stops accepting it.
        val old = AppConfig(Host.app).httpPassword
        tap(2, 0)
        // The description lists the device address from getLocalIp, the user etprice and the
        // current password.
        assertTrue(description(), description().contains("IP: ${Functions.getLocalIp()}"))
        assertTrue(description().contains("Utilizador: etprice"))
        assertTrue(description().contains("Palavra-passe: $old"))
        dialog().findViewById<View>(R.id.layoutGenKey).performClick()
        val key = AppConfig(Host.app).httpPassword
        // The new key is six lowercase hexadecimal characters and differs from the old one.
        assertTrue(key, key.matches(Regex("[0-9a-f]{6}")) && key != old)
        assertTrue(description().endsWith("Palavra-passe: $key"))
        // request reads the current password by default, so this call uses the new key, while the
        // old one gets 401.
        assertEquals(200, Host.request("POST", "/api/settings", "{}").statusCode())
        assertEquals(401, Host.request("POST", "/api/settings", "{}", old).statusCode())
    }

    @Test
    fun resetClearsDataAndSettingsButTheHttpLoginOnYesAndNothingOnNo() {
        openSettings()
        Functions.saveConfig(Host.app, "Welcome", "headerText")
        val login = AppConfig(Host.app).let { it.httpUser to it.httpPassword }
        // Reset asks first; No leaves the data (F1 with P1) and headerText as they were.
        tap(2, 1)
        assertEquals("Apagar todos os dados e definições?", description())
        dialog().findViewById<View>(R.id.layoutNo).performClick()
        assertEquals(listOf("F1[P1]"), Host.codes())
        assertEquals("Welcome", AppConfig(Host.app).headerText)

        tap(2, 1)
        dialog().findViewById<View>(R.id.layoutYes).performClick()
        // After Yes, waiting lets the clearing finish before the notice and the data are checked.
        Host.waitUntil { true }
        assertEquals("Dados e definições apagados", dialog().findViewById<TextView>(R.id.txtInfo).text.toString())
        assertEquals(emptyList<String>(), Host.codes())
        assertEquals("", AppConfig(Host.app).headerText)
        // The HTTP user and password survive the reset.
        assertEquals(login, AppConfig(Host.app).let { it.httpUser to it.httpPassword })
        // A second reset while the notice shows closes it, and nothing shows it again.
        tap(2, 1)
        dialog().findViewById<View>(R.id.layoutYes).performClick()
        // After three seconds, the latest dialog is no longer showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // clickBack finishes settings, and Host.back brings the board back.
        settings.clickBack(null)
        board = Host.back(settings) as ActivityMain
        Host.waitUntil { true }
        // The board reloads from the emptied database and shows no rows.
        assertEquals(emptyList<String>(), Host.boardTexts(board.findViewById(R.id.horizontalFlexLayout)))
    }

    @Test
    fun aboutShowsTheManifestsVersion() {
        openSettings()
        tap(2, 2)
        // The description gives the manifest's version name and version code.
        assertEquals("ETPrice: 1.0\n\nCompilação: 1", description().trim())
    }

    @Test
    fun passwordIsSetWithAConfirmationThenChangedAfterTheCurrentOne() {
        openSettings()
        tap(2, 3)
        // A first entry of 1234, then a mismatching confirmation of 1243: the field clears and
        // nothing is saved.
        type("1234", true)
        type("1243", true)
        assertEquals("", dialog().findViewById<EditText>(R.id.edtValue).text.toString())
        assertEquals("", AppConfig(Host.app).password)
        // The first entry is kept, so one more 1234 confirms and saves it.
        type("1234", true)
        assertEquals("1234", AppConfig(Host.app).password)

        tap(2, 3)
        // With a password set, the dialog asks for the current one first.
        assertEquals("Introduza a palavra-passe", dialog().findViewById<TextView>(R.id.txtInsertTitle).text.toString())
        // The four correct digits move on to the new-password prompt without a confirm press.
        type("1234", false)
        assertEquals("Introduza a nova palavra-passe", dialog().findViewById<TextView>(R.id.txtInsertTitle).text.toString())
        // The new password is entered, then confirmed.
        type("5678", true)
        type("5678", true)
        assertEquals("5678", AppConfig(Host.app).password)

        settings.clickBack(null)
        board = Host.back(settings) as ActivityMain
        // The board now guards settings with the keyboard dialog instead of starting them.
        board.findViewById<View>(R.id.settings).performClick()
        assertNull(shadowOf(board).nextStartedActivity)
        assertEquals("Introduza a palavra-passe", dialog().findViewById<TextView>(R.id.txtInsertTitle).text.toString())
    }
}
