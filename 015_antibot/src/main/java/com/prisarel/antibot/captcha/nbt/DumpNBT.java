/*
 * Prints the structure of a gzip-compressed NBT file named by the first argument or, with no
 * argument, prints two encrypted messages to standard error. Each message is fetched through a
 * call site built lazily by the bootstrap method c, which binds it to a. a decrypts one Base64
 * entry of encodedStrings with a key derived from its long argument and caches the text in
 * decodedStrings. The static block must run first, since it sizes both tables and fills
 * encodedStrings through initTables. Linkage caches each call site, the bootstrap handle, or the
 * error from building them, so later calls reuse the first stored result.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CipherStringHelper;
import com.prisarel.antibot.ChunkStringHelper;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringCrypt;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoder22;
import com.prisarel.antibot.StringDecoder23;
import com.prisarel.antibot.StringDecoder3;

import java.io.DataInputStream;
import java.io.FileInputStream;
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
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
  private static int fileArgIndex = Integer.reverse(0);
  private static int countIndex = Integer.reverse(0);
  private static int encodedCount;
  /**
   * Rotating 512 right by 8 gives 2, the number of cached decrypted slots.
   */
  private static int decodedCount = (512 >>> 168 | 512 << ~168 + 1);
  private static long seed;
  private static long keyPartA;
  private static long keyPartB;
  private static long keyPartC;
  private static long keyPartD;
  private static int blockSize;
  private static String[] encodedStrings;
  private static String[] decodedStrings;

  public static void main(String[] args) throws IOException {
    // With a path argument the three streams are opened in order and closed in reverse by
    // try-with-resources, so the data stream reads the decompressed bytes of the file.
    if (args.length > 0) {
      try (FileInputStream fis = new FileInputStream(args[fileArgIndex]);
          GZIPInputStream gis = new GZIPInputStream(fis);
          DataInputStream dis = new DataInputStream(gis)) {
        // Parsing starts at the root compound tag, and its describe result is printed.
        NbtTag2 tag = NbtCompoundEntry.read(dis);
        System.out.println(tag.describe());
      }
    } else {
      // countIndex is 0 and blockSize is 1, so the two lines come from entries 0 and 1 of the
      // string tables.
      System.err.println(firstMessage(countIndex, keyPartA ^ keyPartB));
      System.err.println(secondMessage(blockSize, keyPartC ^ keyPartD));
    }
  }

  // Decrypts the encoded string at the given index once and caches the result.
  // Looked up by name from the call site bootstrap method c.
  private static String a(int n, long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's long is XORed with fixed constants to give the 64-bit key material n3.
    long n3 = n2 ^ 0x79L ^ 0x1c5d4175c2f17abL;
    // Once an index is filled, later calls return the cached text without touching the cipher; n
    // must be 0 or 1, or the array access throws ArrayIndexOutOfBoundsException.
    if (decodedStrings[n] == null) {
      Cipher instance;
      SecretKeyFactory instance2;
      try {
        instance = Cipher.getInstance(new String(new byte[] { (byte) (66 + 2), (byte) (26 + 43), (byte) (76 + 7),
                (byte) (40 + 7), (byte) (42 + 25), (byte) (18 + 48), (byte) (50 + 17), (byte) (8 + 39),
                (byte) (58 + 22), (byte) (46 + 29), (byte) (43 + 24), 83, (byte) (34 + 19), 80, (byte) (7 + 90),
                (byte) (62 + 38), (byte) (77 + 23), (byte) (95 + 10), (byte) (67 + 43), (byte) (66 + 37) }, StandardCharsets.UTF_8));
        instance2 = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Algorithm lookup failures are rethrown unchecked with a decoded message.
        throw new RuntimeException(ErrorMessages.decode("\u0537\u0544\u0543\u0506\u0546\u0542\u053d\u0546\u0551\u0540\u050d\u0540\u054e\u0555\u054b\u0545\u0553\u0559\u0515\u054a\u0549\u0559\u055e\u054e\u0554\u054e\u051d\u055d\u0552\u0565\u0521\u0537\u0569\u0562\u0566\u0545\u053a\u054d", (byte) 24, 69));
      }
      // The key is the eight bytes of n3 from most to least significant: for i = 1, shifting left
      // by 8 drops the top byte and >>> 56 keeps the next one.
      byte[] key = new byte[8];
      key[0] = (byte) (n3 >>> 56);
      int i = 1;
      while (i < 8) {
        key[i] = (byte) (n3 << i * 8 >>> 56);
        ++i;
      }
      // Mode 2 is Cipher.DECRYPT_MODE, so doFinal below turns ciphertext into plaintext.
      instance.init(2, instance2.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      // The stored entry is Base64 text; it is decoded to bytes, decrypted, and read as UTF-8
      // before caching.
      decodedStrings[n] = new String(instance.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
    }
    return decodedStrings[n];
  }

  // Bootstrap method that binds call sites to the string decryption method a.
  private static Object c(MethodHandles.Lookup lookup, String s, MethodType mt) {
    try {
      // The static method named by the byte array is found with the descriptor decoded by
      // CipherStringHelper, and asType adapts it to the requested type mt so invokeExact callers
      // match it; the name s does not choose the target.
      return new MutableCallSite(lookup.findStatic(DumpNBT.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringHelper.decode("\u00d7\u00f9\u00fb\u00db\u00ff\u011e\u0116\u012c\u0118\u00e7\u0125\u011b\u0129\u0123\u00ec\u0111\u0133\u0132\u012a\u0130\u012a\u00ff", (byte) 24, 65), DumpNBT.class.getClassLoader())).asType(mt));
    } catch (Exception e) {
      // The failure message appends the call-site name and type, and the original exception is
      // kept as the cause.
      throw new RuntimeException(ChunkStringHelper.decode("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u0125\u0124\u0134\u0139\u0129\u012f\u0129\u00f8\u0138\u012d\u0140\u00fc\u0112\u0144\u013d\u0141\u0120\u0115\u0128\u010f", (byte) 24, 66) + s + StringDecoder10.decode("\u0437", (byte) 24, 67) + mt.toString(), e);
    }
  }

  static {
    // Both arrays exist before initTables runs, since it writes into encodedStrings.
    decodedStrings = new String[decodedCount];
    // Reversing bit 30 moves it to bit 1, so encodedStrings also has two entries.
    encodedCount = Integer.reverse(1073741824);
    encodedStrings = new String[encodedCount];
    // A and C hold the same reversed constant, and so do B and D, so both messages pass the same
    // long to a and differ only in their index.
    keyPartA = Long.reverse(-527134398509441421L);
    keyPartB = Long.reverse(-7061644215716937728L);
    // Rotating 16 right by 4 gives 1, the index of the second message.
    blockSize = (16 >>> 100 | 16 << ~100 + 1) & ~0;
    keyPartC = Long.reverse(-527134398509441421L);
    keyPartD = Long.reverse(-7061644215716937728L);
    initTables();
  }

  private static void initTables() {
    try {
      DumpNBT.seed = -3568768670312368865L;
      long n = DumpNBT.seed ^ 0x1c5d4175c2f17abL;
      Cipher instance = Cipher.getInstance(new String(new byte[] { 68, (byte) (2 + 67), (byte) (42 + 41),
              (byte) (21 + 26), (byte) (44 + 23), (byte) (44 + 22), (byte) (64 + 3), (byte) (44 + 3),
              (byte) (72 + 8), (byte) (49 + 26), 67, (byte) (74 + 9), (byte) (3 + 50), (byte) (67 + 13),
              (byte) (93 + 4), (byte) (71 + 29), (byte) (51 + 49), (byte) (77 + 28), (byte) (76 + 34),
              (byte) (18 + 85) }, StandardCharsets.UTF_8));
      SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
      byte[] key = new byte[8];
      key[0] = (byte) (n >>> 56);
      for (int i = 1; i < 8; ++i) {
        key[i] = (byte) (n << i * 8 >>> 56);
      }
      instance.init(2, instance2.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
      // With j at 1 the loop body runs only for n5 = 0, so the case 0 branch supplies both encoded
      // entries.
      int j = 1;
      int n5 = 0;
      while (n5 < j) {
        switch (n5) {
          case 4: {
            DumpNBT.encodedStrings[0] = StringDecoder23.decode("\u055c\u055b\u0582\u0570\u0543\u058c\u056e\u057c\u0585\u0552\u0552\u0560\u0598\u0589\u0592\u058b\u058a\u0576\u0568\u0571\u057e\u056a\u0567\u0568", (byte) 88, 69);
            break;
          }
          case 1: {
            DumpNBT.encodedStrings[0] = StringCrypt.decode("\u0529\u050d\u04f3\u050e\u0507\u0528\u0536\u0527\u051d\u0537\u04fc\u0515\u0519\u0502\u0538\u0521\u050e\u0500\u0518\u0508\u0516\u0529\u0502\u0503\u0520\u051e\u0540\u0551\u0526\u050b\u0533\u054c\u054a\u0558\u052e\u0534\u050c\u0553\u0534\u0517\u0518\u0556\u0528\u0525", (byte) 88, 67);
            DumpNBT.encodedStrings[1] = StringDecoder22.decodeC("\u0527\u0520\u04ee\u04f8\u0508\u0527\u051b\u0518\u0508\u04fe\u052a\u0536\u0543\u051d\u0540\u0504\u0531\u0503\u051d\u0501\u0504\u051c\u0541\u0549\u0549\u0530\u0508\u0541\u0510\u0533\u052a\u050d\u0554\u054d\u0531\u0523\u052a\u054a\u055a\u0559\u053a\u053b\u054a\u053f\u0562\u053a\u054c\u0563\u0555\u053d\u0558\u055b\u0540\u0533\u0530\u0531", (byte) 88, 67);
            break;
          }
          case 2: {
            DumpNBT.encodedStrings[0] = StringDecoder22.decodeA("\u015e\u0194\u0161\u0182\u017a\u0196\u0166\u01a6\u01a4\u01a2\u01af\u01a2\u01aa\u01a2\u01b4\u0181\u01a5\u018a\u0173\u01a9\u0175\u01bb\u0182\u0183", (byte) 88, 65);
            break;
          }
          case 0: {
            DumpNBT.encodedStrings[0] = StringDecoder3.decode("\u0580\u0564\u054a\u0565\u055e\u057f\u058d\u057e\u0574\u058e\u0553\u056c\u0570\u0559\u058f\u0578\u0565\u0557\u056f\u055f\u056d\u0580\u0559\u055a\u0577\u0575\u0597\u05a8\u057d\u0562\u058a\u05a3\u059a\u058d\u05a2\u0581\u05b1\u0580\u056f\u0586\u059e\u0591\u05a9\u057c", (byte) 88, 70);
            DumpNBT.encodedStrings[1] = StringCrypt.decodeAlt("\u057e\u0577\u0545\u054f\u055f\u057e\u0572\u056f\u055f\u0555\u0581\u058d\u059a\u0574\u0597\u055b\u0588\u055a\u0574\u0558\u055b\u0573\u0598\u05a0\u05a0\u0587\u055f\u0598\u0567\u058a\u0581\u0564\u05ab\u05a4\u0588\u057a\u0581\u05a1\u05b1\u05b0\u0591\u0592\u05a4\u05b4\u056f\u0593\u05b9\u05ba\u05af\u05a9\u05b7\u0591\u0591\u059a\u0587\u0588", (byte) 88, 70);
            break;
          }
        }
        ++n5;
      }
    } catch (Throwable t) {
      // Any failure leaves the static initializer, so class initialization fails with
      // ExceptionInInitializerError, or with the Error itself if it is one.
      throw sneakyThrow(t);
    }
  }

  /**
   * Generic erasure makes the cast unchecked, so a checked Throwable is thrown without being
   * declared; the return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

  private static String firstMessage(final int n, final long n2) {
    // Cell 0 caches this message's call site; the first call builds it from the bootstrap handle
    // with this class's lookup, the site name and the (int, long) to String type.
    final AtomicReferenceArray<Linkage> cells = Linkage.cells;
    Linkage linkage = cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callType()), null);
      } catch (final LinkageError linkageError) {
        // A linking error is cached as well, so every later call rethrows it from get instead of
        // retrying.
        linkage = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      // invokeExact needs the static types to match callType exactly, which the int and long
      // parameters and the String cast provide.
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
    }
    catch (final Throwable t) {
      // Any throwable from the target, checked ones included, is rethrown unchanged.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    final AtomicReferenceArray<Linkage> cells = Linkage.cells;
    // Cell 1 holds the handle for c, shared by both message call sites.
    Linkage linkage = cells.get(1);
    if (linkage == null) {
      MethodHandle handle;
      LinkageError failure;
      try {
        handle = MethodHandles.lookup().findStatic(DumpNBT.class, "c", bootstrapType());
        failure = null;
      }
      catch (final ReflectiveOperationException ex) {
        handle = null;
        // Reflective failures become the matching LinkageError so they can be cached and rethrown
        // like the JVM's own linkage errors.
        failure = Linkage.failure(ex);
      }
      catch (final LinkageError linkageError) {
        handle = null;
        failure = linkageError;
      }
      linkage = Linkage.keep(1, handle, failure);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType callType() {
    return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
  }

  private static String secondMessage(final int n, final long n2) {
    final AtomicReferenceArray<Linkage> cells = Linkage.cells;
    // Works as firstMessage does, but caches its call site in cell 2 under its own site name.
    Linkage linkage = cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callType()), null);
      } catch (final LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }
    }
    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
    }
    catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  // Caches each lazily linked call site or bootstrap handle, or the error raised while linking it.
  private static final class Linkage
  {
    /**
     * Three slots: 0 and 2 for the two call sites, 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
      // compareAndSet keeps only the first stored result and the read afterwards returns it, so
      // racing threads all use the same value or error.
      cells.compareAndSet(n, null, new Linkage(o, linkageError));
      return cells.get(n);
    }

    Object get() {
      if (this.error != null) {
        // The cached error is thrown again on every access; the value is returned only when no
        // error was stored.
        throw this.error;
      }
      return this.value;
    }

    static Object site(final MethodHandle methodHandle, final Object... array) {
      try {
        final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
        // The bootstrap result must be a CallSite whose target type equals the requested type,
        // passed as the third argument, as invokedynamic linkage requires.
        if (!(invokeWithArguments instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
          throw new WrongMethodTypeException();
        }
        return invokeWithArguments;
      }
      catch (final Error error) {
        // Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
        throw error;
      }
      catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(final MethodHandle methodHandle, final Object... array) {
      try {
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
      }
      catch (final Error error) {
        throw error;
      }
      catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(final ReflectiveOperationException ex) {
      // A LinkageError cause is returned as is; otherwise the exception type picks the subclass,
      // defaulting to IncompatibleClassChangeError, and the cause or the exception itself is
      // attached.
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError)ex.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(ex.getMessage());
      }
      linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
      return linkageError;
    }

    /**
     * Uses the same unchecked generic cast as sneakyThrow to rethrow any Throwable undeclared.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }
}
