/*
 * Builds Google Cloud Storage clients and credentials. It prefers a credentials file named by a
 * JVM system property and otherwise falls back to the library's default credentials. Each public
 * call rebuilds the options, so the property and the file are read again every time.
 */
package io.vallarel.loading.gcp.impl;

import com.google.auth.Credentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class GoogleStorageProvider
{
    private GoogleStorageProvider()
    {
    }

    private static final Logger LOG = Logger.getLogger(GoogleStorageProvider.class.getName());
    public static final String GOOGLE_APPLICATION_CREDENTIALS = "GOOGLE_APPLICATION_CREDENTIALS";

    private static StorageOptions getStorageOptions()
    {
        // Try to read credentials from the system properties.
        final String credentialsPathProperty = System.getProperty(GOOGLE_APPLICATION_CREDENTIALS);
        // An unset or empty property goes straight to the defaults without touching the file
        // system.
        if (credentialsPathProperty == null || credentialsPathProperty.isEmpty())
        {
            // No system property, use default directly.
            LOG.info("Using Google default credentials.");
            return StorageOptions.getDefaultInstance();
        }
        LOG.info(() -> "Found Google credentials path property: " + credentialsPathProperty);
        // The try-with-resources block closes the file stream whether or not the credentials
        // parse.
        try (final InputStream credentialsStream = new FileInputStream(credentialsPathProperty))
        {
            // Credentials from the file are scoped to cloud-platform before they are set on the
            // options.
            final GoogleCredentials credentials =
                    GoogleCredentials.fromStream(credentialsStream).createScoped(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform"));
            return StorageOptions.newBuilder().setCredentials(credentials).build();
        }
        catch (IOException e)
        {
            // Use a google default client
            LOG.info("Not able to build google storage client with system property: " + GOOGLE_APPLICATION_CREDENTIALS + "." + e.getMessage());
        }
        // Reached only after an IOException while opening or parsing the file, such as a missing
        // path, so a bad file falls back to the defaults instead of failing.
        LOG.info("Using Google default credentials.");
        return StorageOptions.getDefaultInstance();
    }

    public static Storage getService()
    {
        return getStorageOptions().getService();
    }

    public static Credentials getCredentials() {
        return getStorageOptions().getCredentials();
    }
}
