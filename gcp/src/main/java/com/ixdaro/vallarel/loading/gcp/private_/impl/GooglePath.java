package com.ixdaro.vallarel.loading.gcp.private_.impl;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.cloud.google.api.storage.GoogleEntity;
import com.ixdaro.cloud.google.api.storage.impl.GoogleCloudDirectory;
import com.ixdaro.cloud.google.api.storage.impl.GoogleEntityPath;
import com.ixdaro.cloud.google.internal.GoogleBlobChannel;
import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.Storage.BlobListOption;
import com.google.common.collect.Iterables;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.private_.util.files.FilesUtil;
import com.ixdaro.vallarel.loading.gcp.internal.GcpPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GooglePath extends ACloudPath<GoogleEntity, Storage>
{
    /** A Google path to dynamically import a file or a cloud directory starts with this string. */
    private static final String GOOGLE_PREFIX = "gs://";

    /** The name of the bucket capturing group in a given path. */
    protected static final String BUCKET_CAPTURING_GROUP_NAME = "bucketName";
    /** The name of the file capturing group in a given path. */
    protected static final String FILE_CAPTURING_GROUP_NAME = "fileName";

    private static final Pattern GOOGLE_PATTERN = Pattern.compile(
            "^" + GOOGLE_PREFIX + "(?<" + BUCKET_CAPTURING_GROUP_NAME + ">(?:(?!/).)*)(?:/(?<" + FILE_CAPTURING_GROUP_NAME + ">.*$))?");
    protected static final String PATH_MODEL = GOOGLE_PREFIX + "%s/%s";

    public GooglePath(String bucket, String key, String globPattern, Storage googleStorageClient)
    {
        // Building the regex calls isDirectory, which lists the bucket, so this constructor makes
        // remote calls.
        super(bucket, key, globPattern, resolveMatcher(bucket, key, globPattern, googleStorageClient), googleStorageClient);
    }

    /**
     * Reuses an already resolved regex so child paths skip the listing that resolveMatcher would
     * do.
     */
    private GooglePath(String bucket, String key, String globPattern, Pattern regexPattern, Storage googleStorageClient)
    {
        super(bucket, key, globPattern, regexPattern, googleStorageClient);
    }

    @Override
    public ICloudEntityPath<GoogleEntity> toEntityPath() {
        return new GoogleEntityPath(client, bucket, key);
    }

	@Override
	public ICloudDirectory<GoogleEntity> toCloudDirectory() {
		return new GoogleCloudDirectory(client, bucket, key);
	}

    @Override
    public String getPath()
    {
        return GooglePath.toParsablePath(bucket, key);
    }

    /**
     * List the immediate children files of the path.
     * <blockquote><pre>
     * Example:
     * files: /GooglePath/1.csv, /GooglePath/2.csv, /GooglePath/3.csv, /GooglePath/dir2/4.csv
     * path: /GooglePath/
     * children: /GooglePath/1.csv, /GooglePath/2.csv, /GooglePath/3.csv
     * </pre></blockquote>
     */
    @Override public List<? extends GooglePath> listFiles() {
        // With currentDirectory, nested folders come back as single entries ending in "/" and not
        // as their contents.
        final Page<Blob> blobs = this.client.get(this.bucket).list(
	            BlobListOption.prefix(key),
	            BlobListOption.currentDirectory());

        final List<GooglePath> paths = new ArrayList<GooglePath>();

        for (Blob blob : blobs.iterateAll()) {
            // The listing with this prefix can include the key itself, which is not a child.
            if (!blob.getName().equals(key)) {
                // Folder entries are always kept; the glob regex filters files only.
                if (blob.getName().endsWith("/")) {
                    paths.add(new GooglePath(this.bucket, blob.getName(), this.globPattern, this.regexPattern, this.client));
                } else {
                    if (regexPattern == null || regexPattern.matcher(blob.getName()).matches()) {
                        paths.add(new GooglePath(this.bucket, blob.getName(), this.globPattern, this.regexPattern, this.client));
                    }
                }
            }
        }

        return paths;
    }

    @Override public GooglePath filter(String pattern) {
        // Goes through the public constructor so the regex is resolved again for the new pattern.
        return new GooglePath(this.bucket, this.key, pattern, this.client);
    }

    /**
     * List recursively the filtered children files of the path.
     */
    @Override public List<? extends GooglePath> listFilesRecursively() {
        // Without currentDirectory the listing is flat, so every object under the prefix is
        // visited at any depth.
        final Page<Blob> blobs = this.client.get(this.bucket).list(BlobListOption.prefix(key));

        final List<GooglePath> paths = new ArrayList<GooglePath>();

        for (Blob blob : blobs.iterateAll()) {

            // Entries ending in "/" are folder markers, not files, and are skipped.
            if (!blob.getName().endsWith("/") && (regexPattern == null || regexPattern.matcher(blob.getName()).matches())) {
                paths.add(new GooglePath(this.bucket, blob.getName(), this.globPattern, this.regexPattern, this.client));
            }
        }

        return paths;
    }

    @Override
    public InputStream open() throws IOException {
        try {
            return FilesUtil.getInputStream(Channels.newInputStream(client.reader(bucket, key)), getPath());
        } catch (Exception e) {
            // Any failure, runtime ones included, comes out as an IOException.
            throw new IOException(e);
        }
    }

    /**
     * Check if the Google key is a directory or not.
     * @param googleStorageClient The google client to use
     * @return A flag indicating whether the path is a directory or not.
     */
    private static boolean isDirectory(String container, String key, Storage googleStorageClient)
    {
        // Only blobs below key + "/" are listed, so a sibling that merely starts with the key's name
        // does not make a file a directory.
        final String prefix = key.isEmpty() || key.endsWith("/") ? key : key + "/";
        final Iterable<Blob> blobs = googleStorageClient.get(container).list(BlobListOption.prefix(prefix)).iterateAll();

        // Iterables.size walks the whole iterable, so a large prefix means a full listing here,
        // and again for the second size call.
        if (Iterables.size(blobs) > 1)
        {
            // A directory contain at least one element
            return true;
        }
        else if (Iterables.size(blobs) == 1)
        {
            // The name of the object differs from its directory one if it is not a directory.
            return !blobs.iterator().next().getName().equals(key);
        }
        // No directory nor object exists with this key.
        return false;
    }

    @Override
	public boolean isDirectory() {
		return isDirectory(bucket, key, client);
	}

    @Override
    public boolean isEmpty()
    {
        final Iterable<Blob> blobs = this.client
		        .get(this.bucket).list(
				        BlobListOption.prefix(key),
				        BlobListOption.currentDirectory())
		        .iterateAll();
        // More than one immediate entry means the directory has content.
        if(Iterables.size(blobs) > 1){
        	return false;
        }
        else if(Iterables.size(blobs) == 1){
        	// A single entry equal to the key is only the directory marker, so the directory
        	// counts as empty.
        	return blobs.iterator().next().getName().equals(key);
        }
        else {
            return true;
        }
    }

    @Override
    public boolean exist()
    {
        // An empty key points at the bucket itself.
        final Bucket googleBucket = this.client.get(this.bucket);
        if (this.key.isEmpty())
        {
            return googleBucket != null && googleBucket.exists();
        }

        if (googleBucket == null)
        {
            return false;
        }
        final Blob blob = googleBucket.get(this.key);
        return blob != null && blob.exists();
    }

    @Override
    public AConcurrentlyFetchingChannel<GoogleEntity> toFetchingChannel(final CloudFetchingConfig cloudConfig, final ExecutorService executorService) {
        return new GoogleBlobChannel(toEntityPath(), cloudConfig, executorService);
    }

    @Override
    public String getPluginKey()
    {
        return GcpPlugin.PLUGIN_KEY;
    }

    /**
     * Creates a google path from the given path string. To use when the path is a google path.
     *
     * @param path             the path
     * @param storageSupplier  the google storage client supplier
     * @param pattern          the pattern indicating which files to consider if the path is a google directory
     * @return a GooglePath equivalent to the given Google path if relevant
     */
    public static Optional<GooglePath> parsePath(final String path, final Supplier<Storage> storageSupplier, final String pattern)
    {
        final Matcher googleMatcher = GOOGLE_PATTERN.matcher(path);
        if (googleMatcher.matches())
        {
            final String fileGroup = googleMatcher.group(FILE_CAPTURING_GROUP_NAME);
            return Optional.of(
                new GooglePath(
                    googleMatcher.group(BUCKET_CAPTURING_GROUP_NAME),
                    fileGroup == null
                            ? ""
                            : fileGroup,
                    pattern,
                    storageSupplier.get()));
        }
        else
        {
            return Optional.empty();
        }
    }

    private static Pattern resolveMatcher(String container, String key, String globPattern,
            Storage googleStorageClient) {
        // A regex is built only for directories with a glob; a file or missing pattern gives null,
        // which later means that nothing is filtered.
        if (key == null || globPattern == null || !isDirectory(container, key, googleStorageClient)) {
            return null;
        }
        return convertGlobToRegex(globPattern, key);
    }

    /**
     * Generate the a String path that could be parsed into a GooglePath.
     * @param bucket The Google bucket
     * @param path The path to look for.
     * @param more Other parts of the path.
     * @return The corresponding Google path.
     */
    public static String toParsablePath(String bucket, String path, final String... more)
    {
        return String.format(
                GooglePath.PATH_MODEL,
                bucket,
                FilesUtil.createPath(path, more));
    }
}
