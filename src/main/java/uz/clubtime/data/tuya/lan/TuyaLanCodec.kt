/*
 * Builds and parses Tuya LAN frames and decodes UDP broadcast datagrams. To send, pack55AA adds a
 * CRC32 or HMAC-SHA256 trailer and pack6699 seals the body with AES-GCM. To receive, parseHeader
 * reads and bounds-checks the header, and unpack checks integrity or decrypts, then splits off the
 * return code. decodeBroadcast chains these steps for each prefix, or falls back to AES-ECB with
 * UDP_KEY for a bare datagram. The object holds no mutable state; the CRC table is built once.
 */
package uz.clubtime.data.tuya.lan

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import uz.clubtime.core.util.AesGcm
import uz.clubtime.core.util.aesEcbDecryptBlocks
import uz.clubtime.core.util.hexToBytes
import uz.clubtime.core.util.hmacSha256
import uz.clubtime.core.util.pkcs7Unpad
import uz.clubtime.core.util.secureRandomBytes

/**
 * Tuya LAN frame codec + UDP-broadcast decoder.
 *
 * 0x55AA frame: be32 prefix, be32 seq, be32 cmd, be32 length (payload[+8 CRC|+36 HMAC]);
 * payload = [retcode be32] + data; integrity = CRC32 or HMAC-SHA256;
 * trailing be32 suffix.  0x6699 frame: be32 prefix, uint16, seq, cmd, length, 12-byte IV,
 * AES-GCM-encrypted [ [retcode be32] + json ] + 16-byte tag + suffix.
 */
object TuyaLanCodec {
    const val PREFIX_55AA: UInt = 0x000055AAu
    const val SUFFIX_55AA: UInt = 0x0000AA55u
    const val PREFIX_6699: UInt = 0x00006699u
    const val SUFFIX_6699: UInt = 0x00009966u
    const val MAX_PAYLOAD = 4096

    // Commands whose payload carries no version header.
    val NO_HEADER_CMDS = setOf(0x0A, 0x10, 0x12, 0x09, 0x03, 0x04, 0x05, 0x40)

    // UDP broadcast decryption key.
    val UDP_KEY = "6c1ec8e2bb9bb59ab50b0daf649b410a".hexToBytes()

    private val CRC_TABLE: IntArray = IntArray(256) { i ->
        var c = i
        // Builds the standard reflected CRC-32 lookup table, with one entry per byte value.
        repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor 0xEDB88320.toInt() else c ushr 1 }
        c
    }

    fun crc32(data: ByteArray): UInt {
        // Starting from all ones and inverting at the end gives the standard CRC-32 pre- and
        // post-inversion.
        var c = -1
        for (b in data) c = CRC_TABLE[(c xor b.toInt()) and 0xFF] xor (c ushr 8)
        return c.inv().toUInt()
    }

    fun pack55AA(seq: Int, cmd: Int, payload: ByteArray, hmacKey: ByteArray?, retcode: Int? = null): ByteArray {
        val body = (if (retcode != null) be32(retcode.toUInt()) else ByteArray(0)) + payload
        // The trailer is 4 CRC bytes or 32 HMAC bytes, plus the 4-byte suffix. A 10-byte payload
        // with CRC and no retcode gives length 18 and a 34-byte frame.
        val endLen = if (hmacKey != null) 36 else 8
        val header = be32(PREFIX_55AA) + be32(seq.toUInt()) + be32(cmd.toUInt()) + be32((body.size + endLen).toUInt())
        val data = header + body
        // The check covers the header and body, but not the suffix.
        val check = if (hmacKey != null) hmacSha256(hmacKey, data) else be32(crc32(data))
        return data + check + be32(SUFFIX_55AA)
    }

    fun pack6699(seq: Int, cmd: Int, payload: ByteArray, key: ByteArray, iv: ByteArray = secureRandomBytes(12), retcode: Int? = null): ByteArray {
        val raw = (if (retcode != null) be32(retcode.toUInt()) else ByteArray(0)) + payload
        // The length counts the 12-byte IV and the 16-byte tag, but not the suffix. A 10-byte
        // payload with a retcode gives 14 + 28 = 42.
        val len = raw.size + 12 + 16
        val header = be32(PREFIX_6699) + byteArrayOf(0, 0) + be32(seq.toUInt()) + be32(cmd.toUInt()) + be32(len.toUInt())
        // The associated data is header bytes 4 to 17: the two zero bytes, seq, cmd and length.
        // unpack passes the same range, so both sides authenticate the same header bytes.
        val enc = AesGcm.encrypt(key, iv, header.copyOfRange(4, 18), raw)
        return header + iv + enc.first + enc.second + be32(SUFFIX_6699)
    }

    fun parseHeader(data: ByteArray): LanHeader? {
        if (data.size < 16) return null
        val prefix = u32(data, 0)
        val h = when (prefix) {
            PREFIX_55AA -> LanHeader(prefix, u32(data, 4).toInt(), u32(data, 8).toInt(), u32(data, 12).toInt(), 16)
            PREFIX_6699 -> if (data.size < 18) return null
                else LanHeader(prefix, u32(data, 6).toInt(), u32(data, 10).toInt(), u32(data, 14).toInt(), 18)
            else -> null
        }
        // Lengths are read unsigned and cast to Int, so a huge value turns negative and fails this
        // range check, as does anything above MAX_PAYLOAD.
        return h?.takeIf { it.length in 0..MAX_PAYLOAD }
    }

    fun unpack(data: ByteArray, key: ByteArray?, header: LanHeader? = parseHeader(data)): LanFrame? {
        val h = header ?: return null
        if (data.size < h.totalLength) return null

        if (h.prefix == PREFIX_55AA) {
            val endLen = if (key != null) 36 else 8
            val msgLen = h.totalLength
            // The length must at least cover the 4-byte retcode and the trailer.
            if (h.length < 4 + endLen) return null
            val retcode = u32(data, 16).toInt()
            val payload = data.copyOfRange(20, msgLen - endLen)
            val signed = data.copyOfRange(0, msgLen - endLen)
            // The HMAC is the 32 bytes just before the 4-byte suffix; with no key, a CRC in the
            // last 8 bytes is checked instead.
            val ok = if (key != null) hmacSha256(key, signed).contentEquals(data.copyOfRange(msgLen - 36, msgLen - 4))
            else crc32(signed) == u32(data, msgLen - 8)
            // A bad checksum still returns the frame, with ok set to false, so callers must check
            // ok.
            return LanFrame(h.seq, h.cmd, retcode, payload, h.prefix, ok)
        }

        val k = key ?: return null
        val msgLen = h.totalLength
        if (h.length < 12 + 16) return null
        val iv = data.copyOfRange(18, 30)
        val ct = data.copyOfRange(30, msgLen - 4 - 16)
        val tag = data.copyOfRange(msgLen - 4 - 16, msgLen - 4)
        val plain = AesGcm.decrypt(k, iv, data.copyOfRange(4, 18), ct, tag)
            ?: return LanFrame(h.seq, h.cmd, 0, ByteArray(0), h.prefix, false)
        var retcode = 0
        var payload = plain
        // A retcode is assumed only when the plaintext has at least 4 bytes and does not start
        // with '{'. A plaintext beginning with {"dps" is kept whole, with retcode 0.
        if (plain.isNotEmpty() && plain[0] != '{'.code.toByte() && plain.size >= 4) {
            retcode = u32(plain, 0).toInt()
            payload = plain.copyOfRange(4, plain.size)
        }
        return LanFrame(h.seq, h.cmd, retcode, payload, h.prefix, true)
    }

    /**
     * Decode a broadcast datagram into its JSON object.
     * 0x55AA = plain CRC; 0x6699 = AES-GCM; bare payload = JSON or AES-ECB(udp_key).
     */
    fun decodeBroadcast(data: ByteArray): JsonObject? {
        val h = parseHeader(data)
        val payload: ByteArray = when {
            h?.prefix == PREFIX_55AA -> unpack(data, null, h)?.payload ?: return null
            h?.prefix == PREFIX_6699 -> {
                val f = unpack(data, UDP_KEY, h) ?: return null
                if (!f.ok) return null
                // Trailing zero padding is stripped before the JSON check.
                trimZeros(f.payload ?: return null)
            }
            else -> data // bare ECB payload
        }
        val json = if (payload.isNotEmpty() && payload[0] == '{'.code.toByte()) payload
        else {
            // ECB needs whole 16-byte blocks; an empty or ragged payload returns null.
            if (payload.isEmpty() || payload.size % 16 != 0) return null
            runCatching { pkcs7Unpad(aesEcbDecryptBlocks(UDP_KEY, payload)) }.getOrNull() ?: return null
        }
        // A parse failure or a non-object JSON value both return null.
        return runCatching { Json.parseToJsonElement(json.decodeToString()) as? JsonObject }.getOrNull()
    }

    private fun trimZeros(b: ByteArray): ByteArray {
        var end = b.size
        // An array of only zero bytes becomes empty.
        while (end > 0 && b[end - 1] == 0.toByte()) end--
        return b.copyOfRange(0, end)
    }

    // Big-endian uint32 helpers.
    fun be32(i: UInt) = byteArrayOf((i shr 24).toByte(), (i shr 16).toByte(), (i shr 8).toByte(), i.toByte())
    /**
     * Each byte is masked with 0xFF to stop sign extension. The caller must make sure off + 3 is
     * in bounds.
     */
    fun u32(b: ByteArray, off: Int): UInt =
        ((b[off].toUInt() and 0xFFu) shl 24) or ((b[off + 1].toUInt() and 0xFFu) shl 16) or
            ((b[off + 2].toUInt() and 0xFFu) shl 8) or (b[off + 3].toUInt() and 0xFFu)
}
