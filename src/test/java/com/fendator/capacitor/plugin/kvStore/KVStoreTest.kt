/*
 * Calls the key-value store plugin through the bridge and checks its replies, reading the database
 * directly through dao where the stored form matters. Each test gets a fresh host from start. The
 * tests cover timestamps across overwrites, values encrypted at rest, expiry, and the errors for
 * missing input.
 */
package com.fendator.capacitor.plugin.kvStore

import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.host.AndroidHost
import com.fendator.capacitor.plugin.kvStore.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KVStoreTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        AndroidHost.prepare()
        activity = AndroidHost.launch().get()
    }

    /**
     * Returns the whole reply, which holds "success", "data" or "error".
     */
    private fun call(method: String, options: JSONObject) = AndroidHost.call(activity, "FendatorKVStore", method, options)!!

    private fun error(reply: JSONObject) = reply.getJSONObject("error").getString("message")

    /**
     * Reads the same database the plugin writes, as the reads after setItem show.
     */
    private fun dao() = AppDatabase(activity).kvEntryDao()

    @Test
    fun setGetHasAndRemoveThroughTheBridge() {
        assertTrue(call("setItem", JSONObject().put("key", "k").put("value", "first")).getBoolean("success"))
        val first = call("getItem", JSONObject().put("key", "k")).getJSONObject("data")
        assertEquals("first", first.getString("value"))
        // On the first write, createdAt and updatedAt are equal.
        assertEquals(first.getLong("createdAt"), first.getLong("updatedAt"))

        // Without this pause, both writes could land in the same millisecond and the strict
        // updatedAt check below would fail.
        Thread.sleep(5)
        call("setItem", JSONObject().put("key", "k").put("value", "second"))
        val second = call("getItem", JSONObject().put("key", "k")).getJSONObject("data")
        assertEquals("second", second.getString("value"))
        // An overwrite keeps createdAt and moves only updatedAt.
        assertEquals(first.getLong("createdAt"), second.getLong("createdAt"))
        assertTrue(second.getLong("updatedAt") > first.getLong("updatedAt"))

        val has = call("hasKey", JSONObject().put("key", "k")).getJSONObject("data")
        assertTrue(has.getBoolean("hasKey"))
        assertEquals(second.getLong("createdAt"), has.getLong("createdAt"))
        assertEquals(second.getLong("updatedAt"), has.getLong("updatedAt"))

        assertTrue(call("removeItem", JSONObject().put("key", "k")).getBoolean("success"))
        assertEquals("Entry not found", error(call("getItem", JSONObject().put("key", "k"))))
    }

    @Test
    fun encryptedValueIsStoredOnlyAsCipherText() {
        call("setItem", JSONObject().put("key", "secret").put("value", "plain text").put("encrypt", true))

        val stored = runBlocking { dao().get("secret") }!!.value
        // The stored value is given as the assertion message, so a failure shows what was written.
        assertTrue(stored, stored.startsWith("|aes-gcm|"))
        assertFalse(stored.contains("plain text"))
        assertEquals("plain text", call("getItem", JSONObject().put("key", "secret")).getJSONObject("data").getString("value"))

        // A cut stored value is rejected as malformed.
        runBlocking { dao().insert(dao().get("secret")!!.copy(value = "|aes-gcm|AAAAA|AAAA|")) }
        assertEquals("Invalid message format.", error(call("getItem", JSONObject().put("key", "secret"))))
    }

    @Test
    fun expiredEntriesAndMissingInputAreRejected() {
        // One second in the past, so the entry is expired as soon as it is written.
        val past = System.currentTimeMillis() - 1000
        call("setItem", JSONObject().put("key", "old").put("value", "v").put("expiresAt", past))
        // getItem reports the entry as expired, while hasKey treats it as absent.
        assertEquals("Entry is expired", error(call("getItem", JSONObject().put("key", "old"))))
        assertEquals("Entry not found", error(call("hasKey", JSONObject().put("key", "old"))))

        // A new bridge loads the plugin again, which drops the expired entry.
        AndroidHost.launch()
        // The lambda yields true only once the row is gone, so the wait ends when the reload has
        // dropped it.
        assertNotNull(AndroidHost.await { true.takeIf { runBlocking { dao().get("old") } == null } })

        // Key is checked before value: a call missing both would report the key.
        assertEquals("Key not provided", error(call("setItem", JSONObject().put("value", "v"))))
        assertEquals("Value not provided", error(call("setItem", JSONObject().put("key", "k"))))
        assertEquals("Key not provided", error(call("hasKey", JSONObject())))
    }
}
