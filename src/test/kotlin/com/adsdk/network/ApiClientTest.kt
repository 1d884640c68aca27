/*
 * Unit tests of ApiClient's body encryption and response signing, using hand-built OkHttp
 * responses. Encryption gives different output on each call, yet decrypts only with the same key.
 * In encrypted mode, a response passes only when its signature header matches the plain JSON under
 * the configured app key. In plain mode, the body is read as is, and an empty body gives null.
 */
package com.adsdk.network

import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    /**
     * Builds a 200 response with the given body, and with the signature header only when signature
     * is not null.
     */
    private fun response(body: String, signature: String?) = Response.Builder()
        .request(Request.Builder().url("http://localhost/").build())
        .protocol(Protocol.HTTP_1_1).code(200).message("OK")
        .apply { signature?.let { header(ApiClient.SIGN_HEADER, it) } }
        .body(body.toResponseBody())
        .build()

    @Test
    fun encryptedBodiesRoundTripOnlyWithTheSameKey() {
        val sealed = ApiClient.encrypt("""{"a":1}""", "key-1")
        // Two encryptions of the same text differ, yet key-1 decrypts either of them. Decrypting
        // with key-2 throws.
        assertNotEquals(sealed, ApiClient.encrypt("""{"a":1}""", "key-1"))
        assertEquals("""{"a":1}""", ApiClient.decrypt(sealed, "key-1"))
        assertTrue(runCatching { ApiClient.decrypt(sealed, "key-2") }.isFailure)
    }

    @Test
    fun responsesAreTrustedOnlyWithTheAppKeysSignature() {
        ApiClient.configure("http://localhost", "app", "key-1", "1.0.0", "Android", ApiClient.ENCRYPTED)
        val plain = """{"ok":true}"""
        // The signature covers the plain JSON, not the encrypted body, which is why
        // verifyResponseSign takes the plain text as its second argument.
        val good = response(ApiClient.encrypt(plain, "key-1"), ApiClient.sign(plain, "key-1"))
        assertEquals(plain, ApiClient.extractPlainJson(good))
        assertTrue(ApiClient.verifyResponseSign(good, plain))
        assertFalse(ApiClient.verifyResponseSign(good, """{"ok":false}"""))
        // With key-1 configured, both a key-2 signature and a missing one are rejected.
        assertFalse(ApiClient.verifyResponseSign(response(plain, ApiClient.sign(plain, "key-2")), plain))
        assertFalse(ApiClient.verifyResponseSign(response(plain, null), plain))

        // With the mode set to plain, extractPlainJson returns the body unchanged and needs no
        // signature.
        ApiClient.configure("http://localhost", "app", "key-1", "1.0.0", "Android", "plain")
        assertEquals(plain, ApiClient.extractPlainJson(response(plain, null)))
        assertEquals(null, ApiClient.extractPlainJson(response("", null)))
    }
}
