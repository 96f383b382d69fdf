/*
 * Stand-in for the device's "AndroidKeyStore" provider, which a JVM and Robolectric lack: a key
 * store kept in memory for this process and an AES key generator that takes a
 * KeyGenParameterSpec and stores the key it makes under the spec's alias. The cipher work itself
 * stays with the JDK's providers. instalar() registers it, as Android does at boot.
 */
package almacenandroid

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class ProveedorAlmacenAndroid : Provider("AndroidKeyStore", "1.0", "almacén de llaves en memoria") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", GeneradorAes::class.java.name)
    }

    class Almacen : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = llaves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the current time rather than when the key was stored, unlike AndroidKeyStore.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (llaves.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            llaves[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            llaves.remove(alias)
        }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(llaves.keys)
        override fun engineContainsAlias(alias: String): Boolean = llaves.containsKey(alias)
        override fun engineSize(): Int = llaves.size
        override fun engineIsKeyEntry(alias: String): Boolean = llaves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class GeneradorAes : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var azar = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("hace falta un KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            if (random != null) azar = random
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("hace falta un KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "sin KeyGenParameterSpec" }
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(azar::nextBytes)
            // The key is a plain SecretKeySpec whose bytes can be read, held in a static map for
            // the process, and only the alias and key size are taken from the spec;
            // AndroidKeyStore keys do not expose their material and are restricted to the purposes
            // and block modes in the spec.
            return SecretKeySpec(bytes, "AES").also { llaves[s.keystoreAlias] = it }
        }
    }

    companion object {
        private val llaves = ConcurrentHashMap<String, SecretKey>()

        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(ProveedorAlmacenAndroid())
        }
    }
}
