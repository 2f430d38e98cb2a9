/*
 * Drives the home screen through AppTest's host helpers and checks both what a reader sees and
 * what the app stores: today's paper summary, sign-in and sign-out through the account chooser,
 * the reader document in Firestore, the reset and site menu items, back-to-exit, the sign-in gate
 * in front of the paper, night mode, share and feedback. Each test starts from a signed-out user
 * and cleared papers, adds only the accounts, papers and server files it needs, and idles the main
 * looper before reading views, toasts or dialogs.
 */
package com.renrevia.app.tripuradarpan

import android.Manifest
import android.accounts.AccountManager
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.Switch
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.renrevia.app.tripuradarpan.home.HomeActivity
import java.io.File
import java.util.ArrayList
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeJobsTest : AppTest() {
    /** The reader document as the app writes it, read back through the store's own query. */
    data class Reader(
        val displayName: String? = null, val emailId: String? = null, val createdAt: Date? = null,
        val lastLoginAt: Date? = null, val myPaperList: ArrayList<String>? = null, val fcmTokenTripuraDarpan: String? = null
    )

    private fun reader(): Reader {
        /**
         * The snapshot listener fires only once the looper runs, so reader stays null until
         * idle().
         */
        var reader: Reader? = null
        FirebaseFirestore.getInstance().collection("readersData")
            .whereEqualTo("uid", FirebaseAuth.getInstance().currentUser!!.uid)
            .addSnapshotListener { snapshot, _ -> reader = snapshot!!.firstOrNull()?.toObject(Reader::class.java) }
        idle()
        /**
         * Fails the test when no reader document exists for the current uid; currentUser!! fails
         * earlier if nobody is signed in.
         */
        return reader!!
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The two header texts, name then email, in one list for a single comparison.
     */
    private fun header(home: HomeActivity) = listOf(text(home, R.id.txtNameNew), text(home, R.id.txtEmailNew))

    /**
     * The header photo's top-left pixel, compared by colour with a drawable.
     */
    private fun photo(home: HomeActivity) = pixel(home.findViewById(R.id.circularImageViewNew))

    /**
     * The header expected while signed out: a fixed app name and the daily_newspaper string.
     */
    private fun signedOutHeader() = listOf("TripuraDarpan", app.getString(R.string.daily_newspaper))

    @Test
    fun `home shows today's paper and asks for its permissions`() {
        // Today gets two pages over the day host() cleared, so the page count reads 2 and the
        // paper image is expected green; start() has already refused Dexter's request, and asked
        // still lists storage.
        paper(TODAY, "/1.pdf", "/2.pdf")
        val home = start(HomeActivity::class.java)
        assertTrue(home.findViewById<View>(R.id.toolbar).isShown && home.findViewById<View>(R.id.bottom_navigation).isShown)
        assertEquals("2", text(home, R.id.txtPageNoKs))
        assertEquals("$TODAY 06:00 AM", text(home, R.id.txtPubDateKs))
        assertEquals(color(R.drawable.green), pixel(home.findViewById(R.id.imageks)))
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in asked)
    }

    @Test
    fun `sign-in shows the reader and writes the reader document`() {
        // The fake ID token's picture claim points at /photo.png on the local server, so serving
        // the red drawable's bytes lets the header image be checked by colour.
        files["/photo.png"] = app.resources.openRawResource(R.drawable.red).readBytes()
        val home = signIn("reader@mail.example")
        assertEquals(listOf("reader", "reader@mail.example"), header(home))
        // The image loads off the main thread, so one idle() is not enough and the colour is
        // polled.
        waitFor { photo(home) == color(R.drawable.red) }
        val reader = reader()
        assertNotNull(reader.createdAt)
        assertNotNull(reader.lastLoginAt)
        // myPaperList holds just the paper name, and the stored messaging token must equal the
        // current one; the reader must also be subscribed to the topic of that name.
        assertEquals(listOf("TripuraDarpan"), reader.myPaperList)
        assertEquals(FirebaseMessaging.getInstance().token.result, reader.fcmTokenTripuraDarpan)
        assertTrue("TripuraDarpan" in FirebaseMessaging.getInstance().subscribedTopics)
        assertEquals(app.getString(R.string.congs_login), toast())
        assertEquals(app.getString(R.string.logout), menuTitle(home))
    }

    @Test
    fun `a returning reader keeps the first sign-in time`() {
        val home = signIn("regular@mail.example")
        val first = reader()
        // The first logOut signs out; once the item reads login, the second opens the chooser
        // again.
        menu(home, R.id.logOut)
        menu(home, R.id.logOut)
        pick(home, "regular@mail.example")
        val again = reader()
        // createdAt keeps the first sign-in's time while lastLoginAt moves forward.
        assertEquals(first.createdAt, again.createdAt)
        assertTrue(again.lastLoginAt!!.after(first.lastLoginAt))
        assertEquals(listOf("TripuraDarpan"), again.myPaperList)
    }

    @Test
    fun `sign-in failures leave the reader signed out with their toast`() {
        // One account whose authenticator holds no token and one whose token is not a JWT.
        addAccount("tokenless@mail.example", null)
        addAccount("refused@mail.example", "not a token")
        val home = start(HomeActivity::class.java)
        // Each attempt starts signed out, so the same logOut item opens sign-in again. The
        // expected toasts are exception_login for a dismissed chooser, failed_login for a missing
        // token, error_login for a refused token, and unavailable_login once the device has no
        // account.
        pick(home, null)
        assertEquals(app.getString(R.string.exception_login), toast())
        menu(home, R.id.logOut)
        pick(home, "tokenless@mail.example")
        assertEquals(app.getString(R.string.failed_login), toast())
        menu(home, R.id.logOut)
        pick(home, "refused@mail.example")
        assertEquals(app.getString(R.string.error_login), toast())
        shadowOf(AccountManager.get(app)).removeAllAccounts()
        menu(home, R.id.logOut)
        assertEquals(app.getString(R.string.unavailable_login), toast())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(signedOutHeader(), header(home))
        assertEquals(app.getString(R.string.login), menuTitle(home))
    }

    @Test
    fun `logout resets the header`() {
        // The photo is served first, so the header shows it before logout swaps it back.
        files["/photo.png"] = app.resources.openRawResource(R.drawable.red).readBytes()
        val home = signIn("leaver@mail.example")
        waitFor { photo(home) == color(R.drawable.red) }
        menu(home, R.id.logOut)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(signedOutHeader(), header(home))
        // The unknown drawable replaces the photo asynchronously, so it is polled too.
        waitFor { photo(home) == color(R.drawable.unknown) }
        assertEquals(app.getString(R.string.congs_logout), toast())
        assertEquals(app.getString(R.string.login), menuTitle(home))
    }

    @Test
    fun `reset empties the cache, signs out, and offers sign-in when signed out`() {
        val home = signIn("resetter@mail.example")
        // A file placed in the cache directory must be gone once reset finishes.
        File(home.cacheDir, "old.pdf").writeText("old")
        menu(home, R.id.action_reset)
        // Taken straight away, because later dialogs would replace it as the latest one.
        val progress = dialog() as ProgressDialog
        waitFor { toast() == app.getString(R.string.reset_message_done) }
        assertFalse(progress.isShowing)
        assertEquals(0, home.cacheDir.list()!!.size)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(signedOutHeader(), header(home))
        assertEquals(app.getString(R.string.login), menuTitle(home))

        // Signed out, reset shows one more toast and then opens the chooser, which pick() answers
        // to sign the same reader back in.
        val toasts = ShadowToast.shownToastCount()
        menu(home, R.id.action_reset)
        waitFor { ShadowToast.shownToastCount() > toasts }
        pick(home, "resetter@mail.example")
        assertEquals(listOf("resetter", "resetter@mail.example"), header(home))
    }

    @Test
    fun `the studio item opens the studio site`() {
        val home = start(HomeActivity::class.java)
        // The site item must start a VIEW intent for the site's address.
        menu(home, R.id.action_renrevia)
        val intent = started().last()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://www.studio.example/", intent.dataString)
    }

    @Test
    fun `back asks before leaving the app`() {
        val home = start(HomeActivity::class.java)
        // Back shows an exit dialog: not_right_now keeps the activity open, button_yes finishes
        // it.
        home.onBackPressed()
        idle()
        assertNotNull(dialog().window!!.decorView.withText(app.getString(R.string.app_exit_message)))
        click(app.getString(R.string.not_right_now))
        assertFalse(dialog().isShowing || home.isFinishing)
        home.onBackPressed()
        idle()
        click(app.getString(R.string.button_yes))
        assertTrue(home.isFinishing)
    }

    @Test
    fun `the paper asks a signed-out reader to sign in, then opens after the ad`() {
        addAccount("newcomer@mail.example")
        val home = start(HomeActivity::class.java)
        // The account exists but the chooser is dismissed, so the reader stays signed out for the
        // paper tap.
        pick(home, null)
        home.findViewById<View>(R.id.btnNewsPaperImage).performClick()
        idle()
        assertNotNull(dialog().window!!.decorView.withText(app.getString(R.string.sorry_login)))
        click(app.getString(R.string.not_right_now))
        // After the sorry_login dialog is refused, the next-page button offers login; once signed
        // in, the same button starts the page activity with the paper name and nightMode as string
        // extras.
        home.findViewById<View>(R.id.btnNextPageCall).performClick()
        idle()
        click(app.getString(R.string.login))
        pick(home, "newcomer@mail.example")
        home.findViewById<View>(R.id.btnNextPageCall).performClick()
        idle()
        val page = started().last()
        assertEquals("TripuraDarpan", page.getStringExtra("paperName"))
        // The extra is the string "false", not a boolean.
        assertEquals("false", page.getStringExtra("nightMode"))
    }

    @Test
    fun `night mode reaches the page viewer`() {
        // A real PDF is served so the page viewer can become visible and report its mode.
        paper(TODAY, "/1.pdf")
        files["/1.pdf"] = PDF
        val home = signIn("owl@mail.example")
        val switch = home.findViewById<Switch>(R.id.myswitch)
        // Turning the switch on shows a confirm dialog and changes the label, and the page
        // activity then receives nightMode "true".
        switch.isChecked = true
        idle()
        assertNotNull(dialog().window!!.decorView.withText(app.getString(R.string.night_mode_activated)))
        click(app.getString(R.string.thats_cool))
        assertEquals(app.getString(R.string.night_mode_new), text(home, R.id.txtMode))
        val page = openPaper(home)
        assertEquals("true", page.intent.getStringExtra("nightMode"))
        // Looked up afresh on each call, because the PDF view may not exist until the page
        // fragment is created.
        fun viewer() = page.findViewById<com.github.barteksc.pdfviewer.PDFView>(R.id.pdfView)
        waitFor { viewer()?.visibility == View.VISIBLE }
        assertTrue(viewer().isNightMode)
        // Turning the switch back off restores the day label.
        switch.isChecked = false
        assertEquals(app.getString(R.string.day_mode_new), text(home, R.id.txtMode))
    }

    @Test
    fun `share asks for storage, then sends the app with its image`() {
        val home = start(HomeActivity::class.java)
        // The first tap only makes a Dexter request, granted here; the grant is then also put on
        // the shadow application so the second tap goes on to share.
        home.findViewById<View>(R.id.btnShare).performClick()
        idle()
        answerPermissions(true)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in asked)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        home.findViewById<View>(R.id.btnShare).performClick()
        val chooser = started().last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real share intent in EXTRA_INTENT.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.share_subject, "TripuraDarpan"), share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=${app.packageName}"))
        val image = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared image URI must open and yield at least one byte.
        assertTrue(app.contentResolver.openInputStream(image)!!.use { it.read() != -1 })
    }

    @Test
    fun `feedback rates the app in the store, or mails the diagnostics`() {
        val home = start(HomeActivity::class.java)
        val store = "market://details?id=${app.packageName}"
        val web = "https://play.google.com/store/apps/details?id=${app.packageName}"
        // With checkActivities(true), starting an intent that no activity resolves fails; at first
        // only the web URL resolves, so the app must fall back to it, and once the market URL
        // resolves too it must be chosen.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), ResolveInfo())
        home.findViewById<View>(R.id.btnFeedback).performClick()
        click(app.getString(R.string.button_yes))
        click(app.getString(R.string.sure_ok))
        assertEquals(web, started().last().dataString)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)), ResolveInfo())
        home.findViewById<View>(R.id.btnFeedback).performClick()
        click(app.getString(R.string.button_yes))
        click(app.getString(R.string.sure_ok))
        assertEquals(store, started().last().dataString)

        // With checking off every intent starts; answering not_really and then yes must lead to a
        // mailto intent carrying the diagnostics.
        shadowOf(app).checkActivities(false)
        home.findViewById<View>(R.id.btnFeedback).performClick()
        click(app.getString(R.string.not_really))
        click(app.getString(R.string.button_yes))
        val mail = started().last()
        assertTrue(mail.dataString!!.startsWith("mailto:feedback@mail.example"))
        // The body text is percent-encoded in the data string, so it is decoded before the version
        // text is looked for.
        assertTrue(Uri.decode(mail.dataString).contains("App Version: 1.0 (1)"))
    }
}
