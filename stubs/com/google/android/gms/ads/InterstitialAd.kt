// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a request completes on the main
// thread with an ad, and show() plays it and closes it. Only the members this app calls.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

object MobileAds {
    @JvmStatic
    fun initialize(context: Context?, applicationCode: String?) {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdListener {
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    var isLoading = false
        private set

    fun loadAd(request: AdRequest) {
        isLoading = true
        Handler(Looper.getMainLooper()).post {
            isLoading = false
            isLoaded = true
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        // No ad appears and onAdClosed is posted at once, where the real ad closes only when the
        // user dismisses it.
        Handler(Looper.getMainLooper()).post { adListener?.onAdClosed() }
    }
}

/** The banner's place in the layout; no ad is drawn. */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
