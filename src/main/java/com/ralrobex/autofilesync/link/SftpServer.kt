package com.ralrobex.autofilesync.link

import android.content.Context
import android.util.Log
import java.io.IOException
import java.nio.file.CopyOption
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Collections
import java.util.LinkedHashSet
import java.util.NavigableMap
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.common.util.io.PathUtils
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.session.ServerSession
import org.apache.sshd.sftp.server.FileHandle
import org.apache.sshd.sftp.server.Handle
import org.apache.sshd.sftp.server.SftpEventListener
import org.apache.sshd.sftp.server.SftpFileSystemAccessor
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.apache.sshd.sftp.server.SftpSubsystemProxy

/**
 * An SFTP server (Apache MINA SSHD) over the virtual filesystem rooted at
 * `/storage/emulated/0`. Authentication is a fresh random password per start.
 *
 * Changes made by the client are recorded by a listener and can be read back
 * with [changedPaths].
 */
class SftpServer(context: Context, private val hostKey: SshHostKey) {

    private val filesDir = context.filesDir
    private var server: SshServer? = null
    /**
     * The listener adds to this set while changedPaths copies it, so the copy holds the set's
     * lock. Iterating a synchronized set is not locked by itself. Insertion order is kept, and
     * each path appears once.
     */
    private val changed = Collections.synchronizedSet(LinkedHashSet<String>())

    /** Port and credentials for connecting to the running server. */
    class Access(val port: Int, val user: String, val password: String)

    /** Start (or restart with fresh credentials) and return what the PC needs to connect. */
    fun start(): Access? {
        // Stopping first keeps a previous instance from staying bound. Clearing means changedPaths
        // only covers this run.
        stop()
        changed.clear()
        // 16 random bytes as two hex digits each give a 32-character password, new on every start.
        val password = ByteArray(16).also { SecureRandom().nextBytes(it) }
            .fold("") { s, b -> s + "%02x".format(b) }

        PathUtils.setUserHomeFolderResolver { filesDir.toPath() }
        val sftpFactory = SftpSubsystemFactory.Builder()
            .withFileSystemAccessor(FixedPermissions)
            .build()
        sftpFactory.addSftpEventListener(ChangeRecorder())

        val sshd = SshServer.setUpDefaultServer()
        sshd.port = PREFERRED_PORT
        sshd.keyPairProvider = KeyPairProvider.wrap(hostKey.keyPair)
        sshd.passwordAuthenticator = PasswordAuthenticator { user, pass, _ ->
            user == USER && pass == password
        }
        sshd.subsystemFactories = listOf(sftpFactory)
        // Clients see ROOT as "/", so the paths they send are relative to shared storage.
        sshd.fileSystemFactory = VirtualFileSystemFactory(Paths.get(ROOT))

        // Anything other than an IOException on the first attempt, or any failure on port 0, ends
        // here and yields null, leaving server unset.
        return try {
            try {
                sshd.start()
            } catch (e: IOException) {
                // Preferred port not available: let the system pick a free one.
                sshd.port = 0
                sshd.start()
            }
            server = sshd
            Access(sshd.port, USER, password)
        } catch (e: Exception) {
            Log.w(TAG, "SFTP server did not start", e)
            null
        }
    }

    /** Stop listening. Idempotent. */
    fun stop() {
        server?.stop(true)
        server = null
    }

    /** Absolute paths the PC wrote, renamed, or deleted, since [start]. Phone-side paths. */
    fun changedPaths(): List<String> = synchronized(changed) { changed.toList() }

    /**
     * Prefixing turns a virtual path into a phone path, so "/DCIM/a.jpg" becomes
     * "/storage/emulated/0/DCIM/a.jpg". Events are recorded whether or not thrown is set.
     */
    private fun record(path: Path?) {
        // Paths not already under ROOT get it prefixed, so entries are absolute phone paths.
        if (path != null) changed.add(path.toString().let { if (it.startsWith(ROOT)) it else ROOT + it })
    }

    private inner class ChangeRecorder : SftpEventListener {
        /**
         * This fires for every write call, but the set stores each file once.
         */
        override fun written(
            session: ServerSession, remoteHandle: String, localHandle: FileHandle,
            offset: Long, data: ByteArray, dataOffset: Int, dataLen: Int, thrown: Throwable?,
        ) = record(localHandle.file)

        override fun removed(session: ServerSession, path: Path, isDirectory: Boolean, thrown: Throwable?) =
            record(path)

        /**
         * Both ends are recorded so the PC sees the old path vanish and the new one appear.
         */
        override fun moved(
            session: ServerSession, srcPath: Path, dstPath: Path,
            opts: Collection<CopyOption>, thrown: Throwable?,
        ) { record(srcPath); record(dstPath) }

        /**
         * Closing a handle is not treated as a change.
         */
        override fun closed(session: ServerSession, remoteHandle: String, localHandle: Handle, thrown: Throwable?) {}
    }

    /** Reports fixed permissions: rwxr-xr-x for directories, rw-r--r-- for files. */
    private object FixedPermissions : SftpFileSystemAccessor {
        override fun resolveReportedFileAttributes(
            subsystem: SftpSubsystemProxy, file: Path, flags: Int,
            attrs: NavigableMap<String, Any>, vararg options: LinkOption?,
        ): NavigableMap<String, Any> {
            // An absent "isDirectory" entry counts as a file.
            val directory = attrs["isDirectory"] == true
            attrs["permissions"] = PosixFilePermissions.fromString(
                if (directory) "rwxr-xr-x" else "rw-r--r--"
            )
            // The incoming map is changed in place and returned.
            return attrs
        }
    }

    companion object {
        private const val TAG = "AFS-Sftp"

        /** Port tried first; [start] falls back to a free one if it is taken. */
        const val PREFERRED_PORT = 52382

        /** Root of the virtual filesystem: shared storage. */
        const val ROOT = "/storage/emulated/0"

        /** Fixed user name. */
        const val USER = "afs"
    }
}
