/*
 * Binds the page fragment's layout without exposing any of its views.
 */
package com.renrevia.app.tripuradarpan.databinding

import android.view.View

class FragmentPageBinding(root: View) : LayoutBinding(root)
