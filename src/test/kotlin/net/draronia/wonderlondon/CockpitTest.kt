package net.draronia.wonderlondon

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import java.security.KeyStore
import java.security.Signature
import java.util.Base64
import net.draronia.wonderlondon.crypto.SovereignKeystore
import net.draronia.wonderlondon.net.SovereignOkHttp
import net.draronia.wonderlondon.stubs.AndroidKeyStoreStandIn
import net.draronia.wonderlondon.stubs.CockpitStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Issue 2 item 7 (start) and issue 4: cockpit connection check, sign and seal, session token. */
@RunWith(RobolectricTestRunner::class)
class CockpitTest : MainActivityTest() {
    /**
     * This must be the alias under which the app creates its signing key.
     */
    private val alias = "buhonet_wonderlondon_signing_key"

    private fun strongBiometric(available: Boolean) =
        Shadow.extract<ShadowBiometricManager>(rule.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(available)

    /** Taps the sign button and waits for the BiometricPrompt. */
    private fun sign() {
        tap("FIRMAR Y SELLAR")
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
    }

    /**
     * Robolectric's success result carries no CryptoObject; a device hands back the Signature it
     * unlocked, so the callback gets one from the same keystore key.
     */
    private fun authenticate() {
        // Reaches Robolectric's private session by reflection, so these field names must match the
        // Robolectric in use.
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        val callback = ReflectionHelpers.getField<BiometricPrompt.AuthenticationCallback>(session, "callback")
        val crypto = BiometricPrompt.CryptoObject(SovereignKeystore.newSignatureForAuth())
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult::class.java,
            ClassParameter.from(BiometricPrompt.CryptoObject::class.java, crypto), ClassParameter.from(Int::class.javaPrimitiveType, 2)))
    }

    @Test fun startsOnTheCockpitWithTheSigningKeyInTheTee() {
        waitText("WONDERLONDON Ω")
        // The key already exists at startup, before any signing.
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(alias))
        assertFalse(SovereignKeystore.usesStrongBox)
    }

    @Test fun connectionCardShowsEachServiceAndReconnectChecksAgain() {
        waitText("● EN LÍNEA"); waitText("Cockpit: ✓ activo"); waitText("Gateway: ✓ activo")
        // With only the gateway down, the header stays EN LÍNEA; it follows the cockpit alone.
        CockpitStandIn.stopGateway()
        tap("RECONECTAR")
        waitText("Gateway: ✗ caído")
        assertTrue(shown("● EN LÍNEA") && shown("Cockpit: ✓ activo"))
        CockpitStandIn.stopCockpit()
        tap("RECONECTAR")
        waitText("● SIN CONEXIÓN")
        assertTrue(shown("Cockpit: ✗ caído"))
        CockpitStandIn.start()
        tap("RECONECTAR")
        waitText("● EN LÍNEA")
    }

    @Test fun signSealsThePayloadWithTheKeystoreKey() {
        strongBiometric(true)
        sign()
        authenticate()
        waitText("OK · blk-000001")
        // single() fails unless exactly one entry was sealed.
        val sealed = CockpitStandIn.chain().single()
        assertEquals("MOBILE_OPERATION", sealed.getString("event"))
        val payload = sealed.getString("payload")
        assertTrue(payload.contains("\"command\""))
        // sha256_hash holds the Base64 signature. It must verify with the key's public half over
        // the payload's UTF-8 bytes.
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(AndroidKeyStoreStandIn.publicKey(alias))
            update(payload.toByteArray(Charsets.UTF_8))
        }
        assertTrue(verifier.verify(Base64.getDecoder().decode(sealed.getString("sha256_hash"))))
    }

    @Test fun signErrorsShowInTheStatus() {
        strongBiometric(false)
        tap("FIRMAR Y SELLAR")
        waitText("ERROR · Biometría StrongBox no disponible en este dispositivo")
        // No prompt is shown when strong biometrics are unavailable.
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt())

        strongBiometric(true)
        sign()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelado por el usuario")
        waitText("ERROR · Cancelado · Cancelado por el usuario")

        // With the gateway answering 500, nothing reaches the chain.
        CockpitStandIn.gatewayRefuses = true
        sign()
        authenticate()
        waitText("ERROR · Gateway HTTP 500")
        assertTrue(CockpitStandIn.chain().isEmpty())
    }

    @Test fun fetchSessionTokenReturnsTheCockpitsToken() {
        val token = SovereignOkHttp.fetchSessionToken()
        // The token is passed as the message, so a failure prints it.
        assertTrue(token, token!!.contains("standin-1"))
        assertTrue("GET /api/token" in CockpitStandIn.requests())
        CockpitStandIn.stopCockpit()
        // An unreachable cockpit gives null rather than an exception.
        assertEquals(null, SovereignOkHttp.fetchSessionToken())
    }
}
