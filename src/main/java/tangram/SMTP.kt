/*
 * Builds and sends a MIME email through JavaMail. Server settings come from the public fields,
 * which are set directly or read by loadCfg from ConfigFileCache. Text, HTML, file and
 * inline-image parts go into one shared multipart body, in the order they are added. send
 * validates the settings, builds a Session from them, wraps the body in a message with sender,
 * recipients and subject, and sends it with the login and password. The body stays filled after
 * sending, so clearBody must run before a different message is composed.
 */
package tangram

import java.io.IOException
import java.util.Properties
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

class SMTP {

    var host = ""
    var port = 25
    var auth = true
    var tls = false
    var login = ""
    var password = ""
    var msgFrom = ""
    var msgTo = ""
    var msgSubject = ""

    /**
     * The body outlives each send, so parts pile up until clearBody removes them.
     */
    private val body = MimeMultipart()

    fun loadCfg() {
        host = ConfigFileCache.getStr("SmtpHost")
        port = ConfigFileCache.getInt("SmtpPort", 25)
        auth = ConfigFileCache.getBool("SmtpAuth", true)
        tls = ConfigFileCache.getBool("SmtpTLS", false)
        login = ConfigFileCache.getStr("SmtpLogin")
        password = ConfigFileCache.getStr("SmtpPassword")
    }

    @Throws(TangramException::class)
    fun send() {
        try {
            check()
            val id = this.javaClass.name
            Log.debug("$id > creating Session")
            val session = createSession()
            Log.debug("$id > creating message body")
            val msg = createMessage(session)
            Log.debug("$id > sending message to $msgTo")
            // Credentials are passed here to Transport.send rather than through an Authenticator
            // on the session.
            Transport.send(msg, login, password)
        } catch (e: Exception) {
            // Any failure, including a check error, is rewrapped; toString adds host, port, auth
            // and tls but never login or password.
            throw TangramException("${this::class.java}, $this, mail send failed", e)
        }
    }

    @Throws(MessagingException::class)
    fun clearBody() {
        // Removing from the last index down keeps the indexes still to be visited valid; an empty
        // body runs the loop zero times.
        for (x in body.count - 1 downTo 0)
            body.removeBodyPart(x)
    }

    @Throws(MessagingException::class)
    fun addText(text: String) {
        val bodypart = MimeBodyPart()
        bodypart.setText(text)
        body.addBodyPart(bodypart)
    }

    @Throws(MessagingException::class)
    fun addHtml(text: String) {
        val bodypart = MimeBodyPart()
        bodypart.setText(text)
        // The text/html type with utf-8 lets mail clients render the markup.
        bodypart.setContent(text, "text/html; charset=utf-8")
        body.addBodyPart(bodypart)
    }

    @Throws(IOException::class, MessagingException::class)
    fun addFile(fileName: String) {
        val bodypart = MimeBodyPart()
        // The part takes its data and file name from the local file.
        bodypart.attachFile(fileName)
        body.addBodyPart(bodypart)
    }

    @Throws(IOException::class, MessagingException::class)
    fun addImage(fileName: String, idImage: String) {
        // <img src="cid:IMAGE_ID" />
        val imagePart = MimeBodyPart()
        imagePart.attachFile(fileName)
        // MIME needs angle brackets around the Content-ID; for idImage "logo" the header is <logo>
        // and the HTML refers to cid:logo.
        imagePart.setContentID("<$idImage>")
        // Inline disposition marks the image to be shown inside the HTML rather than as a separate
        // attachment.
        imagePart.setDisposition("inline")
        body.addBodyPart(imagePart)
    }

    @Throws(TangramException::class)
    private fun check() {
        val error = StringBuilder()
        if (host.isEmpty()) error.append("SMTPhost is not defined\n")
        // Login and password are required only when auth is on; every missing item is collected so
        // one exception lists them all.
        if (auth && login.isEmpty()) error.append("SMTPlogin is not defined\n")
        if (auth && password.isEmpty()) error.append("SMTPpassword is not defined\n")
        if (error.isNotEmpty()) throw TangramException("${this::class.java}: error in config file\n$error")
    }

    private fun createSession(): Session {
        val properties = Properties()
        // These keys turn on SMTP authentication and STARTTLS exactly as the auth and tls fields
        // say.
        properties["mail.smtp.auth"] = auth // enabling SMTP Authentication.
        properties["mail.smtp.starttls.enable"] = tls // enabling STARTTLS.
        properties["mail.smtp.host"] = host
        properties["mail.smtp.port"] = port
        return Session.getInstance(properties)
    }

    @Throws(MessagingException::class)
    private fun createMessage(session: Session): MimeMessage {
        val msg = MimeMessage(session)
        msg.setFrom(msgFrom)
        msg.setSubject(msgSubject)
        // msgTo is parsed as an address list, so it can hold several comma-separated recipients.
        msg.setRecipients(Message.RecipientType.TO, msgTo)
        msg.setContent(body)
        return msg
    }

    override fun toString(): String {
        return "SMTP $host:$port auth=$auth tls=$tls"
    }
}
