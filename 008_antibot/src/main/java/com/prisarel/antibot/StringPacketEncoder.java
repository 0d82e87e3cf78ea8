/*
 * Writes the string field into a Netty buffer, then the fixed byte suffix, and swaps the string
 * for a second stored value when the flags carry REPLACEMENT and the text equals a first stored
 * value. Both stored values start as Base64 entries that the static initializer places in strings;
 * method a DES-decrypts them on first use into decodedCache. encode reaches a through decryptFirst
 * and decryptSecond, which link a MutableCallSite by calling bootstrap through a method handle and
 * keep it, or the linkage error, in a Linkage slot so each slot links only once.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class StringPacketEncoder implements PacketEncoder {

    /**
     * The string encode writes, unless the replacement branch swaps it.
     */
    final String text;
    /**
     * Appended right after the string with no length prefix from this class; the array reference
     * is kept, so later changes to it show in encode output.
     */
    final byte[] suffix;

    /**
     * Base64 cipher texts, read by a at the same index it uses for decodedCache.
     */
    static String[] strings;
    /**
     * Decoded strings filled lazily by a; a null slot means that index has not been decoded yet.
     */
    static String[] decodedCache;
    static int stringCount;
    static int encodedCount;
    /**
     * Set by initStrings, which XORs it with a constant to get its key bytes.
     */
    static long stringKey;
    /**
     * Index passed to decryptFirst for the value compared with text.
     */
    static int codeIndex = (0 >>> 86 | 0 << -86) & ~0;
    /**
     * Used as the index argument to decryptSecond for the replacement value.
     */
    static int cipherMode;
    /**
     * XORed with firstKeyMask in encode to form the key argument for decryptFirst; the second pair
     * does the same for decryptSecond.
     */
    static long firstKeyPart;
    static long firstKeyMask;
    static long secondKeyPart;
    static long secondKeyMask;

    static {
        // The literals pass through Long.reverse, so the fields hold their bit-reversed values.
        firstKeyPart = Long.reverse(5350211690878977572L);
        firstKeyMask = Long.reverse(-5044031582654955520L);
        // Each int here has the form x >>> n | x << -n, a rotation; Java keeps only the low five
        // bits of an int shift count, so 33 acts as 1 and -33 as 31, and 2 rotated right by one
        // gives 1.
        cipherMode = 2 >>> 33 | 2 << -33;
        secondKeyPart = Long.reverse(5350211690878977572L);
        secondKeyMask = Long.reverse(-5044031582654955520L);
        // 238 masks to 14 and -238 to 18, so 32768 (2^15) becomes 2; encodedCount works out to 2
        // the same way, giving both arrays two slots.
        stringCount = 32768 >>> 238 | 32768 << -238;
        encodedCount = (Integer.MIN_VALUE >>> 94 | Integer.MIN_VALUE << ~94 + 1) & ~0;
        // Both arrays must exist before initStrings, which writes into strings.
        decodedCache = new String[stringCount];
        strings = new String[encodedCount];

        // Runs last in the block, after the keys, indexes and arrays are set.
        initStrings();
    }

    /**
     * Stores both references as given, without copying.
     */
    public StringPacketEncoder(String text, byte[] suffix) {
        this.text = text;
        this.suffix = suffix;
    }

    /**
     * Sets stringKey, builds a DES decrypting cipher from it with an all-zero IV, and fills
     * strings from the decoder classes; any failure, checked or not, leaves through rethrow
     * unchanged.
     */
    static void initStrings() {
        try {
            stringKey = 2622185518085176402L;
            long decryptionKeyA = stringKey ^ 0x180c98f84290003cL;
            Cipher decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decryptionKey = new byte[8];
            // Splits the long into eight big-endian bytes: shifting left by i*8 and then unsigned
            // right by 56 isolates byte i, so byte 0 is the top eight bits and byte 7 the lowest.
            decryptionKey[0] = (byte)(decryptionKeyA >>> 56);
            for (int i = 1; i < 8; ++i) {
                decryptionKey[i] = (byte)(decryptionKeyA << i * 8 >>> 56);
            }
            // DESKeySpec takes the first eight bytes of the array as the key.
            DESKeySpec desKeySpec = new DESKeySpec(decryptionKey);
            decoder.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(desKeySpec),
                    new IvParameterSpec(new byte[8]));
            // On each pass the switch picks which decoder classes supply the Base64 entries.
            for (int idx = 0, len = 1; idx < len; ++idx) {
                switch (idx) {
                    case 0:
                        // Fills slots 0 and 1, the two that encodedCount allocated.
                        strings[0] = InitD.decodeEntry("", (byte) 8, 68);
                        strings[1] = InitC.decodeEntry("", (byte) 8, 67);
                        break;
                    case 1:
                        strings[0] = StringDecoderDelta.decodeEntry("", (byte) 8, 65);
                        strings[1] = StringDecoderTwo.decodeEntry("", (byte) 8, 67);
                        break;
                    case 2:
                        strings[0] = StringDecoderOne.decodeEntry("", (byte) 8, 69);
                        break;
                    case 4:
                        strings[0] = StringDecoderB5.decodeEntry("", (byte) 8, 69);
                        break;
                    case 3:
                    default:
                        break;
                }
            }
            return;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Links call sites to the static method named "a" below.
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target type comes from a decoded descriptor, with class names resolved through
            // this class's loader.
            MethodType targetType = MethodType.fromMethodDescriptorString(
                    InitA.decodeDescriptor("", (byte) 45, 66),
                    StringPacketEncoder.class.getClassLoader());
            MethodHandle target = lookup.findStatic(
                    StringPacketEncoder.class,
                    new String(new byte[]{(byte)97}, StandardCharsets.UTF_8),
                    targetType);
            // asType adapts the handle to the type the call site asks for, and a MutableCallSite
            // lets its target be replaced later.
            return new MutableCallSite(target.asType(type));
        }
        catch (Exception e) {
            // Any lookup failure is wrapped with the requested name and type in its message.
            throw new RuntimeException(
                    InitA.decodeMessage("", (byte) 45, 69)
                            + name
                            + StringDecoderOne.decodeMessage("", (byte) 45, 67)
                            + type.toString(),
                    e);
        }
    }

    @Override
    public void encode(ByteBuf byteBuf, PacketFlags flags) {
        // The flag test comes first, so decryptFirst is called, and its call site linked, only
        // when REPLACEMENT is set; equals runs on the decoded value, so a null text simply fails
        // to match.
        String resolvedText = flags.has(PacketFlags.REPLACEMENT)
                && decryptFirst(codeIndex, firstKeyPart ^ firstKeyMask).equals(text)
                ? decryptSecond(cipherMode, secondKeyPart ^ secondKeyMask)
                : text;
        ByteBufCodec.writeString(byteBuf, resolvedText);
        byteBuf.writeBytes(suffix);
    }

    // Decodes and caches the string at the given index; found by name from bootstrap.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    InvalidKeySpecException,
                    BadPaddingException,
                    IllegalBlockSizeException {
        // The key argument is XORed with two constants to give the 64 bits split into DES key
        // bytes below.
        long derivedKey = key ^ 0x5DL ^ 0x180c98f84290003cL;
        // Only the first call for an index decrypts; later calls return the cached string whatever
        // key they pass, and with no locking two threads may both decrypt the same index.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory =
                        SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to get the cipher or key factory becomes a RuntimeException with a
                // decoded message.
                throw new RuntimeException(StringDecoderGamma.decodeMessage("", (byte) 75, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(keySpec),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and reads the result as UTF-8.
            decodedCache[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked exceptions pass without being
     * declared; the return type lets callers write throw rethrow(...) and end the method.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links slot 0 on first use: bootstrapHandle supplies the bootstrap handle, Linkage.site calls
     * it with a lookup, a name and the (int, long)String type, and keep stores the call site; a
     * LinkageError is stored as well, so later calls rethrow it from get instead of relinking.
     */
    private static String decryptFirst(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            // invokeExact needs the exact (int, long)String type, which site already checked
            // against decryptType, and the String cast is part of that type.
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            // Every Throwable, including a stored LinkageError, is rethrown unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches in slot 1 the handle that both decrypt methods pass to site as the bootstrap; a
     * ReflectiveOperationException is turned into a LinkageError by failure before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(
                                        StringPacketEncoder.class,
                                        "",
                                        bootstrapType()),
                        null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error if the lookup failed.
        MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }

    /**
     * (Lookup, String, MethodType)Object, the same shape as bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type =
                MethodType.methodType(Object.class, parameters);
        return type;
    }

    /**
     * (int, long)String, matching a and both invokeExact calls.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        MethodType type =
                MethodType.methodType(String.class, parameters);
        return type;
    }

    /**
     * Same scheme as decryptFirst but in slot 2, so the two call sites link and fail
     * independently.
     */
    private static String decryptSecond(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        2,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches a linked call site or method handle, or the error from linking it, per slot.
    private static final class Linkage {

        /**
         * Slots 0 and 2 hold the call sites for the two decrypt methods; slot 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * Callers in this class set exactly one of value and error.
         */
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(3);
        }

        Linkage(Object methodHandle, LinkageError linkageError) {
            this.value = methodHandle;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object methodHandle, LinkageError linkageError) {
            Linkage linkage2 = new Linkage(methodHandle, linkageError);
            // compareAndSet keeps whichever entry was stored first when threads race, and reading
            // the slot back returns that winner, so all callers share one linkage.
            cells.compareAndSet(n, null, linkage2);
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle with the arguments, then requires a CallSite whose target
         * type equals the third argument; Errors pass through and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)object;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and Lookup first, then passes its result
         * through an identity handle for the class given as the third argument, which casts it to
         * that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a LinkageError cause as it is; otherwise maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching Error, defaults to
         * IncompatibleClassChangeError, and chains the cause or, without one, the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() != null ? reflectiveOperationException.getCause() : reflectiveOperationException);
            return linkageError;
        }

        /**
         * Same unchecked rethrow as the outer rethrow method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
