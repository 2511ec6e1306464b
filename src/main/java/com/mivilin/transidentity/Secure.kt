/*
 * Wraps androidx.biometric so callers can check for strong biometrics and a device lock, then run
 * a prompt whose outcome comes back through a single callback. fingerprint builds a
 * BiometricPrompt bound to the activity, with callbacks on the main executor. It reports success,
 * or failure with a flag that tells whether the user pressed the fallback button.
 */
package com.mivilin.transidentity

import android.app.KeyguardManager
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

// Biometric authentication and device-lock checks.
object Secure {
    /**
     * The same strong-only setting is used for the availability check and the prompt, so the two
     * agree.
     */
    private const val FP = BiometricManager.Authenticators.BIOMETRIC_STRONG

    fun fingerprintAvailable(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(FP) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * True when a PIN, pattern or password is set; !! throws if the service lookup returns null.
     */
    fun deviceSecure(ctx: Context): Boolean =
        ctx.getSystemService(KeyguardManager::class.java)!!.isDeviceSecure

    // fallback is true when the user chose the phone-code button instead.
    fun fingerprint(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onResult: (success: Boolean, fallback: Boolean) -> Unit,
    ) {
        val prompt = BiometricPrompt(
            activity, ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onResult(true, false)
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Any ending error, including cancel or lockout, reports failure, and fallback
                    // is true only for the negative button. A rejected attempt that leaves the
                    // prompt open triggers no call.
                    onResult(false, errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON)
                }
            })
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButtonText("Code du téléphone")
                .setAllowedAuthenticators(FP)
                .build()
        )
    }
}
