/*
 * Checks two pure helpers without any activity: AppStore.parseAuth reading connect codes, and
 * AppUpdater.isNewer comparing version strings.
 */
package com.evvator.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: connect codes and update versions. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun connectCodes() {
        // Spaces around the code are tolerated, and the lan URL is split at /api/ into base URL
        // and session id, with lk as the key.
        val scan = AppStore.parseAuth(
            " evvator://auth?cloud=http%3A%2F%2F127.0.0.1%3A9&qr=q1&secret=s1" +
                "&lan=http%3A%2F%2F10.0.0.2%3A8301%2Fapi%2Fsid1&lk=key1 "
        )!!
        assertEquals("http://127.0.0.1:9", scan.cloudBase)
        assertEquals("q1", scan.qrId)
        assertEquals("s1", scan.claimSecret)
        assertEquals(LanSession("http://10.0.0.2:8301", "sid1", "key1"), scan.lan)
        // A k parameter inside the lan URL is expected to win over lk, and a URL without a port
        // gets :80.
        val keyInUrl = AppStore.parseAuth("evvator://auth?qr=q&secret=s&lan=http%3A%2F%2Fpc%2Fapi%2Fx%3Fk%3Dk2&lk=k1")!!
        assertEquals(LanSession("http://pc:80", "x", "k2"), keyInUrl.lan)
        // An empty secret gives null whatever order the parameters come in.
        assertNull(AppStore.parseAuth("evvator://auth?lk=key1&lan=http%3A%2F%2Fpc%2Fapi%2Fx&qr=q1&secret="))
        assertNull(AppStore.parseAuth("other://auth?qr=q1&secret=s1"))
        assertNull(AppStore.parseAuth("https://example.com/"))
        assertNull(AppStore.parseAuth("evvator://auth?qr=q1&secret=s1")!!.lan)
        // A lan URL without an /api/ segment leaves lan null while the rest still parses.
        assertNull(AppStore.parseAuth("evvator://auth?qr=q1&secret=s1&lan=http%3A%2F%2Fpc%2Fsongs%2Fx")!!.lan)
    }

    @Test
    fun updateVersions() {
        // Parts compare as numbers, so 10 beats 9; "1.1.1" is newer than "1.1", and equal versions
        // are not newer.
        assertTrue(AppUpdater.isNewer("1.10.0", "1.9.3"))
        assertTrue(AppUpdater.isNewer("1.1.1", "1.1"))
        assertFalse(AppUpdater.isNewer("1.1.0", "1.1.0"))
        assertFalse(AppUpdater.isNewer("1.0.9", "1.1.0"))
    }
}
