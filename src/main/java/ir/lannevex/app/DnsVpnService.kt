/*
 * Runs a foreground VPN service that sets the device's DNS servers to the configured addresses
 * through an interface that adds no routes. onStartCommand starts or stops it. startVpn builds the
 * interface and a daemon thread that reads and drops its packets, and stopVpn tears both down. The
 * shared running flag blocks a second start and ends the reading loop. Each change is broadcast to
 * this app's own package as ACTION_STATE with EXTRA_ACTIVE.
 */
package ir.lannevex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class DnsVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var worker: Thread? = null

    /**
     * Any intent other than ACTION_STOP starts the VPN, including the null intent of a sticky
     * restart; START_STICKY asks the system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopVpn()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        startVpn()
        return START_STICKY
    }

    private fun startVpn() {
        // Repeated start commands are ignored while a tunnel is up, since only stopVpn clears
        // running.
        if (running.get()) return
        val config = DnsConfig.load(this)
        // startForeground is called before any early return, so it runs even when establish fails.
        startForeground(NOTIFICATION_ID, buildNotification())

        // The /32 address gives the interface exactly one address of its own.
        val builder = Builder()
            .setSession("NameGuard")
            .addAddress("10.10.10.2", 32)
            .addDnsServer(config.primaryIPv4)
            .setMtu(1500)
            .setBlocking(false)

        // The secondary server is optional; a blank value leaves only the primary.
        if (config.secondaryIPv4.isNotBlank()) {
            builder.addDnsServer(config.secondaryIPv4)
        }
        // setMetered exists from Android 10 (API 29) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // establish returns null when the app lacks VPN permission, and the service then stops
        // without setting running.
        tun = builder.establish()
        if (tun == null) {
            stopSelf()
            return
        }

        // running must be true before the thread starts, or holdTun would leave its loop at once.
        running.set(true)
        worker = thread(start = true, isDaemon = true, name = "nameguard-vpn") {
            tun?.let(::holdTun)
        }
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra(EXTRA_ACTIVE, true))
    }

    private fun stopVpn() {
        // Clearing running and closing the descriptor makes holdTun's read end or throw, so the
        // thread exits.
        running.set(false)
        worker?.interrupt()
        worker = null
        try {
            tun?.close()
        } catch (_: Exception) {
        }
        tun = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra(EXTRA_ACTIVE, false))
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Reads and discards packets from the tunnel so the descriptor stays open
     * until the VPN is stopped.
     */
    private fun holdTun(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        // 32767 bytes is far above the 1500-byte MTU set in startVpn, so one read holds a whole
        // packet.
        val buf = ByteArray(32767)
        while (running.get()) {
            try {
                // A negative count means end of stream; an exception, such as one from a closed
                // descriptor, also ends the loop.
                if (input.read(buf) < 0) break
            } catch (_: Exception) {
                break
            }
        }
    }

    private fun buildNotification(): Notification {
        val channelId = "lannevex_vpn"
        // Creating a channel that already exists changes nothing, so every start reuses the same
        // channel.
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(channelId, "NameGuard", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val ACTION_STOP = "ir.lannevex.app.STOP"
        const val ACTION_STATE = "ir.lannevex.app.STATE"
        const val EXTRA_ACTIVE = "active"
        /**
         * Shared by all instances and public, so other classes can read the VPN state; startVpn
         * and stopVpn write it.
         */
        val running = AtomicBoolean(false)
        private const val NOTIFICATION_ID = 42
    }
}
