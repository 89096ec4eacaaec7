package net.draronia.wonderlondon.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import android.util.Log
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Guarda la clave de firma **dentro del Keystore del SO**, en
 * **StrongBox** cuando el hardware lo soporta; si no, cae
 * automáticamente al **TEE**.
 * La clave privada nunca se exporta. `setUserAuthenticationRequired`
 * exige autenticación del usuario (credencial del dispositivo) para CADA uso.
 *
 * Algoritmo: ECDSA P-256 (SECG secp256r1) con SHA-256.
 *
 * La inicialización de firma se hace en dos fases (`newSignatureForAuth`
 * → autenticación → `finishSignature`) para que el objeto de firma
 * quede vinculado a la autenticación.
 */
object SovereignKeystore {

    private const val TAG = "SovereignKeystore"
    private const val ALIAS = "buhonet_wonderlondon_signing_key"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val PREF_FILE = "buhonet_prefs"
    private const val STRONGBOX_PREF = "buhonet_keystore_mode"

    /** true si la clave vive en StrongBox; false si está en el TEE. */
    private var strongBoxAvailable = false

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        // The flag comes only from preferences here; when the key already exists, the generation
        // steps below do not run and do not change it.
        strongBoxAvailable = prefs.getBoolean(STRONGBOX_PREF, false)
        ensureKeyExists(context)
    }

    private fun ensureKeyExists(context: Context) {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // An existing key is kept as is, so its backing and auth settings stay those chosen when
        // it was first generated.
        if (ks.containsAlias(ALIAS)) return

        // Intenta primero con StrongBox.
        try {
            generateKey(strongBox = true)
            strongBoxAvailable = true
            // The mode is saved so later runs, which return early above, still report where the
            // key lives.
            persistMode(context, strongBox = true)
            Log.i(TAG, "Clave generada en StrongBox (hardware seguro)")
        } catch (e: StrongBoxUnavailableException) {
            // StrongBox no disponible → fallback al TEE.
            Log.w(TAG, "StrongBox no disponible, fallback a TEE: ${e.message}")
            // Only StrongBoxUnavailableException leads to the TEE; any other generation failure
            // propagates out of init.
            generateKey(strongBox = false)
            strongBoxAvailable = false
            persistMode(context, strongBox = false)
        }
    }

    private fun persistMode(context: Context, strongBox: Boolean) {
        context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
            .edit().putBoolean(STRONGBOX_PREF, strongBox).apply()
    }

    /**
     * Genera la clave en el backing indicado.
     * @param strongBox true → StrongBox; false → TEE (Keystore por defecto).
     */
    private fun generateKey(strongBox: Boolean) {
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true)
            // Timeout 0: se exige autenticación para cada uso de la clave.
            .setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
            .setIsStrongBoxBacked(strongBox)
            .build()
        // The key pair stays inside the Android Keystore under ALIAS; only the handle is used, so
        // the result is discarded.
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).apply {
            initialize(spec)
            generateKeyPair()
        }
    }

    /** Inicia la firma con la clave soberana; requiere autenticación antes de firmar. */
    fun newSignatureForAuth(): Signature {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // No password is passed because Android Keystore entries are not password protected; a
        // missing or non-private entry throws IllegalStateException.
        val privateKey = ks.getKey(ALIAS, null) as? PrivateKey
            ?: error("Clave soberana no encontrada")
        // The algorithm name must match the SHA-256 digest allowed in generateKey, or the key
        // refuses to sign.
        return Signature.getInstance("SHA256withECDSA").apply { initSign(privateKey) }
    }

    /**
     * Fase 2: completa la firma sobre el payload tras la autenticación.
     * Devuelve la firma en Base64.
     */
    fun finishSignature(signature: Signature, payload: String): String {
        // The payload is encoded as UTF-8, so a verifier must hash the same UTF-8 bytes.
        signature.update(payload.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the DER signature on a single line with no newlines.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /**
     * true si la clave actual vive en StrongBox; false si está en el TEE.
     * Se actualiza al llamar [init].
     */
    val usesStrongBox: Boolean get() = strongBoxAvailable
}
