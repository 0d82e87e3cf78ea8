/*
 * Wraps a symmetric cipher so that Netty buffers are encrypted or decrypted whole, with one
 * doFinal call per buffer. The constructor reads its key algorithm name and its transformation
 * name from a two-entry table of Base64, DES-encrypted strings, which the static initializer fills
 * before any instance exists. Each name is fetched through a call site that is linked on first
 * use, bound by the bootstrap method c to method a, and cached in the Linkage slots together with
 * any linkage failure. Method a decrypts an entry only once and keeps the plain text, so later
 * lookups of the same index skip the cipher work.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Encrypts or decrypts buffer contents with a cipher whose settings are kept in an encrypted string table
public class DesCipherCodec implements CodecDelegate {

  /**
   * Copies of the JCE mode constants; the constructor picks one of them from its boolean.
   */
  private static final int encryptMode;
  private static final int decryptMode;
  /**
   * Offsets into the arrays passed to doFinal and writeBytes; all are zero, so each array is used
   * from its start.
   */
  private static final int outputOffset = 0;
  private static final int inputOffset = 0;
  private static final int heapInputOffset = 0;

  private static int keyMask;

  /**
   * Together with keyMask this gives the table index of the key algorithm name: 0 & -1 is 0.
   */
  private static int keyOffset;

  /**
   * Value handed to a for the key algorithm lookup; a XORs it further before use, and secondaryKey
   * is set to the same value.
   */
  private static long primaryKey;

  /**
   * Table index of the cipher transformation name, which the constructor reads.
   */
  private static int saltIndex;

  private static long secondaryKey;

  /**
   * Seed for the key of the table cipher built in initStrings.
   */
  private static long tableKey;

  private static int encodedCount;

  /**
   * Plain-text cache indexed like encodedStrings; an entry stays null until a decrypts it.
   */
  private static String[] decodedStrings;

  /**
   * Base64 text of each encrypted entry, stored by initStrings.
   */
  private static String[] encodedStrings;

  private static int decodedCount;

  static {
    encryptMode = Cipher.ENCRYPT_MODE;
    decryptMode = Cipher.DECRYPT_MODE;
    keyOffset = 0;
    keyMask = -1;
    primaryKey = Long.reverse(-8991079923542709611L);
    saltIndex = 1;
    secondaryKey = Long.reverse(-8991079923542709611L);
    // The counts must be set and both arrays allocated before initStrings runs, because it stores
    // into encodedStrings by index.
    decodedCount = 2;
    encodedCount = 2;
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    initStrings();
  }

  /**
   * One cipher per codec, initialized once; after each doFinal it returns to its initialized state
   * with the same key and IV.
   */
  private final Cipher cipher;

  // Sets up the cipher for the given direction, key and IV
  public DesCipherCodec(boolean encrypt, byte[] key, byte[] iv)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
    int mode = encrypt ? encryptMode : decryptMode;
    // The key algorithm name comes from table entry 0 and the transformation from entry 1, both
    // fetched through the lazily linked call sites.
    SecretKeySpec keySpec = new SecretKeySpec(key, decryptStringSiteA(keyOffset & keyMask, primaryKey));
    this.cipher = Cipher.getInstance(decryptStringSiteB(saltIndex, secondaryKey));
    // A key or IV that does not fit the chosen transformation surfaces here as one of the declared
    // exceptions.
    this.cipher.init(mode, keySpec, new IvParameterSpec(iv));
  }

  @Override
  public void encode(ByteBuf in, ByteBuf out) {
    try {
      int inLength = in.readableBytes();
      byte[] inData = CodecWrapper.copyReadable(in);
      // A shared scratch array is reused instead of allocating one per call; it is replaced only
      // when getOutputSize exceeds its length, and the larger array is stored back for later
      // calls.
      byte[] outData = (byte[]) CodecWrapper.sharedBuffer.get();
      int rawOutLength = this.cipher.getOutputSize(inLength);
      if (outData.length < rawOutLength) {
        outData = new byte[rawOutLength];
        CodecWrapper.sharedBuffer.set(outData);
      }

      // doFinal may write fewer bytes than getOutputSize predicted, for example when decryption
      // strips padding, so only newOutLength bytes are copied to out.
      int newOutLength = this.cipher.doFinal(inData, inputOffset, inLength, outData);
      out.writeBytes(outData, outputOffset, newOutLength);
    } catch (Throwable thrown) {
      // Checked cipher exceptions leave through rethrow unchanged, even though encode declares
      // none.
      throw rethrow(thrown);
    }
  }

  @Override
  public ByteBuf decode(ByteBufAllocator allocator, ByteBuf in) {
    try {
      int inLength = in.readableBytes();
      byte[] inData = CodecWrapper.copyReadable(in);
      // A heap buffer is requested so that array() gives a backing array the cipher can write into
      // directly, with no second copy.
      ByteBuf out = allocator.heapBuffer(this.cipher.getOutputSize(inLength));

      // Writing starts at arrayOffset because the backing array of a heap buffer need not begin at
      // the buffer's first byte.
      int newOutLength = this.cipher.doFinal(inData, heapInputOffset, inLength, out.array(), out.arrayOffset());
      // A fresh buffer starts with writer index 0, so setting it to the byte count makes exactly
      // the produced bytes readable.
      out.writerIndex(newOutLength);
      return out;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Bootstrap for the string call sites; binds them to a(int, long)
  private static Object c(MethodHandles.Lookup lookup, String lookupName, MethodType methodType) {
    try {
      // The descriptor text is decoded and parsed with this class's loader to get the exact
      // signature of a, and asType then adapts the handle to the type that was requested.
      MethodType actualType = MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeF("\u04e5\u0507\u0509\u04e9\u050d\u052c\u0524\u053a\u0526\u04f5\u0533\u0529\u0537\u0531\u04fa\u051f\u0541\u0540\u0538\u053e\u0538\u050d", (byte) 1, 70), DesCipherCodec.class.getClassLoader());
      return new MutableCallSite(
          lookup.findStatic(DesCipherCodec.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), actualType)
              .asType(methodType)
      );
    } catch (Exception e) {
      // Any lookup failure becomes a RuntimeException whose message carries the requested name and
      // type.
      throw new RuntimeException(ExceptionMessages.decodeB("\u00e4\u00f1\u00f0\u00b3\u00f3\u00ef\u00ea\u00f3\u00fe\u00ed\u00ba\u00ed\u00fb\u0102\u00f8\u00f2\u0100\u0106\u00c2\u043a\u0449\u044c\u045d\u044f\u0451\u043d\u0462\u00d6", (byte) 1, 66) + lookupName + StringDecoder22.decodeC("\u03f2", (byte) 1, 67) + methodType.toString(), e);
    }
  }

  // Decrypts and caches one entry of the string table; found by name from the bootstrap
  private static String a(int index, long k1) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // k1 is XORed with two constants before use; since both call sites pass the same k1, both
    // table entries are decrypted with one DES key.
    long k2 = k1 ^ 0x54L ^ 0x96f35130e7d9e6ffL;
    String v;
    // Decryption runs only on the first request for an index; later calls return the cached
    // string.
    if (decodedStrings[index] == null) {
      Cipher c;
      SecretKeyFactory f;
      try {
        c = Cipher.getInstance(new String(new byte[]{68, (byte) (9 + 60), (byte) (19 + 64), (byte) (21 + 26), (byte) (47 + 20), (byte) (57 + 9), (byte) (58 + 9), (byte) (14 + 33), (byte) (74 + 6), (byte) (31 + 44), 67, (byte) (76 + 7), (byte) (49 + 4), (byte) (70 + 10), (byte) (82 + 15), (byte) (63 + 37), (byte) (80 + 20), (byte) (27 + 78), (byte) (33 + 77), (byte) (40 + 63)}, StandardCharsets.UTF_8));
        f = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (25 + 58)}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        throw new RuntimeException(StringDecoder2.decodeA("\u017c\u0189\u0188\u014b\u018b\u0187\u0182\u018b\u0196\u0185\u0152\u0185\u0193\u019a\u0190\u018a\u0198\u019e\u015a\u04d2\u04e1\u04e4\u04f5\u04e7\u04e9\u04d5\u04fa", (byte) 77, 65));
      }
      byte[] k3 = new byte[8];
      // Key bytes are taken from k2 most significant first: byte y is (k2 << 8y) >>> 56, so
      // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
      k3[0] = (byte) (((int) (k2 >>> 7 * 8)));
      for (int y = 1; y < 8; y++) {
        k3[y] = (byte) (((int) ((k2 << y * 8) >>> 7 * 8)));
      }

      // The IV is eight zero bytes.
      c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(k3)), new IvParameterSpec(new byte[8]));
      // The entry is Base64-decoded, decrypted and read as UTF-8.
      v = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      decodedStrings[index] = v;
    }

    return decodedStrings[index];
  }

  // Fills the encrypted string table
  private static void initStrings() {
    try {
      tableKey = -6245111411779658603L;
      // Derived like the key in a, but with only the second constant applied.
      long k1 = tableKey ^ 0x96f35130e7d9e6ffL;
      Cipher table;
      SecretKeyFactory f;
      table = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (8 + 61), (byte) (77 + 6), (byte) (36 + 11), (byte) (3 + 64), (byte) (26 + 40), (byte) (30 + 37), (byte) (10 + 37), (byte) (66 + 14), 75, (byte) (25 + 42), (byte) (35 + 48), (byte) (49 + 4), (byte) (45 + 35), (byte) (76 + 21), (byte) (61 + 39), (byte) (35 + 65), (byte) (22 + 83), 110, (byte) (87 + 16)}, StandardCharsets.UTF_8));
      f = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (24 + 45), 83}, StandardCharsets.UTF_8));
      byte[] k3 = new byte[8];
      k3[0] = (byte) (((int) (k1 >>> 7 * 8)));
      for (int y = 1; y < 8; y++) {
        k3[y] = (byte) (((int) ((k1 << y * 8) >>> 7 * 8)));
      }

      table.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(k3)), new IvParameterSpec(new byte[8]));
      {
        // With count fixed at 1, only step 0 runs, and it fills both entries the constructor uses.
        int count = 1;
        for (int step = 0; step < count; step++) {
          switch (step) {
            case 0:
              encodedStrings[0] = InitialTableDecoder.decodeD("\u050c\u050d\u04f2\u0504\u04f3\u0501\u04de\u0500\u0521\u0502\u0519\u04f0", (byte) 81, 68);
              encodedStrings[1] = StringDecoder2.decodeC("\u04ff\u0523\u050b\u0518\u04e1\u04e6\u04e4\u04e2\u0509\u050b\u0522\u0528\u04e8\u0523\u04fe\u0528\u0503\u0503\u050d\u0531\u0523\u0533\u0508\u0505\u052e\u052c\u053c\u04ee\u053b\u0507\u0507\u0528", (byte) 81, 67);
              break;
            case 1:
              encodedStrings[0] = AlternateTableDecoder.decodeD("\u04f1\u04dc\u050b\u04f7\u0523\u0518\u04e7\u04e6\u04e4\u0518\u04f7\u04f0", (byte) 81, 68);
              encodedStrings[1] = StringDecoder2.decodeD("\u04ff\u0523\u050b\u0518\u04e1\u04e6\u04e4\u04e2\u0509\u050b\u0522\u0528\u04e8\u0523\u04fe\u0528\u0503\u0503\u050d\u0531\u0523\u0532\u0523\u0521\u0512\u050c\u0518\u0527\u0535\u04f4\u0539\u0541\u04fc\u0522\u0534\u0513\u0531\u0502\u0525\u0537\u0528\u0542\u0517\u0510", (byte) 81, 68);
              break;
            case 2:
              encodedStrings[0] = ReserveTableDecoder.decodeF("\u0564\u0570\u0558\u057e\u0582\u0562\u0565\u056c\u056f\u0582\u0560\u0555", (byte) 81, 70);
              break;
            case 4:
              encodedStrings[0] = SpareTableDecoder.decodeE("\u055d\u053d\u0548\u055b\u0553\u0564\u056a\u0579\u058a\u0587\u0587\u057b\u0591\u0550\u0567\u0583\u0563\u0556\u0593\u0557\u0559\u0573\u0560\u0561", (byte) 81, 69);
              break;
            default:
              break;
          }
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Throws any Throwable without wrapping it: the cast to T is erased, so checked exceptions
   * escape methods that do not declare them, and the RuntimeException return type lets callers
   * write throw rethrow(...) to end a branch.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

 /**
  * Links slot 0 on first call by running the bootstrap with this class's lookup, then invokes the
  * site's target with exact (int, long) types to return the table string.
  */
 private static java.lang.String decryptStringSiteA(int idx, long checkSum) {
  Linkage g = Linkage.cells.get(0);
  if (g == null) {
    try {
      g = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", decryptStringType()), null);
    } catch (java.lang.LinkageError e) {
      // A linkage failure is stored as well, so every later call rethrows the same error instead
      // of trying to link again.
      g = Linkage.keep(0, null, e);
    }
  }
  try {
    return (java.lang.String) ((java.lang.invoke.CallSite) g.get()).getTarget().invokeExact(idx, checkSum);
  } catch (java.lang.Throwable e) {
    throw Linkage.pass(e);
  }
 };
 /**
  * Holds one lazily linked value or the LinkageError from linking it; cells has three slots: 0 and
  * 2 for the two string call sites and 1 for the bootstrap handle.
  */
 private static final class Linkage {
   static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(3);
   final Object value;
   final java.lang.LinkageError error;

   Linkage(Object value, java.lang.LinkageError error) {
     this.value = value;
     this.error = error;
   }

   static Linkage keep(int slot, Object value, java.lang.LinkageError error) {
     // compareAndSet keeps only the first stored result; a thread that loses a race reads back the
     // winner's value, so all callers of a slot share one outcome.
     cells.compareAndSet(slot, null, new Linkage(value, error));
     return cells.get(slot);
   }

   Object get() {
     if (error != null) {
       throw error;
     }
     return value;
   }

   /**
    * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target type
    * equals the requested type in args[2]; Errors pass through unchanged and other throwables
    * become BootstrapMethodError.
    */
   static Object site(java.lang.invoke.MethodHandle t, java.lang.Object... args) {
     try {
       java.lang.Object s = t.invokeWithArguments(args);
       if (!(s instanceof java.lang.invoke.CallSite))
         throw new java.lang.ClassCastException();
       if (!((java.lang.invoke.CallSite) s).getTarget().type().equals(args[2]))
         throw new java.lang.invoke.WrongMethodTypeException();
       return s;
     } catch (java.lang.Error e) { throw e; }
     catch (java.lang.Throwable e) { throw new java.lang.BootstrapMethodError(e); }
   }

   /**
    * Runs a bootstrap that must take a Lookup first and have at least two parameters, then casts
    * its result through an identity handle for the Class in args[2].
    */
   static Object constant(java.lang.invoke.MethodHandle t, java.lang.Object... args) {
     try {
       if (t.type().parameterCount() < 2 || t.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
         throw new java.lang.BootstrapMethodError();
       return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(t.invokeWithArguments(args));
     } catch (java.lang.Error e) { throw e; }
     catch (java.lang.Throwable e) { throw new java.lang.BootstrapMethodError(e); }
   }

   /**
    * Maps a reflective failure to the matching LinkageError and returns a LinkageError cause as it
    * is; for example, NoSuchMethodException becomes NoSuchMethodError with the same message and
    * the original as its cause.
    */
   static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
     if (e.getCause() instanceof java.lang.LinkageError)
       return (java.lang.LinkageError) e.getCause();
     java.lang.LinkageError t = new java.lang.IncompatibleClassChangeError(e.getMessage());
     if (e instanceof java.lang.IllegalAccessException)
       t = new java.lang.IllegalAccessError(e.getMessage());
     if (e instanceof java.lang.NoSuchMethodException)
       t = new java.lang.NoSuchMethodError(e.getMessage());
     if (e instanceof java.lang.NoSuchFieldException)
       t = new java.lang.NoSuchFieldError(e.getMessage());
     t.initCause(e.getCause() == null ? e : e.getCause());
     return t;
   }

   /**
    * Rethrows unchecked in the same way as rethrow, here for whatever the invoked target throws.
    */
   static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable e) throws T {
     throw (T) e;
   }
 }

 /**
  * Looks up c as a static method once and caches it in slot 1; a ReflectiveOperationException is
  * converted by failure, so get() rethrows it as a LinkageError.
  */
 private static java.lang.invoke.MethodHandle bootstrapHandle() {
  Linkage g = Linkage.cells.get(1);
  if (g == null) {
    try {
      g = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(DesCipherCodec.class, "c", bootstrapType()), null);
    } catch (java.lang.ReflectiveOperationException e) {
      g = Linkage.keep(1, null, Linkage.failure(e));
    } catch (java.lang.LinkageError e) {
      g = Linkage.keep(1, null, e);
    }
  }
  return (java.lang.invoke.MethodHandle) g.get();
 };
 /**
  * The signature (Lookup, String, MethodType) returning Object, which matches c.
  */
 private static java.lang.invoke.MethodType bootstrapType() {
  java.lang.Class<?>[] p = new java.lang.Class[3];
  p[0] = java.lang.invoke.MethodHandles.Lookup.class;
  p[1] = java.lang.String.class;
  p[2] = java.lang.invoke.MethodType.class;
  return java.lang.invoke.MethodType.methodType(java.lang.Object.class, p);
 };
 /**
  * The signature (int, long) returning String, which is the signature of a and the exact type both
  * sites pass to invokeExact.
  */
 private static java.lang.invoke.MethodType decryptStringType() {
  java.lang.Class<?>[] p = new java.lang.Class[2];
  p[0] = int.class;
  p[1] = long.class;
  return java.lang.invoke.MethodType.methodType(java.lang.String.class, p);
 };
 /**
  * Works like decryptStringSiteA but links slot 2 with its own site name.
  */
 private static java.lang.String decryptStringSiteB(int idx, long checkSum) {
  Linkage g = Linkage.cells.get(2);
  if (g == null) {
    try {
      g = Linkage.keep(2, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", decryptStringType()), null);
    } catch (java.lang.LinkageError e) {
      g = Linkage.keep(2, null, e);
    }
  }
  try {
    return (java.lang.String) ((java.lang.invoke.CallSite) g.get()).getTarget().invokeExact(idx, checkSum);
  } catch (java.lang.Throwable e) {
    throw Linkage.pass(e);
  }
 };
}
