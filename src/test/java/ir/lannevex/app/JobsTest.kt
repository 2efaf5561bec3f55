/*
 * Drives MainActivity and DnsVpnService through their real click paths under Robolectric. enable
 * taps the toggle, answers the consent screen and, on RESULT_OK, deliver hands the intent the
 * activity started to one shared ServiceController, idling the main looper so broadcasts and
 * notifications land. Screen checks read the layout's children by index: tagline, status, toggle,
 * check button and two disclaimers. ShadowVpnBuilder records the DNS servers of the last tunnel
 * established.
 */
package ir.lannevex.app

import android.app.Activity.*
import android.app.NotificationManager
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.*
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService.setPrepareResult
import org.robolectric.util.ReflectionHelpers.setField
import stubs.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * on and off are the expected status and toggle texts, compared against children 1 and 2
     * through subList(1, 3).
     */
    private val on = listOf(R.string.status_active, R.string.disable).map(app::getString)
    private val off = listOf(R.string.status_inactive, R.string.enable).map(app::getString)
    /**
     * Kept across deliver calls so a later intent, such as a stop, reaches the service already
     * running.
     */
    private var service: ServiceController<DnsVpnService>? = null

    @After
    fun destroy() {
        service?.destroy()
    }

    private fun launch() = buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))

    private fun views(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    /**
     * Every child is cast to TextView, which also holds for the buttons; the texts are printed to
     * the test output.
     */
    private fun screen(activity: MainActivity) =
        views(activity).run { List(childCount) { (getChildAt(it) as TextView).text.toString() } }.also(::println)

    /** Taps enable and answers the consent screen; consent starts the service. */
    private fun enable(result: Int) = launch().setup().get().also {
        views(it).getChildAt(2).performClick()
        // The tap ran while prepare still returned an intent, so a consent screen was started;
        // null now makes later prepare calls, including the one in the stub's establish, report
        // consent given.
        setPrepareResult(null)
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivity, result, null)
        // Only RESULT_OK starts a service, so otherwise there is no intent to deliver.
        if (result == RESULT_OK) deliver()
    }

    private fun deliver() = shadowOf(app).nextStartedService.let {
        // Created only once; each call then sends startCommand with flags 0 and start id 1.
        service = (service ?: buildService(DnsVpnService::class.java, it).create()).withIntent(it).startCommand(0, 1)
        looper.idle()
        service!!.get()
    }

    private fun checked(activity: MainActivity): String {
        views(activity).getChildAt(3).performClick()
        // While the looper is idle the background lookup has not yet posted its update, so this
        // sleeps 50 ms at a time, at most 100 times (5 s).
        repeat(100) { if (looper.isIdle) Thread.sleep(50) }
        looper.idle()
        // Child 1 is the status label that the lookup overwrites.
        return screen(activity)[1]
    }

    @Test
    fun opens() {
        val texts = listOf(R.string.tagline, R.string.status_inactive, R.string.enable, R.string.check_connection)
        // Six texts are expected; the last, "Test", is what the config disclaimer must read in
        // this run.
        assertEquals((texts + R.string.disclaimer).map(app::getString) + "Test", screen(launch().setup().get()))
    }

    @Test
    fun enables() {
        val activity = enable(RESULT_OK)
        // The tunnel established last must have exactly this one DNS server.
        assertEquals(listOf("192.0.2.1"), ShadowVpnBuilder.last!!.dnsServers)
        assertEquals(app.getString(R.string.notification_title), shadowOf(notifications.allNotifications.single()).contentTitle)
        assertEquals(on, screen(activity).subList(1, 3))
    }

    @Test
    fun refusedConsentStartsNothing() {
        val activity = enable(RESULT_CANCELED)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(app.getString(R.string.vpn_hint), ShadowToast.getTextOfLatestToast())
        assertEquals(off, screen(activity).subList(1, 3))
    }

    @Test
    fun disables() {
        val activity = enable(RESULT_OK)
        views(activity).getChildAt(2).performClick()
        // The second tap sends ACTION_STOP to the same service, which must stop itself and clear
        // its notification.
        assertTrue(shadowOf(deliver()).isStoppedBySelf)
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(off, screen(activity).subList(1, 3))
    }

    @Test
    fun notificationOpensTheScreen() {
        enable(RESULT_OK)
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // A fresh activity opened from the notification must show the active state, which it reads
        // from the running flag in onStart.
        assertEquals(on, screen(buildActivity(MainActivity::class.java, tap).setup().get()).subList(1, 3))
    }

    @Test
    fun checksTheConnection() {
        assertEquals(on[0], checked(launch().setup().get()))
        // The app as built has no dns-config.json; its default check host does not resolve.
        val built = Resources(AssetManager().apply { addAssetPath("target/app.apk") }, null, null)
        // Replacing mResources before setup means onCreate loads its config from the packaged apk
        // instead of the test resources.
        assertEquals(off[0], checked(launch().also { setField(it.get(), "mResources", built) }.setup().get()))
    }

    @Test
    fun serviceStartsOnceAndOnlyWithConsent() {
        val started = buildService(DnsVpnService::class.java).create().startCommand(0, 1).also { service = it }
        // With prepare still unanswered, a service started directly must stop itself.
        assertTrue(shadowOf(started.get()).isStoppedBySelf)
        setPrepareResult(null)
        started.get().onStartCommand(null, 0, 2)
        assertTrue(DnsVpnService.running.get())
        started.startCommand(0, 3)
        // Across the refused start, the consented start and the repeat, exactly one state
        // broadcast must go out.
        assertEquals(1, shadowOf(app).broadcastIntents.size)
    }
}
