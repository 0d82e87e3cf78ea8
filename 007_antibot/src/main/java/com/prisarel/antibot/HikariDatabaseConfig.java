package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Connector that builds its JDBC URL, driver class name and extra driver properties from a
 * ConnectionTarget, and takes every fixed text piece from a 28-slot table of Base64 ciphertexts.
 * Each decryptSiteN helper links its own MutableCallSite once, keeps it in a CallLinkage cell, and
 * invokes a target that decrypts one slot and memoizes the plaintext in decodedCache. Across
 * getDriverClassName, buildJdbcUrl and putLoginTimeout each slot index 0..27 appears once.
 */
public class HikariDatabaseConfig extends AbstractDatabaseConnector {

    /**
     * Integer.reverse(0) is 0, and maskH is -1, so getDriverClassName reads slot 0.
     */
    private static int driverNameIndex = Integer
            .reverse(0);

    /**
     * Private, so the static factories below are how outside code gets an instance. The database
     * type is fixed to DatabaseType.hikari, and the other four arguments go to the superclass
     * unchanged.
     */
    private HikariDatabaseConfig(PluginBridge<?> p, ConnectionTarget c,
                                 Consumer<HikariConfig> h, ConfigLookupHandles u) {
        super(DatabaseType.hikari, p, c, h, u);
    }

    /**
     * Runs once, from the static initializer. It seeds cachedLinks and fills encodedStrings2 with
     * the ciphertext for every slot. a() decrypts from this table, so no slot can be read before
     * this method has finished.
     */
    private static void initDecryptTable() {
        try {
            cachedLinks = 5649952180840223672L;
            long __k = cachedLinks ^ 0xf1521ab9a7a7ff94L;
            Cipher __cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory __factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] __raw = new byte[8];
            __raw[0] = (byte) (__k >>> 56);
            for (int __i = 1; __i < 8; __i++) {
                __raw[__i] = (byte) (__k << (__i * 8) >>> 56);
            }
            __cipher.init(Cipher.DECRYPT_MODE, __factory.generateSecret(new DESKeySpec(__raw)),
                    new IvParameterSpec(new byte[8]));
            // With __pc at 1 the loop makes a single pass with __pi = 0. The switch therefore
            // takes case 0, which writes slots 0 through 27, exactly the 28 entries that
            // encodedStrings2 was sized for.
            int __pc = 1;
            for (int __pi = 0; __pi < __pc; __pi++) {
                switch (__pi) {
                    case 0:
                        // Each entry comes from a helper-class call with the same byte argument 61
                        // and its own int argument. The slot index, not the helper, decides which
                        // later call reads the entry.
                        encodedStrings2[0] = StringDecoderA2.unmask("", (byte) 61, 68);
                        encodedStrings2[1] = CipherStringsTheta.reveal("", (byte) 61, 70);
                        encodedStrings2[2] = StringDecoderI.reveal("", (byte) 61, 70);
                        encodedStrings2[3] = CipherStringsDelta.unscramble("", (byte) 61, 67);
                        encodedStrings2[4] = StringDecoderH.decipher("", (byte) 61, 66);
                        encodedStrings2[5] = CipherTextDecoderOne.unscramble("", (byte) 61, 67);
                        encodedStrings2[6] = StringDecoderD.decipher("", (byte) 61, 66);
                        encodedStrings2[7] = StringDecoderA2.decipher("", (byte) 61, 66);
                        encodedStrings2[8] = StringDecoder16.decode("", (byte) 61, 65);
                        encodedStrings2[9] = StringDecoder13.unscramble("", (byte) 61, 67);
                        encodedStrings2[10] = StringDecoderC.decipher("", (byte) 61, 66);
                        encodedStrings2[11] = StringDecoderA3.reveal("", (byte) 61, 70);
                        encodedStrings2[12] = StringDecoderH.decode("", (byte) 61, 65);
                        encodedStrings2[13] = StringDecoderA2.unmask("", (byte) 61, 68);
                        encodedStrings2[14] = ChatMessageTable.reveal("", (byte) 61, 70);
                        encodedStrings2[15] = StringDecoder15.decipher("", (byte) 61, 66);
                        encodedStrings2[16] = ErrorMessageDecoder.unmask("", (byte) 61, 68);
                        encodedStrings2[17] = StringDecoder.decipher("", (byte) 61, 66);
                        encodedStrings2[18] = TextDecoderC.decode("", (byte) 61, 65);
                        encodedStrings2[19] = StringDecoderD2.unscramble("", (byte) 61, 67);
                        encodedStrings2[20] = ConfigTextDecoder.restore("", (byte) 61, 69);
                        encodedStrings2[21] = StringDecoder2.unmask("", (byte) 61, 68);
                        encodedStrings2[22] = CipherTextDecoderOne.restore("", (byte) 61, 69);
                        encodedStrings2[23] = StringDecryptorD.restore("", (byte) 61, 69);
                        encodedStrings2[24] = StringDecoderH.restore("", (byte) 61, 69);
                        encodedStrings2[25] = CipherStringsTheta.unscramble("", (byte) 61, 67);
                        encodedStrings2[26] = StringDecoderD2.reveal("", (byte) 61, 70);
                        encodedStrings2[27] = StringDecoderF.restore("", (byte) 61, 69);
                        break;
                    case 1:
                        encodedStrings2[0] = StringDecoder7.unscramble("", (byte) 61, 67);
                        encodedStrings2[1] = CipherStringsDelta.decode("", (byte) 61, 65);
                        encodedStrings2[2] = DescriptorDecoder.reveal("", (byte) 61, 70);
                        encodedStrings2[3] = StringDecoderJ.decipher("", (byte) 61, 66);
                        encodedStrings2[4] = StringDecoder.restore("", (byte) 61, 69);
                        encodedStrings2[5] = StringDecoder12.decipher("", (byte) 61, 66);
                        encodedStrings2[6] = ChatMessageTable.restore("", (byte) 61, 69);
                        encodedStrings2[7] = StringDecoderF.decipher("", (byte) 61, 66);
                        encodedStrings2[8] = ErrorMessageDecoder.decipher("", (byte) 61, 66);
                        encodedStrings2[9] = DescriptorDecoder.unmask("", (byte) 61, 68);
                        encodedStrings2[10] = StringDecoder15.decipher("", (byte) 61, 66);
                        encodedStrings2[11] = StringDecoderI.reveal("", (byte) 61, 70);
                        encodedStrings2[12] = StringDecoderJ.decode("", (byte) 61, 65);
                        encodedStrings2[13] = ErrorMessageDecoder.reveal("", (byte) 61, 70);
                        encodedStrings2[14] = CipherTextDecoderOne.unscramble("", (byte) 61, 67);
                        encodedStrings2[15] = DescriptorDecoder.decipher("", (byte) 61, 66);
                        encodedStrings2[16] = CipherTextDecoderOne.decipher("", (byte) 61, 66);
                        encodedStrings2[17] = StringDecoderH.decipher("", (byte) 61, 66);
                        encodedStrings2[18] = StringDecoder.unmask("", (byte) 61, 68);
                        encodedStrings2[19] = StringDecoderH.unscramble("", (byte) 61, 67);
                        encodedStrings2[20] = StringDecryptorD.reveal("", (byte) 61, 70);
                        encodedStrings2[21] = StringDecoderD.reveal("", (byte) 61, 70);
                        encodedStrings2[22] = StringDecoder12.decipher("", (byte) 61, 66);
                        encodedStrings2[23] = CipherTextDecoderOne.decipher("", (byte) 61, 66);
                        encodedStrings2[24] = ChatMessageTable.decipher("", (byte) 61, 66);
                        encodedStrings2[25] = StringDecoderH.decipher("", (byte) 61, 66);
                        encodedStrings2[26] = StringDecoderA2.unscramble("", (byte) 61, 67);
                        encodedStrings2[27] = StringDecryptorD.unscramble("", (byte) 61, 67);
                        break;
                    case 2:
                        encodedStrings2[0] = StringDecoderH.unmask("", (byte) 61, 68);
                        break;
                    case 4:
                        encodedStrings2[0] = CipherStringsDelta.unmask("", (byte) 61, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable __ignored) {
            // Any failure, checked or not, is rethrown unwrapped by sneakyThrow. Because this runs
            // under the static initializer, the JVM reports a non-Error throwable as
            // ExceptionInInitializerError and the class cannot be used afterwards.
            throw sneakyThrow(__ignored);
        }
    }

    // Looked up by name ("a") in bootstrapCallSite.
    private static String a(int __index, long __p) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's long with two fixed masks XORed in. A slot is decrypted only on
        // its first call; later calls return decodedCache[__index] and never look at __p again. An
        // index outside 0..27 fails with ArrayIndexOutOfBoundsException at the cache lookup.
        long __k = __p ^ 0x4eL ^ 0xf1521ab9a7a7ff94L;
        // Null means this slot has not been decrypted yet. A decrypted entry is never cleared, so
        // each slot normally pays the cipher cost only once.
        if (decodedCache[__index] == null) {
            Cipher __cipher;
            SecretKeyFactory __factory;
            try {
                __cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                __factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A lookup failure is replaced by a RuntimeException with a message from
                // StringDecoder16, and the caught exception is not attached as its cause.
                throw new RuntimeException(StringDecoder16.decode("", (byte) 24, 65));
            }
            byte[] __raw = new byte[8];
            // The 64-bit key is split big-endian into 8 bytes: byte i is (__k << 8i) >>> 56. For
            // example, __k = 0x0102030405060708 gives {1,2,3,4,5,6,7,8}. Byte 0 needs no left
            // shift, which is why it is set before the loop.
            __raw[0] = (byte) (__k >>> 56);
            for (int __i = 1; __i < 8; __i++) {
                __raw[__i] = (byte) (__k << (__i * 8) >>> 56);
            }
            // DESKeySpec takes the 8 bytes of __raw. The IV is eight zero bytes, so the result
            // depends only on the key and the stored ciphertext.
            __cipher.init(Cipher.DECRYPT_MODE, __factory.generateSecret(new DESKeySpec(__raw)),
                    new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text: it is decoded to bytes, decrypted in one doFinal
            // call and read as UTF-8. A wrong key or a damaged entry can surface as
            // BadPaddingException or IllegalBlockSizeException, which the throws clause passes
            // straight to the caller.
            decodedCache[__index] = new String(__cipher.doFinal(Base64.getDecoder().decode(encodedStrings2[__index])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[__index];
    }

    /**
     * Takes the (Lookup, String, MethodType) shape of a call-site bootstrap. It finds the static
     * method a of this class, with a type parsed from a descriptor string, adapts it with asType
     * to the requested type, and wraps it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        try {
            // asType inserts whatever casts or boxing are needed between the declared type of a
            // and the requested type. If the two types are incompatible it throws, and the catch
            // below handles it.
            final MutableCallSite callSite = new MutableCallSite(caller.findStatic(HikariDatabaseConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringsF.decode("", (byte) 88, 65), HikariDatabaseConfig.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException that names the requested
            // call-site name and type, with the original exception as its cause. createSite then
            // turns it into a BootstrapMethodError.
            throw new RuntimeException(StringDecoder7.unmask("", (byte) 88, 68) + name + CipherStringsTheta.decode("", (byte) 88, 65) + type.toString(), ex);
        }
    }

    /**
     * The int fields below are slot indexes computed at class load. Integer.reverse mirrors the
     * bits, so reversing Integer.MIN_VALUE (only bit 31 set) gives 1, the slot that buildJdbcUrl
     * reads first.
     */
    private static int nullCountJ = Integer
            .reverse(Integer.MIN_VALUE);

    /**
     * The long fields are key material passed to a() as __p, either alone or XORed in pairs at the
     * call, for example seedLowA ^ seedL for slot 1. Changing one of them changes the derived key
     * for that single use.
     */
    private static long seedLowA = Long.reverse(2146870151810979442L);

    private static long seedL = Long
            .reverse(8214565720323784704L);

    /**
     * x >>> n | x << ~n + 1 rotates x right by n, with shift counts taken mod 32. Here 56 becomes
     * 24 and -56 becomes 8, so 2^25 >>> 24 = 2, while 2^25 << 8 overflows to 0; seedM is therefore
     * 2.
     */
    private static int seedM = 33554432 >>> 56 | 33554432 << ~56 + 1;

    private static long flagN = Long.reverse(2146870151810979442L);

    private static long maskP = Long
            .reverse(8214565720323784704L);

    /**
     * reverse(0xC0000000) sets bits 0 and 1, so seedQ is 3, the slot read after the port.
     */
    private static int seedQ = Integer
            .reverse(-1073741824);

    private static long seedHighA = Long.reverse(8055592862921070194L);

    /**
     * 94 mod 32 is 30 and -94 mod 32 is 2, so 1 rotates to 4, and & ~0 (all ones) leaves it
     * unchanged. This is the first property-key slot.
     */
    private static int cacheSize = (1 >>> 94 | 1 << ~94 + 1) & ~0;

    private static long flagV = Long.reverse(2146870151810979442L);

    private static long countW = Long.reverse(8214565720323784704L);

    private static int encodedSize = Integer
            .reverse(-1610612736);

    private static long indexZ = Long.reverse(2146870151810979442L);

    private static long seedAa = Long.reverse(8214565720323784704L);

    private static int seedAb = Integer
            .reverse(1610612736);

    /**
     * Integer.reverse(-1) is -1. Masking with flagAc, and likewise with flagAm, maskBz, maskCj,
     * maskCm or maskH, leaves an index unchanged.
     */
    private static int flagAc = Integer.reverse(-1);

    private static long flagAd = Long.reverse(8055592862921070194L);

    private static int seedAe = Integer
            .reverse(-536870912);

    private static long zeroCodeA = Long.reverse(2146870151810979442L);

    private static long zeroFlagA = Long.reverse(8214565720323784704L);

    private static int encodedCount = Integer
            .reverse(268435456);

    private static int flagAm = Integer.reverse(-1);

    private static long seedAo = Long.reverse(8055592862921070194L);

    private static int maskAp = Integer
            .reverse(-1879048192);

    private static long seedAq = Long.reverse(8055592862921070194L);

    private static int maskAs = Integer
            .reverse(1342177280);

    private static long seedAt = Long.reverse(8055592862921070194L);

    /**
     * 163 mod 32 is 3, so 88 >>> 3 = 11, while 88 << 29 pushes all of its set bits out; maskAu is
     * 11.
     */
    private static int maskAu = 88 >>> 163 | 88 << ~163 + 1;

    private static long seedAw = Long.reverse(8055592862921070194L);

    /**
     * 237 mod 32 is 13, and 98304 is 3 << 15. The right shift gives 3 << 2 = 12, and the left
     * shift by 19 drops every set bit.
     */
    private static int maskAy = 98304 >>> 237 | 98304 << -237;

    private static long seedAz = Long.reverse(2146870151810979442L);

    private static long seedBa = Long.reverse(8214565720323784704L);

    private static int maskBb = (13631488 >>> 244 | 13631488 << ~244 + 1) & ~0;

    private static long seedBd = Long.reverse(2146870151810979442L);

    private static long seedBe = Long.reverse(8214565720323784704L);

    /**
     * -2147483645 is 0x80000003. Rotating right by 30 (62 mod 32) equals rotating left by 2, which
     * moves bits 0, 1 and 31 to 2, 3 and 1, giving 14.
     */
    private static int maskBg = -2147483645 >>> 62 | -2147483645 << -62;

    private static long seedBi = Long.reverse(8055592862921070194L);

    private static int maskBj = Integer
            .reverse(-268435456);

    private static long seedBl = Long.reverse(8055592862921070194L);

    private static int maskBm = Integer
            .reverse(134217728);

    private static long seedBn = Long.reverse(2146870151810979442L);

    private static long seedBo = Long.reverse(8214565720323784704L);

    private static int maskBp = 139264 >>> 237 | 139264 << -237;

    private static long seedBq = Long.reverse(2146870151810979442L);

    private static long seedBr = Long.reverse(8214565720323784704L);

    /**
     * reverse(0x48000000) sets bits 1 and 4, so bufferSize is 18, the key slot of the eighth
     * property pair.
     */
    private static int bufferSize = Integer
            .reverse(1207959552);

    private static long seedBt = Long.reverse(2146870151810979442L);

    private static long seedBu = Long.reverse(8214565720323784704L);

    private static int maskBv = Integer
            .reverse(-939524096);

    private static long seedBw = Long.reverse(2146870151810979442L);

    private static long seedBx = Long.reverse(8214565720323784704L);

    private static int maskBy = 40 >>> 129 | 40 << -129;

    private static int maskBz = (-1 >>> 180 | -1 << -180) & ~0;

    private static long seedCa = Long.reverse(8055592862921070194L);

    private static int maskCb = Integer
            .reverse(-1476395008);

    private static long seedCc = Long.reverse(8055592862921070194L);

    /**
     * 180224 is 22 << 13, and 205 mod 32 is 13, so the rotation yields 22.
     */
    private static int maskCd = 180224 >>> 205 | 180224 << -205;

    private static long seedCe = Long.reverse(8055592862921070194L);

    private static int maskCf = 94208 >>> 44 | 94208 << -44;

    private static long seedCg = Long.reverse(2146870151810979442L);

    private static long seedCh = Long.reverse(8214565720323784704L);

    private static int maskCi = (12288 >>> 233 | 12288 << -233) & ~0;

    private static int maskCj = (-1 >>> 151 | -1 << ~151 + 1) & ~0;

    private static long seedCk = Long.reverse(8055592862921070194L);

    /**
     * 1073741830 is 0x40000006. Rotating right by 30 moves bit 30 to 0 and bits 1 and 2 to 3 and
     * 4, giving 25, which maskCm leaves unchanged.
     */
    private static int maskCl = (1073741830 >>> 62 | 1073741830 << ~62 + 1) & ~0;

    private static int maskCm = (-1 >>> 23 | -1 << ~23 + 1) & ~0;

    private static long seedCn = Long.reverse(8055592862921070194L);

    private static int maskCo = 3407872 >>> 81 | 3407872 << ~81 + 1;

    private static long seedCp = Long.reverse(8055592862921070194L);

    /**
     * reverse(0xD8000000) maps bits 31, 30, 28 and 27 to 0, 1, 3 and 4, so maskCq is 27, the last
     * slot.
     */
    private static int maskCq = Integer.reverse(-671088640);

    private static long seedCr = Long.reverse(2146870151810979442L);

    private static long seedCs = Long.reverse(8214565720323784704L);

    /**
     * reverse(0x38000000) sets bits 2, 3 and 4, giving 28: one entry per slot index 0..27.
     */
    private static int decodedCacheSize = Integer
            .reverse(939524096);

    /**
     * Must equal decodedCacheSize, because a() uses one index for both arrays.
     */
    private static int encodedStrings2Size = Integer
            .reverse(939524096);

    /**
     * Plaintext cache filled lazily by a(). A null entry means the slot has not been decrypted
     * yet.
     */
    private static String[] decodedCache = new String[decodedCacheSize];

    private static String[] encodedStrings2 = new String[encodedStrings2Size];

    /**
     * -1 >>> 22 and -1 << 10 together cover all 32 bits, so maskH is -1.
     */
    private static int maskH = -1 >>> 22 | -1 << -22;

    private static long keyMidPart = Long.reverse(8055592862921070194L);

    private static long cachedLinks = 0L;

    // Runs after all constants above are set.
    static {
        // This call must follow every field initializer. initDecryptTable writes into
        // encodedStrings2, which would still be null if this block came first. It also sets
        // cachedLinks, which the later 0L initializer would otherwise reset.
        initDecryptTable();
    }

    /**
     * Holds one lazily resolved linkage result: either a value or the LinkageError raised while
     * producing it. cells gives bootstrapHandle and each decryptSiteN helper a slot of its own, so
     * each one is linked once.
     */
    private static final class CallLinkage {

        /**
         * There are 29 cells. Cell 0 is for decryptSite0, cell 1 for bootstrapHandle, and cells 2
         * through 28 for decryptSite1 through decryptSite27.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(29);

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result then goes through an identity handle of the class in args[2], so
         * a result of the wrong type fails with ClassCastException, which is wrapped below.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is.
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their
         * matching error type, and anything else becomes IncompatibleClassChangeError. The three
         * type checks cannot both match, so their order does not matter.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }

            // The new error records the underlying cause when there is one, otherwise the
            // reflective exception itself, so the lookup failure stays in the stack trace.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so a checked exception such as BadPaddingException leaves the
         * caller unwrapped and undeclared. The RuntimeException return type only lets callers
         * write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }

        final Object value;

        final LinkageError error;

        CallLinkage(final Object v, final LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet stores the new linkage only if the cell is still empty, and the cell is
         * then read back. Threads racing on one cell all use whichever result was stored first,
         * and a stored error is never replaced by a later success.
         */
        static CallLinkage keep(final int slot, final Object v, final LinkageError e) {
            cells.compareAndSet(slot, null, new CallLinkage(v, e));
            return cells.get(slot);
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite. Anything else,
         * and any non-Error failure, becomes a BootstrapMethodError, which decryptSiteN catches as
         * a LinkageError and caches.
         */
        static Object createSite(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Comparing the target type with the requested MethodType means the invokeExact in
                // each helper will match. A mismatch is thrown as WrongMethodTypeException and
                // reaches the caller wrapped in BootstrapMethodError.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cached failure is rethrown on every call as the same error object, so a cell that
         * failed to link keeps failing and the bootstrap is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    }

    /**
     * Resolves, once, a static method of this class with bootstrapType's signature, and caches
     * either the handle or the failure in cell 1. Every decryptSiteN helper shares this handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                final MethodHandle value = MethodHandles.lookup().findStatic(HikariDatabaseConfig.class, "", bootstrapType());
                linkage = CallLinkage.keep(1, value, null);
            } catch (final ReflectiveOperationException exception) {
                // The reflective failure is converted by failure() and cached, so the get() below
                // rethrows it on this call and on every later one.
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(exception));
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The (Lookup, String, MethodType) -> Object shape of a call-site bootstrap such as
     * bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        final Class[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * (int, long) -> String is the type of a(). createSite requires the linked target to have
     * exactly this type, which is what lets the helpers use invokeExact.
     */
    private static MethodType decryptType() {
        final Class[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * On the first call it links a call site through the shared bootstrap handle and stores the
     * site, or the failure, in cell 0. Every call then runs the site's target with the index and
     * key. Link failures are cached, while exceptions from decryption itself are rethrown
     * unchanged on each call.
     */
    private static String decryptSite0(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(0, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match the target's type exactly. The int and long
            // arguments plus the (String) cast spell (int, long) -> String, the type createSite
            // has already checked.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    /**
     * Works like decryptSite0 but keeps its call site in cell 2. From here on, decryptSiteN uses
     * cell N+1.
     */
    private static String decryptSite1(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(2, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite2(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(3, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite3(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(4, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite4(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(5, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite5(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(6, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite6(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(7, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite7(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(8, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite8(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(9, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite9(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(10);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(10, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite10(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(11);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(11, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite11(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(12);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(12, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite12(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(13);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(13, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite13(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(14);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(14, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite14(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(15);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(15, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite15(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(16);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(16, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite16(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(17);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(17, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite17(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(18);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(18, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite18(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(19);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(19, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite19(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(20);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(20, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite20(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(21);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(21, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite21(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(22);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(22, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite22(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(23);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(23, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite23(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(24);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(24, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite24(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(25);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(25, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite25(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(26);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(26, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    private static String decryptSite26(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(27);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(27, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    /**
     * Uses cell 28, the last one in cells. getDriverClassName calls it with slot index 0.
     */
    private static String decryptSite27(final int __index, final long __p) {
        CallLinkage linkage = CallLinkage.cells.get(28);
        if (linkage == null) {
            try {
                final Object value = CallLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallLinkage.keep(28, value, null);
            } catch (final LinkageError error) {
                linkage = CallLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(__index, __p);
        } catch (final Throwable __t) {
            throw CallLinkage.pass(__t);
        }
    }

    /**
     * The same as the three-argument create with no HikariConfig consumer.
     */
    public static HikariDatabaseConfig create(PluginBridge<?> p, ConnectionTarget c) {
        return create(p, c, null);
    }

    /**
     * Passes the optional HikariConfig consumer h to the superclass together with
     * ConfigLookupHandles.withConsumer. h may be null, as the two-argument overload shows.
     */
    public static HikariDatabaseConfig create(PluginBridge<?> p, ConnectionTarget c, Consumer<HikariConfig> h) {

        return new HikariDatabaseConfig(p, c, h, ConfigLookupHandles.withConsumer);

    }

    /**
     * Differs from create(p, c) only in passing ConfigLookupHandles.withoutConsumer instead of
     * withConsumer; both pass no consumer.
     */
    public static HikariDatabaseConfig createPlain(PluginBridge<?> p, ConnectionTarget c) {

        return new HikariDatabaseConfig(p, c, null, ConfigLookupHandles.withoutConsumer);

    }

    @Override
    protected String buildJdbcUrl(ConnectionTarget c) {

        // The URL is slot 1 + host + slot 2 + port + slot 3 + database. Indexes 1, 2 and 3 come
        // from nullCountJ, seedM and seedQ. Each piece is decrypted on first use and served from
        // decodedCache afterwards.
        return decryptSite0(nullCountJ, seedLowA ^ seedL) + c.getHost() + decryptSite1(seedM, flagN ^ maskP)
                + c.getPort() + decryptSite2(seedQ, seedHighA)
                + c.getDatabase();

    }

    @Override
    protected String getDriverClassName() {

        // The helper's number and the slot index are unrelated. A helper only fixes which
        // CallLinkage cell holds its call site, so decryptSite27 here reads slot 0.
        return decryptSite27(driverNameIndex & maskH, keyMidPart);

    }

    @Override
    protected void configurePool(HikariConfig properties, ConnectionTarget c) {

        // Driver class and URL both come from the table, so the first configurePool call decrypts
        // slots 0 to 3.
        properties.setDriverClassName(getDriverClassName());
        properties.setJdbcUrl(buildJdbcUrl(c));
        properties.setUsername(c.getSecret());
        properties.setPassword(c.getIdentifier());

    }

    @Override
    protected void putLoginTimeout(Properties p, boolean enabled) {
        // The superclass's settings are applied first, whether or not enabled is true. The extra
        // properties below are added only when it is.
        super.putLoginTimeout(p, enabled);

        if (enabled) {
            // Default driver properties; values already present are kept.
            p.putIfAbsent(decryptSite3(cacheSize, flagV ^ countW), decryptSite4(encodedSize, HikariDatabaseConfig.indexZ ^ seedAa));
            // Keys come from the even slots 4, 6, …, 26 and values from the odd slots 5, 7, …, 27,
            // twelve pairs in all. The & with an all-ones mask leaves an index such as seedAb (6)
            // unchanged.
            p.putIfAbsent(decryptSite5(seedAb & flagAc, flagAd), decryptSite6(seedAe, zeroCodeA ^ zeroFlagA));
            p.putIfAbsent(decryptSite7(encodedCount & flagAm, seedAo), decryptSite8(maskAp, seedAq));
            p.putIfAbsent(decryptSite9(maskAs, seedAt), decryptSite10(maskAu, seedAw));
            p.putIfAbsent(decryptSite11(maskAy, seedAz ^ seedBa), decryptSite12(maskBb, seedBd ^ seedBe));
            p.putIfAbsent(decryptSite13(maskBg, seedBi), decryptSite14(maskBj, seedBl));
            p.putIfAbsent(decryptSite15(maskBm, seedBn ^ seedBo), decryptSite16(maskBp, seedBq ^ seedBr));
            p.putIfAbsent(decryptSite17(bufferSize, seedBt ^ seedBu), decryptSite18(maskBv, seedBw ^ seedBx));
            p.putIfAbsent(decryptSite19(maskBy & maskBz, seedCa), decryptSite20(maskCb, seedCc));
            p.putIfAbsent(decryptSite21(maskCd, seedCe), decryptSite22(maskCf, seedCg ^ seedCh));
            p.putIfAbsent(decryptSite23(maskCi & maskCj, seedCk), decryptSite24(maskCl & maskCm, seedCn));
            // If decrypting any slot throws, the pairs already added stay in p and the remaining
            // ones are skipped.
            p.putIfAbsent(decryptSite25(maskCo, seedCp), decryptSite26(maskCq, seedCr ^ seedCs));
        }
    }

    /**
     * Lets initDecryptTable rethrow a caught Throwable without declaring it. The cast to T is
     * erased, so the original object is thrown as it is.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable __t) throws T {
        throw (T) __t;
    }

}
