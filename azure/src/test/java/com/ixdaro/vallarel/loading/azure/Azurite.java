/*
 * Starts a blob-only Azurite emulator for tests and stops it on close. The constructor reserves a
 * free loopback port, launches the emulator with its combined output in target/azurite.log, and
 * returns only once that port accepts a connection. connectionString then builds the client
 * settings for the running instance.
 */
package com.ixdaro.vallarel.loading.azure;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Azurite, installed by the build in src/test/azurite, started on a free loopback port. */
final class Azurite implements AutoCloseable {

	static final String ACCOUNT = "devstoreaccount1";
	/** The emulator's well-known development key. */
	static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

	private final Process process;
	final int port;

	Azurite() throws IOException, InterruptedException {
		// Port 0 lets the system pick a free port; the socket is closed again so that Azurite can
		// bind the number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		process = new ProcessBuilder("src/test/azurite/node_modules/.bin/azurite-blob",
				"--blobHost", "127.0.0.1", "--blobPort", Integer.toString(port),
				"--inMemoryPersistence", "--skipApiVersionCheck", "--disableTelemetry", "--silent")
				.redirectErrorStream(true)
				.redirectOutput(new File("target/azurite.log"))
				.start();
		// Polls every 100 ms for at most 30 seconds. If the process has already exited, it fails
		// on the next refused connection instead of waiting for the deadline.
		final long end = System.nanoTime() + 30_000_000_000L;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (System.nanoTime() > end || !process.isAlive()) {
					throw new IOException("Azurite did not start, see target/azurite.log", e);
				}
				Thread.sleep(100);
			}
		}
	}

	String connectionString(String account) {
		// The endpoint carries the account as its first path segment after the port.
		return "DefaultEndpointsProtocol=http;AccountName=" + account + ";AccountKey=" + KEY
				+ ";BlobEndpoint=http://127.0.0.1:" + port + "/" + account + ";";
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// Waiting after destroy makes close return only once the process has exited.
		process.waitFor();
	}
}
