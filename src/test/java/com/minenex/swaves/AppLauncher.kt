/*
 * Test helpers: starts the app as Android's launcher does and follows each activity it starts in
 * turn, and finds the texts an activity shows.
 */
package com.minenex.swaves

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The package manager's launch intent, then every activity of this app started after it; the last is on top. */
fun launchApp(): List<Activity> {
    val app = RuntimeEnvironment.getApplication()
    val stack = mutableListOf(start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
    while (true) stack += startNext() ?: return stack
}

/**
 * Starts the next activity of this app that was asked for, or returns null when there is none. The
 * permission dialog and the settings screens asked for before it are passed over: Robolectric only
 * records them.
 */
fun startNext(): Activity? {
    val app = RuntimeEnvironment.getApplication()
    while (true) {
        val intent = shadowOf(app).nextStartedActivity ?: return null
        if (intent.component?.packageName == app.packageName) return start(intent)
    }
}

private fun start(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<out Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

fun Activity.texts(): List<TextView> = textsIn(window.decorView)

fun Activity.view(text: String): TextView = texts().first { it.text.toString() == text }

private fun textsIn(view: View): List<TextView> = when (view) {
    is TextView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { textsIn(view.getChildAt(it)) }
    else -> emptyList()
}
