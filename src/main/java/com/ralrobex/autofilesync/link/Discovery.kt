/*
 * Broadcasts a discovery request that carries the expected fingerprint, waits for an "AFS-HERE"
 * reply that names the same fingerprint, and returns the sender's address with the port given in
 * that reply. find sends one request to every target from broadcastAddresses, then calls receive,
 * and repeats this for a set number of attempts. Any exception during the search gives null.
 */
package com.ralrobex.autofilesync.link

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finds a paired computer on the local network by UDP broadcast.
 *
 * Only replies that carry the expected fingerprint are accepted.
 */
object Discovery {
    private const val PORT = 52381
    private const val TIMEOUT_MS = 1_500
    private const val ATTEMPTS = 2
    const val TARGET_PROPERTY = "afs.discovery.address"

    data class Found(val address: String, val port: Int)

    suspend fun find(fingerprint: String): Found? = withContext(Dispatchers.IO) {
        runCatching {
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = TIMEOUT_MS
                val request = "AFS-DISCOVER 1 $fingerprint".toByteArray()
                // At most 2 rounds, and each waits 1.5 s after its last reply, so with no answer
                // the search gives up after about 3 s.
                repeat(ATTEMPTS) {
                    for (address in broadcastAddresses()) {
                        socket.send(DatagramPacket(request, request.size, address, PORT))
                    }
                    // return@use leaves the use block with the match, and use then closes the
                    // socket.
                    receive(socket, fingerprint)?.let { return@use it }
                }
                null
            }
        }.getOrNull()
    }

    private fun receive(socket: DatagramSocket, fingerprint: String): Found? {
        val buffer = ByteArray(256)
        // soTimeout applies to each receive call separately, so every reply that fails the checks
        // starts a new 1.5 s wait. The loop ends only on a match or on 1.5 s of silence.
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                return null
            }
            val parts = String(packet.data, 0, packet.length).split(' ')
            // parts[1] is not checked. For example, "AFS-HERE 1 <fingerprint> 52000" yields port
            // 52000 from the sender's address.
            if (parts.size != 4 || parts[0] != "AFS-HERE" || parts[2] != fingerprint) continue
            val address = packet.address.hostAddress ?: continue
            // trim removes trailing whitespace, such as a newline after the port.
            val port = parts[3].trim().toIntOrNull() ?: continue
            return Found(address, port)
        }
    }

    private fun broadcastAddresses(): List<InetAddress> {
        // A target set here (tests and runs: 127.0.0.1) replaces all broadcast targets.
        System.getProperty(TARGET_PROPERTY)?.let { return listOf(InetAddress.getByName(it)) }
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
        val broadcast = interfaces
            .flatMap { it.interfaceAddresses }
            .mapNotNull { it.broadcast }
        return (broadcast + InetAddress.getByName("255.255.255.255")).distinct()
    }
}
