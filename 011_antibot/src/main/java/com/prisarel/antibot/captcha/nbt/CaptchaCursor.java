/*
 * Base class for tags read from a binary stream by a one-byte type id. readTag sends ids 1 to 12
 * to per-type readers, skipPayload moves the stream past a payload for the same ids, and writeType
 * writes the subclass's getId byte. The static initializer sets the fixed skip widths, allocates
 * both string tables and fills the encrypted table. An unknown id yields an InvalidTag whose text
 * comes from decryptDynamic, which links a MutableCallSite through bootstrap c to method a on
 * first use and keeps that link in CallSiteLinkage.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderJ;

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

public abstract class CaptchaCursor extends NbtTag {

    /**
     * Base64 ciphertexts written by initEncryptedStrings; method a decrypts the entry at the same
     * index it caches into decryptedStrings.
     */
    private static String[] encryptedStrings;

    /**
     * Set at the start of initEncryptedStrings and XORed with the same long constant that method a
     * applies to its key argument.
     */
    private static long cipherKey;

    /**
     * Each of the six size fields is the byte count skipPayload skips for one fixed-width id (1 to
     * 6); they are assigned in the static initializer.
     */
    private static int intSize;

    /**
     * Passed with siteIndex to method a, which XORs it into the eight DES key bytes.
     */
    private static long siteSeed;

    private static int longSize;

    /**
     * Length of decryptedStrings, so any index given to method a must be below it.
     */
    private static int decryptedCacheSize;

    private static int doubleSize;

    /**
     * Lazily filled cache; a null entry means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    private static int floatSize;

    private static int byteSize;

    private static int shortSize;

    /**
     * Integer.reverse(0) is 0, so the unknown-id message is read from slot 0 of both string
     * tables.
     */
    private static int siteIndex = Integer.reverse(0);

    private static int encryptedCount;

    // Skips the payload of a tag of the given type without building the tag.
    static void skipPayload(byte id, DataInputStream dataInputStream) {
        // An IOException from any skip is swallowed, so on a truncated stream the position stays
        // wherever the failing read stopped and the caller gets no signal.
        try {
            // Ids 1 to 6 have fixed widths; ids 7 to 12 are variable length and use their own
            // type's skipper; any other id, including 0, skips nothing.
            switch (id) {
                case 1: {
                    dataInputStream.skipBytes(byteSize);
                    break;

                } case 2: {
                    dataInputStream.skipBytes(shortSize);
                    break;

                } case 3: {
                    dataInputStream.skipBytes(intSize);
                    break;

                } case 4: {
                    dataInputStream.skipBytes(longSize);
                    break;

                } case 5: {
                    dataInputStream.skipBytes(floatSize);
                    break;

                } case 6: {
                    dataInputStream.skipBytes(doubleSize);
                    break;

                } case 7: {
                    ConnectionGate.skipPayload(dataInputStream);
                    break;

                } case 8: {
                    TagReader.read(dataInputStream);
                    break;

                } case 9: {
                    ListTagResolver.skipList(dataInputStream);
                    break;

                } case 10: {
                    CaptchaSource.skipEntries(dataInputStream);
                    break;

                } case 11: {
                    CaptchaData.skipEntries(dataInputStream);
                    break;

                } case 12: {
                    LongArrayTag.skipPayload(dataInputStream);
                }
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Uses the same id table as skipPayload but builds and returns the tag, so the two switches
     * must be kept in step when an id is added.
     */
    public static CaptchaCursor readTag(byte id, DataInputStream dis) {
        switch (id) {
            case 1: {
                return ByteTag.read(dis);
            } case 2: {
                return CaptchaType.read(dis);
            } case 3: {
                return IntTag.read(dis);
            } case 4: {
                return CaptchaConstants.read(dis);
            } case 5: {
                return CaptchaScore.read(dis);
            } case 6: {
                return CaptchaDouble.read(dis);
            } case 7: {
                return ConnectionGate.read(dis);
            } case 8: {
                return TagReader.readCaptcha(dis);
            } case 9: {
                return ListTagResolver.readList(dis);
            } case 10: {
                return CaptchaSource.readGroup(dis);
            } case 11: {
                return CaptchaData.read(dis);
            } case 12: {
                return LongArrayTag.readTag(dis);
            } default: {
                // The decrypted text is concatenated with the id, so for id 13 the message ends in
                // "13"; a decryption or linkage failure is thrown from here instead.
                return new InvalidTag(decryptDynamic(siteIndex, siteSeed) + id);
            }
        }
    }

    /**
     * super.clone resolves to NbtTag's clone, not this class's override, so copy and clone do not
     * call each other in a loop; the copy is a field-by-field shallow one.
     */
    public CaptchaCursor copy() throws CloneNotSupportedException {
        return (CaptchaCursor) super.clone();
    }

    // Decrypts and caches the string at the given index; looked up by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs must be undone by the caller's key choice: the result is the long whose eight
        // bytes form the DES key.
        key = key ^ 0x45 ^ 0xAEC619290D9E0ECCL;
        // Only the first call for an index decrypts; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                        (byte) (30 + 38), (byte) (50 + 19), 83,
                        (byte) (36 + 11), (byte) (7 + 60), (byte) (28 + 38),
                        (byte) (58 + 9), (byte) (4 + 43), (byte) (37 + 43),
                        (byte) (55 + 20), (byte) (61 + 6), 83,
                        (byte) (18 + 35), (byte) (71 + 9), (byte) (66 + 31),
                        (byte) (63 + 37), (byte) (90 + 10), (byte) (4 + 101),
                        (byte) (15 + 95), (byte) (17 + 86)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (70 + 13)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decode("\u04a8\u04b5\u04b4\u0477\u04b7\u04b3\u04ae\u04b7\u04c2\u04b1\u047e\u04b1\u04bf\u04c6\u04bc\u04b6\u04c4\u04ca\u0486\u04bb\u04ba\u04ca\u04cf\u04bf\u04c5\u04bf\u048e\u04ce\u04c3\u04d6\u0492\u0818\u07f8\u0818\u0829\u081e\u080c\u0832\u080b", (byte) 48, 68));
            }
            // Bytes are taken big-endian: byte 0 is the top eight bits, and shifting left by i*8
            // then unsigned right by 56 isolates byte i, so 0x0102030405060708 gives bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> (7 * 8));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> (7 * 8));
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8 before it is cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the decrypting call site; looked up by the name "c".
    private static Object c(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // Wraps a static method of this class, adapted to invokedType with asType, in a
            // MutableCallSite, so decryptDynamic's (int, long) call reaches method a.
            return new MutableCallSite(caller.findStatic(CaptchaCursor.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderJ.decode("\u041c\u043e\u0440\u0420\u0444\u0463\u045b\u0471\u045d\u042c\u046a\u0460\u046e\u0468\u0431\u0456\u0478\u0477\u046f\u0475\u046f\u0444", (byte) 21, 68),
                            CaptchaCursor.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type
            // appended to help locate it.
            throw new RuntimeException(StringDecoderJ.decode("\u0457\u0464\u0463\u0426\u0466\u0462\u045d\u0466\u0471\u0460\u042d\u0460\u046e\u0475\u046b\u0465\u0473\u0479\u0435\u046a\u0469\u0479\u047e\u046e\u0474\u046e\u043d\u047d\u0472\u0485\u0441\u07c7\u07a7\u07c7\u07d8\u07cd\u07bb\u07e1\u07ba\u0455", (byte) 21, 68)
                    + invokedName + StringDecoderB3.decode("\u050b", (byte) 21, 70) + invokedType.toString(), e);
        }
    }

    /**
     * The id that writeType emits and that readTag's switch dispatches on.
     */
    public abstract int getId();

    public void writeType(DataOutputStream dos) throws IOException {
        dos.writeByte(getId());
    }

    /**
     * Runs once from the static initializer, after encryptedStrings has been allocated.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKey = -6330428228432878831L;
            long key = cipherKey ^ 0xAEC619290D9E0ECCL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
                    68, (byte) (7 + 62), (byte) (35 + 48),
                    (byte) (34 + 13), (byte) (25 + 42), (byte) (24 + 42),
                    (byte) (50 + 17), (byte) (35 + 12), (byte) (79 + 1),
                    (byte) (18 + 57), (byte) (15 + 52), (byte) (61 + 22),
                    (byte) (6 + 47), (byte) (49 + 31), 97,
                    (byte) (38 + 62), (byte) (98 + 2), (byte) (11 + 94),
                    (byte) (55 + 55), (byte) (37 + 66)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (39 + 44)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> (7 * 8));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> (7 * 8));
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1 the loop runs only for i = 0, so only case 0 assigns
            // encryptedStrings[0].
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderF2.decode("\u0157\u012e\u0159\u0147\u0142\u0135\u015c\u014c\u0128\u0147\u0153\u013d\u0137\u0143\u011c\u0158\u0140\u0139\u015f\u0157\u0153\u0160\u0155\u015e\u013a\u0160\u012d\u016e\u012e\u0168\u013f\u0143", (byte) 47, 66);
                    }
                    break;

                    case 2: {
                        encryptedStrings[0] = StringDecoderC2.decode("\u054e\u0560\u0523\u055e\u0546\u0535\u0568\u0568\u054b\u0524\u0542\u0533", (byte) 47, 69);
                    }
                    break;

                    case 1: {
                        encryptedStrings[0] = StringCipherD.decode("\u04bc\u0493\u04be\u04ac\u04a7\u049a\u04c1\u04b1\u048d\u04ac\u04b8\u04a2\u049c\u04a8\u0481\u04bd\u04a5\u049e\u04c4\u04bc\u04b8\u04c6\u048e\u048e\u04b2\u048d\u04a6\u0490\u04aa\u04a9\u04b3\u04b2", (byte) 47, 68);
                    }
                    break;

                    case 4: {
                        encryptedStrings[0] = StringDecoderB4.decode("\u0516\u055b\u0530\u0544\u0556\u0523\u0543\u0566\u0525\u0524\u0527\u0560\u0547\u053a\u052a\u055b\u0549\u0563\u0543\u0543\u0564\u0551\u053e\u053f", (byte) 47, 69);
                    }
                    break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Lets checked crypto exceptions leave undeclared; thrown during class initialization,
            // a non-Error becomes an ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Delegates to copy, so a subclass that overrides copy changes clone as well.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    static {
        siteSeed = Long.reverse(3081838866969371669L);

        byteSize = 32 >>> 37 | 32 << -37;

        shortSize = 134217728 >>> 90 | 134217728 << -90;

        intSize = Integer.reverse(536870912);

        longSize = 1073741824 >>> 219 | 1073741824 << -219;

        floatSize = 8 >>> 129 | 8 << -129;

        doubleSize = 16777216 >>> 245 | 16777216 << -245;

        decryptedCacheSize = Integer.reverse(Integer.MIN_VALUE);

        encryptedCount = (128 >>> 39 | 128 << -39) & ~0;

        // Both arrays must exist before initEncryptedStrings runs, since it writes into
        // encryptedStrings and method a reads both.
        decryptedStrings = new String[decryptedCacheSize];

        encryptedStrings = new String[encryptedCount];

        initEncryptedStrings();
    }

    /**
     * The unchecked cast to T lets any Throwable be thrown without a throws clause; it never
     * returns, and the return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 holds the linked call site; the first caller builds it from bootstrapHandle (slot 1)
     * and bootstrap c, and a LinkageError is stored so later calls rethrow that same error instead
     * of retrying.
     */
    private static String decryptDynamic(int id, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) to String to match decryptType
            // exactly, which the cast and argument types here ensure.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaCursor.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.forwardFailure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * One cell per slot holding either a linked value or the LinkageError met while linking.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first writer's cell, so racing threads all end up using the
            // same stored result.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error on every call when linking failed, otherwise returns the value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals arguments[2]; Errors pass through and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) value;
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, and passes its
         * result through identity on the class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a LinkageError cause is returned
         * as is, NoSuchMethodException becomes NoSuchMethodError, and an unmatched type becomes
         * IncompatibleClassChangeError, with the cause or the exception attached.
         */
        static LinkageError forwardFailure(ReflectiveOperationException e) {
            Throwable cause = e.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError) cause;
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
            Throwable target = e.getCause();
            if (target == null) {
                target = e;
            }
            error.initCause(target);
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so decryptDynamic passes the target's
         * exceptions on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
