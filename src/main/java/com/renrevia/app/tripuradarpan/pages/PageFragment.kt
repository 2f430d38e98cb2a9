/*
 * Shows one newspaper page as a PDF. onCreate reads the paper name, night mode, page URL and dates
 * from the fragment arguments. onViewCreated starts a RetrievePDFStream task, which downloads the
 * PDF into the cache directory and feeds progress to updateStatus. When the task finishes,
 * fileDownload loads the cached file into the PDFView. Any failure calls errorDone, which shows
 * the reload button, and reload starts a new task on the same URL.
 */
package com.renrevia.app.tripuradarpan.pages

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.android.material.button.MaterialButton
import com.renrevia.app.tripuradarpan.R
import com.renrevia.app.tripuradarpan.databinding.FragmentPageBinding

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale

import org.jetbrains.anko.runOnUiThread

class PageFragment : Fragment() {
    private lateinit var binding: FragmentPageBinding
    /**
     * Holds the latest download task; each reload replaces it, and onDetach cancels it.
     */
    private var asyncTask: RetrievePDFStream? = null

    /**
     * These defaults are replaced in onCreate; because each argument passes through toString, a
     * missing key becomes the text "null".
     */
    private var paperName = ""
    /**
     * Kept as text and converted only when the PDF loads; night mode turns on only for "true", in
     * any letter case.
     */
    private var nightMode = "false"
    private var url = ""
    private var dateToday = ""
    /**
     * Used as the prefix of the cache file name, so the same page on a different date gets its own
     * file.
     */
    private var dateTodayFileName = ""


    override fun onDetach() {
        super.onDetach()
        asyncTask!!.cancel(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paperName = arguments?.get("paperName").toString()
        nightMode = arguments?.get("nightMode").toString()
        url = arguments?.get("Text").toString()
        dateToday = arguments?.get("dateToday").toString()
        dateTodayFileName = arguments?.get("dateTodayFileName").toString()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_page, container, false)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hidden until the onLoad callback in fileDownload makes it visible, so no PDF shows until
        // the file has loaded.
        requireView().findViewById<PDFView>(R.id.pdfView).visibility =View.INVISIBLE
        // The last URL segment names the file; for example, ".../page3.pdf" gives "page3.pdf".
        val name = url.substring(url.lastIndexOf('/') + 1, url.length)

        val formatterDateToday = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
         // Throws ParseException unless dateToday matches dd/MM/yyyy, and a missing argument gives
         // "null", which does not match.
         val dateResultToday = formatterDateToday.parse(dateToday)



        requireView().findViewById<TextView>(R.id.text_view2).text = SimpleDateFormat("dd/MM/yyyy").format(dateResultToday)

        asyncTask = RetrievePDFStream(name)
        asyncTask!!.execute(url)

        // Reload hides the PDF and the button, resets the status texts and runs a fresh task on
        // the same URL.
        requireView().findViewById<MaterialButton>(R.id.btnReload).setOnClickListener {
            requireView().findViewById<PDFView>(R.id.pdfView).visibility =View.INVISIBLE
            val name = url.substring(url.lastIndexOf('/') + 1, url.length)
            requireView().findViewById<TextView>(R.id.text_view).text = getString(R.string.reloading)
            requireView().findViewById<TextView>(R.id.text_view1).text = getString(R.string.reloading_wait)
            requireView().findViewById<MaterialButton>(R.id.btnReload).visibility =View.INVISIBLE
            asyncTask = RetrievePDFStream(name)
            asyncTask!!.execute(url)

        }
    }

    /**
     * The file name must match the one built in doInBackground, or the downloaded file is not
     * found.
     */
    fun fileDownload(filename: String) {

        val desFile = File(requireContext().cacheDir, dateTodayFileName+"-"+paperName+"-"+filename)
        try {

            // Pages swipe horizontally, fit the view width and snap one page at a time.
            requireView().findViewById<PDFView>(R.id.pdfView).fromFile(desFile).
            enableSwipe(true). swipeHorizontal(true). enableDoubletap(true).defaultPage(0).onLoad{
                    requireView().findViewById<PDFView>(R.id.pdfView).visibility =View.VISIBLE
            }.
            onError{
                desFile.delete()
                errorDone()
            }.
            pageFitPolicy(FitPolicy.WIDTH).pageSnap(true).pageFling(false)
                .nightMode(nightMode.toBoolean()).enableAntialiasing(true).load()
        }catch (e: Exception){
            requireView().findViewById<PDFView>(R.id.pdfView).visibility =View.INVISIBLE
            desFile.delete()
            errorDone()
        }
    }

    /**
     * values holds the percent, the bytes downloaded and the total bytes, in that order. For
     * example, 25, 250000 and 1000000 show "25%" and 250 of 1000 KB.
     */
    fun updateStatus(vararg values: Int?) {
        // Exceptions are swallowed, so an update that arrives after the view is gone (when
        // requireView throws) does nothing.
        try {
            val data = values[0] ?: 0
            val totalSize = values.get(2) ?: 1
            val totalSizeKB = totalSize / 1000

            val downloadedSize = values.get(1) ?: 1
            val downloadedKB = downloadedSize / 1000

            val strTotalSize = String.format("%d", totalSizeKB)
            val strDownloadSize = String.format("%d", downloadedKB)

            val percentage = String.format("%d", data) + "%"
            requireView().findViewById<TextView>(R.id.text_view).text = percentage
            requireView().findViewById<TextView>(R.id.text_view1).text = getString(R.string.download_data, strDownloadSize,strTotalSize)
        } catch (e: Exception) {
        }
    }

    /**
     * Touches views, so callers on a background thread must post it to the main thread.
     */
    fun errorDone() {

       requireView().findViewById<TextView>(R.id.text_view).text = getString(R.string.oops)
       requireView().findViewById<TextView>(R.id.text_view1).text = getString(R.string.error_dwonload)
       requireView().findViewById<MaterialButton>(R.id.btnReload).isEnabled = true
       requireView().findViewById<MaterialButton>(R.id.btnReload).visibility =View.VISIBLE

    }

    /**
     * An inner class, so it can read the fragment's fields and call its methods.
     */
    inner class RetrievePDFStream(val filename: String) :
        AsyncTask<String?, Int?, Boolean>() {


        override fun onCancelled(result: Boolean?) {
            super.onCancelled(result)
            cancel(true)
        }

        /**
         * Runs on the main thread, which is why it may update the views through updateStatus.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            updateStatus(*values)
            super.onProgressUpdate(*values)
        }

        /**
         * Returns true on a cache hit or a finished download, and false when the length is unknown
         * or an IOException occurs.
         */
        override fun doInBackground(vararg strings: String?): Boolean? {

            try {
                val file = File(requireContext().cacheDir, dateTodayFileName+"-"+paperName+"-"+filename)
                // On a cache hit no progress is published, so the status texts stay as they were.
                if (file.exists()) {
                    // file already exists
                    return true
                }

                val outputStream = FileOutputStream(file)
                val url = URL(strings[0])
                // contentLength is -1 when the server sends no length.
                val c = url.openConnection() as HttpURLConnection

                // get content length
                val lengthOfFile = c.contentLength

                // check for successful download
                if (lengthOfFile > -1) {

                    val input: InputStream = url.openStream()
                    val buffer = BufferedInputStream(input)
                    val data = ByteArray(DEFAULT_BUFFER_SIZE)

                    var read = true
                    var count = 0
                    var total: Long = 0
                    while (read) {
                        count = buffer.read(data)
                        if (count != -1) {
                            total += count

                            val totalFileSize = lengthOfFile.toLong()

                            // Computed in Long to avoid overflow; for example, 512000 of 2048000
                            // bytes gives 25.
                            val progress = (total * 100 / totalFileSize).toInt()

                            outputStream.write(data, 0, count)
                            publishProgress(progress,total.toInt(),totalFileSize.toInt())
                        } else {
                            read = false
                        }
                    }

                    outputStream.flush()
                    outputStream.close()
                    buffer.close()
                    c.disconnect()
                    return true
                }else{
                    outputStream.close()
                    c.disconnect()
                    return false
                }
            } catch (e: IOException) {
                // doInBackground runs off the main thread, so the error UI is posted to it.
                context?.runOnUiThread { errorDone() }
                return false
            }
        }

        /**
         * Any non-null result reaches fileDownload; a missing or broken file then ends in its
         * onError or catch, which calls errorDone.
         */
        override fun onPostExecute(result: Boolean?) {
            if (result != null) {
                fileDownload(filename)
            }
        }
    }

}
