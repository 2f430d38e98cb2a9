/*
 * Turns a layout id into the binding that wraps that layout's inflated root view, covering exactly
 * four layouts. Every other question the framework can ask answers as if no layout were known:
 * null for other ids and for multi-root layouts, 0 for tags, null for variable names.
 */
package androidx.databinding

import android.view.View
import com.renrevia.app.tripuradarpan.R
import com.renrevia.app.tripuradarpan.databinding.ActivityHomeBinding
import com.renrevia.app.tripuradarpan.databinding.ActivityPageBinding
import com.renrevia.app.tripuradarpan.databinding.FragmentHomeBinding
import com.renrevia.app.tripuradarpan.databinding.FragmentPageBinding

/**
 * Written by hand in place of the data-binding compiler's output. DataBindingUtil loads it by name
 * and asks it for the binding of each inflated layout.
 */
class DataBinderMapperImpl : DataBinderMapper() {
    /**
     * Each binding looks up its child views in its constructor, so the view passed here must be
     * the root inflated from that same layout; an unlisted layoutId gives null.
     */
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.activity_home -> ActivityHomeBinding(view)
            R.layout.fragment_home -> FragmentHomeBinding(view)
            R.layout.activity_page -> ActivityPageBinding(view)
            R.layout.fragment_page -> FragmentPageBinding(view)
            else -> null
        }

    /**
     * Layouts with several root views are never matched, so this lookup always answers null.
     */
    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?): Int = 0

    override fun convertBrIdToString(localId: Int): String? = null
}
