/*
 * Adds or removes BackPressHandler instances that should receive back presses.
 */
package com.renrevia.app.tripuradarpan.model

interface BackPressRegistrar{
    fun registerHandler(handler: BackPressHandler)
    fun unregisterHandler(handler: BackPressHandler)
}
