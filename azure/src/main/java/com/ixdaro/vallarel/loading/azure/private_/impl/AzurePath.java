package com.ixdaro.vallarel.loading.azure.private_.impl;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.private_.util.files.FilesUtil;
import com.ixdaro.vallarel.loading.azure.internal.AzurePlugin;
import com.ixdaro.vallarel.loading.azure.private_.config.AzureKeyPairConfig;
import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.api.storage.entity.impl.AAzureBlobPath;
import com.ixdaro.cloud.azure.api.storage.entity.impl.AzureBlobPath;
import com.ixdaro.cloud.azure.api.storage.entity.impl.AzureCloudDirectory;
import com.ixdaro.cloud.azure.api.storage.entity.impl.AzureEncryptedBlobPath;
import com.ixdaro.cloud.azure.internal.AzureBlobChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.azure.core.cryptography.AsyncKeyEncryptionKey;
import com.azure.security.keyvault.keys.cryptography.KeyEncryptionKeyClientBuilder;
import com.azure.security.keyvault.keys.models.JsonWebKey;
import com.azure.security.keyvault.keys.models.KeyOperation;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Represents an Azure Blob Storage location.
 *
 */
public class AzurePath extends ACloudPath<IAzureEntity, BlobServiceClient> {

  private static final Logger LOGGER = Logger.getLogger(AzurePath.class.getName());

  private static final String ACCOUNT_CAPTURING_GROUP_NAME = "account";
  protected static final String BLOB_CAPTURING_GROUP_NAME = "blobName";
  protected static final String FILE_CAPTURING_GROUP_NAME = "fileName";

  /**
   * Pattern that matches Azure Blob Storage paths.
   *
   * <p>Examples:
   *
   * <ul>
   *   <li>https://storageaccount.blob.core.windows.net/container/folder/file.csv.gz
   *   <li>https://storageaccount.blob.core.windows.net/container/folder/
   *   <li>https://storageaccount.blob.core.windows.net/container/
   * </ul>
   */
  private static final Pattern AZURE_PATTERN =
      Pattern.compile(
          "^(?:http|https)://"
              + "(?<"
              + ACCOUNT_CAPTURING_GROUP_NAME
              + ">[^.]+)\\.blob\\.core\\.windows\\.net/"
              + "(?<"
              + BLOB_CAPTURING_GROUP_NAME
              + ">(?:(?!/).)*)"
              + "(?:/(?<"
              + FILE_CAPTURING_GROUP_NAME
              + ">.*$))?");
  private final String accountName;
  private final AzureKeyPairConfig azureConfig;

  /**
   * Constructor.
   *
   * @param accountName the name of the Azure storage account.
   * @param bucket the name of the blob container in the Azure Blob Storage account
   * @param key the path of the file or directory within the container
   * @param globPattern an explicit glob pattern to filter the files matching the <code>key</code>.
   *     Default discriminates between file and directory.
   * @param blobServiceClient the client used to interact with the Azure Blob Storage.
   * @param azureConfig the key pair configuration for encrypted blobs, or {@code null}.
   */
  public AzurePath(
      final String accountName,
      final String bucket,
      final String key,
      final String globPattern,
      final BlobServiceClient blobServiceClient,
      final AzureKeyPairConfig azureConfig) {
    this(
        accountName,
        bucket,
        key,
        globPattern,
        resolveMatcher(bucket, key, globPattern, blobServiceClient),
        blobServiceClient,
        azureConfig);
  }

  private AzurePath(
      final String accountName,
      final String bucket,
      final String key,
      final String globPattern,
      final Pattern regexMatcher,
      final BlobServiceClient blobServiceClient,
      final AzureKeyPairConfig azureConfig) {
    super(bucket, key, globPattern, regexMatcher, blobServiceClient);
    this.accountName = accountName;
    this.azureConfig = azureConfig;
  }

  @Override
  public String getPath() {
    return toParsablePath(this.accountName, bucket, key);
  }

  private static Iterable<BlobItem> getBlobIterable(
      final String key,
      final BlobServiceClient blobServiceClient,
      String container,
      boolean recursively) {
    if (recursively) {
      return blobServiceClient
          .getBlobContainerClient(container)
          .listBlobs(new ListBlobsOptions().setPrefix(key), null);
    } else {
      return blobServiceClient.getBlobContainerClient(container).listBlobsByHierarchy(key);
    }
  }

  /**
   * List all the Blobs matching under this path.
   *
   * @param recursively whether the Blobs of the sub-directories are listed too.
   * @return List of matching {@link AzurePath}.
   */
  private List<AzurePath> listBlobsAsAzurePaths(boolean recursively) {
    List<AzurePath> blobs = new ArrayList<>();
    getBlobIterable(this.key, this.client, this.bucket, recursively)
        .forEach(
            (BlobItem blobItem) -> {
              if (Boolean.TRUE.equals(blobItem.isPrefix())
                  || this.regexPattern == null
                  || this.regexPattern.matcher(blobItem.getName()).matches()) {
                blobs.add(
                    new AzurePath(
                        this.accountName,
                        this.bucket,
                        blobItem.getName(),
                        this.globPattern,
                        this.regexPattern,
                        this.client,
                        this.azureConfig));
              }
            });
    return blobs;
  }

  /**
   * Lists the files contained directly in this folder.
   *
   * <p>This operation is not recursive.
   */
  public List<? extends AzurePath> listFiles() {
    return listBlobsAsAzurePaths(false);
  }

  @Override
  public AzurePath filter(final String pattern) {
    return new AzurePath(
        this.accountName, bucket, key, pattern, client, this.azureConfig);
  }

  /**
   * Lists the files contained in this folder and its sub-folders recursively.
   *
   * <p>This operation is recursive.
   */
  public List<? extends AzurePath> listFilesRecursively() {
    return listBlobsAsAzurePaths(true);
  }

  /**
   * Retrieves a blob as an InputStream.
   *
   * @return the InputStream of the blob.
   */
  @Override
  public InputStream open() throws IOException {
    return FilesUtil.getInputStream(this.getAzureBlobPath().getUnderlying().openInputStream(), this.getPath());
  }
  
  private AAzureBlobPath getAzureBlobPath() {
    if (azureConfig == null) {
      return new AzureBlobPath(client, bucket, key);
	} else {
		final var jsonKey = JsonWebKey.fromRsa(
				new KeyPair(azureConfig.deserializedPublicKey, azureConfig.deserializedPrivateKey),
				List.of(KeyOperation.UNWRAP_KEY)).setId(azureConfig.keyId);

		final AsyncKeyEncryptionKey keyEncryptionKey = new KeyEncryptionKeyClientBuilder()
				.buildAsyncKeyEncryptionKey(jsonKey)
				.block();

		return new AzureEncryptedBlobPath(client, bucket, key, "RSA-OEP", keyEncryptionKey, null);
	}
  }

  private static boolean isDirectory(
      final String bucket, final String key, final BlobServiceClient blobServiceClient) {
    // Only blobs below key + "/" are listed, so a sibling that merely starts with the key's name
    // does not make a file a directory.
    final String prefix = key.isEmpty() || key.endsWith("/") ? key : key + "/";
    Iterable<BlobItem> blobIterable = getBlobIterable(prefix, blobServiceClient, bucket, true);
    if (Iterables.size(blobIterable) > 1) {
      // if there is more than 1 blob prefixed by the key then we know it is a directory.
      return true;
    } else if (Iterables.size(blobIterable) == 1) {
      // if there is just 1 Blob prefixed by the key we need to check if there is a blob
      // with the exact same name to differentiate files and directories.
      // Azure Blob Storage does not store empty directories so if a directory is to be considered to
      // exists there is at least 1 blob stored below the directory.
      return !blobIterable.iterator().next().getName().equals(key);
    }
    return false;
  }

  @Override
  public boolean isDirectory() {
    return isDirectory(this.bucket, this.key, this.client);
  }

  @Override
  public boolean isEmpty() {
    return Iterators.size(getBlobIterable(this.key, this.client, this.bucket,true).iterator()) == 0;
  }

  @Override
  public boolean exist() {
    return ((this.key == null || this.key.isEmpty())&&this.client
        .getBlobContainerClient(this.bucket)
        .exists())
        || this.client
        .getBlobContainerClient(this.bucket)
        .getBlobClient(this.key)
        .exists()
        || this.isDirectory();
  }

  @Override
  public ICloudEntityPath<IAzureEntity> toEntityPath() {
    return getAzureBlobPath();
  }

  @Override
  public AzureCloudDirectory toCloudDirectory() {
    return new AzureCloudDirectory(client, bucket, key);
  }

  @Override
  public AConcurrentlyFetchingChannel<IAzureEntity> toFetchingChannel(
      CloudFetchingConfig cloudConfig, ExecutorService executorService) {
    return new AzureBlobChannel(toEntityPath(), cloudConfig, executorService);
  }

  @Override
  public String getPluginKey() {
    return AzurePlugin.PLUGIN_KEY;
  }

  /**
   * Parse an Azure BLOB path.
   *
   * @param path path to parse on the form https://{storageAccount}.blob.core.windows.net/{container}/{key}
   * @param blobServiceClientSupplier function that instantiate the Azure client from the storage
   *     account name provided in the path.
   * @param pattern optional glob pattern to filter the files that match the path.
   * @param azureConfig config to fetch the key vault
   */
  public static Optional<AzurePath> parsePath(
      final String path,
      Function<String, BlobServiceClient> blobServiceClientSupplier,
      String pattern, 
      AzureKeyPairConfig azureConfig) {
    final var azureMatcher = AZURE_PATTERN.matcher(path);
    if (!azureMatcher.matches()) {
      return Optional.empty();
    }
    BlobServiceClient cloudBlobClient =
        blobServiceClientSupplier.apply(azureMatcher.group(ACCOUNT_CAPTURING_GROUP_NAME));
    if (cloudBlobClient == null) {
      cloudBlobClient =
          new BlobServiceClientBuilder()
              .endpoint(
                  path.substring(0, path.indexOf("core.windows.net") + "core.windows.net".length()))
              .buildClient();
      LOGGER.info("Anonymous BlobServiceClient created.");
    }
    final var fileGroup = azureMatcher.group(FILE_CAPTURING_GROUP_NAME);
    return Optional.of(
        new AzurePath(
            azureMatcher.group(ACCOUNT_CAPTURING_GROUP_NAME),
            azureMatcher.group(BLOB_CAPTURING_GROUP_NAME),
            fileGroup == null ? "" : fileGroup,
            pattern,
            cloudBlobClient, 
            azureConfig));
  }

  /**
   * Gets a path that can be re-used to parse the path, for example, with {@link #parsePath(String,
   * Function, String, AzureKeyPairConfig)}.
   *
   * <p>Should be the same format as user inputs.
   *
   * @param accountName name of the Azure account that will be accessed.
   * @param container the name of the blob container in the Azure Blob Storage account where the key points to.
   * @param key the path of the object.
   * @return parsable path
   */
  public static String toParsablePath(String accountName, String container, String key) {
    if (key == null) {
      return String.format(
          "https://%s.blob.core.windows.net/%s/", accountName, container);
    }
    return String.format("https://%s.blob.core.windows.net/%s/%s", accountName, container, key);
  }

  private static Pattern resolveMatcher(
      String container,
      String key,
      String pattern,
      BlobServiceClient blobServiceClient){
    return pattern == null && !isDirectory(container, key, blobServiceClient)
        ? null
        : convertGlobToRegex(pattern, key);
  }

}
