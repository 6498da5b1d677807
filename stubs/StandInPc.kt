/*
 * Stand-in for the companion program on the user's PC, which isn't here: a small working
 * replacement written from what the phone sends and reads (PcLink, Pass, Discovery, PairingOffer).
 * It pairs one phone by token, answers hello with its items, copies them over the phone's SFTP
 * server when the phone serves, and answers discovery. It listens on 127.0.0.1 only.
 */
package com.ralrobex.autofilesync.stubs

import com.ralrobex.autofilesync.link.DeviceIdentity
import com.ralrobex.autofilesync.link.PairingOffer
import com.ralrobex.autofilesync.link.SyncItemInfo
import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.keyverifier.ServerKeyVerifier
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.sftp.client.SftpClient
import org.apache.sshd.sftp.client.SftpClientFactory
import org.json.JSONArray
import org.json.JSONObject

/** The stand-in PC: [name], its own [folder], its TLS port (0 = any free one) and its items. */
class StandInPc(val name: String, val folder: File, port: Int, val items: List<SyncItemInfo>) : Closeable {

    private val keyManager = DeviceIdentity.keyManager(folder.apply { mkdirs() })
    val fingerprint = DeviceIdentity.fingerprintOf(
        keyManager.getCertificateChain(keyManager.chooseServerAlias("EC", null, null))[0])
    private val devicesFile = File(folder, "devices.json")
    private val token = (1..32).map { ALPHABET[SecureRandom().nextInt(ALPHABET.length)] }.joinToString("")
    @Volatile private var pairingOpen = true

    private val server = SSLContext.getInstance("TLSv1.3").apply {
        init(arrayOf(keyManager), arrayOf(AnyClient), null)
    }.serverSocketFactory.createServerSocket(port, 50, LOOPBACK) as SSLServerSocket
    private val discovery = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(LOOPBACK, DISCOVERY_PORT))
    }

    val port: Int get() = server.localPort

    /** The pairing link, as a QR code would carry it. */
    val link: String get() = "https://${PairingOffer.HOST}${PairingOffer.PATH}#v=1&port=$port&fp=$fingerprint" +
        "&token=$token&addr=127.0.0.1&name=${URLEncoder.encode(name, "UTF-8")}"

    /** The devices paired with it, by id: name, sshHostKey, sftpPort and the certificate's fingerprint. */
    val devices: JSONObject get() = if (devicesFile.exists()) JSONObject(devicesFile.readText()) else JSONObject()

    init {
        server.needClientAuth = true
        server.enabledProtocols = arrayOf("TLSv1.3")
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() as SSLSocket }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { answer(socket) } }
            }
        }
        thread(isDaemon = true) { runCatching { answerDiscovery() } }
    }

    override fun close() {
        server.close()
        discovery.close()
    }

    /** One JSON line in, JSON lines out, then it closes. */
    private fun answer(socket: SSLSocket) = socket.use {
        val request = JSONObject(it.inputStream.bufferedReader().readLine())
        val out = it.outputStream.bufferedWriter()
        val send = { line: JSONObject -> out.write("$line\n"); out.flush() }
        val client = DeviceIdentity.fingerprintOf(it.session.peerCertificates[0] as X509Certificate)
        when (request.optString("type")) {
            "pair" -> send(pair(request, client))
            "hello" -> hello(request, client, it.inetAddress.hostAddress!!, send)
        }
    }

    @Synchronized
    private fun pair(request: JSONObject, client: String): JSONObject {
        if (!pairingOpen) return error("pairing_closed")
        if (request.optString("token") != token) return error("token_invalid")
        val device = request.getJSONObject("device")
        devicesFile.writeText(devices.put(device.getString("id"), JSONObject()
            .put("name", device.optString("name"))
            .put("sshHostKey", device.optString("sshHostKey"))
            .put("sftpPort", device.optInt("sftpPort"))
            .put("fingerprint", client)).toString())
        pairingOpen = false
        return JSONObject().put("type", "paired").put("pc", JSONObject().put("name", name))
    }

    private fun hello(request: JSONObject, client: String, address: String, send: (JSONObject) -> Unit) {
        val device = devices.optJSONObject(request.optString("deviceId"))
        if (device == null || device.optString("fingerprint") != client) return send(error("unknown_device"))
        val list = JSONArray()
        items.forEach { list.put(JSONObject().put("name", it.name).put("direction", it.direction)) }
        send(JSONObject().put("type", "items").put("items", list))
        if (!request.optBoolean("serving")) return
        var errors = 0
        val completed = runCatching {
            sftp(address, request, device.getString("sshHostKey")) { sftp ->
                val copies = items.flatMap { copiesOf(sftp, it) }
                copies.forEachIndexed { i, copy ->
                    if (runCatching { copy() }.isFailure) errors++
                    send(JSONObject().put("type", "progress").put("done", i + 1).put("total", copies.size))
                }
            }
        }.isSuccess
        send(JSONObject().put("type", "done").put("completed", completed).put("errors", errors))
    }

    /** Logs in to the phone's SFTP server, accepting only the host key it sent at pairing. */
    private fun sftp(address: String, request: JSONObject, hostKey: String, work: (SftpClient) -> Unit) {
        SshClient.setUpDefaultClient().apply {
            serverKeyVerifier = ServerKeyVerifier { _, _, key -> PublicKeyEntry.toString(key) == hostKey.trim() }
            start()
        }.use { ssh ->
            ssh.connect(request.getString("sftpUser"), address, request.getInt("sftpPort"))
                .verify(TIMEOUT_S, TimeUnit.SECONDS).session.use { session ->
                    session.addPasswordIdentity(request.getString("sftpPassword"))
                    session.auth().verify(TIMEOUT_S, TimeUnit.SECONDS)
                    SftpClientFactory.instance().createSftpClient(session).use(work)
                }
        }
    }

    /** The copies an item needs: each file that one side lacks or holds newer, as its direction allows. */
    private fun copiesOf(sftp: SftpClient, item: SyncItemInfo): List<() -> Unit> {
        val local = File(folder, item.name).apply { mkdirs() }
        val remote = "/${item.name}"
        if (runCatching { sftp.stat(remote) }.isFailure) sftp.mkdir(remote)
        val pcFiles = local.walk().filter { it.isFile }.associate { it.relativeTo(local).path to it.lastModified() }
        val phoneFiles = mutableMapOf<String, Long>().also { list(sftp, remote, "", it) }
        val copies = mutableListOf<() -> Unit>()
        if (item.direction != "toPhone") phoneFiles.filter { (path, time) -> time > (pcFiles[path] ?: -1) }
            .forEach { (path, time) ->
                copies += {
                    val file = File(local, path).apply { parentFile!!.mkdirs() }
                    sftp.read("$remote/$path").use { input -> file.outputStream().use { input.copyTo(it) } }
                    file.setLastModified(time)
                }
            }
        if (item.direction != "toPc") pcFiles.filter { (path, time) -> time > (phoneFiles[path] ?: -1) }
            .forEach { (path, time) ->
                copies += {
                    var dir = remote
                    path.split('/').dropLast(1).forEach { dir += "/$it"; runCatching { sftp.mkdir(dir) } }
                    sftp.write("$remote/$path").use { output -> File(local, path).inputStream().use { it.copyTo(output) } }
                    sftp.setStat("$remote/$path", SftpClient.Attributes().modifyTime(time / 1000))
                }
            }
        return copies
    }

    private fun list(sftp: SftpClient, dir: String, prefix: String, into: MutableMap<String, Long>) {
        for (entry in sftp.readDir(dir)) {
            if (entry.filename == "." || entry.filename == "..") continue
            val attributes = entry.attributes
            if (attributes.isDirectory) list(sftp, "$dir/${entry.filename}", "$prefix${entry.filename}/", into)
            else if (attributes.isRegularFile) into["$prefix${entry.filename}"] = attributes.modifyTime.toMillis()
        }
    }

    /** Answers `AFS-DISCOVER 1 <its fingerprint>` with `AFS-HERE 1 <fingerprint> <port>`. */
    private fun answerDiscovery() {
        val buffer = ByteArray(256)
        while (!discovery.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            discovery.receive(packet)
            if (String(packet.data, 0, packet.length) != "AFS-DISCOVER 1 $fingerprint") continue
            val reply = "AFS-HERE 1 $fingerprint $port".toByteArray()
            discovery.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    private fun error(reason: String) = JSONObject().put("type", "error").put("reason", reason)

    /** Any client certificate is taken; the fingerprint it shows decides what it may do. */
    private object AnyClient : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        private const val DISCOVERY_PORT = 52381
        private const val TIMEOUT_S = 10L
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val LOOPBACK = InetAddress.getByName("127.0.0.1")

        /** Arguments: name, folder, port (0 = any free one), then items as `name:direction`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val items = args.drop(3).map { SyncItemInfo(it.substringBefore(':'), it.substringAfter(':', "both")) }
            val pc = StandInPc(args[0], File(args[1]), args[2].toInt(), items)
            println(pc.link)
            Thread.currentThread().join()
        }
    }
}
