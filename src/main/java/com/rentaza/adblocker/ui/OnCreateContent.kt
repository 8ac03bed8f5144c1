/*
 * Renders the activity's main screen with the view model and two callbacks remembered per
 * activity, so recomposition reuses them: one requests a VPN start, one stops it.
 */
package com.rentaza.adblocker.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.rentaza.adblocker.ads.InterstitialManager

internal class OnCreateContent(
    private val activity: MainActivity,
    private val model: MainViewModel,
) {
    @Composable
    operator fun invoke() {
        activity.MainScreen(
            model,
            remember(activity) { { activity.requestStartVpn() } },
            remember(activity) {
                {
                    // Called before stopVpn, so the interstitial attempt comes first.
                    InterstitialManager.showIfAvailable(activity)
                    activity.stopVpn()
                }
            },
        )
    }
}
