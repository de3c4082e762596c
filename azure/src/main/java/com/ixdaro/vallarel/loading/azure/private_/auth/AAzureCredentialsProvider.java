/*
 * Builds a BlobServiceClient from a connection string that each subclass supplies. It accepts the
 * client only when the connection string's account equals the account named in the path. Failures
 * are raised as AzureCredentialsRuntimeException, so the chain can move on to its next provider.
 */
package com.ixdaro.vallarel.loading.azure.private_.auth;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

/** Base version of an Azure credentials provider that retrieves a connection string locally. */
public abstract class AAzureCredentialsProvider implements AzureCredentialsProvider {
  abstract String getConnectionString();

  @Override
  public BlobServiceClient createBlobServiceClient(String pathAccountName) {
    // Null and empty both count as missing, and getConnectionString may be called up to three
    // times, so sources such as a file are read again on each call.
    if (this.getConnectionString() == null || this.getConnectionString().isEmpty()) {
      throw new AzureCredentialsRuntimeException("ConnectionString not found");
    }
    BlobServiceClient blobServiceClient =
        new BlobServiceClientBuilder().connectionString(this.getConnectionString()).buildClient();
    // For example, a connection string for account "a" used with a path for account "b" throws
    // rather than reading with the wrong account.
    if (!blobServiceClient.getAccountName().equals(pathAccountName)) {
      throw new AzureCredentialsRuntimeException(
          "Connection string account client name '"
              + blobServiceClient.getAccountName()
              + "' does not match the path one '"
              + pathAccountName
              + "'");
    }
    return blobServiceClient;
  }

  public static final class AzureCredentialsRuntimeException extends IxdaRoRuntimeException {
    public AzureCredentialsRuntimeException(final String message) {
      super(message);
    }
  }
}
