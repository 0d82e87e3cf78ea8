/*
 * Defines an NBT tag whose type name is kept as DES/CBC ciphertext and decrypted when it is first
 * asked for. The static initializer sizes two one-slot arrays and then calls initStrings6, which
 * fills the ciphertext slot through a helper decoder. getTypeName passes index 0 and a seed key to
 * callSite. callSite builds a MutableCallSite through the bootstrap c, bound to a(int, long),
 * which derives the DES key, decrypts the slot and caches the plaintext. Linkage keeps the
 * resolved bootstrap handle and call site, or the error that stopped them, in a shared two-slot
 * array so later calls reuse the first stored result.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoder152;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ErrorMessageDecoder;

import java.io.DataOutputStream;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class StringDecryptor extends NbtTag {
    private static String[] decryptedCache;
    /**
     * Both shifts act on zero, so this is 0; masked with mask6 it becomes the index getTypeName
     * passes down.
     */
    private static int siteId = (0 >>> 46 | 0 << ~46 + 1) & ~0;
    private static int encryptedSize;
    private static int version;
    private static int cacheSize;
    private static String[] encryptedStrings;
    /**
     * Set in initStrings6; the key that a derives comes from its own key argument, not from this
     * field.
     */
    private static long cipherKey;
    private static int enabled;
    private static long seed2;
    /**
     * Reversing all one bits gives -1, so mask6 & siteId leaves siteId unchanged.
     */
    private static int mask6 = Integer.reverse(-1);

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes only what writeId emits; this tag adds no payload bytes of its own.
        this.writeId(stream);
    }

    @Override
    public boolean isCompound() {
        // The static initializer sets enabled to Integer.reverse(MIN_VALUE), which is 1, so this
        // returns true.
        return enabled != 0;
    }

    // Decrypts and caches the string at the given index; found by name "a" from c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The two XORs turn the caller's key into the 64-bit DES key material; callers must pass
        // the matching seed or decryption fails with a padding error.
        key ^= 0xbL;
        key ^= 0x88e70cffd0df356dL;

        // Each slot is decrypted once and then served from decryptedCache; index must be below
        // cacheSize, which is 1, so only 0 is valid.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            try {
                // "DES/CBC/PKCS5Padding"
                cipher = Cipher.getInstance(new String(new byte[]{
                        68, 69, 83, 47, 67, 66, 67, 47, 80,
                        75, 67, 83, 53, 80, 97, 100, 100,
                        105, 110, 103
                }, StandardCharsets.UTF_8));

                // "DES"
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                        68, 69, 83
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked RuntimeException, which
                // callSite passes on unchanged.
                throw new RuntimeException(StringDecoder06.decode("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518\u04d4\u0509\u0508\u0518\u051d\u050d\u0513\u050d\u04dc\u051c\u0511\u0524\u04e0\u0865\u0867\u0868\u0850\u086c\u085f\u087e\u086d\u085a\u0856", (byte) 74, 67));
            }

            // Splits the key into big-endian bytes: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                // Shifting left by 8i drops the i higher bytes, and >>> 56 keeps the next one.
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot holds Base64 text. It is decoded to bytes, decrypted, and read as UTF-8,
            // and a wrong key or corrupt text throws here before anything is cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    // Bootstrap that links the call site to a(int, long); found by name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static decrypt method by name with the descriptor decoded at runtime,
            // then adapts it with asType to the type the caller requested.
            return new MutableCallSite(lookup.findStatic(StringDecryptor.class, new String(new byte[]{
                    97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherMessages.decode("\u0482\u04a4\u04a6\u0486\u04aa\u04c9\u04c1\u04d7\u04c3\u0492\u04d0\u04c6\u04d4\u04ce\u0497\u04bc\u04de\u04dd\u04d5\u04db\u04d5\u04aa", (byte) 55, 68), StringDecryptor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message appends the requested name and type and keeps the original
            // exception as its cause.
            throw new RuntimeException(StringDecoder152.decode("\u0150\u015d\u015c\u011f\u015f\u015b\u0156\u015f\u016a\u0159\u0126\u0159\u0167\u016e\u0164\u015e\u016c\u0172\u012e\u0163\u0162\u0172\u0177\u0167\u016d\u0167\u0136\u0176\u016b\u017e\u013a\u04bf\u04c1\u04c2\u04aa\u04c6\u04b9\u04d8\u04c7\u04b4\u04b0\u0150", (byte) 55, 66) + name + ErrorMessageDecoder.decode("\u0127", (byte) 55, 66) + type.toString(), e);
        }
    }

    @Override
    public int typeId() {
        // version is 0 after static initialization.
        return version;
    }

    private static void initStrings6() {
        try {
            // Fixes cipherKey before the cipher below is set up with the same XOR and byte split
            // as in a.
            cipherKey = 7657005544536535727L;
            long key = cipherKey;
            key ^= 0x88e70cffd0df356dL;
            // "DES/CBC/PKCS5Padding"
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
                    68, 69, 83, 47, 67, 66, 67, 47, 80,
                    75, 67, 83, 53, 80, 97, 100, 100,
                    105, 110, 103
            }, StandardCharsets.UTF_8));
            // "DES"
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{
                    68, 69, 83
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // e is fixed at 1, so the body runs once with i = 0, and only the first case stores
            // into encryptedStrings[0].
            for (int i = 0, e = 1; i < e; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderG.decode("\u04b1\u0491\u04b5\u048c\u04c1\u04a4\u04c3\u0492\u0498\u0490\u0494\u048d", (byte) 48, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.decode("\u053a\u053b\u0554\u0530\u0533\u0521\u0529\u0525\u0527\u053e\u0561\u054e\u0571\u0565\u053c\u052d\u056a\u0528\u054b\u0579\u0547\u0552\u053f\u0540", (byte) 48, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = Base64Decoder.decode("\u0116\u012c\u0142\u0126\u0144\u010f\u0127\u0118\u0161\u0140\u014a\u015d\u0130\u011b\u0142\u0152\u0160\u013a\u0158\u0169\u015d\u0145\u0132\u0133", (byte) 48, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder11.decode("\u012b\u012a\u015b\u0155\u0132\u0149\u0158\u0152\u015f\u0118\u0114\u0160\u0143\u015a\u0140\u013a\u015f\u0120\u0146\u016c\u013f\u0145\u0132\u0133", (byte) 48, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Passes any throwable on unchanged, checked ones included; inside the static
            // initializer this fails class initialization.
            throw rethrow(e);
        }
    }

    @Override
    public String getTypeName() {
        // mask6 is -1 and siteId is 0, so this requests slot 0 with seed2 as the key.
        return callSite(mask6 & siteId, seed2);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The unchecked cast lets a checked throwable escape without being declared; the method
        // never returns, and the RuntimeException return type lets callers write throw rethrow(e).
        throw (T) throwable;
    }

    private static String callSite(int index, long key) {
        // Slot 0 of the shared array caches the linked call site, or the LinkageError from a
        // failed link, which is rethrown on every later call.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Invokes bootstrap c with a lookup, a name and the (int, long)String type, and
                // site checks that the result is a CallSite of exactly that type.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError throwable) {
                linkage = Linkage.keep(0, null, throwable);
            }
        }
        try {
            // invokeExact needs the static types int, long and String to match the site's target
            // exactly, hence the cast on the result.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Slot 1 caches the handle to c. A lookup failure is turned into the matching
                // LinkageError, so a repeated call throws the same error.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException throwable) {
                linkage = Linkage.keep(1, null, Linkage.failure(throwable));
            } catch (LinkageError throwable) {
                linkage = Linkage.keep(1, null, throwable);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        // (Lookup, String, MethodType)Object, the signature that c declares.
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decodeType() {
        Class<?>[] types = new Class<?>[2];
        types[0] = int.class;
        types[1] = long.class;
        // (int, long)String, the signature of a and of the call site it backs.
        return MethodType.methodType(String.class, types);
    }

    private static final class Linkage {
        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first result into a slot, and the slot is then read back
            // so racing threads all use that same value.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored failure is thrown again on each access rather than retried.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType; a site whose target differs is rejected.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException throwable) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the error class, with IncompatibleClassChangeError as the default.
            if (throwable.getCause() instanceof LinkageError) return (LinkageError) throwable.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(throwable.getMessage());
            if (throwable instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(throwable.getMessage());
            if (throwable instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(throwable.getMessage());
            if (throwable instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(throwable.getMessage());
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            linkageError.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        seed2 = Long.reverse(2688599115648254550L);
        version = 0 >>> 41 | 0 << ~41 + 1;
        enabled = Integer.reverse(Integer.MIN_VALUE);
        // Shift distances use only their low five bits: 4 >>> 2 is 1 and 4 << 30 overflows to 0,
        // so cacheSize is 1.
        cacheSize = (4 >>> 34 | 4 << ~34 + 1) & ~0;
        // In the same way, 8 >>> 3 is 1 and 8 << 29 overflows to 0, so encryptedSize is 1.
        encryptedSize = (8 >>> 227 | 8 << ~227 + 1) & ~0;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];

        // This must run after both arrays exist, since it writes encryptedStrings[0].
        initStrings6();
    }
}
