/*
 * Tries the credential providers in a fixed order and returns the first client one of them builds.
 * Each provider's RuntimeException is logged and swallowed before the next is tried. When every
 * provider fails, it returns null instead of throwing. A single shared instance is reached through
 * getInstance.
 */
package com.ixdaro.vallarel.loading.azure.private_.auth;

import com.azure.storage.blob.BlobServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Registry class that will run through all AzureCredentialsProvider and try to create an Azure
 * BlobServiceClient.
 */
public class AzureCredentialsProviderChain implements AzureCredentialsProvider {

  private static final Logger LOG = Logger.getLogger(AzureCredentialsProviderChain.class.getName());
  private final List<AzureCredentialsProvider> credentialsProviders = new ArrayList<>();
  private static final AzureCredentialsProviderChain INSTANCE = new AzureCredentialsProviderChain();

  /**
   * The order of insertion sets precedence: the environment variable wins over the system
   * property, which wins over the credentials file.
   */
  private AzureCredentialsProviderChain() {
    credentialsProviders.add(new EnvironmentVariableCredentialsProvider());
    credentialsProviders.add(new SystemPropertiesCredentialsProvider());
    credentialsProviders.add(new FileCredentialsProvider());
  }

  @Override
  public BlobServiceClient createBlobServiceClient(String pathAccountName) {
    for (AzureCredentialsProvider provider : credentialsProviders) {
      try {
        var client = provider.createBlobServiceClient(pathAccountName);
        LOG.info("Create client with credentials from : " + provider.getClass().getName());
        return client;
      } catch (RuntimeException e) {
        final String message = provider + ": " + e.getMessage();
        LOG.info("Unable to load credentials from " + message);
      }
    }
    // Null tells AzurePath.parsePath to build an anonymous client for the account endpoint.
    return null;
  }

  public static AzureCredentialsProviderChain getInstance() {
    return INSTANCE;
  }
}
