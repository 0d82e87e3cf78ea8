/*
 * Converts Bukkit Location values to and from Base64 text by running one shared
 * LocationStreamCodec over in-memory data streams. serialize writes into a byte buffer and encodes
 * it, and deserialize reverses this. Both turn an IOException into a RuntimeException whose
 * message comes from siteDecodeA or siteDecodeB. Each of those links a MutableCallSite once,
 * through bootstrap, to method a, which DES-decrypts an entry of encodedStrings and caches it in
 * decodedCache. The static block must size both arrays before initEncodedStrings fills them, and
 * CallSiteLinker keeps each linked handle or linkage failure in its own slot.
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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Location;

public class LocationCodec {
    /**
     * Base64 ciphertexts, indexed like decodedCache; initEncodedStrings fills them and a reads
     * them.
     */
    private static String[] encodedStrings;
    /**
     * Plaintext per index; a null entry means that index has not been decrypted yet.
     */
    private static String[] decodedCache;
    /**
     * Assigned in initEncodedStrings just before the key is derived from it.
     */
    private static long seedKey;
    /**
     * The one instance used by serialize, deserialize and getCodec; the static block creates it
     * last.
     */
    private static final LocationStreamCodec codec;
    private static long keyMask = Long.reverse(-3170534137668829184L);
    private static long writeErrorKey = Long.reverse(1560187978500614680L);
    private static long keyLow = Long.reverse(-4492649920685331944L);

    /**
     * Each slot field below evaluates to 0, except bufferSlot and the two counts. For bufferSlot,
     * 262144 >>> 18 is 1 and 262144 << 14 overflows to 0, so it is 1. A slot of 0 makes
     * singletonList(stream).get(slot) return the stream itself, so each null check before close
     * passes.
     */
    private static int writeSlot = (0 >>> 139 | 0 << -139) & ~0;
    private static int bufferSlot = (262144 >>> 18 | 262144 << ~18 + 1) & ~0;
    private static int stringSlot = Integer.reverse(0);
    private static int readSlot = 0 >>> 66 | 0 << ~66 + 1;
    private static int outerReadSlot = Integer.reverse(0);
    private static int innerStreamSlot = (0 >>> 190 | 0 << ~190 + 1) & ~0;
    /**
     * Integer.reverse moves bit 30 to bit 1, giving 2, the length of encodedStrings; decodedCount
     * has the same value.
     */
    private static int encodedCount = Integer.reverse(1073741824);
    private static int innerCloseSlot = 0 >>> 221 | 0 << ~220;
    private static int innerReadSlot = Integer.reverse(0);
    private static int outerStreamSlot = (0 >>> 61 | 0 << -61) & ~0;
    private static int outerCloseSlot = 0 >>> 58 | 0 << -58;
    private static int decodedCount = Integer.reverse(1073741824);

    static {
        // Field initializers run first in textual order, so both counts are already 2 here. If
        // this block were moved above them, the arrays would have length 0 and initEncodedStrings
        // would fail on index 0.
        decodedCache = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        codec = new LocationStreamCodec();
    }

    public static Location deserialize(String serialized) {
        try {
            // Null input gives null instead of an exception. Malformed Base64 makes the decoder
            // throw IllegalArgumentException, which the IOException handler below does not catch.
            if (serialized == null) return null;
            byte[] decoded = Base64.getDecoder().decode(serialized.getBytes(StandardCharsets.UTF_8));
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
            Location location;
            try {
                DataInputStream dis = new DataInputStream(bais);
                try {
                    location = codec.readLocation(dis);
                } catch (Throwable e) {
                    // On a read failure the stream is closed and then the original exception is
                    // rethrown; innerReadSlot is 0, so the check passes.
                    if (Collections.singletonList(dis).get(innerReadSlot) != null) {
                        dis.close();
                    }
                    throw e;
                }
                // The normal path closes the data stream first and the byte stream after it, inner
                // before outer.
                if (Collections.singletonList(dis).get(readSlot) != null) {
                    dis.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(bais).get(outerReadSlot) != null) {
                    bais.close();
                }
                throw e;
            }
            if (Collections.singletonList(bais).get(outerStreamSlot) != null) {
                bais.close();
            }
            return location;
        } catch (IOException e) {
            // bufferSlot (1) selects the second encoded string. keyLow XOR keyMask is the seed
            // that a mixes into its DES key.
            throw new RuntimeException(siteDecodeA(bufferSlot, keyLow ^ keyMask), e);
        }
    }

    // Bootstrap for the string call sites: links them to the cached decrypting method.
    private static Object bootstrap(MethodHandles.Lookup callerLookup, String callName, MethodType type) {
        try {
            // The descriptor is resolved with this class's loader, and asType adapts the handle to
            // the type the call site asks for, which is (int, long)String in siteDecodeA and
            // siteDecodeB.
            MethodHandle handle = callerLookup.findStatic(LocationCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DetailText.decode("", (byte) 117, 70), LocationCodec.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // The message carries the requested call name and type, and the lookup failure is kept
            // as the cause.
            throw new RuntimeException(MessageBundleSeven.decode("", (byte) 117, 68) + callName + EncodedTextN.decode("", (byte) 117, 70) + type.toString(), e);
        }
    }

    /**
     * Returns the shared instance, not a new codec.
     */
    public static LocationStreamCodec getCodec() {
        return codec;
    }

    private static void initEncodedStrings() {
        try {
            // The DES key here is the fixed seed XOR the constant. a instead uses its caller's
            // seed XOR 0x2b XOR the same constant.
            seedKey = 1753231225908585859L;
            long key = seedKey ^ 0x2e629108128b525bL;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[Double.BYTES];
        // Packs the long into eight bytes, most significant first. Byte i is (key << 8i) >>> 56,
        // so for i = 1 the top byte is shifted out and the next one is kept.
        keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
        DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(new byte[Double.BYTES]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            int i = 0;
            // end is 1, so the loop body runs once with i = 0, and case 0 fills both entries of
            // encodedStrings.
            for (int end = 1; i < end; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ErrorTextTable.decode("", (byte) 122, 69);
                        encodedStrings[1] = EncodedTextP.decode("", (byte) 122, 69);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorStrings.decode("", (byte) 122, 70);
                        encodedStrings[1] = ButtonText.decode("", (byte) 122, 65);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorTextTable.decodeSecondary("", (byte) 122, 68);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedTextD.decode("", (byte) 122, 67);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown as it is, which aborts class initialization
            // of LocationCodec.
            throw LocationCodec.rethrowUnchecked(throwable);
        }
    }

    public static String serialize(Location location) {
        try {
            // Mirrors deserialize: the same codec writes into an in-memory buffer, and the
            // buffer's bytes become Base64 text.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String serialized;
            try {
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    codec.writeLocation(location, dos);
                    // toByteArray is read before dos is closed. DataOutputStream writes straight
                    // through to baos without buffering, so all written bytes are already there.
                    serialized = new String(Base64.getEncoder().encode(baos.toByteArray()), StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    if (Collections.singletonList(dos).get(writeSlot) != null) {
                        dos.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(dos).get(innerCloseSlot) != null) {
                    dos.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(baos).get(innerStreamSlot) != null) {
                    baos.close();
                }
                throw e;
            }
            if (Collections.singletonList(baos).get(outerCloseSlot) != null) {
                baos.close();
            }
            return serialized;
        } catch (IOException e) {
            // stringSlot is 0, which selects the first encoded string; writeErrorKey is passed
            // unchanged as the seed.
            throw new RuntimeException(siteDecodeB(stringSlot, writeErrorKey), e);
        }
    }

    // Decrypts and caches the string at the given index; named "a" because the bootstrap looks it up by that name.
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Per-call key: the caller's seed XOR 0x2b XOR the constant also used in
        // initEncodedStrings.
        long callKey = seed ^ 0x2bL ^ 0x2e629108128b525bL;
        // Each index is decrypted at most once, and later calls return the cached text. i must be
        // 0 or 1 because both arrays have length 2.
        if (decodedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the factory is rethrown without the original
                // cause.
                throw new RuntimeException(ReasonMessages.decode("", (byte) 2, 66));
            }
        byte[] keyBytes = new byte[Double.BYTES];
        keyBytes[0] = (byte) (callKey >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (callKey << j * 8 >>> 56);
            }
        DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(new byte[Double.BYTES]);
            cipher.init(2, secretKey, iv);
            // The ciphertext is Base64-decoded, decrypted and read as UTF-8.
            decodedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedCache[i];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String siteDecodeA(int i, long key) {
        // Cell 0 caches this helper's linked site. Cell 2 serves siteDecodeB, and cell 1 holds the
        // bootstrap handle.
        LocationCodec.CallSiteLinker linker = LocationCodec.CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                Object site = LocationCodec.CallSiteLinker.site(LocationCodec.bootstrapHandle(), MethodHandles.lookup(), "", LocationCodec.decodeType());
                // keep stores only into an empty cell, so concurrent first calls all end up using
                // one shared result.
                linker = LocationCodec.CallSiteLinker.keep(0, site, null);
            } catch (LinkageError throwable) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linker = LocationCodec.CallSiteLinker.keep(0, null, throwable);
            }
        }
        try {
            CallSite site = (CallSite)linker.get();
            MethodHandle target = site.getTarget();
            // invokeExact needs the exact (int, long)String type, which decodeType supplied at
            // link time and site checked.
            return (String)target.invokeExact(i, key);
        } catch (Throwable throwable) {
            throw LocationCodec.CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Finds the bootstrap method once and caches the handle in cell 1, shared by both decoding
     * helpers.
     */
    private static MethodHandle bootstrapHandle() {
        LocationCodec.CallSiteLinker linker = LocationCodec.CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(LocationCodec.class, "", LocationCodec.bootstrapType());
                linker = LocationCodec.CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError, so they can be cached and
                // rethrown like other linkage failures.
                linker = LocationCodec.CallSiteLinker.keep(1, null, LocationCodec.CallSiteLinker.failure(e));
            } catch (LinkageError throwable) {
                linker = LocationCodec.CallSiteLinker.keep(1, null, throwable);
            }
        }
        return (MethodHandle)linker.get();
    }

    /**
     * Must match bootstrap's (Lookup, String, MethodType) parameters and Object return, or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The type of a, and the type every decoding call site is linked with and checked against.
     */
    private static MethodType decodeType() {
        Class<?>[] objectArray = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, objectArray);
    }

    /**
     * Same as siteDecodeA but uses cell 2, so each helper links and keeps its own call site.
     */
    private static String siteDecodeB(int j, long key) {
        LocationCodec.CallSiteLinker linker = LocationCodec.CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                Object site = LocationCodec.CallSiteLinker.site(LocationCodec.bootstrapHandle(), MethodHandles.lookup(), "", LocationCodec.decodeType());
                linker = LocationCodec.CallSiteLinker.keep(2, site, null);
            } catch (LinkageError throwable) {
                linker = LocationCodec.CallSiteLinker.keep(2, null, throwable);
            }
        }
        try {
            CallSite site = (CallSite)linker.get();
            MethodHandle target = site.getTarget();
            return (String)target.invokeExact(j, key);
        } catch (Throwable throwable) {
            throw LocationCodec.CallSiteLinker.pass(throwable);
        }
    }

    // Lazily links and caches call sites and method handles, remembering linkage failures.
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(3);
        final Object value;
        /**
         * The shown callers set either value or error, never both. A non-null error makes get
         * throw.
         */
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects a bootstrap result that is not a CallSite, or whose target type differs
                // from the requested type in arguments[2].
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError linkageError;
            // A cause that is already a LinkageError is reused. Otherwise the exception type picks
            // the error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException
            // gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything
            // else gives IncompatibleClassChangeError.
            if (!(cause.getCause() instanceof LinkageError)) {
                linkageError = new IncompatibleClassChangeError(cause.getMessage());
                linkageError = cause instanceof IllegalAccessException ? new IllegalAccessError(cause.getMessage()) : linkageError;
                linkageError = cause instanceof NoSuchMethodException ? new NoSuchMethodError(cause.getMessage()) : linkageError;
                linkageError = cause instanceof NoSuchFieldException ? new NoSuchFieldError(cause.getMessage()) : linkageError;
                // The new error's cause is the nested cause when there is one, and otherwise the
                // reflective exception itself.
                linkageError.initCause(cause.getCause() == null ? cause : cause.getCause());
            } else {
                linkageError = (LinkageError)cause.getCause();
            }
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
