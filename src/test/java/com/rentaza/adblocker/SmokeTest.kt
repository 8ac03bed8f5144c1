package com.rentaza.adblocker

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import com.rentaza.adblocker.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opens() {
        rule.onNodeWithText("Start Protection").assertIsDisplayed()
        rule.waitUntil(5000) { rule.onAllNodes(androidx.compose.ui.test.hasText("Not protected")).fetchSemanticsNodes().isNotEmpty() }
    }
}
