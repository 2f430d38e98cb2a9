/*
 * Constants shared across the app: the paper name, an ads switch and the ad unit IDs.
 */
package com.renrevia.app.tripuradarpan.model

class Reference{
    companion object{
        const val paperNameOrginal ="TripuraDarpan"

        /**
         * As a compile-time constant, switching ads off needs a rebuild.
         */
        const val enableAds = true
        const val interstitialAdID="YOUR_INTERSTITIAL_AD_UNIT_ID"
        const val bannerAdsID="YOUR_BANNER_AD_UNIT_ID"
        const val rewardedAdID="YOUR_REWARDED_AD_UNIT_ID"
    }
}
