/*
 * Checks setup's five status cards, its first permission request, the settings screen behind each
 * card and its move on to the desk, all under Robolectric. Device state is set through Robolectric
 * shadows before or during a test, and setup reads it again when it is told of a permission
 * answer. Badges are read in view order, which lines up with the order of Status: microphone,
 * notifications, overlay, full-screen intent, battery. The full-screen grant can only be given
 * through FullScreenGrantedShadow, so the test that passes all five checks runs with that shadow.
 */
package com.minenex.swaves

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowSettings

/** Robolectric has no switch for the full-screen-intent grant; under this shadow it is granted. */
@Implements(NotificationManager::class)
class FullScreenGrantedShadow : ShadowNotificationManager() {
    /**
     * Applies only when the test runs on API 34 or later, the only level at which evaluate calls
     * this method.
     */
    @Implementation(minSdk = 34)
    protected fun canUseFullScreenIntent(): Boolean = true
}

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Keeps only the two badge texts, in layout order, so the list lines up one to one with the
     * five cards.
     */
    private fun badges(setup: Activity) =
        setup.texts().map { it.text.toString() }.filter { it == "Active" || it == "Tap Below" }

    /**
     * Grants four of the five checks. The full-screen check needs FullScreenGrantedShadow, so
     * reaching five needs that shadow as well.
     */
    private fun passAllFive() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    }

    @Test
    fun statusShowsNoneThenSomeAfterAPermissionAnswer() {
        val setup = launchApp().last()
        // With nothing granted, every card shows Tap Below and both counts read 0.
        assertEquals(List(5) { "Tap Below" }, badges(setup))
        setup.view("0 of 5 Device Checks Active")
        setup.view("Continue to S-Waves Desk (0/5)")

        // The overlay is granted too, although the answer names only the microphone. Setup reads
        // all five checks again, so the first and third badges turn Active and the count reaches
        // 2.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        // Robolectric only records the permission request, so the answer is delivered by calling
        // the callback directly.
        setup.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("Active", "Tap Below", "Active", "Tap Below", "Tap Below"), badges(setup))
        setup.view("2 of 5 Device Checks Active")
        setup.view("Continue to S-Waves Desk (2/5)")
    }

    @Test
    fun openingSetupRequestsMicrophoneAndNotifications() {
        // Both permissions are expected, which holds only when the tests run on API 33 or later.
        val setup = launchApp().last()
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(setup).lastRequestedPermission.requestedPermissions.toList()
        )
    }

    @Test
    fun eachCardOpensItsOwnSettingsScreen() {
        val setup = launchApp().last()
        // Clicks a card, runs whatever the click posted to the main looper, then drains every
        // activity start recorded since.
        fun opened(label: String): List<Intent> {
            setup.view(label).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // A permission request is cancelled while setup's first one awaits its answer, so only
            // the settings screens are compared.
            return generateSequence { shadowOf(app).nextStartedActivity }
                .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.toList()
        }
        val forPackage = "package:${app.packageName}"
        // The notification screen carries the package as an extra rather than as a data URI.
        val alerts = opened("Allow Alerts").single()
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, alerts.action)
        assertEquals(app.packageName, alerts.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // Allow Lock Wake expects the API 34 screen. Below that level,
        // openFullScreenIntentSettings would open the notification screen instead.
        for ((label, action) in listOf(
            "Allow Mic" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "Enable Overlay" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            "Allow Lock Wake" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            "Unrestrict Battery" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        )) {
            // single also checks that each tap opened exactly one settings screen.
            val intent = opened(label).single()
            assertEquals(action, intent.action)
            assertEquals(forPackage, intent.dataString)
        }
        // Once the system reports a rationale for the microphone, tapping Allow Mic opens no
        // settings screen. Anything it starts must be a permission request, which opened drops.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        assertEquals(emptyList<Intent>(), opened("Allow Mic"))
    }

    @Test
    @Config(shadows = [FullScreenGrantedShadow::class])
    fun withAllFivePassingSetupGoesOnToTheDeskUnlessOpenedByHand() {
        // Granted before launch, so setup's first check already sees all five passing.
        passAllFive()
        val stack = launchApp()
        // Setup went straight on to a second desk and finished itself.
        assertEquals(listOf(MainActivity::class.java, SetupActivity::class.java, MainActivity::class.java), stack.map { it.javaClass })
        assertTrue(stack[1].isFinishing)
        assertTrue(SWavesPrefs.isSetupDismissed(app))

        stack.last().view("Open Device Setup").performClick()
        // startNext starts the setup that the button asked for, passing over any start that is not
        // one of this app's activities.
        val manual = startNext()!!
        // Opened by hand, setup stays open although all five checks pass, and its button shows the
        // ready label.
        assertFalse(manual.isFinishing)
        assertEquals(List(5) { "Active" }, badges(manual))
        manual.view("5 of 5 Device Checks Active")
        manual.view("All Ready - Launch S-Waves Desk")
    }
}
