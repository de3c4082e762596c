package com.ixdaro.vallarel.loading.s3.internal;

import com.ixdaro.vallarel.application.internal.loading.cloud.CloudCsvTopicFactory;
import com.ixdaro.vallarel.application.internal.loading.cloud.CloudPlugin;
import com.ixdaro.vallarel.application.internal.plugins.Plugin;
import com.ixdaro.vallarel.application.private_.loading.DataTablesRegistry;
import com.ixdaro.vallarel.loading.s3.private_.config.AwsConfig;
import com.ixdaro.vallarel.loading.s3.private_.config.AwsKeyPairConfig;
import com.ixdaro.vallarel.loading.s3.private_.config.AwsKmsConfig;
import com.ixdaro.vallarel.loading.s3.private_.impl.S3CloudCsvTopicFactory;
import com.ixdaro.vallarel.loading.s3.private_.impl.S3CredentialsProviderChain;
import com.ixdaro.vallarel.loading.s3.private_.impl.S3Path;
import com.ixdaro.cloud.aws.api.S3ObjectChannelFactory;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.tech.concurrency.internal.ILazyInitializer;
import com.ixdaro.tech.concurrency.internal.ThreadSafeLazyInitializer;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.security.KeyPair;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.encryption.s3.CommitmentPolicy;
import software.amazon.encryption.s3.S3EncryptionClient;

/** {@link CloudPlugin} for loading data from Amazon Web Services. */
public final class AwsPlugin implements CloudPlugin<S3Entity, S3Client> {
  /**
   * Display name returned by getName; paths, topic factories and the registry use PLUGIN_KEY
   * instead.
   */
  private static final String NAME = "Amazon Web Services";

  /** Key of the plugin. */
  public static final String PLUGIN_KEY = "AWS";

  /**
   * One provider chain is shared by every path parsed without inline credentials, and it is
   * created on first use in a thread-safe way. If the default lookup fails, the chain switches to
   * anonymous access, and that switch then holds for all clients built from it.
   */
  private static final ILazyInitializer<S3CredentialsProviderChain> credentialsProviderCache =
      new ThreadSafeLazyInitializer<>(S3CredentialsProviderChain::new);

  /** Initializes the plugin. */
  public static void init() {
    // Registers the instance returned by getInstance with the data tables registry.
    getInstance().install();
  }

  /**
   * Gets the instance of the {@link AwsPlugin}.
   *
   * @return the object of the plugin
   */
  public static AwsPlugin getInstance() {
    // The cast throws ClassCastException if the object stored under the AWS key is not an
    // AwsPlugin.
    return (AwsPlugin) Plugin.get(PLUGIN_KEY);
  }

  @Override
  public void install() {
    DataTablesRegistry.registerCloudPlugin(this);
  }

  @Override
  public void uninstall() {
    // Removes whatever cloud plugin is registered under the AWS key.
    DataTablesRegistry.unregisterCloudPlugin(key());
  }

  @Override
  public CloudCsvTopicFactory<S3Entity> createCsvTopicFactory() {
    // Each call makes a new factory with its own CSV data provider factory, which is released
    // through that factory's close().
    return new S3CloudCsvTopicFactory();
  }

  @Override
  public Optional<S3Path> parsePath(
      final String fullPath, String pattern, final Map<String, Object> config) {
    final Matcher pathMatcher = S3Path.PATH_PATTERN.matcher(fullPath);
    if (!pathMatcher.matches()) {
      return Optional.empty();
    }

    // Credentials come from the path when it carries an access key, otherwise from the shared
    // chain.
    final AwsCredentialsProvider credentialsProvider = createCredentialsProvider(pathMatcher);
    // S3Path.parsePath calls the supplier right away, so the config map is deserialized and the
    // client is built during parsing. A config map that fits neither encryption shape raises
    // IxdaRoRuntimeException from this call.
    return Optional.of(
        S3Path.parsePath(
            fullPath,
            pathMatcher,
            () -> createClient(deserializeConfig(config), credentialsProvider),
            pattern));
  }

  @Override
  public ICloudEntityChannelFactory<S3Entity> createChannelFactory(
      final CloudFetchingConfig cloudConfig, final ExecutorService executorService) {
    return new S3ObjectChannelFactory(cloudConfig, executorService);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  /**
   * Create an Amazon S3 client with optional client-side encryption.
   *
   * @param awsConfig The configuration for the encryption config
   * @param credentialsProvider credentials provider
   * @return An Amazon S3 client. If an encryption config is provided, the client will handle
   *     client-side encryption automatically.
   */
  public synchronized S3Client createClient(
      final Optional<AwsConfig> awsConfig, AwsCredentialsProvider credentialsProvider) {
    // Dispatches on the concrete config type: a KMS or key-pair config gets an encrypting client,
    // while an empty Optional or a bare AwsConfig falls through to the plain client. Because the
    // method is synchronized on the plugin, concurrent parses build clients one at a time.
    if (awsConfig.isPresent()) {
      if (awsConfig.get() instanceof AwsKmsConfig kmsConfig) {
        return createClient(kmsConfig, credentialsProvider);
      } else if (awsConfig.get() instanceof AwsKeyPairConfig keyPairConfig) {
        return createClient(keyPairConfig, credentialsProvider);
      }
    }
    return createClient(credentialsProvider);
  }

  private static S3Client createClient(
      final AwsKeyPairConfig awsConfig, AwsCredentialsProvider credentialsProvider) {
    // Builds an encrypting client keyed by an RSA pair made from the already decoded keys. The
    // commitment policy requires key commitment both when encrypting and decrypting, and the two
    // legacy flags let the client also decrypt objects written with the older algorithms.
    return S3EncryptionClient.builderV4()
        .credentialsProvider(credentialsProvider)
        .region(awsConfig.region)
        .rsaKeyPair(
            new KeyPair(awsConfig.deserializedPublicKey, awsConfig.deserializedPrivateKey))
        .commitmentPolicy(CommitmentPolicy.REQUIRE_ENCRYPT_REQUIRE_DECRYPT)
        .enableLegacyUnauthenticatedModes(true)
        .enableLegacyWrappingAlgorithms(true)
        .build();
  }

  private static S3Client createClient(
      final AwsKmsConfig awsConfig, AwsCredentialsProvider credentialsProvider) {
    // Uses the same policy and legacy flags as the key-pair client, but the data keys are handled
    // by KMS under keyId. Explicit sync and async inner clients, both pinned to the config's
    // region, are supplied.
    return S3EncryptionClient.builderV4()
        .credentialsProvider(credentialsProvider)
        .region(awsConfig.region)
        .kmsKeyId(awsConfig.keyId)
        .commitmentPolicy(CommitmentPolicy.REQUIRE_ENCRYPT_REQUIRE_DECRYPT)
        .enableLegacyUnauthenticatedModes(true)
        .enableLegacyWrappingAlgorithms(true)
        .wrappedClient(createClient(awsConfig.region, credentialsProvider))
        .wrappedAsyncClient(createAsyncClient(awsConfig.region, credentialsProvider))
        .build();
  }

  /**
   * Create an Amazon S3 client without client-side encryption, with cross-region access enabled.
   *
   * @param credentialsProvider credentials provider
   * @return A non-encrypted Amazon S3 client.
   */
  private static S3Client createClient(final AwsCredentialsProvider credentialsProvider) {
    // Without an encryption config the region is only a starting point: cross-region access lets
    // this one client reach buckets located in other regions.
    return S3Client.builder()
        .region(Region.US_EAST_1)
        .crossRegionAccessEnabled(true)
        .credentialsProvider(credentialsProvider)
        .build();
  }

  private static S3Client createClient(
      final Region region, final AwsCredentialsProvider credentialsProvider) {
    return S3Client.builder().credentialsProvider(credentialsProvider).region(region).build();
  }

  private static S3AsyncClient createAsyncClient(
      final Region region, final AwsCredentialsProvider credentialsProvider) {
    return S3AsyncClient.builder().credentialsProvider(credentialsProvider).region(region).build();
  }

  private static AwsCredentialsProvider createCredentialsProvider(final Matcher s3Matcher) {
    // The named groups come from PATH_PATTERN, so the caller must already have run matches()
    // successfully; otherwise group() throws IllegalStateException.
    final String accessKey = s3Matcher.group("accessKey");
    if (accessKey == null) {
      // With no inline credentials, this uses the shared chain, which tries the default AWS chain
      // and then anonymous access.
      return credentialsProviderCache.get();
    }
    final String secretKey = s3Matcher.group("secretKey");
    if (secretKey == null) {
      throw new IllegalArgumentException(
          "An access key has been provided without a secret key: " + accessKey);
    }
    // Inline credentials give a fixed provider that is used only by this path's client.
    return StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
  }

  /**
   * Try to deserialize an AWS client-side encryption configuration.
   *
   * @param serializedConfig The map containing the serialized configuration.
   * @return An {@link Optional} containing the configuration if the {@code serializedConfig}
   *     argument has been successfully deserialized into a supported AWS client-side encryption
   *     configuration, an empty Optional if {@code serializedConfig} is null.
   * @throws IxdaRoRuntimeException if the configuration cannot be deserialized.
   */
  private static Optional<AwsConfig> deserializeConfig(
      final Map<String, Object> serializedConfig) {
    // A null map means no encryption settings, which selects the plain client.
    if (serializedConfig == null) {
      return Optional.empty();
    }
    try {
      // KMS is tried first, so a map holding key_id and region is read as KMS even if it also
      // holds key-pair fields. Each config class logs and throws IllegalArgumentException when its
      // fields are missing, and that exception drives the fallback.
      return Optional.of(AwsKmsConfig.deserializeConfig(serializedConfig));
    } catch (IllegalArgumentException e) {
      try {
        return Optional.of(AwsKeyPairConfig.deserializeConfig(serializedConfig));
      } catch (IllegalArgumentException ex) {
        // Reached when both shapes are rejected, for example a map with only a region. The caught
        // exception is not attached; the details are in the info lines each config class logged.
        throw new IxdaRoRuntimeException(
            "Fail to deserialize AWS client side encryption config, check the logs for more information.");
      }
    }
  }
}
