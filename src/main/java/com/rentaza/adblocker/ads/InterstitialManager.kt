package com.rentaza.adblocker.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/** Keeps at most one loaded interstitial and shows it once. */
object InterstitialManager {
    private const val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
    private var ad: InterstitialAd? = null

    fun load(context: Context) {
        InterstitialAd.load(context, AD_UNIT_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(loaded: InterstitialAd) { ad = loaded }
            override fun onAdFailedToLoad(error: LoadAdError) { ad = null }
        })
    }

    /** Shows the loaded interstitial, if any, and loads the next one. */
    fun showIfAvailable(activity: Activity) {
        val current = ad ?: return
        ad = null
        current.show(activity)
        load(activity)
    }
}
