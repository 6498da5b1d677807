package com.ralrobex.autofilesync.link

import android.net.Uri
import java.net.URLDecoder

/**
 * The decoded contents of a pairing URL.
 *
 * The parameters are carried in the URL fragment.
 */
data class PairingOffer(
    val pcName: String,
    val addresses: List<String>,
    val port: Int,
    /** Fingerprint of the desktop, 64 characters. */
    val fingerprint: String,
    /** Pairing token, 32 characters. */
    val token: String,
) {
    companion object {
        const val HOST = "pairing-host.example"
        const val PATH = "/pair"

        /** Parses a pairing URL; null if it isn't one of our pairing URLs or can't be parsed. */
        fun parse(text: String): PairingOffer? = runCatching { parse(Uri.parse(text)) }.getOrNull()

        fun parse(uri: Uri?): PairingOffer? {
            if (uri == null || uri.host != HOST || uri.path != PATH) return null
            val fragment = uri.fragment ?: return null
            val params = fragment.split('&').mapNotNull {
                val idx = it.indexOf('=')
                if (idx <= 0) null else it.substring(0, idx) to it.substring(idx + 1)
            }.toMap()
            if (params["v"] != "1") return null
            val port = params["port"]?.toIntOrNull() ?: return null
            val pin = params["fp"]?.takeIf { it.length == 64 } ?: return null
            val tok = params["token"]?.takeIf { it.length == 32 } ?: return null
            val addrs = params["addr"]?.split(',')?.filter { it.isNotBlank() } ?: return null
            if (addrs.isEmpty()) return null
            val name = URLDecoder.decode(params["name"] ?: "", "UTF-8")
            return PairingOffer(name, addrs, port, pin, tok)
        }
    }
}
