// Stand-in for the host application's cloud plug-ins (stubs/host, see README).
package com.ixdaro.vallarel.application.internal.loading.cloud;

import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntity;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * A path of a cloud storage, a file or a directory, whose files may be filtered by a glob.
 *
 * @param <E> the type of the storage's entities
 * @param <C> the type of the storage's client
 */
@Getter
public abstract class ACloudPath<E extends ICloudEntity, C> {

	protected final String bucket;
	protected final String key;
	protected final String globPattern;
	/** The full names that the files must match, null for all. */
	protected final Pattern regexPattern;
	protected final C client;

	protected ACloudPath(String bucket, String key, String globPattern, Pattern regexPattern, C client) {
		this.bucket = bucket;
		this.key = key;
		this.globPattern = globPattern;
		this.regexPattern = regexPattern;
		this.client = client;
	}

	/** @return the URL of this path */
	public abstract String getPath();

	public abstract ACloudPath<E, C> filter(String pattern);

	public abstract InputStream open() throws IOException;

	public abstract boolean isDirectory();

	public abstract boolean isEmpty();

	public abstract boolean exist();

	public abstract ICloudEntityPath<E> toEntityPath();

	public abstract ICloudDirectory<E> toCloudDirectory();

	public abstract AConcurrentlyFetchingChannel<E> toFetchingChannel(CloudFetchingConfig cloudConfig, ExecutorService executorService);

	public abstract String getPluginKey();

	public abstract List<? extends ACloudPath<E, C>> listFiles();

	public abstract List<? extends ACloudPath<E, C>> listFilesRecursively();

	/** @return the last part of the key */
	public String getFileName() {
		final String[] parts = key.split("/");
		return parts.length == 0 ? key : parts[parts.length - 1];
	}

	/**
	 * @param glob a glob of file names ({@code *}, {@code **}, {@code ?}, {@code {a,b}}), or null for all
	 * @param key the key of the directory
	 * @return the regex of the full names of the files of the directory that the glob matches
	 */
	public static Pattern convertGlobToRegex(String glob, String key) {
		final String prefix = key == null || key.isEmpty() || key.endsWith("/") ? (key == null ? "" : key) : key + "/";
		if (glob == null) {
			return Pattern.compile(Pattern.quote(prefix) + ".*");
		}
		final StringBuilder regex = new StringBuilder(Pattern.quote(prefix));
		for (int i = 0; i < glob.length(); i++) {
			final char c = glob.charAt(i);
			switch (c) {
				case '*' -> {
					if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
						regex.append(".*");
						i++;
					} else {
						regex.append("[^/]*");
					}
				}
				case '?' -> regex.append("[^/]");
				case '{' -> regex.append("(?:");
				case '}' -> regex.append(')');
				case ',' -> regex.append('|');
				default -> regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString());
	}
}
