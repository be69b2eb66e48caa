/*
 * Checks that HmacUtil.buildAccessRequestURL appends access_token, timestamp, nonce and signature
 * to a URL, and that the signature matches an HMAC-SHA1 recomputed here with javax.crypto over the
 * path and query, keyed by the secret's bytes. It also checks MD5Util.encrypt against known
 * lowercase hex digests.
 */
package com.telririo.vbuluo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HmacUtilTest {

	private static final String URL = "http://127.0.0.1:8080/vbuluo-api/team/list?cid=3";

	/**
	 * Reference HMAC-SHA1 as lowercase hex; the 0xff mask turns negative bytes into values 0 to
	 * 255, so each byte gives exactly two digits and a 20-byte MAC gives 40.
	 */
	private static String hmacSha1Hex(byte[] key, String message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		StringBuilder sb = new StringBuilder();
		for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	@Test
	public void signatureIsHmacSha1OfPathAndQueryUnderTheTokenSecret() throws Exception {
		String signedUrl = HmacUtil.buildAccessRequestURL("tok1", "0a1b2c3d4e5f", URL);

		// \Q…\E matches the URL literally despite its "." and "?". The new parameters join with
		// "&" because the URL already has a query. A 40-digit signature is one hex-encoded SHA-1
		// MAC.
		assertTrue(signedUrl, signedUrl.matches(
				"\\Q" + URL + "\\E&access_token=tok1&timestamp=\\d+&nonce=[0-9a-f]{32}&signature=[0-9a-f]{40}"));
		int cut = signedUrl.indexOf("&signature=");
		// The signed message drops scheme and host and stops before "&signature", e.g.
		// "/vbuluo-api/team/list?cid=3&access_token=tok1&timestamp=…&nonce=…".
		String message = signedUrl.substring("http://127.0.0.1:8080".length(), cut);
		String signature = signedUrl.substring(cut + "&signature=".length());

		// The secret "0a1b2c3d4e5f" read as hex pairs; the match shows the MAC key is these six
		// bytes, not the string's characters.
		byte[] key = { 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f };
		assertEquals(hmacSha1Hex(key, message), signature);
		// the same request checked under another secret does not match
		assertNotEquals(hmacSha1Hex(new byte[] { 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x60 }, message), signature);
	}

	@Test
	public void md5IsLowercaseHex() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Util.encrypt("123456"));
		assertEquals("9e107d9d372bb6826bd81d3542a419d6",
				MD5Util.encrypt("The quick brown fox jumps over the lazy dog"));
	}
}
