/*
 * Sends one receipt PDF as an email through the Microsoft Graph sendMail endpoint. sendReceipt
 * checks the size and builds a Dutch subject and plain-text body from the receipt fields. It wraps
 * the Base64 PDF as a file attachment in a JSON message and posts it with the caller's bearer
 * token on the IO dispatcher. Any reply other than 202 becomes a GraphException whose retryable
 * flag tells the caller whether trying again may help.
 */
package nl.obnerix.bonnen.mail

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.obnerix.bonnen.AppConfig
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class GraphMailClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .build()

    suspend fun sendReceipt(
        accessToken: String,
        receiptId: String,
        createdAt: Long,
        paymentMethod: String,
        note: String,
        pdfBytes: ByteArray,
    ) = withContext(Dispatchers.IO) {
        // An oversized PDF fails with IllegalArgumentException before any encoding or network
        // work, so it never surfaces as a GraphException.
        require(pdfBytes.size <= AppConfig.MAX_ATTACHMENT_BYTES) { "De PDF is te groot om als bijlage te versturen" }
        // Both patterns use the device's default time zone. The Dutch one appears in the subject
        // and body, while the compact ROOT-locale one keeps the attachment name digits-only.
        val date = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale("nl", "NL")).format(Date(createdAt))
        val fileDate = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date(createdAt))
        // The first eight characters of the id tag both the subject and the file name. An id
        // shorter than eight characters is used whole.
        val ref = receiptId.take(8)
        val body = buildString {
            append("Bon ingestuurd via Voorbeeld App.\n\n")
            append("Datum: ").append(date).append('\n')
            append("Betaalmethode: ").append(paymentMethod.ifBlank { "Niet ingevuld" }).append('\n')
            append("Bestandsformaat: PDF\n")
            append("Referentie: ").append(receiptId).append('\n')
            if (note.isNotBlank()) {
                append("\nOpmerking:\n")
                append(note.trim()).append('\n')
            }
        }
        val mail = JSONObject().apply {
            put("message", JSONObject().apply {
                put("subject", "Bon $date [$ref]")
                put("body", JSONObject().apply { put("contentType", "Text"); put("content", body) })
                put("toRecipients", JSONArray().put(JSONObject().put("emailAddress", JSONObject().put("address", AppConfig.RECIPIENT_EMAIL))))
                put("attachments", JSONArray().put(JSONObject().apply {
                    put("@odata.type", "#microsoft.graph.fileAttachment")
                    put("name", "bon-$fileDate-$ref.pdf")
                    put("contentType", "application/pdf")
                    // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
                    put("contentBytes", Base64.encodeToString(pdfBytes, Base64.NO_WRAP))
                }))
            })
            put("saveToSentItems", true)
        }
        val request = Request.Builder()
            // A setting may point sendMail elsewhere, such as the Graph stand-in on loopback.
            .url(System.getProperty("bonnen.graph.sendMailUrl", "https://graph.microsoft.com/v1.0/me/sendMail"))
            .header("Authorization", "Bearer $accessToken")
            .header("Content-Type", "application/json")
            .post(mail.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // execute blocks the thread, which is why the work runs on Dispatchers.IO. use closes the
        // response on every path, including the throw.
        client.newCall(request).execute().use { response ->
            if (response.code != 202) {
                // Only the first 1,000 characters of the error body go into the message.
                val text = response.body?.string().orEmpty().take(1_000)
                // Timeouts, throttling and server errors are worth retrying
                val retryable = response.code == 408 || response.code == 429 || response.code in 500..599
                // Codes outside that set, such as 400 or 401, are marked not retryable.
                throw GraphException("Microsoft Graph gaf HTTP ${response.code}: $text", retryable, response.code)
            }
        }
    }
}
