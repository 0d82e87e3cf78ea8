/*
 * Represents a tag holding an int array. It is written as a count followed by each int, read back
 * into a buffer that grows as data arrives, and compared and hashed by array contents. Its type
 * name, display name, suffix and read-error text come from four private accessors. Each one links
 * a call site through bootstrapHandle the first time, keeps it in its own CallSiteCache cell, and
 * invokes it with an index and a seed. That path ends in a, which decrypts and caches one entry of
 * encodedStrings5. The static block must fill the tables and run initTables4 before any of these
 * lookups is used.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoder27;
import com.prisarel.antibot.ErrorMessages2;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ResourceStrings;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringDecoderSeven;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.StringDecoderN;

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

public class IntArrayTag extends Packet {
    /**
     * Shared, not copied: the constructor stores the caller's array and getValues and getInts hand
     * it back, so changes made through either side are seen by the other.
     */
    public final int[] values;

    /**
     * XORed with a fixed constant in initTables4 to give the eight DES key bytes.
     */
    private static final long keySeed;
    private static final long typeNameSeed;
    /**
     * Indices into decodedCache and encodedStrings5. 1 is the suffix, 3 the type name, 2 the
     * display name (displayId) and 0 the read error. Each accessor passes its index together with
     * a seed pair XORed at the call.
     */
    private static final int lengthId;
    private static final long displaySeedB;
    private static final int typeNameId;
    private static final int startOffset;
    private static final long displaySeed;
    private static final long stringKeySeed;
    private static final long lengthKey;
    private static final long typeNameKey;
    private static final long lengthSeed;
    private static final int typeId;
    private static final int indexFlagHigh;
    private static final int indexFlagLow;
    private static final int equalFlag;
    private static final int unequalFlag;
    /**
     * Base64 ciphertexts, filled by initTables4. The method a decrypts an entry on first use.
     */
    private static final String[] encodedStrings5;
    /**
     * Decrypted text per index. A null slot means not yet decrypted, so an entry is normally
     * decoded once and then served from here.
     */
    private static final String[] decodedCache;
    private static final int stringCount;
    private static final int startIndex;
    private static final int skipMultiplier;
    /**
     * Both arrays get four slots, so only indices 0 to 3 are valid for a.
     */
    private static final int cellCount;
    private static final int errorMask;
    private static final int errorZero;
    private static final int displayId;
    static
    {
        keySeed = 5704349520974967006L;
        typeNameSeed = Long.reverse(8867453634688292082L);
        lengthId = Integer.reverse(Integer.MIN_VALUE); // 1
        displaySeedB = Long.reverse(8358680908399640576L);
        typeNameId = Integer.reverse(-1073741824); // 3
        startOffset = (0 >>> 33) | (0 << -33); // 0
        displaySeed = Long.reverse(8867453634688292082L);
        stringKeySeed = Long.reverse(1085233478592074994L);
        lengthKey = Long.reverse(8358680908399640576L);
        typeNameKey = Long.reverse(8358680908399640576L);
        lengthSeed = Long.reverse(8867453634688292082L);
        typeId = Integer.reverse(-805306368); // 11
        indexFlagHigh = Integer.reverse(Integer.MIN_VALUE); // 1
        indexFlagLow = (0 >>> 52) | (0 << ~52 + 1); // 0
        equalFlag = ((2097152 >>> 181) | (2097152 << -181)) & ~0; // 1
        unequalFlag = Integer.reverse(0); // 0
        cellCount = (64 >>> 228) | (64 << ~228 + 1); // 4
        stringCount = (256 >>> 166) | (256 << -166); // 4
        decodedCache = new String[cellCount];
        encodedStrings5 = new String[stringCount];
        startIndex = Integer.reverse(0); // 0
        // Four bytes per int, so skipPayload skips count times 4 bytes; a count of 10 skips 40
        // bytes.
        skipMultiplier = Integer.reverse(536870912); // 4
        errorMask = Integer.reverse(-1); // -1
        errorZero = Integer.reverse(0); // 0
        displayId = Integer.reverse(1073741824); // 2

        // Must follow the allocation of encodedStrings5 above, since it writes into that array.
        IntArrayTag.initTables4();
    }

    public IntArrayTag(int[] values) {
        this.values = values;
    }

    public int[] getValues() {
        return values;
    }

    @Override
    public String getSuffix() {
        // The decrypted text for index 1 followed by the element count; a three-element tag yields
        // that text plus "3".
        return IntArrayTag.suffixString(lengthId, lengthSeed ^ lengthKey) + this.values.length;
    }

    @Override
    public int getType() {
        return typeId;
    }

    @Override
    public boolean hasIndex(int index) {
        // Masking with 1 turns the flags into booleans. The result is true (indexFlagHigh is 1)
        // when the length is at least index, and false (indexFlagLow is 0) otherwise. Length 3
        // gives true for index 3 and false for 4.
        return (this.values.length >= index) ? (indexFlagHigh & 1) != 0 : (indexFlagLow & 1) != 0;
    }

    @Override
    public int[] getInts() {
        return this.values;
    }

    @Override
    public void write4(DataOutputStream out) throws IOException {
        // The count goes first so read can size its buffer. DataOutputStream writes each int as
        // four big-endian bytes, which matches the multiplier used by skipPayload.
        out.writeInt(this.values.length);
        for (int i = startIndex; i < this.values.length; ++i) {
            out.writeInt(this.values[i]);
        }
    }

    public String getTypeName() {
        // Index 3, decrypted with the typeNameSeed and typeNameKey pair.
        return IntArrayTag.typeNameString(typeNameId, IntArrayTag.typeNameSeed ^ typeNameKey);
    }

    @Override
    public String getDisplayName() {
        // Index 2, decrypted with the displaySeed and displaySeedB pair.
        return IntArrayTag.displayNameString(displayId, IntArrayTag.displaySeed ^ displaySeedB);
    }

    @Override
    public boolean equals(Object o) {
        // True when o is this object or another IntArrayTag whose arrays match element by element.
        // In that case equalFlag & 1 gives true, and otherwise unequalFlag & 1 gives false.
        return this == o || (o instanceof IntArrayTag && Arrays.equals(((IntArrayTag)o).values, this.values)) ? (equalFlag & 1) != 0 : (unequalFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Hashes by contents, in line with equals, so equal tags give equal hashes.
        return Arrays.hashCode(this.values);
    }

    @Override
    public int[] withValues(int[] values) {
        return this.values;
    }

    /**
     * Builds the DES key from keySeed and loads the four ciphertexts. Any failure is rethrown
     * unchecked, and since this runs from the static block it surfaces while the class
     * initializes.
     */
    private static void initTables4() {
        try {
            final long hash = IntArrayTag.keySeed ^ 0x229607E453CF2358L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(hash >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then right by 56 isolates byte i counting from the top;
                // i = 1 takes bits 55 to 48.
                keyBytes[i] = (byte)(hash << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // length is 1, so only case 0 runs, and it fills all four slots.
            for (int i = 0, length = 1; i < length; ++i) {
                switch (i) {
                case 0: {
                    IntArrayTag.encodedStrings5[0] = StringDecoderSeven.decode("", (byte)32, 70);
                    IntArrayTag.encodedStrings5[1] = BlacklistTexts.decode("", (byte)32, 69);
                    IntArrayTag.encodedStrings5[2] = StringCipherE.decode("", (byte)32, 66);
                    IntArrayTag.encodedStrings5[3] = StringDecoderE2.decode("", (byte)32, 69);
                    continue;
                }
                case 1: {
                    IntArrayTag.encodedStrings5[0] = ResourceStrings.decode("", (byte)32, 65);
                    IntArrayTag.encodedStrings5[1] = ErrorMessages2.decode("", (byte)32, 68);
                    IntArrayTag.encodedStrings5[2] = StringDecoder27.decode("", (byte)32, 67);
                    IntArrayTag.encodedStrings5[3] = StringDecoder27.decrypt("", (byte)32, 68);
                    continue;
                }
                case 2: {
                    IntArrayTag.encodedStrings5[0] = StringDecoder2.decode("", (byte)32, 67);
                    continue;
                }
                case 4: {
                    IntArrayTag.encodedStrings5[0] = StringDecoderN.decode("", (byte)32, 68);
                    continue;
                }
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads the count written by write4 and then that many ints. On IOException it returns an
     * NbtCaptcha2 built from the decrypted error text plus the exception message, rather than
     * throwing.
     */
    public static Packet read(DataInputStream in) {
        try {
            final int length = in.readInt();
            // A negative count is turned into an IOException so it takes the same error path as a
            // truncated stream.
            if (length < 0) {
                throw new IOException("Negative length: " + length);
            }
            // The buffer starts at no more than 1024 ints and doubles only as ints are actually
            // read, so a huge claimed count is not allocated up front. With a count of 3000 the
            // buffer grows 1024, then 2048, then 3000.
            int[] values = new int[Math.min(length, 1024)];
            for (int i = IntArrayTag.startOffset; i < length; ++i) {
                if (i == values.length) {
                    // The long multiplication keeps the doubled size from overflowing int before
                    // min caps it at length.
                    values = Arrays.copyOf(values, (int)Math.min(length, (long)values.length * 2));
                }
                values[i] = in.readInt();
            }
            return new IntArrayTag(values);
        }
        catch (IOException e) {
            // errorZero & errorMask is 0 & -1, which selects index 0, decrypted with
            // stringKeySeed.
            return new NbtCaptcha2(IntArrayTag.readErrorString(IntArrayTag.errorZero & IntArrayTag.errorMask, stringKeySeed) + e.getMessage());
        }
    }

    /**
     * Skips the payload without storing it, four bytes per element. A read error is swallowed, and
     * skipBytes may skip fewer bytes than asked.
     */
    static void skipPayload(DataInputStream in) {
        try {
            in.skipBytes(in.readInt() * IntArrayTag.skipMultiplier);
        }
        catch (IOException ex) {}
    }

    /**
     * Builds a MutableCallSite whose target is the static method found by name and decoded
     * descriptor, adapted to the requested type mt. Any lookup failure becomes a RuntimeException
     * whose message includes s and mt.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(IntArrayTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("", (byte)114, 68), IntArrayTag.class.getClassLoader())).asType(mt));
        }
        catch (Exception e) {
            throw new RuntimeException(StringCipherE.decode("", (byte)114, 66) + s + StringDecoderN.decrypt("", (byte)114, 65) + mt.toString(), e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is erased.
     * The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    private static String readErrorString(final int index, final long seed) {
        // Cell 4 holds this accessor's linked call site. The first caller links it, and a
        // LinkageError is stored as well, so later calls rethrow it instead of linking again.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (final LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long) to String shape, which link has already
            // checked against the requested MethodType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (final Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches a static method of the bootstrap shape (Lookup, String, MethodType)
        // returning Object. A reflective failure is mapped by failure to a LinkageError and
        // cached.
        CallSiteCache value = CallSiteCache.cells.get(1);
        if (value == null) {
            try {
                value = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(IntArrayTag.class, "", MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            }
            catch (final ReflectiveOperationException e) {
                value = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            }
            catch (final LinkageError error) {
                value = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)value.get();
    }

    private static String displayNameString(final int index, final long seed) {
        // Same scheme as readErrorString, using cell 2.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (final LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (final Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    private static String typeNameString(final int index, final long seed) {
        // Same scheme, using cell 0.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (final LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (final Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    private static String suffixString(final int index, final long seed) {
        // Same scheme, using cell 3.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(String.class, Integer.TYPE, Long.TYPE)), null);
            }
            catch (final LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (final Throwable t) {
            throw CallSiteCache.rethrow(t);
        }
    }

    // Found by name from the bootstrap method, so the name must stay "a".
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is seed XORed with 0x2E and with the constant initTables4 uses, so each caller's
        // seed pair decides the key. An index outside 0 to 3 fails on the array access.
        final long key = seed ^ 0x2EL ^ 0x229607E453CF2358L;
        if (IntArrayTag.decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(StringDecoderC3.decode("", (byte)94, 69));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes first, then DES-decrypts, then reads the bytes as UTF-8.
            IntArrayTag.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(IntArrayTag.encodedStrings5[index])), StandardCharsets.UTF_8);
        }
        return IntArrayTag.decodedCache[index];
    }

    // Holds a lazily linked value or the linkage error, one per cell.
    private static final class CallSiteCache
    {
        /**
         * Five cells: 0 type name, 1 bootstrap handle, 2 display name, 3 suffix, 4 read-error
         * text.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;
        
        static {
            cells = new AtomicReferenceArray<CallSiteCache>(5);
        }
        
        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteCache keep(final int n, final Object value, final LinkageError linkageError) {
            // compareAndSet installs an entry only into an empty cell. The cell is then read back,
            // so threads that race all get whichever entry won.
            CallSiteCache.cells.compareAndSet(n, null, new CallSiteCache(value, linkageError));
            return CallSiteCache.cells.get(n);
        }
        
        /**
         * A stored linkage failure is rethrown on every use, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls the bootstrap handle with lookup, name and type. It checks that the result is a
         * CallSite whose target type equals array[2], the requested MethodType. Errors pass
         * through, and anything else is wrapped in BootstrapMethodError.
         */
        static Object link(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle taking at least two arguments with Lookup first. It invokes the handle
         * and passes the result through identity on the class in array[2], which casts it to that
         * class.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything
         * else to IncompatibleClassChangeError, with the cause, or the exception itself, attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * The same erased-cast rethrow as the outer rethrow, so callers can throw checked
         * exceptions unchanged.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
