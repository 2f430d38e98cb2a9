/*
 * Renders HomeActivity once in a 411 by 891 dp window with native graphics, saves the drawn decor
 * view as a PNG and prints the visible texts in tree order. Unlike AppTest it starts no server,
 * signs nobody out and answers no permission request; it registers only Picasso's provider and
 * idles the main looper once before drawing.
 */
package com.renrevia.app.tripuradarpan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.renrevia.app.tripuradarpan.home.HomeActivity
import com.squareup.picasso.PicassoProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app from HomeActivity with Robolectric as its Android host, doing only the host's
 * part: it writes target/home.png of the window and prints the texts it shows. Left out of the
 * test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launcher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "${app.packageName}.com.squareup.picasso")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val window = home.window.decorView
        // The bitmap takes the decor view's laid-out size in pixels, so that size must be
        // non-zero; setup() and the idle before it supply the layout.
        val image = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(image))
        // target is relative to the working directory and must already exist; the PNG is written
        // at quality 100.
        File("target/home.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Depth-first: a view that is not visible hides its whole subtree, and blank texts are
        // dropped.
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        println("HomeActivity shows: " + texts(window).joinToString(" | "))
    }
}
