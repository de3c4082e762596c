/*
 * Reads a connection string from .azure/credentials under the user's home directory, taking the
 * whole file as US-ASCII text.
 */
package com.ixdaro.vallarel.loading.azure.private_.auth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * AzureCredentialsProvider implementation that loads Azure credentials from a {@code .azure}
 * file.
 */
public class FileCredentialsProvider extends AAzureCredentialsProvider {

  private static final Path DEFAULT_CREDENTIAL_FILE =
      Paths.get(System.getProperty("user.home"), ".azure", "credentials");

  @Override
  String getConnectionString() {
    try {
      // The full file content is returned as it is, so a trailing newline stays part of the
      // connection string.
      return Files.readString(DEFAULT_CREDENTIAL_FILE, StandardCharsets.US_ASCII);
    } catch (IOException e) {
      // A missing or unreadable file gives null, which the base class treats as no connection
      // string.
      return null;
    }
  }
}
