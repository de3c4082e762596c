package com.ixdaro.cloud.aws.api.s3.entity;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Map;

public class UserDefinedMetadataHeaderUtils {

    private static final String METADATA_PREFIX = "x-amz-meta-";

    public static final String UNENCRYPTED_CONTENT_LENGTH_HEADER = "unencrypted-content-length";

    public static final String UNENCRYPTED_CONTENT_LENGTH_METADATA_HEADER = METADATA_PREFIX + UNENCRYPTED_CONTENT_LENGTH_HEADER;

    private UserDefinedMetadataHeaderUtils() {
    }

    /**
     * Returns the {@code header} value among the given {@code metadata}.
     * Note that the user-defined metadata header are stored by the AWS SDK without their
     * {@code x-amz-meta-} prefix.
     *
     * @param metadata the metadata from which user-defined headers are stored
     * @param header   the header for which the value is requested
     * @return the value for the {@code header} provided, null if not found
     * @throws IxdaRoRuntimeException if the given header starts with {@link #METADATA_PREFIX}
     */
    public static String readMetadata(final Map<String, String> metadata, final String header) {
        if (header.startsWith(METADATA_PREFIX)) {
            throw new IxdaRoRuntimeException("The header must not start with '" + METADATA_PREFIX + "' as it is automatically trimmed by the AWS SDK");
        }
        return metadata.get(header);
    }
}
