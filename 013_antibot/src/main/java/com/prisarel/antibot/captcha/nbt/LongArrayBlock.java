/*
 * Wraps a long array as a Tag of type 12. It writes the array as an int count followed by that
 * many big-endian longs, reads it back the same way, and compares instances by their contents.
 * Text from getPrefix, getSuffix, describeKind and the read-error path comes from a four-slot
 * encrypted string table filled by the static initializer. Each decryptN method reaches a static
 * method of this class through a lazily linked call site, and a bootstraps those call sites. The
 * static initializer must finish before any text method runs, since they read the tables and seeds
 * it sets.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderEpsilon;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.DescriptorStringDecoder;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderB4;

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

public class LongArrayBlock extends Tag {

    private static int startIndex;
    private static int encodedCount;
    private static String[] encryptedStrings11;
    private static int decodedCount;
    private static long summaryKeyB;
    private static int labelMaskA;
    private static String[] decodedStrings8;
    private static long cipherKey;
    private static int labelMaskB;
    private static int summarySeed;
    private static int textMaskA;
    private static long summaryKeyA;
    private static long labelSeed;
    private static long describeSeed;
    private static long textSeed;
    private static int outOfRangeResult;
    private static int textMaskB;
    private static int typeId;
    private static int bytesPerLong;
    private static int unequalResult;
    private static int equalResult;
    private static int inRangeResult;
    private static int offsetSeed;
    private static int errorSeed;
    private static int writeStart;
    /**
     * Backing array shared with callers: the constructor, createLongArray, identityLongs and
     * getValues all use this same reference, so edits through any of them change this tag.
     */
    public final long[] values;

    static {
        // Each constant below is recovered from a stored form by bit reversal, rotation or shifts,
        // and initStrings runs last because it writes into the arrays sized here.
        int startIndexRot = 0;
        startIndex = startIndexRot | (startIndexRot << 32);
        startIndex = Integer.reverse(startIndex);
        int encodedCountRot = 2;
        // Java masks the rotate counts to 31 and 1, so 2 rotates to 4 and the decode cache gets
        // four slots.
        decodedCount = (encodedCountRot >>> 191) | (encodedCountRot << -191);
        encodedCount = 1;
        // Bit 29 reversed lands on bit 2, so encryptedStrings11 also has four slots, matching the
        // indices 0 to 3 that initStrings fills.
        encodedCount = Integer.reverse(encodedCount << 29);
        decodedStrings8 = new String[decodedCount];
        encryptedStrings11 = new String[encodedCount];
        describeSeed = -6192580289290184316L;
        describeSeed = Long.reverse(describeSeed);
        labelSeed = -6192580289290184316L;
        labelSeed = Long.reverse(labelSeed);
        textSeed = -6192580289290184316L;
        textSeed = Long.reverse(textSeed);
        textMaskA = 1;
        textMaskA = Integer.reverse(textMaskA << 30);
        textMaskB = -1;
        textMaskB = Integer.reverse(textMaskB);
        labelMaskA = -1073741824;
        labelMaskA = Integer.reverse(labelMaskA);
        labelMaskB = -1;
        labelMaskB = (labelMaskB >>> 157) | (labelMaskB << -157);
        typeId = 6;
        // 6 shifted left by 27 sets bits 28 and 29, and reversing moves them to bits 3 and 2, so
        // typeId is 12.
        typeId = Integer.reverse(typeId << 27);
        summaryKeyA = 6777786637536844164L;
        summaryKeyA = Long.reverse(summaryKeyA);
        summaryKeyB = -864691128455135232L;
        summaryKeyB = Long.reverse(summaryKeyB);
        summarySeed = -2147483648;
        summarySeed = Integer.reverse(summarySeed);
        inRangeResult = -2147483648;
        // Reversing bit 31 yields 1, so inRangeResult and equalResult select true through their
        // low bit, while outOfRangeResult and unequalResult stay 0 and select false.
        inRangeResult = Integer.reverse(inRangeResult);
        outOfRangeResult = 0;
        equalResult = -2147483648;
        equalResult = Integer.reverse(equalResult);
        unequalResult = 0;
        unequalResult = Integer.reverse(unequalResult);
        bytesPerLong = 524288;
        // Both shift counts mask to 16, so 524288 (2^19) rotates to 2^3 = 8, the byte width that
        // skipLongs multiplies by.
        bytesPerLong = (bytesPerLong >>> 208) | (bytesPerLong << ~208 + 1);
        errorSeed = -1;
        errorSeed = (errorSeed >> 24) | (errorSeed << 24);
        offsetSeed = 1;
        // The second shift by 28 pushes the bit past bit 31, so offsetSeed is 0, and ANDing it
        // with the all-ones errorSeed gives 0.
        offsetSeed = (offsetSeed << 28) << 28;
        writeStart = 0;
        // writeStart stays 0, so write emits every element.
        writeStart = (writeStart << 28) >> 28;
        initStrings();
    }

    /**
     * Stores the caller's array reference without copying it.
     */
    public LongArrayBlock(long[] values) {
        this.values = values;
    }

    // Decrypts the string stored at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants first, so the DES key differs from the
        // value passed in.
        key ^= 47;
        key ^= 0xa8db9f32b714e2c1L;

        // Only the first request for an index decrypts; later calls return the cached text, so
        // initStrings must have filled the slot before then.
        if (decodedStrings8[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{} , StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{} , StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoderB4.decode("", (byte) 22, 67));
            }
            byte[] raw = new byte[8];

            // Splits the key into eight bytes, most significant first; for example
            // 0x0102030405060708 gives bytes 01 through 08.
            raw[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; i++) {
                raw[i] = (byte) (key << (i * 8) >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(raw);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));

            // The slot holds Base64 text; padding or block-size errors from doFinal escape as the
            // declared checked exceptions.
            byte[] tmpData = Base64.getDecoder().decode(encryptedStrings11[index]);
            decodedStrings8[index] = new String(cipher.doFinal(tmpData), StandardCharsets.UTF_8);
        }
        return decodedStrings8[index];
    }

    @Override
    public int getTypeId() {
        return typeId;
    }

    @Override
    public String getPrefix() {
        // textMaskA is 2 after reversal and textMaskB is all ones, so the int argument is 2.
        return decrypt0(textMaskA & textMaskB, describeSeed);
    }

    @Override
    public String getSuffix() {
        // Appends the element count to the decrypted text, so a three-element tag ends in "3"; the
        // int argument here is 1.
        return decrypt3(summarySeed, summaryKeyA ^ summaryKeyB) + this.values.length;
    }

    public String describeKind() {
        // labelMaskA reverses to 3 and labelMaskB stays all ones after rotation, so the int
        // argument is 3.
        return decrypt2(labelMaskA & labelMaskB, labelSeed);
    }

    @Override
    public long[] createLongArray() {
        return this.values;
    }

    @Override
    public long[] identityLongs(long[] fallback) {
        // fallback is not consulted; the result is always the backing array.
        return this.values;
    }

    @Override
    public boolean isLocked(int dataLength) {
        // True exactly when the array has at least dataLength elements: length 4 gives true for 4
        // and false for 5.
        return this.values.length >= dataLength ? (inRangeResult & 1) != 0 : (outOfRangeResult & 1) != 0;
    }

    @Override
    public boolean equals(Object o) {
        // With equalResult 1 and unequalResult 0 this is a plain content comparison, and because
        // instanceof is used, a subclass instance with equal contents also matches.
        return this == o || (o instanceof LongArrayBlock && Arrays.equals(((LongArrayBlock) o).values, this.values)) ? (equalResult & 1) != 0 : (unequalResult & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Content-based and consistent with equals; because the array is shared, changing an
        // element changes the hash.
        return Arrays.hashCode(this.values);
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        // The count comes first and each element follows as eight bytes, the layout readFrom
        // expects.
        output.writeInt(this.values.length);

        for (int i = writeStart; i < this.values.length; ++i) {
            output.writeLong(this.values[i]);
        }
    }

    public static Tag readFrom(DataInputStream input) {
        try {
            int len = input.readInt();
            // The IOException for a negative count is caught below and turned into an error tag
            // instead of propagating.
            if (len < 0) {
                throw new IOException("Negative array length: " + len);
            }
            // The first allocation is capped at 1024 elements, so a large declared length does not
            // allocate the whole array up front.
            long[] result = new long[Math.min(len, 1024)];

            for (int i = startIndex; i < len; ++i) {
                // At capacity the array doubles, capped at len: for len 3000 it grows 1024 to 2048
                // to 3000, so the final length equals len. The long arithmetic keeps i * 2 from
                // overflowing before the cap applies.
                if (i == result.length) {
                    result = Arrays.copyOf(result, (int) Math.min((long) len, (long) i * 2));
                }
                // Truncated input throws EOFException, an IOException, so it also produces the
                // error tag.
                result[i] = input.readLong();
            }

            return new LongArrayBlock(result);
        } catch (IOException exception) {
            // Callers get an error-carrying tag whose text is decrypted text (int argument 0)
            // followed by the exception message, not a thrown exception.
            return new EncryptedStringHolder(decrypt1(offsetSeed & errorSeed, textSeed) + exception.getMessage());
        }
    }

    public long[] getValues() {
        return this.values;
    }

    static void skipLongs(DataInputStream input) {
        try {
            // Skips count × 8 bytes without reading them; any IOException, including one from
            // readInt, is ignored.
            input.skipBytes(input.readInt() * bytesPerLong);
        } catch (IOException ignored) {}
    }

    // Fills the encrypted string table
    private static void initStrings() {
        try {
            cipherKey = 2421709246326501498L;
            long key = cipherKey;
            // This is the same XOR constant that a applies before the key is split into bytes.
            key ^= 0xa8db9f32b714e2c1L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{} , StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{} , StandardCharsets.UTF_8));
            byte[] raw = new byte[8];

            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (key << (i * 8) >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(raw);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));

            // rounds is 1, so only select 0 runs, and case 0 fills slots 0 to 3, the entries that
            // a decrypts on demand.
            int rounds = 1;
            for (int select = 0; select < rounds; select++) {
                switch (select) {
                    case 0:
                        encryptedStrings11[0] = CipherErrors.decode("", (byte) 15, 65);
                        encryptedStrings11[1] = StringDecoderE2.decode("", (byte) 15, 69);
                        encryptedStrings11[2] = StringDecryptorH.decode("", (byte) 15, 68);
                        encryptedStrings11[3] = StringDecoderD.decode("", (byte) 15, 67);
                        break;
                    case 1:
                        encryptedStrings11[0] = StringDecoderJ.decode("", (byte) 15, 66);
                        encryptedStrings11[1] = StringDecoderJ.decode("", (byte) 15, 66);
                        encryptedStrings11[2] = DescriptorStringDecoder.decode("", (byte) 15, 65);
                        encryptedStrings11[3] = StringDecoder10.decode("", (byte) 15, 68);
                        break;
                    case 4:
                        encryptedStrings11[0] = StringDecoderA3.decode("", (byte) 15, 67);
                        break;
                    case 2:
                        encryptedStrings11[0] = StringDecoderEpsilon.decode("", (byte) 15, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any throwable leaves unwrapped, and because this runs from the static initializer, a
            // non-Error surfaces as ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    /**
     * The unchecked cast lets a checked exception escape undeclared, and the RuntimeException
     * return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decrypt0(int arg1, long arg2) {
        // Slot 0 caches this method's call site; slot 1 holds the bootstrap handle, and slots 2 to
        // 4 serve decrypt1 to decrypt3.
        int site = 0;
        IndyLinkage callSite = IndyLinkage.cells.get(site);
        // On first use the bootstrap runs with this class's lookup and decryptType. A LinkageError
        // is cached too, so later calls rethrow it instead of retrying.
        if (callSite == null) {
            try {
                callSite = IndyLinkage.keep(site, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                callSite = IndyLinkage.keep(site, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) to String, which the String cast and
            // primitive arguments supply and the asType in bootstrap prepares.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    // Bootstrap method binding the call sites to the string decryptor
    private static Object bootstrap(MethodHandles.Lookup callerClass, String methodName, MethodType methodType) {
        try {
            // Resolves a static method of this class from a name and descriptor built at run time,
            // adapts it to the requested type and wraps it in a MutableCallSite. Failures report
            // the name and type.
            return new MutableCallSite(callerClass.findStatic(LongArrayBlock.class, new String(new byte[]{97} , StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 4, 70), LongArrayBlock.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA4.decode("", (byte) 4, 68) + methodName + StringDecoderA2.decode("", (byte) 4, 70) + methodType.toString(), e);
        }
    }

    // Lazily links and caches the call sites and the bootstrap handle
    private static final class IndyLinkage {

        /**
         * Five slots, used by decrypt0, bootstrapHandle and decrypt1 to decrypt3; a null slot
         * means not yet linked.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int i, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when threads race, the first stored
            // result wins and every caller gets that one back.
            cells.compareAndSet(i, null, new IndyLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // Replays the stored linking error on each access, so a failed link fails all later
            // calls alike.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object... lookup) {
            try {
                // The arguments are lookup, name and MethodType in that order, so lookup[2] is the
                // type the target must match.
                Object callSite = methodHandle.invokeWithArguments(lookup);

                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(lookup[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error outError) {
                throw outError;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... lookup) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object out = methodHandle.invokeWithArguments(lookup);
                // Passing the result through an identity handle of the requested class casts it to
                // that class and fails if it does not fit.
                return MethodHandles.identity((Class)lookup[2]).invoke(out);
            }
            catch (Error outError) {
                throw outError;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException original) {
            LinkageError e;
            if (original.getCause() instanceof LinkageError) {
                return (LinkageError)original.getCause();
            }
            // Picks the error class that matches the exception type and defaults to
            // IncompatibleClassChangeError. Its cause is the original's cause if present,
            // otherwise the original itself.
            e = new IncompatibleClassChangeError(original.getMessage());
            if (original instanceof IllegalAccessException) {
                e = new IllegalAccessError(original.getMessage());
            }
            if (original instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(original.getMessage());
            }
            if (original instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(original.getMessage());
            }
            e.initCause(original.getCause() == null ? original : original.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds one bootstrap handle shared by all four decrypt methods, and reflective
        // failures become LinkageErrors so they can be cached like the others.
        int site = 1;
        IndyLinkage linkage = IndyLinkage.cells.get(site);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(site, MethodHandles.lookup().findStatic(LongArrayBlock.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linkage = IndyLinkage.keep(site, null, IndyLinkage.failure(ex));
            } catch (LinkageError err) {
                linkage = IndyLinkage.keep(site, null, err);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // (Lookup, String, MethodType) to Object is the shape site passes its three arguments in.
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        Class<?>[] types = new Class[]{int.class, long.class};
        // Serves both as the requested call site type and as the exact type each decryptN invokes
        // with.
        return MethodType.methodType(String.class, types);
    }

    private static String decrypt1(int offset, long key) {
        // Same linking and caching as decrypt0, on slot 2.
        int site = 2;
        IndyLinkage callSite = IndyLinkage.cells.get(site);
        if (callSite == null) {
            try {
                callSite = IndyLinkage.keep(site, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                callSite = IndyLinkage.keep(site, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(offset, key);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decrypt2(int offset, long key) {
        // Same linking and caching as decrypt0, on slot 3.
        int site = 3;
        IndyLinkage callSite = IndyLinkage.cells.get(site);
        if (callSite == null) {
            try {
                callSite = IndyLinkage.keep(site, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                callSite = IndyLinkage.keep(site, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(offset, key);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decrypt3(int offset, long key) {
        // Same linking and caching as decrypt0, on slot 4.
        int site = 4;
        IndyLinkage callSite = IndyLinkage.cells.get(site);
        if (callSite == null) {
            try {
                callSite = IndyLinkage.keep(site, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                callSite = IndyLinkage.keep(site, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(offset, key);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }
}
