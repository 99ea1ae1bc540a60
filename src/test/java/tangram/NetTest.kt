/*
 * Drives the SMTP, SFTP and HTTPSClient wrappers against servers running inside the test:
 * GreenMail, an Apache SSHD server with SFTP, and the JDK HttpsServer with a certificate made by
 * keytool. Each test starts its server and stops it in a finally block. The SFTP test changes
 * user.home and the HTTPS test changes the default SSL socket factory; both restore these JVM-wide
 * values there too.
 */
package tangram

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import tangram.http.HTTPSClient

class NetTest {

    private val dir = Files.createTempDirectory("net").toFile()

    @Test
    fun smtpSendsTextHtmlFileAndInlineImage() {
        val server = GreenMail(ServerSetup(TestDb.freePort(), "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
        server.start()
        try {
            File(dir, "a.txt").writeText("attached")
            // Only the Content-ID of the image part is checked, so a few bytes are enough for its
            // file.
            File(dir, "logo.png").writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47))
            val smtp = SMTP()
            smtp.host = "127.0.0.1"
            smtp.port = server.smtp.port
            smtp.auth = false
            smtp.msgFrom = "eshop@localhost"
            smtp.msgTo = "jan@localhost"
            smtp.msgSubject = "Správa"
            smtp.addText("text")
            smtp.addHtml("<img src=\"cid:logo\"/>")
            smtp.addFile(File(dir, "a.txt").path)
            smtp.addImage(File(dir, "logo.png").path, "logo")
            smtp.send()

            val mail = server.receivedMessages.single()
            val parts = mail.content as MimeMultipart
            assertEquals("Správa", mail.subject)
            // The parts appear in the order they were added: text, html, file, then image. That is
            // why index 2 carries the file name and index 3 the Content-ID, which comes back
            // wrapped in angle brackets.
            assertEquals(4, parts.count)
            assertEquals("a.txt", parts.getBodyPart(2).fileName)
            assertEquals("<logo>", (parts.getBodyPart(3) as jakarta.mail.internet.MimeBodyPart).contentID)
        } finally {
            server.stop()
        }
        // A client with no settings refuses to send and lists each missing setting on its own
        // line.
        val e = assertThrows<TangramException> { SMTP().send() }
        assertTrue(e.toString().contains("SMTPhost is not defined\nSMTPlogin is not defined\nSMTPpassword is not defined"))
    }

    @Test
    fun sftpUploadsToKnownHostOnlyAndRefusesUnknownKey() {
        val root = File(dir, "remote").apply { mkdirs() }
        val sshd = SshServer.setUpDefaultServer()
        sshd.host = "127.0.0.1"
        // The host key is generated into a file in the temp folder, so the test can read the same
        // public key back for known_hosts.
        sshd.keyPairProvider = SimpleGeneratorHostKeyProvider(File(dir, "host.ser").toPath())
        sshd.passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == "tester" && password == "pw" }
        sshd.subsystemFactories = listOf(SftpSubsystemFactory())
        sshd.fileSystemFactory = VirtualFileSystemFactory(root.toPath())
        sshd.start()
        val home = System.getProperty("user.home")
        try {
            // user.home is pointed at the temp folder because the SFTP client is expected to find
            // .ssh/known_hosts under it. The original value is restored in finally.
            System.setProperty("user.home", dir.path)
            val knownHosts = File(dir, ".ssh/known_hosts").apply { parentFile.mkdirs() }
            val key = sshd.keyPairProvider.loadKeys(null).first().public
            // The entry uses the [host]:port form, which is needed for a server that is not on the
            // standard port.
            knownHosts.writeText("[127.0.0.1]:${sshd.port} ${PublicKeyEntry.toString(key)}\n")
            File(dir, "up.txt").writeText("uploaded")
            val sftp = SFTP()
            sftp.host = "127.0.0.1"
            sftp.port = sshd.port
            sftp.user = "tester"
            sftp.password = "pw"
            sftp.dirLocal = dir.path
            sftp.upload("up.txt")
            assertEquals("uploaded", File(root, "up.txt").readText())

            // Emptying known_hosts makes the server unknown, and the same upload must now fail
            // with "reject HostKey".
            knownHosts.writeText("")
            val e = assertThrows<Exception> { SFTP().apply { host = "127.0.0.1"; port = sshd.port; user = "tester"; password = "pw"; dirLocal = dir.path }.upload("up.txt") }
            assertTrue(e.message!!.contains("reject HostKey"), e.message)
        } finally {
            System.setProperty("user.home", home)
            sshd.stop()
        }
    }

    @Test
    fun httpsPostAndGetWithTrustedCertificate() {
        val store = File(dir, "local.p12")
        ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "local", "-keyalg", "RSA",
            "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2", "-keystore", store.path,
            "-storetype", "PKCS12", "-storepass", "secret123").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret123".toCharArray()) } }
        val server = SSLContext.getInstance("TLS")
        server.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret123".toCharArray()) }.keyManagers, null, null)
        val client = SSLContext.getInstance("TLS")
        // The same PKCS12 store acts as the server's key material and the client's trust store, so
        // the self-made certificate is trusted only through this context.
        client.init(null, TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)

        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(server)
        // The handler echoes the method, the body and the Authorization header, so the client's
        // request can be checked from the response. The path /fail answers 404.
        https.createContext("/") { ex ->
            val fail = ex.requestURI.path == "/fail"
            val body = (if (fail) "no such order" else "${ex.requestMethod} ${ex.requestBody.readAllBytes().decodeToString()} ${ex.requestHeaders.getFirst("Authorization")}").toByteArray()
            ex.sendResponseHeaders(if (fail) 404 else 200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        https.start()
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        try {
            // HTTPSClient is expected to use the default factory, so it is swapped for one
            // trusting the local certificate and restored in finally.
            HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
            val url = "https://localhost:${https.address.port}"
            val post = HTTPSClient("$url/orders")
            post.setBasicAuth("u", "p")
            post.post("{\"a\":1}")
            assertEquals("200 POST {\"a\":1} Basic dTpw", "${post.responseCode} ${post.responseText}")
            // A GET has an empty body and no Authorization header, which yields two spaces and
            // "null".
            assertEquals("GET  null", HTTPSClient("$url/orders").get())

            val failed = HTTPSClient("$url/fail")
            failed.post("x")
            // On a 404 the body is still read into responseText, and isError reports true.
            assertEquals("404 no such order true", "${failed.responseCode} ${failed.responseText} ${failed.isError()}")
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            https.stop(0)
        }
    }
}
