/*
 * Wraps a HikariCP data source so callers can borrow connections and shut the pool down, and
 * builds the two error messages it throws at runtime. The static initializer allocates two-slot
 * string tables and fills the encoded table; closeMessage and connectionMessage each link a
 * MutableCallSite once, through the bootstrap method c, whose target is the static method a.
 * Method a DES-decrypts the requested table entry on first use and caches the plain text. Linkage
 * results, or the LinkageError that stopped them, are kept in a three-slot atomic array, so each
 * slot is resolved once and reused by later calls.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;
import com.prisarel.antibot.lib.hikari.HikariDataSource;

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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Each instance owns one HikariDataSource, while the static key fields and string tables are
 * shared by every instance.
 */
public class ConnectionPool {
   /**
    * XORed with connectionKey to form the long handed to connectionMessage, which a() uses as its
    * session factor.
    */
   private static long poolKey;
   /**
    * Passed as the index argument of connectionMessage, so it selects table entry 1.
    */
   private static int sqlErrorKey = 1;
   @Getter// Lombok annotation that generates a getter
   private final HikariDataSource dataSource;// The HikariCP data source
   /**
    * Long.reverse flips the bit order of the literal; the result is the session factor for
    * closeMessage.
    */
   private static long stateKey = Long.reverse(3886740174552118743L);
   private static long connectionKey;
   // Seed from which the key of the string table is derived
   private static long stringSeed;
   // Arrays for string encryption/decryption
   private static int encryptedCapacity, decryptedCapacity;
   /**
    * Filled lazily by a(), with one slot per encryptedStrings entry; null means the entry has not
    * been decrypted yet.
    */
   private static String[] decryptedCache;
   /**
    * Base64 text written by initStrings and read only by a().
    */
   private static String[] encryptedStrings;
   // Error key for exception handling
   private static int errorKey = 0;

	static {
		// All keys and both arrays are set up before initStrings runs, because initStrings writes
		// into encryptedStrings.
		poolKey = Long.reverse(-2598443288861395497L);
		connectionKey = Long.reverse(-1297036692682702848L);
		decryptedCapacity = 2;
		encryptedCapacity = 2;
		decryptedCache = new String[decryptedCapacity];
		encryptedStrings = new String[encryptedCapacity];
		// An exception thrown here fails class initialization, so no ConnectionPool can then be
		// created.
		initStrings();
	}

	/**
     * Constructor: Initializes the HikariCP connection pool
     */
	public ConnectionPool(HikariConfig dbConfig) {
		// Creates the data source with the provided configuration
		this.dataSource = new HikariDataSource(dbConfig);
	}

	// Found by name ("a") from the bootstrap method, so the name has to stay
	private static String a(int index, long sessionFactor ) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The caller's session factor is XORed with two constants; for closeMessage that factor is
		// stateKey, and for connectionMessage it is poolKey ^ connectionKey.
		long derivedKey = sessionFactor  ^ 119L ^ 0xd510858d4e692c3fL;

		// Decryption happens only on a cache miss; an index outside 0..1 throws
		// ArrayIndexOutOfBoundsException.
		if (decryptedCache  [index] == null) {
			DESKeySpec keySpec;
			SecretKeyFactory keyFactory;
			Cipher cipher;

			try {
				// Cipher transformation
				cipher = Cipher.getInstance(new String(new byte[]{(byte) (60 + 8), (byte) (10 + 59), (byte) (10 + 73),
						(byte) (22 + 25), 67, (byte) (22 + 44), (byte) (50 + 17), 47, (byte) (22 + 58),
						(byte) (29 + 46), (byte) (34 + 33), (byte) (5 + 78), (byte) (11 + 42), (byte) (7 + 73),
						(byte) (20 + 77), (byte) (8 + 92), (byte) (41 + 59), (byte) (59 + 46), (byte) (84 + 26),
						(byte) (24 + 79)}, StandardCharsets.UTF_8));
				// Key factory algorithm
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
					68,  69,  83
				}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// A failure to obtain the cipher or the key factory is rethrown unchecked, with a
				// message decoded at runtime.
				throw new RuntimeException(CipherErrorDecoder.decode("\u00f4\u0101\u0100\u00c3\u0103\u00ff\u00fa\u0103\u010e\u00fd\u00ca\u00fd\u010b\u0112\u0108\u0102\u0110\u0116\u00d2\u0438\u0469\u045f\u045e\u045f\u046d\u0461\u0461\u0440",
						(byte) 9, 65));
			}

			byte[] originalKey = new byte[8];

			// Unpacks the long in big-endian order: index 0 shifts right by 56 and takes the top
			// byte, and index 7 shifts by 0 and takes the lowest byte.
			for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
				originalKey [byteIndex] = (byte) (derivedKey >>> (56 - byteIndex * 8));
			}

			// DESKeySpec reads the first 8 bytes of the array as the key.
			keySpec = new DESKeySpec(originalKey);

			// Uses the derived key and a zeroed initialization vector
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
			// The stored text is Base64-decoded, decrypted, then read as UTF-8; a wrong key
			// usually surfaces as BadPaddingException, which reaches the message helpers' callers
			// through pass.
			decryptedCache [index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings [index])), StandardCharsets.UTF_8);// Decrypts in memory
		}

		// Returns the decrypted string
		return decryptedCache [index];
	}

	private static void initStrings() {
		try {
			stringSeed = -1464559997552816165L;
			// This key comes only from stringSeed, unlike in a(), where it also depends on the
			// caller's session factor.
			long derivedKey = stringSeed  ^ 0xd510858d4e692c3fL;

			Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{(byte) (42 + 26), (byte) (6 + 63),
					(byte) (73 + 10), (byte) (33 + 14), (byte) (57 + 10), (byte) (13 + 53), (byte) (2 + 65),
					(byte) (46 + 1), (byte) (19 + 61), (byte) (15 + 60), 67, 83, (byte) (38 + 15), (byte) (32 + 48),
					(byte) (77 + 20), (byte) (82 + 18), (byte) (36 + 64), (byte) (70 + 35), (byte) (11 + 99),
					(byte) (38 + 65)}, StandardCharsets.UTF_8));// Cipher transformation
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
				68, (byte) (63 + 6), (byte) (23 + 60)
			}, StandardCharsets.UTF_8));// Key factory algorithm

			byte[] decryptKey = new byte[8];

			for (int index = 0; index < 8; index++) {
				decryptKey[index] = (byte) (derivedKey >>> (56 - index * 8));
			}

			decryptCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(decryptKey)), new IvParameterSpec(new byte[8]));

			// Only the first step runs; it stores the encoded strings that a() later decrypts
			int argCount = 1;
			for (int step = 0; step < argCount; step++) {
				switch (step) {
					case 0:
						// Steps 0 and 1 of the table are both filled here, matching the capacity
						// of 2; each encoded literal is turned into Base64 text by a decoder
						// class.
						encryptedStrings [0] = PrimaryStringDecoder.decode("\u04f2\u050b\u0536\u0526\u0513\u0506\u0508\u051c\u0537\u04f0\u052c\u0512\u053b\u052d\u04f9\u052c\u0534\u0535\u0524\u0502\u0509\u051a\u0526\u051e\u053e\u0541\u053c\u0546\u051b\u0548\u054b\u0512\u0513\u0551\u0554\u0510\u0518\u0551\u0550\u0525\u055b\u051e\u0537\u0524",
								(byte) 0, 69);
						encryptedStrings [1] = SecondaryStringDecoder.decode("\u04eb\u0527\u052c\u04f0\u0528\u04f3\u0532\u0529\u0538\u0535\u051e\u0500\u04f8\u0501\u052c\u0530\u0515\u0544\u0526\u053b\u053a\u0516\u050b\u0535\u054c\u0540\u0528\u054a\u0548\u0545\u0522\u0549\u0521\u0508\u0544\u054b\u0556\u054a\u0543\u0518\u0559\u0548\u0528\u0537\u0535\u0531\u051a\u0558\u051c\u055f\u055a\u053f\u0559\u0549\u0541\u0556\u051f\u052c\u0560\u0547\u052a\u0532\u0574\u056d",
								(byte) 0, 69);
						break;
					case 1:
						encryptedStrings [0] = AlternateStringDecoder.decode("\u03eb\u0404\u042f\u041f\u040c\u03ff\u0401\u0415\u0430\u03e9\u0425\u040b\u0434\u0426\u03f2\u0425\u042d\u042e\u041d\u03fb\u0402\u0413\u041f\u0417\u0437\u043a\u0435\u043f\u0414\u0441\u0444\u040b\u040a\u040a\u0428\u0429\u0448\u0405\u043e\u044f\u044e\u044a\u044e\u041d",
								(byte) 0, 67);
						encryptedStrings [1] = MixedStringDecoder.decode("\u00ae\u00ea\u00ef\u00b3\u00eb\u00b6\u00f5\u00ec\u00fb\u00f8\u00e1\u00c3\u00bb\u00c4\u00ef\u00f3\u00d8\u0107\u00e9\u00fe\u00fd\u00d9\u00ce\u00f8\u010f\u0103\u00eb\u010d\u010b\u0108\u00e5\u010c\u00e4\u00cb\u0107\u010e\u0119\u010d\u0106\u00db\u011c\u010b\u00eb\u00fa\u00f8\u00f4\u00dd\u011b\u00df\u0122\u011d\u0102\u011c\u0116\u00fe\u0119\u0127\u0130\u0126\u011b\u0125\u00e7\u012b\u0107\u00f1\u0104\u00f6\u0114\u00fa\u0105\u012a\u013c\u013a\u0117\u0130\u0107",
								(byte) 0, 65);
						break;
					case 2:
						encryptedStrings [0] = MixedStringDecoder.unmask("\u0525\u0500\u04ff\u0502\u04f6\u0507\u0529\u0538\u051b\u051a\u0539\u053e\u04fe\u0500\u0533\u053e\u0520\u0524\u053f\u0521\u0542\u0542\u0525\u0538\u0544\u0538\u0538\u052e\u050b\u051f\u053b\u053e",
								(byte) 0, 70);
						break;
					case 4:
						encryptedStrings [0] = SpareStringDecoder.decode("\u0526\u052c\u0520\u0506\u0511\u0504\u0526\u053d\u0525\u0527\u051b\u0504",
								(byte) 0, 70);
						break;
					default:
						break;
				}
			}
		} catch (Throwable undeclared) {
			// Hands any Throwable up unchanged, without a checked-exception declaration.
			throw rethrow(undeclared);
		}
	}

	/**
	 * A second call throws IllegalStateException rather than closing twice.
	 */
	public void close() {
		// If the pool is already shut down, throws an error
		if (this.dataSource.isClosed()) {
			// Slot 0 is linked only on this error path, so a pool that is closed once never runs
			// the decryption.
			throw new IllegalStateException(closeMessage(errorKey, stateKey));
		}

		this.dataSource.close();// Shuts down the connection pool
	}

	public Connection getConnection() {
		try {
			try {
				// Any exception from Hikari, including a timeout, is wrapped as a SQLException
				// with the original kept as its cause.
				return this.dataSource.getConnection();// Returns an active connection from the pool
			} catch (Exception e) {
				// SQLException is checked and getConnection declares nothing, so the outer catch
				// rethrows it as-is through rethrow.
				throw new SQLException(connectionMessage(sqlErrorKey, poolKey  ^ connectionKey  ), e);
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Records either a linked value or the LinkageError that prevented it. Slot 0 holds the
	 * closeMessage call site, slot 1 the bootstrap handle, and slot 2 the connectionMessage call
	 * site.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first writer win; racing threads read back the stored cell,
		 * so all callers share one result.
		 */
		static CallSiteLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A stored error is rethrown on every call, so a slot that failed to link keeps failing
		 * the same way.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Calls the bootstrap as (lookup, name, type), then checks that the result is a CallSite
		 * whose target type equals args[2]. Errors pass through unchanged and any other throwable
		 * becomes a BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object callSite = bootstrap.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as-is; otherwise the exception is
		 * mapped to a matching error, defaulting to IncompatibleClassChangeError. For example, a
		 * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is the
		 * exception itself.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				failure = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				failure = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				failure = new NoSuchFieldError(e.getMessage());
			}
			failure.initCause(e.getCause() == null ? e : e.getCause());
			return failure;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

	// Bootstrap method; found by name ("c") in bootstrapHandle, so the name has to stay
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(ConnectionPool.class, new String(new byte[]{
				97
			}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherA.decode("\u00cf\u00f1\u00f3\u00d3\u00f7\u0116\u010e\u0124\u0110\u00df\u011d\u0113\u0121\u011b\u00e4\u0109\u012b\u012a\u0122\u0128\u0122\u00f7", (byte) 20, 66), ConnectionPool.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			// The failure message appends the requested name and call-site type, to show which
			// link failed.
			throw new RuntimeException(BootstrapErrorDecoder.decode("\u0454\u0461\u0460\u0423\u0463\u045f\u045a\u0463\u046e\u045d\u042a\u045d\u046b\u0472\u0468\u0462\u0470\u0476\u0432\u0798\u07c9\u07bf\u07be\u07bf\u07cd\u07c1\u07c1\u07a0\u0447",
					(byte) 20, 68) + name + SeparatorDecoder.decode("\u050a", (byte) 20, 70)
					+ type.toString(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

/**
 * Arguments flow unchanged into a(index, sessionFactor), so prevKey selects the table entry; with
 * errorKey 0 and stateKey, close() gets entry 0.
 */
private static String closeMessage(int prevKey, long instanceKey) {
   CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
   Object callSite;
   if (linkage == null) {
      try {
         // The bootstrap handle is shared through slot 1, so it is looked up at most once for both
         // message sites.
         callSite = bootstrapHandle();
         MethodHandles.Lookup lookup = MethodHandles.lookup();
         // Passed as the name argument, which c shows only in its error message.
         String newKey = "\u3e80";
         MethodType type = MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
         linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site((MethodHandle)callSite, lookup, newKey, type), (LinkageError)null);
      } catch (LinkageError error) {
         // Only a LinkageError is cached; other failures from site propagate and leave slot 0
         // empty for a retry.
         linkage = CallSiteLinkage.keep(0, (Object)null, error);
      }
   }

   try {
      callSite = linkage.get();
      MethodHandle target = ((CallSite)callSite).getTarget();
      // invokeExact needs the static types to match exactly, so the int and long arguments and the
      // String cast must stay matched to (int,long)String.
      return (String)target.invokeExact(prevKey, instanceKey);
   } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
   }
}
/**
 * Caches a handle to c in slot 1, and converts reflective lookup failures into cached
 * LinkageErrors through failure.
 */
private static MethodHandle bootstrapHandle() {
   CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
   if (linkage == null) {
      try {
         linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionPool.class, "c", bootstrapType()), (LinkageError)null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
         linkage = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(reflectiveOperationException));
      } catch (LinkageError error) {
         linkage = CallSiteLinkage.keep(1, (Object)null, error);
      }
   }

   return (MethodHandle)linkage.get();
}
/**
 * This must match c's parameter and return types exactly, or findStatic fails with
 * NoSuchMethodException.
 */
private static MethodType bootstrapType() {
   return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
}

/**
 * Works like closeMessage but uses slot 2, so the two sites link on their own; with sqlErrorKey 1,
 * getConnection gets entry 1.
 */
private static String connectionMessage(int prevKey, long instanceKey) {
   CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
   Object callSite;
   if (linkage == null) {
      try {
         callSite = bootstrapHandle();
         MethodHandles.Lookup lookup = MethodHandles.lookup();
         String newKey = "\u3e80";
         MethodType type = MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
         linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site((MethodHandle)callSite, lookup, newKey, type), (LinkageError)null);
      } catch (LinkageError error) {
         linkage = CallSiteLinkage.keep(2, (Object)null, error);
      }
   }

   try {
      callSite = linkage.get();
      MethodHandle target = ((CallSite)callSite).getTarget();
      return (String)target.invokeExact(prevKey, instanceKey);
   } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
   }
}

}
