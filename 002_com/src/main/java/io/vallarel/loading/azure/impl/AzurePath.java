package io.vallarel.loading.azure.impl;

import com.ixdaro.cloud.azure.storage.entity.impl.AAzureBlobPath;
import com.ixdaro.cloud.azure.storage.entity.impl.AzureBlobPath;
import com.ixdaro.cloud.azure.storage.entity.impl.AzureCloudDirectory;
import com.ixdaro.cloud.azure.storage.entity.impl.AzureEncryptedBlobPath;
import com.ixdaro.cloud.azure.storage.fetch.impl.AzureBlobChannel;
import com.ixdaro.cloud.entity.ICloudEntityPath;
import com.ixdaro.cloud.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.cloud.fetch.impl.CloudFetchingConfig;
import com.azure.core.cryptography.AsyncKeyEncryptionKey;
import com.azure.security.keyvault.keys.cryptography.KeyEncryptionKeyClientBuilder;
import com.azure.security.keyvault.keys.models.JsonWebKey;
import com.azure.security.keyvault.keys.models.KeyOperation;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.azure.storage.blob.specialized.BlobClientBase;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import io.vallarel.loading.azure.AzurePlugin;
import io.vallarel.loading.azure.config.AzureKeyPairConfig;
import io.vallarel.loading.cloud.ACloudPath;
import io.vallarel.util.files.FilesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Representation of an Azure blob or a blob directory as a Path
 *
 *
 */
public class AzurePath extends ACloudPath<BlobClientBase, BlobServiceClient> {

	private static final Logger LOGGER = Logger.getLogger(AzurePath.class.getName());

	private static final String ACCOUNT_CAPTURING_GROUP_NAME = "account";
	protected static final String BLOB_CAPTURING_GROUP_NAME = "blobName";
	protected static final String FILE_CAPTURING_GROUP_NAME = "fileName";

	private static final Pattern AZURE_PATTERN = Pattern.compile("^(?:http|https)://(?<" + ACCOUNT_CAPTURING_GROUP_NAME + ">[^.]+)" + "\\.blob\\.core\\.windows\\.net" + "/(?<"
			+ BLOB_CAPTURING_GROUP_NAME + ">(?:(?!/).)*)(?:/(?<" + FILE_CAPTURING_GROUP_NAME + ">.*$))?");
	private final String accountName;
	private final AzureKeyPairConfig azureConfig;

	/**
	 * Constructs an AzurePath that will represent a filter of the blobs contained in the container listed by
	 * {@link #listFiles()}.
	 *
	 * @param accountName
	 *            The Azure account to access.
	 * @param container
	 *            The name of the container on which the path is defined.
	 * @param key
	 *            The folder/file location in the container on which the path is defined.
	 * @param globPattern
	 *            An optional glob pattern to apply on the key.
	 * @param client
	 *            The Azure client to use to access the path (params should match Azure client configuration).
	 * @param azureConfig
	 *            The optional Azure configuration. See {@link AzureKeyPairConfig}
	 */
	public AzurePath(String accountName, String container, String key, String globPattern, BlobServiceClient client, AzureKeyPairConfig azureConfig) {
		this(accountName, container, key, globPattern, resolveMatcher(container, key, globPattern, client), client, azureConfig);
	}

	/**
	 * Constructs an AzurePath that will represent a filter of the blobs contained in the container listed by
	 * {@link #listFiles()}.
	 *
	 * @param accountName
	 *            The Azure account to access.
	 * @param container
	 *            The name of the container on which the path is defined.
	 * @param prefixKey
	 *            The folder/file location in the container on which the path is defined.
	 * @param globPattern
	 *            An optional glob pattern to apply on the key.
	 * @param regexPattern
	 *            An optional regex pattern to apply on the key.
	 * @param client
	 *            The Azure client to use to access the path (params should match Azure client configuration).
	 * @param azureConfig
	 *            The optional Azure configuration. See {@link AzureKeyPairConfig}
	 */
	private AzurePath(String accountName,
			String container,
			String prefixKey,
			String globPattern,
			Pattern regexPattern,
			BlobServiceClient client,
			AzureKeyPairConfig azureConfig) {
		super(container, prefixKey, globPattern, regexPattern, client);
		this.accountName = accountName;
		this.azureConfig = azureConfig;
	}

	@Override
	public String getPath() {
		return toParsablePath(accountName, bucket, key);
	}

	/**
	 * Returns an iterator over the {@link BlobItem} blobs contained in the given container and starting with the given
	 * prefix.
	 *
	 * @param key
	 *            prefix key
	 * @param client
	 *            Azure client to access the blobs
	 * @param container
	 *            container of the blobs
	 * @param recursive
	 *            {@code true} to list all the blobs contains in the container and under the folder target by the prefix
	 * @return an {@link Iterable} containing the found blobs
	 */
	private static Iterable<BlobItem> getBlobIterable(String key, BlobServiceClient client, String container, boolean recursive) {
		if (recursive) {
			return client.getBlobContainerClient(container).listBlobs(new ListBlobsOptions().setPrefix(key), null);
		}
		return client.getBlobContainerClient(container).listBlobsByHierarchy(key);
	}

	/**
	 * Lists all the blobs in this AzurePath container corresponding to the prefix key .
	 *
	 * @param recursive
	 *            {@code true} to retrieve all the blobs recursively under the current path, {@code false} to get
	 *            only the files under the prefix.
	 * @return a list of {@link AzurePath} representing the found blobs.
	 */
	private List<AzurePath> listBlobsAsAzurePaths(boolean recursive) {
		List<AzurePath> blobs = new ArrayList<>();
		final Iterable<BlobItem> blobIterable = getBlobIterable(key, client, bucket, recursive);
		blobIterable.forEach((BlobItem b) -> {
			if (Boolean.TRUE.equals(b.isPrefix()) || regexPattern == null || regexPattern.matcher(b.getName()).matches()) { //cf doc listBlobsByHierarchy: if prefix -> prefix
				blobs.add(new AzurePath(accountName, bucket, b.getName(), globPattern, regexPattern, client, azureConfig));
			}
		});
		return blobs;
	}

	@Override
	public List<? extends AzurePath> listFiles() {
		return listBlobsAsAzurePaths(false);
	}

	@Override
	public AzurePath filter(String pattern) {
		return new AzurePath(accountName, bucket, key, pattern, client, azureConfig);
	}

	@Override
	public List<? extends AzurePath> listFilesRecursively() {
		return listBlobsAsAzurePaths(true);
	}

	@Override
	public InputStream open() throws IOException {
		// ensure that the InputStream throws early exception
		return FilesUtil.getInputStream(getAzureBlobPath().getUnderlying().openInputStream(), getPath());
	}

	private AAzureBlobPath<BlobClientBase> getAzureBlobPath() {
		if (azureConfig == null) {
			return new AzureBlobPath(client, bucket, key);
		}
		JsonWebKey jsonKey = JsonWebKey.fromRsa(
				new KeyPair(azureConfig.deserializedPublicKey, azureConfig.deserializedPrivateKey), List.of(KeyOperation.UNWRAP_KEY)).setId(azureConfig.keyId);

		final AsyncKeyEncryptionKey keyEncryptionKey = new KeyEncryptionKeyClientBuilder().buildAsyncKeyEncryptionKey(jsonKey).block();
		return new AzureEncryptedBlobPath(client, bucket, key, "RSA-OEP", keyEncryptionKey, null);
	}

	private static boolean isDirectory(String bucketName, String keyName, BlobServiceClient client) {
		final Iterable<BlobItem> name = getBlobIterable(keyName, client, bucketName, true);
		if (Iterables.any(name, b -> b.getName().equals(keyName))) {
			final String dirPrefix = keyName.endsWith("/") ? keyName : keyName + "/";
			return Iterables.any(name, b -> !b.getName().equals(keyName) && b.getName().startsWith(dirPrefix));
		}
		return !Iterables.isEmpty(name);
	}

	/**
	 * Logic to fill the {@link AzurePath#isDirectory} attribute.
	 *
	 * @return {@code true} if the object is a directory otherwise {@code false}.
	 */
	@Override
	public boolean isDirectory() {
		return isDirectory(bucket, key, client);
	}

	/**
	 * Logic to fill the {@link AzurePath#isEmpty} attribute.
	 *
	 * @return {@code true} if the directory is empty otherwise {@code false}.
	 */
	@Override
	public boolean isEmpty() {
		return Iterators.size(getBlobIterable(key, client, bucket, true).iterator()) == 0;
	}

	/**
	 * Check if the corresponding path exists or not.
	 *
	 * @return {@code true} if the path exists
	 */
	public boolean exist() {
		return ((key == null || key.isEmpty()) && this.client.getBlobContainerClient(bucket).exists())
				|| this.client.getBlobContainerClient(bucket).getBlobClient(key).exists()
				|| isDirectory();
	}

	@Override
	public ICloudEntityPath<BlobClientBase> toEntityPath() {
		return getAzureBlobPath();
	}

	@Override
	public AzureCloudDirectory toCloudDirectory() {
		return new AzureCloudDirectory(client, bucket, key);
	}

	@Override
	public AConcurrentlyFetchingChannel<BlobClientBase> toFetchingChannel(CloudFetchingConfig cloudConfig) {
		return new AzureBlobChannel(toEntityPath(), cloudConfig);
	}

	@Override
	public String getPluginKey() {
		return AzurePlugin.KEY;
	}

	/**
	 * Parses a full Azure path and constructs the associated AzurePath instance if valid.
	 *
	 * @param path
	 *            The full Azure path to parse.
	 * @param azureConfig
	 *            The optional key pair configuration used to read client-side encrypted blobs.
	 * @param cloudBlobClientSupplier
	 *            Supplier of AzureClient based on an account name. If it returns null, an anonymous client is
	 *            created.
	 * @param pattern
	 *            The optional pattern to filter the Azure path listing.
	 * @return {@link Optional#empty()} if the path is not a valid path according to {@link AzurePath#AZURE_PATTERN}.
	 */
	public static Optional<AzurePath> parsePath(final String path, final Function<String, BlobServiceClient> cloudBlobClientSupplier, final String pattern,
			AzureKeyPairConfig azureConfig) {
		final Matcher azureMatcher = AZURE_PATTERN.matcher(path);

		if (!azureMatcher.matches()) {
			return Optional.empty();
		}

		BlobServiceClient cloudBlobClient = cloudBlobClientSupplier.apply(azureMatcher.group(ACCOUNT_CAPTURING_GROUP_NAME));
		if (cloudBlobClient == null) {
			cloudBlobClient = new BlobServiceClientBuilder().endpoint(path.substring(0, path.indexOf("core.windows.net") + "core.windows.net".length())).buildClient();
			LOGGER.info("Anonymous BlobServiceClient created.");

		}

		String fileGroup = azureMatcher.group(FILE_CAPTURING_GROUP_NAME);
		return Optional.of(new AzurePath(azureMatcher.group(ACCOUNT_CAPTURING_GROUP_NAME),
				azureMatcher.group(BLOB_CAPTURING_GROUP_NAME),
				fileGroup == null ? "" : fileGroup,
				pattern,
				cloudBlobClient,
				azureConfig));
	}

	/**
	 * Returns Azure path from components.
	 *
	 * @param accountName
	 *            account name
	 * @param container
	 *            container of the blobs
	 * @param key
	 *            key of the blob
	 * @return the full path of the given resource
	 */
	public static String toParsablePath(String accountName, String container, String key) {
		if (key == null) {
			return String.format("https://%s.blob.core.windows.net/%s/", accountName, container);
		} else {
			return String.format("https://%s.blob.core.windows.net/%s/%s", accountName, container, key);
		}
	}

	/**
	 * Takes 2 possible globbish pattern (the one provided by the client
	 * and the one if the underlying {@link AzurePath} ({@link AzurePath#key}) is a directory path)
	 * and resolve it as a {@link Pattern}.
	 *
	 * @return null if no pattern is given and the key is not a directory, otherwise a {@link Pattern} representing
	 *         the globbish pattern (from the param or from the key otherwise).
	 */
	private static Pattern resolveMatcher(String container, String keyName, String globPattern, BlobServiceClient client) {
		return (globPattern == null && !isDirectory(container, keyName, client)) ? null : convertGlobToRegex(globPattern, keyName);
	}

}
