/*
 * Checks that AndroidKeystoreSecretStore writes a secret to its directory in encrypted form. A new
 * instance on the same directory reads it back, a later save overwrites it, and a delete leaves
 * the directory empty. Every read uses a fresh instance, which proves the value comes from disk
 * and not from memory.
 */
package com.ralrafen.healthassistant.security

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidKeystoreSecretStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun keepsTheKeyAcrossInstancesEncryptedAndDeletesIt() = runBlocking {
        val dir = tmp.newFolder("secrets")
        AndroidKeystoreSecretStore(dir).saveSecret("backend_bearer_token", "ha_device_key")

        // Only ciphertext reaches the disk.
        val stored = dir.listFiles()!!.single()
        // ISO_8859_1 maps each byte to one character, so the search scans raw bytes without
        // decoding errors.
        assertFalse(String(stored.readBytes(), Charsets.ISO_8859_1).contains("ha_device_key"))

        val reopened = AndroidKeystoreSecretStore(dir)
        assertEquals("ha_device_key", reopened.getSecret("backend_bearer_token"))
        reopened.saveSecret("backend_bearer_token", "ha_other_key")
        assertEquals("ha_other_key", AndroidKeystoreSecretStore(dir).getSecret("backend_bearer_token"))

        reopened.deleteSecret("backend_bearer_token")
        assertNull(AndroidKeystoreSecretStore(dir).getSecret("backend_bearer_token"))
        // Deleting removes the file itself, not just its contents.
        assertEquals(emptyList<File>(), dir.listFiles()!!.toList())
    }
}
