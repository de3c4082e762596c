/*
 * Builds seekable byte channels over S3 objects. Each call hands a new S3ObjectChannel the
 * requested path, plus the fetching config and executor service this factory was constructed with.
 */
package com.ixdaro.cloud.aws.api;

import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.internal.S3ObjectChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;

import java.nio.channels.SeekableByteChannel;
import java.util.concurrent.ExecutorService;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public final class S3ObjectChannelFactory implements ICloudEntityChannelFactory<S3Entity> {
	
	private final CloudFetchingConfig config;
	private final ExecutorService executorService;
	
	@Override
	public SeekableByteChannel createChannel(ICloudEntityPath<S3Entity> path) {
		// A fresh channel is made on every call. Every channel from this factory shares the same
		// config and executor.
		return new S3ObjectChannel(path, this.config, this.executorService);
	}
}
