// Stand-in for android-pdf-viewer's FitPolicy (see PDFView.kt).
package com.github.barteksc.pdfviewer.util

/**
 * The library also has HEIGHT and BOTH.
 */
enum class FitPolicy { WIDTH }
