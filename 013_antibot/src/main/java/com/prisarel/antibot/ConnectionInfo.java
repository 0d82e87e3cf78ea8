/*
 * Holds one connection's session id, start time, expiry, version and handler, plus a mutable
 * active flag, and hands out shallow copies. The static side keeps a table of Base64 strings and a
 * cache of their decrypted forms: the static initializer sizes both arrays and fills the table,
 * and a(int, long) decrypts an entry on first request. indyCall reaches a(int, long) through a
 * call site it links lazily using bootstrapHandle and bootstrap. IndyLinkage stores each linked
 * result, or the error from linking it, so linking is tried only once.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionInfo implements Cloneable {

  private static long	keyMaterial;
  private static String[]	encryptedStrings;
  private static int	cacheSize;
  private static int	encryptedCount;
  /**
   * Indexed like encryptedStrings; a null slot means that entry has not been decrypted yet.
   */
  private static String[]	decryptedCache;
	private static	long	lookupSeed;
	private static	int	defaultIndex	= 0 << ((7 >> 3) ^ 0x0) << (((153 >> 3) ^ 0x12) * 10);
  private final	long sessionId;
  final	long	startTime;
  private final	long expiry;
  private	final	int	version;
  private	final	ConnectionHandler handler;
  /**
   * The only non-final field; a copy starts with the same flag, but after that each object's flag
   * changes on its own.
   */
  private boolean	active;

	static	{
		lookupSeed = Long.reverse(9050240849233141242L);
		cacheSize = 2097152 >>> 181 | 2097152 << ~181 + 1;
		encryptedCount = Integer.reverse(Integer.MIN_VALUE);
		decryptedCache = new String[cacheSize];
		encryptedStrings = new	String[encryptedCount];
		// Runs last because it writes into encryptedStrings, which must already be allocated
		// above.
		initStrings();
	}

  /**
   * Rethrows any Throwable without declaring it, because the generic cast is erased; the
   * RuntimeException return type only lets callers write "throw sneakyThrow(t)".
   */
  @SuppressWarnings("unchecked")
  private	static <T	extends	Throwable> RuntimeException sneakyThrow(final Throwable ex)	throws T { throw (T)ex;	}

  /**
   * Stores every argument as given; active starts false.
   */
  public ConnectionInfo(final long sessionId, final long startTime, final long expiry, final int version, final ConnectionHandler handler)	{
    this.sessionId = sessionId;
    this.startTime = startTime;
    this.expiry	= expiry;
    this.version = version;
    this.handler = handler;
  }

  public long getSessionId() {
    return this.sessionId;
  }

  public int getVersion() {
    return this.version;
  }

	private	static void initStrings() {
    try
    {
      keyMaterial = 6898004331133868469L;
      final long passwordStartTime = keyMaterial ^ 0x637B7CD47DEBF69DL;
      final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      final byte[] keyData = new byte[8];
      keyData[0] = (byte)(passwordStartTime >>> 56);
      for (int int1 = 1; int1 < 8; ++int1) {
        // Shifting left by k*8 and then right by 56 keeps byte k counted from the top, so
        // 0x0102030405060708 unpacks to the bytes 01 through 08 in order.
        keyData[int1] = (byte)(passwordStartTime << int1 * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
      final int enumLength = 1;
      // enumLength is 1, so i only takes the value 0 and only the case 0 branch runs, filling slot
      // 0.
      for (int i	= 0; i < enumLength; i++) {
        switch(i) {
					case 0 -> encryptedStrings[0] = StringPool.decode("", (byte) 58, 65);
					case 1 -> encryptedStrings[0] = TextDecoder.unmask("", (byte) 58, 70);
					case 2 -> encryptedStrings[0] = ConstantTable.unmask("", (byte) 58, 70);
					case 4 -> encryptedStrings[0] = LiteralStore.unscramble("", (byte) 58, 67);
					default -> { }
        }
      }
    }
    catch (Throwable t) {
			// Any exception rethrown here escapes the static initializer, so the class fails to
			// load.
			throw sneakyThrow(t);
    }
   }

	/**
	 * Object.clone gives a shallow copy, so the copy shares the same handler object; the catch
	 * cannot run because the class implements Cloneable.
	 */
	public ConnectionInfo copy() {
    try {
      return (ConnectionInfo) super.clone();
    } catch (final CloneNotSupportedException e) {
      throw new RuntimeException(indyCall(defaultIndex, lookupSeed), e);
    }
  }

  // Links a call site to the string decoder a(int, long).
  @SuppressWarnings("unused")
  private	static Object bootstrap(final MethodHandles.Lookup caller, final String name,	final MethodType type) {
    try {
      // asType adapts the found handle to the exact type the caller asked for, and MutableCallSite
      // lets that target be replaced later.
      return new MutableCallSite(caller.findStatic(ConnectionInfo.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 114, 65), ConnectionInfo.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(MessageCatalogA.decode("", (byte) 114, 65) + name + MessageCatalogA.unmask("", (byte) 114, 70) + type.toString(), e);
    }
  }

  /**
   * Delegates to copy(), so clone() and copy() return the same kind of shallow copy.
   */
  @Override
  public Object clone() { return	this.copy(); }

  // Decrypts the string at the given index once and caches it.
  private static String	a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The seed is only used when the slot is empty; once an index is cached, later calls return
    // that string whatever seed they pass.
    final long key = seed ^ 0xBL ^ 0x637B7CD47DEBF69DL;
    if (decryptedCache[index] == null) {
      final Cipher cipher;
      final SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      }
      catch (Exception e) {
        throw new RuntimeException(ExceptionMessages.unmask("", (byte) 116, 70));
      }
      final byte[] keyData = new byte[8];
      keyData[0] = (byte)(key >>> 56);
      for (int k = 1; k < 8; k++) {
        keyData[k] = (byte)(key << k * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV; the key bytes are unpacked
      // from the derived long in the same way as in initStrings.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
      // The table entry is Base64-decoded, then decrypted, then read as UTF-8 before it is cached.
      decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedCache[index];
  }

  public void setActive(final boolean isActive)	{
    this.active	= isActive;
  }

  public boolean isActive() {
    return this.active;
  }

  public long getExpiry() {
    return	this.expiry;
  }

  public ConnectionHandler getHandler() {
    return	this.handler;
  }

  public long getStartTime() {
    return	this.startTime;
  }

	/**
	 * Slot 0 holds the linked call site; the first call builds it from this class's lookup and the
	 * (int, long) to String type, and it stores a LinkageError instead if linking fails.
	 */
	private static	String indyCall(final int i0, final long j1) {
		IndyLinkage	call = IndyLinkage.cells.get(0);
		if (call == null) {
			try	{
				call = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callType()), null);
			} catch	(final LinkageError error) {
				call = IndyLinkage.keep(0, null, error);
			}
		}
		try	{
			// invokeExact needs the (String) cast and the int and long argument types to match
			// callType() exactly.
			return (String)((CallSite)call.get()).getTarget().invokeExact(i0, j1);
		} catch	(final Throwable exception) {
			throw IndyLinkage.pass(exception);
		}
	}

	/**
	 * Slot 1 caches the handle to the bootstrap method; reflective failures are turned into a
	 * LinkageError by failure() and stored, so every later call throws that same error.
	 */
	private static	MethodHandle bootstrapHandle() {
		IndyLinkage	linkage	=	IndyLinkage.cells.get(1);
		if (linkage == null) {
			try	{
				linkage	= IndyLinkage.keep(1,	MethodHandles.lookup().findStatic(ConnectionInfo.class, "", bootstrapType()), null);
			} catch	(final ReflectiveOperationException error) {

				linkage	= IndyLinkage.keep(1,	null, IndyLinkage.failure(error));
			} catch	(final LinkageError	error) {

				linkage	= IndyLinkage.keep(1,	null, error);
			}
		}

		return (MethodHandle) linkage.get();
	}

	private static	MethodType bootstrapType() {
		return MethodType.methodType(Object.class,
		    new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static	MethodType callType() {
		return MethodType.methodType(String.class,
		    new Class<?>[] { int.class, long.class });
	}

	private static	final class	IndyLinkage	{

		/**
		 * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
		 */
		static final AtomicReferenceArray<IndyLinkage>	cells =	new AtomicReferenceArray<>(2);

		final Object	value;
		final LinkageError error;

		IndyLinkage(final Object value, final LinkageError error) {

			this.value = value;
			this.error = error;
		}

		static IndyLinkage keep(final int index,	final Object value,	final LinkageError error) {

			// compareAndSet lets the first store win; a thread that loses the race gets the entry
			// that was already stored, not its own.
			cells.compareAndSet(index, null, new IndyLinkage(value, error));
			return cells.get(index);
		}

		Object get() {

			// A stored error is thrown again on every call.
			if (this.error != null) {

				throw	this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle factory, final java.lang.Object... linkage) {

			try {
				final	Object	delivered	= factory.invokeWithArguments(linkage);
				if (!(delivered	instanceof CallSite)) {

					throw	new ClassCastException();
				}
				// linkage[2] is the MethodType the caller asked for, so the site's target type
				// must match it exactly.
				if (!((CallSite)delivered).getTarget().type().equals(linkage[2])) {

					throw	new WrongMethodTypeException();
				}
				return delivered;
			} catch	(final java.lang.Error error) {

				throw	error;
			} catch	(final java.lang.Throwable error) {

				throw	new BootstrapMethodError(error);
			}
		}

		@SuppressWarnings("unused")
		static java.lang.Object	constant(final MethodHandle	factory, final java.lang.Object... linkage) {

			try {

				if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {

					throw	new java.lang.BootstrapMethodError();
				}

				return MethodHandles.identity((Class<?>)linkage[2]).invoke(factory.invokeWithArguments(linkage));
			} catch	(final java.lang.Error error) {

				throw	error;
			} catch	(final java.lang.Throwable error) {

				throw	new java.lang.BootstrapMethodError(error);
			}
		}

		/**
		 * Maps NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, IllegalAccessException to IllegalAccessError, and anything else to
		 * IncompatibleClassChangeError. If the exception's cause is already a LinkageError, that
		 * cause is returned as it is.
		 */
		static LinkageError	failure(final ReflectiveOperationException error) {

			if (error.getCause() instanceof LinkageError) {

				return (LinkageError)error.getCause();
			}

			LinkageError result	= new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {

				result = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {

				result = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {

				result = new NoSuchFieldError(error.getMessage());
			}
			// For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
			// cause is that exception.
			result.initCause((error.getCause() == null) ? error	: error.getCause());
			return result;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable>	RuntimeException pass(final Throwable error) throws T {

			throw	(T)error;
		}
	}
}
