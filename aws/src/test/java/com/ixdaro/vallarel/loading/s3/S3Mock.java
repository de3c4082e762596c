/*
 * Starts the S3Mock jar as a child Java process on a free loopback port and waits until that port
 * accepts connections, so tests can use endpoint right away; close stops the process.
 */
package com.ixdaro.vallarel.loading.s3;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** S3Mock, copied by the build into target/s3mock.jar, started on a free loopback port. */
final class S3Mock implements AutoCloseable {

	private final Process process;
	final int port;

	S3Mock() throws IOException, InterruptedException {
		// Opening a ServerSocket on port 0 gets a free port from the system; the socket is closed
		// at once so the child can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// A new store root under target for each run, so no objects are left from earlier runs.
		final Path root = Files.createTempDirectory(Path.of("target"), "s3mock");
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-jar", "target/s3mock.jar", "--server.port=0", "--server.address=127.0.0.1",
				"--com.adobe.testing.s3mock.http-port=" + port, "--com.adobe.testing.s3mock.store.root=" + root)
				.redirectErrorStream(true)
				.redirectOutput(new File("target/s3mock.log"))
				.start();
		// Deadline of 60 seconds, in nanoseconds.
		final long end = System.nanoTime() + 60_000_000_000L;
		while (true) {
			// A successful connection means S3Mock is listening.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				// Gives up when the deadline has passed or the process has exited, pointing at the
				// log that holds its output.
				if (System.nanoTime() > end || !process.isAlive()) {
					throw new IOException("S3Mock did not start, see target/s3mock.log", e);
				}
				Thread.sleep(200);
			}
		}
	}

	String endpoint() {
		return "http://127.0.0.1:" + port;
	}

	@Override
	public void close() throws InterruptedException {
		// waitFor after destroy makes sure the process has ended before close returns.
		process.destroy();
		process.waitFor();
	}
}
