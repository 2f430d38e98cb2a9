/*
 * Base for the app's Robolectric tests. Each test starts activities through start(), which records
 * their controllers for teardown and refuses the home screen's permission request, then drives the
 * main looper with idle() or waitFor() until the app's work settles. A local HTTP server serves
 * the byte bodies put in files and logs every asked path in requests, while paper() writes a day's
 * document to Firestore whose page URLs point back at that server. Intents the app starts are
 * drained into one shared list by started(), and helpers that answer an intent remove it so later
 * lookups see only fresh ones. Before each test Picasso's provider is registered, the user is
 * signed out and the three known days are cleared; afterwards the activities are torn down and the
 * server stops.
 */
package com.renrevia.app.tripuradarpan

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.karumi.dexter.DexterActivity
import com.renrevia.app.tripuradarpan.home.HomeActivity
import com.renrevia.app.tripuradarpan.pages.PageActivity
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the app as the device would: this class does the host's part (the system's account chooser,
 * permission dialog and Picasso's provider start) and serves the paper's PDFs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity built by start(), kept so close() can pause, stop and destroy each one after
     * the test.
     */
    private val controllers = ArrayList<ActivityController<*>>()
    /**
     * Accumulated started intents; each nextStartedActivity call consumes one, so they are kept
     * here to be looked at more than once.
     */
    private val started = ArrayList<Intent>()

    /** The permissions that the app's last Dexter request asked the system for. */
    protected var asked = emptyList<String>()

    /** Bodies the server answers with, by path; any other path is answered 404. */
    protected val files = HashMap<String, ByteArray>()
    /**
     * Paths the server was asked for, in arrival order; a test reads it to prove a file was or was
     * not downloaded.
     */
    protected val requests = ArrayList<String>()
    /**
     * Port 0 lets the system choose a free port, read back by url(); a backlog of 0 takes the
     * default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = synchronized(requests) {
                requests += exchange.requestURI.path
                files[exchange.requestURI.path]
            }
            // A length of -1 tells HttpServer that no body follows, which is how a 404 goes out; a
            // 200 announces the exact byte count.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    /**
     * Prefixes a path with the server's origin and chosen port; paper() stores page paths this
     * way, so url("/1.pdf") is what the app is expected to download.
     */
    protected fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Before
    fun host() {
        // Registers Picasso's provider under its package-derived authority, so Picasso has a
        // context for loading images.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        // Each test begins signed out whatever an earlier test left behind.
        FirebaseAuth.getInstance().signOut()
        // paper() with no pages marks each day as none, so only pages a test writes itself are
        // seen.
        listOf(TODAY, YESTERDAY, PICKED).forEach { paper(it) }
    }

    @After
    fun close() {
        // Tears down the activities start() built, in the order they were started.
        controllers.forEach { it.pause().stop().destroy() }
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0)
    }

    /** Runs the main thread's due tasks, failing if they never run out, then lets 50 ms pass. */
    protected fun idle() {
        val looper = shadowOf(Looper.getMainLooper())
        // 10000 tasks is the cap: a looper that keeps posting new work past that counts as never
        // idling.
        repeat(10000) {
            // Once no task is due, advancing the clock 50 ms also runs delayed tasks that fall due
            // in that time.
            if (looper.isIdle) return looper.idleFor(Duration.ofMillis(50))
            looper.runOneTask()
        }
        fail("the main thread never idles")
    }

    /**
     * Polls done after each idle(), sleeping 10 ms between tries so background threads such as the
     * server and downloads can progress; after 1000 tries, at least 10 s of real time, the test
     * fails.
     */
    protected fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Writes the app's paper for [date] into the store, or takes it away when no page is given. */
    protected fun paper(date: String, vararg pages: String) {
        // SetOptions.merge replaces only the listed fields, so clearing a day sets paperName to
        // none while pages, totalPages and publishedAt from before stay. Example: paper(TODAY,
        // "/1.pdf", "/2.pdf") stores two server URLs, totalPages 2 and publishedAt TODAY followed
        // by 06:00 AM.
        FirebaseFirestore.getInstance().collection("paperData").document(date).set(
            if (pages.isEmpty()) mapOf("paperName" to "none") else mapOf(
                "paperName" to "TripuraDarpan", "paperDate" to date, "pages" to pages.map(::url),
                "totalPages" to pages.size.toLong(), "publishedAt" to "$date 06:00 AM"
            ), SetOptions.merge()
        )
    }

    protected fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T {
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible.
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers += controller
        idle()
        // HomeActivity starts a Dexter permission request on launch; answerPermissions needs that
        // intent and throws when none was started, and refusing it here is the default a test can
        // override by answering again.
        if (type == HomeActivity::class.java) answerPermissions(false)
        return controller.get()
    }

    /** Intents the app started so far, oldest first. */
    protected fun started(): List<Intent> {
        // generateSequence stops at the first null, so this drains every pending intent into the
        // shared list that pick() and answerPermissions() also remove entries from.
        generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started)
        return started
    }

    /**
     * The newest started intent aimed at that class, or null.
     */
    protected fun startedFor(component: Class<*>) = started().lastOrNull { it.component?.className == component.name }

    /** Runs the permission request that Dexter started and answers it as the user would. */
    protected fun answerPermissions(grant: Boolean) {
        // Builds DexterActivity from the intent the app started, so it makes the platform
        // permission request that the shadow records.
        val controller = Robolectric.buildActivity(DexterActivity::class.java, startedFor(DexterActivity::class.java)!!).setup()
        idle()
        val request = shadowOf(controller.get()).lastRequestedPermission
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
        controller.pause().stop().destroy()
        // Iterates over a copy, since removing from started while walking it would fail; dropping
        // both the platform request and Dexter's intent leaves only new ones for the next lookup.
        started().toList().forEach { if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS || it.component?.className == DexterActivity::class.java.name) started.remove(it) }
        idle()
        // asked is set only after idle() has delivered the result to the app.
        asked = request.requestedPermissions.toList()
    }

    /** A Google account on the device; its authenticator holds [token] as the app's ID token. */
    protected fun addAccount(email: String, token: String? = idToken(email)) {
        val account = Account(email, "com.google")
        shadowOf(AccountManager.get(app)).addAccount(account)
        // The token type joins the audience prefix with the web client id string resource; a null
        // token stores none, which the sign-in failure test relies on.
        AccountManager.get(app).setAuthToken(account,
            "audience:server:client_id:" + app.getString(R.string.your_web_client_id), token)
    }

    /**
     * Builds an unsigned JWT: header and claims, each URL-safe base64 without padding or line
     * breaks, joined by dots with an empty signature. The name claim is the part of the email
     * before '@', so an email beginning reader@ gives reader, and the picture points at /photo.png
     * on the local server.
     */
    private fun idToken(email: String): String {
        fun encode(text: String) = Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val claims = JSONObject().put("sub", "uid-$email").put("email", email)
            .put("name", email.substringBefore('@')).put("picture", url("/photo.png"))
        return encode("""{"alg":"none"}""") + "." + encode(claims.toString()) + "."
    }

    /** Answers the account chooser that sign-in opened, as the system does; null dismisses it. */
    protected fun pick(home: Activity, email: String?) {
        // last() throws when sign-in opened no chooser; removing it makes a later pick wait for a
        // new one.
        val chooser = started().last { it.component?.className == "android.accounts.ChooseTypeAndAccountActivity" }
        started.remove(chooser)
        // Delivers the result to home's activity result handler as the system would: canceled with
        // no data when email is null, otherwise OK with the account name and the Google type.
        shadowOf(home).receiveResult(chooser, if (email == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            email?.let { Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, it).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google") })
        idle()
    }

    protected fun signIn(email: String): HomeActivity {
        // The account must exist before start, so the chooser that home opens can be answered with
        // it.
        addAccount(email)
        val home = start(HomeActivity::class.java)
        pick(home, email)
        return home
    }

    protected fun menu(home: HomeActivity, id: Int) {
        // performIdentifierAction runs the same handler as tapping the toolbar item.
        home.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        idle()
    }

    protected fun menuTitle(home: HomeActivity) = home.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.logOut).title.toString()

    /** Taps the paper, lets the interstitial play, and starts the PageActivity that the app asked for. */
    protected fun openPaper(home: HomeActivity): PageActivity {
        home.findViewById<View>(R.id.btnNewsPaperImage).performClick()
        idle()
        // The tap only makes home start an intent; that intent is built here into a real
        // PageActivity, and !! fails the test when home started none.
        return start(PageActivity::class.java, startedFor(PageActivity::class.java)!!)
    }

    protected fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Top-left pixel of the image's bitmap, or null when the drawable is not a BitmapDrawable.
     */
    protected fun pixel(view: ImageView) = (view.drawable as? BitmapDrawable)?.bitmap?.getPixel(0, 0)

    /**
     * Decodes the drawable resource so pixel() results can be compared to it by colour.
     */
    protected fun color(drawable: Int) = BitmapFactory.decodeResource(app.resources, drawable).getPixel(0, 0)

    protected fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Depth-first search of the view tree for the first TextView whose text matches exactly.
     */
    protected fun View.withText(text: String): View? =
        if (this is TextView && this.text.toString() == text) this
        else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.withText(text) }

    protected fun click(button: String) {
        // Finds the button by its visible text in the latest dialog; !! fails the test when no
        // such view exists.
        dialog().window!!.decorView.withText(button)!!.performClick()
        idle()
    }

    companion object {
        /**
         * The calendar is moved by offset days; the English locale fixes month names, so ddMMMyyyy
         * gives a two-digit day, three-letter month and four-digit year.
         */
        private fun day(offset: Int, pattern: String = "dd/MM/yyyy") =
            SimpleDateFormat(pattern, Locale.ENGLISH).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }.time)

        /**
         * Offsets 0, -1, -10 and -20 days; host() clears the first three, while OTHER is never
         * written, so no paper exists for it.
         */
        val TODAY = day(0)
        val YESTERDAY = day(-1)
        val PICKED = day(-10)
        val OTHER = day(-20)
        val TODAY_FILE = day(0, "ddMMMyyyy")
        val YESTERDAY_FILE = day(-1, "ddMMMyyyy")

        /** A one-page PDF of 2600 bytes. */
        val PDF = ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").padEnd(2600, ' ').toByteArray()
    }
}
