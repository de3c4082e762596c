/*
 * Pairs a region with a KMS key id read from a config map; deserializeConfig accepts a map only
 * when it has both key_id and region.
 */
package com.ixdaro.vallarel.loading.s3.private_.config;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;

/**
 * A configuration for AWS S3 client-side encryption with KMS.
 */
public class AwsKmsConfig extends AwsConfig{
  private static final Logger LOGGER = LoggerFactory.getLogger(AwsKmsConfig.class);
  private static final String KEY_ID_FIELD = "key_id";
  public final String keyId;

  public AwsKmsConfig(Region region, String keyId){
    super(region);
    this.keyId = keyId;
  }

  public static AwsKmsConfig deserializeConfig(Map<String, Object> serializedConfig){
    // Missing fields are logged at info level and raise IllegalArgumentException, which AwsPlugin
    // takes as the signal to try the key-pair shape next.
    if(serializedConfig.containsKey(KEY_ID_FIELD) && serializedConfig.containsKey(REGION_FIELD)) {
      return new AwsKmsConfig(
          deserializeRegion(serializedConfig),
          (String)serializedConfig.get(KEY_ID_FIELD)
      );
    }
    LOGGER.info("Fail to deserialize AWS client side encryption config as Kms configuration.");
    throw new IllegalArgumentException("Fail to deserialize AWS client side encryption config as Kms configuration.");
  }
}
