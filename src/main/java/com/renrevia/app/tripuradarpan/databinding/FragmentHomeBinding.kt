/*
 * Collects the home fragment's views from its root at construction: the paper image and buttons,
 * the night-mode switch with its label, the share and feedback buttons and the ad banner. Each is
 * non-null, so an id missing from the layout fails construction.
 */
package com.renrevia.app.tripuradarpan.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.ads.AdView
import com.renrevia.app.tripuradarpan.R

class FragmentHomeBinding(root: View) : LayoutBinding(root) {
    val imageks: ImageView = root.findViewById(R.id.imageks)
    val btnNewsPaperImage: ImageView = root.findViewById(R.id.btnNewsPaperImage)
    val btnNextPageCall: Button = root.findViewById(R.id.btnNextPageCall)
    val myswitch: Switch = root.findViewById(R.id.myswitch)
    val txtMode: TextView = root.findViewById(R.id.txtMode)
    val btnShare: Button = root.findViewById(R.id.btnShare)
    val btnFeedback: Button = root.findViewById(R.id.btnFeedback)
    val adView: AdView = root.findViewById(R.id.adView)
}
