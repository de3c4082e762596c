package io.vallarel.loading.azure.auth;

/**
 * An provider for credentials set in the running environment variables.
 *
 */
public class EnvironmentVariableCredentialsProvider extends AAzureCredentialsProvider {

	/**
	 * The Azure Connection String environment variable : `AZURE_CONNECTION_STRING`.
	 */
	public static final String AZURE_CONNECTION_STRING = "AZURE_CONNECTION_STRING";

	@Override
	String getConnectionString() {
		return System.getenv(AZURE_CONNECTION_STRING);
	}

}
