/*
 * Holds the phone's SSH key pair. On first use of keyPair it loads the two encoded key files from
 * private storage, or generates a new P-256 pair and writes both files when loading is not
 * possible. openSshPublicLine turns the public key into OpenSSH text by building the SSH
 * wire-format blob of type name, curve name and point, then Base64-encoding it.
 */
package com.ralrobex.autofilesync.link

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * The phone's SSH identity (ECDSA over P-256), generated once and kept in
 * private storage.
 */
class SshHostKey(context: Context) {

    private val privateFile = File(context.filesDir, "hostkey.pkcs8")
    private val publicFile = File(context.filesDir, "hostkey.x509")

    /**
     * The key pair is lazy, so the files are read or created only once per instance, on first
     * access.
     */
    val keyPair: KeyPair by lazy { load() ?: create() }

    /** The public key in OpenSSH one-line form, ready to write as an authorized_keys entry. */
    @Throws(IOException::class)
    fun openSshPublicLine(): String {
        val key = keyPair.public as ECPublicKey
        // The point is in uncompressed form: the 0x04 prefix, then X and Y at 32 bytes each, so 1
        // + 32 + 32 = 65 bytes.
        val point = ByteArray(65)
        point[0] = 0x04
        key.w.affineX.toUnsigned32().copyInto(point, 1)
        key.w.affineY.toUnsigned32().copyInto(point, 33)

        val blob = ByteArrayOutputStream().also { bytes ->
            val out = DataOutputStream(bytes)
            out.writeSshString(TYPE.toByteArray())
            out.writeSshString(CURVE.toByteArray())
            out.writeSshString(point)
        }
        // The result is the type name, a space, then the Base64 of the blob.
        return "$TYPE ${Base64.getEncoder().encodeToString(blob.toByteArray())}"
    }

    @Throws(IOException::class)
    private fun DataOutputStream.writeSshString(bytes: ByteArray) {
        // The SSH string encoding is a 4-byte big-endian length followed by the raw bytes.
        writeInt(bytes.size)
        write(bytes)
    }

    /** A coordinate as exactly 32 bytes: drop BigInteger's sign byte, pad the left. */
    private fun BigInteger.toUnsigned32(): ByteArray {
        val raw = toByteArray()
        val out = ByteArray(32)
        // Example: a coordinate with its top bit set gives 33 bytes with a leading sign byte, so
        // start is 1 and the last 32 are kept. A 31-byte value gets offset 1, leaving one zero
        // byte of padding in front.
        val start = if (raw.size > 32) raw.size - 32 else 0
        val offset = if (raw.size < 32) 32 - raw.size else 0
        raw.copyInto(out, offset, start)
        return out
    }

    private fun load(): KeyPair? {
        // If either file is missing, or decoding fails inside runCatching, null is returned.
        // create then makes a fresh pair that overwrites both files.
        if (!privateFile.exists() || !publicFile.exists()) return null
        return runCatching {
            val factory = KeyFactory.getInstance("EC")
            KeyPair(
                factory.generatePublic(X509EncodedKeySpec(publicFile.readBytes())),
                factory.generatePrivate(PKCS8EncodedKeySpec(privateFile.readBytes()))
            )
        }.getOrNull()
    }

    private fun create(): KeyPair {
        val pair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        // The private key is saved in PKCS#8 and the public key in X.509 encoding, matching the
        // specs that load reads back.
        privateFile.writeBytes(pair.private.encoded)
        publicFile.writeBytes(pair.public.encoded)
        return pair
    }

    companion object {
        /** SSH host-key algorithm name, and the curve it is used with. */
        const val TYPE = "ecdsa-sha2-nistp256"
        const val CURVE = "nistp256"
    }
}
