package nl.obnerix.bonnen.auth

/**
 * Sign-in status shown on the Microsoft 365 card; Initializing lasts until the client is created.
 */
sealed interface AuthUiState {
    data object Initializing : AuthUiState
    data object SignedOut : AuthUiState
    data class SignedIn(val username: String) : AuthUiState
    data class Error(val message: String) : AuthUiState
}
