/*
 * Holds the page screen's views, found once from the root when the binding is built: the date row
 * and its button, the tab strip with its pager, and the error layout with its two texts. Each
 * property is typed non-null, so an id missing from the layout throws as soon as the binding is
 * created.
 */
package com.renrevia.app.tripuradarpan.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.renrevia.app.tripuradarpan.R

class ActivityPageBinding(root: View) : LayoutBinding(root) {
    val constrantView: LinearLayout = root.findViewById(R.id.constrantView)
    val txtDate: TextView = root.findViewById(R.id.txtDate)
    val btnDateShow: Button = root.findViewById(R.id.btnDateShow)
    val tabs: TabLayout = root.findViewById(R.id.tabs)
    val viewPager: ViewPager = root.findViewById(R.id.viewPager)
    val errorLayout: LinearLayout = root.findViewById(R.id.errorLayout)
    val textViewBig: TextView = root.findViewById(R.id.textViewBig)
    val textViewSmall: TextView = root.findViewById(R.id.textViewSmall)
}
