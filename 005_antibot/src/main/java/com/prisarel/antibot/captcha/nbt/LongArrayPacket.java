/*
 * Stores an array of 64-bit values that is written as an int count followed by that many longs,
 * and rebuilt from the same layout by read, which returns an ErrorPacket instead of throwing when
 * input is bad. Display texts are fetched by id through call sites that are linked on first use
 * and kept in Linkage cells; the linked target, a, turns the Base64 entry for that id into plain
 * text with a DES key built from a seed, then caches it. The static initializer must fill
 * encodedTexts before any text lookup, because a reads the entry by the same id.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.SeedStrings;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.LinkMessageStrings;
import com.prisarel.antibot.BootstrapMessageStrings;
import com.prisarel.antibot.SpareStrings;
import com.prisarel.antibot.TableStrings;
import com.prisarel.antibot.HeaderStrings;
import com.prisarel.antibot.FallbackStrings;
import com.prisarel.antibot.EntryStrings;
import com.prisarel.antibot.CipherMessageStrings;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongArrayPacket extends MapCanvas {

    /**
     * Plain text per id, filled by a on the first request for that id and returned unchanged
     * afterwards.
     */
    private static String[] stringCache;

    /**
     * Base64 cipher text per id; index matches the id passed to a, so the four slots serve ids 0
     * to 3.
     */
    private static String[] encodedTexts;

    private static long keySeed;

    static {
        stringCache = new String[4];
        encodedTexts = new String[4];
        loadEncodedTexts();
    }

    @Override
    public int typeId() { return 12; }

    public final long[] values;

    public long[] getValues() { return values; }

    @Override
    public long[] asLongArray(long[] presenceValues) { return values; }

    @Override
    public long[] createLongArray() { return values; }

    public LongArrayPacket(long[] values) { this.values = values; }

    public static MapCanvas read(DataInputStream in) {
        try {
            // A negative count is rejected here; the IOException is turned into an ErrorPacket
            // below, as is an early end of stream.
            int len = in.readInt();
            if (len < 0) throw new IOException("Negative array length: " + len);
            // The first allocation is capped at 1024 entries so a large claimed count cannot
            // reserve memory before the data actually arrives.
            long[] vals = new long[Math.min(len, 1024)];
            for (int i = 0; i < len; i++) {
                // The buffer doubles when full but never past len; for len 3000 it goes 1024, then
                // 2048, then 3000, and ends exactly len long.
                if (i == vals.length) vals = Arrays.copyOf(vals, (int) Math.min(len, (long) vals.length * 2));
                vals[i] = in.readLong();
            }
            return new LongArrayPacket(vals);
        } catch (IOException e) {
            // The message is a fixed text for id 0 followed by the IOException message; callers
            // get a packet in place of an exception.
            return new ErrorPacket(callErrorMessage(0, Long.reverse(2296306319522411485L) ^ Long.reverse(-2017612633061982208L)) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Mirrors read: the count first, then each value in array order, so a written packet reads
        // back equal.
        out.writeInt(values.length);
        for (long v : values) out.writeLong(v);
    }

    static void skipLongs(DataInputStream in) {
        // Consumes the count, then skips count times eight bytes; any IOException is dropped, so
        // the caller cannot tell whether the skip completed.
        try { in.skipBytes(in.readInt() * Long.BYTES); }
        catch (IOException ignored) {}
    }

    @Override
    public String getTypeName() { return callTypeName(2, Long.reverse(-297767065842994211L)); }

    public String getLabel() { return callLabel(3, Long.reverse(2296306319522411485L) ^ Long.reverse(-2017612633061982208L)); }

    @Override
    public String getValueText() { return callValueText(1, Long.reverse(-297767065842994211L)) + values.length; }

    @Override
    public boolean lengthAtLeast(int n) { return values.length >= n; }

    /**
     * Compares contents element by element, so two packets with equal arrays are equal; hashCode
     * uses the same contents to stay consistent.
     */
    @Override
    public boolean equals(Object other) { return this == other || other instanceof LongArrayPacket la && Arrays.equals(la.values, values); }

    @Override
    public int hashCode() { return Arrays.hashCode(values); }

    private static void loadEncodedTexts() {
        try {
            // The seed kept here is the base value mixed with the fixed constant below to form key
            // material.
            keySeed = -4914419612386821128L;
            long mask = keySeed ^ 0x5297414f27b89575L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mask >>> 56);
            // Builds the key bytes most significant first: byte i takes bits 63-8i down to 56-8i,
            // since the left shift drops the higher bytes and the unsigned right shift brings the
            // wanted byte to the bottom.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (mask << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With one pass only case 0 runs, filling all four slots that ids 0 to 3 use.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedTexts[0] = HeaderStrings.decodeBeta("", (byte) 43, 66);
                        encodedTexts[1] = EntryStrings.decodeDelta("", (byte) 43, 68);
                        encodedTexts[2] = TableStrings.decodeGamma("", (byte) 43, 67);
                        encodedTexts[3] = SeedStrings.decodeAlpha("", (byte) 43, 65);
                        break;
                    case 1:
                        encodedTexts[0] = LinkMessageStrings.decodeEpsilon("", (byte) 43, 69);
                        encodedTexts[1] = BootstrapMessageStrings.decodeGamma("", (byte) 43, 67);
                        encodedTexts[2] = CipherMessageStrings.decodeZeta("", (byte) 43, 70);
                        encodedTexts[3] = CipherMessageStrings.decodeBeta("", (byte) 43, 66);
                        break;
                    case 2:
                        encodedTexts[0] = SpareStrings.decodeBeta("", (byte) 43, 66);
                        break;
                    case 4:
                        encodedTexts[0] = FallbackStrings.decodeDelta("", (byte) 43, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure escapes unchecked, so class initialization fails rather than leaving
            // encodedTexts partly filled.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the string call sites; links them to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String method, MethodType methodType) {
        try {
            // The found method is adapted with asType to the type the call site asks for, and
            // wrapped in a MutableCallSite whose target can later be replaced.
            return new MutableCallSite(caller.findStatic(LongArrayPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeDelta("", (byte) 106, 68),
                            LongArrayPacket.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            // The message names the requested method name and type so a failed link can be traced
            // to its call site.
            throw new RuntimeException(BootstrapMessageStrings.decodeBeta("", (byte) 106, 66) + method
                    + LinkMessageStrings.decodeZeta("", (byte) 106, 70) + methodType.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from the caller's seed, mixed with 0x27 and the fixed constant, so a
        // wrong seed for an id gives a different key and decryption fails.
        long mask = seed ^ 0x27L ^ 0x5297414f27b89575L;
        // Decryption happens only while the slot is empty; later calls for the same id skip the
        // cipher work and return the cached text.
        if (stringCache[id] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessageStrings.decodeEpsilon("", (byte) 56, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (mask << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, then the bytes are decrypted and read as UTF-8.
            stringCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[id])), StandardCharsets.UTF_8);
        }
        return stringCache[id];
    }

    /**
     * The unchecked generic cast lets a checked exception leave without being declared; the
     * RuntimeException return type only lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callTypeName(int id, long seed) {
        // Cell 0 belongs to this method alone; the first call links the site and stores it, and
        // later calls reuse the stored entry.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored too, so every later call rethrows the same error
                // instead of trying again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long) returning String exactly, which is
            // why siteType describes that signature and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all four text methods, so it is looked up at
        // most once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(LongArrayPacket.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be stored and rethrown like linking errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as callTypeName, using cell 2; read uses it to get the error message prefix.
     */
    private static String callErrorMessage(int id, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 3, for getLabel.
     */
    private static String callLabel(int id, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 4; getValueText appends the element count to its result.
     */
    private static String callValueText(int id, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and bootstrap handle, each stored once per cell.
    private static final class Linkage {
        /**
         * Five cells: 0, 2, 3 and 4 hold call sites for the text methods, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first thread to store wins; reading the cell back makes every racing thread
            // use the same entry, even if its own result was discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments are the lookup, the name and the requested type, in that order, so
                // index 2 is the type checked below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target must have exactly the requested type; otherwise a later invokeExact
                // would fail at the call instead of here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError so callers only see LinkageErrors from linking.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and begin with a Lookup;
                // anything else is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle for the class in
                // arguments[2], which checks it against that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is; otherwise the exception type picks
            // the error, e.g. NoSuchMethodException becomes NoSuchMethodError, and unmatched types
            // fall back to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause when present, else the reflective exception itself,
            // so the stack trace keeps the real origin.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
