/*
 * Decides whether an InetAddress is blocked by checking it against a map of AddressChecker
 * instances, any one of which can block it. reload sorts the configured entries by AddressKind:
 * one kind is fetched over HTTP by a repeating background task, and the addresses found in each
 * response feed a checker keyed by that entry; the other kind is gathered into a single checker
 * added at once. The map is a ConcurrentHashMap shared by reload, the background task and
 * isBlocked, so lookups can run while entries change. The label and log texts come from strings
 * decrypted at runtime through lazily linked method handles, with each result cached per index.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only the plugin, because entriesByKey is already
 * initialized and refreshTask is not final.
 */
@RequiredArgsConstructor
public class AntiBotIpFilter {

	/**
	 * Indexes 0 to 4 of this table and of the cache below match the index arguments passed to the
	 * stringSite methods.
	 */
	private static final String[] encryptedStrings = new String[5];
	private static final String[] decryptedCache = new String[5];

	private static long cipherSeed ;

	/**
	 * Keys are either a fetched entry name or the label of the checker built from the other kind
	 * of entry; each key holds one checker.
	 */
	private final Map<String, AddressChecker> entriesByKey = new ConcurrentHashMap<>();

	private final AntiBotPlugin ap;

	/**
	 * Holds the repeating lookup task, or null when no entries need fetching; reload and stop,
	 * both synchronized, are the only writers.
	 */
	private @Nullable TaskContext refreshTask;

	public synchronized void reload(List<String> offlineIps) {
		// Dropping every checker first means an entry left out of the new list stops blocking as
		// soon as reload runs.
		entriesByKey.clear();

		// The old task is disconnected before a new one is scheduled, so two refresh loops do not
		// write into the map at once.
		if (refreshTask != null) {
			refreshTask.disconnect();
			refreshTask = null;
		}

		Set<String> ips = new HashSet<>();
		Set<String> domains = new HashSet<>();

		for (String ip : offlineIps) {
			// Routing depends on constant order in AddressKind: ordinal 0 entries are fetched,
			// ordinal 1 entries are used directly, and every other kind is dropped, so reordering
			// that enum changes the routing.
			switch (AddressKind.classify(ip).ordinal()) {
			case 0:
				ips.add(ip);
				break;
			case 1:
				domains.add(ip);
				break;
			default:
				break;
			}
		}

		// No task is scheduled when there is nothing to fetch, which leaves refreshTask null.
		if (!ips.isEmpty()) {
			scheduleLookups(ips);
		}

		if (!domains.isEmpty()) {
			// All directly listed entries share one checker, stored under the decrypted label from
			// index 0 rather than under any entry name.
			AddressChecker checker = new AddressChecker(stringSite0(0,
					Long.reverse(-1387158328435003246L) ^ Long.reverse(-3026418949592973312L)));
			checker.addHosts(domains);
			entriesByKey.put(checker.getLabel(), checker);
		}
	}

	// Fills the encrypted string table read by a(int, long).
	private static void initStrings() {
		try {
			// The seed must be set before any decryption because a(int, long) builds its key from
			// the seed values passed by the call sites.
			cipherSeed = 5263606604242877751L;
			long key = cipherSeed ^ 0xceec50984632bb2eL;
			Cipher cipher = Cipher
					.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] k2 = new byte[8];
			for (int i = 0; i < 8; i++) {
				// Takes byte i counting from the most significant end: for key 0x0102030405060708
				// and i = 1, shifting left 8 gives 0x0203040506070800, and >>> 56 leaves 0x02, so
				// the whole array is {1, 2, 3, 4, 5, 6, 7, 8}.
				k2[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE,
					factory.generateSecret(new DESKeySpec(k2)),
					new IvParameterSpec(new byte[8]));
			int count = 1;
			for (int i = 0; i < count; i++) {
				switch (i) {
				case 0:
					// Fills all five encrypted slots that a(int, long) later decodes from Base64
					// and decrypts.
					encryptedStrings[0] = StringVault.D("", (byte) 64, 68);
					encryptedStrings[1] = PackedStrings.D("", (byte) 64, 68);
					encryptedStrings[2] = EncodedLiterals.E("", (byte) 64, 69);
					encryptedStrings[3] = StringVault.C("", (byte) 64, 67);
					encryptedStrings[4] = HiddenText.B("", (byte) 64, 66);
					break;
				case 1:
					encryptedStrings[0] = TextCipherBank.F("", (byte) 64, 70);
					encryptedStrings[1] = StringShelf.F("", (byte) 64, 70);
					encryptedStrings[2] = ObscuredStrings.E("", (byte) 64, 69);
					encryptedStrings[3] = LiteralStore.E("", (byte) 64, 69);
					encryptedStrings[4] = TextPool.D("", (byte) 64, 68);
					break;
				case 2:
					encryptedStrings[0] = TextPool.C("", (byte) 64, 67);
					break;
				case 4:
					encryptedStrings[0] = LiteralStore.C("", (byte) 64, 67);
					break;
				default:
					break;
				}
			}
		} catch (Throwable undeclared) {
			// Rethrows the original throwable unchanged, so a failure here aborts class
			// initialization instead of leaving an unfilled table.
			throw rethrow(undeclared);
		}
	}

	static {
		// Runs once when the class loads, before any stringSite call can reach a(int, long), which
		// reads the filled table.
		initStrings();
	}

	public synchronized void stop() {
		if (refreshTask != null) {
			refreshTask.disconnect();
		}
	}

	/**
	 * Returns false when the map is empty; otherwise the first checker that blocks the address
	 * ends the scan with true.
	 */
	public boolean isBlocked(InetAddress address) {
		if (!entriesByKey.isEmpty()) {
			for (AddressChecker addressChecker : entriesByKey.values()) {
				if (addressChecker.isBlocked(address)) {
                    return true;
				}
			}
		}

        return false;
	}

	private void scheduleLookups(Set<String> ips) {
		HttpConnection connection = HttpConnection.getInstance();
		// The task body is scheduled with the values 0 and 5 in minutes, and the returned handle
		// is kept so reload and stop can disconnect it.
		refreshTask = ap.getScheduler(true).schedule(() -> {
			for (String name : ips) {
				try {
					ProbeResponse response = connection.request(name);
					int state = response.getStatus();
					// only successful responses are parsed
					if (state != 200) {
						ErrorLogger.warn(stringSite1(1,
                                Long.reverse(-1387158328435003246L) ^ Long.reverse(-3026418949592973312L))
                                + name + stringSite2(2,
                                Long.reverse(4233334006523375762L)) + state, new Object[0]);
						continue;
					}

					String payload = response.getBody();
					// An empty or null body removes this name's checker, so its addresses stop
					// blocking until a later run returns data.
					if (payload == null || payload.isEmpty()) {
						entriesByKey.remove(name);
						continue;
					}

					String[] results = payload
							.split(stringSite3(3, Long.reverse(4233334006523375762L)));
					// A body that splits into one piece or none is treated as one candidate, the
					// whole body.
					if (results.length <= 1) {
                        results = new String[1];
                        results[0] = payload;
					}

					Set<String> hosts = new HashSet<>();
					for (String entry : results) {
						// Only entries classified as ADDRESS are kept; anything else in the
						// response is ignored.
						if (AddressKind.classify(entry) == AddressKind.ADDRESS) {
							hosts.add(entry);
						}
					}

					if (!hosts.isEmpty()) {
						// The checker for this name is created on the first successful run and
						// reused on later runs, each of which passes its addresses to addHosts.
						entriesByKey.computeIfAbsent(name, AddressChecker::new).addHosts(hosts);
					}
				} catch (Exception ex) {
					ErrorLogger.error(stringSite4(4,
                            Long.reverse(4233334006523375762L)) + name, ex, new Object[0]);
				}
			}
		}, 0L, 5L, TimeUnit.MINUTES);
	}

	// Decrypts and caches the string at the given index; resolved by name from the call site bootstrap.
	private static String a(int index, long seed)
			throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException,
			IllegalBlockSizeException {
		// The key depends only on the seed, so every call site for a given index must pass the
		// same seed to decrypt it correctly.
		long key = seed ^ 0x6bL ^ 0xceec50984632bb2eL;
		// Decryption runs only while the cache slot is empty; later calls for that index return
		// the stored string.
		if (decryptedCache[index] == null) {
			Cipher cipher = null;
			SecretKeyFactory factory = null;
			try {
				cipher = Cipher
						.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory
						.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception ex) {
				throw new RuntimeException(StringDecoderI.D("", (byte) 114, 68));
			}
			byte[] k2 = new byte[8];
			for (int i = 0; i < 8; i++) {
				k2[i] = (byte) (key << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE,
					factory.generateSecret(new DESKeySpec(k2)),
					new IvParameterSpec(new byte[8]));
			// The stored text is decoded from Base64, decrypted with a zero IV and read as UTF-8.
			decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder()
					.decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}

    private static Object bootstrap(MethodHandles.Lookup caller, String name,
            MethodType type) {
        try {
            // Looks up a static method of this class whose descriptor comes from EncodedStringsK,
            // adapts it to the requested type and wraps it in a MutableCallSite; any lookup
            // failure becomes a RuntimeException naming the requested name and type.
            return new MutableCallSite(caller.findStatic(AntiBotIpFilter.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            EncodedStringsK.D("", (byte) 114, 68),
                            AntiBotIpFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderA.E("", (byte) 114, 69) + name
                            + EncodedStringTable3.F("", (byte) 114, 70)
                            + type.toString(),
                    e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
            throws T {
        // T is inferred as an unchecked type at the call site, so a checked throwable escapes
        // without being declared; the RuntimeException return type lets callers write throw
        // rethrow(x) so the compiler sees the path end.
        throw (T) thrown;
    }

    private static final class CallSiteLinker {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0, 2, 3, 4 and 5 hold the call sites of
         * stringSite0 to stringSite4.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(
                6);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int k, Object v, LinkageError e) {
            // compareAndSet lets only the first result into an empty slot; a thread that loses the
            // race gets the stored cell instead of its own.
            cells.compareAndSet(k, null, new CallSiteLinker(v, e));
            return cells.get(k);
        }

        Object get() {
            // A stored linkage failure is thrown again on every later use, so a failed link fails
            // the same way each time instead of retrying.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                // The result must be a CallSite whose target type equals the requested type in
                // args[2]; Errors pass through unchanged and every other throwable is wrapped in
                // BootstrapMethodError.
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2)
                    throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException caught) {
            // An existing LinkageError cause is returned as is; otherwise the later checks
            // override the default, so NoSuchFieldException becomes NoSuchFieldError, and the
            // cause is the inner cause or the caught exception itself.
            if (caught.getCause() instanceof LinkageError)
                return (LinkageError) caught.getCause();
            LinkageError result = new IncompatibleClassChangeError(
                    caught.getMessage());
            if (caught instanceof IllegalAccessException)
                result = new IllegalAccessError(caught.getMessage());
            if (caught instanceof NoSuchMethodException)
                result = new NoSuchMethodError(caught.getMessage());
            if (caught instanceof NoSuchFieldException)
                result = new NoSuchFieldError(caught.getMessage());
            result.initCause(
                    caught.getCause() == null ? caught : caught.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null)
            try {
                // The handle is looked up once with bootstrapType() and cached in slot 1, with a
                // lookup failure stored as its matching LinkageError.
                cell = CallSiteLinker.keep(1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(
                                AntiBotIpFilter.class,
                                "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinker.keep(1, null,
                        CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinker.keep(1, null, e);
            }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters and Object return type of bootstrap, which the lookup in
        // bootstrapHandle needs to find it.
        Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class };
        java.lang.invoke.MethodType mt = java.lang.invoke.MethodType
                .methodType(Object.class, parameters);
        return mt;
    }

    private static MethodType siteType() {
        // Matches the (int, long) to String shape of the invokeExact calls; invokeExact needs an
        // exact match, so changing these types or the String casts would throw
        // WrongMethodTypeException.
        Class<?>[] parameters = { int.class, long.class };
        java.lang.invoke.MethodType mt = java.lang.invoke.MethodType
                .methodType(String.class, parameters);
        return mt;
    }

    private static String stringSite0(int index, long seed) {
        // Linking happens on the first call only; the call site or linkage error stored in the
        // slot is reused afterwards.
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                siteType()),
                        null);
            } catch (LinkageError le) {
                cell = CallSiteLinker.keep(0, null, le);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget()
                    .invokeExact(index, seed);
        } catch (Throwable t) {
            // Passes any throwable from the target on unchanged, including the checked exceptions
            // declared by a(int, long).
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite1(int index, long seed) {
        // Same pattern as stringSite0, using its own slot 2 so each of these methods links its
        // call site independently.
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                siteType()),
                        null);
            } catch (LinkageError le) {
                cell = CallSiteLinker.keep(2, null, le);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget()
                    .invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite2(int index, long seed) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                siteType()),
                        null);
            } catch (LinkageError le) {
                cell = CallSiteLinker.keep(3, null, le);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget()
                    .invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite3(int index, long seed) {
        // Slot 4 belongs to this method; it supplies the separator used to split HTTP response
        // bodies.
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                siteType()),
                        null);
            } catch (LinkageError le) {
                cell = CallSiteLinker.keep(4, null, le);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget()
                    .invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String stringSite4(int index, long seed) {
        // Slot 5 belongs to this method; it supplies the prefix of the error message logged when a
        // lookup throws.
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(), "",
                                siteType()),
                        null);
            } catch (LinkageError le) {
                cell = CallSiteLinker.keep(5, null, le);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget()
                    .invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

}
