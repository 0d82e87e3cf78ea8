/*
 * Models an NBT-style integer-array tag: `read` parses a 4-byte count followed by that many
 * big-endian ints, `writeTo` emits the same layout, and `skipPayload` jumps past it without
 * decoding. The display texts (type name, suffix, description, read-error prefix) are not
 * literals; each is fetched through a lazily linked call site that invokes `a`, which decrypts and
 * caches one entry of `encryptedStrings` per index. The static initializer must finish first,
 * because it sets the per-text index/key fields, sizes both string arrays and fills the encrypted
 * table.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.ConfigTextLookup;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoder72;
import com.prisarel.antibot.StringDecoderG2;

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

public class IntArrayTag extends Tag {

    private static long typeNameKeyA;
    private static int typeNameMask;
    private static long suffixKeyA;
    private static int suffixMask;
    private static long typeNameKeyB;
    private static long initKey;
    private static long describeKeyB;
    private static int unequalFlag;
    private static int skipStride;
    private static String[] encryptedStrings;
    private static int encryptedSize;
    private static int readStart = Integer.reverse(0);
    private static int typeId;
    private static int errorMask;
    private static int equalFlag;
    private static int describeMask;
    private static long errorKeyA;
    private static int belowFlag;
    private static long describeKeyA;
    private static int writeStart;
    private static long errorKeyB;
    private static int decryptedCacheSize;
    private static long suffixKeyB;
    private static String[] decryptedCache;
    private static int aboveFlag;

    /**
     * Public and final only in its reference: the constructor stores the caller's array as is, and
     * the getters return that same array, so writes through any of them are shared.
     */
    public final int[] value;

    static {
        // Java masks int shift distances to their low five bits, so these expressions fold to
        // small constants. For example, `1 << 20 >>> 148` shifts right by 20 to give 1, while `1
        // << 20 << -148` shifts left by 12 to bit 32, which overflows to 0, so `aboveFlag` is 1.
        // The same folding gives error index 0, suffix 1, type name 2, describe 3, `skipStride` 4,
        // `typeId` 11, `equalFlag` 1, and 0 for `belowFlag`/`unequalFlag`.
        errorMask = ( 0 >>> 143 | 0 << ~143 + 1);
        errorKeyA = Long.reverse(-6235381044910912017L);
        errorKeyB = Long.reverse(2161727821137838080L);
        writeStart = Integer.reverse(0);
        skipStride = ((1 << 27 >>> 249 | 1 << 27 << -249) & ~0);
        suffixMask = 1 << 9 >>> 233 | 1 << 9 << -233;
        suffixKeyA = Long.reverse(-6235381044910912017L);
        suffixKeyB = Long.reverse(2161727821137838080L);
        typeNameMask = 1 << 25 >>> 88 | 1 << 25 << ~88 + 1 & ~0;
        typeNameKeyA = Long.reverse(-6235381044910912017L);
        typeNameKeyB = Long.reverse(2161727821137838080L);
        describeMask = ( Integer.reverse(-1073741824));
        describeKeyA = Long.reverse(-6235381044910912017L);
        describeKeyB = Long.reverse(2161727821137838080L);
        typeId = ( Integer.reverse(-805306368));
        aboveFlag = 1 << 20 >>> 148 | 1 << 20 << ~148 + 1;
        belowFlag = Integer.reverse(0);
        equalFlag = 1 << 6 >>> 6 | 1 << 6 << -6 & ~0;
        unequalFlag = ( 0 >>> 221 | 0 << ~221 + 1) & ~0;
        // `Integer.reverse(1 << 29)` is 4, so both string arrays have four slots. This covers
        // every index the masks select; an index of 4 or more would throw
        // ArrayIndexOutOfBoundsException inside `a`.
        decryptedCacheSize = Integer.reverse(536870912);
        encryptedSize = Integer.reverse(536870912);
        // Allocation must precede `initEncryptedStrings`, which writes into `encryptedStrings`
        // immediately.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedSize];
        initEncryptedStrings();
    }

    public IntArrayTag(int[] value) {
        this.value = value;
    }

    // looked up by name from the bootstrap method; decrypt value
    private static String a(int index, long value) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller passes the XOR of its two key fields, and this mixes in two more constants
        // to get the 64-bit cipher key. The result is computed on every call, but it is used only
        // on a cache miss.
        long key = value ^ 0x78L ^ 0xcc3a0cf8556c20bbL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderC3.B("", (byte) 79, 66));
            }
            // Splits the key into 8 bytes, most significant first: `keyb[0]` is bits 63–56, and
            // `keyb[i]` shifts byte i to the top and then down to the low 8 bits.
            byte[] keyb = new byte[8];
            keyb[0] = (byte) (key >>> (7 << 3));
            for (int i = 1; i < 8; i++) {
                keyb[i] = (byte) (key << i * 8 >>> (7 << 3));
            }
            DESKeySpec dks = new DESKeySpec(keyb);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(dks), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and caches it as UTF-8. Later calls
            // with the same index return the cached string without touching the cipher, whatever
            // key they pass.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public String typeName() {
        // Index 2 of the string table, resolved through call-site cell 0.
        return linkTypeName(typeNameMask, typeNameKeyA ^ typeNameKeyB);
    }

    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Builds its target from a static method of this class, named by a byte-built string
            // and typed by a decoded descriptor, then adapts it with `asType` to the requested
            // type. Wrapping it in a MutableCallSite satisfies `Linkage.site`, which demands a
            // CallSite whose target type equals the requested type.
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(IntArrayTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.A("", (byte) 10, 65), IntArrayTag.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            // Any lookup or adaptation failure surfaces as a RuntimeException carrying the
            // requested name and type.
            throw new RuntimeException(DescriptorDecoder.B("", (byte) 10, 66) + name + ConfigTextLookup.D("", (byte) 10, 68) + type.toString(), e);
        }
    }

    public static Tag read(DataInputStream dis) {
        try {
            // A negative count raises an IOException, so it takes the same error-tag path as a
            // truncated stream.
            int length = dis.readInt();
            if (length < 0) {
                throw new IOException("Negative array length: " + length);
            }
            // The buffer starts at no more than 1024 slots, so a huge declared count does not
            // allocate up front. It then roughly doubles, capped at the count. For a count of
            // 3000, it starts at 1024, grows to 2048 at i=1024, and grows to 3000 at i=2048.
            int[] array = new int[Math.min(length, 1024)];
            for (int i = readStart; i < length; i++) {
                if (i >= array.length) {
                    array = Arrays.copyOf(array, (int) Math.min(length, Math.max((long) i + 1, (long) array.length * 2)));
                }
                array[i] = dis.readInt();
            }
            return new IntArrayTag(array);
        } catch (IOException e) {
            // I/O failures are not thrown. Instead an `EncryptedStrings` tag is returned, holding
            // the index-0 error text followed by the exception message, so callers must check the
            // returned type.
            return new EncryptedStrings(linkErrorText(errorMask, errorKeyA ^ errorKeyB) + e.getMessage());
        }
    }

    @Override
    public boolean hasIntFlag(int length) {
        // `aboveFlag & 1` is 1 and `belowFlag & 1` is 0. The result is therefore true exactly when
        // the array holds at least `length` ints: length 5 against 3 gives true, and against 7
        // gives false.
        if (value.length >= length)
            return (aboveFlag & 1) != 0;

        return (belowFlag & 1) != 0;
    }

    public int[] getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        // Reference identity, or another IntArrayTag with element-wise equal contents, yields
        // `equalFlag`'s low bit (true); anything else, null included, yields false. This agrees
        // with the content-based `hashCode`.
        return this == obj || obj instanceof IntArrayTag && Arrays.equals(((IntArrayTag) obj).value, value) ? (equalFlag & 1) != 0 : (unequalFlag & 1) != 0;
    }

    @Override
    public String decodeSuffix() {
        // Index-1 text followed by the element count, for example that text followed by "3" for a
        // three-int array.
        return linkSuffix(suffixMask, suffixKeyA ^ suffixKeyB) + value.length;
    }

    private static void initEncryptedStrings() {
        try {
            initKey = -598548533773144427L;
            // Derives the key the same way `a` does, but from the fixed `initKey`.
            long key = initKey ^ 0xcc3a0cf8556c20bbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyb = new byte[8];
            keyb[0] = (byte) (key >>> (7 << 3));
            for (int i = 1; i < 8; i++) {
                keyb[i] = (byte) (key << i * 8 >>> (7 << 3));
            }
            DESKeySpec dks = new DESKeySpec(keyb);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(dks), new IvParameterSpec(new byte[8]));
            // With `rounds` fixed at 1, only the `i == 0` branch executes, and it fills slots 0–3
            // to match the four-slot arrays.
            for (int rounds = 1, i = 0; i < rounds; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoder72.D("", (byte) 108, 68);
                        encryptedStrings[1] = StringDecoder3.D("", (byte) 108, 68);
                        encryptedStrings[2] = StringDecoder72.F("", (byte) 108, 70);
                        encryptedStrings[3] = ConfigTextLookup.A("", (byte) 108, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderG2.B("", (byte) 108, 66);
                        encryptedStrings[1] = StringDecoderB5.D("", (byte) 108, 68);
                        encryptedStrings[2] = StringDecoder11.B("", (byte) 108, 66);
                        encryptedStrings[3] = StringDecoderB4.F("", (byte) 108, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderE.D("", (byte) 108, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderC2.C("", (byte) 108, 67);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchecked, so class initialization fails with it.
            throw rethrow(t);
        }
    }

    static void skipPayload(DataInputStream dis) {
        try {
            // Reads the count and skips count × `skipStride` (4) bytes, one int each, without
            // decoding. `skipBytes` may skip fewer bytes at end of stream, and an IOException is
            // ignored.
            dis.skipBytes(dis.readInt() * skipStride);
        } catch (IOException e) {
        }
    }

    @Override
    public int[] newIntArray() {
        return this.value;
    }

    @Override
    public int[] passIntArray(int[] array) {
        return this.value;
    }

    @Override
    public int getTypeId() {
        // Folds to 11.
        return typeId;
    }

    @Override
    public void writeTo(DataOutputStream dos) throws IOException {
        // Layout mirrors `read`: count first, then each int big-endian, so a written tag reads
        // back to an equal one.
        dos.writeInt(value.length);
        for (int i = writeStart; i < value.length; i++) {
            dos.writeInt(value[i]);
        }
    }

    public String describe() {
        // Index-3 text, resolved through call-site cell 4.
        return linkDescribe(describeMask, describeKeyA ^ describeKeyB);
    }

    /**
     * Generic sneaky throw: the unchecked cast lets a checked throwable escape a method that
     * declares none. The RuntimeException return type lets callers write `throw rethrow(t)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String linkTypeName(int idx, long k) {
        // Cell 0 caches this call site. If linking fails, the LinkageError is cached instead, and
        // every later call rethrows it from `get()` rather than retrying.
        Linkage cs = Linkage.cells.get(0);
        if (cs == null) {
            try {
                cs = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), (LinkageError)null);
            }
            catch (LinkageError ex) {
                cs = Linkage.keep(0, (Object)null, ex);
            }
        }
        try {
            // `invokeExact` requires the call's symbolic type to match the target exactly: `(int,
            // long)` arguments and the `(String)` cast give `(int,long)String`, the type requested
            // from the bootstrap.
            return (String)((CallSite)cs.get()).getTarget().invokeExact(idx, k);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Shared by all four link methods through cell 1. It resolves a static method of this class
     * with the bootstrap shape `(Lookup, String, MethodType)Object`.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cs = Linkage.cells.get(1);
        if (cs == null) {
            try {
                cs = Linkage.keep(1, MethodHandles.lookup().findStatic(IntArrayTag.class, "", bootstrapType()), (LinkageError)null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective exceptions are converted to LinkageError subtypes so they can be
                // cached and rethrown like linkage failures.
                cs = Linkage.keep(1, (Object)null, Linkage.failure(ex));
            }
            catch(LinkageError ex) {
                cs = Linkage.keep(1, (Object)null, ex);
            }
        }
        return (MethodHandle)cs.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType linkSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern as `linkTypeName`, using cell 2; used only for `read`'s error prefix.
     */
    private static String linkErrorText(int idx, long k) {
        Linkage cs = Linkage.cells.get(2);
        if (cs == null) {
            try {
                cs = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), (LinkageError)null);
            }
            catch (LinkageError ex) {
                cs = Linkage.keep(2, (Object)null, ex);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(idx, k);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Same pattern, using cell 3; feeds `decodeSuffix`.
     */
    private static String linkSuffix(int idx, long k) {
        Linkage cs = Linkage.cells.get(3);
        if (cs == null) {
            try {
                cs = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), (LinkageError)null);
            }
            catch (LinkageError ex) {
                cs = Linkage.keep(3, (Object)null, ex);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(idx, k);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Same pattern, using cell 4; feeds `describe`.
     */
    private static String linkDescribe(int idx, long k) {
        Linkage cs = Linkage.cells.get(4);
        if (cs == null) {
            try {
                cs = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkSiteType()), (LinkageError)null);
            }
            catch (LinkageError ex) {
                cs = Linkage.keep(4, (Object)null, ex);
            }
        }
        try {
            return (String)((CallSite)cs.get()).getTarget().invokeExact(idx, k);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Holds either a linked value or the error from linking it, one per slot of a five-cell table
     * (0, 2, 3, 4 for call sites; 1 for the bootstrap handle).
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int i, Object value, LinkageError error) {
            // `compareAndSet` from null means the first thread to finish linking wins a race.
            // Every thread then returns the stored cell, even if its own result was discarded.
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        static {
            cells = new AtomicReferenceArray<Linkage>(5);
        }

        static Object site(final MethodHandle bsm, final Object... args) {
            try {
                // `args` is (lookup, name, type), so `args[2]` is the expected call-site type,
                // checked against the target's type below.
                final Object attached = bsm.invokeWithArguments(args);
                if (!(attached instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)attached).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return attached;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bsm, final Object... args) {
            try {
                // Rejects a handle that cannot take a Lookup as its first argument. Passing the
                // result through `identity` on class `args[2]` casts it to that type.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bsm.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is reused directly. Otherwise the reflective exception type
            // picks the closest LinkageError subclass, defaulting to IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError le = (LinkageError)new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = (LinkageError)new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = (LinkageError)new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = (LinkageError)new NoSuchFieldError(e.getMessage());
            }
            // Keeps the underlying cause, or the exception itself, reachable for diagnostics.
            le.initCause((e.getCause() == null) ? e : e.getCause());
            return le;
        }

        /**
         * Same unchecked rethrow as the outer `rethrow`, used by the link methods to propagate
         * whatever `invokeExact` throws.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
