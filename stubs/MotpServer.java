/*
 * Stand-in OTP server: not the real one, a small working replacement for the app's tests and tries.
 * HTTPS on 127.0.0.1 with a self-signed key that keytool makes at start; every request is a
 * form-encoded POST and every reply one JSON object with string values.
 *
 *   java stubs/MotpServer.java PORT CODE:offline CODE:online ...
 *
 * Each CODE is a one-time provisioning code; its QR text (printed at start) is the registration URL.
 *   /register  provision, uuid (and os, osVersion, model, appVersion): binds the code to the device
 *   /snms.do   cmd=requestOTP, provision, expiredTime (and uuid): the online code of that window
 *   /time      the server's clock, epoch seconds
 * Before the QR texts it prints "trust PATH": the PKCS12 key store (password motp-stub) whose
 * certificate, made for 127.0.0.1, a client trusts to reach this server.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MotpServer {
	static final String EXPIRE_TIME = "60";

	static class Registration {
		final String kind;
		String uuid;
		String secret;

		Registration(String kind) {
			this.kind = kind;
		}
	}

	static final Map<String, Registration> codes = new ConcurrentHashMap<>();
	static final SecureRandom random = new SecureRandom();
	static String base;
	static Path store;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		for (int i = 1; i < args.length; i++) {
			String[] code = args[i].split(":");
			if (code.length != 2 || !(code[1].equals("offline") || code[1].equals("online"))) {
				throw new IllegalArgumentException("CODE:offline or CODE:online, not " + args[i]);
			}
			codes.put(code[0], new Registration(code[1]));
		}
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
		base = "https://127.0.0.1:" + port + "/";
		server.createContext("/register", exchange -> reply(exchange, register(form(exchange))));
		server.createContext("/snms.do", exchange -> reply(exchange, otp(form(exchange))));
		server.createContext("/time", exchange -> {
			form(exchange);
			reply(exchange, json("success", "true", "server_time", String.valueOf(now())));
		});
		server.start();
		System.out.println("trust " + store);
		for (String code : codes.keySet()) {
			System.out.println(codes.get(code).kind + " " + base + "register?provision=" + code);
		}
		System.out.flush();
	}

	static SSLContext selfSigned() throws Exception {
		store = Files.createTempDirectory("motp").resolve("key.p12");
		char[] pass = "motp-stub".toCharArray();
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "motp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.toString(),
				"-storepass", new String(pass), "-keypass", new String(pass)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store.toFile())) {
			keys.load(in, pass);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, random);
		return ssl;
	}

	static String register(Map<String, String> form) {
		String code = form.getOrDefault("provision", "");
		String uuid = form.getOrDefault("uuid", "");
		Registration reg = codes.get(code);
		if (reg == null) {
			return fail("Unknown provisioning code");
		}
		if (uuid.isEmpty()) {
			return fail("No device id");
		}
		synchronized (reg) {
			if (reg.uuid != null && !reg.uuid.equals(uuid)) {
				return fail("Provisioning code is registered to another device");
			}
			reg.uuid = uuid;
			byte[] secret = new byte[16];
			random.nextBytes(secret);
			reg.secret = hex(secret);
		}
		String url = base + "snms.do?cmd=requestOTP&provision=" + code;
		if (reg.kind.equals("offline")) {
			return json("success", "true", "OTP_flag", "8", "secret_key", reg.secret,
					"server_time", String.valueOf(now()), "url", url,
					"time_sync_url", base + "time?provision=" + code, "msg_type", "offline");
		}
		return json("success", "true", "OTP_flag", "0", "url", url, "expire_time", EXPIRE_TIME, "msg_type", "online");
	}

	static String otp(Map<String, String> form) {
		Registration reg = codes.get(form.getOrDefault("provision", ""));
		String uuid = form.get("uuid");
		if (!"requestOTP".equals(form.get("cmd"))) {
			return fail("Unknown command");
		}
		if (reg == null || reg.secret == null || (uuid != null && !uuid.equals(reg.uuid))) {
			return fail("Device is not registered");
		}
		long window;
		try {
			window = Long.parseLong(form.getOrDefault("expiredTime", ""));
		} catch (NumberFormatException e) {
			return fail("Bad expiredTime");
		}
		if (window <= 0) {
			return fail("Bad expiredTime");
		}
		return json("success", "true", "OTP_number", code(reg.secret, now() / window));
	}

	/** 8 digits of HMAC-SHA256 over the window counter, truncated as in RFC 4226. */
	static String code(String secret, long counter) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.US_ASCII), "RAW"));
			byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
			int offset = hash[hash.length - 1] & 0xf;
			int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
					| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
			return String.format("%08d", binary % 100000000);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static Map<String, String> form(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static void reply(HttpExchange exchange, String json) throws java.io.IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String fail(String message) {
		return json("success", "false", "error_message", message);
	}

	static String json(String... pairs) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":\"")
					.append(pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
		}
		return sb.append('}').toString();
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
