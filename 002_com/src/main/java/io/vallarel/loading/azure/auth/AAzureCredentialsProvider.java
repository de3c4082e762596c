package io.vallarel.loading.azure.auth;

import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;

/**
 * Abstract implementation of an AzureCredentialsProvider. It is able to create a {@link BlobServiceClient} using a
 * Connection String.
 */
public abstract class AAzureCredentialsProvider implements AzureCredentialsProvider {

	/**
	 * Returns the connection string associated to the credentials. If no ConnectionString is defined, it
	 * returns null.
	 */
	abstract String getConnectionString();

	@Override
	public BlobServiceClient createBlobServiceClient(String pathAccountName) {
		if (getConnectionString() != null && !getConnectionString().isEmpty()) {
			final BlobServiceClient blobServiceClient =
					new BlobServiceClientBuilder().connectionString(getConnectionString()).buildClient();
			if (!(blobServiceClient.getAccountName().equals(pathAccountName))) {// stop here if the account is different
				throw new AzureCredentialsProviderChain.AzureCredentialsRuntimeException(
						"Connection string account client name '" + blobServiceClient.getAccountName()
								+ "' does not match the path one '" + pathAccountName + "'");
			}
			return blobServiceClient;
		}
		throw new AzureCredentialsProviderChain.AzureCredentialsRuntimeException("ConnectionString not found");
	}

}
