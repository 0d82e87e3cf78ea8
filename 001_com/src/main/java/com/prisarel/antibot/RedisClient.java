/*
 * Wraps a Jedis backend, either a cluster or one pooled node, for Redis publish and subscribe. The
 * factories parse node strings into HostAndPort values, build one shared client config and pass
 * the backend to the private constructor. Subscribers are kept in a map keyed by channel id, and
 * that map is locked for every change. close() marks the client closed, closes each stored
 * subscriber and then the backend. Numeric constants are computed at class load, and the error and
 * delimiter strings come from an encrypted table that is decrypted on demand through cached call
 * sites.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.DefaultJedisClientConfig;
import com.prisarel.antibot.lib.jedis.HostAndPort;
import com.prisarel.antibot.lib.jedis.JedisClientConfig;
import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
import com.prisarel.antibot.lib.jedis.UnifiedJedis;

import java.io.Closeable;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RedisClient implements Closeable {

	/**
	 * Delegate whose getChannel() provides the scheduler that each new subscriber is handed to.
	 */
	private final PluginDelegate<?> channel;
	/**
	 * Keyed by channel id. A second subscribe on the same id replaces the stored entry, so
	 * unsubscribe and close reach only the latest subscriber for that id.
	 */
	private final Map<String, ChannelSubscriber> subscribers = new HashMap<>();
	/**
	 * Package-visible rather than private; the client also passes itself to each ChannelSubscriber
	 * it creates.
	 */
	final UnifiedJedis backend;
	/**
	 * Set by close(); subscribe and unsubscribe read it first and throw IllegalStateException once
	 * it is set.
	 */
	private boolean closed;

	/**
	 * Each node string goes through parseHostAndPort and the results are collected into a Set, so
	 * entries that parse to equal HostAndPort values become a single cluster node.
	 */
	public static RedisClient createCluster(
			PluginDelegate<?> channel, List<String> nodes,
			String user, String pass, boolean ssl
	) {
		Set<HostAndPort> nodeSet = nodes.stream().map(RedisClient::parseHostAndPort).collect(Collectors.toSet());
		return new RedisClient(channel, new JedisCluster(nodeSet, buildConfig(user, pass, ssl)));
	}

	/**
	 * Single-node variant: one parsed address with the same config as the cluster factory.
	 */
	public static RedisClient createPooled(
			PluginDelegate<?> channel, String node,
			String user, String pass, boolean ssl
	) {
		return new RedisClient(
				channel,
				new JedisPooled(parseHostAndPort(node), buildConfig(user, pass, ssl))
		);
	}

	/**
	 * Both factories use this, so user, password, SSL flag and the class-wide timeout are applied
	 * the same way to cluster and pooled backends.
	 */
	private static JedisClientConfig buildConfig(String user, String pass, boolean ssl) {
		return DefaultJedisClientConfig.builder()
				.user(user)
				.password(pass)
				.ssl(ssl)
				.timeoutMillis(timeoutMillis)
				.build();
	}

	/**
	 * The delimiter is fetched at runtime and passed to String.split, which treats it as a regular
	 * expression. The host is always taken from a fixed index. The port is parsed only when the
	 * split yields more than minPartsWithPort pieces; otherwise defaultPort is used. A non-numeric
	 * port makes Integer.parseInt throw NumberFormatException.
	 */
	private static HostAndPort parseHostAndPort(String value) {
		String[] parts = value.split(delimiter(delimiterIndex, delimiterKey ^ delimiterMask));
		String host = parts[hostIndex];
		int port = parts.length > minPartsWithPort ? Integer.parseInt(parts[portIndex]) : defaultPort;
		return new HostAndPort(host, port);
	}

	/**
	 * Private, so instances come only from the two factories.
	 */
	private RedisClient(PluginDelegate<?> channel, UnifiedJedis backend) {
		this.channel = channel;
		this.backend = backend;
	}

	/**
	 * Passes straight to the backend without checking closed.
	 */
	public void publish(String channelId, String message) {
		backend.publish(channelId, message);
	}

	public void subscribe(String channelId, Consumer<String> callback) {
		if (closed) {
			throw new IllegalStateException(closedMessage(closedErrorIndex, closedErrorKey ^ closedErrorMask));
		}
		// Creating, storing and scheduling all happen under the map lock, so a concurrent
		// unsubscribe or close waits until the subscriber is both stored and scheduled.
		synchronized (subscribers) {
			ChannelSubscriber subscriber = new ChannelSubscriber(this, channelId, callback);
			subscribers.put(channelId, subscriber);
			// The boolean passed to schedule is derived from asyncFlag, not from any argument.
			channel.getChannel().schedule(asyncFlag != 0, subscriber);
		}
	}

	public void unsubscribe(String channelId) {
		if (closed) {
			throw new IllegalStateException(unsubscribedMessage(unsubscribeErrorIndex, unsubscribeErrorKey ^ unsubscribeErrorMask));
		}
		synchronized (subscribers) {
			// An unknown id yields null and nothing happens. Removing before closing means a
			// repeated unsubscribe of the same id is a no-op.
			ChannelSubscriber subscriber = subscribers.remove(channelId);
			if (subscriber != null) {
				subscriber.close();
			}
		}
	}

	@Override
	public void close() {
		// The flag value comes from closedFlag rather than a literal.
		closed = closedFlag != 0;
		synchronized (subscribers) {
			// Subscribers are closed before the backend, while the lock keeps subscribe and
			// unsubscribe from changing the map mid-iteration.
			subscribers.values().forEach(ChannelSubscriber::close);
		}
		backend.close();
	}
	/**
	 * The constants below are computed at class load by bit reversal or rotation of literals. Each
	 * Key and Mask pair is XORed at its call site to form the seed passed to a message lookup.
	 */
	private static final int timeoutMillis = Integer.reverse(199229440);
	private static final int hostIndex = Integer.reverse(0);
	private static final int minPartsWithPort = Integer.reverse(Integer.MIN_VALUE);
	/**
	 * Java masks int shift counts to five bits, so a right shift by n combined with a left shift
	 * by -n (written ~n + 1) is a right rotation.
	 */
	private static final int portIndex = 64 >>> 134 | 64 << ~134 + 1;
	/**
	 * The trailing & ~0 keeps every bit and so does not change the rotated value.
	 */
	private static final int defaultPort = (1476395207 >>> 59 | 1476395207 << -59) & ~0;
	private static final int closedErrorIndex = (16777216 >>> 88 | 16777216 << ~88 + 1) & ~0;
	private static final long closedErrorKey = Long.reverse(-2349590721495365148L);
	private static final long closedErrorMask = Long.reverse(-6629298651489370112L);
	private static final int asyncFlag = 16384 >>> 142 | 16384 << ~142 + 1;
	private static final int unsubscribeErrorIndex = Integer.reverse(1073741824);
	private static final long unsubscribeErrorKey = Long.reverse(-2349590721495365148L);
	private static final long unsubscribeErrorMask = Long.reverse(-6629298651489370112L);
	private static final int closedFlag = Integer.reverse(Integer.MIN_VALUE);
	private static final int delimiterIndex = 0 >>> 189 | 0 << ~189 + 1;
	private static final long delimiterKey = Long.reverse(-2349590721495365148L);
	private static final long delimiterMask = Long.reverse(-6629298651489370112L);
	/**
	 * Size of the decrypted cache, indexed by the same slot numbers as encrypted.
	 */
	private static final int cacheSize = (98304 >>> 175 | 98304 << ~175 + 1) & ~0;
	private static final int encryptedSize = 6144 >>> 43 | 6144 << -43;
	/**
	 * Assigned in the static initializer and XORed there with a fixed constant to form the key.
	 */
	private static long keySeed;
	private static String[] decrypted;
	/**
	 * Holds the Base64 ciphertext for each slot; a() decodes and decrypts from here.
	 */
	private static String[] encrypted;

	/**
	 * One entry per lookup slot in a four-cell array, holding either the linked value or the
	 * LinkageError raised while linking it.
	 */
	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

		final Object value;
		final LinkageError error;

		static CallSiteCache keep(int index, Object value, LinkageError error) {
			// compareAndSet stores only into an empty cell, and the cell is re-read afterwards, so
			// threads that race on first use all end up with the same entry.
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		Object get() {
			// A stored link failure is rethrown on every call, so a slot that failed to link fails
			// the same way each time.
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Calls the bootstrap with lookup, name and type, and requires a CallSite whose target
		 * type equals the requested type in args[2]. Errors pass through unchanged; any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite callSite = (CallSite) result;
				if (!callSite.getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Accepts only bootstraps taking at least two parameters with Lookup first. The result is
		 * passed through an identity handle of the class in args[2], which converts it to that
		 * type.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise the reflective exception is mapped
		 * to the matching error subclass (access, method or field), with
		 * IncompatibleClassChangeError as the default, and the inner cause is attached when there
		 * is one.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			IncompatibleClassChangeError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * The cast to the erased type T does nothing at runtime, so any Throwable, including a
		 * checked one, can be thrown without being declared.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
			throw (T) cause;
		}

		CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }
	}
	// Fills the table of encrypted strings used by the call sites below.
	static {
		decrypted = new String[cacheSize];
		encrypted = new String[encryptedSize];
		try {
			keySeed = 2851039972843661051L;
			// The 64-bit DES key is the stored seed XORed with a fixed constant.
			long key = keySeed ^ 0x5c8b40dada42a56dL;
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{21 + 47, 27 + 42, 51 + 32, 16 + 31, 34 + 33, 20 + 46, 13 + 54, 47, 52 + 28, 70 + 5, 18 + 49, 61 + 22, 7 + 46, 80, 43 + 54, 59 + 41, 97 + 3, 8 + 97, 31 + 79, 63 + 40}, java.nio.charset.StandardCharsets.UTF_8));
			javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{68, 26 + 43, 83}, java.nio.charset.StandardCharsets.UTF_8));
			// Packs the key into 8 bytes in big-endian order. For a key of 0x0102030405060708,
			// byte 0 is key >>> 56 = 0x01, and byte i is the top byte after shifting left by i*8,
			// giving 01 through 08.
			byte[] material = new byte[8];
			material[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++) {
				material[i] = (byte)(key << i * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE, and the IV is an 8-byte array.
			cipher.init(2, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(material)), new javax.crypto.spec.IvParameterSpec(new byte[8]));

			for (int i = 0; i < 1; i++) {
				switch (i) {
					// Fills encrypted slots 0 to 2 with the strings returned by helper calls.
					case 0: encrypted[0] = CaptionText.decipher("\u04de\u04a3\u04ea\u04e7\u04c8\u04dc\u04e5\u04ad\u04c5\u04cc\u04ca\u04b7", (byte) 62, 68); encrypted[1] = CipherStrings.unscramble("\u0549\u0571\u0535\u054d\u056f\u0558\u0571\u0559\u0550\u054f\u0566\u0571\u0575\u055e\u0581\u0554\u055b\u053d\u0560\u0576\u054f\u057a\u0544\u0546\u0588\u0581\u058e\u055a\u056f\u0588\u056b\u0585\u0562\u0592\u0574\u0569\u0554\u056e\u0564\u0595\u0557\u0591\u0569\u0562", (byte) 62, 70); encrypted[2] = DescriptorStrings.decode("\u014a\u0172\u0136\u014e\u0170\u0159\u0172\u015a\u0151\u0150\u0167\u0172\u0176\u015f\u0182\u0155\u015c\u013e\u0161\u0177\u0150\u017b\u0145\u0147\u0189\u0182\u018f\u015b\u0170\u0189\u016c\u0186\u0163\u0193\u0175\u016a\u0155\u016f\u0165\u0196\u0158\u0192\u016a\u0163", (byte) 62, 65); break;
					case 1: encrypted[0] = FooterText.reveal("\u049f\u04c1\u04d2\u04eb\u04e4\u04ca\u04c8\u04db\u04a8\u04f2\u04dc\u04b7", (byte) 62, 67); encrypted[1] = CipherStrings.unmask("\u014a\u0172\u0136\u014e\u0170\u0159\u0172\u015a\u0151\u0150\u0167\u0172\u0176\u015f\u0182\u0155\u015c\u013e\u0161\u0177\u0150\u017b\u0145\u0147\u0189\u0182\u018f\u015b\u0170\u0189\u016c\u0186\u0174\u0191\u0190\u0181\u0197\u0192\u0175\u0163\u018b\u0153\u018d\u0171\u018c\u016b\u0173\u016b\u015a\u018d\u0187\u0184\u0188\u01a7\u016e\u016f", (byte) 62, 66); encrypted[2] = AlertText.unmask("\u014a\u0172\u0136\u014e\u0170\u0159\u0172\u015a\u0151\u0150\u0167\u0172\u0176\u015f\u0182\u0155\u015c\u013e\u0161\u0177\u0150\u017b\u0145\u0147\u0189\u0182\u018f\u015b\u0170\u0189\u016c\u0186\u0195\u0153\u014c\u0188\u0168\u0170\u0164\u017b\u0175\u018d\u0158\u0151\u0197\u01a2\u01a3\u0193\u015c\u0175\u01a4\u01a6\u0196\u01a7\u016e\u016f", (byte) 62, 66); break;
					case 2: encrypted[0] = StringDecoderAlpha.unmask("\u015f\u0144\u0135\u0175\u016c\u016a\u0177\u016d\u0158\u0165\u0171\u0147\u0137\u0149\u0162\u014e\u014f\u015c\u014f\u0173\u0162\u0149\u015e\u015b\u0165\u0182\u0184\u0189\u015a\u018a\u0190\u014a", (byte) 62, 66); break;
					case 4: encrypted[0] = FooterText.unscramble("\u0566\u054e\u0573\u052e\u0545\u0574\u0537\u054b\u057b\u052e\u0545\u0542", (byte) 62, 70); break;
				}
			}
		} catch (Throwable thrown) {
			// rethrow lets any failure leave the initializer unchecked; the JVM then wraps
			// non-Error throwables in ExceptionInInitializerError.
			throw rethrow(thrown);
		}
	}
	// Decrypts the string in the given slot once and caches the result.
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// This key derivation adds an extra XOR with 0x25 on top of the caller's seed and the
		// fixed constant.
		long key = seed ^ 0x25L ^ 0x5c8b40dada42a56dL;
		// Each slot is decrypted once; later calls return the cached string.
		if (decrypted[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{63 + 5, 30 + 39, 83, 47, 17 + 50, 37 + 29, 53 + 14, 38 + 9, 55 + 25, 5 + 70, 55 + 12, 40 + 43, 15 + 38, 2 + 78, 91 + 6, 71 + 29, 66 + 34, 47 + 58, 59 + 51, 13 + 90}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{7 + 61, 69, 2 + 81}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// Failing to obtain the cipher or key factory is turned into an unchecked
				// RuntimeException.
				throw new RuntimeException(ErrorStrings.decode("\u017a\u0187\u0186\u0149\u0189\u0185\u0180\u0189\u0194\u0183\u0150\u0183\u0191\u0198\u018e\u0188\u0196\u019c\u0158\u04dd\u04dd\u04e3\u04c8\u04e4\u04ea\u04ef\u04e5\u04cd\u04fa\u04e6\u04fe", (byte) 76, 65));
			}
			byte[] material = new byte[8];
			material[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				material[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(material)), new IvParameterSpec(new byte[8]));
			// Base64-decodes the slot, decrypts it and reads the bytes as UTF-8 before caching
			// them.
			decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
		}
		return decrypted[index];
	}
	// Bootstrap that links each call site to the string decryptor.
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		// Finds a static method of this class by a name and descriptor built at runtime, adapts it
		// with asType to the requested call type and wraps it in a MutableCallSite. On failure,
		// the name and type are appended to the error message.
		try {
			return new MutableCallSite(lookup.findStatic(RedisClient.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(SignatureStrings.unscramble("\u04f8\u051a\u051c\u04fc\u0520\u053f\u0537\u054d\u0539\u0508\u0546\u053c\u054a\u0544\u050d\u0532\u0554\u0553\u054b\u0551\u054b\u0520",
					(byte) 20, 70), RedisClient.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(BootstrapStrings.unmask("\u010a\u0117\u0116\u00d9\u0119\u0115\u0110\u0119\u0124\u0113\u00e0\u0113\u0121\u0128\u011e\u0118\u0126\u012c\u00e8\u046d\u046d\u0473\u0458\u0474\u047a\u047f\u0475\u045d\u048a\u0476\u048e\u0100",
					(byte) 20, 66) + name + ErrorStrings.unscramble("\u050a", (byte) 20, 70)
					+ type.toString(), e);
		}
	}
	/**
	 * Links lazily through cell 2: the first call asks bootstrapHandle for the bootstrap, links a
	 * call site with the (int, long) to String type and caches either the site or the
	 * LinkageError. Later calls reuse the cached result and invoke its current target.
	 */
	private static String unsubscribedMessage(int kind, long seed) {
		CallSiteCache cache = (CallSiteCache) CallSiteCache.cells.get(2);
		if (cache == null) {
			try {
				// The bootstrap ignores this name argument except when building its error message.
				cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), (LinkageError) null);
			} catch (java.lang.LinkageError error) {
				cache = CallSiteCache.keep(2, null, error);
			}
		}
		try {
			// The String cast and the (int, long) arguments set the exact symbolic type that
			// invokeExact needs; this matches decryptType, which site has already checked.
			return (String)((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(kind, seed);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}
	/**
	 * Cached in cell 1. Reflective lookup failures are converted through failure(), so callers see
	 * a LinkageError subtype.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache cache = (CallSiteCache) CallSiteCache.cells.get(1);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(RedisClient.class, new String(new byte[]{99}, java.nio.charset.StandardCharsets.UTF_8), bootstrapType()), (LinkageError) null);
			} catch (ReflectiveOperationException error) {
				cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
			} catch (java.lang.LinkageError error) {
				cache = CallSiteCache.keep(1, null, error);
			}
		}
		return (MethodHandle) cache.get();
	}
	/**
	 * (Lookup, String, MethodType) to Object, the same shape as c.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		return MethodType.methodType((Class<?>) Object.class, parameters);
	}
	/**
	 * Same lazy linking as unsubscribedMessage, but using cell 0.
	 */
	private static String closedMessage(int kind, long seed) {
		CallSiteCache cache = (CallSiteCache) CallSiteCache.cells.get(0);
		if (cache == null) {
			try {
				cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), (LinkageError) null);
			} catch (java.lang.LinkageError error) {
				cache = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			return (String)((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(kind, seed);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}
	/**
	 * (int, long) to String, the same shape as a().
	 */
	private static MethodType decryptType() {
		Class<?>[] parameters = new Class<?>[2];
		parameters[0] = Integer.TYPE;
		parameters[1] = Long.TYPE;
		return MethodType.methodType((Class<?>) String.class, parameters);
	}
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}
	/**
	 * Same lazy linking as unsubscribedMessage, but using cell 3; its result is the delimiter
	 * parseHostAndPort splits on.
	 */
	private static String delimiter(int kind, long seed) {
		CallSiteCache cacheRef = (CallSiteCache) CallSiteCache.cells.get(3);
		if (cacheRef == null) {
			try {
				cacheRef = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), (LinkageError) null);
			} catch (java.lang.LinkageError error) {
				cacheRef = CallSiteCache.keep(3, null, error);
			}
		}
		try {
			return (String)((java.lang.invoke.CallSite) cacheRef.get()).getTarget().invokeExact(kind, seed);
		} catch (Throwable t) {
			throw CallSiteCache.pass(t);
		}
	}
}
