/*
 * Holds one text value as a captcha packet and answers the packet queries with fixed flags and
 * with strings decrypted on demand. The static block sets the index and key fields, sizes two
 * eight-slot arrays and fills ENCRYPTED. Each decodeX method links its call site once; the site's
 * target takes an index and a key and returns a string, and a Linkage cell keeps the linked site
 * or its failure for every later call. Method a decrypts one ENCRYPTED entry with a key derived
 * from its argument and keeps the plaintext in cache. getType and write throw unconditionally,
 * with messages built around getText().
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.DetailMessageDecoder;
import com.prisarel.antibot.CaptchaLogStringDecoder;
import com.prisarel.antibot.FieldNameStrings;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.ReflectionNames;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoder112;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoder15;

import java.io.DataOutputStream;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each decodeX call pairs an index field with a key field, sometimes XORed with a mask field, and
 * the static block resolves every index to a distinct slot from 0 to 7.
 */
public class EncryptedText extends CaptchaPacket2 {
    private static int encryptedCount;
    private static int compoundFlag;
    public final String text;
    private static long keySeed;
    private static long typeNameKey;
    private static int cacheSize;
    private static long writeErrorSuffixKeyMask;
    private static long typeErrorSuffixKey;
    private static int emptyValueFlag;
    private static int defaultTextIndex;
    /**
     * Rotating 0 by any amount stays 0, so the write-error prefix uses slot 0.
     */
    private static int writeErrorPrefixIndex = (0 >>> 42 | 0 << ~42 + 1) & ~0;
    private static int defaultTextIndexMask;
    private static long typeErrorSuffixKeyMask;
    private static long typeNameKeyMask;
    private static int writeErrorSuffixIndex;
    private static long writeErrorPrefixKey = Long.reverse(-2224152729605279180L);
    private static int typeNameIndex;
    private static long suffixKey;
    private static int valueTextPrefixIndex;
    private static int typeErrorSuffixIndex;
    private static int typeErrorPrefixIndex;
    private static String[] cache;
    private static long typeErrorPrefixKey;
    private static int suffixIndex;
    private static long writeErrorPrefixKeyMask = Long.reverse(2738188573441261568L);
    private static long valueTextPrefixKey;
    private static int equalsResult;
    private static long writeErrorSuffixKey;
    private static int valueTextQuote;
    private static String[] ENCRYPTED;
    private static long defaultTextKey;

    static {
        // Integer.reverse moves bit 31 to bit 0, so this is 1; compoundFlag and emptyValueFlag get
        // 1 the same way.
        writeErrorSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        writeErrorSuffixKey = Long.reverse(-2224152729605279180L);
        writeErrorSuffixKeyMask = Long.reverse(2738188573441261568L);
        // The shift pair rotates 1 right by 31, which is a rotation left by 1, giving 2; the mask
        // on the next line rotates -1 and stays -1, so getText reads slot 2.
        defaultTextIndex = (1 >>> 31 | 1 << ~31 + 1) & ~0;
        defaultTextIndexMask = (-1 >>> 61 | -1 << -61) & ~0;
        defaultTextKey = Long.reverse(-4097650174591405516L);
        // 0xC0000000 reversed sets bits 0 and 1, giving 3; by the same rule suffixIndex is 4,
        // typeErrorPrefixIndex 5 and typeNameIndex 7.
        valueTextPrefixIndex = Integer.reverse(-1073741824);
        valueTextPrefixKey = Long.reverse(-4097650174591405516L);
        valueTextQuote = Integer.reverse(1140850688);
        suffixIndex = Integer.reverse(536870912);
        suffixKey = Long.reverse(-4097650174591405516L);
        typeErrorPrefixIndex = Integer.reverse(-1610612736);
        typeErrorPrefixKey = Long.reverse(-4097650174591405516L);
        // Shift counts use only their low five bits: 236 becomes a right shift of 12 and the
        // negated count a left shift of 20. 24576 has bits 13 and 14 set, so the right part is 6
        // and the left part overflows to 0, giving slot 6.
        typeErrorSuffixIndex = (24576 >>> 236 | 24576 << ~236 + 1) & ~0;
        typeErrorSuffixKey = Long.reverse(-2224152729605279180L);
        typeErrorSuffixKeyMask = Long.reverse(2738188573441261568L);
        typeNameIndex = Integer.reverse(-536870912);
        typeNameKey = Long.reverse(-2224152729605279180L);
        typeNameKeyMask = Long.reverse(2738188573441261568L);
        compoundFlag = Integer.reverse(Integer.MIN_VALUE);
        emptyValueFlag = Integer.reverse(Integer.MIN_VALUE);
        equalsResult = Integer.reverse(0);
        // 226 masks to a right shift of 2 and a left shift of 30, so 32 becomes 8 | 0 = 8; the
        // next line turns MIN_VALUE into 8 the same way, matching slots 0 to 7.
        cacheSize = 32 >>> 226 | 32 << ~226 + 1;
        encryptedCount = Integer.MIN_VALUE >>> 156 | Integer.MIN_VALUE << -156;
        cache = new String[cacheSize];
        ENCRYPTED = new String[encryptedCount];
        // Must run after both arrays exist, because it writes ENCRYPTED[0] through ENCRYPTED[7].
        loadEncryptedStrings();
    }

    @Override
    public int getType() {
        // The message is a decrypted prefix, then getText(), then a decrypted suffix, so even the
        // failure path depends on the decode call sites linking.
        throw new Error(decodeTypeErrorPrefix(typeErrorPrefixIndex, typeErrorPrefixKey) + getText()
                + decodeTypeErrorSuffix(typeErrorSuffixIndex, typeErrorSuffixKey ^ typeErrorSuffixKeyMask));
    }

    private static void loadEncryptedStrings() {
        try {
            keySeed = 3192653588729709703L;
            // The same constant is XORed in by a, so a key passed to a decrypts with keySeed's key
            // only when it equals keySeed ^ 0x64.
            long key = keySeed ^ 0x4d8fea8dffd45badL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken most significant first: byte i is (key << 8i) >>> 56. For a key
            // of 0x0102030405060708 the array is 01, 02, … 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec uses the eight bytes just built.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // rounds is 1, so the loop runs only round 0, which fills all eight entries.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        ENCRYPTED[0] = StringDecoderF2.decodeAlpha("",
                                (byte) 2, 65);
                        ENCRYPTED[1] = StringDecoderF2.decodeBeta("",
                                (byte) 2, 66);
                        ENCRYPTED[2] = StringDecoder112.decodeDelta("",
                                (byte) 2, 68);
                        ENCRYPTED[3] = CaptchaLogStringDecoder.decodeZeta("",
                                (byte) 2, 70);
                        ENCRYPTED[4] = StringDecoder04.decodeZeta("",
                                (byte) 2, 70);
                        ENCRYPTED[5] = StringDecoderF2.decodeZeta("",
                                (byte) 2, 70);
                        ENCRYPTED[6] = StringDecoder07.decodeAlpha("",
                                (byte) 2, 65);
                        ENCRYPTED[7] = StringDecoder112.decodeGamma("",
                                (byte) 2, 67);
                        break;
                    case 1:
                        ENCRYPTED[0] = DetailMessageDecoder.decodeZeta("",
                                (byte) 2, 70);
                        ENCRYPTED[1] = CaptchaLogStringDecoder.decodeDelta("",
                                (byte) 2, 68);
                        ENCRYPTED[2] = StringDecoderG.decodeBeta("",
                                (byte) 2, 66);
                        ENCRYPTED[3] = StringDecoder04.decodeEpsilon("",
                                (byte) 2, 69);
                        ENCRYPTED[4] = MethodDescriptorDecoder.decodeEpsilon("",
                                (byte) 2, 69);
                        ENCRYPTED[5] = ByteStringDecoder.decodeAlpha("",
                                (byte) 2, 65);
                        ENCRYPTED[6] = StringDecoderH.decodeBeta("",
                                (byte) 2, 66);
                        ENCRYPTED[7] = FieldNameStrings.decodeAlpha("",
                                (byte) 2, 65);
                        break;
                    case 2:
                        ENCRYPTED[0] = DescriptorStrings.decodeZeta("",
                                (byte) 2, 70);
                        break;
                    case 4:
                        ENCRYPTED[0] = DetailMessageDecoder.decodeZeta("",
                                (byte) 2, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow hands the original throwable on unchanged, so checked crypto exceptions
            // leave the initializer without being declared or wrapped here.
            throw rethrow(thrown);
        }
    }

    /**
     * text may be null; getText then substitutes the decoded default string.
     */
    public EncryptedText(String text) {
        this.text = text;
    }

    // Looked up by name in meth; decrypts an ENCRYPTED entry once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with 0x64 and with the same constant used in loadEncryptedStrings
        // before it becomes the DES key.
        long derivedKey = key ^ 0x64L ^ 0x4d8fea8dffd45badL;
        // Decryption happens only on the first request for an index, and later calls return the
        // cached string. An index outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        if (EncryptedText.cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached; only the decoded message is kept.
                throw new RuntimeException(CaptchaLogStringDecoder.decodeZeta("",
                        (byte) 109, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. Bad padding or block
            // length throws the declared exceptions and leaves the cache slot null, so the next
            // call tries again.
            EncryptedText.cache[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(ENCRYPTED[index])), StandardCharsets.UTF_8);
        }
        return EncryptedText.cache[index];
    }

    @Override
    public boolean isCompound() {
        // compoundFlag is 1 after the static block, so this returns true.
        return compoundFlag != 0;
    }

    @Override
    public String getValueText() {
        // The prefix comes from slot 3, and the closing character is valueTextQuote cast to char.
        return decodeValueTextPrefix(valueTextPrefixIndex, valueTextPrefixKey) + getText() + (char) valueTextQuote;
    }

    @Override
    public String getJsonText() {
        return getText();
    }

    public String getText() {
        // A null text falls back to slot 2; the mask leaves the index unchanged because it is -1.
        return text != null ? text : decodeDefaultText(defaultTextIndex & defaultTextIndexMask, defaultTextKey);
    }

    /**
     * Wraps the found static method in a MutableCallSite adapted with asType to the requested
     * type. Any lookup or adaptation failure becomes a RuntimeException whose message includes the
     * requested name and type, with the cause kept.
     */
    private static Object meth(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedText.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeBeta("",
                    (byte) 86, 66), EncryptedText.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ReflectionNames.decodeBeta("",
                    (byte) 86, 66) + name + StringDecoder15.decodeZeta("", (byte) 86, 70)
                    + type.toString(), e);
        }
    }

    @Override
    public void write(DataOutputStream dos) {
        // Serialization always fails; the message uses slots 0 and 1 around getText().
        throw new RuntimeException(decodeWriteErrorPrefix(writeErrorPrefixIndex, writeErrorPrefixKey ^ writeErrorPrefixKeyMask)
                + getText() + decodeWriteErrorSuffix(writeErrorSuffixIndex, writeErrorSuffixKey ^ writeErrorSuffixKeyMask));
    }

    @Override
    public String getTypeName() {
        // Slot 7, with its key XORed with the mask.
        return decodeTypeName(typeNameIndex, typeNameKey ^ typeNameKeyMask);
    }

    @Override
    public boolean isEmptyValue() {
        // emptyValueFlag is 1, so this returns true.
        return emptyValueFlag != 0;
    }

    public String getSuffix() {
        // Slot 4.
        return decodeSuffix(suffixIndex, suffixKey);
    }

    @Override
    public boolean equals(Object obj) {
        return equalsResult != 0;
    }

    /**
     * Erasure turns the cast to T into a no-op, so any throwable, checked or not, passes on
     * undeclared; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeTypeErrorPrefix(int index, long key) {
        // Cell 0 caches this method's call site. The first caller links it, and every later call
        // reuses the same site or rethrows the same stored error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap handle is called with this class's lookup, an empty name and the
                // (int, long) to String type, and site rejects any result that is not a CallSite
                // of exactly that type.
                linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // Caching the LinkageError makes later calls fail the same way without relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type: an int and a long in, a String out through
            // the cast. Changing the argument types or dropping the cast throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything the target throws propagates unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrap() {
        // Cell 1 holds the bootstrap handle shared by all eight decode methods, so the lookup
        // happens at most once per successful store.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EncryptedText.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure turns the reflective exception into the matching LinkageError so it can
                // be stored and rethrown like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error instead of returning null.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap shape: lookup, name and requested type in, Object out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The type every decode site must have: (int, long) to String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeTypeErrorSuffix(int index, long key) {
        // Cell 2; called with slot 6.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeValueTextPrefix(int index, long key) {
        // Cell 3; called with slot 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeDefaultText(int index, long key) {
        // Cell 4; called with slot 2.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeWriteErrorPrefix(int index, long key) {
        // Cell 5; called with slot 0.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeWriteErrorSuffix(int index, long key) {
        // Cell 6; called with slot 1.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeTypeName(int index, long key) {
        // Cell 7; called with slot 7.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSuffix(int index, long key) {
        // Cell 8; called with slot 4.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links and caches the call sites and handles used by the decode methods.
    private static final class Linkage {
        /**
         * Nine cells: 0 and 2 to 8 hold decode call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored outcome. A racing thread's result is
            // dropped, and it returns whatever the winner stored, so all callers share one value
            // or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown on each access, never cleared.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the requested MethodType, so a site whose target differs in even
                // one parameter is rejected.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, including the ClassCastException's sibling WrongMethodTypeException only
                // if it is an Error, pass as they are; other throwables are wrapped below.
                throw error;
            } catch (Throwable thrown) {
                // Wrapping in BootstrapMethodError makes every non-Error failure a LinkageError
                // that the callers' catch blocks can cache.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap needs at least a lookup and one more parameter, with the lookup
                // first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's result is passed through an identity handle for the class in
                // arguments[2], so invoke casts or converts it to that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already sitting in the cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // missing-method and missing-field cases.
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
            // The new error points at the original cause, or at the reflective exception itself
            // when there is none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as rethrow, used by the decode methods so whatever a target
            // throws needs no throws clause.
            throw (T) thrown;
        }
    }
}
