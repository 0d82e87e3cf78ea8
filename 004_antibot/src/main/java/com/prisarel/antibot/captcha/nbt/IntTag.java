/*
 * Holds a 32-bit integer tag that reads and writes itself as four bytes and reports that integer
 * as its identifier, size and hash. Its text (the read-error prefix, name, key and description) is
 * not stored as literals: each is fetched through one of four lazily linked call sites. Those
 * sites go through a bootstrap that targets method a, which Base64-decodes and DES-decrypts an
 * entry of encodedStrings and caches the result per index. The static initializer fills
 * encodedStrings, and the nested Linkage class keeps each linked site, or its linkage failure, in
 * a shared atomic slot.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoder10;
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IntTag extends AbstractPacket {
    /**
     * Immutable payload; equals, hashCode, write and every getter that returns a number derive
     * from it.
     */
    public final int value;
    private static int stringIndex = (0 >>> 175 | 0 << ~175 + 1) & ~0;
    private static long keyMask = Long.reverse(330549135179286545L);
    private static long keyLong = Long.reverse(1441151880758558720L);
    private static int stringCount = Integer.reverse(536870912);
    /**
     * Per-index cache of decrypted strings, filled on first use by a, so each entry is decrypted
     * at most once.
     */
    private static String[] stringCache = new String[stringCount];
    private static int encodedCount = (Integer.MIN_VALUE >>> 221 | Integer.MIN_VALUE << -221) & ~0;
    /**
     * Base64 ciphertexts indexed the same way as stringCache; a reads these, so they must be set
     * before any text is requested.
     */
    private static String[] encodedStrings = new String[encodedCount];
    private static long sessionLong;

    static {
        // Static initializers run in textual order, so both arrays above already exist when
        // initTables fills encodedStrings.
        initTables();
    }

    public IntTag(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Invoked through bootstrapHandle and Linkage.site; the name argument is used only in the
     * error message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(IntTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderI.D("", (byte) 37, 68), IntTag.class.getClassLoader()));

            // asType adapts the handle to the requested (int, long) String type, which
            // Linkage.site then checks for an exact match.
            return new MutableCallSite(handle.asType(type));

        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder2.F("", (byte) 37, 70) + name + StringDecoderA.A("", (byte) 37, 65) + type.toString(), e);
        }

    }

    @Override
    public int getIdentifier() {
        return getValue();
    }

    @Override
    public int hashCode() {
        return value;
    }

    private static long nameLong = Long.reverse(1195240263634421777L);

    /**
     * Fills encodedStrings; any failure is rethrown unchecked, which aborts class initialization.
     */
    private static void initTables() {
        try {
             sessionLong = -8642068039093032672L;

            long cipherKey = 0xc2de258a4ace4140L ^ sessionLong;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits cipherKey into big-endian bytes: shifting left by i*8 and then right by 56
            // isolates byte i, so 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i1 = 1; i1 < 8; ++i1) {
                keyBytes[i1] = (byte) (cipherKey << i1 * 8 >>> 56);
            }

            Key secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));

            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));


            int decryptStage = 1;
            // decryptStage is 1, so only j = 0 runs and only case 0 assigns the four entries; the
            // other cases are never reached.
            for (int j = 0; j < decryptStage; j += 1) {
                switch (j) {
                    case 0:
                        encodedStrings[0] = StringCipher.D("", (byte) 94, 68);
                        encodedStrings[1] = StringDecoderB.C("", (byte) 94, 67);
                        encodedStrings[2] = ErrorMessages.D("", (byte) 94, 68);
                        encodedStrings[3] = StringDecryptorF.A("", (byte) 94, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderK.C("", (byte) 94, 67);
                        encodedStrings[1] = StringDecoderD2.B("", (byte) 94, 66);
                        encodedStrings[2] = CipherStringDecoderE.F("", (byte) 94, 70);
                        encodedStrings[3] = StringDecoderB.D("", (byte) 94, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder10.D("", (byte) 94, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderA.D("", (byte) 94, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow lets a checked exception leave a static initializer without being
            // declared or wrapped.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public int getSize(int i) {
        // The int argument is ignored; the size is always the stored value.
        return getValue();
    }

    /**
     * readInt consumes exactly four big-endian bytes.
     */
    public static AbstractPacket readTag(final DataInputStream data) {
        try {
            return new IntTag(data.readInt());
        } catch (IOException e) {
            // An IOException is not propagated: the caller gets an NbtCaptchaMessage holding the
            // decrypted prefix plus the exception message, so it must check the returned type.
            return new NbtCaptchaMessage(decryptSiteA(stringIndex, keyMask ^ keyLong) + e.getMessage());
        }
    }

    private static int tagIdInt = Integer.reverse(Integer.MIN_VALUE);
    private static long keyLongB = Long.reverse(330549135179286545L);
    private static long keyMixLong = Long.reverse(1441151880758558720L);
    private static int toStringMask = Integer.reverse(1073741824);
    private static int maskBits = Integer.reverse(-1);
    private static long toStringLong = Long.reverse(1195240263634421777L);
    private static int nameMask = Integer.reverse(-1073741824);
    private static int nameShift = -1 >>> 72 | -1 << ~72 + 1;
    private static int trueValue = (1048576 >>> 20 | 1048576 << ~20 + 1) & ~0;
    private static int falseValue = (0 >>> 187 | 0 << -187) & ~0;
    private static int typeValue = Integer.reverse(-1073741824);
    private static int trueBits = Integer.reverse(Integer.MIN_VALUE);
    private static int falseBits = Integer.reverse(0);
    private static int booleanTrueFlags = Integer.reverse(Integer.MIN_VALUE);
    private static int booleanFalseFlags = (0 >>> 183 | 0 << ~183 + 1) & ~0;
    private static int equalsTrueBits = Integer.reverse(Integer.MIN_VALUE);
    private static int equalsFalseBits = Integer.reverse(0);

    @Override
    public boolean isTruthy() {
        // Only bit 0 of the chosen field counts, so a nonzero value yields trueBits' low bit and
        // zero yields falseBits' low bit.
        return (this.getValue() != 0) ? ((trueBits & 1) != 0) : ((falseBits & 1) != 0);
    }

    @Override
    public void write(final DataOutputStream dos) throws IOException {
        // Writes the same four-byte big-endian form that readTag reads back.
        dos.writeInt(this.value);
    }

    @Override
    public int getType() {
        return typeValue;
    }

    public String getName() {
        // The mask and shift fields are combined to form the cache index passed to the decryptor.
        return decryptSiteB(toStringMask & maskBits, toStringLong);
    }

    @Override
    public boolean echoBoolean(final boolean forceNonZero) {
        // The result depends only on whether the value is zero; forceNonZero is not read.
        return (this.getValue() != 0) ? ((booleanTrueFlags & 1) != 0) : ((booleanFalseFlags & 1) != 0);
    }

    @Override
    public String describe() {
        // Appends the decimal value to a decrypted prefix.
        return decryptSiteC(tagIdInt, keyLongB ^ keyMixLong) + this.getValue();
    }

    @Override
    public String getKey() {
        return decryptSiteD(nameMask & nameShift, nameLong);
    }

    @Override
    public boolean equals(final Object other) {
        // When other is this instance, or is an IntTag with the same value, the result is bit 0 of
        // equalsTrueBits; otherwise it is bit 0 of equalsFalseBits. Because equality depends only
        // on value, it stays consistent with hashCode.
        return this != other && ((!(other instanceof IntTag)) || ((IntTag) other).value != this.value) ? ((equalsFalseBits & 1) != 0) : ((equalsTrueBits & 1) != 0);
    }

    public IntTag(final boolean b) {
        // Maps the flag to one of two preset integers, so later reads see an ordinary int tag.
        this(b ? trueValue : falseValue);
    }

    // Looked up by name from the bootstrap method, so the name must stay "a"
    private static String a(int index, long keyLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's long with fixed constants, so each call site's long argument
        // selects the key its entry was encrypted under.
        long cipherKey = keyLong ^ 40 ^ 0xc2de258a4ace4140L;
        // The check and the store are not synchronized, so two threads may both decrypt the same
        // index; both store the same text.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessages.A("", (byte) 67, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
            }

            Key secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

            // Base64 text is decoded to ciphertext, decrypted, and read as UTF-8 before caching.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * The unchecked cast to T is erased at run time, so t is rethrown unchanged while callers see
     * only RuntimeException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }


    private static String decryptSiteA(int siteArg0, long siteArg1) {
        // Slot 0 belongs to this site; slot 1 holds the shared bootstrap handle, and slots 2 to 4
        // hold the other sites.
        Linkage siteA = Linkage.cells.get(0);
        if (siteA == null) {
            try {
                // On a race, keep returns whichever Linkage was stored first, so every caller uses
                // one call site.
                siteA = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // The error is stored rather than thrown here; get rethrows it now and on each
                // later call, so a failed link fails the same way every time.
                siteA = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) String type, which Linkage.site verified
            // when it linked the site.
            return (String) ((CallSite) siteA.get()).getTarget().invokeExact(siteArg0, siteArg1);
        } catch (Throwable thro) {
            throw Linkage.pass(thro);
        }
    }

    /**
     * Resolves the bootstrap method once and shares it through slot 1; a reflective failure is
     * stored as the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage siteD = Linkage.cells.get(1);
        if (siteD == null) {
            try {
                siteD = Linkage.keep(1, MethodHandles.lookup().findStatic(IntTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                siteD = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                siteD = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) siteD.get();
    }

    private static MethodType bootstrapType() {
        // Matches the standard bootstrap shape: lookup, name and requested type, returning Object.
        Class<?>[] siteL = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, siteL);
    }

    private static MethodType decryptType() {
        // The shape of method a and of every decrypting call site.
        Class<?>[] siteK = {int.class, long.class};
        return MethodType.methodType(String.class, siteK);
    }

    private static String decryptSiteB(int securityMode, long currentTimeSeconds) {
        // Same lazy-link and invoke sequence as decryptSiteA, using slot 2.
        Linkage siteB = Linkage.cells.get(2);
        if (siteB == null) {
            try {
                siteB = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                siteB = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteB.get()).getTarget().invokeExact(securityMode, currentTimeSeconds);
        } catch (Throwable thro) {
            throw Linkage.pass(thro);
        }
    }

    private static String decryptSiteC(int securityMode, long currentTimeSeconds) {
        // Same sequence as decryptSiteA, using slot 3.
        Linkage siteC = Linkage.cells.get(3);
        if (siteC == null) {
            try {
                siteC = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                siteC = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteC.get()).getTarget().invokeExact(securityMode, currentTimeSeconds);
        } catch (Throwable thro) {
            throw Linkage.pass(thro);
        }
    }

    private static String decryptSiteD(int securityMode, long currentTimeSeconds) {
        // Same sequence as decryptSiteA, using slot 4.
        Linkage siteD = Linkage.cells.get(4);
        if (siteD == null) {
            try {
                siteD = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                siteD = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) siteD.get()).getTarget().invokeExact(securityMode, currentTimeSeconds);
        } catch (Throwable thro) {
            throw Linkage.pass(thro);
        }
    }

    /**
     * Immutable record of one linkage outcome: either a value or the error to rethrow.
     */
    private static final class Linkage {
        /**
         * Five slots, one per site plus the bootstrap handle; null means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        Linkage(Object siteData, LinkageError siteError) {
            this.value = siteData;
            this.error = siteError;
        }

        static Linkage keep(int siteIndex, Object siteData, LinkageError siteError) {
            // compareAndSet succeeds only on an empty slot, so the first stored outcome wins and
            // is never replaced.
            cells.compareAndSet(siteIndex, null, new Linkage(siteData, siteError));
            return cells.get(siteIndex);
        }

        Object get() {
            // Rethrowing the stored error keeps failures sticky instead of retrying the link.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
            try {
                // invokeWithArguments adapts the arguments to the bootstrap's parameter types.
                Object callSite = bootstrap.invokeWithArguments(lookup, invokedName, invokedType);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                // Rejects a site whose target type differs from the requested type; this is what
                // makes the later invokeExact calls valid.
                if (!((CallSite) callSite).getTarget().type().equals(invokedType)) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, MethodHandles.Lookup lookup, String name, Class<?> type) {
            try {
                // Requires at least two parameters with Lookup first before invoking.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // identity(type).invoke casts the bootstrap result to the requested type, failing
                // if it does not fit.
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(new Object[]{lookup, name, type}));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // matching error, falling back to IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) failure = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) failure = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) failure = new NoSuchFieldError(error.getMessage());
            // The cause is kept so the original reflective problem stays visible in stack traces.
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, letting a Throwable from invokeExact escape
         * methods that declare no checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
