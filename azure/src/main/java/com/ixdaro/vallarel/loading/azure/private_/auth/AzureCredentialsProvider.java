package com.ixdaro.vallarel.loading.azure.private_.auth;

import com.azure.storage.blob.BlobServiceClient;

/** Interface to provide a BlobServiceClient. */
public interface AzureCredentialsProvider {
  BlobServiceClient createBlobServiceClient(String pathAccountName);
}
