package com.telririo.vbuluo.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Signs a request URL: appends access_token, timestamp (Unix seconds) and nonce (32 hex digits), then
 * signature = lowercase hex HMAC-SHA1, keyed with the hex-decoded token secret, of the URL from its path
 * up to (not including) "&signature=" (e.g. "/vbuluo-api/team?x=1&access_token=..&timestamp=..&nonce=..").
 */
public class HmacUtil {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String buildAccessRequestURL(String accesstoken, String tokensecret, String url)
			throws UnsupportedEncodingException, DecoderException {
		byte[] key = Hex.decodeHex((tokensecret == null ? "" : tokensecret).toCharArray());
		byte[] nonce = new byte[16];
		RANDOM.nextBytes(nonce);
		StringBuilder sb = new StringBuilder(url);
		sb.append(url.indexOf('?') < 0 ? '?' : '&');
		sb.append("access_token=").append(URLEncoder.encode(accesstoken == null ? "" : accesstoken, "UTF-8"));
		sb.append("&timestamp=").append(System.currentTimeMillis() / 1000);
		sb.append("&nonce=").append(Hex.encodeHex(nonce));
		String signed = pathAndQuery(sb.toString());
		return sb.append("&signature=").append(sign(key, signed.getBytes("UTF-8"))).toString();
	}

	/** The part of the URL that is signed: from the path on ("/" when the URL has none). */
	private static String pathAndQuery(String url) {
		int scheme = url.indexOf("://");
		int p = scheme < 0 ? 0 : scheme + 3;
		while (p < url.length() && url.charAt(p) != '/' && url.charAt(p) != '?') {
			p++;
		}
		String rest = url.substring(p);
		return rest.startsWith("/") ? rest : "/" + rest;
	}

	private static String sign(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// HMAC pads short keys with zero bytes, so an empty secret equals the key {0}, which
			// SecretKeySpec accepts.
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA1"));
			return new String(Hex.encodeHex(mac.doFinal(data)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
