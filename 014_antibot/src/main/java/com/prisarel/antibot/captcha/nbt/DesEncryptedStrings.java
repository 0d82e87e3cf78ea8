/*
 * An NBT tag whose type name is kept as Base64 ciphertext and decrypted lazily on first request.
 * getTypeName calls linkDecrypt, which builds a MutableCallSite once by invoking the bootstrap
 * method through the handle from bootstrapHandle, then calls the site's target, method a, with a
 * string index and a key. a rebuilds a DES key from that key, decrypts the matching slot of
 * encodedStrings and keeps the text in decodedCache. The static initializer must size both arrays
 * before initEncryptedStrings fills encodedStrings. The Linkage cells keep the first linking
 * outcome, handle or error, for every later caller.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.ResourceKeyTable;
import com.prisarel.antibot.StringDecoder09;
import com.prisarel.antibot.StringDecoder102;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder06;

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

final class DesEncryptedStrings extends NbtTag {

    private static int revision;
    private static long webDayCode;
    private static String[] encodedStrings;
    private static String[] decodedCache;
    /**
     * Together with xorMask this forms the key that getTypeName passes to the decryptor; field
     * initializers run before the static block below, so both are set before any decryption.
     */
    private static long keyPart = Long.reverse(-824053443906086627L);
    private static long xorMask;
    private static int displayEnabled;
    private static int encodedCount3;
    private static int decodedCount;
    /**
     * Index of the encrypted type name inside encodedStrings and decodedCache; it must stay within
     * the sizes given to those arrays in the static block.
     */
    private static int siteIndex2 = 0 >>> 91 | 0 << -91;

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Serialization is handed entirely to write2; this tag adds nothing of its own to the
        // stream.
        write2(stream);
    }

    // Bootstrap method: links the dynamic call site to the static decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String method, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller asked for, so Linkage.site's
            // later equality check against that type succeeds.
            return new MutableCallSite(lookup.findStatic(DesEncryptedStrings.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder09.B("", (byte) 39, 66), DesEncryptedStrings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // carries the requested name and type, so linking problems surface with context.
            throw new RuntimeException(StringDecoder1.C("", (byte) 39, 67) + method + ResourceKeyTable.D("", (byte) 39, 68) + type.toString(), e);
        }
    }

    @Override
    public int typeId() {
        return revision;
    }

    @Override
    public String getTypeName() {
        // The key is recombined from two static parts on every call, but method a decrypts only
        // once per index and then answers from its cache.
        return linkDecrypt(siteIndex2, keyPart ^ xorMask);
    }

    @Override
    public boolean isPrimitive() {
        return displayEnabled != 0;
    }

    private static void initEncryptedStrings() {
        try {
            webDayCode = -5144711653656753873L;
            long key = webDayCode ^ 0xec134c1e35cc59b6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Split the long key into 8 big-endian bytes for the DES key.
            byte[] keyBytes = new byte[8];
            // Byte 0 is the top eight bits; for a key of 0x0102030405060708 it is 0x01.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                // Shifting left by i*8 drops the higher bytes, and the unsigned shift right by 56
                // leaves byte i; with the example key, i = 3 gives 0x04.
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, the same setup method
            // a uses.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            // With count fixed at 1, only case 0 runs, which fills slot 0, the slot that
            // siteIndex2 points at.
            for(int index = 0; index < count; ++index) {
                switch(index) {
                    case 0:
                        encodedStrings[0] = ResourceKeyTable.B("", (byte)73, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder06.C("", (byte)73, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder14.E("", (byte)73, 69);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder8.A("", (byte)73, 65);
                }
            }

        } catch (Throwable thrown) {
            // rethrow lets the checked crypto exceptions leave the static initializer without
            // being declared or wrapped.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(int idx, long secret) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is unmasked with the same constant used in initEncryptedStrings, so only the
        // matching secret gives a DES key that decrypts the stored text correctly.
        long key = secret ^ 104L ^ 0xec134c1e35cc59b6L;
        // The null check makes decryption happen once per index; later calls return the cached
        // string directly.
        if (decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder102.E("", (byte)59, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8; a wrong key normally fails
            // here with BadPaddingException rather than returning text.
            decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }

        return decodedCache[idx];
    }

    static {
        xorMask = Long.reverse(1585267068834414592L);
        revision = Integer.reverse(0);
        displayEnabled = 16 >>> 164 | 16 << -164;
        decodedCount = Integer.reverse(Integer.MIN_VALUE);
        encodedCount3 = 16 >>> 68 | 16 << ~68+1;
        // Both arrays must exist before initEncryptedStrings runs, since it writes into
        // encodedStrings and method a reads from both.
        decodedCache = new String[decodedCount];
        encodedStrings = new String[encodedCount3];
        initEncryptedStrings();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // Because of generic erasure the cast is unchecked, so any Throwable, checked or not, is
        // thrown unchanged; the RuntimeException return type lets callers write throw
        // rethrow(...).
        throw (T)throwable;
    }

    private static String linkDecrypt(int index, long key) {
        // Cell 0 holds the linked call site, or the LinkageError from the first failed attempt,
        // which every later call rethrows.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) String shape, so the String cast and the
            // primitive arguments must match decryptType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method's handle, so the reflective lookup happens only once.
        Linkage linked = Linkage.cells.get(1);
        if (linked != null) {
            return (MethodHandle)linked.get();
        } else {
            MethodHandle handle;
            try {
                MethodHandle found = MethodHandles.lookup().findStatic(DesEncryptedStrings.class, "", bootstrapType());
                linked = Linkage.keep(1, found, null);
                handle = (MethodHandle)linked.get();
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError and stored, so
                // later calls rethrow the same error instead of retrying.
                linked = Linkage.keep(1, null, Linkage.failure(error));
                handle = (MethodHandle)linked.get();
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
                handle = (MethodHandle)linked.get();
            }

            return handle;
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds one linking outcome, either a value or the error raised while producing it, in a
     * shared two-slot array.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so when threads race, each gets back
            // whichever result was stored first.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in args[2], or linking fails, as with JVM call-site linkage.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // Requires a bootstrap whose first parameter is a Lookup and which takes at
                    // least two arguments; its result is passed through an identity handle of the
                    // class in args[2], which checks it against that type.
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned directly; otherwise the exception type selects
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
            // IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                LinkageError result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    result = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(error.getMessage());
                }

                // The new error records the original cause when there is one, else the reflective
                // exception itself.
                result.initCause(error.getCause() == null ? error : error.getCause());
                return result;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }

        static {
            // Slot 0 holds the call site and slot 1 the bootstrap handle.
            cells = new AtomicReferenceArray<>(2);
        }
    }
}
