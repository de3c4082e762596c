/*
 * Builds Cloud Storage options, preferring a credentials file named by a JVM system property and
 * otherwise using the library's default credentials. Each call to getService or getCredentials
 * builds the options again, rereading the file whenever the property is set.
 */
package com.ixdaro.vallarel.loading.gcp.private_.impl;

import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Logger;

/** Google Storage Provider. */
public class GoogleStorageProvider {

  private GoogleStorageProvider() {}

  private static final Logger LOG =
      Logger.getLogger(GoogleStorageProvider.class.getName());

  /** The system property name to get the credential path. */
  public static final String GOOGLE_APPLICATION_CREDENTIALS = "GOOGLE_APPLICATION_CREDENTIALS";

  private static StorageOptions getStorageOptions() {
    // Read as a Java system property, not an environment variable, although the name matches the
    // variable the Google libraries read.
    String credentialsPathProperty = System.getProperty(GOOGLE_APPLICATION_CREDENTIALS);
    if (credentialsPathProperty != null && !credentialsPathProperty.isEmpty()) {
      LOG.info(() -> "Found Google credentials path property: " + credentialsPathProperty);
      try (FileInputStream credentialsStream = new FileInputStream(credentialsPathProperty)) {
        // Credentials loaded from the file are scoped to cloud-platform before use.
        GoogleCredentials credentials =
            GoogleCredentials.fromStream(credentialsStream)
                .createScoped(
                    Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform"));

        return StorageOptions.newBuilder().setCredentials(credentials).build();
      } catch (IOException e) {
        // A missing or unreadable file is only logged; control falls through to the default
        // credentials.
        LOG.info(
            "Not able to build google storage client with system property: GOOGLE_APPLICATION_CREDENTIALS."
                + e.getMessage());
      }
    }
    LOG.info("Using Google default credentials.");
    return StorageOptions.getDefaultInstance();
  }

  /**
   * Get Google cloud service.
   *
   * @return the Google Cloud service.
   */
  public static Storage getService() {
    return getStorageOptions().getService();
  }

  public static Credentials getCredentials() {
    return getStorageOptions().getCredentials();
  }
}
