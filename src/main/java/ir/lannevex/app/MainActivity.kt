/*
 * Builds, in code, a one-screen vertical layout that shows whether the VPN service runs, toggles
 * it and test-resolves a configured host. The screen learns the state in two ways: onStart reads
 * the service's shared running flag, and while the activity is started a registered receiver
 * repaints on each state broadcast. Enabling first asks VpnService.prepare for consent, and the
 * service is started only when prepare returns null or the consent screen answers RESULT_OK.
 */
package ir.lannevex.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.net.InetAddress
import kotlin.concurrent.thread

class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var toggle: Button

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) =
            show(intent.getBooleanExtra(DnsVpnService.EXTRA_ACTIVE, false))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = DnsConfig.load(this)
        status = TextView(this)
        toggle = Button(this)
        // The click decides by the service's running flag, not by the button label, so a stop is
        // sent whenever the service reports running, even if the label is stale.
        toggle.setOnClickListener { if (DnsVpnService.running.get()) start(DnsVpnService.ACTION_STOP) else enable() }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { setText(R.string.tagline) })
            addView(status)
            addView(toggle)
            addView(Button(context).apply {
                setText(R.string.check_connection)
                setOnClickListener { check(config.checkHost) }
            })
            addView(TextView(context).apply { setText(R.string.disclaimer) })
            addView(TextView(context).apply { text = config.disclaimer })
        })
    }

    override fun onStart() {
        super.onStart()
        // Broadcasts sent while the activity was stopped were missed, so after registering, the
        // screen is repainted from the flag.
        registerReceiver(receiver, IntentFilter(DnsVpnService.ACTION_STATE))
        show(DnsVpnService.running.get())
    }

    override fun onStop() {
        // Unregistering here pairs with the registration in onStart, so no state broadcast reaches
        // a stopped activity.
        unregisterReceiver(receiver)
        super.onStop()
    }

    private fun show(active: Boolean) {
        status.setText(if (active) R.string.status_active else R.string.status_inactive)
        toggle.setText(if (active) R.string.disable else R.string.enable)
    }

    /**
     * prepare gives null when consent already stands, so the service starts at once; otherwise its
     * intent opens the consent screen with request code 0.
     */
    private fun enable() = VpnService.prepare(this)?.let { startActivityForResult(it, 0) } ?: start(null)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code is not checked, so any result other than RESULT_OK shows the hint and
        // starts nothing.
        if (resultCode == RESULT_OK) start(null) else Toast.makeText(this, R.string.vpn_hint, Toast.LENGTH_LONG).show()
    }

    private fun start(action: String?) {
        // A null action is what enabling sends; the toggle sends ACTION_STOP.
        startService(Intent(this, DnsVpnService::class.java).setAction(action))
    }

    /**
     * The lookup blocks on the network, so it runs off the UI thread; any exception counts as not
     * resolving, and the result overwrites the status label until the next show call.
     */
    private fun check(host: String) = thread {
        val resolves = runCatching { InetAddress.getByName(host) }.isSuccess
        runOnUiThread { status.setText(if (resolves) R.string.status_active else R.string.status_inactive) }
    }
}
