/*
 * Downloads an S3 object in byte ranges for the concurrent fetching channel. The base class asks
 * createTask for a task per offset and length, and each task opens a ranged stream on the
 * channel's path and copies it straight into the destination buffer's backing array, starting at
 * the buffer's current position. The path must be an IS3EntityPath and the buffer must expose an
 * array.
 */
package com.ixdaro.cloud.aws.internal;

import com.ixdaro.cloud.aws.api.s3.entity.IS3EntityPath;
import com.ixdaro.cloud.aws.api.s3.entity.S3Entity;
import com.ixdaro.cloud.aws.api.s3.entity.S3EntityWithRange;
import com.ixdaro.cloud.common.api.CloudFetchingConfig;
import com.ixdaro.cloud.common.api.entity.ICloudEntityPath;
import com.ixdaro.cloud.common.internal.fetch.impl.AConcurrentlyFetchingChannel;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

/**
 * Channel fetching an S3 entity concurrently, downloading each range with an {@link AwsDownloadTask}
 */
public class S3ObjectChannel extends AConcurrentlyFetchingChannel<S3Entity> {

  public S3ObjectChannel(
    final ICloudEntityPath<S3Entity> path,
    CloudFetchingConfig config,
    ExecutorService executorService) {
    super(path, config, executorService);
  }

  @Override
  protected AwsDownloadTask createTask(final long offset, final int length) {
    return new AwsDownloadTask(offset, length);
  }

  protected class AwsDownloadTask extends ADownloadTask {

    private static final int END_OF_STREAM = -1;

    public AwsDownloadTask(final long offset, final int length) {
      super(offset, length);
    }

    public void download(final ByteBuffer dst) {
      // Get file input stream.
      IS3EntityPath s3Path = (IS3EntityPath) S3ObjectChannel.this.path;
      // The entity is limited to this task's range, so its stream yields at most length bytes.
      S3EntityWithRange entity = s3Path.toEntityWithRange(this.offset, this.length);
      try (InputStream stream = entity.getInputStream()) {
        byte[] buffer = dst.array();
        final int capacity = dst.capacity();
        final int oldPos = dst.position();
        int pos = oldPos; // not a shared state
        // Rejects ranges that cannot fit before any byte is copied, e.g. position 900, length 200,
        // capacity 1000.
        if(pos+this.length > capacity) {
          throw new IllegalStateException("" + pos + " " + this.length + " " + capacity);
        }
        int lengthToRead;
        int read = 0;
        // Each read is capped by the remaining capacity, and the ranged stream's end stops the
        // loop. With position 100 and length 50, pos reaches 150 and the next read returns -1.
        while((lengthToRead = capacity - pos) > 0 &&
          (read = stream.read(buffer, pos, lengthToRead)) != END_OF_STREAM) {

          pos += read;
        }
        // move forward in the output stream
        dst.position(pos);
        // check that we read the whole range
        if(this.length != pos - oldPos) {
          // A short stream is an error; the message shows the last read result, -1 once the stream
          // ended.
          throw new IllegalStateException("Issue while downloading "
            + S3ObjectChannel.this.label
            + ": read= " + read
            + " , expected= " + this.length);
        }

      } catch (final Exception t) {
        // Every failure, including the checks above and closing the stream, is rethrown with the
        // range that failed.
        throw new IxdaRoRuntimeException(
          "offset=" + this.offset +
          " length=" + this.length,
          t
        );
      }
    }
  }

}
