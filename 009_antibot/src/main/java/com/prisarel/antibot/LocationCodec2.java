/*
 * Converts Bukkit Locations to and from Base64 text: a LocationCodec reads or writes the binary
 * form through Data streams, and this class only wraps that in Base64 and turns IOExceptions into
 * RuntimeExceptions. The exception messages come from a two-slot string table. Class
 * initialisation fills the encrypted slots first. Lookups then go through lazily linked call sites
 * whose targets take (int, long) and return String. Method a decrypts a slot on its first use and
 * caches the result in decryptedStrings. CallLinkage keeps each linkage result, or its error, in a
 * fixed slot so that it is resolved once.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Location;

public class LocationCodec2 {
    /**
     * Shared by both conversions and returned by getCodec; assigned last in the static block,
     * after the string table is ready.
     */
    private static final LocationCodec codec;
    /**
     * Base64 ciphertexts indexed by string slot; written by initEncryptedStrings and read by a.
     */
    private static final String[] encryptedStrings;
    /**
     * Lazily filled plaintext cache parallel to encryptedStrings; a null entry means the slot has
     * not been decrypted yet.
     */
    private static final String[] decryptedStrings;
    private static long keySeed;
    private static final long keyPartA = Long.reverse(3939635616727998257L);
    private static final long keyPartB = Long.reverse(7061644215716937728L);
    private static final long keyPartC = Long.reverse(6101363437865836337L);

    /**
     * Reversing the single bit 30 of 1073741824 moves it to bit 1, so the cache has 2 entries.
     */
    private static final int decryptedCacheSize = Integer.reverse(1073741824);
    /**
     * Java masks int shift counts to five bits: 147 becomes 19, giving 2^20 >>> 19 = 2, and ~147 +
     * 1 = -147 becomes 13, giving 2^33, which overflows to 0, so the size is 2 | 0 = 2.
     */
    private static final int encryptedCacheSize = 1048576 >>> 147 | 1048576 << ~147 + 1;

    /**
     * Shift counts mask to 9 and 23, so this is 512 >>> 9 = 1 OR'd with 2^32, which is 0, giving
     * slot 1.
     */
    private static final int stringIndex = 512 >>> 105 | 512 << -105;
    /**
     * Reversing 0 yields 0, so encodeLocation reads slot 0.
     */
    private static final int encodeIndex = Integer.reverse(0);

    /**
     * Returns null for null input; otherwise the text must be Base64 of what encodeLocation
     * produces. Invalid Base64 makes the decoder throw IllegalArgumentException, which is not
     * caught here.
     */
    public static Location decodeLocation(String str) {
        Location location;
        try {
            if (str == null) {
                return null;
            }

            byte[] data = Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8));
            try (ByteArrayInputStream in = new ByteArrayInputStream(data); DataInputStream din = new DataInputStream(in)) {
                location = codec.readLocation(din);
            }
        } catch (IOException e) {
            // The message is resolved only on failure, so a successful decode never touches the
            // string table.
            throw new RuntimeException(decryptSiteA(stringIndex, keyPartC), e);
        }

        return location;
    }

    /**
     * Its parameters match bootstrapType. It wraps static method a in a MutableCallSite adapted to
     * the requested type, and any lookup failure becomes a RuntimeException naming the requested
     * method and type.
     */
    private static Object bootstrap(MethodHandles.Lookup callerClass, String dynamicMethodName, MethodType dynamicMethodType) {
        try {
            MutableCallSite mutableCallSite = new MutableCallSite(callerClass.findStatic(
                    LocationCodec2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Cipher3.decode("", (byte) 8, 69), LocationCodec2.class.getClassLoader())
            ).asType(dynamicMethodType));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException(ChannelTextDecoder.decode("", (byte) 8, 70) + dynamicMethodName + MessageStrings.decode("", (byte) 8, 69) + dynamicMethodType.toString(), e);
        }
    }

    public static LocationCodec getCodec() {
        return codec;
    }

    /**
     * Runs once from the static initializer and must follow allocation of encryptedStrings, which
     * it writes into. Any failure escapes unchecked through rethrow and so fails class
     * initialisation.
     */
    private static void initEncryptedStrings() {
        keySeed = -8288538774789016212L;
        // The eight bytes of this long, most significant first, form the DES key below.
        long key = keySeed ^ 0x3e4c685c68e76471L;

        String cipherName = new String(new byte[]{}, StandardCharsets.UTF_8);
        String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);

        try {
            Cipher cipher = Cipher.getInstance(cipherName);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
            DESKeySpec desKeySpec = new DESKeySpec(
                    new byte[]{
                            (byte) (key >>> 56),
                            (byte) (key << 8 >>> 56),
                            (byte) (key << 16 >>> 56),
                            (byte) (key << 24 >>> 56),
                            (byte) (key << 32 >>> 56),
                            (byte) (key << 40 >>> 56),
                            (byte) (key << 48 >>> 56),
                            (byte) (key << 56 >>> 56)
                    });
            Key desKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);

            // With cycles set to 1, a single pass executes case 0 and fills slots 0 and 1.
            for (int cycles = 1, i = 0; i < cycles; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = Cipher1.decode("", (byte) 74, 67);
                        encryptedStrings[1] = Cipher16.decode("", (byte) 74, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ProtocolStrings.decode("", (byte) 74, 70);
                        encryptedStrings[1] = Cipher17.decode("", (byte) 74, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 74, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = Cipher17.decrypt("", (byte) 74, 66);
                    }
                }
            }
        } catch (Throwable t) {
            // rethrow lets checked exceptions escape from a method that declares none.
            throw rethrow(t);
        }
    }

    /**
     * DataOutputStream writes straight through to the byte stream, so toByteArray already holds
     * every byte that writeLocation wrote, even before the streams close.
     */
    public static String encodeLocation(Location location) {
        String str;
        try (ByteArrayOutputStream bout = new ByteArrayOutputStream(); DataOutputStream dout = new DataOutputStream(bout)) {
            codec.writeLocation(location, dout);
            str = new String(Base64.getEncoder().encode(bout.toByteArray()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Both key parts are combined by XOR at the call, and the result acts as a's extraKey
            // for slot 0.
            throw new RuntimeException(decryptSiteB(encodeIndex, keyPartA ^ keyPartB), e);
        }

        return str;
    }

    // Named "a" because the bootstrap method resolves it by that name.
    private static String a(int index, long extraKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The final key mixes the caller's extraKey with a fixed 70 and the same constant used at
        // initialisation, so each call site's key argument determines the DES key.
        long key = extraKey ^ 70 ^ 0x3e4c685c68e76471L;

        // Decrypting only on a cache miss means each slot pays the cipher setup cost once. Later
        // calls return the same String instance.
        if (decryptedStrings[index] == null) {
            String cipherName = new String(new byte[]{}, StandardCharsets.UTF_8);
            String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);

            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(cipherName);
                secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
            } catch (Exception e) {
                throw new RuntimeException(Cipher5.decode("", (byte) 29, 69));
            }

            DESKeySpec desKeySpec = new DESKeySpec(
                    new byte[]{
                            (byte) (key >>> 56),
                            (byte) (key << 8 >>> 56),
                            (byte) (key << 16 >>> 56),
                            (byte) (key << 24 >>> 56),
                            (byte) (key << 32 >>> 56),
                            (byte) (key << 40 >>> 56),
                            (byte) (key << 48 >>> 56),
                            (byte) (key << 56 >>> 56)
                    });

            Key desKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);

            // The slot's text is Base64-decoded, decrypted, and read as UTF-8. The slot must
            // already be filled by initEncryptedStrings, or the decoder receives null.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Type erasure turns the cast into a no-op, so t is thrown as is, checked or not. The
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Memoises linkage outcomes. A cell holds either the linked object or the LinkageError raised
     * while producing it.
     */
    private static final class CallLinkage {
        /**
         * Cell 0 is decryptSiteA's call site, cell 1 the bootstrap handle, and cell 2
         * decryptSiteB's call site.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race, the first result
         * wins and every caller gets back that stored instance.
         */
        static CallLinkage keep(int i, Object object, LinkageError linkageError) {
            cells.compareAndSet(i, null, new CallLinkage(object, linkageError));
            return cells.get(i);
        }

        /**
         * A cached failure is thrown again on every access rather than retrying the linkage.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle. Its result must be a CallSite whose target type equals the
         * MethodType passed as the third argument, otherwise a ClassCastException or
         * WrongMethodTypeException is raised. Non-Error throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle mh, Object... t) {
            try {
                Object result = mh.invokeWithArguments(t);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                // t[2] is the requested MethodType, e.g. decryptType for (int, long) to String.
                if (!((CallSite) result).getTarget().type().equals(t[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle mh, Object... t) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) t[2]).invoke(mh.invokeWithArguments(t));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A LinkageError cause is
         * returned unchanged; otherwise the default IncompatibleClassChangeError is replaced when
         * the exception is an IllegalAccessException, NoSuchMethodException or
         * NoSuchFieldException.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                out = new NoSuchFieldError(e.getMessage());
            // Chains the underlying cause when there is one, else the reflective exception itself.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used so that invokeExact's Throwable passes
         * through untouched.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Links cell 0 on first call, caching either the site or the LinkageError. It then calls the
     * site's current target with exactly (int, long) and casts the result to String, as
     * invokeExact requires.
     */
    private static String decryptSiteA(int i, long l) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static types to match the target type precisely, which
            // is why the result is cast to String and the arguments stay int and long.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Resolves, once, a static method of this class with the bootstrap signature. Reflective
     * failures are cached as LinkageErrors via failure, so every later call throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(LocationCodec2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptSiteA but with its own cell 2, so the two call sites are linked and cached
     * independently.
     */
    private static String decryptSiteB(int i, long l) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    static {
        // Both arrays must exist before initEncryptedStrings runs, because it writes into
        // encryptedStrings.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];

        initEncryptedStrings();

        // Created after the string table, so getCodec and both conversions see a fully initialised
        // class.
        codec = new LocationCodec();
    }
}
