// STAND-IN, not the real thing: Robolectric has no "AndroidKeyStore" JCA provider, so this one
// stands in for it in the tests and the start. KeyStore + EC KeyPairGenerator for
// KeyGenParameterSpec; keys come from the JDK's EC generator (SunEC; the tests run with Conscrypt
// off) and are kept in memory under their alias (no hardware, no user-authentication binding);
// StrongBox requests are refused with StrongBoxUnavailableException, as on a phone without
// StrongBox. Register it with install() from inside the Robolectric test (android classes come from
// Robolectric's class loader).
package net.draronia.wonderlondon.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, KeyPair>()

    /** Registers the provider; a copy from another Robolectric sandbox (other class loader) is replaced. */
    fun install() {
        val current = Security.getProvider(NAME)
        if (current is StandInProvider) return
        if (current != null) Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    fun publicKey(alias: String): PublicKey? = keys[alias]?.public

    private class StandInProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in (in memory)") {
        init {
            putService(Svc(this, "KeyStore", NAME, Store::class.java.name) { Store() })
            putService(Svc(this, "KeyPairGenerator", "EC", Generator::class.java.name) { Generator() })
        }
    }

    private class Svc(p: Provider, type: String, alg: String, cls: String, val make: () -> Any) :
        Provider.Service(p, type, alg, cls, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw InvalidAlgorithmParameterException("KeyGenParameterSpec requerido")
        }

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec requerido")
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("KeyPairGenerator sin inicializar")
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("sin StrongBox en este dispositivo")
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            keys[s.keystoreAlias] = pair
            return pair
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize(): Int = keys.size
        /**
         * Null for every alias here. Android's keystore returns the generated key's certificate,
         * the usual way to reach its public key.
         */
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Throws here. Android's keystore accepts imported keys set with a KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { unsupported() }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) { unsupported() }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { unsupported() }
        override fun engineStore(stream: OutputStream?, password: CharArray?) { unsupported() }
        private fun unsupported(): Nothing = throw UnsupportedOperationException("AndroidKeyStore stand-in: solo claves generadas")
    }
}
