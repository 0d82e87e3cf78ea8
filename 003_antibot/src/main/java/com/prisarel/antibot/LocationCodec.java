/*
 * Turns Bukkit Locations into Base64 text and back by running a data stream through one shared
 * LocationSerializer. When a stream operation throws IOException, the message for the wrapping
 * RuntimeException is fetched through decryptViaSiteA or decryptViaSiteB. Each of those links a
 * call site once, caches it in CallSiteLinkage, and invokes a(), which DES-decrypts an entry of
 * encryptedStrings and keeps the plaintext in decryptedCache. The static block must first set the
 * indexes and sizes, then allocate both tables, then run initStrings, and only then create the
 * serializer.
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
    /**
     * Zero after the static block; ANDed with maskBits to give the table index used when encoding
     * fails.
     */
    private static int unusedZeroFlag;
    /**
     * One instance serves both directions and is handed out by getStreamer, so every caller shares
     * it.
     */
    private static final LocationSerializer locationStreamer;
    private static int maskBits;
    private static int collectionIndexA;
    private static int closeIndexB;
    /**
     * Base64 ciphertexts written by initStrings; a() decrypts entry i only when it is first asked
     * for.
     */
    private static String[] encryptedStrings;
    private static int collectionIndexC;
    private static int collectionIndexD;
    private static long stringKey;
    /**
     * Integer.reverse(0) is 0; every index passed to singletonList.get must be 0, or get throws
     * IndexOutOfBoundsException in place of the real outcome.
     */
    private static int closeIndexD = Integer.reverse(0);
    private static long longSeed;
    private static int collectionIndexB = Integer.reverse(0);
    private static long longKey;
    private static int closeIndexA;
    private static int collectionIndexE;
    private static int closeIndexC;
    /**
     * A null slot means the entry has not been decrypted yet; its length must cover every index
     * passed to a().
     */
    private static String[] decryptedCache;
    private static int stringCount;
    private static int cacheSize;

    static {
        // Indexes and sizes are stored as bit rotations of constants
        closeIndexB = (0 >>> 141 | 0 << ~141 + 1) & ~0;
        closeIndexC = Integer.reverse(0);
        unusedZeroFlag = Integer.reverse(0);
        // Rotating -1, which has every bit set, leaves it unchanged, so unusedZeroFlag & maskBits
        // keeps unusedZeroFlag's value.
        maskBits = (-1 >>> 251 | -1 << -251) & ~0;
        // longKey and longSeed come from the same reversed constant and so hold the same value.
        longKey = Long.reverse(2967105109142087669L);
        collectionIndexE = 0 >>> 207 | 0 << -207;
        collectionIndexD = (0 >>> 104 | 0 << -104) & ~0;
        collectionIndexA = (0 >>> 171 | 0 << -171) & ~0;
        collectionIndexC = (0 >>> 207 | 0 << ~207 + 1) & ~0;
        closeIndexA = (16 >>> 164 | 16 << ~164 + 1) & ~0;
        longSeed = Long.reverse(2967105109142087669L);
        cacheSize = (536870912 >>> 252 | 536870912 << ~252 + 1) & ~0;
        // Must be at least two, because initStrings writes slots 0 and 1.
        stringCount = (131072 >>> 112 | 131072 << -112) & ~0;
        // Both arrays are allocated before initStrings runs, since it writes into
        // encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
        locationStreamer = new LocationSerializer();
    }

    // Resolved by name ("a") from createCallSite, so the name must stay as it is
    private static String a(final int i, final long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed given by decryptViaSiteA or decryptViaSiteB is XORed with two constants to give
        // the 64-bit key material, so index and seed must match the entry's key.
        final long keyBits = l ^ 0x37L ^ 0x62F5F943EF9C9A51L;
        if (decryptedCache[i] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failing to obtain either engine becomes an unchecked error whose message is
                // built by CipherErrorText.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 38, 66));
            }
            final byte[] array = new byte[8];
            array[0] = (byte) (keyBits >>> 56);
            // Splits keyBits into eight bytes, big-endian: shifting left by 8j and then right by
            // 56 isolates byte j. For example, 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            for (int j = 1; j < 8; ++j) {
                array[j] = (byte) (keyBits << j * 8 >>> 56);
            }
            // The IV is eight zero bytes, built anew on each call, so the same key always decrypts
            // an entry the same way.
            instance.init(Cipher.DECRYPT_MODE, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8; later
            // calls with the same index return this cached string without decrypting again.
            decryptedCache[i] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedCache[i];
    }

    public static LocationSerializer getStreamer() {
        return LocationCodec.locationStreamer;
    }

    /**
     * A null input returns null. Malformed Base64 raises IllegalArgumentException, which is not
     * caught here.
     */
    public static Location decodeLocation(final String s) {
        try {
            if (s == null) {
                return null;
            }
            final byte[] decode = Base64.getDecoder().decode(s.getBytes(StandardCharsets.UTF_8));
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decode);
            Location location;
            // The singleton list element is never null, so each stream is always closed
            try {
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                try {
                    // If the read throws anything, the data stream is closed and the error is
                    // rethrown; the outer handler then closes the byte stream and rethrows the
                    // error again.
                    location = LocationCodec.locationStreamer.readLocation(dataInputStream);
                } catch (Throwable t) {
                    if (Collections.singletonList(dataInputStream).get(LocationCodec.collectionIndexA) != null) {
                        dataInputStream.close();
                    }
                    throw t;
                }
                if (Collections.singletonList(dataInputStream).get(LocationCodec.collectionIndexE) != null) {
                    dataInputStream.close();
                }
            } catch (Throwable t) {
                if (Collections.singletonList(byteArrayInputStream).get(LocationCodec.collectionIndexC) != null) {
                    byteArrayInputStream.close();
                }
                throw t;
            }
            if (Collections.singletonList(byteArrayInputStream).get(LocationCodec.collectionIndexD) != null) {
                byteArrayInputStream.close();
            }
            return location;
        } catch (IOException e) {
            // Only IOException is wrapped; its message is table entry closeIndexA decrypted with
            // longSeed.
            throw new RuntimeException(decryptViaSiteA(closeIndexA, longSeed), e);
        }
    }

    /**
     * Each call writes the location into a fresh buffer, so the returned string holds only this
     * location.
     */
    public static String encodeLocation(final Location location) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            String s;
            // The singleton list element is never null, so each stream is always closed
            try {
                final DataOutputStream dataOutputStream = new DataOutputStream(out);
                try {
                    LocationCodec.locationStreamer.writeLocation(location, dataOutputStream);
                    // toByteArray is read before the data stream is closed; this works because
                    // DataOutputStream passes every write straight through to out.
                    s = new String(Base64.getEncoder().encode(out.toByteArray()), StandardCharsets.UTF_8);
                } catch (Throwable t) {
                    if (Collections.singletonList(dataOutputStream).get(LocationCodec.closeIndexB) != null) {
                        dataOutputStream.close();
                    }
                    throw t;
                }
                if (Collections.singletonList(dataOutputStream).get(LocationCodec.closeIndexD) != null) {
                    dataOutputStream.close();
                }
            } catch (Throwable t) {
                if (Collections.singletonList(out).get(LocationCodec.closeIndexC) != null) {
                    out.close();
                }
                throw t;
            }
            if (Collections.singletonList(out).get(LocationCodec.collectionIndexB) != null) {
                out.close();
            }
            return s;
        } catch (IOException e) {
            // The message index is unusedZeroFlag & maskBits, which is zero, decrypted with
            // longKey.
            throw new RuntimeException(decryptViaSiteB(unusedZeroFlag & maskBits, longKey), e);
        }
    }

    /**
     * Bootstrap method with the (Lookup, String, MethodType) shape from bootstrapType. It finds
     * the static decrypter, adapts it with asType to the requested type and wraps it in a
     * MutableCallSite. Any failure is rethrown with a message naming the requested name and type.
     */
    private static Object createCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(LocationCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 84, 69), LocationCodec.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 84, 69) + s + BootstrapTypeText.decode("", (byte) 84, 66) + methodType.toString(), e);
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, escape without being declared; the
     * method never returns, and its return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Any failure is rethrown unchanged and so aborts class initialization, leaving the class
     * unusable.
     */
    private static void initStrings() {
        try {
            stringKey = -5772324333617498973L;
            final long i = stringKey ^ 0x62F5F943EF9C9A51L;

            final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

            final byte[] array = new byte[8];
            array[0] = (byte)(i >>> 56);

            for (int j = 1; j < 8; ++j) {
                array[j] = (byte)(i << j * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));

            final int limit = 1;
            for (int j = 0; j < limit; ++j) {
                switch (j) {
                    case 0:
                        // Both table slots receive Base64 ciphertext produced by helper decoders.
                        encryptedStrings[0] = PrimaryCipherText.decode("", (byte) 52, 65);
                        encryptedStrings[1] = SecondaryCipherText.decode("", (byte) 52, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternatePrimaryCipherText.decode("", (byte) 52, 66);
                        encryptedStrings[1] = AlternateSecondaryCipherText.decode("", (byte) 52, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareCipherText.decode("", (byte) 52, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveCipherText.decode("", (byte) 52, 66);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Each cell (0 for site A, 1 for the bootstrap handle, 2 for site B) is filled at most once,
     * with either a linked object or the LinkageError raised while linking, so a failure is
     * rethrown on every later use instead of being retried.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, and the cell is read back afterwards, so racing
         * threads all end up using whichever result was stored first.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() throws LinkageError {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]. Errors pass through as they are; any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object cs = boot.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(boot.invokeWithArguments(args));
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Keeps a LinkageError cause when one exists; otherwise it maps access, method and field
         * lookup failures to their matching Error and anything else to
         * IncompatibleClassChangeError, chaining the original cause.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) return (LinkageError) re.getCause();
            LinkageError le = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) le = new IllegalAccessError(re.getMessage());
            if (re instanceof NoSuchMethodException) le = new NoSuchMethodError(re.getMessage());
            if (re instanceof NoSuchFieldException) le = new NoSuchFieldError(re.getMessage());
            le.initCause(re.getCause() == null ? re : re.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * Lookup, name and type in, Object out, matching createCallSite's signature.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    /**
     * (int, long) returning String, matching a(); invokeExact in the decrypt paths needs exactly
     * this type.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                int.class, long.class
        });
    }

    /**
     * The first call links cell 0 and later calls reuse it; a stored linkage error is rethrown by
     * get, and any throwable from the target passes through unchanged.
     */
    private static String decryptViaSiteA(final int index, final long seed) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError le) {
                link = CallSiteLinkage.keep(0, null, le);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Same scheme as decryptViaSiteA but uses cell 2, so the two sites are linked separately.
     */
    private static String decryptViaSiteB(final int index, final long seed) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError le) {
                link = CallSiteLinkage.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Cell 1 caches the handle; a reflective lookup failure is stored as the matching
     * LinkageError, and get rethrows it on this call and on every later one.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(LocationCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError le) {
                link = CallSiteLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) link.get();
    }
}
