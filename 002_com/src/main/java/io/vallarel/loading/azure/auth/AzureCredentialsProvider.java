package io.vallarel.loading.azure.auth;

import com.azure.storage.blob.BlobServiceClient;

/**
 * The Azure credentials provider interface
 *
 */
public interface AzureCredentialsProvider {

	/**
	 * Create a client with the current user credentials.
	 *
	 * @param pathAccountName
	 *            Account's name associated to the required client
	 *
	 * @return an authenticated {@link BlobServiceClient} depending on the underlying credentials of this class.
	 */
	BlobServiceClient createBlobServiceClient(String pathAccountName);

}
