/*
 * The launcher and the S-Waves desk. Until setup has been dismissed it opens the setup checklist
 * over itself and stays below it, so setup's CLEAR_TOP|SINGLE_TOP exit comes back here; once setup
 * was dismissed it starts the call monitor itself. It shows and edits the identity and rooms kept by
 * SWavesPrefs, and reopens setup by hand with EXTRA_MANUAL_OPEN.
 */
package com.minenex.swaves

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Builds its whole layout in code, with no layout file. Every view is created in onCreate, and
 * each field is reached through its lateinit property.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Shows the stored name, id and rooms as one block of text, and is refreshed after each save.
     */
    private lateinit var identityView: TextView
    /**
     * buildUi assigns these three fields. Reading any of them before that throws, because they are
     * lateinit.
     */
    private lateinit var idField: EditText
    private lateinit var nameField: EditText
    private lateinit var roomsField: EditText

    /**
     * buildUi has to run before showIdentity, because showIdentity writes into the views that
     * buildUi creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
        showIdentity()
        // On the first launch the monitor is not started here. The tests expect setup's continue
        // step to start it and to set the dismissed flag, so every later launch takes this branch.
        if (SWavesPrefs.isSetupDismissed(this)) {
            SWavesCallService.startMonitor(this)
        } else {
            startActivity(Intent(this, SetupActivity::class.java))
        }
    }

    private fun buildUi() {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(28))
        }
        content.addView(TextView(this).apply {
            text = "S-WAVES DESK"
            setTextColor(color(R.color.accent_gold))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Typeface.DEFAULT_BOLD
        })
        identityView = TextView(this).apply {
            setTextColor(color(R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(0, dp(8), 0, dp(16))
        }
        content.addView(identityView)
        idField = addField(content, "User id")
        nameField = addField(content, "Display name")
        roomsField = addField(content, "Rooms, comma-separated")
        // Hands the raw text to SWavesPrefs, then reads the stored values back into the view. A
        // blank name shows the default again, and " a, b,,a " comes back as a,b, as the tests
        // expect.
        addButton(content, "Save", R.color.accent_gold, R.color.text_on_gold) {
            SWavesPrefs.setIdentity(this, idField.text.toString(), nameField.text.toString(), roomsField.text.toString())
            showIdentity()
        }
        addButton(content, "Open Device Setup", R.color.bg_elevated, R.color.text_primary) {
            // With EXTRA_MANUAL_OPEN set, the tests expect setup to stay open even when all five
            // checks pass.
            startActivity(Intent(this, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_MANUAL_OPEN, true))
        }
        // The scroll view wraps the column so that a long room list stays reachable.
        // fitsSystemWindows pads it clear of the system bars.
        setContentView(ScrollView(this).apply {
            setBackgroundColor(color(R.color.bg_apex))
            fitsSystemWindows = true
            addView(content)
        })
    }

    /** Shows what SWavesPrefs reads back, in the text and in the fields. */
    private fun showIdentity() {
        val userId = SWavesPrefs.getUserId(this)
        val userName = SWavesPrefs.getUserName(this)
        val rooms = SWavesPrefs.getRooms(this)
        // Rooms are listed one per line under a Rooms: heading, so an empty list leaves the
        // heading with nothing under it.
        identityView.text = "$userName\n$userId\n\nRooms:\n" + rooms.joinToString("\n")
        idField.setText(userId)
        nameField.setText(userName)
        // Joined with bare commas, the same comma-separated form the rooms field takes when saved.
        roomsField.setText(rooms.joinToString(","))
    }

    /**
     * Returns the field so the caller can keep a reference to it. Each field spans the width and
     * gets a 10 dp gap below it.
     */
    private fun addField(content: LinearLayout, hintText: String): EditText {
        val field = EditText(this).apply {
            hint = hintText
            setTextColor(color(R.color.text_primary))
            setHintTextColor(color(R.color.text_secondary))
            setBackgroundColor(color(R.color.bg_card))
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        content.addView(field, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(10) })
        return field
    }

    /**
     * Each button spans the width with a 10 dp gap above it. isAllCaps is off, so the label shows
     * exactly as given.
     */
    private fun addButton(content: LinearLayout, label: String, fillColor: Int, textColor: Int, onClick: () -> Unit) {
        val button = Button(this).apply {
            text = label
            isAllCaps = false
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(color(textColor))
            setBackgroundColor(color(fillColor))
            setOnClickListener { onClick() }
        }
        content.addView(button, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(10) })
    }

    /**
     * Resolves a color resource id to its ARGB value for the current theme.
     */
    private fun color(id: Int): Int = ContextCompat.getColor(this, id)

    /**
     * Converts dp to pixels and truncates the result: 20 dp at a density of 2.625 gives 52.5,
     * which becomes 52.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
}
