// Stand-in for the host application's key-pair settings (stubs/host, see README).
package com.ixdaro.vallarel.application.internal.configuration;

import com.ixdaro.tech.core.api.util.Pair;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class KeyPairConfig {

	private KeyPairConfig() {}

	/**
	 * @param publicKey an RSA public key, X.509, in base 64 (PEM headers allowed)
	 * @param privateKey an RSA private key, PKCS #8, in base 64 (PEM headers allowed)
	 * @return the keys
	 */
	public static Pair<PublicKey, PrivateKey> getDeserializedKeys(String publicKey, String privateKey) {
		try {
			final KeyFactory rsa = KeyFactory.getInstance("RSA");
			return new Pair<>(
					rsa.generatePublic(new X509EncodedKeySpec(decode(publicKey))),
					rsa.generatePrivate(new PKCS8EncodedKeySpec(decode(privateKey))));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Invalid key pair", e);
		}
	}

	private static byte[] decode(String key) {
		return Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", ""));
	}
}
