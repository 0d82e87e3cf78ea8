/*
 * An NBT-style tag that holds an int array, reads and writes it as a big-endian count followed by
 * that many ints, and compares and hashes it by content. Its text outputs (type name, display
 * name, value summary and the error prefix) come from a four-slot table of DES-encrypted, Base64
 * strings, which the static initializer fills. Each text getter goes through a linkSite method
 * that lazily builds a call site, caches it in a CallSiteLink cell, and invokes its target with an
 * (int selector, long seed) pair. Helper a decrypts one slot on first use and caches the plain
 * text.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.MessageCodec;
import com.prisarel.antibot.StringCodec;
import com.prisarel.antibot.StringMask;
import com.prisarel.antibot.StringScrambler;
import com.prisarel.antibot.StringShuffler;
import com.prisarel.antibot.StringVault;
import com.prisarel.antibot.TextCipher;
import com.prisarel.antibot.TextMask;
import com.prisarel.antibot.TextScrambler;
import com.prisarel.antibot.TextVault;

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

public class CaptchaIntArrayData extends NbtTag {

    /**
     * Several constants are built by bit reversal or rotation and reduce to small values:
     * readStart, writeStart and errorKey are 0; summaryKey and the in-range and equal flags are 1;
     * the out-of-range and unequal flags are 0.
     */
    private static final int readStart = Integer.reverse(Integer.reverse(0));
    private static final int writeStart = Integer.reverseBytes(Integer.reverseBytes(0));
    private static final int errorKey = Integer.reverseBytes(Integer.reverse(0));
    private static final long errorSeed = Long.reverse(2543661429275001299L);
    /**
     * A 32-bit rotate of 131072 (2^17) right by 239 mod 32 = 15, giving 4, the byte size of one
     * int used for skipping and capacity estimates.
     */
    private static final int intSize2 = (131072 >>> 239 | 131072 << ~239 + 1) & ~0;
    private static final int summaryKey = Integer.reverse(Integer.MIN_VALUE);
    private static final int summaryMask = Integer.reverseBytes(Integer.reverse(-1));
    private static final long summarySeed = Long.reverse(2543661429275001299L);
    /**
     * Rotates 8 right by 226 mod 32 = 2, giving selector 2; typeKey below reverses 0xC0000000 to
     * 3.
     */
    private static final int labelKey = 8 >>> 226 | 8 << ~226 + 1;
    private static final long labelSeedA = Long.reverse(93703231985451475L);
    private static final long labelSeedB = Long.reverse(2449958197289549824L);
    private static final int typeKey = Integer.reverse(-1073741824);
    /**
     * These seeds reverse the same constants as the label seeds, so typeSeedA ^ typeSeedB equals
     * labelSeedA ^ labelSeedB, just as errorSeed equals summarySeed.
     */
    private static final long typeSeedA = Long.reverse(93703231985451475L);
    private static final long typeSeedB = Long.reverse(2449958197289549824L);
    /**
     * Rotates 0x0B000000 right by 24, giving 11, the value getTagId reports.
     */
    private static final int kindCode = 184549376 >>> 152 | 184549376 << ~152 + 1;
    private static final int inRangeFlags = Integer.reverse(Integer.MIN_VALUE);
    private static final int outOfRangeFlags = (0 >>> 57 | 0 << -57) & ~0;
    private static final int equalFlags = Integer.reverse(Integer.MIN_VALUE);
    private static final int unequalFlags = 0 >>> 18 | 0 << -18;
    /**
     * Reversing 2^29 gives 4, so both string tables have four slots, indexed 0 to 3.
     */
    private static final int decryptedCount = Integer.reverse(536870912);
    private static final int encryptedCount = Integer.reverse(536870912);
    private static final String[] decryptedStrings = new String[decryptedCount];
    private static final String[] encryptedStrings = new String[encryptedCount];
    /**
     * Written once by initTables4 and used there to build the DES key.
     */
    private static long keySeed;

    static {
        // Fills encryptedStrings when the class loads; any failure there escapes unchecked and
        // stops class initialization.
        initTables4();
    }

    @Override
    public boolean hasFlagB(int flag) {
        return data.length >= flag ? (inRangeFlags & 1) != 0 : (outOfRangeFlags & 1) != 0;
    }

    /**
     * Returns the backing array itself, so a caller's writes change this tag's content, equality
     * and hash.
     */
    public int[] getData() {
        return data;
    }

    /**
     * The reference is final but the elements are not; getData, asInts and createIntArray all hand
     * out this same array.
     */
    public final int[] data;

    public CaptchaIntArrayData(int[] data) {
        this.data = data;
    }

    /**
     * Passes selector 3 and the shared type seed to the first call site.
     */
    public String getTypeName() {
        return linkSite0(typeKey, typeSeedA ^ typeSeedB);
    }

    // Skips a length-prefixed int array; read errors are ignored.
    static void skipBlock(DataInputStream dataInputStream) {
        try {
            // skipBytes may skip fewer bytes than asked, and a negative count skips none.
            dataInputStream.skipBytes(dataInputStream.readInt() * intSize2);
        } catch (IOException e) {
        }
    }

    @Override
    public int getTagId() {
        return kindCode;
    }

    @Override
    public int[] asInts(int[] defaultValue) {
        return this.data;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    /**
     * Reads the count, then the ints; any IOException, including a negative count or a stream
     * ending early, becomes an ErrorTag instead of propagating.
     */
    public static NbtTag readFrom(DataInputStream datainputstream) {
        try {
            int i;
            i = datainputstream.readInt();
            if (i < 0) {
                throw new IOException("Negative array length: " + i);
            }
            // Starts no larger than the ints the stream says are available, so a huge claimed
            // count does not allocate everything up front.
            int[] aint = new int[Math.min(i, Math.max(datainputstream.available() / intSize2, 0))];

            for (int j = readStart; j < i; ++j) {
                if (j == aint.length) {
                    // Grows by doubling, capped at the claimed count; with count 10 and 8 bytes
                    // available the array goes 2, 4, 8, 10, and with nothing available it starts
                    // at 0 and grows to 1.
                    aint = Arrays.copyOf(aint, (int) Math.min((long) i, Math.max(1L, 2L * j)));
                }
                aint[j] = datainputstream.readInt();
            }

            return new CaptchaIntArrayData(aint);
        } catch (IOException e) {
            // The error text is the decrypted prefix from slot 0 followed by the exception
            // message.
            return new ErrorTag(linkSite1(errorKey, errorSeed) + e.getMessage());
        }
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(this.data.length);
        for (int i = writeStart; i < this.data.length; ++i) {
            out.writeInt(this.data[i]);
        }
    }

    @Override
    public int[] createIntArray() {
        return this.data;
    }

    /**
     * Builds the DES key from keySeed and sets up a decrypting cipher, then fills the encrypted
     * table. The loop runs only with i = 0, so only case 0 runs and writes slots 0 to 3.
     */
    private static void initTables4() {
        try {
            long seed1 = -3782686085760994688L;
            keySeed = seed1;
            // The key is keySeed XOR a fixed mask; its eight bytes, most significant first, become
            // the DES key bytes below.
            long keyLong = (long)(keySeed ^ 0x47421c5cc4181c85L);
            int i;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[0], java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[0], java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Byte 0 takes the top 8 bits; each later byte i shifts left by 8 * i and then takes
            // the top 8 bits, giving a big-endian split.
            keyBytes[0] = (byte)(keyLong >>> 56);
            i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(keyLong << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            i = 0;
            while (i < 1) {
                switch (i) {
                    case 4: {
                        encryptedStrings[0] = TextVault.reveal("", (byte)15, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringVault.restore("", (byte)15, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringScrambler.decode("", (byte)15, 67);
                        encryptedStrings[1] = StringMask.reveal("", (byte)15, 70);
                        encryptedStrings[2] = StringShuffler.unwrap("", (byte)15, 69);
                        encryptedStrings[3] = TextMask.decode("", (byte)15, 67);
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = StringScrambler.decode("", (byte)15, 67);
                        encryptedStrings[1] = StringCodec.unpack("", (byte)15, 66);
                        encryptedStrings[2] = StringMask.decode("", (byte)15, 67);
                        encryptedStrings[3] = TextCipher.decode("", (byte)15, 67);
                        break;
                    }
                    default:
                        break;
                }
                ++i;
            }
        } catch (Throwable throwable) {
            throw CaptchaIntArrayData.sneakyThrow(throwable);
        }
    }

    /**
     * Resolves static method a with the descriptor decoded from the class's own table and wraps it
     * in a MutableCallSite cast to the requested type; lookup failures are rethrown with the site
     * name and type.
     */
    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(CaptchaIntArrayData.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCodec.decode("", (byte)55, 67), CaptchaIntArrayData.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCodec.reveal("", (byte)55, 70) + name + TextScrambler.decode("", (byte)55, 67) + type.toString(), e);
        }
    }

    @Override
    public boolean equals(Object object) {
        // Same reference or another CaptchaIntArrayData with equal elements gives true through bit
        // 0 of equalFlags; all other cases give false.
        if (this == object) return (equalFlags & 1) != 0;
        if (!(object instanceof CaptchaIntArrayData)) return (unequalFlags & 1) != 0;
        if (Arrays.equals(((CaptchaIntArrayData)object).data, this.data)) return (equalFlags & 1) != 0;
        return (unequalFlags & 1) != 0;
    }

    @Override
    public String getValue() {
        // summaryKey & summaryMask is 1 & -1 = 1, so the summary text comes from slot 1 and the
        // array length is appended.
        return linkSite2(summaryKey & summaryMask, summarySeed) + this.data.length;
    }

    // Decrypts and caches the string at the given table index; looked up by name from bootstrapStatic.
    private static String a(int tableIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the given seed with 0x44 and the same mask initTables4 uses, so each call
        // site's seed selects the key.
        long keyLong = (long)(seed ^ 0x44L ^ 0x47421c5cc4181c85L);
        // Decrypts once per slot; two threads racing here may both decrypt, but both store the
        // same text.
        if (decryptedStrings[tableIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextMask.decode("", (byte)23, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyLong >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(keyLong << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it, and reads the bytes as UTF-8.
            decryptedStrings[tableIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[tableIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[tableIndex];
    }

    @Override
    public String getName() {
        // Selector 2 with the label seed, through the fourth call site.
        return linkSite3(labelKey, labelSeedA ^ labelSeedB);
    }

    /**
     * Rethrows any Throwable without declaring it; the RuntimeException return type lets callers
     * write throw so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Linking happens once: the first caller stores the call site or the LinkageError in cell 0,
     * and later calls reuse it or rethrow the same error.
     */
    private static String linkSite0(int selector, long seed) {
        CallSiteLink callSite = CallSiteLink.cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLink.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long) returning String, which
            // stringSiteType supplies and site checks.
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(selector, seed);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle, or the LinkageError mapped from a failed lookup, for all
     * four linkSite methods.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLink callSite = CallSiteLink.cells.get(1);
        if (callSite == null) {
            try {
                callSite = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(CaptchaIntArrayData.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSite = CallSiteLink.keep(1, null, CallSiteLink.failure(e));
            } catch (LinkageError e) {
                callSite = CallSiteLink.keep(1, null, e);
            }
        }
        return (MethodHandle)callSite.get();
    }

    /**
     * Lookup, String and MethodType in, Object out, matching bootstrapStatic's signature.
     */
    private static MethodType bootstrapType() {
        Class[] clsArray = new Class[3];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = String.class;
        clsArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArray);
    }

    /**
     * The (int, long) to String shape shared by every call site here.
     */
    private static MethodType stringSiteType() {
        Class[] clsArray = new Class[2];
        clsArray[0] = Integer.TYPE;
        clsArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArray);
    }

    private static String linkSite1(int selector, long seed) {
        CallSiteLink callSite = CallSiteLink.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLink.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(selector, seed);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String linkSite2(int selector, long seed) {
        CallSiteLink callSite = CallSiteLink.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLink.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(selector, seed);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    private static String linkSite3(int selector, long seed) {
        CallSiteLink callSite = CallSiteLink.cells.get(4);
        if (callSite == null) {
            try {
                callSite = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLink.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(selector, seed);
        } catch (Throwable t) {
            throw CallSiteLink.pass(t);
        }
    }

    /**
     * Caches one link result per ordinal in a shared five-slot array: cell 0 and cells 2 to 4 hold
     * call sites and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first value stored for a slot win; losers return that
         * winner, so every thread sees one result.
         */
        static CallSiteLink keep(int ordinal, Object value, LinkageError error) {
            cells.compareAndSet(ordinal, null, new CallSiteLink(value, error));
            return cells.get(ordinal);
        }

        /**
         * A cached failure is thrown again on every use rather than retried.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Runs the bootstrap, then checks that the result is a CallSite whose target type equals
         * args[2], the requested type; non-Error failures are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle of the class in args[2],
                // which casts it to that type.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype, or
         * IncompatibleClassChangeError for any other kind, and reuses a LinkageError cause
         * directly.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Chains the original cause when there is one, or else the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by linkSite to pass target exceptions
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
