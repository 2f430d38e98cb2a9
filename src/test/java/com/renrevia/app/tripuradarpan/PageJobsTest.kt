/*
 * Checks the paper's page screen: tabs built from the stored page URLs, the date shown and picked,
 * the fallback to yesterday, the error layout, and each page fragment's download, cache and
 * reload. Tests sign in and open the paper through AppTest, then poll with waitFor, because
 * Firestore reads and downloads finish off the main thread. The helpers read the view pager's
 * adapter and the one PageFragment the fragment manager holds, so they assume a single page
 * fragment is attached at a time.
 */
package com.renrevia.app.tripuradarpan

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.tabs.TabLayout
import com.renrevia.app.tripuradarpan.pages.PageActivity
import com.renrevia.app.tripuradarpan.pages.PageFragment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PageJobsTest : AppTest() {
    /**
     * Tab titles in tab order.
     */
    private fun tabs(page: PageActivity) = page.findViewById<TabLayout>(R.id.tabs).let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
    }

    /**
     * The URL each pager item was created with, read from its fragment's Text argument; the cast
     * needs the app's own adapter.
     */
    private fun pageUrls(page: PageActivity) = page.findViewById<ViewPager>(R.id.viewPager).adapter!!.let { adapter ->
        (0 until adapter.count).map { (adapter as PageActivity.MyViewPagerAdapter).getItem(it).requireArguments().getString("Text") }
    }

    /**
     * The error state: error layout visible with both sorry texts, and the tabs not visible.
     */
    private fun showsError(page: PageActivity) = page.findViewById<View>(R.id.errorLayout).visibility == View.VISIBLE &&
        text(page, R.id.textViewBig) == app.getString(R.string.sorry) &&
        text(page, R.id.textViewSmall) == app.getString(R.string.sorry_message) &&
        page.findViewById<View>(R.id.tabs).visibility != View.VISIBLE

    /** Picks [date] in the date picker that the date button opens. */
    private fun pickDate(page: PageActivity, date: String) {
        page.findViewById<View>(R.id.btnDateShow).performClick()
        // The picker may open from a posted task, so this waits until it is the latest dialog.
        waitFor { ShadowDialog.getLatestDialog() is DatePickerDialog }
        val day = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(date)!!
        val picker = dialog() as DatePickerDialog
        // Date counts years from 1900 and months from 0, the same zero-based month updateDate
        // takes, so only the year needs adding back.
        picker.updateDate(day.year + 1900, day.month, day.date)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun fragment(page: PageActivity) =
        page.supportFragmentManager.fragments.filterIsInstance<PageFragment>().single().requireView()

    private fun fragmentText(page: PageActivity, id: Int) = fragment(page).findViewById<TextView>(id).text.toString()

    private fun shown(page: PageActivity) = fragment(page).findViewById<PDFView>(R.id.pdfView).visibility == View.VISIBLE

    private fun reloadShown(page: PageActivity) = fragment(page).findViewById<View>(R.id.btnReload).visibility == View.VISIBLE

    @Test
    fun `the paper's pages show as tabs in their order`() {
        // The pages are stored out of order; tabs are numbered Page 1 to 3 by position while the
        // URLs keep their stored order.
        paper(TODAY, "/3.pdf", "/1.pdf", "/2.pdf")
        val page = openPaper(signIn("tabs@mail.example"))
        waitFor { tabs(page).size == 3 }
        assertEquals(listOf("Page 1", "Page 2", "Page 3"), tabs(page))
        assertEquals(listOf("/3.pdf", "/1.pdf", "/2.pdf").map(::url), pageUrls(page))
        assertEquals(TODAY, text(page, R.id.txtDate))
    }

    @Test
    fun `without today's paper home shows red and the pages fall back to yesterday's`() {
        // Only yesterday has pages, so home shows no_paper_today with a red image and the pages
        // fall back to yesterday's.
        paper(YESTERDAY, "/y.pdf")
        files["/y.pdf"] = PDF
        val home = signIn("early@mail.example")
        assertEquals(app.getString(R.string.no_paper_today), text(home, R.id.txtPubDateKs))
        assertEquals(color(R.drawable.red), pixel(home.findViewById(R.id.imageks)))
        val page = openPaper(home)
        waitFor { tabs(page).size == 1 }
        assertEquals(listOf(url("/y.pdf")), pageUrls(page))
        assertEquals(YESTERDAY, text(page, R.id.txtDate))
        waitFor { shown(page) }
        // The cached file name joins the day in ddMMMyyyy, the paper name and the last segment of
        // the page URL.
        assertTrue(File(page.cacheDir, "$YESTERDAY_FILE-TripuraDarpan-y.pdf").exists())
    }

    @Test
    fun `with no paper at all, or none on a picked day, the error layout shows`() {
        val home = signIn("late@mail.example")
        // No day has a paper yet, so the page opens straight into the error state with a sorry
        // snackbar.
        val none = openPaper(home)
        assertTrue(showsError(none))
        assertEquals(app.getString(R.string.sorry_snackbar),
            none.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())

        paper(TODAY, "/t.pdf")
        val page = openPaper(home)
        waitFor { tabs(page).size == 1 }
        // OTHER was never written, so picking it shows the error again while the date label
        // follows the pick.
        pickDate(page, OTHER)
        assertTrue(showsError(page))
        assertEquals(OTHER, text(page, R.id.txtDate))
    }

    @Test
    fun `another day's paper is read from the date picker, and today's again`() {
        paper(TODAY, "/t.pdf")
        paper(PICKED, "/p1.pdf", "/p2.pdf")
        val page = openPaper(signIn("archivist@mail.example"))
        waitFor { tabs(page).size == 1 }
        pickDate(page, PICKED)
        waitFor { tabs(page).size == 2 }
        assertEquals(listOf("/p1.pdf", "/p2.pdf").map(::url), pageUrls(page))
        assertEquals(PICKED, text(page, R.id.txtDate))
        // Rewriting today with three pages while PICKED is shown must not change the list; only
        // picking today again loads the three.
        paper(TODAY, "/t1.pdf", "/t2.pdf", "/t3.pdf")
        idle()
        assertEquals(listOf("/p1.pdf", "/p2.pdf").map(::url), pageUrls(page))
        pickDate(page, TODAY)
        waitFor { tabs(page).size == 3 }
        assertEquals(TODAY, text(page, R.id.txtDate))
    }

    @Test
    fun `a page is downloaded with its progress and shown`() {
        paper(TODAY, "/1.pdf")
        files["/1.pdf"] = PDF
        val page = openPaper(signIn("downloader@mail.example"))
        waitFor { tabs(page).size == 1 && shown(page) }
        // download_data is expected to get "2" for both arguments, which agrees with the 2600-byte
        // body counted in whole kilobytes (2600 / 1024 = 2); the cached file must equal the served
        // bytes, and night mode stays off.
        assertEquals("100%", fragmentText(page, R.id.text_view))
        assertEquals(app.getString(R.string.download_data, "2", "2"), fragmentText(page, R.id.text_view1))
        assertEquals(TODAY, fragmentText(page, R.id.text_view2))
        assertTrue(File(page.cacheDir, "$TODAY_FILE-TripuraDarpan-1.pdf").readBytes().contentEquals(PDF))
        assertFalse(fragment(page).findViewById<PDFView>(R.id.pdfView).isNightMode)
    }

    @Test
    fun `a cached page is shown without downloading it again`() {
        paper(TODAY, "/1.pdf")
        // The file is put in the cache under the name the app gives it, so the page must show
        // without the server ever being asked for /1.pdf.
        File(app.cacheDir, "$TODAY_FILE-TripuraDarpan-1.pdf").writeBytes(PDF)
        val page = openPaper(signIn("offline@mail.example"))
        waitFor { tabs(page).size == 1 && shown(page) }
        assertTrue(requests.none { it == "/1.pdf" })
    }

    @Test
    fun `a failed download offers a reload that retries`() {
        // No body is served, so the download gets a 404 and the fragment offers reload.
        paper(TODAY, "/1.pdf")
        val page = openPaper(signIn("unlucky@mail.example"))
        waitFor { tabs(page).size == 1 && reloadShown(page) }
        assertEquals(app.getString(R.string.oops), fragmentText(page, R.id.text_view))
        assertEquals(app.getString(R.string.error_dwonload), fragmentText(page, R.id.text_view1))
        assertFalse(shown(page))

        files["/1.pdf"] = PDF
        // After the body is put in place, reload shows reloading at once and then the page, and
        // the reload button hides.
        fragment(page).findViewById<View>(R.id.btnReload).performClick()
        assertEquals(app.getString(R.string.reloading), fragmentText(page, R.id.text_view))
        waitFor { shown(page) }
        assertFalse(reloadShown(page))
    }

    @Test
    fun `a file that is no PDF fails and is not kept`() {
        paper(TODAY, "/1.pdf")
        // An HTML body under a .pdf path must fail just like a missing file and leave no cache
        // file behind.
        files["/1.pdf"] = "<html>moved</html>".toByteArray()
        val page = openPaper(signIn("misled@mail.example"))
        waitFor { tabs(page).size == 1 && reloadShown(page) }
        assertEquals(app.getString(R.string.oops), fragmentText(page, R.id.text_view))
        assertFalse(shown(page))
        assertFalse(File(page.cacheDir, "$TODAY_FILE-TripuraDarpan-1.pdf").exists())
    }
}
