package com.ixdaro.vallarel.loading.s3.private_.config;

import java.util.Map;

import software.amazon.awssdk.regions.Region;

/**
 * A basic configuration for AWS. Sub classes add informations to handle encryption/decryption of the data.
 */
public class AwsConfig {
  protected static final String REGION_FIELD = "region";
  public final Region region;

  public AwsConfig(Region region){
    this.region = region;
  }

  protected static Region deserializeRegion(Map<String, Object> serializedConfig) {
    return Region.of((String)serializedConfig.get(REGION_FIELD));
  }
}
