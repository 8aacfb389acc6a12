/*
 * Stand-in for MSAL, Microsoft's sign-in library (com.microsoft.identity.client). The real library
 * signs in through a browser against Microsoft's identity servers, which can't be had here. This
 * holds only the types and members that AuthManager calls: one local account, kept across restarts
 * in SharedPreferences, with a fresh random access token at each sign-in. Callbacks arrive on the
 * main thread, as MSAL's do.
 */
package com.microsoft.identity.client

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.microsoft.identity.client.exception.MsalException
import java.util.UUID
import org.json.JSONObject

interface IAccount {
    val username: String
    val authority: String
}

interface IAuthenticationResult {
    val account: IAccount
    val accessToken: String
}

interface AuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult)
    fun onError(exception: MsalException)
    fun onCancel()
}

interface SilentAuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult)
    fun onError(exception: MsalException)
}

class SignInParameters(val callback: AuthenticationCallback) {
    class Builder {
        private var callback: AuthenticationCallback? = null
        /**
         * In this stub the activity and scopes are dropped, while MSAL uses them to show its
         * sign-in page and request those scopes.
         */
        fun withActivity(activity: Activity) = this
        fun withScopes(scopes: List<String>) = this
        fun withCallback(callback: AuthenticationCallback) = apply { this.callback = callback }
        fun build() = SignInParameters(checkNotNull(callback))
    }

    companion object {
        fun builder() = Builder()
    }
}

class AcquireTokenSilentParameters(val account: IAccount, val callback: SilentAuthenticationCallback) {
    class Builder {
        private var account: IAccount? = null
        private var callback: SilentAuthenticationCallback? = null
        /**
         * Scopes and authority are ignored here, while MSAL requests its token for them.
         */
        fun withScopes(scopes: List<String>) = this
        fun forAccount(account: IAccount) = apply { this.account = account }
        fun fromAuthority(authority: String) = this
        fun withCallback(callback: SilentAuthenticationCallback) = apply { this.callback = callback }
        fun build() = AcquireTokenSilentParameters(checkNotNull(account), checkNotNull(callback))
    }
}

interface IPublicClientApplication {
    interface ISingleAccountApplicationCreatedListener {
        fun onCreated(application: ISingleAccountPublicClientApplication)
        fun onError(exception: MsalException)
    }
}

interface ISingleAccountPublicClientApplication : IPublicClientApplication {
    fun signIn(signInParameters: SignInParameters)
    fun signOut(callback: SignOutCallback)
    fun getCurrentAccountAsync(callback: CurrentAccountCallback)
    fun acquireTokenSilentAsync(acquireTokenSilentParameters: AcquireTokenSilentParameters)

    interface SignOutCallback {
        fun onSignOut()
        fun onError(exception: MsalException)
    }

    interface CurrentAccountCallback {
        fun onAccountLoaded(activeAccount: IAccount?)
        fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?)
        fun onError(exception: MsalException)
    }
}

object PublicClientApplication {
    /** Reads the raw configuration; its client_id and first authority must be there. */
    fun createSingleAccountPublicClientApplication(
        context: Context,
        configFileResourceId: Int,
        listener: IPublicClientApplication.ISingleAccountApplicationCreatedListener,
    ) {
        val authority = try {
            val config = JSONObject(context.resources.openRawResource(configFileResourceId).bufferedReader().use { it.readText() })
            config.getString("client_id")
            config.getJSONArray("authorities").getJSONObject(0).getString("authority_url")
        } catch (exception: Exception) {
            onMainThread { listener.onError(MsalException("Configuratie onleesbaar: ${exception.message}", exception)) }
            return
        }
        val application = LocalAccountApplication(context.applicationContext, authority)
        onMainThread { listener.onCreated(application) }
    }
}

private fun onMainThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

private data class LocalAccount(override val username: String, override val authority: String) : IAccount

private class LocalResult(override val account: IAccount, override val accessToken: String) : IAuthenticationResult

private class LocalAccountApplication(context: Context, private val authority: String) : ISingleAccountPublicClientApplication {
    private val store = context.getSharedPreferences("msal_stand_in", Context.MODE_PRIVATE)

    private fun storedAccount() = store.getString(KEY_USERNAME, null)?.let { LocalAccount(it, authority) }

    /**
     * Signs in at once without a browser or user, so onError and onCancel are never called, while
     * MSAL's interactive sign-in can fail or be cancelled.
     */
    override fun signIn(signInParameters: SignInParameters) {
        val token = UUID.randomUUID().toString()
        store.edit().putString(KEY_USERNAME, LOCAL_USERNAME).putString(KEY_TOKEN, token).apply()
        val result = LocalResult(LocalAccount(LOCAL_USERNAME, authority), token)
        onMainThread { signInParameters.callback.onSuccess(result) }
    }

    override fun signOut(callback: ISingleAccountPublicClientApplication.SignOutCallback) {
        store.edit().clear().apply()
        onMainThread { callback.onSignOut() }
    }

    /**
     * Only onAccountLoaded is called here; MSAL may call onAccountChanged instead.
     */
    override fun getCurrentAccountAsync(callback: ISingleAccountPublicClientApplication.CurrentAccountCallback) {
        val account = storedAccount()
        onMainThread { callback.onAccountLoaded(account) }
    }

    /**
     * Hands back the token saved at sign-in without ever renewing it, as MSAL can.
     */
    override fun acquireTokenSilentAsync(acquireTokenSilentParameters: AcquireTokenSilentParameters) {
        val account = storedAccount()
        val token = store.getString(KEY_TOKEN, null)
        val callback = acquireTokenSilentParameters.callback
        onMainThread {
            if (account == null || token == null || account != acquireTokenSilentParameters.account) {
                callback.onError(MsalException("Geen aangemeld account"))
            } else {
                callback.onSuccess(LocalResult(account, token))
            }
        }
    }

    private companion object {
        const val LOCAL_USERNAME = "gebruiker@bonnen.local"
        const val KEY_USERNAME = "username"
        const val KEY_TOKEN = "token"
    }
}
