/*
 * Holds the DNS server addresses, contact links and disclaimer text the app uses, read from a
 * bundled JSON asset with Gson; every field has a default value.
 */
package ir.lannevex.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class DnsConfig(
    @SerializedName("serviceName") val serviceName: String = "NameGuard",
    @SerializedName("primaryIPv4") val primaryIPv4: String = "203.0.113.10",
    @SerializedName("secondaryIPv4") val secondaryIPv4: String = "203.0.113.10",
    @SerializedName("checkHost") val checkHost: String = "nameguard.example",
    @SerializedName("websiteUrl") val websiteUrl: String = "https://nameguard.example",
    @SerializedName("telegramUrl") val telegramUrl: String = "https://t.me/example_channel",
    @SerializedName("email") val email: String = "contact@nameguard.example",
    @SerializedName("disclaimer") val disclaimer: String =
        "NameGuard helps you reach sanction-restricted websites and provides Safe Family filtering. " +
            "It is not intended for bypassing government filtering."
) {
    companion object {
        /**
         * Falls back to the defaults when the asset is missing or can't be parsed, and also when
         * Gson returns null, as it does for an empty file.
         */
        fun load(context: Context): DnsConfig = try {
            context.assets.open("dns-config.json").bufferedReader().use { reader ->
                Gson().fromJson(reader, DnsConfig::class.java) ?: DnsConfig()
            }
        } catch (_: Exception) {
            DnsConfig()
        }
    }
}
