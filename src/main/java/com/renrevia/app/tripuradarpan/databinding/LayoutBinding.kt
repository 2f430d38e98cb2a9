/*
 * Gives every binding one ViewDataBinding base with no component and zero local field observers,
 * and answers every bind, set or change call with nothing to do.
 */
package com.renrevia.app.tripuradarpan.databinding

import android.view.View
import androidx.databinding.ViewDataBinding

/**
 * Base of the hand-written bindings that stand in for the data-binding compiler's output. The
 * layouts declare no variables, so there is nothing to bind or observe.
 */
abstract class LayoutBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    init {
        // Tags the root view with this binding, so later lookups from that view find this same
        // object.
        setRootTag(root)
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun setVariable(variableId: Int, value: Any?) = false

    override fun executeBindings() {}

    override fun invalidateAll() {}

    override fun hasPendingBindings() = false
}
