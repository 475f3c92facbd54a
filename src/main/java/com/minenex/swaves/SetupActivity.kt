/*
 * Shows a scrolling checklist of five device permissions and settings, keeps its status badges
 * current, and forwards to the main desk. buildUi creates every view once and stores the five card
 * badges, the progress badge and the continue button in fields that refreshStatus later rewrites,
 * so buildUi must run before the first refresh; onCreate guarantees this. The card buttons only
 * start a permission request or open a system settings screen. Results show up when the user comes
 * back, because onResume and the permission callback both call refreshStatus. When all five checks
 * pass and the screen was not opened with the manual extra, it marks setup dismissed and leaves on
 * its own.
 */
package com.minenex.swaves

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

class SetupActivity : AppCompatActivity() {

    /**
     * EXTRA_MANUAL_OPEN is read from the starting intent in refreshStatus. REQ_PERMISSIONS is
     * passed with every runtime request, but the result callback does not compare it.
     */
    companion object {
        const val EXTRA_MANUAL_OPEN = "manual_open"
        private const val REQ_PERMISSIONS = 1001
    }

    /**
     * Assigned in buildUi from addSettingCard's return values; refreshStatus touches them, so any
     * use before buildUi throws UninitializedPropertyAccessException.
     */
    private lateinit var micStatusBadge: TextView
    private lateinit var notifStatusBadge: TextView
    private lateinit var overlayStatusBadge: TextView
    private lateinit var lockStatusBadge: TextView
    private lateinit var batteryStatusBadge: TextView
    private lateinit var progressBadge: TextView
    private lateinit var btnContinue: Button

    /**
     * savedInstanceState is not checked, so the request fires again on every creation, including
     * recreation after a configuration change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
        // Request base runtime permissions immediately when opening setup
        DeviceSetupHelper.requestRuntimePermissions(this, REQ_PERMISSIONS)
    }

    /**
     * Returning from any settings screen opened by a card lands here, which is how changes made
     * there reach the badges.
     */
    override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    /**
     * Refreshes whatever the request code or grant results are, since evaluate reads the device's
     * actual current state.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        refreshStatus()
    }

    /**
     * The view tree is scroll > root > content, and cards are appended to content in the order
     * they appear on screen.
     */
    private fun buildUi() {
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#0E0D0C"))
            isFillViewport = true
            fitsSystemWindows = true
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(28))
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        }

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val title = TextView(this).apply {
            text = "S-WAVES SINGLE-INSTALL SETUP"
            setTextColor(Color.parseColor("#C5A880"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.08f
        }
        content.addView(title)

        val heading = TextView(this).apply {
            text = "One-Tap Device Settings Optimizer"
            setTextColor(Color.parseColor("#F7F4EF"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, dp(6), 0, dp(6))
        }
        content.addView(heading)

        val subtitle = TextView(this).apply {
            text = "Enable these 5 switches once so Answer Call and Decline appear directly over the black Lock Screen, Home Page, Active Apps, and inside S-Waves."
            setTextColor(Color.parseColor("#D4CFC5"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setLineSpacing(dp(3).toFloat(), 1f)
            setPadding(0, 0, 0, dp(14))
        }
        content.addView(subtitle)

        // Progress status
        progressBadge = TextView(this).apply {
            setTextColor(Color.parseColor("#0A0908"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = pillDrawable("#C5A880", "#C5A880", 12)
        }
        content.addView(progressBadge, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(16) })

        // Button that requests the runtime permissions again
        val autoRequestBtn = Button(this).apply {
            text = "Request Standard Permissions Now"
            setTextColor(Color.parseColor("#0A0908"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            background = pillDrawable("#C5A880", "#C5A880", 10)
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        // The outcome arrives through onRequestPermissionsResult, which refreshes the badges.
        autoRequestBtn.setOnClickListener {
            DeviceSetupHelper.requestRuntimePermissions(this, REQ_PERMISSIONS)
        }
        content.addView(autoRequestBtn, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(16) })

        // 1. Microphone Setup Switch
        micStatusBadge = addSettingCard(
            content = content,
            title = "1. Tablet Microphone Access",
            desc = "Required so your executive voice transmits smoothly in two-way S-Waves calls.",
            actionLabel = "Allow Mic",
            onAction = {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    // A rationale is due when the user has denied once but can still be asked, so
                    // asking again is enough.
                    DeviceSetupHelper.requestRuntimePermissions(this, REQ_PERMISSIONS)
                } else {
                    // No rationale to show: also open the app details settings
                    DeviceSetupHelper.requestRuntimePermissions(this, REQ_PERMISSIONS)
                    // With no rationale the permission was either never requested or denied for
                    // good, in which case Android may show no dialog, so the app details screen is
                    // opened as well.
                    DeviceSetupHelper.openAppDetailsSettings(this)
                }
            }
        )

        // 2. Notifications
        notifStatusBadge = addSettingCard(
            content = content,
            title = "2. High-Priority Call Notifications",
            desc = "Enables urgent incoming S-Waves call banners without sound throttling.",
            actionLabel = "Allow Alerts",
            onAction = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and later notifications are a runtime permission, so the request
                    // is repeated there; the notification settings screen opens on every version.
                    DeviceSetupHelper.requestRuntimePermissions(this, REQ_PERMISSIONS)
                }
                DeviceSetupHelper.openNotificationSettings(this)
            }
        )

        // 3. Overlay (Draw over Home Page & Apps)
        overlayStatusBadge = addSettingCard(
            content = content,
            title = "3. Display Above Home Page & Active Apps",
            desc = "Shows floating Answer Call and Decline card on Home Screen and above any open app.",
            actionLabel = "Enable Overlay",
            onAction = {
                DeviceSetupHelper.openOverlaySettings(this)
            }
        )

        // 4. Lock Screen Wake (Full Screen Intent)
        lockStatusBadge = addSettingCard(
            content = content,
            title = "4. Wake & Show Over Black Lock Screen",
            desc = "Permits Answer Call and Decline screen to wake the display above the screen lock.",
            actionLabel = "Allow Lock Wake",
            onAction = {
                DeviceSetupHelper.openFullScreenIntentSettings(this)
            }
        )

        // 5. Battery Optimization (Background signaling durability)
        batteryStatusBadge = addSettingCard(
            content = content,
            title = "5. Unrestricted Background Standby",
            desc = "Prevents Android from sleeping the incoming call signaling listener when locked.",
            actionLabel = "Unrestrict Battery",
            onAction = {
                DeviceSetupHelper.openBatteryOptimizationSettings(this)
            }
        )

        // Proceed button
        btnContinue = Button(this).apply {
            // The click marks setup dismissed even when fewer than five checks pass, letting the
            // user continue with a partial setup.
            text = "Open S-Waves Desk"
            setTextColor(Color.parseColor("#FFFFFF"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            background = pillDrawable("#10B981", "#10B981", 12)
            setPadding(dp(18), dp(14), dp(18), dp(14))
            setOnClickListener {
                SWavesPrefs.setSetupDismissed(this@SetupActivity, true)
                proceedToMainDesk()
            }
        }
        content.addView(btnContinue, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = dp(10) })

        // setContentView comes last, after the whole tree is built and every lateinit field is
        // assigned.
        root.addView(content)
        scroll.addView(root)
        setContentView(scroll)
    }

    /**
     * Builds one card, appends it to content and returns its badge for the caller to store. The
     * badge reads "Pending" with no background until the first refreshStatus.
     */
    private fun addSettingCard(content: LinearLayout, title: String, desc: String, actionLabel: String, onAction: () -> Unit): TextView {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = pillDrawable("#161514", "#2D2B28", 12)
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }

        val topRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        val titleView = TextView(this).apply {
            text = title
            setTextColor(Color.parseColor("#F7F4EF"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = Typeface.DEFAULT_BOLD
            // Width 0 with weight 1 lets the title take all the remaining row width, which pushes
            // the badge to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }

        val badge = TextView(this).apply {
            text = "Pending"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(10), dp(4), dp(10), dp(4))
        }

        topRow.addView(titleView)
        topRow.addView(badge)
        card.addView(topRow)

        val descView = TextView(this).apply {
            text = desc
            setTextColor(Color.parseColor("#D4CFC5"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setPadding(0, dp(6), 0, dp(10))
        }
        card.addView(descView)

        val button = Button(this).apply {
            text = actionLabel
            setTextColor(Color.parseColor("#0A0908"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            typeface = Typeface.DEFAULT_BOLD
            isAllCaps = false
            background = pillDrawable("#C5A880", "#C5A880", 8)
            setPadding(dp(14), dp(8), dp(14), dp(8))
            setOnClickListener {
                onAction()
            }
        }
        card.addView(button, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        content.addView(card, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(12) })

        return badge
    }

    /**
     * Takes one snapshot from evaluate and applies it to all badges. The "of 5" text assumes the
     * five cards built in buildUi, for example "3 of 5 Device Checks Active".
     */
    private fun refreshStatus() {
        val status = DeviceSetupHelper.evaluate(this)
        updateBadge(micStatusBadge, status.microphoneGranted)
        updateBadge(notifStatusBadge, status.notificationsGranted)
        updateBadge(overlayStatusBadge, status.overlayGranted)
        updateBadge(lockStatusBadge, status.fullScreenGranted)
        updateBadge(batteryStatusBadge, status.batteryUnrestricted)

        progressBadge.text = "${status.readyCount} of 5 Device Checks Active"
        if (status.allReady) {
            progressBadge.background = pillDrawable("#10B981", "#10B981", 12)
            progressBadge.setTextColor(Color.parseColor("#0A0908"))
            btnContinue.text = "All Ready - Launch S-Waves Desk"
            btnContinue.background = pillDrawable("#10B981", "#10B981", 12)
            btnContinue.setTextColor(Color.parseColor("#0A0908"))

            // Launch the desk directly unless setup was opened manually
            val isManual = intent.getBooleanExtra(EXTRA_MANUAL_OPEN, false)
            if (!isManual) {
                SWavesPrefs.setSetupDismissed(this, true)
                proceedToMainDesk()
            }
        } else {
            progressBadge.background = pillDrawable("#C5A880", "#C5A880", 12)
            progressBadge.setTextColor(Color.parseColor("#0A0908"))
            // With three checks passing the label reads "Continue to S-Waves Desk (3/5)".
            btnContinue.text = "Continue to S-Waves Desk (${status.readyCount}/5)"
            btnContinue.background = pillDrawable("#241F17", "#C5A880", 12)
            btnContinue.setTextColor(Color.parseColor("#F7F4EF"))
        }
    }

    /**
     * Shows green "Active" when the check passes, otherwise red "Tap Below", pointing the user to
     * the card's button.
     */
    private fun updateBadge(view: TextView, active: Boolean) {
        if (active) {
            view.text = "Active"
            view.setTextColor(Color.parseColor("#0A0908"))
            view.background = pillDrawable("#10B981", "#10B981", 8)
        } else {
            view.text = "Tap Below"
            view.setTextColor(Color.parseColor("#F7F4EF"))
            view.background = pillDrawable("#7F1D1D", "#DC2626", 8)
        }
    }

    /**
     * The local intent shadows Activity.intent inside this method. CLEAR_TOP with SINGLE_TOP
     * reuses an existing MainActivity in the task, clearing the activities above it and delivering
     * the intent to onNewIntent. The call monitor starts before the desk opens, and finish removes
     * setup from the back stack so Back does not return to it.
     */
    private fun proceedToMainDesk() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        SWavesCallService.startMonitor(this)
        startActivity(intent)
        finish()
    }

    /**
     * Builds a rounded rectangle with a 1dp border. Color.parseColor throws
     * IllegalArgumentException on a malformed hex string.
     */
    private fun pillDrawable(fillHex: String, strokeHex: String, radiusDp: Int): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.parseColor(fillHex))
            setStroke(dp(1), Color.parseColor(strokeHex))
            cornerRadius = dp(radiusDp).toFloat()
        }
    }

    /**
     * Converts dp to pixels using the display density and truncates: 20 at density 2.75 gives 55,
     * and 3 at density 1.5 gives 4.5, which becomes 4.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
