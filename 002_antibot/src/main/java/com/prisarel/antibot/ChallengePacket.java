/*
 * Serializes a fixed, mostly zero-filled packet body for the PLAY state: two ints supplied at
 * construction, then version-dependent sections chosen by comparing the PacketBufferType against
 * version constants. Three tag names inside writeHeaderFields come from rootName, compoundName and
 * longArrayName, which lazily link call sites through the Linkage cache to the static method a.
 * The static initializer fills encodedStrings first, and a later decrypts one entry per index on
 * demand and caches it in decodedStrings. The cache cells are shared static state, so linking
 * happens at most once per cell.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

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
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The only per-instance data are the two ints, which write emits first; everything after them
 * depends only on the version.
 */
public class ChallengePacket implements NetworkField {

    /**
     * Filled lazily by a, one slot per index; rootName, compoundName and longArrayName pass
     * indices 0, 1 and 2.
     */
    private static String[] decodedStrings = new String[3];
    /**
     * Base64 ciphertext set once during class initialization; a reads from it, so it must be
     * populated before the first decryption.
     */
    private static String[] encodedStrings = new String[3];
    /**
     * Stored by loadEncodedStrings and XORed with the same mask constant that a applies to its own
     * key argument.
     */
    private static long keySeed;

    static {
        // Runs before any caller can reach a, so encodedStrings is never read unset.
        loadEncodedStrings();
    }

    // Looked up by name ("a") from the bootstrap method; decrypts and caches one string constant.
    private static String a(int index, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long, mixed with two constants, becomes the eight bytes of key material
        // below.
        long desKey = l ^ 0x3bL ^ 0xfb62d016c1925a4cL;
        // Only the first call per index decrypts; later calls return the cached string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(HexStringDecoder.decrypt("", (byte) 31, 68));
            }
            // Splits the long into big-endian bytes: shifting left by i*8 and then unsigned right
            // by 56 isolates byte i, so 0x0102030405060708 gives 01, 02, and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the plaintext as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Links the string call sites to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChallengePacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureTable.decode("", (byte) 62, 67),
                            ChallengePacket.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringVault.deobfuscate("", (byte) 62, 70) + name
                    + MessageTable.decrypt("", (byte) 62, 68) + type.toString(), e);
        }
    }

    /**
     * Derives the key the same way a does and loads the three Base64 entries into encodedStrings.
     * Any Throwable, checked or not, is rethrown unchanged.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = -4208179004517672831L;
            long l = keySeed ^ 0xfb62d016c1925a4cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // With count fixed at 1, the loop runs once, and case 0 fills all three slots.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringVault.decode("", (byte) 53, 67);
                        encodedStrings[1] = StringPool.deobfuscate("", (byte) 53, 70);
                        encodedStrings[2] = HexStringDecoder.unscramble("", (byte) 53, 69);
                        break;
                    case 1:
                        encodedStrings[0] = TextDecoder.unmask("", (byte) 53, 65);
                        encodedStrings[1] = ConstantStore.deobfuscate("", (byte) 53, 70);
                        encodedStrings[2] = LiteralStore.deobfuscate("", (byte) 53, 70);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedText.unmask("", (byte) 53, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ConstantStore.decode("", (byte) 53, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow never returns; writing throw lets the compiler see that this path ends here.
            throw rethrow(throwable);
        }
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.PLAY;
    }

    /**
     * Writes the section that follows the mask. From V1_21_5 this is a varint-framed list: count
     * 1, type 4, then 37 zero longs. Older versions write it as binary NBT through a DataOutput
     * stream.
     */
    private void writeHeaderFields(ByteBuf byteBuf, PacketBufferType packetBufferType) {
        if (packetBufferType.isAtLeast(PacketBufferType.V1_21_5)) {
            ByteBufWriter.writeVarInt(byteBuf, 1);
            ByteBufWriter.writeVarInt(byteBuf, 4);
            ByteBufWriter.writeVarInt(byteBuf, 37);

            for (int i = 0; i < 37; i++) {
                byteBuf.writeLong(0L);
            }
        } else {
            try {
                ByteBufOutputStream byteBufOutputStream = new ByteBufOutputStream(byteBuf);

                try {
                    // Tag id 10 opens a compound.
                    byteBufOutputStream.writeByte(10);
                    // The root compound carries a name only before V1_20_2.
                    if (packetBufferType.isBefore(PacketBufferType.V1_20_2)) {
                        byteBufOutputStream.writeUTF(rootName(0,
                                Long.reverse(-9144015731106408029L) ^ Long.reverse(-2594073385365405696L)));
                    }

                    byteBufOutputStream.writeByte(10);
                    byteBufOutputStream.writeUTF(compoundName(1, Long.reverse(6708654957237737891L)));
                    // Tag id 12 is a long array, written as a name, an int length and then the
                    // longs.
                    byteBufOutputStream.writeByte(12);
                    byteBufOutputStream.writeUTF(longArrayName(2,
                            Long.reverse(-9144015731106408029L) ^ Long.reverse(-2594073385365405696L)));
                    // The array holds 36 longs before V1_18 and 37 from then on.
                    int i = packetBufferType.isBefore(PacketBufferType.V1_18) ? 36 : 37;
                    byteBufOutputStream.writeInt(i);

                    for (int j = 0; j < i; j++) {
                        byteBufOutputStream.writeLong(0L);
                    }

                    // Two end tags close the nested compound and then the root.
                    byteBuf.writeByte(0);
                    byteBuf.writeByte(0);
                } catch (Throwable throwable) {
                    // Closes the stream on failure before rethrowing. The success path closes it
                    // below, and any IOException is wrapped unchecked.
                    byteBufOutputStream.close();
                    throw throwable;
                }

                byteBufOutputStream.close();
            } catch (IOException iOException) {
                throw new RuntimeException(iOException);
            }
        }
    }

    /**
     * Written first, as a plain int.
     */
    private final int decodedLabel;
    private final int secondValue;

    /**
     * Both values are stored unchanged and written as the first two ints.
     */
    public ChallengePacket(int sharedSecretHash, int hash) {
        decodedLabel = sharedSecretHash;
        secondValue = hash;
    }

    @Override
    public void write(ByteBuf byteBuf, PacketBufferType packetBufferType) {
        byteBuf.writeInt(decodedLabel);
        byteBuf.writeInt(secondValue);

        // Before V1_17 a true flag always follows the two ints. Versions from V1_16 up to V1_16_2
        // add a second true flag.
        if (packetBufferType.isBefore(PacketBufferType.V1_17)) {
            byteBuf.writeBoolean(true);
        }

        if (packetBufferType.isAtLeast(PacketBufferType.V1_16) && packetBufferType.isBefore(PacketBufferType.V1_16_2)) {
            byteBuf.writeBoolean(true);
        }

        // Before V1_17, V1_8 writes a short 1 and other versions a varint 0. For V1_17 only, a
        // BitSet with 16 cleared bits is written; toLongArray returns an empty array when no bit
        // is set, so this emits varint 0 and no longs.
        if (packetBufferType.isBefore(PacketBufferType.V1_17)) {
            if (packetBufferType == PacketBufferType.V1_8) {
                byteBuf.writeShort(1);
            } else {
                ByteBufWriter.writeVarInt(byteBuf, 0);
            }
        } else if (packetBufferType.isBefore(PacketBufferType.V1_18)) {
            BitSet bitSet = new BitSet();

            for (int i = 0; i < 16; i++) {
                bitSet.set(i, false);
            }

            long[] longArray = bitSet.toLongArray();
            ByteBufWriter.writeVarInt(byteBuf, longArray.length);
            long[] longArrayA = longArray;
            int lengthA = longArrayA.length;

            for (int k = 0; k < lengthA; k++) {
                byteBuf.writeLong(longArrayA[k]);
            }
        }

        // From V1_14 the header section follows. From V1_15 up to V1_18 it is followed by 1024
        // entries: a varint count plus 1024 varint 1s from V1_16_2, otherwise 1024 zero ints with
        // no count.
        if (packetBufferType.isAtLeast(PacketBufferType.V1_14)) {
            writeHeaderFields(byteBuf, packetBufferType);
            if (packetBufferType.isAtLeast(PacketBufferType.V1_15) && packetBufferType.isBefore(PacketBufferType.V1_18)) {
                if (packetBufferType.isAtLeast(PacketBufferType.V1_16_2)) {
                    ByteBufWriter.writeVarInt(byteBuf, 1024);

                    for (int i = 0; i < 1024; i++) {
                        ByteBufWriter.writeVarInt(byteBuf, 1);
                    }
                } else {
                    for (int i = 0; i < 1024; i++) {
                        byteBuf.writeInt(0);
                    }
                }
            }
        }

        // Before V1_13 this writes a 256-byte zero array, from V1_13 up to V1_15 a 1024-byte one,
        // and from V1_15 up to V1_18 a single varint 0.
        if (packetBufferType.isBefore(PacketBufferType.V1_13)) {
            ByteBufWriter.writeByteArray(byteBuf, new byte[256]);
        } else if (packetBufferType.isBefore(PacketBufferType.V1_15)) {
            ByteBufWriter.writeByteArray(byteBuf, new byte[1024]);
        } else if (packetBufferType.isBefore(PacketBufferType.V1_18)) {
            ByteBufWriter.writeVarInt(byteBuf, 0);
        } else {
            // One encoded section, repeated for every section of the column.
            byte[] byteArray;
            if (packetBufferType.isAtLeast(PacketBufferType.V1_21_5)) {
                byteArray = new byte[]{0, 0, 0, 0, 0, 1};
            } else {
                byteArray = new byte[]{0, 0, 0, 0, 0, 0, 1, 0};
            }

            byte[] byteArrayA = byteArray;
            // The section repeats 24 times from V1_21_2 and 16 times before. The length prefix is
            // the section size times the count: 6×24=144 on V1_21_5, 8×24=192 from V1_21_2 up to
            // V1_21_5, and 8×16=128 from V1_18 up to V1_21_2.
            int count = packetBufferType.isAtLeast(PacketBufferType.V1_21_2) ? 24 : 16;
            ByteBufWriter.writeVarInt(byteBuf, byteArrayA.length * count);

            for (int j = 0; j < count; j++) {
                byteBuf.writeBytes(byteArrayA);
            }
        }

        // From V1_9_4 a trailing varint 0 follows.
        if (packetBufferType.isAtLeast(PacketBufferType.V1_9_4)) {
            ByteBufWriter.writeVarInt(byteBuf, 0);
        }

        // From V1_21_2 six varint zeros end the body. From V1_18 up to V1_21_2 the fixed 15-byte
        // block is written instead, trimmed to 14 bytes from V1_20.
        if (packetBufferType.isAtLeast(PacketBufferType.V1_21_2)) {
            for (int i = 0; i < 6; i++) {
                ByteBufWriter.writeVarInt(byteBuf, 0);
            }
        } else if (packetBufferType.isAtLeast(PacketBufferType.V1_18)) {
            byte[] byteArray = new byte[]{1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 3, -1, -1, 0, 0};
            byte[] byteArrayA = byteArray;
            int offset, length;
            if (packetBufferType.isAtLeast(PacketBufferType.V1_20)) {
                // Newer versions omit the leading flag byte.
                offset = 1;
                length = byteArrayA.length - 1;
            } else {
                offset = 0;
                length = byteArrayA.length;
            }

            byteBuf.writeBytes(byteArrayA, offset, length);
        }
    }

    /**
     * The unchecked cast to T lets any Throwable, including checked ones, leave a method that
     * declares none. It never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 once through bootstrapHandle and caches either the call site or the
     * LinkageError, so a failed link rethrows the same error on every later call. invokeExact
     * needs the exact (int, long)String type that stringType describes.
     */
    private static String rootName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle for the bootstrap method. Reflective lookup failures are converted
     * to the matching LinkageError by failure before being cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ChallengePacket.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's (Lookup, String, MethodType)Object signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a's (int, long)String signature, which invokeExact in the name methods relies on.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as rootName but caches in cell 2; longArrayName uses cell 3, and cell 1 holds
     * the bootstrap handle.
     */
    private static String compoundName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches its call site in cell 3, the last of the four cells.
     */
    private static String longArrayName(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, cached once per cell.
    private static final class Linkage {
        /**
         * One slot per cell index 0 to 3. Each holds either a value or an error, never replaced
         * once set.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win. A racing caller gets back the winner's entry
         * rather than its own, so every thread sees the same link result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown as the same LinkageError instance each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and insists the result is a CallSite whose
         * target type equals arguments[2]. Errors pass through unchanged; any other Throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. It invokes the
         * bootstrap and converts the result through an identity handle of the class in
         * arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError of the same kind. A cause that is
         * already a LinkageError is returned as is. For example, a NoSuchMethodException without a
         * cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-rethrow technique as rethrow, used to pass errors from invokeExact out
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
