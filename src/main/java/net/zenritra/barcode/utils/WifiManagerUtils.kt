/*
 * Saves a Wi-Fi network from a scanned SSID, security type and password through the legacy
 * WifiConfiguration and WifiManager APIs. addNetwork picks one of three builders by the ML Kit
 * WiFi type: WEP, WPA, or open for every other value. Each builder wraps the SSID in double
 * quotes, which WifiConfiguration requires for a plain-text name, and enables a broad set of
 * protocols and ciphers. addNetwork then registers, saves and updates the configuration, and
 * reports success only if the framework returned a network id.
 */
package net.zenritra.barcode.utils

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import com.google.mlkit.vision.barcode.Barcode

object WifiManagerUtils {
    /**
     * Open networks use KeyMgmt NONE with no auth algorithm set, so no key is supplied.
     */
    private fun createOpenWifiConfiguration(ssid: String): WifiConfiguration {
        val config = WifiConfiguration()
        config.SSID = "\"$ssid\""
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE) // Open networks
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)     // WPA2
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)     // WPA
        config.allowedAuthAlgorithms.clear()
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP) // Cipher type
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        return config
    }

    /**
     * WEP also uses KeyMgmt NONE, since this API sets WEP through wepKeys rather than key
     * management. Both OPEN and SHARED authentication are allowed.
     */
    private fun createWepWifiConfiguration(ssid: String, password: String?): WifiConfiguration {
        val config = WifiConfiguration()
        config.SSID = "\"$ssid\""
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        // The key is quoted so it is read as ASCII text, and a missing one stays unset. It sits in
        // slot 0, which is also the transmit key.
        config.wepKeys[0] = password?.let { "\"$it\"" }
        config.wepTxKeyIndex = 0
        return config
    }

    /**
     * WPA uses WPA_PSK key management with a passphrase and no auth algorithm. Both RSN and WPA
     * protocols are allowed, so WPA2 networks match as well.
     */
    private fun createWpaWifiConfiguration(ssid: String, password: String?): WifiConfiguration {
        val config = WifiConfiguration()
        config.SSID = "\"$ssid\""
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN)
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA)
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
        // The passphrase is quoted so it is read as ASCII text rather than as a 64-digit hex key.
        // A missing one stays unset.
        config.preSharedKey = password?.let { "\"$it\"" }
        return config
    }

    /**
     * Returns false for a null SSID. Any authProtocol other than TYPE_WEP or TYPE_WPA, such as
     * TYPE_OPEN or an unknown number, gets the open configuration, and the password is then
     * ignored.
     */
    fun addNetwork(context: Context, ssid: String?, authProtocol: Int, password: String?): Boolean {
        if(ssid == null) return false

        val config = when(authProtocol) {
            Barcode.WiFi.TYPE_WEP -> createWepWifiConfiguration(ssid, password)
            Barcode.WiFi.TYPE_WPA -> createWpaWifiConfiguration(ssid, password)
            else -> createOpenWifiConfiguration(ssid)
        }

        val wifiManager =
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiNetworkId = wifiManager.addNetwork(config)
        // addNetwork returns -1 when the framework refuses the configuration.
        if (wifiNetworkId == -1) return false

        // The results of these two calls are not checked, so true only means that addNetwork
        // returned an id.
        wifiManager.saveConfiguration()
        wifiManager.updateNetwork(config)

        return true
    }
}
