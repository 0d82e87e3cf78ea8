/*
 * Handles Netty channel events for the anti-bot layer. When a channel becomes active it creates a
 * NettyConnection session and installs a ConnectionCheck built from the store's settings. When the
 * channel goes inactive it clears the handler and notifies the store. Exceptions are logged at a
 * level chosen by their type, with message text produced at runtime. Base64 strings are stored in
 * encryptedStrings by initEncodedStrings during class initialisation, decrypted on demand by a()
 * and cached in decryptedStrings5. The decryptSite methods reach their text through call sites
 * linked lazily and kept in CallLinkage.cells.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.ReadTimeoutException;

import java.io.IOException;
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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class NettyAntiBotHandler extends AbstractBotHandler {
  private static int noArgs;

  private static int flagBitA;

  private static int maskC;

  private static int encryptedCount;

  @Getter
  private final SettingsStore plugin;

  private static int	shiftCount;

  private static int	maskP;

  private static long	keyHighB2;

  /**
   * Rotating zero by any distance gives zero, so this is 0, and maskB & maskC passes index 0 to
   * decryptSite0.
   */
  private static int	maskB	= 0 >>> 118	 |	(0 << ~118+1);

  private static long	keyHighA2;

  /**
   * Holds Base64 ciphertext, filled once by initEncodedStrings. Each slot is decrypted by a() into
   * the same index of decryptedStrings5.
   */
  private static String[]	encryptedStrings;
  /**
   * After the static block this equals the array length, so it is 9.
   */
  private static int	decryptedCount;
  private static long	keyLongA;
  private static long	keyLongB;
  private static int	maskO;
  private static int	maskNeg;
  private static long	desKeySeed;
  private static int	maybeShift;
  private static int	maskD;
  private static int	flagBitC;
  private static long	keyLongC;
  private static long	keyLongD;

  private static int	zeroCount;

  private static long	keyLongE;
  private static int	maskE;
  private static long	keyLongF;
  private static long	keyLongG;
  private static long	keyLongH;
  private static long	keyLongI;
  private static int	flagBitD;
  private static int	zeroIntB;
  private static long	keyLongJ;
  private static long	keyLongK;
  private static int	allBits;
  /**
   * Caches plain text by index. A null slot means that index has not been decrypted yet.
   */
  private static String[]	decryptedStrings5;

  static {
    // Many initialisers use the form x >>> n | x << ~n+1. Because ~n+1 equals -n and int shifts
    // use only the low five bits of the distance, this is a rotate right by n. For example, maskP
    // rotates 786432, which is 3 << 18, by 242; since 242 mod 32 is 18, the result is 3.
    maskC	=Integer.reverse(-1);

    keyLongF	=Long.reverse(8449679226976126545L);

    noArgs	=0 >>> 71 |	(0 << ~71+1);

    maskD	=Integer.reverse(Integer.MIN_VALUE);

    allBits	=-1 >>> 0 | -1 << ~0+1;

    keyLongA	=Long.reverse(8449679226976126545L);

    flagBitA	=Integer.reverse(1073741824);

    keyLongH	=Long.reverse(5711490653534864977L);

    keyLongI	=Long.reverse(4179340454199820288L);

    maskP	 =786432 >>> 242 | 786432 << ~242+1;

    maskO	 =-1 >>> 215 | -1 << ~215+1;

    keyLongK	=Long.reverse(8449679226976126545L);

    flagBitC	=536870912 >>> 27 |	(536870912 << ~27+1);

    keyLongB	=Long.reverse(5711490653534864977L);

    keyLongG	=Long.reverse(4179340454199820288L);

    zeroIntB	=0 >>> 203 |	(0 << ~203+1);

    maskE	=Integer.reverse(-1610612736);

    keyLongJ	=Long.reverse(8449679226976126545L);

    shiftCount =-2147483647 >>> 254 | -2147483647 << -254;


    keyHighA2	=Long.reverse(5711490653534864977L);

    keyHighB2	=Long.reverse(4179340454199820288L);

    maybeShift	=3584 >>> 9 |	3584 << ~9+1;

    keyLongE	=Long.reverse(5711490653534864977L);

    keyLongC	=Long.reverse(4179340454199820288L);

    flagBitD	=Integer.reverse(268435456);

    maskNeg	=-1 >>> 0 | -1 << ~0+1;

    keyLongD	=Long.reverse(8449679226976126545L);

    zeroCount	=0 >>> 0 | 0 << ~0+1;

    decryptedCount =Integer.reverse(-1879048192);

    // 1179648 is 9 << 17. The right shift gives 9, and the left shift by -17, which acts as 15,
    // pushes 9 past bit 31 and leaves 0. The count is therefore 9, and Integer.reverse of
    // 0x90000000 on the line above also gives 9.
    encryptedCount =1179648 >>> 17 | 1179648 << ~17+1;

    // Both arrays must be allocated before initEncodedStrings writes slots 0 to 8. Otherwise class
    // initialisation fails with a NullPointerException.
    decryptedStrings5  =new String[decryptedCount];
    encryptedStrings  =new String[encryptedCount];

    NettyAntiBotHandler.initEncodedStrings();
  }

  // Links a call site to the string decryption method "a".
  private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
    try {
      // The found handle is adapted with asType to the requested type. The caller's exact
      // invocation then matches it, and MutableCallSite keeps that target.
      return new MutableCallSite(lookup.findStatic(NettyAntiBotHandler.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(MethodDescriptorTexts.decrypt("", (byte) 20, 66),
              NettyAntiBotHandler.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      // The error message includes the requested name and type, and the original exception is kept
      // as the cause.
      throw new RuntimeException(LinkErrorTexts.restore("", (byte) 20, 69) + s
          + StringCipherI.unpack("", (byte) 20, 68) + type.toString(), e);
    }
  }

  // Decrypts the string at the given index once and caches it.
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key comes only from the seed argument mixed with two fixed values. The same seed
    // therefore always yields the same key for an index.
    long key = seed ^ 0x5cL ^ 0x38221f1e8270ff13L;
    // Work is done only on the first request for an index. Later calls return the cached string
    // without touching the cipher.
    if (decryptedStrings5[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(StringCipherI.decode("", (byte) 112, 65));
      }
      // The long is split into eight big-endian bytes. For counter 3, shifting left by 24 and then
      // right by 56 isolates the fourth-highest byte.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int counter = 1; counter < 8; counter++) {
        keyBytes[counter] = (byte) (key << (counter * 8) >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The slot is filled only after doFinal succeeds. A bad-padding or block-size failure
      // propagates and leaves it null, so the next call tries again.
      decryptedStrings5[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
          StandardCharsets.UTF_8);
    }
    return decryptedStrings5[index];
  }

  public NettyAntiBotHandler(SettingsStore plugin) {
    this.plugin = plugin;
  }

  @Override
  public void handleException(ChannelHandlerContext ctx, Throwable cause) {
    // The debug flag is read once, so all branches below see the same value.
    boolean debugEnabled = ErrorLogger.isDebug();

    // Read timeouts are logged only in debug mode and carry no details of the exception.
    if (cause instanceof ReadTimeoutException) {
      if (debugEnabled) {
        ErrorLogger.debug(decryptSite0(maskB & maskC, keyLongF), new Object[noArgs]);
      }
    } else if (cause instanceof IOException) {
      // I/O errors are also debug-only, but their message includes the exception's class name, its
      // message and the current handler's class.
      if (debugEnabled)
        ErrorLogger.debug( decryptSite5(maskE,keyLongJ)+
            cause.getClass().getSimpleName()+
            decryptSite6(shiftCount,keyHighA2^keyHighB2) + cause.getMessage()+
            decryptSite7(maybeShift,keyLongE^keyLongC)+ getHandler().getClass().getName()+
            decryptSite8(flagBitD & maskNeg,keyLongD), new Object[zeroCount]);
    } else {
      // Any other throwable is always logged as an error, with the throwable passed along for its
      // stack trace.
      ErrorLogger.error(
          decryptSite1(maskD & allBits,keyLongA)+
              cause.getClass().getSimpleName()+
              decryptSite2(flagBitA,keyLongH^keyLongI)+ cause.getMessage()+
              decryptSite3(maskP & maskO,keyLongK) + getHandler().getClass().getName()+
              decryptSite4(flagBitC,keyLongB^keyLongG),cause,
          new Object[zeroIntB]);
    }
  }

  @Override
  public void channelActive(@Nonnull ChannelHandlerContext ctx) {
    // The session and check are created only while no handler is set. A second activation
    // therefore does not replace an existing check.
    if (handler == null) {
      sessionState = new NettyConnection(ctx.channel());
      setHandler(new ConnectionCheck(plugin.getSettings(), this));
    }
  }

  private static void initEncodedStrings() {
    try {
      desKeySeed =	-8474904060266102030L;
      // The key is derived the same way as in a(): the stored seed is combined with the same fixed
      // value, then split into bytes below.
      long decryptedSeed = NettyAntiBotHandler.desKeySeed ^ 0x38221f1e8270ff13L;

      final Cipher cipher =	Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
      final SecretKeyFactory skf =  SecretKeyFactory.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
      final byte[] desKeyBytes = new byte[8];
      desKeyBytes	[0]	=	(byte)	(decryptedSeed >>>	56);
      for (int counter =	1;	counter <	8;	counter++) {
        desKeyBytes[counter]	=	(byte)	(decryptedSeed	<<	(counter *	8)	>>>	56);
      }
      cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));

      // With a limit of 1 the loop runs once with counter 0. That branch fills slots 0 to 8,
      // matching the array length of 9.
      int stringsToProcess = 1;
      for (int inlineStringCounter = 0; inlineStringCounter	<	stringsToProcess;	inlineStringCounter++) {
        switch (inlineStringCounter) {
          case 4 :
            encryptedStrings[0] = ChannelIdentifierFactory.unmask("",(byte)0x68,67);
            break;
          case 1 :
            encryptedStrings[0] = CredentialTexts.decrypt("",(byte)0x68,66);
            encryptedStrings[1] = EncodedStringsL.resolve("",(byte)0x68,70);
            encryptedStrings[2] = ChannelIdentifierFactory.decrypt("",(byte)0x68,66);
            encryptedStrings[3] = EncodedStringTable7.decrypt("",(byte)0x68,66);
            encryptedStrings[4] = StringCipherI.unmask("",(byte)0x68,67);
            encryptedStrings[5] = EncodedStringsC.decode("",(byte)0x68,65);
            encryptedStrings[6] = DescriptorDecoder2.unmask("",(byte)0x68,67);
            encryptedStrings[7] = CredentialTexts.restore("",(byte)0x68,69);
            encryptedStrings[8] = CredentialTexts.unpack("",(byte)0x68,68);
            break;
          case 2 :
            encryptedStrings[0] = ChannelIdentifierFactory.decrypt("",(byte)0x68,66);
            break;
          case 0 :
            encryptedStrings[0] = EncodedStringTable13.decrypt("",(byte)0x68,66);
            encryptedStrings[1] = DescriptorDecoder3.decode("",(byte)0x68,65);
            encryptedStrings[2] = StringCipherI.unmask("",(byte)0x68,67);
            encryptedStrings[3] = DescriptorDecoder2.decode("",(byte)0x68,65);
            encryptedStrings[4] = StringCipherI.unmask("",(byte)0x68,67);
            encryptedStrings[5] = EncodedStringTable10.unpack("",(byte)0x68,68);
            encryptedStrings[6] = StringCipherI.resolve("",(byte)0x68,70);
            encryptedStrings[7] = EncodedStringTable10.decode("",(byte)0x68,65);
            encryptedStrings[8] = DescriptorDecoder.resolve("",(byte)0x68,70);
            break;
        }
      }
    } catch (Throwable	t) {
      // Any throwable, checked ones included, leaves unchanged through rethrow. Java wraps an
      // exception other than an Error thrown from the static initializer in an
      // ExceptionInInitializerError.
      throw	NettyAntiBotHandler.rethrow(t);
    }
  }

  @Override
  public void channelInactive(@Nonnull ChannelHandlerContext ctx) {
    // The handler is cleared before the store is notified. A later channelActive will then build a
    // fresh session and check.
    setHandler(null);
    plugin.onDisconnect();
  }

  /**
   * The unchecked cast to T lets a checked throwable escape without being declared. The
   * RuntimeException return type exists only so callers can write "throw rethrow(t)", and the
   * method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {

    throw (T) t;
  }

  private static String decryptSite0(int arg0, long arg1) {
    // Cell 0 is this site's slot. Cell 1 belongs to bootstrapHandle, and decryptSite1 to
    // decryptSite8 use cells 2 to 9, which fills all ten entries of the array.
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null) {
      try {
        // A LinkageError from linking is stored in the cell as well. Every later call then
        // rethrows the same error through get() instead of linking again.
        linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(),	MethodHandles.lookup(),	"",	decryptType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact requires the target type to be exactly (int, long) to String. CallLinkage.site
      // checks this when linking, and pass rethrows whatever the target throws, unwrapped.
      return	(String)	((CallSite)	linked.get()).getTarget().invokeExact(arg0,	arg1);
    } catch (Throwable	h) {
      throw	CallLinkage.pass(h);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // The handle is resolved once and shared by every decryptSite method, each passing it to
    // CallLinkage.site.
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(1,
            MethodHandles.lookup()
                .findStatic(NettyAntiBotHandler.class,
                    "",
                    bootstrapType()),
            null);
      } catch	(ReflectiveOperationException ex) {
        // Reflective failures are turned into the matching LinkageError, so the cell holds one
        // kind of error whatever went wrong.
        linked = CallLinkage.keep(1, null, CallLinkage.failure(ex));
      } catch (LinkageError	error) {
        linked = CallLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // This matches the parameter list of bootstrap: a lookup, a name and a requested type.
    return	MethodType.methodType(Object.class,	new	Class<?>[] {
        MethodHandles.Lookup.class,	String.class,	MethodType.class });
  }

  private static MethodType decryptType() {
    // Each decryptSite method compares the linked target's type against this one, so the two must
    // stay identical.
    return	MethodType.methodType(String.class,	new	Class<?>[] { int.class,	long.class	});
  }
  private static String decryptSite1(int arg0, long arg1) {
    CallLinkage linked = CallLinkage.cells.get(2);
    if (linked == null) {
      try {
        // Same scheme as decryptSite0, using cell 2. The int argument here, maskD & allBits, is 1,
        // because reversing Integer.MIN_VALUE moves its top bit to bit 0.
        linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(),	MethodHandles.lookup(),	"",	decryptType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(2, null, error);
      }
    }
    try {
      return	(String)	((CallSite)	linked.get()).getTarget().invokeExact(arg0,	arg1);
    } catch (Throwable	h) {
      throw	CallLinkage.pass(h);
    }
  }
  private static String decryptSite2(int arg0,	long arg1) {
    CallLinkage linked = CallLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(),	MethodHandles.lookup(),	"",	decryptType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(3, null, error);
      }
    }
    try {
      return	(String)	((CallSite)	linked.get()).getTarget().invokeExact(arg0,	arg1);
    } catch (Throwable	h) {
      throw	CallLinkage.pass(h);
    }
  }
  private static String decryptSite3(int arg0,	long arg1) {
    CallLinkage linked = CallLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(),	MethodHandles.lookup(),	"",	decryptType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(4, null, error);
      }
    }
    try {
      return	(String)	((CallSite)	linked.get()).getTarget().invokeExact(arg0,	arg1);
    } catch (Throwable	h) {
      throw	CallLinkage.pass(h);
    }
  }
  private static String decryptSite4(int arg0,	long arg1) {
    CallLinkage linked = CallLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(),	MethodHandles.lookup(),	"",	decryptType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(5, null, error);
      }
    }
    try {
      return	(String)	((CallSite)	linked.get()).getTarget().invokeExact(arg0,	arg1);
    } catch (Throwable	h) {
      throw	CallLinkage.pass(h);
    }
  }
  /**
   * The index argument maskE is Integer.reverse(0xA0000000), which is 5.
   */
  private static String decryptSite5(int arg0,	long arg1) {
    CallLinkage linked = CallLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(),	MethodHandles.lookup(),	"",	decryptType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(6, null, error);
      }
    }
    try {
      return	(String)	((CallSite)	linked.get()).getTarget().invokeExact(arg0,	arg1);
    } catch (Throwable	h) {
      throw	CallLinkage.pass(h);
    }
  }
  private static String decryptSite6(int arg0,	long arg1) {
    CallLinkage linked = CallLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(),	MethodHandles.lookup(),	"",	decryptType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(7, null, error);
      }
    }
    try {
      return	(String)	((CallSite)	linked.get()).getTarget().invokeExact(arg0,	arg1);
    } catch (Throwable	h) {
      throw	CallLinkage.pass(h);
    }
  }
  private static String decryptSite7(int arg0,	long arg1) {
    CallLinkage linked = CallLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(),	MethodHandles.lookup(),	"",	decryptType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(8, null, error);
      }
    }
    try {
      return	(String)	((CallSite)	linked.get()).getTarget().invokeExact(arg0,	arg1);
    } catch (Throwable	h) {
      throw	CallLinkage.pass(h);
    }
  }
  private static String decryptSite8(int arg0,	long arg1) {
    CallLinkage linked = CallLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(),	MethodHandles.lookup(),	"",	decryptType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(9, null, error);
      }
    }
    try {
      return	(String)	((CallSite)	linked.get()).getTarget().invokeExact(arg0,	arg1);
    } catch (Throwable	h) {
      throw	CallLinkage.pass(h);
    }
  }

  // Lazily linked call site or method handle, or the error raised while linking it.
  private static final class CallLinkage {

    final Object value;

    final LinkageError error;

    CallLinkage(Object val,	LinkageError err)	{ value =	val;	error	=	err; }

    /**
     * Only the first result stored for an index is kept. When threads race, the one that loses the
     * compare-and-set drops its own result and returns the winner's.
     */
    static CallLinkage keep(int idx,	Object val,	LinkageError	err)	{
      cells.compareAndSet(idx,	null,	new	CallLinkage(val, err));
      return	cells.get(idx);	}
    /**
     * A stored error is thrown on each access rather than only once.
     */
    Object	get()	{ if	(error	!=	null)	throw	error;	return	value; }
    /**
     * Linking rules are applied by hand. The bootstrap result must be a CallSite, and its target
     * type must equal args[2], the requested MethodType. Errors pass through unchanged and any
     * other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle boot,	Object... args) {
      CallSite	cs;
      try	{
        Object	o = boot.invokeWithArguments(args);
        if (!(o	instanceof	CallSite))	throw	new	ClassCastException();
        cs = (CallSite)	o;
        if (!cs.getTarget().type().equals(args[2]))
          throw	new	WrongMethodTypeException();
        return cs;
      } catch	(Error	e) {
        throw	e;
      } catch	(Throwable t) {
        throw	new	BootstrapMethodError(t);
      }
    }
    /**
     * The bootstrap must take a Lookup first and at least two parameters. Its result is passed
     * through an identity handle for the class in args[2], which converts it to that type or
     * fails.
     */
    static Object constant(MethodHandle boot, Object... args) {
      try {
        if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
          throw	new	BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
      } catch	(Error	e) {
        throw	e;
      } catch	(Throwable t) {
        throw	new	BootstrapMethodError(t);
      }
    }
    /**
     * If the cause is already a LinkageError, that cause is returned. Otherwise
     * IncompatibleClassChangeError is the default, replaced by the error matching the reflective
     * exception type, and the cause is set to the original cause or to the exception itself.
     */
    static LinkageError	failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError)
        return (LinkageError)	ex.getCause();
      LinkageError le	 =	new	IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof	IllegalAccessException)
        le = new	IllegalAccessError(ex.getMessage());
      if (ex	 instanceof	NoSuchMethodException)
        le = new NoSuchMethodError(ex.getMessage());
      if (ex	 instanceof	NoSuchFieldException)
        le = new NoSuchFieldError(ex.getMessage());
      le.initCause(ex.getCause() == null ? ex : ex.getCause());
      return le; }
    /**
     * This works like the outer rethrow, so throwables from a call-site target propagate without
     * being wrapped.
     */
    static <T extends Throwable> RuntimeException	pass(Throwable t)	throws T { throw (T) t; }

    /**
     * The ten slots start as null, which marks an index as not yet linked.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new	AtomicReferenceArray<>(10);
  }
}
