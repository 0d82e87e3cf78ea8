/*
 * A packet that carries one signed 64-bit value, written and read as eight big-endian bytes
 * through DataOutputStream and DataInputStream. Its text (the value prefix, read-error prefix,
 * display name and type) is kept as encrypted Base64 strings that the static initializer loads
 * into encodedStrings. Each stringSiteN links a MutableCallSite once, through a bootstrap handle,
 * and caches the result or the failure in LinkageCell.cells. Calls through that site reach a,
 * which derives a DES key from its long argument, decrypts one string and caches it by index. The
 * boolean results are taken from the low bit of static int fields.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.AlgorithmStrings;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoderD3;
import com.prisarel.antibot.ExceptionMessageDecoder;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongTag extends Packet {
    private static long cipherSeed;
    private static String[] decodedCache;
    private static long typeSaltA;
    private static long typeKeyB;
    private static long stringSalt;
    private static String[] encodedStrings;
    private static long nameSaltB;
    private static long nameKeyB;
    private static long readErrorSalt = Long.reverse(-8922992941458583960L);
    private static int readErrorKey = Integer.reverse(0);
    private static int trueFlagB;
    private static int encodedSize;
    private static int cacheSize4;
    private static int nameKeyA;
    private static int typeKeyA;
    private static int nameKey;
    private static int equalFlagFalse;
    private static int falseFlagA;
    private static int equalFlagTrue;
    private static int hashSalt = Integer.reverse(-2147483648);
    private static int sizeValue;
    private static int falseFlagB;
    private static int trueFlagA;
    /**
     * Written by writeTo, compared by equals and hashCode, and returned unchanged by every numeric
     * accessor.
     */
    public final long value;

    static {
        // Rotating -1 by any amount gives -1, so nameKey is all ones and hashSalt & nameKey stays
        // 1, the index used for the value-text prefix.
        nameKey = -1 >>> 134 | -1 << ~134 + 1;
        stringSalt = Long.reverse(-8922992941458583960L);
        typeKeyA = Integer.reverse(1073741824);
        typeKeyB = Long.reverse(-4455422111107051928L);
        typeSaltA = Long.reverse(5044031582654955520L);
        nameKeyA = ((-1073741824) >>> 158 | (-1073741824) << (-158)) & ~0;
        nameKeyB = Long.reverse(-4455422111107051928L);
        nameSaltB = Long.reverse(5044031582654955520L);
        // 524288 is 2^19; >>> 113 shifts by 113 & 31 = 17, giving 4, and the left shift by 15
        // overflows to 0, so getPacketId returns 4.
        sizeValue = ((524288) >>> 113 | (524288) << (~113 + 1)) & ~0;
        // 8192 >>> 13 gives 1 and the left shift by 19 overflows to 0, so trueFlagA is 1;
        // falseFlagA is 0, so isEndOfData is simply value != 0.
        trueFlagA = 8192 >>> 173 | 8192 << ~173 + 1;
        falseFlagA = 0 >>> 192 | 0 << -192;
        trueFlagB = ((16777216) >>> 24 | (16777216) << (~24 + 1)) & ~0;
        falseFlagB = Integer.reverse(0);
        equalFlagTrue = 2048 >>> 139 | 2048 << ~139 + 1;
        equalFlagFalse = 0 >>> 32 | 0 << ~32 + 1;
        // Integer.reverse(2^29) is 2^2, so the decoded cache holds 4 entries; encodedSize also
        // works out to 4 (16 >>> 2, with 16 << 30 overflowing to 0), so indexes 0 to 3 are valid
        // in both arrays.
        cacheSize4 = Integer.reverse(536870912);
        encodedSize = 16 >>> 226 | 16 << ~226 + 1;
        // Both arrays must exist before initEncryptedStrings runs, because it writes straight into
        // encodedStrings.
        decodedCache = new String[cacheSize4];
        encodedStrings = new String[encodedSize];
        initEncryptedStrings();
    }

    // Decrypts the encoded string at the given index once and caches it; looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with fixed constants to form the key, so a different long
        // yields a different key and a different decryption result for the same index.
        long l = key ^ (long) 98 ^ 0x6abe759ec89b21e4L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string. The check and store are not synchronized, so two threads may both decrypt, but
        // they write the same result.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE3.errorMessage("", (byte) 101, 69));
            }
            // The 64-bit key is split big-endian into the eight bytes DESKeySpec needs: byte 0
            // takes bits 63 to 56, and byte i takes the next 8 bits below.
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                bArr[i] = (byte) (l << i * 8 >>> 56);
            }
            SecretKey generateSecret = secretKeyFactory.generateSecret(new DESKeySpec(bArr));
            // An all-zero IV is used, and mode 2 is Cipher.DECRYPT_MODE; the stored text is
            // Base64-decoded before decryption and read back as UTF-8.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, generateSecret, ivParameterSpec);
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method on this class by name and descriptor and adapts it with
            // asType to the call site's requested type, here (int, long) returning String.
            return new MutableCallSite(lookup.findStatic(LongTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD3.methodDescriptor("", (byte) 49, 65), LongTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the requested name and type in the
            // message, keeping the original exception as the cause.
            throw new RuntimeException(DescriptorDecoder.linkErrorPrefix("", (byte) 49, 65) + name + StringDecoderF2.linkErrorSeparator("", (byte) 49, 70) + type.toString(), e);
        }
    }

    @Override
    public boolean isEndOfData() {
        return getValue() != 0L ? !((trueFlagA & 1) == 0) : !((falseFlagA & 1) == 0);
    }

    public LongTag(long value) {
        this.value = value;
    }

    @Override
    public String getValueText() {
        // Index 1 is paired with stringSalt as the key; the decoded prefix is concatenated with
        // the decimal value.
        return stringSite0(hashSalt & nameKey, stringSalt) + getValue();
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeLong(getValue());
    }

    public long getValue() {
        return value;
    }

    @Override
    public int getPacketId() {
        // Constant 4 (see sizeValue), identical for every LongTag instance.
        return sizeValue;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits, so 0x1_0000_0005L hashes to 5. Equal values still give equal
        // hashes, which keeps it consistent with equals.
        return (int) value;
    }

    /**
     * Reads exactly eight bytes. On any IOException, including end of stream, it returns a
     * CaptchaMessages carrying a decoded prefix plus the exception message instead of throwing, so
     * callers must check the returned type.
     */
    public static Packet readFrom(DataInputStream in) {
        try {
            return new LongTag(in.readLong());
        } catch (IOException e) {
            return new CaptchaMessages(stringSite1(readErrorKey, readErrorSalt) + e.getMessage());
        }
    }

    @Override
    public long asLong(long defaultValue) {
        // The default is never used, because a LongTag always has a value.
        return getValue();
    }

    @Override
    public String getDisplayName() {
        // Index 3; nameKeyB ^ nameSaltB is built from the same two constants as typeKeyB ^
        // typeSaltA, so both lookups decrypt with the same key.
        return stringSite2(nameKeyA, nameKeyB ^ nameSaltB);
    }

    @Override
    public long getLongValue() {
        return getValue();
    }

    public String getType() {
        // Index 2, decrypted with the same key as getDisplayName but from a different stored
        // string.
        return stringSite3(typeKeyA, typeKeyB ^ typeSaltA);
    }

    private static void initEncryptedStrings() {
        try {
            cipherSeed = 1617022031081296963L;
            // Combined with the same constant that a uses, so a's key argument must agree with
            // this seed for decryption to produce the intended text.
            long adjustedKey = cipherSeed ^ 0x6abe759ec89b21e4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (adjustedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (adjustedKey << i * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            int totalChunks = 1;
            // With totalChunks at 1, only case 0 runs, and it fills slots 0 to 3, which matches
            // encodedSize.
            for (int chunkIndex = 0; chunkIndex < totalChunks; chunkIndex++) {
                switch (chunkIndex) {
                    case 0:
                        encodedStrings[0] = DescriptorDecoder.encodedChunk("", (byte) 20, 67);
                        encodedStrings[1] = AlgorithmStrings.encodedChunk("", (byte) 20, 65);
                        encodedStrings[2] = StringDecoderD3.encodedChunk("", (byte) 20, 69);
                        encodedStrings[3] = StringDecoderE.encodedChunk("", (byte) 20, 69);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorStrings.encodedChunk("", (byte) 20, 66);
                        encodedStrings[1] = StringDecoderA2.encodedChunk("", (byte) 20, 69);
                        encodedStrings[2] = StringDecoderA.encodedChunk("", (byte) 20, 65);
                        encodedStrings[3] = ExceptionMessageDecoder.encodedChunk("", (byte) 20, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderE2.encodedChunk("", (byte) 20, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderH2.encodedChunk("", (byte) 20, 65);
                        break;
                }
            }
        } catch (Throwable bc) {
            // Rethrows checked cryptographic exceptions without wrapping. Because this runs inside
            // the static initializer, the class then fails to initialize.
            throw sneakyThrow(bc);
        }
    }

    @Override
    public boolean equals(Object object) {
        // The ternary binds last, so its condition is the whole || expression; with equalFlagTrue
        // at 1 and equalFlagFalse at 0, the result is true only for the same object or another
        // LongTag with an equal value.
        return this == object || object instanceof LongTag && ((LongTag) object).value == value ? !((equalFlagTrue & 1) == 0) : !((equalFlagFalse & 1) == 0);
    }

    @Override
    public boolean toBoolean(boolean defaultValue) {
        // trueFlagB is 16777216 >>> 24 = 1 and falseFlagB is 0, so this returns value != 0 and
        // ignores defaultValue.
        return getValue() != 0L ? !((trueFlagB & 1) == 0) : !((falseFlagB & 1) == 0);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String stringSite0(int nameIndex, long junkValue) {
        // Slot 0 belongs to this site. Each stringSite method uses its own slot (0, 2, 3 or 4),
        // and slot 1 holds the shared bootstrap handle.
        LongTag.LinkageCell cellRef = LongTag.LinkageCell.cells.get(0);
        try {
            if (cellRef == null) try {
                // If bootstrapHandle fails, its stored LinkageError is caught here and saved in
                // this slot too, so the site then fails the same way on every call without
                // retrying.
                cellRef = LongTag.LinkageCell.keep(0, LongTag.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cellRef = LongTag.LinkageCell.keep(0, null, e);
            }
            // invokeExact needs the static types to match exactly (int, long) returning String;
            // the String cast and the primitive argument types are what make the call match.
            return (String) ((CallSite) cellRef.get()).getTarget().invokeExact(nameIndex, junkValue);
        } catch (Throwable t) {
            throw LongTag.LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LongTag.LinkageCell cellRef = LongTag.LinkageCell.cells.get(1);
        if (cellRef == null) try {
            // The handle is looked up with bootstrapType's shape (Lookup, String, MethodType)
            // returning Object, the same signature bootstrap has.
            cellRef = LongTag.LinkageCell.keep(1, MethodHandles.lookup().findStatic(LongTag.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            // A reflective lookup failure is turned into the matching LinkageError, so it can be
            // cached and rethrown like any other link failure.
            cellRef = LongTag.LinkageCell.keep(1, null, LongTag.LinkageCell.failure(ex));
        } catch (LinkageError e) {
            cellRef = LongTag.LinkageCell.keep(1, null, e);
        }
        return (MethodHandle) cellRef.get();
    }

    private static MethodType bootstrapType() {
        Class[] classes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType stringType() {
        Class[] classes = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    private static String stringSite1(int nameIndex, long junkValue) {
        LongTag.LinkageCell cellRef = LongTag.LinkageCell.cells.get(2);
        try {
            if (cellRef == null) try {
                cellRef = LongTag.LinkageCell.keep(2, LongTag.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cellRef = LongTag.LinkageCell.keep(2, null, e);
            }
            return (String) ((CallSite) cellRef.get()).getTarget().invokeExact(nameIndex, junkValue);
        } catch (Throwable t) {
            throw LongTag.LinkageCell.pass(t);
        }
    }

    private static String stringSite2(int nameIndex, long junkValue) {
        LongTag.LinkageCell cellRef = LongTag.LinkageCell.cells.get(3);
        try {
            if (cellRef == null) try {
                cellRef = LongTag.LinkageCell.keep(3, LongTag.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cellRef = LongTag.LinkageCell.keep(3, null, e);
            }
            return (String) ((CallSite) cellRef.get()).getTarget().invokeExact(nameIndex, junkValue);
        } catch (Throwable t) {
            throw LongTag.LinkageCell.pass(t);
        }
    }

    private static String stringSite3(int nameIndex, long junkValue) {
        LongTag.LinkageCell cellRef = LongTag.LinkageCell.cells.get(4);
        try {
            if (cellRef == null) try {
                cellRef = LongTag.LinkageCell.keep(4, LongTag.LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cellRef = LongTag.LinkageCell.keep(4, null, e);
            }
            return (String) ((CallSite) cellRef.get()).getTarget().invokeExact(nameIndex, junkValue);
        } catch (Throwable t) {
            throw LongTag.LinkageCell.pass(t);
        }
    }

    private static final class LinkageCell {
        /**
         * Slots 0 to 4 are each written at most once. Whichever thread stores first wins, and
         * every later thread sees that same cell.
         */
        static final AtomicReferenceArray<LongTag.LinkageCell> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LongTag.LinkageCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet ignores the new cell if one is already present, so the cell returned
            // may have been created by another thread.
            cells.compareAndSet(slot, null, new LongTag.LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored failure is rethrown on every access rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                // args must be (lookup, name, type). The result has to be a CallSite whose target
                // type equals args[2], otherwise it fails as ClassCastException or
                // WrongMethodTypeException wrapped in BootstrapMethodError.
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                int paramCount = bootstrapMethod.type().parameterCount();
                // Requires a bootstrap handle with at least two parameters, the first being
                // Lookup. The result goes through an identity handle typed by args[2], which
                // checks or converts it to that class.
                if (paramCount < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the exception maps to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError by its type, with
            // IncompatibleClassChangeError as the fallback.
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) linkageError = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) linkageError = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) linkageError = new NoSuchFieldError(ex.getMessage());
            // The cause is set to the original cause when there is one, otherwise to the
            // reflective exception itself.
            linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Rethrows any throwable, checked ones included, without wrapping; the
            // RuntimeException return type only lets callers write throw pass(t).
            throw (T) t;
        }
    }
}
