// Stand-in for AWS KMS: the calls that the S3 encryption client makes for a KMS key (stubs/, see README).
package standin.kms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * A small KMS: each key id names an AES-256 key that it makes on first use and keeps in memory.
 * GenerateDataKey makes a random data key and returns it in clear and wrapped (AES-GCM with the
 * key, the encryption context as additional data); Decrypt and Encrypt do the same with given
 * bytes. A ciphertext holds the key id, so that Decrypt finds the key.
 */
public final class KmsServer implements AutoCloseable {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final SecureRandom RANDOM = new SecureRandom();

	private final HttpServer server;
	private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

	public KmsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Starts the server: {@code KmsServer [port]}. */
	public static void main(String[] args) throws Exception {
		final KmsServer server = new KmsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("KMS stand-in on http://127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonNode response;
		try {
			// Requests are never checked for a SigV4 signature or credentials here, unlike AWS
			// KMS, which rejects unsigned requests.
			final String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
			final JsonNode request = JSON.readTree(exchange.getRequestBody());
			final String operation = target == null ? "" : target.substring(target.indexOf('.') + 1);
			response = switch (operation) {
				case "GenerateDataKey" -> generateDataKey(request);
				case "Encrypt" -> encrypt(request);
				case "Decrypt" -> decrypt(request);
				default -> throw new IllegalArgumentException("Unsupported operation " + target);
			};
		} catch (GeneralSecurityException e) {
			status = 400;
			response = error("InvalidCiphertextException", "The ciphertext cannot be decrypted: " + e);
		} catch (RuntimeException e) {
			status = 400;
			response = error("ValidationException", e.getMessage());
		}
		final byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/x-amz-json-1.1");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static JsonNode error(String type, String message) {
		return JSON.createObjectNode().put("__type", type).put("message", message);
	}

	private JsonNode generateDataKey(JsonNode request) throws GeneralSecurityException {
		// NumberOfBytes is not range-checked and may be given together with KeySpec, unlike AWS
		// KMS, which accepts only 1 to 1024 bytes and only one of the two fields.
		final int length = request.has("NumberOfBytes") ? request.get("NumberOfBytes").asInt()
				: "AES_128".equals(request.path("KeySpec").asText()) ? 16 : 32;
		final byte[] dataKey = new byte[length];
		RANDOM.nextBytes(dataKey);
		final String keyId = request.get("KeyId").asText();
		// The KeyId is echoed as it was sent, whereas AWS KMS returns the key ARN.
		return JSON.createObjectNode()
				.put("KeyId", keyId)
				.put("Plaintext", Base64.getEncoder().encodeToString(dataKey))
				.put("CiphertextBlob", Base64.getEncoder().encodeToString(wrap(keyId, dataKey, request.get("EncryptionContext"))));
	}

	private JsonNode encrypt(JsonNode request) throws GeneralSecurityException {
		final String keyId = request.get("KeyId").asText();
		// Plaintext of any size is accepted, unlike AWS KMS Encrypt, which limits it to 4096
		// bytes.
		final byte[] plaintext = Base64.getDecoder().decode(request.get("Plaintext").asText());
		return JSON.createObjectNode()
				.put("KeyId", keyId)
				.put("CiphertextBlob", Base64.getEncoder().encodeToString(wrap(keyId, plaintext, request.get("EncryptionContext"))));
	}

	private JsonNode decrypt(JsonNode request) throws GeneralSecurityException {
		final ByteBuffer blob = ByteBuffer.wrap(Base64.getDecoder().decode(request.get("CiphertextBlob").asText()));
		final byte[] keyIdBytes = new byte[blob.getShort()];
		blob.get(keyIdBytes);
		final String keyId = new String(keyIdBytes, StandardCharsets.UTF_8);
		if (request.hasNonNull("KeyId") && !request.get("KeyId").asText().equals(keyId)) {
			throw new GeneralSecurityException("The ciphertext was made with another key than " + request.get("KeyId").asText());
		}
		final SecretKey key = keys.get(keyId);
		if (key == null) {
			throw new GeneralSecurityException("Unknown key " + keyId);
		}
		final byte[] iv = new byte[12];
		blob.get(iv);
		final byte[] sealed = new byte[blob.remaining()];
		blob.get(sealed);
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
		cipher.updateAAD(context(request.get("EncryptionContext")));
		final ObjectNode response = JSON.createObjectNode();
		return response.put("KeyId", keyId)
				.put("Plaintext", Base64.getEncoder().encodeToString(cipher.doFinal(sealed)))
				.put("EncryptionAlgorithm", "SYMMETRIC_DEFAULT");
	}

	/** @return key id length, key id, IV, AES-GCM of the bytes */
	private byte[] wrap(String keyId, byte[] plaintext, JsonNode encryptionContext) throws GeneralSecurityException {
		// Any key id gets a new key, whereas AWS KMS answers NotFoundException for a key that does
		// not exist.
		final SecretKey key = keys.computeIfAbsent(keyId, id -> {
			try {
				final KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				return generator.generateKey();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		});
		final byte[] iv = new byte[12];
		RANDOM.nextBytes(iv);
		final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		cipher.updateAAD(context(encryptionContext));
		final byte[] sealed = cipher.doFinal(plaintext);
		final byte[] id = keyId.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(2 + id.length + iv.length + sealed.length)
				.putShort((short) id.length).put(id).put(iv).put(sealed).array();
	}

	/** The encryption context as sorted key=value pairs. */
	private static byte[] context(JsonNode encryptionContext) {
		final Map<String, String> sorted = new TreeMap<>();
		if (encryptionContext != null) {
			encryptionContext.fields().forEachRemaining(e -> sorted.put(e.getKey(), e.getValue().asText()));
		}
		return sorted.toString().getBytes(StandardCharsets.UTF_8);
	}
}
