// Replacement for the gcssloop encrypt library: DES through javax.crypto, cipher text kept as hex.
package com.gcssloop.encrypt.symmetric

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

object DESUtil {

    /**
     * Encrypts [content] ([Cipher.ENCRYPT_MODE], giving hex) or decrypts its hex ([Cipher.DECRYPT_MODE]) with a
     * DES key from the first 8 bytes of [password]; null when the content is null or does not decrypt.
     */
    @JvmStatic
    fun des(content: String?, password: String, type: Int): String? {
        if (content == null) return null
        return try {
            val key = SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(password.toByteArray()))
            val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
            cipher.init(type, key)
            if (type == Cipher.ENCRYPT_MODE) {
                cipher.doFinal(content.toByteArray()).joinToString("") { "%02X".format(it) }
            } else {
                val bytes = ByteArray(content.length / 2) { content.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                String(cipher.doFinal(bytes))
            }
        } catch (e: Exception) {
            null
        }
    }
}
