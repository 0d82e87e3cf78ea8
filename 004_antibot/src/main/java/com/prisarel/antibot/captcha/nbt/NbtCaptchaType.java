/*
 * Models a captcha packet that carries one byte-sized type id, reads and writes it as a single
 * byte, and derives its flags, priority, serial and hash from that id. Its title, description,
 * label and read-error prefix are Base64 DES ciphertexts held in encodedStrings, which the static
 * initializer fills. Each text accessor goes through its own lazily linked MutableCallSite, whose
 * bootstrap targets the caching decryptor a. Link results live in the slots of
 * CallSiteLinkage.cells, so each call site is built once, and a linkage failure is stored and
 * rethrown on later calls.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.StringDecoderQ;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringTableA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.StringDecoderI2;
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

public class NbtCaptchaType extends AbstractPacket {

    /**
     * Table index for the read-error prefix: Integer.reverse(0) is 0.
     */
    private static int stringSeedA = Integer.reverse(0);
    /**
     * XORed with keyMaskB to form the decryptor mask; the label, description and title pairs
     * reverse the same two constants, so every text call passes the same mask.
     */
    private static long keyMaskA = Long.reverse(-5840493156161762079L);
    private static long keyMaskB = Long.reverse(6052837899185946624L);

    /**
     * Shift distances are taken mod 32, so 207 becomes 15 and -207 becomes 17: 32768 >>> 15 is 1
     * and 32768 << 17 overflows to 0, giving label index 1.
     */
    private static int labelOffset = 32768 >>> 207 | 32768 << ~207 + 1;
    private static long labelKeyA = Long.reverse(-5840493156161762079L);
    private static long labelKeyB = Long.reverse(6052837899185946624L);
    /**
     * Reversing 1 << 30 moves the bit to position 1, giving description index 2.
     */
    private static int descriptionOffset = Integer.reverse(1073741824);
    private static long descriptionKeyA = Long.reverse(-5840493156161762079L);
    private static long descriptionKeyB = Long.reverse(6052837899185946624L);
    /**
     * 212 mod 32 is 20, so 3145728 >>> 20 is 3, while the left shift by 12 pushes both bits out:
     * title index 3.
     */
    private static int titleOffset = 3145728 >>> 212 | 3145728 << -212;
    private static long titleKeyA = Long.reverse(-5840493156161762079L);
    private static long titleKeyB = Long.reverse(6052837899185946624L);
    /**
     * reverse(MIN_VALUE) is 1, the value getType returns.
     */
    private static int order = Integer.reverse(Integer.MIN_VALUE);
    /**
     * The flags are read by their low bit: 65536 >>> 16 is 1 and 65536 << 16 overflows to 0, so
     * this is 1; interactiveDefault evaluates to 0.
     */
    private static int interactiveWhenTyped = 65536 >>> 48 | 65536 << -48;
    private static int interactiveDefault = 0 >>> 98 | 0 << -98;
    /**
     * 536870912 >>> 29 is 1 and the left shift by 3 overflows, so this flag is 1, while
     * solvableDefault is 0.
     */
    private static int solvableWhenTyped = 536870912 >>> 221 | 536870912 << ~221 + 1;
    private static int solvableDefault = 0 >>> 226 | 0 << ~226 + 1;
    /**
     * equalsResult is 1 and notEqualsResult is 0, so equals yields true or false through their low
     * bits.
     */
    private static int equalsResult = Integer.reverse(Integer.MIN_VALUE);
    private static int notEqualsResult = 0 >>> 135 | 0 << ~135 + 1;
    /**
     * 161 mod 32 is 1, so 8 >>> 1 gives 4 and 8 << 31 gives 0: the plaintext cache has four slots.
     */
    private static int decodedCount = (8 >>> 161 | 8 << ~161 + 1) & ~0;
    /**
     * reverse(1 << 29) is 4, matching the four entries stage 0 writes and the indexes 0 to 3 the
     * accessors use.
     */
    private static int encodedCount = Integer.reverse(536870912);

    /**
     * Seed used only by initStrings to build its DES key.
     */
    private static long cipherSeed2;

    // Fills the encrypted string table; only the first stage runs.
    private static void initStrings() {
        try {
            cipherSeed2 = -8704605353303191691L;
            long reverseCipherSeed2 = cipherSeed2;
            // XOR with the constant gives the 64-bit key material; unlike a, no 42 salt is mixed
            // in here.
            long xorResult = reverseCipherSeed2 ^ 0x9dcd34659b669cafL;

            Cipher reusableCipherC = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: byte i is the top byte after shifting left 8*i, so
            // for i = 1 it holds bits 55 to 48.
            keyBytes[0] = (byte) (xorResult >>> 56);

            for (int keyIndex = 1; keyIndex < 8; ++keyIndex) {
                keyBytes[keyIndex] = (byte) (xorResult << keyIndex * 8 >>> 56);
            }

            Key key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            Cipher cipher = reusableCipherC;

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, key, new IvParameterSpec(new byte[8]));

            // loadDesc is 1, so the loop runs stage 0 alone.
            int loadDesc = 1;
            int stage = 0;

            while (stage < loadDesc) {
                switch (stage) {
                    case 0:
                        encodedStrings[0] = StringDecryptorP.decode("", (byte) 37, 68);
                        encodedStrings[1] = CipherStringDecoderE.reveal("", (byte) 37, 70);
                        encodedStrings[2] = StringDecoderC2.decode("", (byte) 37, 68);
                        encodedStrings[3] = StringDecoder9.unmask("", (byte) 37, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ReflectionUtil.unscramble("", (byte) 37, 69);
                        encodedStrings[1] = StringDecryptorB.unscramble("", (byte) 37, 69);
                        encodedStrings[2] = StringDecoderI2.decrypt("", (byte) 37, 67);
                        encodedStrings[3] = CipherStringDecoderC.unmask("", (byte) 37, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringTableA.decrypt("", (byte) 37, 67);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = StringCipher.decode("", (byte) 37, 68);
                }

                ++stage;
            }
        } catch (Throwable undeclared$) {
            // rethrow$ lets checked exceptions from the cipher setup leave without being declared
            // or wrapped here.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * The cast to T is erased, so the throwable, checked or not, is thrown unchanged; the return
     * type lets callers write throw rethrow$(...).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * readByte sign-extends, so wire bytes 128 to 255 become ids -128 to -1. An IOException, end
     * of stream included, yields an NbtCaptchaMessage holding the decrypted prefix plus the
     * exception message instead of propagating.
     */
    public static AbstractPacket readFrom(DataInputStream in) {
        try {
            return new NbtCaptchaType(in.readByte());
        } catch (IOException e) {
            return new NbtCaptchaMessage(errorPrefix(stringSeedA, keyMaskA ^ keyMaskB) + e.getMessage());
        }
    }

    private static String errorPrefix(int offset, long mask) {
        // Slot 0 holds this call site. The first caller builds it through the bootstrap handle,
        // and because of keep's compare-and-set, concurrent callers end up with whichever link was
        // stored first. A LinkageError raised while linking is stored, so later calls rethrow it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which site already checked
            // against decryptType; the String cast is part of that shape.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, mask);
        } catch (Throwable thrown) {
            // Rethrows the target's throwable unchanged, including the checked exceptions a
            // declares.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle found on this class with bootstrapType;
        // failure turns reflective exceptions into LinkageErrors so they can be stored like the
        // others.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(NbtCaptchaType.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The (Lookup, String, MethodType)Object signature the bootstrap handle must have, since
        // site invokes it with those three arguments.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // The call shape shared by the four text call sites and compared by site with the produced
        // target's type.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    // Bootstrap that links the string call sites to a static method of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the requested type, so site's equality
            // check on the target type passes. The lookup descriptor is itself produced by a
            // decoding helper.
            return new MutableCallSite(lookup.findStatic(NbtCaptchaType.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE.decode("",
                    (byte) 38, 68), NbtCaptchaType.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup failure is wrapped with the requested name and type in the message and the
            // original as cause.
            throw new RuntimeException(CipherStringDecoderC.reveal("",
                    (byte) 38, 70) + name + StringDecoderQ.decode("", (byte) 38, 68) + type.toString(),
                    e);
        }
    }

    /**
     * Plaintexts after their first decryption by a; a null slot means not yet decrypted.
     */
    private static String[] decodedCache = new String[decodedCount];
    /**
     * Base64 ciphertexts written by initStrings, indexed like decodedCache.
     */
    private static String[] encodedStrings = new String[encodedCount];

    /**
     * Immutable result of one linking attempt: either the linked value or the LinkageError raised
     * while producing it.
     */
    private static final class CallSiteLinkage {
        /**
         * Five slots: 0 for the error prefix, 1 for the bootstrap handle, and 2 to 4 for the
         * title, description and label.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int callSiteNumber, Object value, LinkageError error) {
            // Only the first result stored in a slot is kept; a thread that loses the race drops
            // its own object and returns the winner's.
            cells.compareAndSet(callSiteNumber, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(callSiteNumber);
        }

        Object get() {
            // A stored error is rethrown on every call, and linking is not retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through unchanged, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return (CallSite) site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // Prefers a LinkageError that is already the cause; otherwise it maps the exception to
            // the matching linkage error, with IncompatibleClassChangeError for other types.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(exception.getMessage());
                }

                // Records the original cause if there is one, otherwise the exception itself.
                linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
                return linkageError;
            }
        }

        /**
         * The same unchanged rethrow as rethrow$, used by the call-site wrappers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        // Runs at class initialization, so the ciphertext table is filled before any accessor on
        // the class can run.
        initStrings();
    }

    /**
     * The type id, read and written as one byte, which every id-based method below reads.
     */
    public final int packedInt67;

    public NbtCaptchaType(int packedInt67) {
        this.packedInt67 = packedInt67;
    }

    public int getTypeId() {
        return this.packedInt67;
    }

    @Override
    public void writeTo2(DataOutputStream out) throws IOException {
        // writeByte keeps only the low 8 bits, so an id read as -1 is written back as 0xFF and
        // round-trips.
        out.writeByte(this.getTypeId());
    }

    @Override
    public boolean echoBoolean(boolean flag) {
        // A nonzero id gives solvableWhenTyped's low bit (1, true) and id 0 gives solvableDefault
        // (0, false); the flag argument is ignored.
        if (this.getTypeId() != 0) {
            return (solvableWhenTyped & 1) != 0;
        } else {
            return (solvableDefault & 1) != 0;
        }
    }

    @Override
    public boolean equals(Object object) {
        // The same reference, or another NbtCaptchaType with the same id, gives 1 (true); other
        // types, null included, or a different id give 0 (false).
        if (this != object) {
            if (!(object instanceof NbtCaptchaType) || ((NbtCaptchaType) object).packedInt67 != this.packedInt67) {
                return (notEqualsResult & 1) != 0;
            }

            return (equalsResult & 1) != 0;
        } else {
            return (equalsResult & 1) != 0;
        }
    }

    @Override
    public String getTitle() {
        // The title is table entry 3, decrypted under the shared mask.
        return decodeTitle(titleOffset, titleKeyA ^ titleKeyB);
    }

    @Override
    public int getPriority(int value) {
        // The argument is ignored, so the priority is just the id.
        return this.getTypeId();
    }

    public String getDescription() {
        // The description is table entry 2.
        return decodeDescription(descriptionOffset, descriptionKeyA ^ descriptionKeyB);
    }

    @Override
    public int getSerial() {
        return this.getTypeId();
    }

    @Override
    public int getType() {
        // Returns the constant 1 for every instance, whatever the id.
        return order;
    }

    @Override
    public boolean isInteractive() {
        // A nonzero id is interactive (low bit 1); id 0 is not.
        if (this.getTypeId() != 0) {
            return (interactiveWhenTyped & 1) != 0;
        } else {
            return (interactiveDefault & 1) != 0;
        }
    }

    @Override
    public int hashCode() {
        // The hash is the id itself, consistent with equals, which compares only the id.
        return this.packedInt67;
    }

    @Override
    public String getLabel() {
        // The label is table entry 1 followed by the decimal id, so id 3 appends "3".
        return decodeLabel(labelOffset, labelKeyA ^ labelKeyB) + this.getTypeId();
    }

    private static String decodeTitle(int index, long mask) {
        // Uses the same once-only linking as errorPrefix, on slot 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeDescription(int index, long mask) {
        // Uses the same linking on slot 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeLabel(int index, long mask) {
        // Uses the same linking on slot 4.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Decrypts the table entry at the given index once and caches it.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long maskSalt = 42L;
        long maskValue = mask;
        // The mask XOR 42 XOR the constant gives the DES key material; since every caller passes
        // the same mask, all indexes decrypt under one key.
        long xorResult = maskValue ^ maskSalt ^ 0x9dcd34659b669cafL;
        byte[] keyBytes = new byte[8];
        Cipher reusableCipher = null;
        SecretKeyFactory keyFactory;

        // Decrypts only on the first request for an index; later calls return the cached string.
        if (decodedCache[index] == null) {
            try {
                reusableCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception debugEncryptId) {
                // A failed cipher or key factory lookup becomes a RuntimeException with a decoded
                // message.
                throw new RuntimeException(CipherStringDecoderC.decrypt("", (byte) 106, 67));
            }

            keyBytes[0] = (byte) (xorResult >>> 56);

            for (int keyIndex = 1; keyIndex < 8; ++keyIndex) {
                keyBytes[keyIndex] = (byte) (xorResult << keyIndex * 8 >>> 56);
            }

            Key key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            Cipher cipher = reusableCipher;
            // Decrypt mode with a zero IV, as in initStrings.
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and reads the bytes as UTF-8.
            // BadPaddingException or IllegalBlockSizeException from doFinal reaches callers
            // through pass.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }
}
