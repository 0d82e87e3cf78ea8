/*
 * Models a packet that carries one short captcha code, which it reads from and writes to a data
 * stream as two bytes. Whether the packet reports itself active or enabled depends only on whether
 * that code is zero. Its hint, label and suffix texts, and the message used when reading fails,
 * come from a static table of encrypted strings that is decrypted on first use. Each text accessor
 * resolves a bootstrap handle, builds a call site bound to method a, caches it in a slot of the
 * nested Cache class, and invokes it with a table index and a key. The static initializer must run
 * first, because it fills the encrypted table and sets the index and key fields these calls pass.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.XorStringDecoder;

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

public class CaptchaCode extends Packet {
    /**
     * Index of the read-failure prefix text; it is ANDed with the mask below, and 0 & -1 gives 0,
     * so the index reaches the lookup unchanged.
     */
    private static int prefixIndex;
    private static int prefixIndexMask;
    private static long prefixKey;
    private static int suffixIndex;
    /**
     * The suffix key is stored in two halves, and getSuffix XORs them together at call time before
     * passing the result on.
     */
    private static long suffixKeyLeft;
    private static long suffixKeyRight;
    private static int labelIndex;
    private static long labelKey;
    private static int hintIndex;
    private static long hintKey;
    private static int typeId;
    /**
     * Each pair of flag ints gives the result for a non-zero or a zero code, and only bit 0 of
     * each is read.
     */
    private static int enabledIfNonZero;
    private static int enabledIfZero;
    private static int activeIfNonZero;
    private static int activeIfZero;
    /**
     * equals reads bit 0 of one of these two fields, so 1 yields true and 0 yields false.
     */
    private static int equalResult;
    private static int unequalResult;
    /**
     * These two counts size parallel tables, where slot i of decodedStrings caches the plaintext
     * of slot i of encodedStrings.
     */
    private static int decodedCount;
    private static int encodedCount;
    private static long keySeed;
    /**
     * Immutable once the constructor sets it; hashCode, equals, writeTo and every text suffix read
     * this value.
     */
    public final short code;
    private static String[] encodedStrings;
    private static String[] decodedStrings;

    static {
        prefixIndex = 0;
        prefixIndexMask = -1;
        // Keys are stored bit-reversed, and Long.reverse restores the value that is later passed
        // to the lookup methods.
        prefixKey = Long.reverse(3599290219267624444L);
        suffixIndex = 1;
        suffixKeyLeft = Long.reverse(2878714278888345084L);
        suffixKeyRight = Long.reverse(1585267068834414592L);
        labelIndex = 2;
        labelKey = Long.reverse(3599290219267624444L);
        hintIndex = 3;
        hintKey = Long.reverse(3599290219267624444L);
        typeId = 2;
        enabledIfNonZero = 1;
        enabledIfZero = 0;
        activeIfNonZero = 1;
        activeIfZero = 0;
        equalResult = 1;
        unequalResult = 0;
        decodedCount = 4;
        encodedCount = 4;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        try {
            keySeed = 4589237625721507812L;
            long _key = keySeed ^ 0x6e3ee047aba8a040L;
            Cipher _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory _keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] _keyBytes = new byte[8];
            // Key bytes are laid out big-endian: shifting left by 8*i and then unsigned right by
            // 56 isolates byte i, so i = 1 takes bits 48 to 55.
            _keyBytes[0] = (byte) (_key >>> 56);
            for (int i_ = 1; i_ < 8; i_++) {
                _keyBytes[i_] = (byte) (_key << i_ * 8 >>> 56);
            }
            _cipher.init(Cipher.DECRYPT_MODE, _keyFactory.generateSecret(new DESKeySpec(_keyBytes)), new IvParameterSpec(new byte[8]));
            // Because _l is 1, the loop body runs once with _i = 0, and only case 0 fills the
            // table.
            for (int _i = 0, _l = 1; _i < _l; _i++) {
                switch (_i) {
                    case 0:
                        encodedStrings[0] = StringDecoderC.decode("", (byte) 64, 70);
                        encodedStrings[1] = StringDecoderA.decode("", (byte) 64, 70);
                        encodedStrings[2] = ConfigStringDecoder.decode("", (byte) 64, 70);
                        encodedStrings[3] = XorStringDecoder.unscramble("", (byte) 64, 69);
                        break;
                    case 1:
                        encodedStrings[0] = BlacklistTexts.unmask("", (byte) 64, 67);
                        encodedStrings[1] = StringDecoderJ.decipher("", (byte) 64, 68);
                        encodedStrings[2] = ErrorMessages.restore("", (byte) 64, 66);
                        encodedStrings[3] = StringCipherE.decipher("", (byte) 64, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder2.unmask("", (byte) 64, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderI.unmask("", (byte) 64, 67);
                        break;
                }
            }
        } catch (Throwable _exc) {
            // Any throwable is rethrown without a checked-exception declaration, so a failure here
            // aborts class initialization.
            throw rethrow(_exc);
        }
    }

    /**
     * Each slot holds either a resolved value or the LinkageError raised while resolving it, so a
     * failure is recorded once and thrown again on every later use. The slots are 0 for the
     * suffix, 1 for the bootstrap handle, 2 for the prefix, 3 for the label and 4 for the hint.
     */
    private static final class Cache {
        static final AtomicReferenceArray<Cache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Cache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Cache keep(int index, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win, and a racing thread's entry is
            // discarded; reading the slot back gives every thread the same entry.
            cells.compareAndSet(index, null, new Cache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]. That equality guarantees the later
         * invokeExact with (int, long)String matches.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error _e) {
                throw _e;
            } catch (Throwable _t) {
                throw new BootstrapMethodError(_t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup. The
                // identity handle on the class in args[2] then casts the bootstrap's result to
                // that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error _e) {
                throw _e;
            } catch (Throwable _t) {
                throw new BootstrapMethodError(_t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass, defaulting to
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         * Otherwise the new error's cause is the exception's own cause, or the exception itself
         * when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError) {
                return (LinkageError) exc.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(exc.getMessage());
            if (exc instanceof IllegalAccessException)
                err = new IllegalAccessError(exc.getMessage());
            if (exc instanceof NoSuchMethodException)
                err = new NoSuchMethodError(exc.getMessage());
            if (exc instanceof NoSuchFieldException)
                err = new NoSuchFieldError(exc.getMessage());
            err.initCause(exc.getCause() == null ? exc : exc.getCause());
            return err;
        }

        /**
         * Throws any throwable unchecked through the generic type. Its declared return type lets
         * callers write throw Cache.pass(e), so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public CaptchaCode(short code) {
        this.code = code;
    }

    // Binds a call site to the string decryptor "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup _Lookup, String _bootName, MethodType _type) {
        try {
            // The found handle is adapted with asType to the call site's requested type and
            // wrapped in a MutableCallSite.
            return new MutableCallSite(_Lookup.findStatic(CaptchaCode.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorH.reveal("", (byte) 5, 65), CaptchaCode.class.getClassLoader())).asType(_type));
        } catch (Exception _e) {
            // A lookup failure is reported with the requested name and type appended to the
            // message, and the original exception is kept as the cause.
            throw new RuntimeException(StringDecoderE2.decode("", (byte) 5, 70) + _bootName + StringDecoderA.unscramble("", (byte) 5, 69) + _type.toString(), _e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable _exc) throws T {
        throw (T) _exc;
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
    private static String a(int _diff, long _keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's key part XORed with two constants, so callers pass values such
        // as prefixKey rather than the final key.
        long _key = _keyPart ^ 0x68L ^ 0x6e3ee047aba8a040L;
        // Decryption happens only on the first request for an index. Calls are not synchronized,
        // so two threads may both decrypt, but both store the same text.
        if (decodedStrings[_diff] == null) {
            Cipher _cipher;
            SecretKeyFactory _keyFactory;
            try {
                _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                _keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception _e) {
                throw new RuntimeException(ConfigStringDecoder.reveal("", (byte) 106, 65));
            }
            byte[] _keyBytes = new byte[8];
            _keyBytes[0] = (byte) (_key >>> 56);
            for (int i_ = 1; i_ < 8; i_++) {
                _keyBytes[i_] = (byte) (_key << i_ * 8 >>> 56);
            }
            _cipher.init(Cipher.DECRYPT_MODE, _keyFactory.generateSecret(new DESKeySpec(_keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, and read as UTF-8.
            decodedStrings[_diff] = new String(_cipher.doFinal(Base64.getDecoder().decode(encodedStrings[_diff])), StandardCharsets.UTF_8);
        }
        return decodedStrings[_diff];
    }

    /**
     * Reads a big-endian signed short. An IOException does not propagate; it produces an
     * NbtCaptcha2 whose text is the prefix string followed by the exception message.
     */
    public static Packet read(DataInputStream buf) {
        try {
            return new CaptchaCode(buf.readShort());
        } catch (IOException exc) {
            return new NbtCaptcha2(lookupPrefix(prefixIndex & prefixIndexMask, prefixKey) + exc.getMessage());
        }
    }

    @Override
    public boolean isActive(boolean actual) {
        // Ignores its argument. A code of 0 selects activeIfZero (0) and yields false, while a
        // code of 5 selects activeIfNonZero (1) and yields true.
        return getCode() != 0 ? (activeIfNonZero & 1) != 0 : (activeIfZero & 1) != 0;
    }

    @Override
    public boolean isEnabled() {
        // Same rule as isActive: code 0 gives false, and any non-zero code gives true.
        return getCode() != 0 ? (enabledIfNonZero & 1) != 0 : (enabledIfZero & 1) != 0;
    }

    @Override
    public short getCodeValue() {
        return getCode();
    }

    public short getCode() {
        return code;
    }

    @Override
    public int getType() {
        return typeId;
    }

    @Override
    public short resolveCode(short protocol) {
        return getCode();
    }

    @Override
    public String getHint() {
        return lookupHint(hintIndex, hintKey);
    }

    public String getLabel() {
        return lookupLabel(labelIndex, labelKey);
    }

    @Override
    public String getSuffix() {
        // The decimal code is appended to the looked-up text, so a code of -3 adds "-3".
        return lookupSuffix(suffixIndex, suffixKeyLeft ^ suffixKeyRight) + getCode();
    }

    @Override
    public int hashCode() {
        // The short is widened to an int, so two packets that compare equal by code also share a
        // hash.
        return code;
    }

    @Override
    public boolean equals(Object given) {
        // The same reference yields equalResult (true). Any other object yields unequalResult
        // (false) unless it is a CaptchaCode with the same code, which yields true.
        return this != given && (!(given instanceof CaptchaCode) || (((CaptchaCode) given).code != code)) ? (unequalResult & 1) != 0 : (equalResult & 1) != 0;
    }

    @Override
    public void writeTo(DataOutputStream buf) throws IOException {
        // Writes two big-endian bytes, the exact inverse of read.
        buf.writeShort(getCode());
    }

    /**
     * Uses slot 4. The first call builds and caches the call site, and a LinkageError is cached in
     * the same slot so later calls rethrow it without retrying.
     */
    private static String lookupHint(int p0, long p1) {
        Cache _stored = Cache.cells.get(4);
        if (_stored == null) {
            try {
                _stored = Cache.keep(4, Cache.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError _err) {
                _stored = Cache.keep(4, null, _err);
            }
        }
        try {
            MethodHandle _c = (MethodHandle) ((CallSite) _stored.get()).getTarget();
            return (String) _c.invokeExact(p0, p1);
        } catch (Throwable _e) {
            throw Cache.pass(_e);
        }
    }

    /**
     * Same pattern as lookupHint, using slot 3.
     */
    private static String lookupLabel(int p0, long p1) {
        Cache _stored = Cache.cells.get(3);
        if (_stored == null) {
            try {
                _stored = Cache.keep(3, Cache.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError _err) {
                _stored = Cache.keep(3, null, _err);
            }
        }
        try {
            MethodHandle _c = (MethodHandle) ((CallSite) _stored.get()).getTarget();
            return (String) _c.invokeExact(p0, p1);
        } catch (Throwable _e) {
            throw Cache.pass(_e);
        }
    }

    /**
     * Same pattern as lookupHint, using slot 2, and called from read when reading fails.
     */
    private static String lookupPrefix(int p0, long p1) {
        Cache _stored = Cache.cells.get(2);
        if (_stored == null) {
            try {
                _stored = Cache.keep(2, Cache.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError _err) {
                _stored = Cache.keep(2, null, _err);
            }
        }
        try {
            MethodHandle _c = (MethodHandle) ((CallSite) _stored.get()).getTarget();
            return (String) _c.invokeExact(p0, p1);
        } catch (Throwable _e) {
            throw Cache.pass(_e);
        }
    }

    /**
     * Same pattern as lookupHint, using slot 0.
     */
    private static String lookupSuffix(int p0, long p1) {
        Cache _stored = Cache.cells.get(0);
        if (_stored == null) {
            try {
                _stored = Cache.keep(0, Cache.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError _err) {
                _stored = Cache.keep(0, null, _err);
            }
        }
        try {
            MethodHandle _c = (MethodHandle) ((CallSite) _stored.get()).getTarget();
            return (String) _c.invokeExact(p0, p1);
        } catch (Throwable _e) {
            throw Cache.pass(_e);
        }
    }

    /**
     * Matches the (Lookup, String, MethodType)Object signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] _types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, _types);
    }

    /**
     * Caches the bootstrap handle in slot 1 and converts a reflective failure into the matching
     * LinkageError. Every later call then gets either the same handle or the same error.
     */
    private static MethodHandle lookupHandle() {
        Cache _stored = Cache.cells.get(1);
        if (_stored == null) {
            try {
                _stored = Cache.keep(1, MethodHandles.lookup().findStatic(CaptchaCode.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException _rfe) {
                _stored = Cache.keep(1, null, Cache.failure(_rfe));
            } catch (LinkageError _err) {
                _stored = Cache.keep(1, null, _err);
            }
        }
        return (MethodHandle) _stored.get();
    }

    /**
     * Matches a's (int, long)String signature, which site checks against the call site target.
     */
    private static MethodType decryptType() {
        Class<?>[] _types = {int.class, long.class};
        return MethodType.methodType(String.class, _types);
    }

}
