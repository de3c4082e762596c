package com.ixdaro.vallarel.loading.s3.private_.impl;

import com.ixdaro.vallarel.application.internal.loading.cloud.ACloudPath;
import com.ixdaro.vallarel.application.private_.util.files.FilesUtil;
import com.ixdaro.vallarel.loading.s3.internal.AwsPlugin;
import com.ixdaro.cloud.aws.api.s3.entity.IS3CloudDirectory;
import com.ixdaro.cloud.aws.api.s3.entity.IS3EntityPath;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3CloudDirectory;
import com.ixdaro.cloud.aws.api.s3.entity.impl.S3EntityPath;
import com.ixdaro.cloud.aws.internal.S3ObjectChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.NoSuchBucketException;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

/** {@link ACloudPath} for S3 entities. */
public class S3Path extends ACloudPath<S3Entity, S3Client> {
  private static final Logger LOGGER = LoggerFactory.getLogger(S3Path.class);

  /** Pattern to match an S3 path, with optional credentials and optional key. */
  public static final Pattern PATH_PATTERN =
      Pattern.compile("s3://(?:(?<accessKey>[^:]+):(?<secretKey>[^@]+)@)?(?<bucket>[^/]+)(?:.*)");

  private static final Pattern PATH_WITH_KEY_PATTERN =
      Pattern.compile("s3://(?:(?<accessKey>[^:]+):(?<secretKey>[^@]+)@)?(?<bucket>[^/]+)/(?<path>.+)");

  /**
   * Constructor.
   *
   * @param bucket S3 bucket name
   * @param key S3 object key
   * @param globPattern glob pattern
   * @param s3Client S3 client
   */
  public S3Path(
      final String bucket, final String key, String globPattern, final S3Client s3Client) {
    // Resolving the regex may issue a list request, because the glob applies only when the key is
    // a directory.
    this(bucket, key, globPattern, resolveMatcher(bucket, key, globPattern, s3Client), s3Client);
  }

  /**
   * Used for children so they reuse the parent's already resolved regex without another S3 call.
   */
  private S3Path(
      final String bucket,
      final String key,
      String globPattern,
      Pattern regexPattern,
      final S3Client s3Client) {
    super(bucket, key, globPattern, regexPattern, s3Client);
  }

  @Override
  public String getPluginKey() {
    return AwsPlugin.PLUGIN_KEY;
  }

  @Override
  public String getPath() {
    return toParsablePath(bucket, key);
  }

  private GetObjectRequest createGetObjectRequest() {
    return GetObjectRequest.builder().bucket(bucket).key(key).build();
  }

  @Override
  public InputStream open() throws IOException {
    try {
      final ResponseInputStream<GetObjectResponse> response =
          client.getObject(createGetObjectRequest(), ResponseTransformer.toInputStream());
      return FilesUtil.getInputStream(response, getPath());
    } catch (final Exception e) {
      // Logs which path failed, then rethrows the same exception unchanged.
      LOGGER.warn("Failed to read file {} in S3", getPath());
      throw e;
    }
  }

  /**
   * S3A file path will always refer to a file (as directories are not handled as real entities in
   * S3).
   *
   * @return the last part of the S3 entity path
   */
  @Override
  public String getFileName() {
    // Key "q1/data.csv" gives "data.csv", and key "data.csv" has no slash so it is returned whole.
    // Key "q1/" ends with its only slash, so it is also returned whole rather than as an empty
    // name.
    final int start = key.lastIndexOf('/');
    return (start < 0 || start == (key.length() - 1)) ? key : key.substring(start + 1);
  }

  @Override
  public S3Path filter(String pattern) {
    // Uses the public constructor, so the new glob is resolved against this key, which may list
    // S3.
    return new S3Path(bucket, key, pattern, client);
  }

  private boolean walkFiles(Predicate<S3Object> consumer) {
    // The paginator walks every page under a raw string prefix, so key "q1" covers "q1/a.csv" and
    // also "q10.csv".
    var request = ListObjectsV2Request.builder().bucket(bucket).prefix(key).build();
    final ListObjectsV2Iterable listing = client.listObjectsV2Paginator(request);

    for (var summary : listing.contents()) {
      // Keys ending in a slash are folder markers and are skipped. When a regex is set, it must
      // match the whole key.
      if (!summary.key().endsWith("/")) {
        if (regexPattern == null || regexPattern.asMatchPredicate().test(summary.key())) {
          // A false answer from the callback stops the walk early and makes walkFiles return
          // false.
          if (!consumer.test(summary)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  @Override
  public boolean isEmpty() {
    // The callback rejects the first matching file, so walkFiles returns false as soon as one
    // exists and true only when nothing matches.
    return walkFiles(object -> false);
  }

  @Override
  public List<? extends S3Path> listFilesRecursively() {
    List<S3Path> files = new ArrayList<>();
    walkFiles(
        s -> {
          // Children keep this path's glob and regex through the private constructor.
          files.add(new S3Path(bucket, s.key(), globPattern, regexPattern, client));
          return true;
        });
    return files;
  }

  @Override
  public List<? extends S3Path> listFiles() {
    List<S3Path> files = new ArrayList<>();
    // With delimiter "/", S3 groups deeper keys into common prefixes. For key "q1/", objects
    // "q1/a.csv" and "q1/sub/b.csv" give the file a.csv plus the directory prefix "q1/sub/".
    var request = ListObjectsV2Request.builder().bucket(bucket).prefix(getKey()).delimiter("/").build();
    final ListObjectsV2Iterable listing = client.listObjectsV2Paginator(request);
    // Directory prefixes are added first and are not filtered by the regex; only plain objects
    // are.
    listing.commonPrefixes().stream()
        .map(
            key ->
                new S3Path(bucket, key.prefix(), globPattern, regexPattern, client))
        .forEach(files::add);
    listing.contents().stream()
        .filter(s -> !s.key().endsWith("/"))
        .filter(s -> regexPattern == null || regexPattern.asMatchPredicate().test(s.key()))
        .map(s -> new S3Path(bucket, s.key(), globPattern, regexPattern, client))
        .forEach(files::add);
    return files;
  }

  @Override
  public boolean isDirectory() {
    return isDirectory(bucket, key, client);
  }

  private static boolean isDirectory(String bucket, String key, S3Client s3Client) {
    // An empty key means the bucket root, which counts as a directory without any request.
    if (key.isEmpty()) {
      return true;
    }
    var listObjectsV2Request =
        ListObjectsV2Request.builder().bucket(bucket).prefix(key.endsWith("/") ? key : key + "/").build();
    return s3Client.listObjectsV2(listObjectsV2Request).contents().stream()
        .anyMatch(s3ObjectSummary -> !s3ObjectSummary.key().equals(key));
  }

  @Override
  public boolean exist() {
    if (key.isEmpty()) {
      // For the bucket root, existence is checked with a head-bucket call. Only
      // NoSuchBucketException means false; other SDK errors propagate.
      HeadBucketRequest headBucketRequest = HeadBucketRequest.builder().bucket(bucket).build();

      try {
        client.headBucket(headBucketRequest);
        return true;
      } catch (NoSuchBucketException e) {
        return false;
      }
    }

    HeadObjectRequest headObjectRequest = HeadObjectRequest.builder().bucket(bucket).key(key).build();

    try {
      client.headObject(headObjectRequest);
      return true;
    } catch (SdkException e) {
      return isDirectory();
    }
  }

  @Override
  public IS3EntityPath toEntityPath() {
    return new S3EntityPath(client, bucket, key);
  }

  @Override
  public IS3CloudDirectory toCloudDirectory() {
    return new S3CloudDirectory(client, bucket, key);
  }

  @Override
  public AConcurrentlyFetchingChannel<S3Entity> toFetchingChannel(CloudFetchingConfig cloudConfig,
																  ExecutorService executorService) {
   // The channel is built on the entity path, so it shares this path's client, bucket and key.
   return new S3ObjectChannel(toEntityPath(), cloudConfig,
                                executorService);
  }

  /**
   * Method to parse an S3 path and transform it into an {@link S3Path} if matching.
   * @param path The path.
   * @param s3Matcher A matcher for the path.
   * @param s3ClientSupplier The s3 client supplier.
   * @return An {@link S3Path}
   */
  public static S3Path parsePath(
      final String path,
      final Matcher s3Matcher,
      final Supplier<S3Client> s3ClientSupplier,
      final String pattern) {
    final Matcher pathMatcher = PATH_WITH_KEY_PATTERN.matcher(path);
    // The bucket is read from the caller's PATH_PATTERN matcher, and the key comes from the second
    // pattern or is empty. The supplier is invoked here, so the client is created at parse time.
    return new S3Path(
        s3Matcher.group("bucket"),
        pathMatcher.matches() ? pathMatcher.group("path"): "",
            pattern,
            s3ClientSupplier.get());
  }

  /**
   * Get a string corresponding to full S3 path under consideration.
   *
   * @param bucket the S3 bucket name
   * @param path the start of S3 entity path
   * @param more the remaining part of the S3 entity path (when the path is split)
   * @return the parsable path
   */
  public static String toParsablePath(final String bucket, final String path, final String... more) {
    return String.format("s3://%s/%s", bucket, FilesUtil.createPath(path, more));
  }

  private static Pattern resolveMatcher(
      String bucket, String key, String pattern, S3Client s3Client) {
    // No glob means no filtering: regexPattern stays null and every non-marker object passes.
    if (pattern == null) {
      return null;
    }
    // A glob on a key that is not a directory is dropped, so a single object is never filtered.
    if (!isDirectory(bucket, key, s3Client)) {
      return null;
    }
    // The regex is built from the glob together with the key and is later matched against whole
    // object keys.
    return ACloudPath.convertGlobToRegex(pattern, key);
  }
}
