package com.ixdaro.vallarel.loading.s3.private_.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.auth.credentials.AnonymousCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

/**
 * Credentials provider that first tries the default credentials chain. If it fails to find
 * credentials, it logs a warning once and this call and subsequent calls to
 * {@link #resolveCredentials()} return anonymous credentials. This is in order to not flood the
 * user with warning messages.
 */
public class S3CredentialsProviderChain implements AwsCredentialsProvider {
  private static final Log LOG = LogFactory.getLog(S3CredentialsProviderChain.class);
  private boolean tryDefaultChain = true;

  @Override
  public AwsCredentials resolveCredentials() {
    if (tryDefaultChain) {
      try {
        AwsCredentialsProvider credentialsProvider = DefaultCredentialsProvider.create();
        return credentialsProvider.resolveCredentials();
      } catch (RuntimeException e) {
        tryDefaultChain = false;
        LOG.warn("No S3 credentials available; falling back to anonymous access for this session");
      }
    }
    return AnonymousCredentialsProvider.create().resolveCredentials();
  }
}
