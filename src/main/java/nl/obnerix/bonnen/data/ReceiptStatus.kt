/*
 * Status strings stored in the receipts status column.
 */
package nl.obnerix.bonnen.data

object ReceiptStatus {
    const val WAITING = "WAITING"
    const val SENT = "SENT"
    const val SENDING = "SENDING"
    const val ERROR = "ERROR"
}
