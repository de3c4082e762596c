package com.ixdaro.vallarel.loading.azure.private_.auth;

/**
 * AzureCredentialsProvider implementation that loads Azure credentials from system
 * properties.
 */
public class SystemPropertiesCredentialsProvider extends AAzureCredentialsProvider {
  @Override
  String getConnectionString() {
    return System.getProperty("AZURE_CONNECTION_STRING");
  }
}
