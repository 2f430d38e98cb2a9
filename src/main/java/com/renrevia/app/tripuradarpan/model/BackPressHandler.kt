/*
 * Lets a component say whether it consumed a back press.
 */
package com.renrevia.app.tripuradarpan.model

/**
 * onBackPressed returns true when the press was handled.
 */
interface BackPressHandler{
    fun onBackPressed(): Boolean
}
