// Stand-in for android-pdf-viewer's PDFView, whose renderer is native Android code that no registry
// serves: load() reads the file and reports its page count, or an error when it is no PDF. No page
// is drawn. Only the members this app calls.
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import java.io.File
import java.io.IOException

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var isNightMode = false
        private set

    fun fromFile(file: File) = Configurator(file)

    inner class Configurator internal constructor(private val file: File) {
        private var onLoad: OnLoadCompleteListener? = null
        private var onError: OnErrorListener? = null
        private var nightMode = false

        // These settings are ignored, where the library applies them to how pages are shown and
        // moved.
        fun enableSwipe(enable: Boolean) = this
        fun swipeHorizontal(horizontal: Boolean) = this
        fun enableDoubletap(enable: Boolean) = this
        fun defaultPage(page: Int) = this
        fun pageFitPolicy(policy: FitPolicy) = this
        fun pageSnap(snap: Boolean) = this
        fun pageFling(fling: Boolean) = this
        fun enableAntialiasing(enable: Boolean) = this
        fun onLoad(listener: OnLoadCompleteListener) = apply { onLoad = listener }
        fun onError(listener: OnErrorListener) = apply { onError = listener }
        fun nightMode(nightMode: Boolean) = apply { this.nightMode = nightMode }

        // This runs at once on the caller's thread, so onLoad fires before load returns; the
        // library decodes in the background.
        fun load() {
            isNightMode = nightMode
            try {
                val text = String(file.readBytes(), Charsets.ISO_8859_1)
                if (!text.startsWith("%PDF-")) throw IOException("${file.name} is not a PDF")
                onLoad?.loadComplete(Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count())
            } catch (e: IOException) {
                onError?.onError(e)
            }
        }
    }
}
