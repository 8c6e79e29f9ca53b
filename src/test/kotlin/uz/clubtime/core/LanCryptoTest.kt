/*
 * Exercises the core.util crypto helpers with one fixed 16-byte key and a small JSON payload. It
 * covers AES-GCM with associated data, AES-ECB over whole blocks with PKCS#7 padding added and
 * stripped as separate steps, and HMAC-SHA256 against a known vector. Each round trip is paired
 * with inputs that must give null instead of throwing.
 */
package uz.clubtime.core

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import uz.clubtime.core.util.AesGcm
import uz.clubtime.core.util.aesEcbDecryptBlocks
import uz.clubtime.core.util.aesEcbEncryptBlocks
import uz.clubtime.core.util.hexToBytes
import uz.clubtime.core.util.hmacSha256
import uz.clubtime.core.util.pkcs7Pad
import uz.clubtime.core.util.pkcs7Unpad
import uz.clubtime.core.util.secureRandomBytes

/** The Tuya LAN frame crypto: what is sealed opens again, and tampering or bad padding is refused. */
class LanCryptoTest {
    private val key = "0123456789abcdef".encodeToByteArray()
    private val payload = """{"dps":{"1":true}}""".encodeToByteArray()

    @Test
    fun aesGcmRoundTripAndTamper() {
        val iv = secureRandomBytes(12)
        val aad = byteArrayOf(0, 0, 0x55, 0xAA.toByte())
        val (ct, tag) = AesGcm.encrypt(key, iv, aad, payload)
        assertEquals(16, tag.size)
        assertContentEquals(payload, AesGcm.decrypt(key, iv, aad, ct, tag))
        // Changing one ciphertext byte, or changing the associated data as on the next line, must
        // make decrypt return null rather than altered plaintext.
        assertNull(AesGcm.decrypt(key, iv, aad, ct.copyOf().also { it[0] = (it[0] + 1).toByte() }, tag))
        assertNull(AesGcm.decrypt(key, iv, byteArrayOf(1), ct, tag))
    }

    @Test
    fun aesEcbWithPkcs7RoundTrip() {
        val padded = payload.pkcs7Pad()
        assertEquals(0, padded.size % 16)
        assertEquals(32, ByteArray(16).pkcs7Pad().size) // a full block still gets a pad block
        assertContentEquals(payload, aesEcbDecryptBlocks(key, aesEcbEncryptBlocks(key, padded)).pkcs7Unpad())
        // Here the last byte 17 is larger than a 16-byte block. In the next case the last byte 2
        // claims two pad bytes, but the byte before it is 9. Both must be rejected as bad padding.
        assertNull(pkcs7Unpad(ByteArray(16) { 3 }.also { it[15] = 17 }))
        assertNull(pkcs7Unpad(ByteArray(16) { 2 }.also { it[14] = 9 }))
    }

    @Test
    fun hmacMatchesRfc4231() {
        val mac = hmacSha256("Jefe".encodeToByteArray(), "what do ya want for nothing?".encodeToByteArray())
        assertContentEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843".hexToBytes(), mac)
    }
}
