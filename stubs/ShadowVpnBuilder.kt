// Stand-in for the tunnel device, which Robolectric lacks: establish() answers as Android does.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder
    val dnsServers = mutableListOf<String>()

    /**
     * Accepts any address or prefix length unchecked, whereas Android's Builder throws
     * IllegalArgumentException for invalid ones.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    fun addDnsServer(address: String) = builder.also { dnsServers += address }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        last = this
        return ParcelFileDescriptor.createPipe()[0]
    }

    companion object {
        var last: ShadowVpnBuilder? = null
    }
}
