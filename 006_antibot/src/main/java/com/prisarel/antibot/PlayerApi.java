/*
 * Manages plugin-message channels for a proxy. register and unregister take a channel name, which
 * must be a String, pass it to the proxy, and can hand a listener to ProxyHolder. The error
 * messages for bad arguments are built lazily: each message helper links a call site through
 * bootstrap, and the site's target decrypts a stored Base64 string with a DES key derived from a
 * long, then caches it by index. Static initialisation must run first, because it sizes the caches
 * and fills the three encrypted strings that a reads. CallSiteCell stores each linked site or link
 * failure, so every later call reuses the first stored result.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PlayerApi extends AbstractChannelHandler<ProxyBridge> {

	@Override
	public void register(Object channel) {
		// Registering without a listener takes the same path with a null plugin, so only the
		// channel-name check and the proxy registration apply.
		registerWithListener(channel, null);
	}

	@Override
	public void unregister(Object data) {
		// Any non-String argument, including null, fails before the proxy is touched; the message
		// is built from posOffset and timeSeed by the lazily linked call site.
		if (!(data instanceof String)) throw new IllegalArgumentException(unregisterMessage(posOffset, timeSeed));
		ProxyHolder.getPlugin().getProxy().unregisterChannel((String) data);
	}

	@Override
	public void registerWithListener(Object data, Object plugin) {
		// The plugin check runs before the channel check, so a bad plugin is reported even when
		// data is also invalid; flagMask & errorMask is 0 & -1, which is 0.
		if (plugin != null && !(plugin instanceof PluginListenerRegistrar)) throw new IllegalArgumentException(listenerMessage(flagMask & errorMask, channelHash) + plugin.getClass().getCanonicalName());
		if (!(data instanceof String)) throw new IllegalArgumentException(registerMessage(errorCode, hashSalt ^ hashMask));
		ProxyHolder.getPlugin().getProxy().registerChannel((String) data);
		// channelIndex is 0, so the second argument is always an empty ServerManager array.
		if (plugin != null) ProxyHolder.registerListeners((ServerManager) plugin, new ServerManager[channelIndex]);
	}

	/**
	 * Set only inside initTables, then XORed with a fixed constant to form the DES key bytes.
	 */
	private static long keySeed;
    
    private static long timeSeed = Long.reverse(1956544854328880847L);
    
    private static long hashSalt = Long.reverse(7721152377363115727L);
    
    private static long hashMask = Long.reverse(8070450532247928832L);
    
    private static long channelHash = Long.reverse(1956544854328880847L);
    
    /**
     * Integer.reverse of 0xC0000000 is 3, which gives the three-slot arrays the static block
     * creates; posOffset likewise reverses to 2, and errorMask reverses to -1.
     */
    private static int decryptedSize = Integer.reverse(-1073741824);
    
    private static int encryptedSize = Integer.reverse(-1073741824);
    
    private static int posOffset = Integer.reverse(1073741824);
    
    /**
     * Both shift terms of 0 are 0, so flagMask is 0; channelIndex below works out the same way.
     */
    private static int flagMask = ((0 >>> 127) | (0 << (0 - 127))) & 0xFFFFFFFF;
    
    private static int channelIndex = ((0 >>> 189) | (0 << (0 - 189))) & 0xFFFFFFFF;
    
    /**
     * Java masks int shift counts to five bits, so 16 >>> 228 is 16 >>> 4 = 1, and 16 << -228 is
     * 16 << 28, which overflows to 0; errorCode is therefore 1.
     */
    private static int errorCode = ((16 >>> 228) | (16 << (0 - 228))) & 0xFFFFFFFF;
    
    private static int errorMask = Integer.reverse(-1);

	private static String[] decryptedCache, encryptedStrings10;

	static {
		// The size fields are declared earlier in the class text, so they already hold 3 here;
		// initTables must come after, because a() indexes encryptedStrings10.
		decryptedCache = new String[decryptedSize];
		encryptedStrings10 = new String[encryptedSize];
		initTables();
	}

	private static void initTables() {
		try {
			keySeed = -904055140639513386L;
			// The DES key bytes come from this long in big-endian order: byte i is the i-th byte
			// from the top, isolated by shifting left 8*i bits and then right 56.
			long key = keySeed ^ 0xF69E186155D73536L;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte)(key << i * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE with an eight-byte zero IV; the cipher is not used
			// after this, so this step only makes the algorithm and key setup fail early if they
			// cannot be built.
			cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// With stringCount 1, only case 0 runs, and it fills all three encrypted slots; the
			// other cases are not reached.
			int stringCount =1;
			for (int i = 0; i < stringCount; i++) {
				switch (i) {
				case 0:
					encryptedStrings10[0] = MessageStringsJ.decode("", (byte) 21,68);
					encryptedStrings10[1] = MessageStringsH.decode("", (byte) 21,65);
					encryptedStrings10[2] = CipherStringsTwo.decode("", (byte) 21,69);
					break;
				case 1:
					encryptedStrings10[0] = Decoder.decode("", (byte) 21,67);
					encryptedStrings10[1] = CipherStringsNine.decode("", (byte) 21,66);
					encryptedStrings10[2] = CipherStringsTwo.decode("", (byte) 21,69);
					break;
				case 2:
					encryptedStrings10[0] = CipherStringsEight.decode("", (byte) 21,69);
					break;
				default:
					break;
				case 4:
					encryptedStrings10[0] = CipherStringsSix.decode("", (byte) 21,69);
					break;
				}
			}
		} catch (Throwable t) {
			// rethrow throws t unchanged without declaring it; during class initialisation the JVM
			// then wraps any non-Error in ExceptionInInitializerError.
			throw rethrow(t);
		}
	}

	// Bootstrap for the call sites below: links them to the string decryption method a(int, long).
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(PlayerApi.class,
					new String(new byte[] {97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 25, 67),
							PlayerApi.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			// The message appends the requested call-site name and type to two decoded fragments
			// and keeps the original exception as the cause.
			throw new RuntimeException(LinkErrorStrings.decode("", (byte) 25, 67) + name
					+ LinkDetailStrings.decode("", (byte) 25, 69) + type.toString(), e);
		}
	}

	// Decrypts the string at the given index once and caches it.
	private static String a(int index, long keyIndex) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key is derived from keyIndex the same way as in initTables, after an extra XOR with
		// 0xE; only index picks the cache slot, so a later call with a different keyIndex returns
		// the text already cached.
		long key = keyIndex ^ 0xEL ^ 0xF69E186155D73536L;
		if (decryptedCache[index] == null) {
			Cipher cipher = null;
			SecretKeyFactory secretKeyFactory = null;
			DESKeySpec keySpec = null;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {},StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(DecoderFour.decode("", (byte) 40,70));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte)(key << i * 8 >>> 56);
			}
			keySpec = new DESKeySpec(keyBytes);
			SecretKey key2 = secretKeyFactory.generateSecret(keySpec);
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			cipher.init(2, key2, iv);
			// The stored string is Base64-decoded, decrypted and read as UTF-8; a bad key or bad
			// padding throws here and leaves the slot null, so the next call tries again.
			decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings10[index])),StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}


    /**
     * The bridge is handed to AbstractChannelHandler; this class keeps no instance fields of its
     * own.
     */
    public PlayerApi(ProxyBridge bridge) {
        super(bridge);
    }
    
    /**
     * Generic erasure lets a checked Throwable escape unchanged; the RuntimeException return type
     * exists only so callers can write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
      throw (T) th;
    }

  /**
   * Holds, per slot, either a linked result or the LinkageError raised while linking, so each slot
   * is resolved once and then replayed.
   */
  private static final class CallSiteCell {

    /**
     * Slot 0 serves unregisterMessage, 1 the bootstrap handle, 2 listenerMessage and 3
     * registerMessage.
     */
    static final AtomicReferenceArray<CallSiteCell> cells =
        new AtomicReferenceArray<>(4);
    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell keep(int at, Object value, LinkageError error) {
      // compareAndSet keeps the first cell stored; a thread that loses the race gets the winner's
      // cell back from get, so all callers see one result.
      cells.compareAndSet(at, null, new CallSiteCell(value, error));
      return cells.get(at);
    }

    /**
     * A stored error is thrown again on every use, so a failed link fails the same way each time
     * instead of retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args are taken as lookup, name and type; the result must be a CallSite whose target type
     * equals args[2], which keeps the callers' later invokeExact matching. Errors pass through as
     * they are, and anything else becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Accepts only bootstraps that take at least two parameters with a Lookup first, then converts
     * the result to the class in args[2] through an identity handle, which throws if the value
     * does not fit.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object v = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(v);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
     * otherwise access, method and field failures become IllegalAccessError, NoSuchMethodError and
     * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        e = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(cause.getMessage());
      }
      // The cause points at the underlying cause when there is one, and otherwise at the
      // reflective exception itself.
      e.initCause(cause.getCause() == null ? cause : cause.getCause());
      return e;
    }

    /**
     * The same unchecked rethrow as rethrow, so the Throwable from invokeExact reaches callers
     * unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      throw (T) ex;
    }
  }

  // Resolves the message through a lazily linked call site.
  private static String unregisterMessage(int p0, long p1) {
    // On first use the site is linked with siteType and stored in slot 0; later calls go straight
    // to the cached site.
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        cell =
            CallSiteCell.keep(
                0,
                CallSiteCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs exactly (int, long) returning String at the call; the String cast and
      // the parameter types supply that shape.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable rethrown) {
      throw CallSiteCell.pass(rethrown);
    }
  }

  /**
   * Looks up a static method of this class with the shape from bootstrapType; a reflective failure
   * is turned into a LinkageError by failure and cached just like a success.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        cell =
            CallSiteCell.keep(
                1,
                MethodHandles
                    .lookup()
                    .findStatic(
                        PlayerApi.class,
                        "",
                        bootstrapType()),
                null);
      } catch (ReflectiveOperationException ex) {
        cell =
            CallSiteCell.keep(
                1,
                null,
                CallSiteCell.failure(ex));
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(1, null, error);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Matches the shape of bootstrap: lookup, name and call-site type go in, and Object comes out.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(Object.class, types);
  }

  /**
   * The call-site shape (int, long) returning String is shared by all three message helpers and
   * checked against each linked target.
   */
  private static MethodType siteType() {
    Class<?>[] types = {
      int.class,
      long.class
    };
    return MethodType.methodType(String.class, types);
  }

  /**
   * The same lazy link as unregisterMessage, stored in slot 2.
   */
  private static String listenerMessage(int p0, long p1) {
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        cell =
            CallSiteCell.keep(
                2,
                CallSiteCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable rethrown) {
      throw CallSiteCell.pass(rethrown);
    }
  }

  /**
   * The same lazy link as unregisterMessage, stored in slot 3.
   */
  private static String registerMessage(int p0, long p1) {
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell =
            CallSiteCell.keep(
                3,
                CallSiteCell.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
    } catch (Throwable rethrown) {
      throw CallSiteCell.pass(rethrown);
    }
  }
}
