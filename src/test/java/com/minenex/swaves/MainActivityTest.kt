/*
 * Checks the desk's start paths and its identity editing under Robolectric. launchApp follows
 * every activity the app starts, and Robolectric's records of started activities and services are
 * read in place of the system's. Each test begins with an empty preferences store, so setup counts
 * as not dismissed unless a test sets the flag first. Views are found by exact text, so each view
 * call is also an assertion that fails when no view shows that text.
 */
package com.minenex.swaves

import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Takes the next service start that Robolectric recorded and checks that it targets the call
     * monitor. A second call would look at a later start.
     */
    private fun assertMonitorStarted() =
        assertEquals(ComponentName(app, SWavesCallService::class.java), shadowOf(app).nextStartedService.component)

    @Test
    fun firstStartOpensSetupOverTheDesk() {
        // With no preferences set, the desk opens setup at once and stays below it without
        // finishing.
        val stack = launchApp()
        assertEquals(listOf(MainActivity::class.java, SetupActivity::class.java), stack.map { it.javaClass })
        assertFalse(stack[0].isFinishing)
    }

    @Test
    fun continueMarksSetupDismissedStartsTheMonitorAndReturnsToTheDesk() {
        val setup = launchApp().last()
        // Under Robolectric none of the five checks pass, so the button reads 0/5, and continuing
        // still works.
        setup.view("Continue to S-Waves Desk (0/5)").performClick()
        assertTrue(SWavesPrefs.isSetupDismissed(app))
        assertMonitorStarted()
        val desk = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, desk.component!!.className)
        // The whole flag set is compared, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, desk.flags)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun startAfterSetupWasDismissedShowsTheDeskAndStartsTheMonitor() {
        SWavesPrefs.setSetupDismissed(app, true)
        // single fails if any activity besides the desk was started, which shows setup was not
        // opened.
        val desk = launchApp().single()
        assertTrue(desk is MainActivity)
        desk.view("Robin Example\nexec_robin\n\nRooms:\nwave-sam-robin\nwave-kim-robin")
        assertMonitorStarted()
    }

    @Test
    fun saveWithABlankNameShowsTheDefaultNameAndCleanedRooms() {
        SWavesPrefs.setSetupDismissed(app, true)
        val desk = launchApp().single()
        // The first text view showing exactly the default name is the name field, because the
        // identity block holds more text than that.
        desk.view("Robin Example").text = ""
        desk.view("wave-sam-robin,wave-kim-robin").text = " a, b,,a "
        desk.view("Save").performClick()
        // The blank name fell back to the default. The rooms were trimmed, the empty entry was
        // dropped and the repeated a was kept once.
        desk.view("Robin Example\nexec_robin\n\nRooms:\na\nb")
        desk.view("a,b")
    }

    @Test
    fun setupButtonOpensSetupByHand() {
        SWavesPrefs.setSetupDismissed(app, true)
        launchApp().single().view("Open Device Setup").performClick()
        // Only the recorded intent is checked; setup itself is not started here.
        val setup = shadowOf(app).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, setup.component!!.className)
        assertTrue(setup.getBooleanExtra(SetupActivity.EXTRA_MANUAL_OPEN, false))
    }

    @Test
    fun prefsFallBackToDefaultsAndCleanTheRooms() {
        assertEquals("exec_robin", SWavesPrefs.getUserId(app))
        assertEquals("Robin Example", SWavesPrefs.getUserName(app))
        assertEquals(listOf("wave-sam-robin", "wave-kim-robin"), SWavesPrefs.getRooms(app))
        assertFalse(SWavesPrefs.isSetupDismissed(app))
        // Whitespace is trimmed, so the id becomes u1, while a blank name or a blank room list
        // keeps the defaults.
        SWavesPrefs.setIdentity(app, " u1 ", "  ", "   ")
        assertEquals("u1", SWavesPrefs.getUserId(app))
        assertEquals("Robin Example", SWavesPrefs.getUserName(app))
        assertEquals(listOf("wave-sam-robin", "wave-kim-robin"), SWavesPrefs.getRooms(app))
        // An empty id falls back to the default id, and the repeated x is kept once.
        SWavesPrefs.setIdentity(app, "", "Ann", " x ,, y, x")
        assertEquals("exec_robin", SWavesPrefs.getUserId(app))
        assertEquals(listOf("x", "y"), SWavesPrefs.getRooms(app))
    }
}
