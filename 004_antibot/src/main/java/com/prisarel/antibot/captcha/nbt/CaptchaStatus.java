/*
 * Carries one short status code as a packet. The code is written and read as two bytes, drives
 * equality and hashing, and is mapped to fixed boolean answers for zero and non-zero values. The
 * label, summary, description and read-error texts are not held as plain text. Each text method
 * passes a table index and a 64-bit key to a lazily linked call site whose target is the private
 * method a. That method derives a DES key, decrypts the Base64 entry from strings and caches it in
 * decoded. Linked sites and the bootstrap handle sit in LinkageCell slots, so both successes and
 * failures are remembered.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderH;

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

public class CaptchaStatus extends AbstractPacket {

    /**
     * Equals labelKeyB, and summaryKeyA equals labelKeyA, so the summary and label lookups XOR to
     * the same key.
     */
    private static long summaryKeyB = Long.reverse(-1297036692682702848L);
    /**
     * Rotating 0 by any distance leaves 0, so equals returns false when the operands differ.
     */
    private static int unequalFlag = 0 >>> 220 | 0 << ~220 + 1;
    private static long describeKey = Long.reverse(9131171826448631179L);
    private static String[] strings;
    private static int hiddenZeroFlag = (0 >>> 11 | 0 << -11) & ~0;
    /**
     * Shift distances are taken mod 32: 4096 >>> 12 is 1 and 4096 << 20 overflows to 0, so the
     * flag is 1.
     */
    private static int equalFlag = (4096 >>> 108 | 4096 << -108) & ~0;
    private static long labelKeyB = Long.reverse(-1297036692682702848L);
    /**
     * Reversing 0xC0000000 gives 3, the table slot that getLabel reads.
     */
    private static int labelIndex = Integer.reverse(-1073741824);
    private static long readKey = Long.reverse(9131171826448631179L);
    public final short value;
    /**
     * Reversing 0x40000000 gives 2, the value getType reports.
     */
    private static int typeId = Integer.reverse(1073741824);
    /**
     * 512 >>> 9 is 1 and 512 << 23 overflows to 0, so getSummary reads slot 1.
     */
    private static int summaryIndex = (512 >>> 137 | 512 << ~137 + 1) & ~0;
    private static long summaryKeyA = Long.reverse(-8018535554578217589L);
    /**
     * Set only in initTables, which XORs it with the second constant that a also applies to each
     * key.
     */
    private static long keySeed;
    /**
     * Reversing Integer.MIN_VALUE gives 1. The zero-code flags reverse or rotate 0 and stay 0.
     */
    private static int echoNonZeroFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Reversing -1 gives -1, so the AND in describe keeps every bit of the index.
     */
    private static int describeMask = Integer.reverse(-1);
    private static int hiddenNonZeroFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * The read-error prefix uses slot 0 of the tables.
     */
    private static int readIndex = 0 >>> 191 | 0 << ~191 + 1;
    /**
     * 1048576 >>> 19 is 2 and 1048576 << 13 overflows to 0, so describe uses slot 2.
     */
    private static int describeIndex = (1048576 >>> 115 | 1048576 << -115) & ~0;
    private static int echoZeroFlag = Integer.reverse(0);
    private static long labelKeyA = Long.reverse(-8018535554578217589L);
    /**
     * Reversing 2^29 gives 2^2, so strings holds four entries, indexes 0 to 3.
     */
    private static int stringCount = Integer.reverse(536870912);
    /**
     * 1 >>> 30 is 0 and 1 << 2 is 4, so decoded also has four slots, one per entry of strings.
     */
    private static int cacheSize = (1 >>> 254 | 1 << -254) & ~0;
    /**
     * Cache of decrypted text filled on demand by a; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decoded;
    private static int readMask = Integer.reverse(-1);


    static {
        // Both arrays must exist before initTables runs, since it writes into strings and a later
        // reads both arrays by the same index.
        decoded = new String[cacheSize];
        strings = new String[stringCount];
        initTables();
    }

    public CaptchaStatus(short value) {
        this.value = value;
    }

    @Override
    public short getValue() {
        // Same result as getCode; both return the stored code.
        return this.getCode();
    }

    public short getCode() {
        return this.value;
    }

    @Override
    public void write(DataOutputStream dos) throws IOException {
        // Writes the code as two big-endian bytes, the form that read consumes with readShort.
        dos.writeShort(this.getCode());
    }

    public static AbstractPacket read(DataInputStream dis) {
        // An IOException is not propagated. Instead read returns a message packet holding the
        // slot-0 text followed by the exception message.
        try {
            return new CaptchaStatus(dis.readShort());
        } catch (IOException e) {
            return new NbtCaptchaMessage(decryptText(readIndex & readMask, readKey) + e.getMessage());
        }
    }

    @Override
    public boolean echoBoolean(boolean arg) {
        // A non-zero code yields the low bit of echoNonZeroFlag (1, so true) and zero yields that
        // of echoZeroFlag (0, so false); arg is not used.
        return this.getCode() != 0 ? (echoNonZeroFlag & 1) != 0 : (echoZeroFlag & 1) != 0;
    }

    // Resolved by name from the bootstrap method, so the name has to stay "a".
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {

        // Each caller's key is XORed with 0x77 and the shared constant, while initTables applies
        // only the shared constant to keySeed.
        long seed = key ^ 0x77L ^ 0x31f379c9ff9e7297L;
        // Decryption runs once per index; later calls return the cached string without touching
        // strings again.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any provider lookup failure becomes an unchecked RuntimeException, so callers
                // never see NoSuchAlgorithmException or similar.
                throw new RuntimeException(StringDecryptorP.C("", (byte) 88, 67));
            }

            // Builds the key big-endian: byte j holds bits 63-8j down to 56-8j of seed, so a seed
            // of 0x0102030405060708 gives bytes 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int j = 1; j < 8; j++) {
                // Shifting left by 8j drops the higher bytes, then >>> 56 leaves the wanted byte
                // in the low eight bits.
                keyBytes[j] = (byte) ((int) (seed << j * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes to match the
            // eight-byte DES block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; an index
            // outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }

        return decoded[index];
    }

    public String describe() {
        // With describeMask at -1 the AND leaves index 2 unchanged.
        return describeText(describeIndex & describeMask, describeKey);
    }

    @Override
    public boolean isHidden() {
        // True for a non-zero code and false for zero, by the same low-bit rule as echoBoolean.
        return this.getCode() != 0 ? (hiddenNonZeroFlag & 1) != 0 : (hiddenZeroFlag & 1) != 0;
    }

    @Override
    public int getType() {
        return typeId;
    }

    @Override
    public short echoShort(short arg) {
        // Ignores arg and returns the stored code.
        return this.getCode();
    }

    @Override
    public int hashCode() {
        // Widening the short gives equal hashes whenever equals matches two codes, as the equals
        // and hashCode contract requires.
        return this.value;
    }

    private static void initTables() {
        try {
            // The same constant is XORed here as in a, so both sides derive their keys from a
            // common base.
            keySeed = -3341282428046140151L;
            long seed = keySeed ^ 0x31f379c9ff9e7297L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) ((int) (seed << j * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            // The step switch picks which decoders fill the four slots of strings, and every case
            // writes only indexes 0 to 3.
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        strings[0] = StringDecoderB.C("", (byte) 16, 67);
                        strings[1] = StringDecoderH.D("", (byte) 16, 68);
                        strings[2] = ErrorMessageDecoder.C("", (byte) 16, 67);
                        strings[3] = StringDecoderI.C("", (byte) 16, 67);
                        break;
                    case 1:
                        strings[0] = StringDecoderB.A("", (byte) 16, 65);
                        strings[1] = StringDecoderC.A("", (byte) 16, 65);
                        strings[2] = StringDecoderE.A("", (byte) 16, 65);
                        strings[3] = StringDecoderC3.A("", (byte) 16, 65);
                        break;
                    case 2:
                        strings[0] = StringDecoderC2.A("", (byte) 16, 65);
                        break;
                    case 4:
                        strings[0] = StringDecoderH.C("", (byte) 16, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any throwable leave unchanged, checked ones included; in a static
            // initializer, a non-Error throwable surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static method a with a descriptor supplied by a decoder, then adapts it
            // to the requested type so that invokeExact with (int, long) matches.
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(CaptchaStatus.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.B("", (byte) 109, 66), CaptchaStatus.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            // Puts the requested name and type into the message and keeps the lookup failure as
            // the cause.
            throw new RuntimeException(StringDecoderA.A("", (byte) 109, 65) + name + StringDecryptorF.D("", (byte) 109, 68) + type.toString(), e);
        }
    }

    @Override
    public String getLabel() {
        // The two keys are XORed here rather than stored combined; labelIndex 3 selects the last
        // table entry.
        return labelText(labelIndex, labelKeyA ^ labelKeyB);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            // An identical object and an equal code both return the low bit of equalFlag, which is
            // 1.
            return (equalFlag & 1) != 0;
        } else if (other instanceof CaptchaStatus && ((CaptchaStatus) other).value == this.value) {
            return (equalFlag & 1) != 0;
        } else {
            return (unequalFlag & 1) != 0;
        }
    }

    @Override
    public String getSummary() {
        // Appends the numeric code to the decrypted text; for example, code 7 yields that text
        // followed by 7.
        return summaryText(summaryIndex, summaryKeyA ^ summaryKeyB) + this.getCode();
    }


    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op, so the throwable leaves unchanged without a throws
        // clause for checked types. The RuntimeException return type only lets callers write
        // throw.
        throw (T) thrown;
    }

    private static String decryptText(int index, long key) {
        // Slot 0 caches this method's call site. Slot 1 holds the bootstrap handle, and slots 2 to
        // 4 hold the describe, label and summary sites.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked =
                        LinkageCell.keep(
                                0,
                                LinkageCell.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "",
                                        decryptType()),
                                null);
            } catch (LinkageError error) {
                // A link failure is stored as well, so every later call rethrows the same error
                // instead of relinking.
                linked = LinkageCell.keep(0, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linked.get();
            // invokeExact needs exactly the (int, long)String type, which site already checked
            // against decryptType.
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows checked exceptions from the target, such as cipher failures, without
            // wrapping them.
            throw LinkageCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is shared by all four text methods, so the bootstrap method is looked up only
        // once.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        LinkageCell.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                CaptchaStatus.class, "", bootstrapType()),
                                (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup error is turned into the matching LinkageError before it is
                // stored.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches the bootstrap signature: a Lookup, a name and a MethodType in, and an Object
        // out.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        // The (int, long)String type shared by a and by the call sites of every text method.
        return MethodType.methodType(String.class, parameters);
    }

    private static String describeText(int index, long key) {
        // Same linking pattern as decryptText, using slot 2.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked =
                        LinkageCell.keep(
                                2,
                                LinkageCell.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "",
                                        decryptType()),
                                null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String labelText(int index, long key) {
        // Same linking pattern, using slot 3.
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked =
                        LinkageCell.keep(
                                3,
                                LinkageCell.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "",
                                        decryptType()),
                                null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String summaryText(int index, long key) {
        // Same linking pattern, using slot 4.
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked =
                        LinkageCell.keep(
                                4,
                                LinkageCell.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "",
                                        decryptType()),
                                null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }

        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static final class LinkageCell {

        /**
         * Five lazily filled slots; a null slot means nothing has been linked there yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet admits only the first thread's cell, and a racing thread reads the
            // winner back, so all callers share one value or one error.
            cells.compareAndSet(cell, (LinkageCell) null, new LinkageCell(value, error));
            return (LinkageCell) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // Throws the stored LinkageError, so a failed link fails the same way on every
                // use.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    // arguments[2] is the requested MethodType, and a call site of any other type
                    // is rejected.
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                // Errors pass through as they are; any other throwable becomes a
                // BootstrapMethodError, as the JVM does for a failed invokedynamic bootstrap.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap that takes at least two parameters and has a Lookup
                // first. Its result is then passed through an identity handle of the class in
                // arguments[2], which casts it to that type.
                if (bootstrap.type().parameterCount() >= 2
                                && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class
                        ? true
                        : false) {
                    return MethodHandles
                            .identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            Object error;
            // A LinkageError cause is reused directly rather than wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                // IncompatibleClassChangeError is the fallback; later checks replace it with a
                // specific error for access, method or field failures. The new error's cause is
                // the original cause, or the exception itself when it has none.
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) error)
                        .initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return (LinkageError) error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as the outer rethrow, so the call sites can surface any
            // throwable from their targets.
            throw (T) thrown;
        }
    }
}
