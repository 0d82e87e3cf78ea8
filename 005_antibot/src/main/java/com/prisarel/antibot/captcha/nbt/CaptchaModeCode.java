/*
 * A one-byte tag whose value is a single int code, compared, hashed and written by that code
 * alone. Its label, type name, value prefix and read-error text come from helper methods. Each
 * helper links a call site once and stores it in a shared CallSiteLinkage slot, then routes
 * through it to a static decryptor. That decryptor turns a Base64 entry of a four-entry table into
 * text with DES and caches the result per index. The static initializer must size both tables
 * before initStrings2 fills the encrypted one; any text lookup before that would index null
 * arrays.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder03;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder152;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.MessageDecoder;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaModeCode extends NbtTag {

    /**
     * Only the low 8 bits survive write, and readFrom sign-extends the byte, so only -128..127
     * round-trip; for example code 200 is written as 0xC8 and read back as -56.
     */
    public final int code;

    public CaptchaModeCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public int typeId() {
        // Returns the shared static modeFlags (1 as initialized), not anything stored per
        // instance.
        return modeFlags;
    }

    @Override
    public int getCodeFor(int id) {
        return getCode();
    }

    public String getLabel() {
        // Table index 2; the key is labelSeedA ^ labelSeedB, the same pair of literals as the
        // error and title seeds, so those three lookups share one key and differ only by index.
        return decodeLabel(labelSeedInt, labelSeedA ^ labelSeedB);
    }

    @Override
    public String getTypeName() {
        return decodeType(summarySeedInt, summarySeedLong);
    }

    @Override
    public String getValueText() {
        // The decoded prefix is joined with the code in decimal, so code 3 gives the prefix
        // followed by "3".
        return decodeValue(titleSeedInt, titleSeedA ^ titleSeedB) + getCode();
    }

    @Override
    public void write(DataOutputStream dOut) throws IOException {
        dOut.writeByte(getCode());
    }

    @Override
    public boolean hasValue() {
        // With activeFlagsSet 1 and activeFlagsUnset 0 this is true for any nonzero code and false
        // for code 0; changing either flag's low bit flips that case.
        return getCode() != 0 ? (activeFlagsSet & 1) != 0 : (activeFlagsUnset & 1) != 0;
    }

    @Override
    public boolean isEnabled(boolean targetID) {
        // The argument is ignored; the result depends only on whether code is zero, through the
        // enabled flag pair, in the same way as hasValue.
        return getCode() != 0 ? (enabledFlagsSet & 1) != 0 : (enabledFlagsUnset & 1) != 0;
    }

    @Override
    public int getDepth() {
        return getCode();
    }

    @Override
    public boolean equals(Object object) {
        // Equality is decided on code alone, then mapped through equalFlags/unequalFlags, which as
        // initialized yield plain true/false.
        return (this == object || (object instanceof CaptchaModeCode && ((CaptchaModeCode) object).code == code)) ? (equalFlags & 1) != 0 : (unequalFlags & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because both depend only on code.
        return code;
    }

    public static NbtTag readFrom(DataInputStream dIn) {
        try {
            // readByte returns a signed value, so bytes 0x80..0xFF become negative codes.
            return new CaptchaModeCode(dIn.readByte());
        } catch (IOException e) {
            // A failed read does not throw; it returns a different NbtTag built from the decoded
            // error text plus the exception message, so callers must check the returned type.
            return new StringDecryptor2(decodeErrorText(errorSeedInt, errorSeedLong ^ errorKeyLong) + e.getMessage());
        }
    }

    // Looked up by name from the bootstrap; decrypts the string at the given index once and caches it.
    private static String a(int bin, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with 75 and the same constant initStrings2 uses, and only then
        // split into DES key bytes.
        key = key ^ 75 ^ 0x10a5286b04f423d4L;
        // A null entry means this index has not been decrypted yet; after the first call the
        // cached string is returned without touching the cipher.
        if (decryptedCache[bin] == null) {
            Cipher cipher;
            SecretKeyFactory keyFac;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so callers see no checked exception from setup.
                throw new RuntimeException(MessageDecoder.decrypt("",(byte) 97,66));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            // Big-endian split: bytes[0] is the top byte, and for each i the shift left by i*8
            // followed by >>>56 extracts byte i; key 0x0102030405060708 gives bytes 01 through 08.
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is fixed at eight zero bytes, so the result depends only on the key and the
            // table entry.
            cipher.init(Cipher.DECRYPT_MODE, keyFac.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, read as UTF-8 and stored at the same
            // index it was read from.
            decryptedCache[bin] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[bin])), StandardCharsets.UTF_8);
        }
        return decryptedCache[bin];
    }

    // Bootstrap for the string call sites: binds them to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup callerClass, String dynMethodName, MethodType dynMethodType) {
        try {
            // Looks up a static method of this class by a name and descriptor built at run time,
            // adapts it with asType to the requested site type, and wraps it in a MutableCallSite;
            // an incompatible type fails inside this try.
            return new MutableCallSite(callerClass.findStatic(CaptchaModeCode.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.unmask("",(byte) 103,68), CaptchaModeCode.class.getClassLoader())).asType(dynMethodType));
        } catch (Exception e) {
            // The failure message carries the requested name and type so a broken link can be
            // traced to its call site.
            throw new RuntimeException(ConfigStrings.unscramble("",(byte) 103,67) + dynMethodName + StringDecoderE.restore("",(byte) 103,70) + dynMethodType.toString(), e);
        }
    }

    private static void initStrings2() {
        try {
            seedKey = 3378893457238978785L;
            // Same constant as in the decryptor; the key is built here, but each later decryption
            // derives its own key from the seed passed in.
            long key = seedKey ^ 0x10a5286b04f423d4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFac.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            // Only the first pass runs; it fills the encrypted string table.
            int passes = 1;
            for (int i = 0; i < passes; i++) {
                switch (i) {
                    case 0:
                        // Fills indices 0..3, matching encryptedCount and the four seed indices
                        // used by the text methods.
                        encryptedStrings[0]= StringDecoder152.decode("",(byte) 36,65);
                        encryptedStrings[1]= StringDecoderE.decrypt("",(byte) 36,66);
                        encryptedStrings[2]= StringDecoderC3.decode("",(byte) 36,65);
                        encryptedStrings[3]= ErrorMessageDecoder.restore("",(byte) 36,70);
                        break;
                    case 1:
                        encryptedStrings[0]= ConfigStrings.decode("",(byte) 36,65);
                        encryptedStrings[1]= StringDecoder03.reveal("",(byte) 36,69);
                        encryptedStrings[2]= ErrorMessages.unscramble("",(byte) 36,67);
                        encryptedStrings[3]= StringDecoderC2.reveal("",(byte) 36,69);
                        break;
                    case 2:
                        encryptedStrings[0]= StringDecoderC3.reveal("",(byte) 36,69);
                        break;
                    case 4:
                        encryptedStrings[0]= StringDecoder1.decrypt("",(byte) 36,66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // Rethrows the original throwable unchecked, so a failure here aborts class
            // initialization instead of leaving the table partly filled.
            throw rethrow(ex);
        }
    }

    /**
     * Five slots hold linkage results: 1 is the bootstrap handle, and 0, 2, 3 and 4 are the label,
     * value, type and error sites. Each slot stores either a value or the LinkageError from its
     * first attempt, and a stored error is rethrown on every later use.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int linkageId, Object value, LinkageError error) {
            // First writer wins: a thread that loses the race drops its own cell and returns the
            // one already stored, so all threads share one result per slot.
            cells.compareAndSet(linkageId, null, new CallSiteLinkage(value, error));
            return cells.get(linkageId);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a site whose target type differs is
                // rejected, just as the JVM rejects it for a dynamic call site.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup, before it
                // is invoked; the identity handle then casts its result to the class in args[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Maps a reflective failure to the matching LinkageError: IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException get their own error types, and
            // anything else becomes IncompatibleClassChangeError. The cause is kept, preferring
            // the exception's own cause.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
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
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Both longs are bit-reversed at class load; their XOR is the key passed for table index 0.
     */
    private static final long errorSeedLong = Long.reverse(-8714613445439510668L);
    private static final long errorKeyLong = Long.reverse(-3314649325744685056L);
    private static final int errorSeedInt = 0;

    private static String decodeErrorText(int stringId, long seed) {
        // Slot 4 is private to this method; the four decode methods differ only in their slot
        // number.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                MethodType type = decodeSiteType();
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which site() has already checked
            // against decodeSiteType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringId, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final long labelSeedA = Long.reverse(-8714613445439510668L);
    private static final long labelSeedB = Long.reverse(-3314649325744685056L);
    private static final int labelSeedInt = 2;

    private static String decodeLabel(int stringId, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                MethodType type = decodeSiteType();
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringId, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final long titleSeedA = Long.reverse(-8714613445439510668L);
    private static final long titleSeedB = Long.reverse(-3314649325744685056L);
    private static final int titleSeedInt = 1;

    private static String decodeValue(int stringId, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                MethodType type = decodeSiteType();
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringId, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final int summarySeedInt = 3;
    /**
     * Unlike the other three lookups, this key is one reversed literal with no XOR.
     */
    private static final long summarySeedLong = Long.reverse(6129250926373644148L);

    private static String decodeType(int stringId, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                MethodType type = decodeSiteType();
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", type), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringId, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                MethodType bootstrap = bootstrapType();
                // Looks up a static method of this class by name with the three-argument bootstrap
                // signature; reflective failures become LinkageErrors via failure(), so they are
                // cached like any other link error.
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaModeCode.class, "", bootstrap), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Must match the decryptor's (int,long) to String signature, or site() rejects the linked
     * target.
     */
    private static MethodType decodeSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static long seedKey;

    private static String[] decryptedCache;

    private static String[] encryptedStrings;

    /**
     * Static flags: only bit 0 of each is read by the methods above, and they are shared by all
     * instances.
     */
    static private int modeFlags = 1;

    static private int activeFlagsSet = 1;

    static private int activeFlagsUnset = 0;

    static private int enabledFlagsSet = 1;

    static private int enabledFlagsUnset = 0;

    static private int equalFlags = 1;

    static private int unequalFlags = 0;

    /**
     * Size of the decrypted cache; it must cover every index passed to the decryptor, which is
     * 0..3 here.
     */
    static private int decryptedCount = 4;

    static private int encryptedCount = 4;

    static {
        // Field initializers above run first in textual order, so both counts are 4 here; placing
        // this block before them would size both tables at 0.
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings2();
    }
}
