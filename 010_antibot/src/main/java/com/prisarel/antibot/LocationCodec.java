/*
 * Converts Bukkit Location objects to and from Base64 text, passing the binary layout to one
 * shared LocationSerializer that writes to a DataOutputStream and reads from a DataInputStream. An
 * IOException in either direction is rethrown as a RuntimeException whose message comes from a
 * lazily linked call site that decrypts one entry of a two-slot string table. The static
 * initializer must allocate both tables and fill the encrypted one before any message is
 * requested, and it creates the serializer last. Linked call sites and the bootstrap handle are
 * cached once per slot in CallSiteCache, which also records a linkage failure so later calls
 * rethrow it.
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
    private static int encodeOuterCloseIndex;
    private static long decodeErrorSeedB;
    private static long decodeErrorSeedA;
    private static int decodeDataStreamFailIndex;
    private static int decodeDataStreamCloseIndex;
    private static long encodeErrorSeedA;
    /**
     * One serializer instance is used by every encodeLocation and decodeLocation call and is
     * returned by getSerializer.
     */
    private static final LocationSerializer serializer;
    private static int encodeSiteId;
    /**
     * Holds the Base64 ciphertexts filled by initStrings; the index matches the id passed to a.
     */
    private static String[] encryptedStrings;
    private static long decryptKey;
    private static int encodeDataStreamCloseIndex = 0;
    private static int decryptedCacheSize;
    private static int encodeByteStreamFailIndex;
    private static int decodeByteStreamFailIndex;
    private static int encodeDataStreamFailIndex;
    private static int spareIndex;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that id has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int encryptedCacheSize;
    private static long encodeErrorSeedB;
    private static int decodeByteStreamCloseIndex;

    // Looked up by name from the call-site bootstrap; decrypts and caches a string-table entry.
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is unmasked by two XORs before its bytes become the DES key; both
        // error-site methods pass in the XOR of their two seeds.
        key ^= 39L;
        key ^= 0xf630fecf397728d0L;
        // Decryption happens only on the first request for an id, and later calls return the
        // cached plaintext. An id outside 0..1 throws ArrayIndexOutOfBoundsException.
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Without the cipher or key factory no entry can be decrypted, so this failure is
                // turned into an unchecked exception.
                throw new RuntimeException(CipherErrorDecoder.decode("\u04ba\u04c7\u04c6\u0489\u04c9\u04c5\u04c0\u04c9\u04d4\u04c3\u0490\u04c3\u04d1\u04d8\u04ce\u04c8\u04d6\u04dc\u0498\u0805\u082b\u0835\u0827\u0833\u0803\u0813\u0814", (byte) 54, 67));
            }
            // The 64-bit key is split big-endian into eight bytes. k[0] is the top byte and key <<
            // 8*i >>> 56 isolates byte i, so 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] k = new byte[8];
            k[0] = ((byte)(key >>> 56));
            for (int i = 1; i < 8; ++i) {
                k[i] = ((byte)(key << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The table entry is Base64-decoded, decrypted and read
            // as UTF-8.
            cipher.init(2, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    /**
     * Stores the Base64 ciphertexts that a later reads, as produced by the decoder classes from
     * each literal.
     */
    private static void initStrings() {
        try {
            decryptKey = -5678594514748690720L;
            // The key is derived and split into bytes the same way a does it.
            long key = decryptKey ^ 0xf630fecf397728d0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = ((byte)(key >>> 56));
            for (int i = 1; i < 8; ++i) {
                k[i] = ((byte)(key << i * 8 >>> 56));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            int j = 1;
            for (int i = 0; i < j; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = FirstEntryDecoder.decode("\u050f\u0512\u0551\u0548\u0547\u050d\u0530\u0539\u0515\u052d\u0558\u0537\u0530\u054b\u053e\u052d\u0557\u0561\u0522\u0520\u0550\u0566\u0568\u053e\u053e\u0562\u054a\u0541\u053c\u0536\u054d\u0544\u0542\u0561\u055c\u055f\u053e\u054c\u0555\u0574\u0573\u056d\u0579\u0540", (byte) 28, 69);
                        encryptedStrings[1] = SecondEntryDecoder.decode("\u00ee\u00f1\u0130\u0127\u0126\u00ec\u010f\u0118\u00f4\u010c\u0136\u0127\u0105\u0110\u00f4\u013f\u010b\u0112\u012f\u013f\u011e\u00f7\u0122\u0116\u011b\u0122\u0107\u0128\u014b\u0140\u010d\u013b\u012f\u010c\u012e\u0147\u0128\u012a\u0153\u010f\u0147\u0122\u0122\u011f", (byte) 28, 66);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = AlternateEntryDecoder.decode("\u050f\u0512\u0551\u0548\u0547\u050d\u0530\u0539\u0515\u052d\u0558\u0537\u0530\u054b\u053e\u052d\u0557\u0561\u0522\u0520\u0550\u0566\u0568\u053e\u053e\u0562\u054a\u0541\u053c\u0536\u054d\u0544\u0540\u0565\u0541\u0552\u053e\u0568\u0567\u0570\u056c\u0554\u054b\u0540", (byte) 28, 70);
                        encryptedStrings[1] = SecondEntryDecoder.decode("\u00ee\u00f1\u0130\u0127\u0126\u00ec\u010f\u0118\u00f4\u010c\u0136\u0127\u0105\u0110\u00f4\u013f\u010b\u0112\u012f\u013f\u011e\u00f7\u0122\u0116\u011b\u0122\u0107\u0128\u014b\u0140\u010d\u013b\u0147\u010e\u0108\u014f\u011e\u0128\u0121\u0134\u0128\u0142\u013a\u011f", (byte) 28, 66);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = EntryMessageDecoder.decodeEntry("\u0100\u0126\u0133\u0105\u0101\u00f4\u0134\u00ee\u0109\u0117\u0137\u0137\u010c\u010c\u0119\u013c\u0140\u0100\u0134\u0143\u0115\u010d\u010a\u010b", (byte) 28, 65);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = SeparatorDecoder.decode("\u00fe\u0127\u0104\u00ed\u0125\u0110\u010d\u0102\u0106\u0109\u0112\u00f8\u0106\u00f4\u0129\u012e\u00fc\u010c\u0140\u0140\u0119\u00ff\u010f\u010f\u0102\u0145\u0117\u0124\u014b\u011a\u0136\u0130", (byte) 28, 65);
                        continue;
                    }
                }
            }
        } catch (Throwable t) {
            // rethrow lets a checked exception from cipher setup leave the static initializer
            // unwrapped, where the JVM reports it as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    public static LocationSerializer getSerializer() {
        return serializer;
    }

    /**
     * Returns null for null input; otherwise it Base64-decodes the text and lets the serializer
     * read one Location from it. Malformed Base64 raises IllegalArgumentException from the
     * decoder, which is not caught here, while an IOException from reading is wrapped in a
     * RuntimeException.
     */
    public static Location decodeLocation(String encoded) {
        try {
            if (encoded != null) {
                byte[] rawEncoded = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
                ByteArrayInputStream byteStream = new ByteArrayInputStream(rawEncoded);
                Location location;
                try {
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    try {
                        location = serializer.readLocation(dataStream);
                    } catch (Throwable e) {
                        // singletonList(x).get(0) returns x, so with index 0 this is a non-null
                        // test on the stream. Any other index would throw
                        // IndexOutOfBoundsException instead of closing.
                        if (Collections.singletonList(dataStream).get(decodeDataStreamFailIndex) != null) {
                            dataStream.close();
                        }
                        // The original failure is rethrown after closing, so callers see the
                        // serializer's exception and not a close problem.
                        throw e;
                    }
                    // Closing on both the failure and success paths works like try-with-resources,
                    // with the data stream closed before the byte stream.
                    if (Collections.singletonList(dataStream).get(decodeDataStreamCloseIndex) != null) {
                        dataStream.close();
                    }
                } catch (Throwable e) {
                    if (Collections.singletonList(byteStream).get(decodeByteStreamFailIndex) != null) {
                        byteStream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(byteStream).get(decodeByteStreamCloseIndex) != null) {
                    byteStream.close();
                }
                return location;
            }
            return null;
        }
        catch (IOException e) {
            // The message is string-table id 1, because spareIndex is 1, decrypted with the XOR of
            // the two decode seeds.
            throw new RuntimeException(decodeErrorSite(spareIndex, decodeErrorSeedA ^ decodeErrorSeedB), e);
        }
    }

    // Call-site bootstrap that links to a(int, long).
    private static Object c(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        // The found handle is adapted with asType to the requested type. If the decoded descriptor
        // does not fit invokedType, linking fails here and the error reports the invoked name and
        // type.
        try {
            MutableCallSite result = new MutableCallSite(caller.findStatic(LocationCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u011d\u013f\u0141\u0121\u0145\u0164\u015c\u0172\u015e\u012d\u016b\u0161\u016f\u0169\u0132\u0157\u0179\u0178\u0170\u0176\u0170\u0145", (byte) 59, 65), LocationCodec.class.getClassLoader())).asType(invokedType));
            return result;
        }
        catch (Exception e) {
            throw new RuntimeException(EntryMessageDecoder.decodeMessage("\u0158\u0165\u0164\u0127\u0167\u0163\u015e\u0167\u0172\u0161\u012e\u0161\u016f\u0176\u016c\u0166\u0174\u017a\u0136\u04a3\u04c9\u04d3\u04c5\u04d1\u04a1\u04b1\u04b2\u014a", (byte) 59, 66) + invokedName + SeparatorDecoder.decode("\u012f", (byte) 59, 65) + invokedType.toString(), e);
        }
    }

    /**
     * Writes the Location through the serializer and Base64-encodes the collected bytes.
     * toByteArray is read before the data stream closes, which works because DataOutputStream
     * passes writes straight to the byte stream without buffering.
     */
    public static String encodeLocation(Location location) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            String string;
            try {
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                try {
                    serializer.writeLocation(location, dataStream);
                    string = new String(Base64.getEncoder().encode(byteStream.toByteArray()), StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    if (Collections.singletonList(dataStream).get(encodeDataStreamFailIndex) != null) {
                        dataStream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(dataStream).get(encodeDataStreamCloseIndex) != null) {
                    dataStream.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(byteStream).get(encodeByteStreamFailIndex) != null) {
                    byteStream.close();
                }
                throw e;
            }
            if (Collections.singletonList(byteStream).get(encodeOuterCloseIndex) != null) {
                byteStream.close();
            }
            return string;
        }
        catch (IOException e) {
            // Uses string-table id 0, from encodeSiteId, with the same seed pair that decoding
            // uses.
            throw new RuntimeException(encodeErrorSite(encodeSiteId, encodeErrorSeedA ^ encodeErrorSeedB), e);
        }
    }

    /**
     * T is inferred as an unchecked type at call sites, so the unchecked cast lets any Throwable,
     * checked or not, escape without a throws clause. The RuntimeException return type only lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * On first use, links slot 0 by running the bootstrap c through CallSiteCache.site, then
     * invokes the call site's target with the id and key and returns the string that a produces. A
     * LinkageError during linking is stored, so every later call fails the same way.
     */
    private static String decodeErrorSite(int x0, long x1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(LocationCodec.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", LocationCodec.decryptStringType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument types to match (int, long)String exactly,
            // which the parameter types and the String cast supply.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(x0, x1);
        }
        catch (Throwable t) {
            // pass rethrows the checked cipher exceptions from a without wrapping them.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Caches in slot 1 a handle to the bootstrap method c. Reflective lookup failures become the
     * matching LinkageError and are cached, so they are rethrown on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(LocationCodec.class, "c", LocationCodec.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * Matches the signature of c: a lookup, a name and a type, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Every string call site must have this type, taking an int id and a long key and returning
     * String. CallSiteCache.site checks the linked target against it.
     */
    private static MethodType decryptStringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Works like decodeErrorSite but is cached in slot 2, so encoding links its own call site.
     */
    private static String encodeErrorSite(int x0, long x1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(LocationCodec.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", LocationCodec.decryptStringType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(x0, x1);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    static {
        // Every stream index is 0, so each close check passes, and the encode and decode seed
        // pairs are identical.
        encodeOuterCloseIndex = 0;
        encodeDataStreamFailIndex = 0;
        encodeByteStreamFailIndex = 0;
        encodeSiteId = 0;
        encodeErrorSeedA = Long.reverse(537114900605537421L);
        encodeErrorSeedB = Long.reverse(-2017612633061982208L);
        decodeDataStreamCloseIndex = 0;
        decodeByteStreamCloseIndex = 0;
        decodeDataStreamFailIndex = 0;
        decodeByteStreamFailIndex = 0;
        spareIndex = 1;
        decodeErrorSeedA = Long.reverse(537114900605537421L);
        decodeErrorSeedB = Long.reverse(-2017612633061982208L);
        // Both tables hold two entries, matching ids 0 and 1 used by the error paths.
        decryptedCacheSize = 2;
        encryptedCacheSize = 2;
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        // initStrings writes into encryptedStrings, so it must run after the arrays exist. The
        // final serializer is assigned last.
        LocationCodec.initStrings();
        serializer = new LocationSerializer();
    }

    /**
     * Holds either a linked value or the LinkageError that prevented linking. cells has one slot
     * per cached item, indexed 0 to 2.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // If two threads link at once, compareAndSet keeps the first stored result and the
            // read-back returns that winner, so all callers share one call site.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the recorded error instead of returning null, so a failed link fails on each
         * use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap with (lookup, name, type) and requires the result to be a CallSite
         * whose target type equals the requested type in args[2]. Errors pass through unchanged
         * and other throwables are wrapped in BootstrapMethodError, as invokedynamic linkage does.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first. It then
         * runs the bootstrap and passes the result through an identity handle for the class in
         * args[2], which checks or converts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. An existing LinkageError cause is
         * returned as is; otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error
         * forms, anything else becomes IncompatibleClassChangeError, and the cause is chained.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            IncompatibleClassChangeError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Performs the same unchecked rethrow as LocationCodec.rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
