/*
 * Builds a captcha packet whose text methods join the instance's code with strings that are
 * decrypted at runtime. Each string lookup goes through a callSiteN helper. The helper links once
 * through a handle of bootstrap shape and then calls a(int, long), which decrypts one Base64 entry
 * of encodedStrings9 and caches the text in decodedStrings6. The linked call sites and the handle
 * live in a nine-slot array shared by every instance. The static initializer must set every mask
 * and seed, size both arrays and then call loadEncodedStrings before any lookup can succeed.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.CallSiteMessages;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.DecoderTwoPlaceholder;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ErrorMessages3;
import com.prisarel.antibot.ResourceStrings;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.XorStringDecoder;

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
 * An instance holds only its code; every other field is static, so all instances share the same
 * flags, keys and caches.
 */
public class NbtCaptcha2 extends Packet {

    /**
     * May be null; getKey then substitutes a decoded default, so getKey, getPrefix and getSuffix
     * never pass the null on.
     */
    public final String code;

    public NbtCaptcha2(String code) {
        this.code = code;
    }

    @Override
    public int getType() {
        // Never returns normally: it builds a message from two decoded strings around getKey() and
        // throws it as an Error. Each long argument is the XOR of two seeds before it reaches a().
        throw new Error(callSite4(maskIntF, seedLongG ^ seedLongA) + getKey() + callSite5(maskIntE, seedLongF ^ seedLongE));
    }

    public String getKey() {
        // With a null code the key falls back to a decoded string, whose index is flagIntA masked
        // by maskIntD.
        return this.code != null ? this.code : callSite0(flagIntA & maskIntD, seedLongB);
    }

    @Override
    public boolean isEnabled() {
        // Reads a static flag set once in the static initializer, so every instance gives the same
        // answer.
        return enabledFlag != 0;
    }

    @Override
    public boolean isVisible() {
        return flagIntD != 0;
    }

    public String getLabel() {
        // The label does not depend on code; the same decoded text is returned for every instance.
        return callSite1(flagIntB & maskIntC, seedLongD);
    }

    @Override
    public String getPrefix() {
        // The prefix is the key itself, including the decoded default when code is null.
        return this.getKey();
    }

    @Override
    public boolean equals(Object o) {
        return flagIntC != 0;
    }

    @Override
    public void writeTo(DataOutputStream dataOutputStream) {
        // Writes nothing to the stream; it throws a RuntimeException whose message has the key
        // between two decoded strings.
        throw new RuntimeException(callSite2(maskIntA, seedLongH) + this.getKey() + callSite3(maskIntB, seedLongK ^ seedLongJ));
    }

    @Override
    public String getSuffix() {
        // The (char) cast makes concatenation append a character rather than digits; a charCode of
        // 65 would append "A", not "65".
        return callSite6(maskIntG, seedLongC) + this.getKey() + (char) charCode;
    }

    @Override
    public String getHint() {
        // A single decoded string that is the same for all instances.
        return callSite7(maskIntH, seedLongI);
    }

    // Bootstrap method for the call sites; links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType(type) adapts the found handle to the requested call type, so the wrapped
            // target's type equals what CallSiteCell.site later checks.
            return new MutableCallSite(lookup.findStatic(NbtCaptcha2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC.reveal("", (byte) 18, 70),
                            NbtCaptcha2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup failure is rethrown with the site name and type in the message, and the
            // original exception is kept as the cause.
            throw new RuntimeException(StringDecoderBeta.decrypt("", (byte) 18, 66) + name
                    + CallSiteMessages.decrypt("", (byte) 18, 66) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; named "a" because the bootstrap method looks it up by that name.
    private static String a(int index, long kk2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR is reversible and stateless, so the same kk2 always yields the same k1 and therefore
        // the same key bytes.
        long k1 = kk2 ^ 0x4AL ^ 0x65f7444e7767ef40L;
        // Decrypts at most once per index; later calls return the cached text whatever kk2 they
        // pass, so the first key used for an index decides its cached value.
        if (decodedStrings6[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception,
                // and the original cause is not attached.
                throw new RuntimeException(ResourceStrings.decipher("", (byte) 112, 69));
            }
            // DESKeySpec reads its first eight bytes, so the key is exactly the eight bytes of k1.
            byte[] key = new byte[8];
            key[0] = (byte) (k1 >>> 56);
            for (int ii = 1; ii < 8; ++ii) {
                // Shifting left drops the higher bytes and >>> 56 keeps the next one, giving
                // big-endian order; k1 = 0x0102030405060708L yields key {1, 2, 3, 4, 5, 6, 7, 8}.
                key[ii] = (byte) ((k1 << ii * 8) >>> 56);
            }
            // The IV array has eight bytes, matching the 64-bit DES block size.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, and read as UTF-8. A wrong key or corrupt
            // text throws before the store, so nothing is cached and a later call tries again.
            decodedStrings6[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings9[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings6[index];
    }

    private static void loadEncodedStrings() {
        try {
            keySeed = 136757793068685416L;
            // Uses the same derivation as a() but without the extra XOR with 0x4A.
            long k1 = keySeed ^ 0x65f7444e7767ef40L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (k1 >>> 56);
            for (int ii = 1; ii < 8; ++ii) {
                key[ii] = (byte) ((k1 << ii * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int k2 = 1;
            // With k2 equal to 1 only case 0 runs; it writes slots 0 to 7, so encodedStrings9 must
            // hold at least eight entries.
            for (int i = 0; i < k2; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings9[0] = StringDecoderBeta.decrypt("", (byte) 78, 66);
                        encodedStrings9[1] = StringDecoderC3.reveal("", (byte) 78, 70);
                        encodedStrings9[2] = ErrorMessages3.unscramble("", (byte) 78, 68);
                        encodedStrings9[3] = DecoderTwoPlaceholder.decipher("", (byte) 78, 69);
                        encodedStrings9[4] = StringDecoderC4.decipher("", (byte) 78, 69);
                        encodedStrings9[5] = StringCipherE.reveal("", (byte) 78, 70);
                        encodedStrings9[6] = ErrorMessages3.decode("", (byte) 78, 65);
                        encodedStrings9[7] = StringDecoderI.reveal("", (byte) 78, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings9[0] = StringDecoderC.decode("", (byte) 78, 65);
                        encodedStrings9[1] = XorStringDecoder.unscramble("", (byte) 78, 68);
                        encodedStrings9[2] = XorStringDecoder.unmask("", (byte) 78, 67);
                        encodedStrings9[3] = CaptchaStringDecoder.reveal("", (byte) 78, 70);
                        encodedStrings9[4] = ErrorMessages3.decipher("", (byte) 78, 69);
                        encodedStrings9[5] = BlacklistTexts.decode("", (byte) 78, 65);
                        encodedStrings9[6] = StringDecoderD.decrypt("", (byte) 78, 66);
                        encodedStrings9[7] = ErrorMessages.decode("", (byte) 78, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings9[0] = StringDecoderD.unmask("", (byte) 78, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings9[0] = StringDecoderJ.reveal("", (byte) 78, 70);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure on unchanged, checked or not; thrown from the static initializer,
            // it aborts class initialization.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable escape undeclared; the RuntimeException return
     * type lets callers write "throw rethrow(t)" so the compiler sees that the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // region call sites

    private static MethodType decodeType() {
        // The type must match the invokeExact calls in every callSiteN exactly: (int, long)
        // returning String.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle; slot 0 and slots 2 to 8 hold the eight call sites.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                // A failed lookup is converted to a LinkageError and cached, so later calls
                // rethrow it instead of retrying.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(NbtCaptcha2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // This is the fixed leading signature of an invokedynamic bootstrap: lookup, name, type.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static String callSite0(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // Links lazily on first use. Racing threads may both link, but keep retains only
                // the first cell stored, so all callers end up sharing one site.
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match the target exactly; the cast and
            // the int and long arguments make it (int, long)String, the type that site verified.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, including checked decryption exceptions, without
            // wrapping.
            throw CallSiteCell.pass(t);
        }
    }

    private static String callSite1(int index, long key) {
        // Same pattern as callSite0 but with slot 2, so each helper keeps its own linked site.
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String callSite2(int index, long key) {
        // Uses slot 3; the linking and error caching are as in callSite0.
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String callSite3(int index, long key) {
        // Uses slot 4; a link error stored here is rethrown on every later call.
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String callSite4(int index, long key) {
        // Uses slot 5, which backs the first string of getType's message.
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String callSite5(int index, long key) {
        // Uses slot 6, which backs the second string of getType's message.
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String callSite6(int index, long key) {
        // Uses slot 7, which backs the leading text of getSuffix.
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static String callSite7(int index, long key) {
        // Uses slot 8, the last of the nine slots in cells.
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    // Caches a linked value, or the error raised while linking it.
    private static final class CallSiteCell {

        /**
         * Nine slots: one for the bootstrap handle and eight for the call-site helpers.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(9);

        /**
         * In each stored cell either value is set or error is set, depending on whether linking
         * succeeded.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet only replaces null, so the first writer wins; reading back with
            // cells.get gives the caller the winning cell, not necessarily its own.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every get, so a site that failed to link keeps failing
            // the same way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The args are lookup, name and type in that order, so args[2] is the MethodType
                // used in the check below.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                // The target's type must equal the requested type exactly, or later invokeExact
                // calls could not match.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through an identity handle for the class in args[2]
                // converts it to that type; an incompatible result throws and ends up wrapped in
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, without a new wrapper.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it with the
            // error type that matches the reflective exception.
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
            // The cause chain keeps the deepest known cause, or the exception itself when it has
            // none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same unchecked-throw trick as rethrow, returning RuntimeException so that "throw
            // pass(t)" compiles.
            throw (T) t;
        }
    }

    // endregion

    // region obfuscated fields

    private static int maskIntA;
    private static long seedLongA;
    private static int maskIntB;
    private static int maskIntC;
    private static long seedLongB;
    private static int maskIntD;
    private static long seedLongC;
    private static int maskIntE;
    private static long seedLongD;
    private static int maskIntF;
    private static long seedLongE;
    private static long seedLongF;
    private static long seedLongG;
    private static int maskIntG;
    private static long seedLongH;
    private static long seedLongI;
    private static int maskIntH;
    private static long seedLongJ;
    private static long seedLongK;

    private static int flagIntA;
    private static int flagIntB;
    private static int flagIntC;
    private static int flagIntD;

    private static int charCode;
    private static long keySeed;
    private static int enabledFlag;
    private static String[] decodedStrings6;
    private static String[] encodedStrings9;

    private static int arraySize;
    private static int tableSize;

    static {
        // The form (x >>> n | x << -n) rotates x right by n; Java uses only the low five bits of
        // an int shift distance, so large counts wrap.
        maskIntA = ((0) >>> (224) | (0) << -(224)) & 0xffffffff;
        // Long.reverse mirrors the bit order of the 64-bit value.
        seedLongH = Long.reverse(4906676463693703040L);
        maskIntB = Integer.reverse(Integer.MIN_VALUE);
        seedLongK = Long.reverse(1592027137949017984L);
        seedLongJ = Long.reverse(5908722711110090752L);
        flagIntA = Integer.reverse(1073741824);
        maskIntD = ((-1) >>> (161) | (-1) << -(161)) & 0xffffffff;
        seedLongB = Long.reverse(4906676463693703040L);
        maskIntG = ((6144) >>> (43) | (6144) << -(43)) & 0xffffffff;
        seedLongC = Long.reverse(4906676463693703040L);
        charCode = ((68) >>> (225) | (68) << -(225)) & 0xffffffff;
        flagIntB = Integer.reverse(536870912);
        maskIntC = ((-1) >>> (2) | (-1) << -(2)) & 0xffffffff;
        seedLongD = Long.reverse(4906676463693703040L);
        maskIntF = Integer.reverse(-1610612736);
        seedLongG = Long.reverse(1592027137949017984L);
        seedLongA = Long.reverse(5908722711110090752L);
        maskIntE = ((6144) >>> (106) | (6144) << -(106)) & 0xffffffff;
        seedLongF = Long.reverse(1592027137949017984L);
        seedLongE = Long.reverse(5908722711110090752L);
        maskIntH = ((117440512) >>> (24) | (117440512) << -(24)) & 0xffffffff;
        seedLongI = Long.reverse(4906676463693703040L);
        enabledFlag = ((32768) >>> (47) | (32768) << -(47)) & 0xffffffff;
        // ~(110) + 1 is two's-complement negation, equal to -(110), so this is the same
        // rotate-right form.
        flagIntD = ((16384) >>> (110) | (16384) << ~(110) + 1) & 0xffffffff;
        flagIntC = ((0) >>> (96) | (0) << -(96)) & 0xffffffff;
        arraySize = Integer.reverse(268435456);
        tableSize = Integer.reverse(268435456);
        // Both arrays must exist before loadEncodedStrings writes into encodedStrings9 and before
        // a() reads or fills either array.
        decodedStrings6 = new String[NbtCaptcha2.arraySize];
        encodedStrings9 = new String[NbtCaptcha2.tableSize];
        // Must run last, after every mask, seed and array is set, since the string lookups depend
        // on all of them.
        loadEncodedStrings();
    }

    // endregion
}
