package com.ixdaro.cloud.azure.api.storage.entity.impl;

import com.azure.core.cryptography.AsyncKeyEncryptionKey;
import com.azure.core.cryptography.AsyncKeyEncryptionKeyResolver;
import com.azure.storage.blob.specialized.cryptography.EncryptionVersion;

public record EncryptionParameters(
    EncryptionVersion encryptionVersion,
    AsyncKeyEncryptionKey key,
    String keyWrapAlgorithm,
    AsyncKeyEncryptionKeyResolver keyResolver
) {

  /**
   * Constructor for an encryption configuration. Either the key encryption key together with its key
   * wrap algorithm, or the key encryption key resolver, must be non-null.
   *
   * @param encryptionVersion code encoding the encryption version used when creating encrypted Azure Blobs
   * @param key the key encryption key to use for client-side encryption of Azure Blobs
   * @param keyWrapAlgorithm algorithm used to wrap encryption keys
   * @param keyResolver the key encryption key resolver to use for client-side decryption of Azure Blobs
   */
  public EncryptionParameters(
      EncryptionVersion encryptionVersion,
      AsyncKeyEncryptionKey key,
      String keyWrapAlgorithm,
      AsyncKeyEncryptionKeyResolver keyResolver
  ) {
    if ((key == null || keyWrapAlgorithm == null) && keyResolver == null) {
      throw new IllegalArgumentException(
          """
          at least one of the key encryption key or the key encryption key resolver must be \
          non-null for an encrypted directory\
          """
      );
    }
    this.encryptionVersion = encryptionVersion;
    this.key = key;
    this.keyWrapAlgorithm = keyWrapAlgorithm;
    this.keyResolver = keyResolver;
  }
}
