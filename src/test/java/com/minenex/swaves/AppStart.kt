/*
 * The README's start command (mvn test -Dtest=AppStart): launches the app under Robolectric as
 * Android does and prints the activity on top and the texts of its visible views. Its name keeps it
 * out of the default test run.
 */
package com.minenex.swaves

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val stack = launchApp()
        val top = stack.last()
        println("Activities, bottom to top: ${stack.joinToString(" > ") { it.javaClass.simpleName }}")
        println("On top: ${top.javaClass.simpleName}")
        top.texts().filter { it.isShown }.forEach { println("  [${it.javaClass.simpleName}] ${it.text}") }
    }
}
