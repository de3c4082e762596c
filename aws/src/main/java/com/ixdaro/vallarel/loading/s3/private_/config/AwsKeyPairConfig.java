/*
 * Holds an S3 region with an RSA public and private key given as strings, decoded once by
 * KeyPairConfig in the constructor. AwsPlugin builds its KeyPair from the decoded fields without
 * decoding again. deserializeConfig reads the three fields from a map and rejects maps lacking any
 * of them.
 */
package com.ixdaro.vallarel.loading.s3.private_.config;

import com.ixdaro.vallarel.application.internal.configuration.KeyPairConfig;
import com.ixdaro.tech.core.api.util.Pair;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;

/**
 * A configuration for AWS S3 client-side encryption with key pair.
 */
public class AwsKeyPairConfig extends AwsConfig {
  private static final Logger LOGGER = LoggerFactory.getLogger(AwsKeyPairConfig.class);
  private static final String PUBLIC_KEY_FIELD = "public_key";
  private static final String PRIVATE_KEY_FIELD = "private_key";

  /**
   * The encoded forms are kept as given; AwsPlugin reads only the decoded fields below.
   */
  public final String publicKey;

  public final String privateKey;

  public final PublicKey deserializedPublicKey;
  public final PrivateKey deserializedPrivateKey;

  public AwsKeyPairConfig(Region region, String publicKey, String privateKey) {
    super(region);
    this.privateKey = privateKey;
    this.publicKey = publicKey;
    // Decoding runs in the constructor, so any decoding error from KeyPairConfig surfaces when the
    // config is built, during path parsing.
    Pair<PublicKey, PrivateKey> deserializedKeys = KeyPairConfig.getDeserializedKeys(publicKey, privateKey);
    this.deserializedPublicKey = deserializedKeys.getLeft();
    this.deserializedPrivateKey = deserializedKeys.getRight();
  }

  public static AwsKeyPairConfig deserializeConfig(Map<String, Object> serializedConfig) {
    // All three keys must be present. AwsPlugin tries this shape after KMS, so a failure here is
    // the final rejection.
    if(serializedConfig.containsKey(PUBLIC_KEY_FIELD) && serializedConfig.containsKey(PRIVATE_KEY_FIELD) && serializedConfig.containsKey(REGION_FIELD)) {
      return new AwsKeyPairConfig(
          deserializeRegion(serializedConfig),
          (String)serializedConfig.get(PUBLIC_KEY_FIELD),
          (String)serializedConfig.get(PRIVATE_KEY_FIELD)
      );
    }
    LOGGER.info("Fail to deserialize AWS client side encryption config as KeyPair configuration.");
    throw new IllegalArgumentException("Fail to deserialize AWS client side encryption config as KeyPair configuration.");
  }
}
