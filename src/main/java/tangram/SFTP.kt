/*
 * Holds SFTP connection settings in public fields and uploads local files with JSch. connect
 * checks the settings, opens a session that verifies the host key, opens an sftp channel and can
 * change into the remote directory. The session and channel are kept until close releases them and
 * resets both to null. upload uses a channel that is already open, or connects and closes around a
 * single transfer when none is.
 */
package tangram

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session
import java.nio.file.Paths

class SFTP {

    var host = ""
    var port = 22
    var dirRemote = ""
    var dirLocal = ""
    var user = ""
    var password = ""

    private val jsch = JSch()
    private var session: Session? = null    // representation of the connection
    private var sftp: ChannelSftp? = null   // sftp communication channel

    @Throws(Exception::class)
    fun connect() {
        // Each check throws before any network work, so blank settings never reach JSch.
        if (host == "") throw (Exception("SFTP host empty"))
        if (user == "") throw (Exception("SFTP user name empty (user)"))
        if (password == "") throw (Exception("SFTP user password empty (password)"))
        val info = "SFTP connecting host=$host port=$port user=$user dir=$dirRemote"
        try {
            Log.debug(info)
            // known_hosts is loaded only if it exists; with strict checking on, a host key not
            // listed there makes the session connect fail.
            val knownHosts = Paths.get(System.getProperty("user.home"), ".ssh", "known_hosts").toFile()
            if (knownHosts.isFile) jsch.setKnownHosts(knownHosts.path)
            session = jsch.getSession(user, host, port)
            Log.debug("SFTP session initialized")
            session?.setConfig("StrictHostKeyChecking", "yes")
            session?.setDaemonThread(true)  // thread is a daemon and when all non-daemon threads
            session?.setPassword(password)  // has ended, the JVM will exit.
            session?.connect()
            Log.debug("SFTP session connected")
            sftp = session?.openChannel("sftp") as ChannelSftp
            Log.debug("SFTP channel opened")
            sftp?.connect()
            Log.debug("SFTP channel connected")
            if (dirRemote.isNotEmpty()) {
                Log.debug("SFTP remote directory changing to $dirRemote")
                sftp?.cd(dirRemote)
                Log.debug("SFTP remote directory changed to ${sftp?.pwd()}")
            }
        } catch (e: Exception) {
            // The wrapped message names host, port, user and directory but not the password.
            throw TangramException(info, e)
        }
        Log.debug("SFTP ready")
    }

    fun close() {
        Log.debug("SFTP disconnecting ...")
        // The channel is closed before its session, and nulling both lets a later upload detect
        // that it must reconnect.
        sftp?.disconnect()
        session?.disconnect()
        sftp = null
        session = null
        Log.debug("SFTP disconnected")
    }

    @Throws(Exception::class)
    fun upload(filename: String) {
        // Recorded before connecting, so finally closes only a connection opened here, while one
        // opened by the caller stays open across uploads.
        val autoConnect = (sftp == null)
        // For example, dirLocal "out" and filename "a.csv" read out/a.csv locally and write a.csv
        // relative to the remote directory set by cd.
        val localfile = Paths.get(dirLocal, filename).toString()
        try {
            if (autoConnect) connect()
            Log.debug("SFTP uploading file $localfile")
            sftp?.put(localfile, filename)
            Log.debug("SFTP upload OK")
        } catch (e: Exception) {
            throw Exception("SFTP uploading file $localfile\n$e}")
        } finally {
            if (autoConnect) close()
        }
    }

}
