/*
 * Client-side encryption settings read by Jackson from public_key, private_key and key_id. The
 * constructor keeps the three strings and decodes both keys at once through
 * KeyPairConfig.getDeserializedKeys. The decoded keys are marked JsonIgnore, so only the strings
 * appear in the JSON form.
 */
package com.ixdaro.vallarel.loading.azure.private_.config;

import com.ixdaro.vallarel.application.internal.configuration.KeyPairConfig;
import com.ixdaro.tech.core.api.util.Pair;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Client-side encryption settings of the Azure plug-in: the RSA key pair that wraps the blobs'
 * content keys, and the id of that key.
 */
public class AzureKeyPairConfig {

  public final String publicKey;
  public final String privateKey;
  public final String keyId;
  @JsonIgnore
  public final PublicKey deserializedPublicKey;
  @JsonIgnore
  public final PrivateKey deserializedPrivateKey;

  @JsonCreator
  public AzureKeyPairConfig(
      @JsonProperty("public_key") String publicKey,
      @JsonProperty("private_key") String privateKey,
      @JsonProperty("key_id") String keyId) {
    this.publicKey = publicKey;
    this.privateKey = privateKey;
    this.keyId = keyId;
    // Both keys are decoded together, as soon as the object is built.
    Pair<PublicKey, PrivateKey> deserializedKeys = KeyPairConfig.getDeserializedKeys(publicKey, privateKey);
    this.deserializedPublicKey = deserializedKeys.getLeft();
    this.deserializedPrivateKey = deserializedKeys.getRight();
  }
}
