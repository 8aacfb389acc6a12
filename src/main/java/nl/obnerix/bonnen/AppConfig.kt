/*
 * Holds app-wide constants: the mail recipient, a send-attempt cap, attachment and JPEG byte
 * limits, and Graph scopes.
 */
package nl.obnerix.bonnen

object AppConfig {
    const val RECIPIENT_EMAIL = "receipts@mail.example"
    const val MAX_SEND_ATTEMPTS = 10

    const val MAX_ATTACHMENT_BYTES = 2_400_000
    const val MAX_EMBEDDED_JPEG_BYTES = 2_250_000

    val GRAPH_SCOPES = arrayOf("Mail.Send")
}
