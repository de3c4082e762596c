package com.ixdaro.cloud.azure.api.storage.entity;

import com.ixdaro.cloud.common.api.entity.ICloudDirectory;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;

/** Interface defining what an Azure directory must provide. */
public interface IAzureCloudDirectory extends ICloudDirectory<IAzureEntity> {

  /** {@inheritDoc} */
  @Override
  ICloudEntityPath<IAzureEntity> getEntity(String name);

  /** {@inheritDoc} */
  @Override
  IAzureCloudDirectory getSubDirectory(String name);

  /**
   * Builds a path to an "append" type blob.
   *
   * @param name The name of the blob
   * @return The path to the blob
   */
  ICloudEntityPath<IAzureEntity> getAppendBlob(String name);

  /**
   * Builds a path to a "block" type blob.
   *
   * @param name The name of the blob
   * @return The path to the blob
   */
  ICloudEntityPath<IAzureEntity> getBlockBlob(String name);

  /**
   * Builds a path to a "page" type blob.
   *
   * @param name The name of the blob
   * @return The path to the blob
   */
  ICloudEntityPath<IAzureEntity> getPageBlob(String name);
}
