package uz.clubtime.data.tuya.lan

import uz.clubtime.core.util.AesGcm
import uz.clubtime.core.util.aesEcbDecryptBlocks
import uz.clubtime.core.util.aesEcbEncryptBlocks
import uz.clubtime.core.util.hmacSha256
import uz.clubtime.core.util.pkcs7Pad
import uz.clubtime.core.util.pkcs7Unpad
import uz.clubtime.core.util.secureRandomBytes

/**
 * Per-device LAN session: wraps outgoing payloads / decodes incoming ones
 * for v3.3 / v3.4 / v3.5. Handles session-key negotiation (cmd 0x03 → 0x05)
 * for v3.4 / v3.5.
 */
class TuyaLanSession(
    val version: TuyaLanVersion,
    private val realKey: ByteArray,
    startSeq: Int = 1,
) {
    private var seq = startSeq
    var sessionKey: ByteArray? = null
        private set

    /**
     * Falls back to the real key until negotiationFinish sets a session key; negotiation frames
     * themselves are sent with the real key.
     */
    val key: ByteArray get() = sessionKey ?: realKey

    /**
     * Encrypt a payload into a wire frame.
     * @param iv only used for V35 (GCM); a random one is generated when null.
     */
    fun encode(cmd: Int, payload: ByteArray, iv: ByteArray? = null): ByteArray {
        // The sequence number advances on every encode, including negotiation frames.
        val s = seq++
        val header = if (TuyaLanCodec.NO_HEADER_CMDS.contains(cmd)) payload
        else version.header + payload
        return when (version) {
            TuyaLanVersion.V33 -> {
                // V33 always uses the real key and omits the version header from the plaintext;
                // the header goes in front of the ciphertext instead.
                val enc = aesEcbEncryptBlocks(realKey, payload.pkcs7Pad())
                val body = if (TuyaLanCodec.NO_HEADER_CMDS.contains(cmd)) enc
                else version.header + enc
                TuyaLanCodec.pack55AA(s, cmd, body, null)
            }
            // V34 encrypts header and payload together and passes the key to pack55AA, while V33
            // passes null.
            TuyaLanVersion.V34 ->
                TuyaLanCodec.pack55AA(s, cmd, aesEcbEncryptBlocks(key, header.pkcs7Pad()), key)
            TuyaLanVersion.V35 ->
                TuyaLanCodec.pack6699(s, cmd, header, key, iv ?: secureRandomBytes(12))
        }
    }

    /** Decrypt a frame's payload; returns plaintext or null. Strips version header. */
    fun decodePayload(frame: LanFrame): ByteArray? {
        var payload = frame.payload
        val decoded = when (version) {
            TuyaLanVersion.V33 -> {
                // 15 is the version-header length: a three-byte label plus 12 NULs.
                if (payload.startsWithAscii("3.3")) payload = payload.copyOfRange(15, payload.size)
                if (payload.isEmpty()) return ByteArray(0)
                // ECB decryption needs whole 16-byte blocks; any other length is rejected instead
                // of decrypted.
                if (payload.size % 16 != 0) return null
                aesEcbDecryptBlocks(realKey, payload).pkcs7Unpad() ?: return null
            }
            TuyaLanVersion.V34 -> {
                if (payload.isEmpty()) return ByteArray(0)
                if (payload.size % 16 != 0) return null
                val plain = aesEcbDecryptBlocks(key, payload).pkcs7Unpad() ?: return null
                if (plain.startsWithAscii("3.4")) plain.copyOfRange(15, plain.size) else plain
            }
            TuyaLanVersion.V35 -> {
                // V35 payloads are returned with only the header stripped; no decryption happens
                // here.
                if (payload.startsWithAscii("3.5")) payload.copyOfRange(15, payload.size)
                else payload
            }
        }
        return decoded
    }

    /** Session-key negotiation: start (cmd 0x03). Device replies with 48 B. */
    fun negotiationStart(localNonce: ByteArray): ByteArray =
        encode(3, localNonce)

    /**
     * Handle device's 48 B response (remote nonce + HMAC of the local nonce).
     * Returns the encoded 0x05 finish frame and derives the session key,
     * or null when the response is short or the HMAC does not match.
     */
    fun negotiationFinish(localNonce: ByteArray, response: ByteArray): ByteArray? {
        // The response is 16 bytes of remote nonce followed by a 32-byte HMAC-SHA256; extra bytes
        // are ignored.
        if (response.size < 48) return null
        val remoteNonce = response.copyOfRange(0, 16)
        val remoteHmac  = response.copyOfRange(16, 48)
        val expected    = hmacSha256(realKey, localNonce)
        if (!remoteHmac.contentEquals(expected)) return null
        val digest = hmacSha256(realKey, remoteNonce)
        // The finish frame is encoded before sessionKey is set, so it still goes out under the
        // real key.
        val pkt = encode(5, digest)
        sessionKey = deriveSessionKey(version, realKey, localNonce, remoteNonce)
        return pkt
    }

    companion object {
        fun deriveSessionKey(
            version: TuyaLanVersion,
            realKey: ByteArray,
            localNonce: ByteArray,
            remoteNonce: ByteArray,
        ): ByteArray {
            // Only the first 16 bytes of each nonce are combined, so both nonces must hold at
            // least 16 bytes.
            val xor = ByteArray(16) { i -> (localNonce[i].toInt() xor remoteNonce[i].toInt()).toByte() }
            return when (version) {
                TuyaLanVersion.V35 ->
                    AesGcm.encrypt(realKey, localNonce.copyOfRange(0, 12), ByteArray(0), xor).first
                else -> aesEcbEncryptBlocks(realKey, xor)
            }
        }
    }
}
