package io.vallarel.loading.azure.auth;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.azure.storage.blob.BlobServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A provider chain for Azure Credentials, reading properties and environment to guess authentication mode.
 * The chain reads in the following order:
 * <li> the `AZURE_CONNECTION_STRING` variable in the running environment
 * <li> the `AZURE_CONNECTION_STRING` property injected in the JVM
 * <li> the credential file in the `~/.azure/` folder
 *
 */
public class AzureCredentialsProviderChain implements AzureCredentialsProvider {

	private static final Logger LOG = Logger.getLogger(AzureCredentialsProviderChain.class.getName());

	/**
	 * Internal chain for all possible ways to authenticate.
	 */
	private final List<AzureCredentialsProvider> credentialsProviders = new ArrayList<>();

	private static final AzureCredentialsProviderChain INSTANCE = new AzureCredentialsProviderChain();

	private AzureCredentialsProviderChain() {
		credentialsProviders.add(new EnvironmentVariableCredentialsProvider());
		credentialsProviders.add(new SystemPropertiesCredentialsProvider());
		credentialsProviders.add(new FileCredentialsProvider());
	}

	@Override
	public BlobServiceClient createBlobServiceClient(String pathAccountName) {
		for (final AzureCredentialsProvider provider : credentialsProviders) {
			try {
				final BlobServiceClient client = provider.createBlobServiceClient(pathAccountName);
				LOG.info("Create client with credentials from : " + provider.getClass().getName());
				return client;
			} catch (final AzureCredentialsRuntimeException e) {
				final String message = provider + ": " + e.getMessage();
				LOG.info("Unable to load credentials from " + message);
			}
		}
		return null;
	}

	public static AzureCredentialsProviderChain getInstance() {
		return INSTANCE;
	}

	/**
	 * Specific exception graph to deal with Azure Credentials exception well.
	 *
	 */
	public static class AzureCredentialsRuntimeException extends IxdaRoRuntimeException {
		public AzureCredentialsRuntimeException(String message) {
			super(message);
		}
	}
}
