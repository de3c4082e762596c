package io.vallarel.loading.azure.auth;

/**
 * An provider for credentials set as System Propoerty.
 *
 */
public class SystemPropertiesCredentialsProvider extends AAzureCredentialsProvider {

	@Override
	String getConnectionString() {
		return System.getProperty(EnvironmentVariableCredentialsProvider.AZURE_CONNECTION_STRING);
	}

}
