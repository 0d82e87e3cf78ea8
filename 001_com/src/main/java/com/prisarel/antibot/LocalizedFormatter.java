/*
 * Formats the span between two instants as a list of unit quantities, and formats one fixed
 * instant with eight locale-aware date patterns. The static formatDuration methods walk EnumUnit
 * in order and join each nonzero quantity with its suffix, using linkedText8 for the separator and
 * linkedText9 for the fallback suffix. An instance keeps a timestamp and locale; the first getter
 * call runs ensureDecoded, which feeds the patterns returned by linkedText0 to linkedText7 into
 * SimpleDateFormat. Each linkedTextN links a CallSite once into its own CallSiteLinkage.cells
 * slot, and a() Base64-decodes, DES-decrypts and caches entries of encryptedStrings by index. The
 * static initializer fills encryptedStrings before any of this can run.
 */
package com.prisarel.antibot;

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
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LocalizedFormatter {

    /**
     * These int/long fields are the argument pairs passed to linkedText0 to linkedText9; the int
     * reaches a() as the table index and the long as the key seed. decryptMode, firstFontSize and
     * inputOffset share one expression, as do firstFontNameKey, commandMapKey and
     * decryptedCacheSize, so linkedText0 to linkedText2 receive the same XOR'd long. Changing any
     * of these fields changes the derived DES key or index.
     */
    private static long decryptMode = Long.reverse(4328647230435204179L);
    private static int decryptCache = 0 >>> 162 | 0 << ~162 + 1;
    private static long firstFontNameKey = Long.reverse(-6629298651489370112L);
    private static int errorMessageIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long firstFontSize = Long.reverse(4328647230435204179L);
    private static long commandMapKey = Long.reverse(-6629298651489370112L);
    private static int commandMapKeyLow = 2048 >>> 42 | 2048 << ~42 + 1;
    private static long inputOffset = Long.reverse(4328647230435204179L);
    private static long decryptedCacheSize = Long.reverse(-6629298651489370112L);
    private static int encryptedTableSize2 = Integer.reverse(-1073741824);
    private static int aliasSeparatorIndex = (-1 >>> 71 | -1 << ~71 + 1) & ~0;
    private static long aliasSeparatorKeyA = Long.reverse(-7488798191784977325L);
    private static int aliasSeparatorKeyB = Integer.reverse(536870912);
    private static long aliasPrefixIndex = Long.reverse(-7488798191784977325L);
    private static int aliasPrefixKeyA = 10240 >>> 75 | 10240 << ~75 + 1;
    private static int aliasPrefixKeyB = -1 >>> 218 | -1 << ~218 + 1;
    private static long codeSeedBits = Long.reverse(-7488798191784977325L);
    private static int loopStart = (3072 >>> 9 | 3072 << -9) & ~0;
    private static int asyncFlag = Integer.reverse(-1);
    private static long ctorParamCount = Long.reverse(-7488798191784977325L);
    private static int commandNameIndex = Integer.reverse(-536870912);
    private static long imageWidth = Long.reverse(-7488798191784977325L);
    private static int ctorArgCount = Integer.reverse(0);
    private static int imageType = (0 >>> 246 | 0 << -246) & ~0;
    /**
     * clearX through readyWhenPending are used only by formatDuration: the SECONDS cut-off, the
     * separator and suffix arguments, and the fallback modulus and divisor.
     */
    private static long clearX = Long.reverse(456833887201394688L);
    private static int clearY = Integer.reverse(268435456);
    private static long clearWidth = Long.reverse(-7488798191784977325L);

    private static long clearHeight = Long.reverse(1711367858400788480L);

    private static double drawX = Double.longBitsToDouble(Long.reverse(192770L));
    private static int drawY = 4718592 >>> 243 | 4718592 << ~243 + 1;
    private static long readyWhenPending = Long.reverse(-7488798191784977325L);
    private static int encryptedTableSize = Integer.reverse(1342177280);
    private static int wrapIndex = Integer.reverse(1342177280);
    /**
     * Assigned inside initEncryptedStrings and mixed there into a DES key; a() builds its key from
     * its own argument instead.
     */
    private static long cipherSeed;
    /**
     * Plaintext cache indexed like encryptedStrings; both arrays are sized by the same expression,
     * so any valid index d is valid in both.
     */
    private static String[] PluginAccess = new String[encryptedTableSize];
    private static String[] encryptedStrings = new String[wrapIndex];

    static {
        // Static fields initialize in textual order before this block, so both arrays exist
        // already. An exception here fails class initialization, and later uses of the class then
        // fail as well.
        initEncryptedStrings();
    }

    /**
     * Locale handed to every SimpleDateFormat this instance creates.
     */
    private final Locale captchas;
    /**
     * Fixed at construction, so every getter renders the construction-time instant, not the time
     * of the call.
     */
    private final long timestamp;
    /**
     * The eight String fields are null until ensureDecoded fills all of them in one pass.
     */
    private String keyMixB;
    private String messageKeyA;
    private String messageKeyB;
    private String messageKeyD;
    private String messageKeyF;
    private String messageMaskA;
    private String messageMaskB;
    private String messageOffsetA;

    /**
     * All constructors chain to the (time, locale) constructor, which only stores the two values.
     */
    public LocalizedFormatter(long time) {
        this(time, Locale.getDefault());
    }

    public LocalizedFormatter(long time, Locale locale) {
        this.timestamp = time;
        this.captchas = locale;
    }

    public LocalizedFormatter(Locale locale) {
        this(System.currentTimeMillis(), locale);
    }

    public LocalizedFormatter() {
        this(System.currentTimeMillis(), Locale.getDefault());
    }

    /**
     * Measures from t to the current clock; since the difference is absolute, t may be in the past
     * or the future.
     */
    public static String formatSince(long t) {
        return formatDuration(t, System.currentTimeMillis());
    }

    public static String formatDuration(long t1, long t2) {
        // ctorArgCount is Integer.reverse(0), which is 0, so this overload passes truncate =
        // false.
        return formatDuration(t1, t2, ctorArgCount != 0);
    }

    public static String formatDuration(long t1, long t2, boolean truncate) {
        // Absolute difference, so argument order does not matter: (5000, 2000) and (2000, 5000)
        // both give 3000. A span larger than Long.MAX_VALUE, such as Long.MIN_VALUE against 1,
        // wraps to a negative diff.
        long diff = Math.max(t1, t2) - Math.min(t1, t2);

        StringBuilder formattedTime = new StringBuilder();

        // values() returns the constants in declaration order, which fixes the order of the parts
        // in the output.
        EnumUnit[] units = EnumUnit.values();
        int length = units.length;
        // imageType is 0 shifted, which is still 0, so the loop visits every unit.
        for (int index = imageType; index < length; index++) {
            EnumUnit t = units[index];
            // With truncate set, the seconds part is dropped once the span reaches the clearX
            // threshold; smaller spans keep it.
            if (truncate && t == EnumUnit.SECONDS && diff >= clearX) {
                continue;
            }
            // The converter maps the whole diff to a count in this unit; quantities of zero or
            // below add nothing.
            long quantity = t.converter.apply(diff);
            if (quantity > 0) {
                // The separator goes only between parts. For example, two nonzero units give "q1
                // suffix1", then one separator, then "q2 suffix2", with no leading separator.
                if (formattedTime.length() > 0) {
                    formattedTime.append(linkedText8(clearY, clearWidth));
                }
                formattedTime.append(quantity).append(t.suffix);
            }
        }

        // Reached when every unit gave zero. The remainder modulo clearHeight is divided by the
        // double drawX, so the result is fractional and the suffix comes from linkedText9.
        if (formattedTime.length() == 0) {
            double s = (diff % clearHeight) / drawX;
            return s + linkedText9(drawY, readyWhenPending);
        }

        return formattedTime.toString();
    }

    /**
     * Runs once, from the static initializer. Any throwable is rethrown unchecked through rethrow,
     * which fails class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = -3874916423053719492L;
            long _seed = cipherSeed ^ 0x6cadebfe1a41ad66L;
            Cipher _c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory _sk = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] _key = new byte[8];
            // Unpacks the seed big-endian into 8 bytes, most significant first. For example, seed
            // 0x0102030405060708 gives the key {1,2,3,4,5,6,7,8}; DESKeySpec reads the first 8
            // bytes.
            _key[0] = (byte) (_seed >>> 56);
            for (int i = 1; i < 8; i++) {
                _key[i] = (byte) ((_seed << (8 * i)) >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            _c.init(2, _sk.generateSecret(new DESKeySpec(_key)), new IvParameterSpec(new byte[8]));

            // min is 1, so the loop runs once with d = 0, and case 0 fills slots 0 to 9 with the
            // Base64 text that a() later decodes by index.
            for (int d = 0, min = 1; d < min; d++) {
                switch(d) {
                    case 0 :
                        encryptedStrings[0] = ButtonStrings.unscramble("", (byte) 92, 67);
                        encryptedStrings[1] = StringTableB.unscramble("", (byte) 92, 67);
                        encryptedStrings[2] = ButtonStrings.reveal("", (byte) 92, 69);
                        encryptedStrings[3] = StringDecoder2.restore("", (byte) 92, 70);
                        encryptedStrings[4] = ErrorStrings.decode("", (byte) 92, 65);
                        encryptedStrings[5] = LookupStrings.unscramble("", (byte) 92, 67);
                        encryptedStrings[6] = ArrayTextDecoder.decode("", (byte) 92, 65);
                        encryptedStrings[7] = StringDecoder14.decode("", (byte) 92, 65);
                        encryptedStrings[8] = ButtonStrings.unscramble("", (byte) 92, 67);
                        encryptedStrings[9] = StringDecoderEta.decode("", (byte) 92, 65);
                        break;

                    case 1 :
                        encryptedStrings[0] = ErrorStrings.unscramble("", (byte) 92, 67);
                        encryptedStrings[1] = StringTableB.unmask("", (byte) 92, 68);
                        encryptedStrings[2] = ChatStringDecoder.unscramble("", (byte) 92, 67);
                        encryptedStrings[3] = ErrorMessageDecoder.unmask("", (byte) 92, 68);
                        encryptedStrings[4] = ChatStringDecoder.unmask("", (byte) 92, 68);
                        encryptedStrings[5] = StringDecoderB.reveal("", (byte) 92, 69);
                        encryptedStrings[6] = MessageDecoder.unscramble("", (byte) 92, 67);
                        encryptedStrings[7] = StringDecoder14.unmask("", (byte) 92, 68);
                        encryptedStrings[8] = StringDecoderC.reveal("", (byte) 92, 69);
                        encryptedStrings[9] = StringDecoder2.decrypt("", (byte) 92, 66);
                        break;

                    case 2 :
                        encryptedStrings[0] = ErrorMessageDecoder.reveal("", (byte) 92, 69);
                        break;

                    case 4 :
                        encryptedStrings[0] = StringDecryptor4.decode("", (byte) 92, 65);
                        break;

                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Found by name through the call site bootstrap, so the name must stay "a".
    private static String a(int d, long _s) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed is the caller's long XOR'd with two fixed masks. Two call sites that
        // pass equal longs therefore get the same key.
        long _seed = _s ^ 0x25L ^ 0x6cadebfe1a41ad66L;

        // A null entry means slot d has not yet been decrypted. After the first success, calls
        // return the cached plaintext without building a cipher.
        if (PluginAccess[d] == null) {
            Cipher _c;
            SecretKeyFactory _sk;

            try {
                _c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                _sk = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception with
                // a message from a helper; the cause is not attached.
                throw new RuntimeException(ErrorMessageDecoder.unscramble("", (byte) 66, 67));
            }

            byte[] _key = new byte[8];
            _key[0] = (byte) (_seed >>> 56);
            for (int i = 1; i < 8; i++) {
                _key[i] = (byte) ((_seed << (8 * i)) >>> 56);
            }

            _c.init(2, _sk.generateSecret(new DESKeySpec(_key)), new IvParameterSpec(new byte[8]));

            // Base64-decodes the table entry, decrypts it, and reads the bytes as UTF-8. An index
            // outside the table throws ArrayIndexOutOfBoundsException before any caching happens.
            PluginAccess[d] = new String(_c.doFinal(Base64.getDecoder().decode(encryptedStrings[d])), StandardCharsets.UTF_8);
        }

        return PluginAccess[d];
    }

    /**
     * messageKeyA serves as the done flag, and all eight fields are assigned in this one block on
     * the first call. Each pattern comes from a linkedTextN call and is formatted against this
     * instance's timestamp and locale.
     */
    private void ensureDecoded() {
        if (messageKeyA == null) {
            // lazy
            messageKeyA = formatDate(linkedText0(decryptCache, decryptMode ^ firstFontNameKey));
            messageKeyB = formatDate(linkedText1(errorMessageIndex, firstFontSize ^ commandMapKey));
            messageKeyD = formatDate(linkedText2(commandMapKeyLow, inputOffset ^ decryptedCacheSize));
            messageMaskA = formatDate(linkedText3(encryptedTableSize2 & aliasSeparatorIndex, aliasSeparatorKeyA));
            messageMaskB = formatDate(linkedText4(aliasSeparatorKeyB, aliasPrefixIndex));
            keyMixB = formatDate(linkedText5(aliasPrefixKeyA & aliasPrefixKeyB, codeSeedBits));
            messageOffsetA = formatDate(linkedText6(loopStart & asyncFlag, ctorParamCount));
            messageKeyF = formatDate(linkedText7(commandNameIndex, imageWidth));
        }
    }

    /**
     * Every getter goes through ensureDecoded, so the first getter call on an instance pays for
     * all eight pattern lookups and formats.
     */
    public String getKeyMixB() {
        ensureDecoded();
        return keyMixB;
    }

    public String getMessageKeyA() {
        ensureDecoded();
        return messageKeyA;
    }

    public String getMessageKeyB() {
        ensureDecoded();
        return messageKeyB;
    }

    public String getMessageKeyD() {
        ensureDecoded();
        return messageKeyD;
    }

    public String getMessageKeyF() {
        ensureDecoded();
        return messageKeyF;
    }

    public String getMessageMaskA() {
        ensureDecoded();
        return messageMaskA;
    }

    public String getMessageMaskB() {
        ensureDecoded();
        return messageMaskB;
    }

    public String getMessageOffsetA() {
        ensureDecoded();
        return messageOffsetA;
    }

    private String formatDate(String pattern) {
        // A new SimpleDateFormat is built per call, so no formatter instance is shared;
        // SimpleDateFormat is not thread-safe. An invalid pattern throws IllegalArgumentException,
        // and the locale decides month and day names.
        return new SimpleDateFormat(pattern, captchas).format(new Date(timestamp));
    }

    // Bootstrap for the linked call sites: binds them to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves the static method, adapts it with asType to the call site's requested type,
            // and wraps it in a MutableCallSite. On failure, the message carries the site name and
            // type, and the cause is kept.
            return new MutableCallSite(lookup.findStatic(LocalizedFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB.unmask("", (byte) 16, 68),
                            LocalizedFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ButtonStrings.restore("", (byte) 16, 70) + name
                    + ErrorStrings.unmask("", (byte) 16, 68) + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it. The RuntimeException return type
     * lets callers write throw rethrow(x) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the result of one linkage attempt, either a value or the LinkageError it produced, so
     * a failure is remembered and rethrown instead of retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 belongs to linkedText0, slot 1 to the bootstrap handle, and slots 2 to 10 to
         * linkedText1 to linkedText9; a new link needs a new slot and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored for an id. A thread that loses the race
         * reads back and uses the winner's entry, so every caller sees one outcome per slot.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            // Cached failures are rethrown as the same LinkageError object on every later call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals values[2]. Errors propagate unchanged; other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... values) {
            try {
                Object callSite = bootstrapMethod.invokeWithArguments(values);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(values[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. The result passes through MethodHandles.identity for the class in values[2],
         * which casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... values) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) values[2]).invoke(bootstrapMethod.invokeWithArguments(values));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. An existing LinkageError
         * cause is returned as is; otherwise the type is IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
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
            // The new error has no cause yet, so initCause succeeds. It records the underlying
            // cause, or the reflective exception itself when that has none.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the linkedTextN methods so
         * exceptions from the target keep their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Yields the pattern for messageKeyA. The first call links slot 0 through the bootstrap handle
     * and caches either the CallSite or the LinkageError.
     */
    private static String linkedText0(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the static types to match siteType exactly, (int, long) returning
            // String. Changing the cast or the argument types throws WrongMethodTypeException.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Looks up a static method of bootstrapType's shape once and caches it in slot 1. Reflective
     * failures are converted through failure, so every caller gets a LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage handleLink = CallSiteLinkage.cells.get(1);
        if (handleLink == null) {
            try {
                handleLink = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LocalizedFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                handleLink = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                handleLink = CallSiteLinkage.keep(1, null, e);
            }
        }

        return (MethodHandle) handleLink.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the shape that site() invokes with its three
     * values.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The only call-site type in use; site() rejects any CallSite whose target type differs from
     * it.
     */
    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern in slot 2; supplies the pattern for messageKeyB.
     */
    private static String linkedText1(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3; supplies the pattern for messageKeyD.
     */
    private static String linkedText2(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 4; supplies the pattern for messageMaskA.
     */
    private static String linkedText3(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 5; supplies the pattern for messageMaskB.
     */
    private static String linkedText4(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6; supplies the pattern for keyMixB.
     */
    private static String linkedText5(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(6, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 7; supplies the pattern for messageOffsetA.
     */
    private static String linkedText6(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(7, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 8; supplies the pattern for messageKeyF.
     */
    private static String linkedText7(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(8, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 9; returns the separator formatDuration puts between unit parts, so it may run many
     * times per call once linked.
     */
    private static String linkedText8(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(9, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 10, the last cell in the array; returns the suffix that formatDuration appends to the
     * fractional fallback value.
     */
    private static String linkedText9(int arg0, long arg1) {
        CallSiteLinkage cache = CallSiteLinkage.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cache = CallSiteLinkage.keep(10, null, e);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (final Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

}
