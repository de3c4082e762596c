package com.ixdaro.vallarel.loading.azure.private_.auth;

/**
 * AzureCredentialsProvider implementation that loads Azure credentials from an environment
 * variable.
 */
public class EnvironmentVariableCredentialsProvider extends AAzureCredentialsProvider {
  public static final String AZURE_CONNECTION_STRING = "AZURE_CONNECTION_STRING";

  @Override
  String getConnectionString() {
    return System.getenv(AZURE_CONNECTION_STRING);
  }
}
