/*
 * Turns alternating name and value arguments into a URL-encoded form body as UTF-8 bytes, and
 * gzip-compresses byte arrays in memory. Every separator, charset name, placeholder and error or
 * log text these two methods need comes from decodeString0 to decodeString9 at run time. Each
 * decode method links a call site the first time it runs, through bootstrapHandle and bootstrap,
 * and stores the result or the linkage error in its own CallSiteCache slot. The static initializer
 * sets the numeric key fields, sizes the two string tables and fills the ciphertext table, and it
 * must finish before any decode call; method a then decrypts and caches table entries by index.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringPayloadCodec {

    private static int drawY;
    private static int inputOffset;
    private static int aliasSeparatorKeyB;
    private static int clearHeight;
    private static int decryptMode;
    private static long aliasSeparatorKeyA;
    private static int asyncFlag;
    private static long cipherSeed;
    private static int allOnesMask;
    /**
     * Used only as the divisor in formEncode's argument-count check; x >>> n | x << -n patterns
     * here and in the static block are right rotations, with int shift distances taken mod 32.
     */
    private static int decryptCache = Integer.reverse(536870912) >> 1 | Integer.reverse(536870912) << -1;
    private static int imageWidth;
    private static int readyWhenPending;
    private static long loopStart;
    private static int aliasSeparatorIndex;
    private static long ctorParamCount;
    private static long commandMapKeyLow;
    private static int keyE;
    private static long ctorArgCount;
    private static long encryptedTableSize2;
    /**
     * Plaintext cache filled by a: a null slot means that index has not been decrypted yet, and a
     * non-null slot is returned as is.
     */
    private static String[] captchas;
    private static long clearY;
    private static long commandNameIndex;
    private static int firstFontSize;
    private static int imageType;
    private static long firstFontNameKey;
    /**
     * Base64 ciphertext table that a decrypts; it and captchas are sized from the same expression,
     * so an index valid in one is valid in the other.
     */
    private static String[] encryptedStrings;
    private static int aliasPrefixKeyB;
    private static long drawX;
    private static long aliasPrefixKeyA;
    private static int clearX;
    private static int commandMapKey;
    private static int clearWidth;
    private static long keyO;
    private static int codeSeedBits;
    private static int decryptedCacheSize;


    /**
     * Builds a MutableCallSite over a static method of this class, whose name and descriptor are
     * built at run time; asType adapts that handle to the requested type, so CallSiteCache.site's
     * type check passes and invokeExact with (int, long) returning String matches. Any failure,
     * lookup or adaptation, becomes a RuntimeException whose message carries the requested name
     * and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(StringPayloadCodec.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(CipherMessages.unmask("", (byte) 0, 67)
                                    , StringPayloadCodec.class.getClassLoader())
                    ).asType(methodType)
            );
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextTable.unscramble("", (byte) 0, 69) +
                    name + (EncodedTextM.unscramble("", (byte) 0, 69) + methodType.toString()), e);
        }
    }
    public static byte[] formEncode(Object ... parameters) {
        // Arguments must come in groups of decryptCache; a count that is not a multiple is
        // rejected before any output is built.
        if (parameters.length % decryptCache != 0) {
            throw new IllegalArgumentException(decodeString0(decryptMode & allOnesMask,
                    firstFontNameKey));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = keyE; i < parameters.length; ) {
            // The separator goes before each pair once earlier output exists, so the body neither
            // starts nor ends with one. For ("a", "1", "b", "2") the output is name a, joiner, 1,
            // separator, name b, joiner, 2.
            if (sb.length() > 0) {
                sb.append(decodeString1(commandMapKey & firstFontSize,
                        commandMapKeyLow));
            }
            // The post-increment moves i from the name to its value; the second step past the
            // value is at the end of the loop.
            Object name = parameters[i++];
            // A null name cannot be encoded and is rejected, while a null value is replaced by a
            // decoded placeholder text below.
            if (name == null) {
                throw new IllegalArgumentException(decodeString2(inputOffset & decryptedCacheSize,
                        encryptedTableSize2));
            }
            Object value = parameters[i];
            try {
                // Names and values are each passed through URLEncoder with a charset name decoded
                // at run time, so reserved characters in either cannot break the pair structure.
                sb.append(URLEncoder.encode(name.toString(),
                                        decodeString6(aliasSeparatorIndex,
                                                aliasSeparatorKeyA)
                                )
                        )
                        .append(decodeString5(aliasSeparatorKeyB,
                                keyO ^ aliasPrefixKeyA
                                )
                        )
                        .append(URLEncoder.encode(value == null ? decodeString3(
                                aliasPrefixKeyB & codeSeedBits,
                                loopStart
                        ) : value.toString(),
                                decodeString4(asyncFlag,
                                        ctorParamCount ^ commandNameIndex
                                )
                        )
                        );
            } catch (UnsupportedEncodingException e) {
                // URLEncoder throws this checked exception when the decoded charset name is not
                // supported; it is rethrown unchecked so callers need no throws clause.
                throw new RuntimeException(e);
            }
            i++;
        }
        // The builder holds only URL-encoded text, so turning it into UTF-8 bytes adds no further
        // escaping.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] gzip(LogContext logContext, byte[] bytes) {
        // Logs through the caller's context before compressing, so the entry appears even if
        // compression then fails.
        logContext.log(decodeString7(imageWidth, ctorArgCount),
                decodeString8(imageType & clearX, clearY));
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Writes the whole input in one call into an in-memory buffer; an empty array still
            // yields a valid gzip stream holding only header and trailer.
            try (GZIPOutputStream gos = new GZIPOutputStream(baos)) {
                gos.write(bytes);
            }
            // read only after the gzip stream is closed, so the trailer is written
            return baos.toByteArray();
        } catch (IOException e) {
            // ByteArrayOutputStream itself does not fail on write, so an IOException here comes
            // from the gzip stream; it is wrapped with a decoded message and the original as
            // cause.
            throw new RuntimeException(decodeString9(clearWidth & clearHeight,
                    drawX), e);
        }
    }

    static {
        // Assignment order matters: drawY and readyWhenPending must be set before the arrays are
        // created below, and both arrays must exist before initEncryptedStrings writes into
        // encryptedStrings.
        decryptMode = Integer.reverse(0);
        allOnesMask = Integer.reverse(-1);
        firstFontNameKey = Long.reverse(-7470790542935319985L);
        keyE = Integer.reverse(0);
        commandMapKey = (1 >>> 160 | 1 << ~160 + 1) & ~0;
        firstFontSize = Integer.reverse(-1);
        commandMapKeyLow = Long.reverse(-7470790542935319985L);
        inputOffset = Integer.reverse(1073741824);
        decryptedCacheSize = Integer.reverse(-1);
        encryptedTableSize2 = Long.reverse(-7470790542935319985L);
        aliasSeparatorIndex = 12 >>> 98 | 12 << ~98 + 1;
        aliasSeparatorKeyA = Long.reverse(-7470790542935319985L);
        aliasSeparatorKeyB = Integer.reverse(536870912);
        keyO = Long.reverse(4779000443512429135L);
        aliasPrefixKeyA = Long.reverse(-2738188573441261568L);
        aliasPrefixKeyB = Integer.reverse(-1610612736);
        codeSeedBits = Integer.reverse(-1);
        loopStart = Long.reverse(-7470790542935319985L);
        asyncFlag = Integer.reverse(1610612736);
        ctorParamCount = Long.reverse(4779000443512429135L);
        commandNameIndex = Long.reverse(-2738188573441261568L);
        imageWidth = 7340032 >>> 52 | 7340032 << ~52 + 1;
        ctorArgCount = Long.reverse(-7470790542935319985L);
        imageType = Integer.reverse(268435456);
        clearX = Integer.reverse(-1);
        clearY = Long.reverse(-7470790542935319985L);
        clearWidth = (147456 >>> 46 | 147456 << ~46 + 1) & ~0;
        clearHeight = -1 >>> 18 | -1 << ~18 + 1;
        drawX = Long.reverse(-7470790542935319985L);
        drawY = Integer.reverse(1342177280);
        readyWhenPending = Integer.reverse(1342177280);
        // Both tables get the same length, since drawY and readyWhenPending come from identical
        // expressions.
        captchas = new String[drawY];
        encryptedStrings = new String[readyWhenPending];
        // Runs last in static initialization; an exception thrown here makes the class fail to
        // initialize, which the JVM reports as ExceptionInInitializerError for anything that is
        // not an Error.
        initEncryptedStrings();
    }

    /**
     * Fills the ciphertext table from helper calls and prepares a decryption cipher keyed from a
     * fixed seed mixed with a 64-bit mask, the same mask that a applies to its key argument.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = -983896800444921278L;
            long sa = cipherSeed ^ 0xfa845e38b788060fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyArray = new byte[8];
            // Splits the 64-bit value into eight key bytes, most significant first: byte 0 is the
            // top 8 bits, and byte j shifts left by j*8 then keeps the top 8 bits, so byte 1 holds
            // bits 55 to 48.
            keyArray[0] = (byte) (sa >>> 56);
            for (int j = 1; j < 8; j++) {
                keyArray[j] = (byte) (sa << j * 8 >>> 56);
            }
            // A zero IV of eight bytes matches the IV a uses, so both set up the cipher the same
            // way.
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyArray)),
                    new IvParameterSpec(new byte[8]));
            int lookupCount = 1;
            for (int i = 0; i < lookupCount; i++) {
                switch (i) {
                    case 0:
                        // These writes go to slots 0 through 9, so the table must hold at least
                        // ten entries or this throws ArrayIndexOutOfBoundsException.
                        encryptedStrings[0] = EncodedTextA.reveal("", (byte) 12, 70);
                        encryptedStrings[1] = DetailText.reveal("", (byte) 12, 70);
                        encryptedStrings[2] = CipherStrings.unmask("", (byte) 12, 67);
                        encryptedStrings[3] = EncodedTextD.decrypt("", (byte) 12, 66);
                        encryptedStrings[4] = EncodedTextE.reveal("", (byte) 12, 70);
                        encryptedStrings[5] = EncodedTextF.unmask("", (byte) 12, 67);
                        encryptedStrings[6] = AlertText.unwrap("", (byte) 12, 68);
                        encryptedStrings[7] = EncodedTextH.decode("", (byte) 12, 65);
                        encryptedStrings[8] = EncodedTextI.unscramble("", (byte) 12, 69);
                        encryptedStrings[9] = EncodedTextJ.decode("", (byte) 12, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = CaptionText.unmask("", (byte) 12, 67);
                        encryptedStrings[1] = AlertText.reveal("", (byte) 12, 70);
                        encryptedStrings[2] = EncodedTextJ.unmask("", (byte) 12, 67);
                        encryptedStrings[3] = EncodedTextJ.unscramble("", (byte) 12, 69);
                        encryptedStrings[4] = EncodedTextL.unwrap("", (byte) 12, 68);
                        encryptedStrings[5] = EncodedTextI.unscramble("", (byte) 12, 69);
                        encryptedStrings[6] = EncodedTextM.unmask("", (byte) 12, 67);
                        encryptedStrings[7] = EncodedTextN.unscramble("", (byte) 12, 69);
                        encryptedStrings[8] = EncodedTextO.decrypt("", (byte) 12, 66);
                        encryptedStrings[9] = EncodedTextP.decrypt("", (byte) 12, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTextJ.unscramble("", (byte) 12, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ButtonText.unwrap("", (byte) 12, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Sends any Throwable on unwrapped, checked ones included, so the real cause surfaces
            // from the static initializer.
            throw rethrow(thrown);
        }
    }

    // Resolved by name from the bootstrap method; decrypts and caches the entry at index i.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Unmasks the caller's key with a small constant and the same 64-bit mask as
        // initEncryptedStrings; callers therefore pass the key in masked form.
        key = (0x5b ^ key) ^ 0xfa845e38b788060fL;
        // Only the first call for an index pays for decryption; later calls return the cached
        // plaintext whatever key they pass.
        if (captchas[i] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to get the cipher or key factory is reported as an unchecked exception
                // with a decoded message, without the original cause.
                throw new RuntimeException(CipherStrings.unmask("", (byte) 105, 67));
            }
            byte[] keyArray = new byte[8];
            keyArray[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyArray[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyArray)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8; a wrong
            // key usually shows up as BadPaddingException from doFinal.
            captchas[i] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return captchas[i];
    }

    /**
     * Generic cast trick: T is inferred as an unchecked type at the call site, so checked
     * throwables pass without being declared or wrapped. The RuntimeException return type lets
     * callers write throw rethrow(x) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0 and supplies the error message for a bad argument count in formEncode. The first
     * call links through bootstrapHandle; a LinkageError is stored, so later calls rethrow the
     * same error instead of relinking.
     */
    private static String decodeString0(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's type to be exactly (int, long) returning String, which
            // the String cast and the int and long arguments give; a mismatch would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method used by every decode method; a reflective
     * failure is turned into a LinkageError by failure and stored, so it is rethrown on each later
     * call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cachedCallSite = CallSiteCache.cells.get(1);
        if (cachedCallSite == null) {
            try {
                cachedCallSite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringPayloadCodec.class, "", bootstrapType())
                        , null);
            } catch (ReflectiveOperationException e) {
                cachedCallSite = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                cachedCallSite = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) cachedCallSite.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's parameters (lookup, name, type) and its Object return, or
        // findStatic fails.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        // The shape every decode call site must have: the int and long pair in, a String out.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Holds one lazily computed value or the LinkageError raised while computing it. Slot 1 of
     * cells holds the bootstrap handle, and slots 0 and 2 to 10 belong to decodeString0 to
     * decodeString9 in order.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(11);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // Only the first entry stored in a slot wins; if another thread filled it first, this
            // new entry is dropped and the stored one returned, so all callers share one result.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every access, so a failed link stays failed.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in arguments[2]. Errors pass
         * through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // An existing LinkageError cause is returned as is. Otherwise the error type starts as
            // IncompatibleClassChangeError and is replaced by a closer match; for example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            } else {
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

                error.initCause(exception.getCause() != null ? exception.getCause() : exception);
                return error;
            }
        }

        /**
         * Same unchecked-throw trick as rethrow, so invokeExact's Throwable leaves the decode
         * methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Slot 2; gives formEncode the separator placed between pairs.
     */
    private static String decodeString1(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 3; gives the message used when a name is null.
     */
    private static String decodeString2(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 4; gives the text encoded in place of a null value.
     */
    private static String decodeString3(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 5; gives the charset name passed to URLEncoder for values.
     */
    private static String decodeString4(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 6; gives the text appended between each encoded name and its value.
     */
    private static String decodeString5(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 7; gives the charset name passed to URLEncoder for names.
     */
    private static String decodeString6(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 8; gives the first argument of gzip's log call.
     */
    private static String decodeString7(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 9; gives the second argument of gzip's log call.
     */
    private static String decodeString8(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 10, the last of the eleven cells; gives the message attached when gzip compression
     * fails.
     */
    private static String decodeString9(int x, long y) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x, y);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

}
