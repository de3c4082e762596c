/*
 * Creates a readable, seekable channel for an Azure entity path: each createChannel call wraps the
 * path in a new AzureBlobChannel, passing this factory's fetching configuration and executor
 * service.
 */
package com.ixdaro.cloud.azure.api;

import com.ixdaro.cloud.azure.api.storage.entity.IAzureEntity;
import com.ixdaro.cloud.azure.internal.AzureBlobChannel;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityChannelFactory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;

import java.nio.channels.SeekableByteChannel;
import java.util.concurrent.ExecutorService;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public final class AzureBlobChannelFactory implements ICloudEntityChannelFactory<IAzureEntity> {

	private final CloudFetchingConfig config;
	private final ExecutorService executorService;

	@Override
	public SeekableByteChannel createChannel(ICloudEntityPath<IAzureEntity> path) {
		// A fresh channel is built on every call, while the config and executor instances are
		// shared by all channels from this factory.
		return new AzureBlobChannel(path, this.config, this.executorService);
	}
}
