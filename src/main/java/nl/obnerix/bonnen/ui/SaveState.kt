package nl.obnerix.bonnen.ui

/**
 * Save progress: Idle, then Saving, ending in Saved with the new id or Error with a message.
 */
sealed interface SaveState {
    data object Idle : SaveState
    data object Saving : SaveState
    data class Saved(val receiptId: String) : SaveState
    data class Error(val message: String) : SaveState
}
