/*
 * Wraps the home screen's root view and resolves its name, email and round image views once, at
 * construction, by findViewById on that root.
 */
package com.renrevia.app.tripuradarpan.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.renrevia.app.tripuradarpan.R

class ActivityHomeBinding(root: View) : LayoutBinding(root) {
    val txtNameNew: TextView = root.findViewById(R.id.txtNameNew)
    val txtEmailNew: TextView = root.findViewById(R.id.txtEmailNew)
    val circularImageViewNew: ImageView = root.findViewById(R.id.circularImageViewNew)
}
