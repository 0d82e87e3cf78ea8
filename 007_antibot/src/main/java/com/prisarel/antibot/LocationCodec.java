/*
 * Converts Bukkit Locations to and from Base64 text, handing the byte-level work to one shared
 * LocationSerializer. The static initializer sizes two string tables, fills the encrypted one, and
 * then builds the serializer. Errors on the I/O path get their messages through lazily linked call
 * sites. decryptStringCall and encodeStringCall obtain a CallSite via bootstrapHandle and
 * bootstrapMethod, cache it in a CallSiteLinkage cell, and invoke its target with a table index
 * and seed. a shows how an index and seed become a decrypted, cached table entry.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Location;

public class LocationCodec {

    private static int decodeBytesIndex;
    private static long decodeFailureKey;
    private static int encodeDataErrorIndex;
    private static int decryptedSize;
    private static int decodeDataErrorIndex;
    private static int encodeFailureId;
    /**
     * Built once in the static initializer and shared by every encode and decode call and by
     * getCodec.
     */
    private static final LocationSerializer codec;
    private static long decodeFailureMask;
    private static int encryptedSize;
    private static long encodeFailureMask;
    private static int encodeBytesErrorIndex;
    private static int decodeDataIndex;
    private static long encodeFailureKey;
    private static int decodeBytesErrorIndex;
    /**
     * Cache of decrypted table entries; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int decodeFailureId;
    /**
     * Evaluates to 0, because every shift or OR of 0 stays 0; it is used as an index into a
     * one-element list, so any other value would throw IndexOutOfBoundsException.
     */
    private static int encodeDataIndex = 0 >>> 82 | 0 << ~82 + 1;
    private static String[] encryptedStrings;
    private static long cipherSeed;
    private static int encodeBytesIndex = (0 >>> 196 | 0 << -196) & ~0;

    static {
        // Each stream-close index below also evaluates to 0, so each singletonList(...).get(...)
        // check returns the stream itself.
        encodeDataErrorIndex = Integer.reverse(0);
        encodeBytesErrorIndex = 0 >>> 252 | 0 << ~252 + 1;
        encodeFailureId = (0 >>> 180 | 0 << -180) & ~0;
        // Key and mask are XORed together only at the call site, and the result is passed as the
        // seed for the failure message.
        encodeFailureKey = Long.reverse(3382517064624046342L);
        encodeFailureMask = Long.reverse(-4899916394579099648L);
        decodeDataIndex = Integer.reverse(0);
        decodeBytesIndex = (0 >>> 205 | 0 << ~205 + 1) & ~0;
        decodeDataErrorIndex = 0 >>> 9 | 0 << -9;
        decodeBytesErrorIndex = (0 >>> 203 | 0 << ~203 + 1) & ~0;
        // Integer.MIN_VALUE has only the top bit set, so its reverse is 1: decode failures read
        // table entry 1, while encode failures read entry 0.
        decodeFailureId = Integer.reverse(Integer.MIN_VALUE);
        decodeFailureKey = Long.reverse(3382517064624046342L);
        decodeFailureMask = Long.reverse(-4899916394579099648L);
        // Shift distances are masked to 5 bits: 127 becomes 31, so 1 >>> 31 is 0, and -127 becomes
        // 1, so 1 << 1 is 2, giving a size of 2.
        decryptedSize = (1 >>> 127 | 1 << -127) & ~0;
        // Reversing 2^30 moves its single bit to position 1, giving 2, so both tables hold two
        // entries.
        encryptedSize = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        // Must come after both arrays are allocated, since loadEncryptedStrings writes into
        // encryptedStrings.
        loadEncryptedStrings();
        codec = new LocationSerializer();
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int tableKey, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, so callers must pass a seed whose derived key matches
        // the one each table entry was encrypted with.
        long key = seed ^ 61 ^ 0xBFC07A537FD33F7BL;
        if (decryptedStrings[tableKey] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));

            } catch (Exception ex) {
                // Any failure to obtain the cipher or key factory is surfaced as an unchecked
                // RuntimeException, so callers see no checked exception here.
                throw new RuntimeException(ErrorText.reveal("", (byte) 27, 65));
            }
            // Splits the long big-endian into 8 key bytes, so 0x0102030405060708 becomes bytes 01,
            // 02, ..., 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8; two
            // threads racing here both compute the same text, so the last write is harmless.
            decryptedStrings[tableKey] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[tableKey])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[tableKey];
    }

    public static LocationSerializer getCodec() {
        return codec;
    }

    /**
     * Produces a MutableCallSite whose target is a static method of this class, adapted with
     * asType to the requested type, so CallSiteLinkage.site accepts it.
     */
    private static Object bootstrapMethod(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LocationCodec.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.unscramble("", (byte) 108, 68), LocationCodec.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Wraps any lookup failure with the requested name and type in the message, keeping
            // the cause.
            throw new RuntimeException(ErrorText.unmask("", (byte) 108, 67) + name + MessageText.restore("", (byte) 108, 69) + type.toString(), ex);
        }
    }

    /**
     * Returns null for null input; malformed Base64 throws IllegalArgumentException, which is not
     * caught here, while an IOException from reading is wrapped in a RuntimeException.
     */
    public static Location decodeLocation(String encoded) {
        try {
            if (encoded == null) return null;

            byte[] decoded = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
            ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
            Location location;
            try {
                DataInputStream dis = new DataInputStream(bais);
                try {
                    location = codec.readLocation(dis);
                } catch (Throwable e) {
                    // close the stream if it was opened
                    if (Collections.singletonList(dis).get(decodeDataErrorIndex) != null) {
                        dis.close();
                    }
                    throw e;
                }
                // With index 0 this is a plain non-null check, so the data stream is closed on the
                // success path.
                if (Collections.singletonList(dis).get(decodeDataIndex) != null) {
                    dis.close();
                }
            } catch (Throwable e) {
                // Closes the byte stream when reading fails, then rethrows the original Throwable
                // unchanged.
                if (Collections.singletonList(bais).get(decodeBytesErrorIndex) != null) {
                    bais.close();
                }
                throw e;
            }
            if (Collections.singletonList(bais).get(decodeBytesIndex) != null) {
                bais.close();
            }
            return location;

        } catch (IOException e) {
            // Passes table index 1 and the XOR of key and mask to build the failure message.
            throw new RuntimeException(decryptStringCall(decodeFailureId, decodeFailureKey ^ decodeFailureMask), e);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            // Seed from which this method derives the DES key, using the same XOR constant as a.
            cipherSeed = 6953762104490364788L;
            long key = cipherSeed ^ 0xBFC07A537FD33F7BL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With a count of 1, only case 0 runs, filling both table slots; the other cases are
            // never reached.
            int stringCount = 1;

            for(int index = 0; index < stringCount; ++index) {
                switch(index) {
                    case 0:
                        encryptedStrings[0] = CipherText.reveal("", (byte) 72, 65);
                        encryptedStrings[1] = SealedText.expand("", (byte) 72, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = PackedText.reveal("", (byte) 72, 65);
                        encryptedStrings[1] = EncodedText.reveal("", (byte) 72, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ScrambledText.expand("", (byte) 72, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageText.recover("", (byte) 72, 66);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Rethrows checked throwables without wrapping them, via rethrow's unchecked cast.
            throw rethrow(thrown);
        }
    }

    /**
     * Writes the location through the shared serializer into memory and returns the bytes as
     * Base64 text; an IOException becomes a RuntimeException.
     */
    public static String encodeLocation(Location location) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String encoded;
            try {
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    codec.writeLocation(location, dos);
                    // DataOutputStream passes each write straight to baos without buffering, so
                    // reading baos before closing already includes every byte.
                    encoded = new String(Base64.getEncoder().encode(baos.toByteArray()), StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    // close the stream if it was opened
                    if (Collections.singletonList(dos).get(encodeDataErrorIndex) != null) {
                        dos.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(dos).get(encodeDataIndex) != null) {
                    dos.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(baos).get(encodeBytesErrorIndex) != null) {
                    baos.close();
                }
                throw e;
            }
            if (Collections.singletonList(baos).get(encodeBytesIndex) != null) {
                baos.close();
            }
            return encoded;
        } catch (IOException e) {
            // Uses table index 0 for encode failures, unlike index 1 for decode failures.
            throw new RuntimeException(encodeStringCall(LocationCodec.encodeFailureId, encodeFailureKey ^ encodeFailureMask), e);
        }
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, checked or not, propagates as-is; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call-site cell 0 on first use, then invokes the site's current target with exactly
     * (int, long) returning String.
     */
    private static String decryptStringCall(int tableKey, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // rather than retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the cast to String and the argument types to match stringCallType
            // exactly, or it throws WrongMethodTypeException.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(tableKey, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap method once and caches it in cell 1; both string-call methods share this
     * handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LocationCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached and rethrown like the others.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must match the (int, long) to String shape used by both invokeExact calls.
     */
    private static MethodType stringCallType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptStringCall but with its own cell 2, so the encode and decode sites are linked
     * and cached separately.
     */
    private static String encodeStringCall(int tableKey, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(tableKey, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking, for one slot of cells.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 is the decode-message site, slot 1 the bootstrap handle and slot 2 the
         * encode-message site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only installs into an empty slot, so when threads race, every one of
            // them gets the first stored linkage back.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
         * requested MethodType; any non-Error failure becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause as-is; otherwise it picks the subclass matching the
         * exception type, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            Object error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return (LinkageError)error;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, used so invokeExact failures propagate
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
