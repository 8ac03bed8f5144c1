/*
 * Hosts an AdMob banner AdView in Compose through AndroidView: the factory builds, sizes and loads
 * it once, and onRelease destroys it.
 */
package com.rentaza.adblocker.ui.components

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

@Composable
fun AdBanner(modifier: Modifier = Modifier, enabled: Boolean = true) {
    // When disabled nothing is composed, so no AdView is created or requested.
    if (!enabled) return
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            AdView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                adSize = AdSize.BANNER
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                // Loading inside factory sends one request per created view, not one per
                // recomposition.
                loadAd(AdRequest.Builder().build())
            }
        },
        onRelease = { it.destroy() },
    )
}
