/*
 * Stand-in for Microsoft Graph's sendMail (POST /v1.0/me/sendMail), a server that can't be had
 * here. It listens on loopback, answers 401 without a Bearer token and 400 when the message lacks a
 * subject, a recipient address or a file attachment with name and base64 contentBytes; otherwise it
 * keeps the mail in the outbox folder (message.json and each attachment decoded to its file name,
 * in a numbered folder per mail) and answers 202. The app is pointed at it with the system property
 * bonnen.graph.sendMailUrl. Start: main(port, outbox folder).
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class GraphMailServer(port: Int, private val outbox: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val sendMailUrl: String get() = "http://127.0.0.1:${server.address.port}/v1.0/me/sendMail"

    init {
        server.createContext("/v1.0/me/sendMail") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        val (status, text) = when {
            exchange.requestMethod != "POST" -> 405 to "Only POST"
            !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank() -> 401 to "Bearer token required"
            else -> keep(exchange.requestBody.readBytes().decodeToString())
        }
        val body = text.toByteArray()
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun keep(json: String): Pair<Int, String> {
        val message = runCatching { JSONObject(json).getJSONObject("message") }.getOrNull()
            ?: return 400 to "No message"
        val recipient = message.optJSONArray("toRecipients")?.optJSONObject(0)
            ?.optJSONObject("emailAddress")?.optString("address").orEmpty()
        val attachmentArray = message.optJSONArray("attachments") ?: JSONArray()
        val attachments = (0 until attachmentArray.length()).map { attachmentArray.getJSONObject(it) }
        val files = attachments.mapNotNull { attachment ->
            val name = File(attachment.optString("name")).name
            val content = runCatching { Base64.getDecoder().decode(attachment.optString("contentBytes")) }.getOrNull()
            if (attachment.optString("@odata.type") == "#microsoft.graph.fileAttachment" &&
                name.isNotBlank() && content != null && content.isNotEmpty()) name to content else null
        }
        if (message.optString("subject").isBlank()) return 400 to "No subject"
        if (recipient.isBlank()) return 400 to "No recipient address"
        if (files.isEmpty() || files.size != attachments.size) return 400 to "No valid file attachment"
        synchronized(this) {
            val folder = File(outbox, "mail-${(outbox.list()?.size ?: 0) + 1}").apply { mkdirs() }
            File(folder, "message.json").writeText(message.toString(2))
            files.forEach { (name, content) -> File(folder, name).writeBytes(content) }
        }
        return 202 to ""
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = GraphMailServer(args[0].toInt(), File(args[1]))
    println("Graph sendMail stand-in: ${server.sendMailUrl}, outbox ${File(args[1]).absolutePath}")
}
