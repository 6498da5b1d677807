package com.ralrobex.autofilesync.link

import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The phone side of the companion protocol.
 *
 * One connection carries one exchange: the phone sends a line of JSON and then reads
 * the lines coming back until the agent closes the stream. The connection uses TLS 1.3,
 * and the server certificate is checked against a pinned fingerprint instead of a
 * certificate chain.
 *
 * Addresses are tried in order and the first that answers wins.
 */
class PcLink(
    private val store: PcStore,
    private val hostKey: SshHostKey,
    private val deviceName: String,
) {
    sealed class Result {
        /** The lines the agent answered with, in order. */
        data class Ok(val lines: List<JSONObject>) : Result()
        /**
         * The reason is "not_paired", "unreachable", "handshake" or the one the agent sent.
         */
        data class Failed(val reason: String) : Result()
    }

    suspend fun pair(offer: PairingOffer): Result {
        val request = JSONObject()
            .put("type", "pair")
            .put("token", offer.token)
            .put("device", JSONObject()
                .put("id", store.deviceId)
                .put("name", deviceName)
                .put("sshHostKey", hostKey.openSshPublicLine())
                .put("sftpPort", SFTP_PORT))
            .put("appVersion", APP_VERSION)
        return exchange(offer.addresses, offer.port, offer.fingerprint, request)
    }

    /**
     * Greets the paired PC and tells it the SFTP access this device serves, if any.
     */
    suspend fun hello(sftp: SftpServer.Access? = null, onLine: (JSONObject) -> Unit = {}): Result {
        val pc = store.pc ?: return Result.Failed("not_paired")
        val request = JSONObject()
            .put("type", "hello")
            .put("deviceId", store.deviceId)
            .put("sftpPort", sftp?.port ?: 0)
            .put("sftpUser", sftp?.user ?: "")
            .put("sftpPassword", sftp?.password ?: "")
            .put("serving", sftp != null)
            .put("appVersion", APP_VERSION)
        return exchange(pc.addresses, pc.port, pc.fingerprint, request, onLine)
    }

    private suspend fun exchange(
        addresses: List<String>, port: Int, fingerprint: String, request: JSONObject,
        onLine: (JSONObject) -> Unit = {},
    ): Result = withContext(Dispatchers.IO) {
        // Stays "unreachable" unless some address fails on the certificate, and a later plain
        // failure does not clear that; no addresses also gives "unreachable".
        var reason = "unreachable"
        for (address in addresses) {
            // Any connect failure returns null, so the next address is tried without changing the
            // reason.
            val socket = connect(address, port, fingerprint) ?: continue
            try {
                socket.startHandshake()
                socket.outputStream.write((request.toString() + "\n").toByteArray())
                socket.outputStream.flush()
                // The answer may take long once the request is sent.
                socket.soTimeout = PASS_TIMEOUT_MS

                val lines = mutableListOf<JSONObject>()
                // Reads until the agent closes the stream.
                socket.inputStream.bufferedReader().useLines { seq ->
                    for (line in seq) {
                        if (line.isBlank()) continue
                        val parsed = JSONObject(line)
                        lines.add(parsed)
                        onLine(parsed)
                    }
                }
                // One error line anywhere turns the whole answer into a failure, although onLine
                // has already seen every line.
                val refusal = lines.firstOrNull { it.optString("type") == "error" }
                // The first address that completes an exchange ends the loop, even when the agent
                // refused, so later addresses are not tried.
                return@withContext if (refusal != null) {
                    Result.Failed(refusal.optString("reason", "error"))
                } else {
                    Result.Ok(lines)
                }
            } catch (e: CertificateException) {
                Log.w(TAG, "$address:$port handshake refused", e)
                reason = "handshake"
            } catch (e: IOException) {
                Log.w(TAG, "$address:$port failed", e)
                // The trust manager's CertificateException normally reaches here wrapped in the
                // handshake's IOException, so the cause is checked as well.
                if (e.cause is CertificateException) reason = "handshake"
            } catch (e: JSONException) {
                // An answer cut short or not JSON fails like a broken connection.
                Log.w(TAG, "$address:$port sent a line that is not JSON", e)
            } finally {
                socket.close()
            }
        }
        Result.Failed(reason)
    }

    internal fun connect(address: String, port: Int, fingerprint: String): SSLSocket? = try {
        val context = SSLContext.getInstance("TLSv1.3").apply {
            init(arrayOf(DeviceIdentity.keyManager()), arrayOf(pinning(fingerprint)), null)
        }
        val socket = context.socketFactory.createSocket() as SSLSocket
        socket.useClientMode = true
        socket.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS)
        // This 10 s limit covers the handshake and sending; once the request is out it becomes 10
        // minutes.
        socket.soTimeout = READ_TIMEOUT_MS
        socket
    } catch (e: Throwable) {
        null
    }

    private fun pinning(fingerprint: String): X509TrustManager = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            throw CertificateException("client side only")
        }
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val leaf = chain?.firstOrNull() ?: throw CertificateException("no certificate")
            // Only the leaf is compared, as an exact string; no chain or host name is checked.
            if (DeviceIdentity.fingerprintOf(leaf) != fingerprint) throw CertificateException("fingerprint mismatch")
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        const val APP_VERSION = "0.1.0"
        const val SFTP_PORT = SftpServer.PREFERRED_PORT

        private const val TAG = "AFS-PcLink"
        private const val CONNECT_TIMEOUT_MS = 3_000
        private const val READ_TIMEOUT_MS = 10_000
        private const val PASS_TIMEOUT_MS = 600_000
    }
}
