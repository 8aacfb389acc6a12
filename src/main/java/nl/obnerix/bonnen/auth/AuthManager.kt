/*
 * Wraps a single-account MSAL client. initialize() creates it asynchronously, stores it, completes
 * a deferred that token requests can wait on, and then reads the signed-in account. signIn,
 * signOut and the account reads publish their outcome as AuthUiState through a StateFlow for the
 * UI. acquireTokenSilently returns an access token to suspending callers or throws
 * AuthRequiredException. All these paths share the client and the cached account, so signIn and
 * signOut do nothing useful until initialize() has finished, whereas token requests wait for it.
 */
package nl.obnerix.bonnen.auth

import android.app.Activity
import android.content.Context
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.IPublicClientApplication
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.SignInParameters
import com.microsoft.identity.client.SilentAuthenticationCallback
import com.microsoft.identity.client.exception.MsalException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import nl.obnerix.bonnen.AppConfig
import nl.obnerix.bonnen.R

class AuthManager(private val context: Context) {
    @Volatile private var application: ISingleAccountPublicClientApplication? = null
    @Volatile private var currentAccount: IAccount? = null
    /**
     * Lets acquireTokenSilently suspend until the first creation attempt succeeds or fails,
     * instead of polling application.
     */
    private val applicationReady = CompletableDeferred<ISingleAccountPublicClientApplication>()
    /**
     * Stays Initializing until the first account read or creation error replaces it.
     */
    private val _state = MutableStateFlow<AuthUiState>(AuthUiState.Initializing)
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun initialize() {
        // A repeat call does not create a second client; it only re-reads the account and
        // republishes the state.
        if (application != null) { refreshAccount(); return }
        PublicClientApplication.createSingleAccountPublicClientApplication(
            context,
            R.raw.auth_config_single_account,
            object : IPublicClientApplication.ISingleAccountApplicationCreatedListener {
                override fun onCreated(application: ISingleAccountPublicClientApplication) {
                    this@AuthManager.application = application
                    // Only the first outcome is kept. If creation failed earlier, the deferred
                    // stays failed, but a later successful retry still works because
                    // acquireTokenSilently checks application before awaiting.
                    if (!applicationReady.isCompleted) applicationReady.complete(application)
                    refreshAccount()
                }

                override fun onError(exception: MsalException) {
                    // A failed creation leaves application null, so a later initialize() or signIn
                    // call retries creation.
                    if (!applicationReady.isCompleted) applicationReady.completeExceptionally(exception)
                    _state.value = AuthUiState.Error(
                        "Microsoft-aanmelding is nog niet geconfigureerd: "
                        + (exception.message ?: exception.javaClass.simpleName),
                    )
                }
            },
        )
    }

    fun signIn(activity: Activity) {
        // With no client yet, this starts or retries creation and reports an error, so the user
        // has to tap sign-in again once loading has finished.
        val app = application ?: run {
            initialize()
            _state.value = AuthUiState.Error("De Microsoft-koppeling wordt nog geladen. Probeer het opnieuw.")
            return
        }
        app.signIn(
            SignInParameters.builder()
                .withActivity(activity)
                .withScopes(AppConfig.GRAPH_SCOPES.toList())
                .withCallback(object : AuthenticationCallback {
                    override fun onSuccess(authenticationResult: IAuthenticationResult) {
                        currentAccount = authenticationResult.account
                        _state.value = AuthUiState.SignedIn(authenticationResult.account.username ?: "Microsoft 365-account")
                    }

                    override fun onError(exception: MsalException) {
                        _state.value = AuthUiState.Error(exception.message ?: "Aanmelden is mislukt")
                    }

                    // Re-reads the account so the state shows whoever is still signed in, instead
                    // of keeping whatever the UI last showed.
                    override fun onCancel() { refreshAccount() }
                })
                .build(),
        )
    }

    fun signOut() {
        // Without a created client there is nothing to sign out of, and the state is left
        // unchanged.
        val app = application ?: return
        app.signOut(object : ISingleAccountPublicClientApplication.SignOutCallback {
            override fun onSignOut() {
                currentAccount = null
                _state.value = AuthUiState.SignedOut
            }

            override fun onError(exception: MsalException) {
                _state.value = AuthUiState.Error(exception.message ?: "Afmelden is mislukt")
            }
        })
    }

    suspend fun acquireTokenSilently(): String {
        // Waits up to 15 seconds for the client created in initialize()
        val app = try {
            // The deferred rethrows a creation MsalException, and withTimeout throws
            // TimeoutCancellationException. Both are wrapped so callers only handle
            // AuthRequiredException.
            application ?: withTimeout(15_000) { applicationReady.await() }
        } catch (exception: Exception) {
            throw AuthRequiredException("Microsoft-aanmelding kon niet worden geladen. Open de app opnieuw.", exception)
        }
        // The cached account is tried first, then the client is asked. No account at all means the
        // user must sign in interactively.
        val account = currentAccount ?: loadCurrentAccount(app) ?: throw AuthRequiredException("Open de app en meld aan bij Microsoft 365")
        currentAccount = account
        // Bridges the callback API to a suspend call. The isActive checks skip resuming a
        // continuation that was already cancelled.
        return suspendCancellableCoroutine { continuation ->
            app.acquireTokenSilentAsync(
                AcquireTokenSilentParameters.Builder()
                    .withScopes(AppConfig.GRAPH_SCOPES.toList())
                    .forAccount(account)
                    .fromAuthority(account.authority)
                    .withCallback(object : SilentAuthenticationCallback {
                        override fun onSuccess(authenticationResult: IAuthenticationResult) {
                            currentAccount = authenticationResult.account
                            if (continuation.isActive) continuation.resume(authenticationResult.accessToken)
                        }

                        override fun onError(exception: MsalException) {
                            if (continuation.isActive) continuation.resumeWithException(
                                AuthRequiredException("Open de app en meld opnieuw aan bij Microsoft 365", exception),
                            )
                        }
                    })
                    .build(),
            )
        }
    }

    /**
     * Resumes only from onAccountLoaded or onError. onAccountChanged updates the cache but does
     * not finish the call, and this path never touches the UI state.
     */
    private suspend fun loadCurrentAccount(app: ISingleAccountPublicClientApplication): IAccount? =
        suspendCancellableCoroutine { continuation ->
            app.getCurrentAccountAsync(object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
                override fun onAccountLoaded(activeAccount: IAccount?) {
                    currentAccount = activeAccount
                    if (continuation.isActive) continuation.resume(activeAccount)
                }

                override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {
                    this@AuthManager.currentAccount = currentAccount
                }

                override fun onError(exception: MsalException) {
                    if (continuation.isActive) continuation.resumeWithException(exception)
                }
            })
        }

    /**
     * Fire-and-forget counterpart of loadCurrentAccount that also publishes SignedIn, SignedOut or
     * Error. An account with a null username still counts as signed in under a generic label.
     */
    private fun refreshAccount() {
        application?.getCurrentAccountAsync(object : ISingleAccountPublicClientApplication.CurrentAccountCallback {
            override fun onAccountLoaded(activeAccount: IAccount?) {
                currentAccount = activeAccount
                _state.value = activeAccount?.let { AuthUiState.SignedIn(it.username ?: "Microsoft 365-account") } ?: AuthUiState.SignedOut
            }

            override fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?) {
                this@AuthManager.currentAccount = currentAccount
                _state.value = currentAccount?.let { AuthUiState.SignedIn(it.username ?: "Microsoft 365-account") } ?: AuthUiState.SignedOut
            }

            override fun onError(exception: MsalException) {
                _state.value = AuthUiState.Error(exception.message ?: "Accountstatus kon niet worden gelezen")
            }
        })
    }
}
