/*
 * Holds an array of longs as a packet value and moves it to and from a data stream as an int count
 * followed by that many 8-byte longs. read grows its buffer as elements arrive and turns any
 * IOException into an NbtCaptchaMessage. The text from getName, describe, getLabel and read's
 * error path comes from a four-entry table of Base64 ciphertext, which the static block fills and
 * a(int, long) decrypts and caches per index. Each decryptSite method reaches a through its own
 * call site, linked once through bootstrap and kept, with any linkage error, in a CallSiteCache
 * slot.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.CipherStringDecoderE;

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaLongArray extends AbstractPacket {

    /**
     * Ciphertext entries that a(int, long) Base64-decodes and decrypts. The static block sizes
     * this from encodedCacheSize (4), and initTables then fills it.
     */
    private static String[] encodedStrings;
    private static long keyValue;
    /**
     * Per-index cache of decrypted text, parallel to encodedStrings; a null slot means that entry
     * has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * The backing array. getValues, getArray and echoLongs hand it out directly, so a caller's
     * changes show up in this packet's hash, equality and serialized form.
     */
    public final long[] values;

    @Override
    public String getName() {
        // shiftA & maskB evaluates to 2 & -1 = 2, so the name is decrypted table entry 2.
        return decryptSite2((shiftA & maskB), seedB);
    }

    @Override
    public String describe() {
        // bitmaskC evaluates to 1, so the result is decrypted entry 1 followed by the element
        // count, with the count 3 for a three-long array.
        return decryptSite0(bitmaskC, (seedA ^ seedE)) + values.length;
    }

    @Override
    public int getType() {
        // sizeMask evaluates to 12: int shift distances are taken mod 32, so both 12 >>> 32 and 12
        // << 32 leave 12.
        return sizeMask;
    }

    public String getLabel() {
        // labelMask & maskC is 3 & -1 = 3, so the label is decrypted entry 3.
        return decryptSite3((labelMask & maskC), seedD);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // The count comes first, then each long as 8 big-endian bytes, which is the layout read
        // and skipRecords expect. startIndex is 0, so every element is written.
        out.writeInt(values.length);
        for (int i = startIndex; i < values.length; i++) {
            out.writeLong(values[i]);
        }
    }

    @Override
    public long[] getValues() {
        return values;
    }

    public long[] getArray() {
        return values;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public boolean hasFlag(int value) {
        // flagBits is 1 and zeroFlags is 0, so this is true exactly when the array holds at least
        // value elements: length 3 gives true for 3 and false for 4.
        return values.length >= value ? (flagBits & 0x01) != 0 : (zeroFlags & 0x01) != 0;
    }

    @Override
    public long[] echoLongs(long[] longs) {
        // Ignores its argument and returns this packet's own array.
        return values;
    }

    public CaptchaLongArray(long[] values) {
        this.values = values;
    }

    /**
     * Any IOException, including end of stream or a negative count, yields an NbtCaptchaMessage
     * instead of propagating.
     */
    public static AbstractPacket read(DataInputStream in) {
        try {
            int length = in.readInt();
            if (length < 0) {
                throw new IOException("Negative array length: " + length);
            }
            // Capacity starts at no more than 1024 and grows only as elements arrive, so a huge
            // claimed count on a short stream fails at readLong rather than allocating the full
            // array first.
            long[] array = new long[Math.min(length, 1024)];
            for (int i = zeroIndex; i < length; i++) {
                if (i == array.length) {
                    // Capacity doubles, capped at length, and the 2L keeps the product in long.
                    // For length 3000 the sizes are 1024, then 2048 at i = 1024, then 3000 at i =
                    // 2048, so the final array is exactly length long.
                    array = Arrays.copyOf(array, (int) Math.min(length, array.length * 2L));
                }
                array[i] = in.readLong();
            }
            return new CaptchaLongArray(array);
        } catch (IOException e) {
            // maxArrayCount is 0, so the message is decrypted entry 0 followed by the exception
            // text.
            return new NbtCaptchaMessage(decryptSite1(maxArrayCount, seedC) + e.getMessage());
        }
    }

    static void skipRecords(DataInputStream dataInput) {
        try {
            // recordSize is 8: 64 >>> 163 shifts by 3, giving 8, while 64 << -163 shifts by 29 and
            // loses every bit. This skips count × 8 bytes, one long each. An IOException is
            // swallowed, leaving the stream wherever it stopped.
            dataInput.skipBytes(dataInput.readInt() * recordSize);
        } catch (IOException ignored) {
        }
    }

    // Fills the table of encoded strings that a(int, long) decrypts on demand.
    private static void initTables() {
        try {
            keyValue = -5792712304727661199L;
            long key = keyValue ^ 0x2d51c5151ccced2aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first. Byte i is the key
            // shifted left by 8·i and then down by 56.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // This cipher is local and is dropped when the method ends; a(int, long) builds its
            // own key and cipher whenever it decrypts.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            int numOfLoops = 1;
            for (int i = 0; i < numOfLoops; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecryptorF.decode("", (byte) 76, 68);
                        encodedStrings[1] = DescriptorDecryptor.decode("", (byte) 76, 67);
                        encodedStrings[2] = StringDecoderA.decode("", (byte) 76, 66);
                        encodedStrings[3] = StringDecoderI2.decode("", (byte) 76, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecryptorP.decode("", (byte) 76, 68);
                        encodedStrings[1] = StringCipher.decode("", (byte) 76, 68);
                        encodedStrings[2] = ErrorMessageDecoder.decode("", (byte) 76, 65);
                        encodedStrings[3] = StringDecoder9.decode("", (byte) 76, 69);
                        break;
                    case 2:
                        encodedStrings[0] = DescriptorDecoder.decode("", (byte) 76, 70);
                        break;
                    case 4:
                        encodedStrings[0] = CipherStringDecoderE.decode("", (byte) 76, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the failure unchanged without declaring it, so any error here fails class
            // initialization.
            throw sneakyThrow(thrown);
        }
    }

    static {
        // Each int expression folds to a fixed value because int shift distances are taken mod 32.
        // For example, 8192 >>> 75 shifts by 11, giving 4, and 8192 << -75 shifts by 21 and
        // overflows to 0, so encodedCacheSize is 4.
        maxArrayCount = (0 >>> 215 | 0 << 41) & 0xFFFFFFFF;
        seedA = Long.reverse(-8167782146494940683L);
        maskB = (-1 >>> 22 | -1 << 10) & 0xFFFFFFFF;
        seedB = Long.reverse(8405464482228484597L);
        bitmaskC = 1073741824 >>> 254 | 1073741824 << ~254 + 1;
        shiftA = 2 >>> 96 | 2 << ~96 + 1;
        maskC = Integer.reverse(-1);
        seedD = Long.reverse(8405464482228484597L);
        labelMask = (3072 >>> 170 | 3072 << -170) & ~0;
        sizeMask = (12 >>> 32 | 12 << 32) & 0xFFFFFFFF;
        seedE = Long.reverse(-432345564227567616L);
        flagBits = (2 >>> 1 | 2 << 63) & 0xFFFFFFFF;
        zeroFlags = Integer.reverse(0);
        falseFlags = (0 >>> 38 | 0 << 26) & 0xFFFFFFFF;
        trueFlags = Integer.reverse(-2147483648);
        zeroIndex = (0 >>> 9 | 0 << 55) & 0xFFFFFFFF;
        startIndex = (0 >>> 57 | 0 << 7) & 0xFFFFFFFF;
        tableSize = Integer.reverse(536870912);
        encodedCacheSize = (8192 >>> 75 | 8192 << ~75 + 1) & ~0;
        recordSize = (64 >>> 163 | 64 << -163) & ~0;
        seedC = Long.reverse(8405464482228484597L);
        // These lines must follow the assignments to tableSize and encodedCacheSize. initTables
        // must run after both arrays exist, because it stores into encodedStrings.
        decodedStrings = new String[CaptchaLongArray.tableSize];
        encodedStrings = new String[CaptchaLongArray.encodedCacheSize];
        initTables();
    }

    @Override
    public boolean equals(Object obj) {
        // falseFlags is 0 and trueFlags is 1, so this is true for the same object or for another
        // CaptchaLongArray with equal contents, which matches hashCode.
        return this != obj && (!(obj instanceof CaptchaLongArray)
                || !Arrays.equals(((CaptchaLongArray) obj).values, values)) ? (falseFlags & 0x01) != 0
                : (trueFlags & 0x01) != 0;
    }

    /**
     * The unchecked cast to T lets a checked exception leave a method that does not declare it;
     * the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes seed with two fixed constants, but it matters only on the first call for
        // an index; later calls return the cached text whatever seed is passed.
        long key = seed ^ 0x5fL ^ 0x2d51c5151ccced2aL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringDecoderE.decodeFailureMessage("", (byte) 73, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Base64 text becomes ciphertext bytes, then decrypted bytes, then a UTF-8 String.
            // index must be below 4, the size of both tables.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Links each call site to the string decryption method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Returns a MutableCallSite whose target is the static method found under the decoded
            // descriptor, adapted with asType to the caller's requested type. Any lookup failure
            // is wrapped with the requested name and type.
            return new MutableCallSite(lookup.findStatic(CaptchaLongArray.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decode("", (byte) 84, 66), CaptchaLongArray.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderQ.decodePrefix("", (byte) 84, 65) + name + StringDecoderQ.decodeSeparator("", (byte) 84, 68) + type.toString(), e);
        }
    }
    /**
     * These are set once in the static block; the accessors and the parsing code read them as
     * folded constants.
     */
    private static int maxArrayCount;
    private static long seedA;
    private static int maskB;
    private static int shiftA;
    private static long seedB;
    private static int bitmaskC;
    private static int maskC;
    private static long seedD;
    private static int labelMask;
    private static int sizeMask;
    private static long seedE;
    private static int flagBits;
    private static int zeroFlags;
    private static int falseFlags;
    private static int trueFlags;
    private static int zeroIndex;
    private static int startIndex;
    private static int tableSize;
    private static int encodedCacheSize;
    private static int recordSize;
    private static long seedC;

    /**
     * Each slot holds either a linked result or the LinkageError that linking raised, so it is
     * resolved once and later calls reuse or rethrow it. Slots 0, 2, 3 and 4 hold the call sites
     * for decryptSite0 to decryptSite3, and slot 1 holds the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // Only the first result for a cell is stored. A thread that loses the race reads the
            // winner's entry back, so every caller sees the same result.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link is rethrown on each later use rather than retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType. The site's target must match it
                // exactly, because the decryptSite methods call it through invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                throw new BootstrapMethodError();
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Maps a reflective failure to its LinkageError counterpart: IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError for
            // anything else. A cause that is already a LinkageError is returned as it is.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Rethrows whatever the target threw, checked or not, without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * Links slot 0 on first use, then calls the target as exactly (int, long) returning String.
     * decryptType must describe that shape, or invokeExact throws WrongMethodTypeException.
     */
    private static String decryptSite0(int index, long seed) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(0, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Resolves the bootstrap handle once into slot 1. A ReflectiveOperationException is stored as
     * its LinkageError counterpart.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CaptchaLongArray.class, new String(new byte[]{}, StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(1, null, le);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * The shape (Lookup, String, MethodType) returning Object, matching bootstrap's parameter
     * list.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The shape (int, long) returning String, shared by a(int, long) and every decryptSite method.
     */
    private static MethodType decryptType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Uses slot 2 and serves read's error message.
     */
    private static String decryptSite1(int index, long seed) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(2, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Uses slot 3 and serves getName.
     */
    private static String decryptSite2(int index, long seed) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(3, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Uses slot 4 and serves getLabel.
     */
    private static String decryptSite3(int index, long seed) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError le) {
                cache = CallSiteCache.keep(4, null, le);
            }
        }
        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

}
