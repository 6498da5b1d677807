package com.ralrobex.autofilesync.link

import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.X509KeyManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The phone's TLS client identity: an EC P-256 key and a self-signed certificate,
 * made once and kept in private storage as [SshHostKey] keeps its key.
 */
object DeviceIdentity {

    /** The app's private files folder; the Application sets it at start. */
    lateinit var folder: File

    /** A key manager that presents the identity kept in [dir]. */
    fun keyManager(dir: File = folder): X509KeyManager {
        val keyFile = File(dir, "identity.pkcs8")
        val certFile = File(dir, "identity.crt")
        if (!keyFile.exists() || !certFile.exists()) create(keyFile, certFile)
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
        val cert = certFile.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setKeyEntry(ALIAS, key, PASSWORD, arrayOf(cert))
        }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(store, PASSWORD)
        return factory.keyManagers.first() as X509KeyManager
    }

    /** SHA-256 of the certificate's DER encoding, 64 lowercase hex digits. */
    fun fingerprintOf(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }

    private fun create(keyFile: File, certFile: File) {
        val pair = KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }
            .generateKeyPair()
        val name = X500Name("CN=AutoFileSync")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - DAY_MS), Date(now + VALID_DAYS * DAY_MS), name, pair.public,
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
        keyFile.writeBytes(pair.private.encoded)
        certFile.writeBytes(JcaX509CertificateConverter().getCertificate(holder).encoded)
    }

    private const val ALIAS = "identity"
    private val PASSWORD = "identity".toCharArray()
    private const val DAY_MS = 86_400_000L
    private const val VALID_DAYS = 36_500L
}
