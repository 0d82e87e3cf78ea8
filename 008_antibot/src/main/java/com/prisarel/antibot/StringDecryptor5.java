/*
 * Decrypts Base64-encoded strings held in StringDecryptor4's static arrays and caches each result
 * by index. It links its two decryption entry points through method-handle call sites that are
 * created lazily and kept in CallLinkage.cells. It also offers small parsing and arithmetic
 * helpers. The static initializer sets StringDecryptor4's constants, allocates its two-slot
 * arrays, fills them, and only then resolves the label through invokeDecrypt. invokeDecrypt and
 * invokeDecryptAlt each build their call site once through the shared bootstrap handle and then
 * reuse that slot. If building fails, the slot keeps the linkage error instead. The parse helpers
 * return a supplied default rather than throwing on null or malformed text.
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor5 {
    private static int siteSelector;
    private static int decodedCount;
    private static long bootstrapSeed;
    private static double scaleFactor;
    private static int mask;
    private static String cipherLabel;
    private static int tableSize;
    private static String[] separatorCode;
    private static int keySeed;
    private static int secondaryFlag;

    // Fills the shared lookup tables and resolves the label string once.
    static {
        // These assignments write StringDecryptor4's static fields, not this class's own, and they
        // must come before the arrays below are sized from decryptedSize and encodedSize.
        StringDecryptor4.charsIndex = 0;
        StringDecryptor4.charsKey = Long.reverse(-9170563110989352089L);
        StringDecryptor4.notFoundIndex = -1;
        StringDecryptor4.matchFlag = 1;
        StringDecryptor4.missFlag = 0;
        StringDecryptor4.ratioFactor = Double.longBitsToDouble(Long.reverse(39426L));
        StringDecryptor4.decryptedSize = 2;
        StringDecryptor4.encodedSize = 2;
        StringDecryptor4.labelIndex = 1;
        StringDecryptor4.labelMask = -1;
        StringDecryptor4.labelKey = Long.reverse(-9170563110989352089L);
        // Both arrays hold two entries, so indices 0 and 1 are the only valid ones for
        // decryptCached and for the table fill.
        StringDecryptor4.decrypted = new String[StringDecryptor4.decryptedSize];
        StringDecryptor4.encoded4B = new String[StringDecryptor4.encodedSize];
        // Runs before the label lookup below, because decryptCached reads encoded4B and so the
        // entries it needs must already be set.
        StringDecryptor4.initTables();
        // labelIndex & labelMask is 1 & -1, which is 1; masking with -1 keeps every bit, so the
        // label is resolved from slot 1.
        StringDecryptor4.label = invokeDecrypt(StringDecryptor4.labelIndex & StringDecryptor4.labelMask,
                StringDecryptor4.labelKey);
    }
  
    // Decrypts the encoded string at the given index with a DES key derived from the long, caching the result.
    private static String decryptCached(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's long XORed with two constants, so the same long always yields
        // the same key.
        long keyBits = j ^ 9L ^ 0x42ffb23fd551ffb2L;
        // The cache is checked by index alone: once slot i is filled, later calls return it
        // whatever key they pass.
        if (StringDecryptor4.decrypted[i] == null) {
          Cipher cipher;
          SecretKeyFactory factory;
          
          try {
            // The transformation and algorithm names are rebuilt from UTF-8 byte arrays each time
            // a slot is decrypted for the first time.
            cipher = Cipher.getInstance(new String(new byte[] {
                     68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 
                     100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
  
            factory = SecretKeyFactory.getInstance(new String(new byte[] { 
                  68, 69, 83 }, StandardCharsets.UTF_8));
          } catch (Exception e) {
            // A missing algorithm or padding is rethrown as an unchecked RuntimeException, so
            // callers never handle the checked lookup exceptions.
            throw new RuntimeException(Decoder15.decode("\u04ab\u04b8\u04b7\u047a\u04ba\u04b6\u04b1\u04ba\u04c5\u04b4\u0481\u04b4\u04c2\u04c9\u04bf\u04b9\u04c7\u04cd\u0489\u080c\u081c\u081a\u0815\u0811\u0817\u0829\u081a\u0826\u0807\u0818\u0825\u0825", (byte) 49, 67));
          } 
  
          byte[] keyBytes = new byte[8];
          // Key bytes are taken big-endian: each left shift drops the higher bytes and >>> 56
          // keeps the next one, so keyBits 0x0102030405060708 gives bytes 01 through 08.
          keyBytes[0] = (byte)(int)(keyBits >>> 56L);
          keyBytes[1] = (byte)(int)(keyBits << 8L >>> 56L);
          keyBytes[2] = (byte)(int)(keyBits << 16L >>> 56L);
          keyBytes[3] = (byte)(int)(keyBits << 24L >>> 56L);
          keyBytes[4] = (byte)(int)(keyBits << 32L >>> 56L);
          keyBytes[5] = (byte)(int)(keyBits << 40L >>> 56L);
          keyBytes[6] = (byte)(int)(keyBits << 48L >>> 56L);
          keyBytes[7] = (byte)(int)(keyBits << 56L >>> 56L);
          
          // Mode 2 is Cipher.DECRYPT_MODE.
          cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
          // The stored entry is Base64-decoded, decrypted and read as UTF-8; encoded4B[i] must be
          // non-null here, or the Base64 decoder throws.
          StringDecryptor4.decrypted[i] = new String(cipher.doFinal(Base64.getDecoder().decode(StringDecryptor4.encoded4B[i])), StandardCharsets.UTF_8);
        } 
        return StringDecryptor4.decrypted[i];
    }

    /**
     * Returns def for null and for any text Integer.valueOf rejects, such as "12a", " 5" with its
     * leading space, or a value beyond the int range; "+5" gives 5.
     */
    public static Integer parseInteger(String str, Integer def) {
        if (str == null) return def; 
        try {
          return Integer.valueOf(str);
        } catch (NumberFormatException e) {
          return def;
        } 
    }

    private static void initTables() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // The key comes from the same XOR with 0x42ffb23fd551ffb2L that decryptCached uses, here
        // without the extra ^ 9.
        StringDecryptor4.cipherSeed = -1815596286247052024L;
        long raw = StringDecryptor4.cipherSeed ^ 0x42ffb23fd551ffb2L;
        Cipher cipher = Cipher.getInstance(new String(new byte[] {
              68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 
              67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, 
              StandardCharsets.UTF_8));

        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { 
              68, 69, 83 }, 
              StandardCharsets.UTF_8));

        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)(int)(raw >>> 56L);

        // Byte i is (raw << 8*i) >>> 56, the same big-endian layout as in decryptCached; for i =
        // 3, the shift drops the top three bytes and keeps the fourth.
        for(int i = 1; i < keyBytes.length; ++i) {
          keyBytes[i] = (byte)(int)(raw << i * 8 >>> 56L);
        }

        cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        for(int i = 0, n = 1; i < n; ++i) {
          switch (i) {
            case 0:
              // Both slots receive the same encoded text with the same arguments, passed through
              // two different decoders.
              StringDecryptor4.encoded4B[0] = DecryptorA.decode("\u043f\u042b\u0439\u042b\u0424\u043c\u0451\u0436\u040f\u0435\u0441\u0444\u042c\u0435\u0415\u043b\u0431\u0435\u042f\u043b\u0442\u043c\u0429\u042a", (byte)11, 68);
              StringDecryptor4.encoded4B[1] = MessageDecoderE.decode("\u043f\u042b\u0439\u042b\u0424\u043c\u0451\u0436\u040f\u0435\u0441\u0444\u042c\u0435\u0415\u043b\u0431\u0435\u042f\u043b\u0442\u043c\u0429\u042a", (byte)11, 68);
              break;
            case 1:
              StringDecryptor4.encoded4B[0] = StringDecoder7.decode("\u0530\u051c\u052a\u051c\u0515\u052d\u0542\u0527\u0500\u0526\u052b\u051f\u0526\u051d\u052b\u0524\u050e\u054a\u053e\u0520\u054c\u0553\u051a\u051b", (byte)11, 70);
              StringDecryptor4.encoded4B[1] = MessageDecoderF.decode("\u00fe\u00ea\u00f8\u00ea\u00e3\u00fb\u0110\u00f5\u00ce\u00f4\u00f9\u00f9\u00ec\u00fa\u00d3\u010d\u00ec\u0107\u010e\u00e9\u00d4\u0121\u00e8\u00e9", (byte)11, 66);
              break;
            case 2:
              StringDecryptor4.encoded4B[0] = ChainDecoder.decode("\u0521\u0520\u0522\u051b\u053c\u04fd\u051d\u0500\u0535\u052a\u0514\u0520\u051f\u054b\u0542\u0517\u0551\u0519\u0527\u0526\u050c\u051d\u051a\u051b", (byte)11, 69);
              break;
            case 4:
              StringDecryptor4.encoded4B[0] = CipherMessageDecoder.decodeText("\u053a\u0537\u0517\u053c\u0545\u04fd\u0523\u0531\u051d\u053b\u053a\u0521\u053d\u0529\u0509\u054a\u0545\u0540\u0522\u0531\u0510\u052d\u051a\u051b", (byte)11, 69);
              break;
          }
        } 
    }

    /**
     * n is widened to double before the multiply, so large values lose precision instead of
     * overflowing; d = 0 gives an infinity or NaN rather than an exception.
     */
    public static double scaleRatio(long n, long d) {
        return (n * StringDecryptor4.ratioFactor) / d;
    }
  
    /**
     * Double.valueOf trims surrounding whitespace and accepts forms such as "1e3" (1000.0), "NaN"
     * and "Infinity"; null and any other unparsable text return def.
     */
    public static Double parseDouble(String str, Double def) {
        if (str == null) return def;
        try {
          return Double.valueOf(str);
        } catch (NumberFormatException e) {
          return def;
        } 
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType). It finds a static method of
     * StringDecryptor4 whose name and descriptor are built from encoded data, adapts it to the
     * requested type with asType, and wraps it in a MutableCallSite, whose target can later be
     * replaced.
     */
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
          return new MutableCallSite(lookup.findStatic(
            StringDecryptor4.class, new String(new byte[] { 
                  97 }, StandardCharsets.UTF_8), 
            MethodType.fromMethodDescriptorString(
            CipherMessageDecoder.decode(
                  "\u045e\u0480\u0482\u0462\u0486\u04a5\u049d\u04b3\u049f\u046e\u04ac\u04a2\u04b0\u04aa\u0473\u0498\u04ba\u04b9\u04b1\u04b7\u04b1\u0486", (byte)43, 67), 
                  StringDecryptor4.class.getClassLoader()))
            .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // type appended to the message and the original exception kept as the cause.
            throw new RuntimeException(
                  Decoder8.decode(
                  "\u0499\u04a6\u04a5\u0468\u04a8\u04a4\u049f\u04a8\u04b3\u04a2\u046f\u04a2\u04b0\u04b7\u04ad\u04a7\u04b5\u04bb\u0477\u07fa\u080a\u0808\u0803\u07ff\u0805\u0817\u0808\u0814\u07f5\u0806\u0813\u0813\u0490", (byte)43, 67)
                    + name + StringDecoder10.decode("\u0521", (byte)43, 69) + type.toString(), 
                  e);
    
        } 
    }

    @Nullable
    public static Double parseDouble(String str) {
        return StringDecryptor4.parseDoubleOrDefault(str, (Double)null);
    }
  
    /**
     * c counts as a match when indexOf finds it in the string fetched through invokeDecryptAlt;
     * notFoundIndex is -1, so any index from 0 up matches. The result is the low bit of matchFlag
     * (1, true) or of missFlag (0, false), and the string is fetched again on every call.
     */
    public static boolean isVowel(char c) {
        return (invokeDecryptAlt(StringDecryptor4.charsIndex, StringDecryptor4.charsKey)
                .indexOf(c) > StringDecryptor4.notFoundIndex) ? ((StringDecryptor4.matchFlag & 1) != 0) : ((StringDecryptor4.missFlag & 1) != 0);
    }
  
    @Nullable
    public static Short parseShort(String str) {
      return StringDecryptor4.parseShortOrDefault(str, (Short)null);
    }
  
    @Nullable
    public static Long parseLong(String str) {
      return StringDecryptor4.parseLongOrDefault(str, (Long)null);
    }

    /**
     * The first call builds the call site in slot 0 through the bootstrap handle, and later calls
     * reuse whatever that slot holds.
     */
    private static String invokeDecrypt(int index, long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), 
                      MethodHandles.lookup(), 
                      "\u3e80", 
                      decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the slot, so every later call rethrows the same
                // error instead of trying to link again.
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type; the (String) cast supplies the
            // return type, and without it the call would fail with WrongMethodTypeException.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Checked throwables from the target are rethrown unchanged through pass, without
            // wrapping.
            throw CallLinkage.pass(thrown);
        }
    }
  
    /**
     * The handle is cached in slot 1 and shared by both invokeDecrypt and invokeDecryptAlt.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(
                      StringDecryptor4.class, "c", 
                      bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into the matching LinkageError, so this slot
                // can store and rethrow them like the other slots do.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
  
    /**
     * The standard bootstrap shape, matching the signature bootstrapSite declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { 
            MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must agree with the (int, long) arguments and String result used at each invokeExact call;
     * site also checks the linked target against this type.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = { 
              Integer.TYPE, Long.TYPE };

        return MethodType.methodType(String.class, parameters);
    }
  
    /**
     * Same as invokeDecrypt but uses slot 2, so its call site and any cached error are independent
     * of slot 0.
     */
    private static String invokeDecryptAlt(int index, long key) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
          try {
              linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), 
                    "\u3e80", decryptType()), null);
          } catch (LinkageError error) {
              linked = CallLinkage.keep(2, null, error);
          }
      }
      try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
          throw CallLinkage.pass(thrown);
      }
    }

    /**
     * Slot 0 holds invokeDecrypt's call site, slot 1 the bootstrap handle and slot 2
     * invokeDecryptAlt's call site; each entry keeps either a value or the LinkageError raised
     * while producing it.
     */
    private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(3); final Object value; final LinkageError error;
    
      CallLinkage(Object val, LinkageError err) { this.value = val; this.error = err; }
    
      static CallLinkage keep(int slot, Object val, LinkageError err) {
          // compareAndSet admits only the first result into an empty slot; a thread that loses a
          // race returns the winner's entry and drops its own.
          cells.compareAndSet(slot, null, new CallLinkage(val, err));
          return (CallLinkage)cells.get(slot);
      }
    
      Object get() {
          // Rethrows the stored error on every call, so a failed slot never recovers.
          if (this.error != null) throw this.error; 
          return this.value;
      }
      
      /**
       * args are (lookup, name, type), so args[2] is the requested MethodType that the linked
       * target's type must equal.
       */
      static Object site(MethodHandle bsm, Object... args) {
        try {
            Object call = bsm.invokeWithArguments(args);
            if (!(call instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite)call).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return call;
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError((Throwable)e);
        } 
      }
      
      static Object constant(MethodHandle bsm, Object... args) {
        try {
          if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
            throw new BootstrapMethodError(); 
          return MethodHandles.identity((Class)args[2]).<Object>invoke(bsm.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable e) {
          throw new BootstrapMethodError((Throwable)e);
        } 
      }

      static LinkageError failure(ReflectiveOperationException rex) {
          // A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is
          // the default, replaced by the more specific error for access, method or field failures.
          if (rex.getCause() instanceof LinkageError) return (LinkageError)rex.getCause(); 
          LinkageError err = new IncompatibleClassChangeError(rex.getMessage());
          if (rex instanceof IllegalAccessException) err = new IllegalAccessError(rex.getMessage()); 
          if (rex instanceof NoSuchMethodException) err = new NoSuchMethodError(rex.getMessage()); 
          if (rex instanceof NoSuchFieldException) err = new NoSuchFieldError(rex.getMessage());
  
          // The new error's cause is the original exception's cause when it has one, or else the
          // exception itself.
          err.initCause((rex.getCause() == null) ? (Throwable)rex : rex.getCause()); return err;
      }
    
      /**
       * T is inferred as RuntimeException at the call site, so checked throwables escape
       * undeclared; the return type only lets callers write throw pass(t), because the method
       * never returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
          throw (T)t;
      }
    }
}
