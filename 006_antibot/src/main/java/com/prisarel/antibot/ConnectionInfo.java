/*
 * Holds an IpAddress, an optional label and a Metadata for one connection, and builds its toString
 * text from four fixed fragments that are stored encrypted. A static initializer sets numeric
 * keys, allocates two four-slot arrays and fills the encoded array through initStrings. Each
 * fragment is fetched through a decodeX helper that lazily links a MutableCallSite made by the
 * bootstrap method c, whose target is a. That target Base64-decodes the entry, decrypts it with a
 * DES key derived from the seed, and caches the text. CallSiteCell records each linked call site
 * or its linkage failure, so every later call reuses the first outcome.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionInfo {
    /**
     * Address passed to the constructor; read by getConfig and printed by toString.
     */
    final IpAddress config;
    
    /**
     * Base64 ciphertexts, indexed like textCache; four slots, since bootCacheSize is
     * Integer.reverse(536870912) = 4 (bit 29 moves to bit 2).
     */
    private static String[] strings;
    
    private static int bootCacheSize;
    
    private static long keyB;
    
    private static long keyH;
    
    /**
     * Set and used only inside initStrings, where it is XORed with the same constant that a
     * applies to its seed.
     */
    private static long decryptKey;
    
    private static long keyF;
    
    private static int keyE;
    
    private static int textCacheSize;
    
    /**
     * Decrypted texts; a slot stays null until a first decrypts that index, after which the stored
     * String is returned as is.
     */
    private static String[] textCache;
    
    private static int keyG;
    
    private static long keyD;
    
    final Metadata meta;
    
    /**
     * May be null; toString then prints the text "null" in its place, by the rules of string
     * concatenation.
     */
    @Nullable
    final String label;
    
    private static long keyA;
    
    private static int keyC;
    
    private static int offset;
    
    // Looked up by name from the bootstrap method c; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Cache hits return without using seed, so only the first call for an index decides which
        // key decrypts it.
        long keyLong = seed ^ 0x58L ^ 0x9E0E775C62C2B9BFL;
        if (textCache[index] == null) {

            Cipher cipher;
            SecretKeyFactory factory;

            try {
                // Both algorithm names come from byte arrays; a failure to obtain either is
                // rethrown unchecked, with a message built by CipherFailureText.
                cipher = Cipher.getInstance(new String(new byte[]{
                    68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                    68, 69, 83
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.decode("\u0562\u056f\u056e\u0531\u0571\u056d\u0568\u0571\u057c\u056b\u0538\u056b\u0579\u0580\u0576\u0570\u057e\u0584\u0540\u08cc\u08a7\u08c5\u08ce\u08d2\u08cb\u08d5\u08c2\u08e3\u08d6\u08dc\u08d2",
                        (byte) 67, 69));
            }

            // Splits keyLong big-endian into the 8-byte DES key: for example 0x0102030405060708
            // gives bytes 01 through 08, since shifting left by i*8 and then right by 56 isolates
            // byte i counted from the top.
            byte[] bytes = new byte[8];
            bytes[0] = (byte)(keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte)(keyLong << (i * 8) >>> 56);
            }

            // The IV is eight zero bytes; DESKeySpec reads the first 8 bytes of the array as the
            // key.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // strings[index] must already hold Base64 text, so initStrings has to run before any
            // call; a wrong key or padding surfaces as BadPaddingException from doFinal.
            textCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return textCache[index];
    }
    
    public IpAddress getConfig() {
        return config;
    }
    
    @Override
    public String toString() {
        // Indices come from the static keys: offset 0, keyC 1, keyE 2, keyG 3. The four fragments
        // are therefore strings slots 0 to 3 in order, each decrypted with its paired long as
        // seed.
        return decodeOne(offset, keyA ^ keyB) + getConfig() + decodeTwo(keyC, keyD) + getLabel() + decodeThree(keyE, keyF) + getMeta() + decodeFour(keyG, keyH);
    }
    
    /**
     * Fills strings with the four encoded entries; any Throwable, including checked cipher
     * exceptions, escapes unchecked through sneakyThrow, which during static initialization makes
     * class initialization fail.
     */
    private static void initStrings() {
        try {
            int total;
            
            decryptKey = 6136453609212383382L;
            final long keyLong = decryptKey ^ 0x9E0E775C62C2B9BFL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{
                68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103
            }, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{
                68, 69, 83
            }, StandardCharsets.UTF_8));
            final byte[] bytes = new byte[8];
            bytes[0] = (byte)(keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte)(keyLong << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, the same mode that a uses.
            cipher.init(2, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            
            // With total at 1 the loop runs only for i = 0, and case 0 alone writes all four slots
            // of strings.
            total = 1;
            for (int i = 0; i < total; i++) {
                switch (i) {
                    case 0: {
                        // Each entry comes from a helper decode given two small constants; the
                        // result is the Base64 text that a later decodes.
                        strings[0] = FirstEntryText.decode("\u0149\u0154\u014c\u013c\u014c\u0149\u012c\u0150\u0145\u013d\u0123\u0119\u0169\u0160\u0156\u0138\u016a\u015e\u0159\u012f\u0146\u013a\u012a\u0142\u012e\u014d\u0132\u0129\u0173\u0137\u017b\u014d\u0170\u0178\u013a\u0174\u0176\u015e\u0153\u0158\u0159\u0160\u0180\u0155\u0151\u0155\u0140\u0183\u016a\u0159\u0180\u0188\u0171\u0159\u0156\u0157",
                                (byte) 50, 66);
                        strings[1] = SecondEntryText.decode("\u0476\u04b5\u04a7\u04a0\u04a5\u0495\u04c1\u0488\u0489\u049c\u04a6\u049c\u04b1\u04b0\u04bd\u0492\u04c7\u048e\u04a2\u04b5\u04ab\u04b1\u049e\u049f",
                                (byte) 50, 68);
                        strings[2] = ThirdEntryText.decode("\u013a\u011c\u012a\u0148\u0131\u012c\u0163\u013a\u0136\u0152\u0140\u011d\u0124\u0121\u0141\u0159\u0163\u0163\u0125\u0148\u013e\u016f\u0136\u0137",
                                (byte) 50, 65);
                        strings[3] = FourthEntryText.decode("\u055e\u0554\u0549\u0521\u0525\u055f\u0541\u0549\u0541\u053b\u052c\u0536",
                                (byte) 50, 70);
                    }
                    break;
                    case 1: {
                        strings[0] = FirstFallbackText.decode("\u0554\u055f\u0557\u0547\u0557\u0554\u0537\u055b\u0550\u0548\u052e\u0524\u0574\u056b\u0561\u0543\u0575\u0569\u0564\u053a\u0551\u0545\u0535\u054d\u0539\u0558\u053d\u0534\u057e\u0542\u0586\u0558\u057b\u0583\u0545\u057f\u0581\u0569\u055e\u0563\u0564\u056b\u058c\u0582\u056c\u058e\u0584\u0551\u056b\u0556\u0584\u057b\u058c\u0564\u0561\u0562",
                                (byte) 50, 70);
                        strings[1] = SecondFallbackText.decode("\u010e\u014d\u013f\u0138\u013d\u012d\u0159\u0120\u0121\u0134\u0141\u013b\u0159\u0144\u013d\u0167\u0161\u0142\u016c\u0164\u013b\u015f\u0136\u0137",
                                (byte) 50, 66);
                        strings[2] = ThirdFallbackText.decode("\u04a2\u0484\u0492\u04b0\u0499\u0494\u04cb\u04a2\u049e\u04ba\u04a6\u04cd\u04a0\u04d1\u04c1\u049d\u04a1\u04a1\u04d2\u04cc\u04d5\u04a1\u049e\u049f",
                                (byte) 50, 68);
                        strings[3] = FourthFallbackText.decode("\u0568\u0569\u055d\u0527\u0554\u0563\u0567\u0536\u0558\u0528\u056b\u0536",
                                (byte) 50, 69);
                    }
                    break;
                    case 2: {
                        strings[0] = SpareEntryText.decode("\u054f\u0549\u0554\u0566\u053e\u0555\u0535\u054f\u055b\u0551\u054f\u0560\u0529\u054e\u0571\u0552\u0542\u056d\u0573\u0572\u054c\u0544\u0541\u0542",
                                (byte) 50, 70);
                    }
                    break;
                    case 4: {
                        strings[0] = LastEntryText.decode("\u0112\u015e\u013a\u0128\u012f\u011f\u0143\u0140\u0140\u0134\u013b\u013d\u015b\u0133\u015e\u0154\u0128\u016e\u0144\u0129\u0162\u0139\u0136\u0137",
                                (byte) 50, 66);
                    }
                    break;
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    @Nullable
    public String getLabel() {
        return label;
    }
    
    public Metadata getMeta() {
        return meta;
    }
    
    // Bootstrap method, looked up by name; links each call site to the static method a.
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // The descriptor that fixes the target's type is itself decoded, and the class loader
            // of ConnectionInfo resolves the types it names.
            final MethodType typeDescriptor = MethodType.fromMethodDescriptorString(
                DescriptorText.decode("\u0532\u0554\u0556\u0536\u055a\u0579\u0571\u0587\u0573\u0542\u0580\u0576\u0584\u057e\u0547\u056c\u058e\u058d\u0585\u058b\u0585\u055a",
                    (byte) 78, 69),
                ConnectionInfo.class.getClassLoader()
            );
            // name plays no part in choosing the target; it appears only in the failure message
            // below.
            final MethodHandle methodHandle = lookup.findStatic(ConnectionInfo.class, new String(new byte[]{ 97 }, StandardCharsets.UTF_8), typeDescriptor);
            // asType adapts the handle to the requested (int, long) String type, throwing
            // WrongMethodTypeException if it cannot, which the catch below wraps.
            return new MutableCallSite(methodHandle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapFailureText.decode("\u0502\u050f\u050e\u04d1\u0511\u050d\u0508\u0511\u051c\u050b\u04d8\u050b\u0519\u0520\u0516\u0510\u051e\u0524\u04e0\u086c\u0847\u0865\u086e\u0872\u086b\u0875\u0862\u0883\u0876\u087c\u0872\u04f8",
                    (byte) 78, 68) + name
                    + ThirdFallbackText.decode("\u04d9", (byte) 78, 68)
                    + type.toString(), e);
        }
    }
    
    /**
     * Stores the three values as given; label may be null, and the other two are not checked.
     */
    public ConnectionInfo(IpAddress config, @Nullable String label, Metadata meta) {
        this.config = config;
        this.label = label;
        this.meta = meta;
    }
    
    /**
     * T is inferred as RuntimeException at the call site, so a checked throwable is rethrown
     * without being declared; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
    
    /**
     * Uses cells slot 0: it links the call site on first use and caches either the site or the
     * LinkageError, so a failed link fails the same way on every later call.
     */
    private static String decodeOne(int arg0, long arg1) { 
      CallSiteCell linked = CallSiteCell.cells.get(0);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
        } catch (LinkageError error) {
          linked = CallSiteCell.keep(0, null, error);
        }
      }
      try {
        // invokeExact requires the String cast and the (int, long) argument types to match the
        // call site type precisely.
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable t) {
        throw CallSiteCell.pass(t);
      }
    }
    /**
     * Slot 1 caches the handle for c; a reflective failure is converted by failure into the
     * matching LinkageError before caching.
     */
    private static MethodHandle bootstrapHandle() { 
      CallSiteCell linked = CallSiteCell.cells.get(1);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(1,
              MethodHandles.lookup().findStatic(ConnectionInfo.class, "c", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
        } catch (LinkageError error) {
          linked = CallSiteCell.keep(1, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    private static MethodType decodeType() {
      return MethodType.methodType(String.class, int.class, long.class);
    }
    /**
     * Same scheme as decodeOne, using slot 2 and its own call-site name.
     */
    private static String decodeTwo(int arg0, long arg1) { 
      CallSiteCell linked = CallSiteCell.cells.get(2);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
        } catch (LinkageError error) {
          linked = CallSiteCell.keep(2, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable t) {
        throw CallSiteCell.pass(t);
      }
    }
    /**
     * Same scheme as decodeOne, using slot 3.
     */
    private static String decodeThree(int arg0, long arg1) { 
      CallSiteCell linked = CallSiteCell.cells.get(3);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
        } catch (LinkageError error) {
          linked = CallSiteCell.keep(3, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable t) {
        throw CallSiteCell.pass(t);
      }
    }
    /**
     * Same scheme as decodeOne, using slot 4.
     */
    private static String decodeFour(int arg0, long arg1) { 
      CallSiteCell linked = CallSiteCell.cells.get(4);
      if (linked == null) {
        try {
          linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
        } catch (LinkageError error) {
          linked = CallSiteCell.keep(4, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
      } catch (Throwable t) {
        throw CallSiteCell.pass(t);
      }
    }
    // Caches, per slot, either the linked value or the linkage error it failed with.
    private static final class CallSiteCell {
        /**
         * Five slots: 0, 2, 3 and 4 for the four call sites and 1 for the bootstrap handle; each
         * slot is written at most once.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCell keep(int index,Object value,LinkageError error) {
            // compareAndSet keeps the first cell; a thread that loses the race reads back the
            // winner's cell, so all callers see one outcome per slot.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }       
        Object get() {
            // A cached error is rethrown as the same instance each time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * args are lookup, name and type, so args[2] is the requested MethodType, and the returned
         * site must be a CallSite whose target has exactly that type. Errors pass through
         * unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap,Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if(!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            }catch (Error e) {
                throw e;
            }catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap,Object... args) {
            try {
                if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }catch (Error e) {
                throw e;
            }catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Returns a LinkageError cause as is. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, defaulting
         * to IncompatibleClassChangeError, and chains the original cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if(cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                err = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(cause.getMessage());
            }
            err.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return err;
        }
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T { 
          throw (T) cause; 
        }
      }
    static {
      // Runs once at class load; the keys must be set and both arrays allocated before
      // initStrings, which writes into strings.
      offset = Integer.reverse(0);
      keyA = Long.reverse(7568619861019497642L);
      keyB = Long.reverse(1873497444986126336L);
      // Shift counts are taken mod 32: 60 becomes 28 and ~60 + 1 = -60 becomes 4. So 2^28 >>> 28 =
      // 1 and 2^28 << 4 overflows to 0, giving keyC = 1.
      keyC = 268435456 >>> 60 | 268435456 << ~60 + 1;
      keyD = Long.reverse(8289195801398777002L);
      // Likewise 195 mod 32 = 3 and -195 mod 32 = 29, so 16 >>> 3 = 2 and 16 << 29 overflows to 0,
      // giving keyE = 2.
      keyE = 16 >>> 195 | 16 << ~195 + 1;
      keyF = Long.reverse(8289195801398777002L);
      // -1073741824 has only bits 31 and 30 set; reversed they land on bits 0 and 1, so keyG = 3.
      keyG = Integer.reverse(-1073741824);
      keyH = Long.reverse(8289195801398777002L);
      // Integer.reverse(2^29) = 2^2, so the decrypted cache gets 4 slots, matching strings.
      textCacheSize = Integer.reverse(536870912);
      bootCacheSize = Integer.reverse(536870912);
      textCache = new String[textCacheSize];
      strings = new String[bootCacheSize];
      initStrings();
    }
    
}
