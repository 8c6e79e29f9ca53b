/*
 * Builds one reply frame per LAN protocol version and reads each back. The 55AA frame wraps an
 * AES-ECB encrypted, PKCS#7-padded body. The 6699 frame wraps the version header followed by the
 * plain JSON. Each frame goes through TuyaLanCodec.unpack and then TuyaLanSession.decodePayload.
 * Unpacking the same bytes with a different key must report not ok.
 */
package uz.clubtime.data.tuya

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import uz.clubtime.core.util.aesEcbEncryptBlocks
import uz.clubtime.core.util.pkcs7Pad
import uz.clubtime.data.tuya.lan.TuyaLanCodec
import uz.clubtime.data.tuya.lan.TuyaLanSession
import uz.clubtime.data.tuya.lan.TuyaLanVersion

/** A plug's reply on the LAN is read back only under the key it was signed with (v3.4 HMAC, v3.5 GCM). */
class TuyaLanCodecTest {
    /**
     * Both keys are 16 bytes and differ, so the check made with one key must fail under the other.
     */
    private val key = "0123456789abcdef".encodeToByteArray()
    private val wrong = "fedcba9876543210".encodeToByteArray()
    private val dps = """{"dps":{"1":true}}"""

    @Test
    fun repliesAreReadOnlyUnderTheirKey() {
        val v34 = TuyaLanCodec.pack55AA(7, 0x10, aesEcbEncryptBlocks(key, dps.encodeToByteArray().pkcs7Pad()), key, retcode = 0)
        val v35 = TuyaLanCodec.pack6699(7, 0x10, TuyaLanVersion.V35.header + dps.encodeToByteArray(), key, retcode = 0)
        for ((version, frame) in listOf(TuyaLanVersion.V34 to v34, TuyaLanVersion.V35 to v35)) {
            val read = TuyaLanCodec.unpack(frame, key)!!
            assertTrue(read.ok)
            // Sequence number 7 is not checked; only the command and retcode are expected back
            // unchanged.
            assertEquals(0x10 to 0, read.cmd to read.retcode)
            assertEquals(dps, TuyaLanSession(version, key).decodePayload(read)!!.decodeToString())
            assertFalse(TuyaLanCodec.unpack(frame, wrong)!!.ok)
        }
    }
}
