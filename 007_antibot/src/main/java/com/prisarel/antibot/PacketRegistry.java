/*
 * Maps packet ids to packet suppliers and packet classes back to ids, so a caller can build a
 * packet from a received id or find the id of a packet class. registerPacket fills both maps
 * together and rejects an id or class that is already present. createPacket and getPacketId only
 * read the maps and throw BadPacketException on a miss. Every message text comes from the decodeN
 * helpers, which link a call site once per Linkage cell and invoke its target with an int and a
 * long. The static initializer must finish first, because it sets every key field, sizes both
 * string tables and fills encryptedStrings.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.BadPacketException;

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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * A central registry for packets
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class PacketRegistry {

    /**
     * Length of decryptedStrings. It is set in the static initializer before the table is
     * allocated and must equal encryptedCount so that the two tables share indices.
     */
    private static int decryptedCount;
    /**
     * The int and long key fields are set during class initialization and afterwards only read, in
     * pairs, as the two arguments of the decodeN helpers.
     */
    private static int keyT;
    private static int keyA = Integer.reverse(0);
    private static long keyD;
    /**
     * Reverse index from packet class to id. registerPacket keeps it in step with suppliersById,
     * and getPacketId reads it.
     */
    private final Map<Class<?>, Integer> idByType = new HashMap<>();
    private static long keyX;
    private static long keyAc;
    private static long keyP;
    private static long keyY;
    private static long keyM;
    /**
     * Base64 text of each encrypted message, written by initStrings. The method a reads an entry
     * only while its slot in decryptedStrings is still null.
     */
    private static String[] encryptedStrings;
    private static int keyH;
    private static long keyAd;
    private static long keyU;
    private static long keyV;
    private static int encryptedCount;
    private static long keyAa;
    private static long keyB2 = Long.reverse(5033178889090742093L);
    private static long keyJ;
    private static int keyQ;
    private static int keyW;
    private static long keyS;
    private static long keyG;
    private static int keyZ;
    /**
     * Cache of decrypted messages, indexed like encryptedStrings. A null slot means that entry has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int keyK;
    private static int keyN;
    private static int keyE;
    private static long keyL;
    private static long keyO;
    private static long keyR;
    private static int keyAb;
    /**
     * Factory per packet id, used by createPacket. An id is present here exactly when
     * registerPacket accepted it.
     */
    private final Map<Integer, Supplier<? extends Packet2>> suppliersById = new HashMap<>();

    /**
     * This is the only final field without an initializer, so the Lombok constructor
     * (package-private) takes exactly this flag. toString picks its text by it.
     */
    private final boolean serverSide;

    /**
     * Assigned in initStrings and XORed there with a fixed mask to form the 64-bit DES key.
     */
    private static long cipherSeed;
    private static long keyI;
    private static int keyF;

    static {
        // Runs once when the class is initialized, so every key field holds its value before any
        // instance method can pass it to a decodeN helper.
        keyD = Long.reverse(8358680908399640576L);
        // Unsigned right shift and left shift by the negated distance together form a 32-bit
        // rotation. The & ~0 keeps every bit and changes nothing.
        keyE = (8388608 >>> 23 | 8388608 << -23) & ~0;
        keyF = Integer.reverse(-1);
        keyG = Long.reverse(3592027008332183373L);
        // Java takes int shift distances modulo 32, so 122 acts as 122 & 31 = 26, and ~122 + 1
        // equals -122, again giving a rotation.
        keyH = (134217728 >>> 122 | 134217728 << ~122 + 1) & ~0;
        keyI = Long.reverse(5033178889090742093L);
        keyJ = Long.reverse(8358680908399640576L);
        keyK = Integer.reverse(-1073741824);
        keyL = Long.reverse(5033178889090742093L);
        keyM = Long.reverse(8358680908399640576L);
        keyN = Integer.reverse(536870912);
        keyO = Long.reverse(5033178889090742093L);
        keyP = Long.reverse(8358680908399640576L);
        keyQ = Integer.reverse(-1610612736);
        keyR = Long.reverse(5033178889090742093L);
        keyS = Long.reverse(8358680908399640576L);
        keyT = Integer.reverse(1610612736);
        keyU = Long.reverse(5033178889090742093L);
        keyV = Long.reverse(8358680908399640576L);
        keyW = Integer.reverse(-536870912);
        keyX = Long.reverse(5033178889090742093L);
        keyY = Long.reverse(8358680908399640576L);
        keyZ = 1048576 >>> 241 | 1048576 << ~241 + 1;
        keyAa = Long.reverse(3592027008332183373L);
        keyAb = 144 >>> 132 | 144 << ~132 + 1;
        keyAc = Long.reverse(5033178889090742093L);
        keyAd = Long.reverse(8358680908399640576L);
        decryptedCount = Integer.reverse(1342177280);
        encryptedCount = Integer.reverse(1342177280);
        // Both tables must exist before initStrings runs, because it writes indices 0 to 9 of
        // encryptedStrings. A shorter array would throw inside initStrings, and rethrow would let
        // that end class initialization.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        PacketRegistry.initStrings();
    }

    /**
     * Prepares the DES cipher and fills the table of encrypted strings
     */
    private static void initStrings() {
        // Any failure here, checked or not, is rethrown unchanged, so a missing algorithm or bad
        // key stops class initialization rather than leaving empty tables.
        try {
            cipherSeed = -5553504614511371358L;
            // The 64-bit key is the seed XOR a fixed mask. The method a builds its key with the
            // same mask, plus an extra 0x2e.
            long key = cipherSeed ^ 0x42deb045961695eaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split big-endian into eight bytes. For example, 0x0102030405060708 gives
            // bytes 01 through 08, because shifting left by index*8 and then right by 56 isolates
            // byte index from the top.
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, one DES block.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // Only round values below rounds are visited. With rounds at 1, case 0 supplies every
            // entry of the table.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.restore("", (byte) 101, 70);
                        encryptedStrings[1] = TextDecoder.unscramble("", (byte) 101, 66);
                        encryptedStrings[2] = EncodedStringTable.restore("", (byte) 101, 70);
                        encryptedStrings[3] = EncodedTexts.restore("", (byte) 101, 70);
                        encryptedStrings[4] = DescriptorStrings.decipher("", (byte) 101, 65);
                        encryptedStrings[5] = ConnectionTexts.reveal("", (byte) 101, 68);
                        encryptedStrings[6] = EncodedStrings.unscramble("", (byte) 101, 66);
                        encryptedStrings[7] = PoolTexts.unmask("", (byte) 101, 67);
                        encryptedStrings[8] = CipherTexts.restore("", (byte) 101, 70);
                        encryptedStrings[9] = ObscuredStrings.restore("", (byte) 101, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = PoolTexts.unmask("", (byte) 101, 67);
                        encryptedStrings[1] = StringCipher.unscramble("", (byte) 101, 66);
                        encryptedStrings[2] = StringDecoder.reveal("", (byte) 101, 68);
                        encryptedStrings[3] = StringDecoder.decode("", (byte) 101, 69);
                        encryptedStrings[4] = ScrambledStrings.decipher("", (byte) 101, 65);
                        encryptedStrings[5] = StringPool.decipher("", (byte) 101, 65);
                        encryptedStrings[6] = StringCipher.reveal("", (byte) 101, 68);
                        encryptedStrings[7] = StringDecoder.decipher("", (byte) 101, 65);
                        encryptedStrings[8] = MaskedStrings.reveal("", (byte) 101, 68);
                        encryptedStrings[9] = HiddenTexts.reveal("", (byte) 101, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 101, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ObscuredStrings.restore("", (byte) 101, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original Throwable without wrapping it, so its type and stack
            // trace reach the class initializer intact.
            throw rethrow(thrown);
        }
    }

    /**
     * Creates a packet using the registered supplier for the given packet ID
     * @param packetId The packet ID to fetch a packet for
     * @return A creation of an object from the registered supplier
     */
    public Packet2 createPacket(int packetId) {
        // The int is autoboxed for the lookup. An id that was never registered yields null, which
        // leads to the exception with the id embedded between two decoded fragments.
        Supplier<? extends Packet2> packet = suppliersById.get(packetId);
        if (packet == null) {
            throw new BadPacketException(PacketRegistry.decode0(keyA, keyB2 ^ keyD) + packetId + PacketRegistry.decode1(keyE & keyF, keyG));
        }

        // Each call asks the supplier again, so whether a new object comes back depends only on
        // that supplier.
        return packet.get();
    }

    /**
     * Gets the packet ID for the given packet class
     * @param packet The packet to fetch the ID for
     * @return The registered ID for the packet; a BadPacketException is thrown if the packet is not registered
     */
    public int getPacketId(Class<? extends Packet2> packet) {
        // The lookup is by exact Class key, so a subclass of a registered packet class is not
        // found and throws like any unregistered class.
        Integer id = idByType.get(packet);
        if (id == null) {
            throw new BadPacketException(PacketRegistry.decode2(keyH, keyI ^ keyJ) + packet + PacketRegistry.decode3(keyK, keyL ^ keyM));
        }

        // Unboxing cannot fail here because the null case was handled above.
        return id;
    }

    /**
     * Decrypts and caches the string at the given index. The name is looked up reflectively by the call-site bootstrap.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's key, XORed with 0x2e and the same mask initStrings
        // uses.
        long desKey = key ^ 0x2eL ^ 0x42deb045961695eaL;
        // Decryption happens only on the first request for an index. Later calls return the cached
        // string without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory is replaced by a RuntimeException
                // carrying a decoded message, and the original exception is not attached.
                throw new RuntimeException(FailureTexts.decode("", (byte) 33, 69));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStrings, so equal 64-bit keys produce equal DES
            // keys.
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (desKey << position * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, then DES decryption runs, and the plain bytes are read as
            // UTF-8. The result is stored so the next call skips this block.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Returns a MutableCallSite whose target is a static method of this class, found by a fixed
     * name and a descriptor string decoded at run time, then adapted by asType to the type the
     * caller requested. A failed lookup or adaptation becomes a RuntimeException that names the
     * requested name and type and keeps the cause.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketRegistry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChannelIdentifierFactory.decode("",
                    (byte) 49, 69), PacketRegistry.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(DescriptorDecoder.decipher("",
                    (byte) 49, 65) + string + DescriptorStrings.unscramble("", (byte) 49, 66)
                    + methodType.toString(), exception);
        }
    }

    @Override
    public String toString() {
        // Chooses between two decoded texts by serverSide, so the two sides print differently.
        return serverSide ? PacketRegistry.decode4(keyZ, keyAa) : PacketRegistry.decode5(keyAb, keyAc ^ keyAd);
    }

    /**
     * Registers a packet to this registry
     * @param id The ID of the packet
     * @param supplier The supplier to create new packet instances
     * @param type The class of the packet to register
     */
    final <T extends Packet2> void registerPacket(int id, Supplier<T> supplier, Class<T> type) {
        // put runs before the check, so when an id is reused, the earlier supplier has already
        // been replaced by the time the exception is thrown.
        if (suppliersById.put(id, supplier) != null) {
            throw new IllegalArgumentException(PacketRegistry.decode6(keyN, keyO ^ keyP) + id + PacketRegistry.decode7(keyQ, keyR ^ keyS));
        } else if (idByType.put(type, id) != null) {
            throw new IllegalArgumentException(PacketRegistry.decode8(keyT, keyU ^ keyV) + type + PacketRegistry.decode9(keyW, keyX ^ keyY));
        }
    }

    /**
     * The unchecked cast to T is erased at run time, so any Throwable, including a checked one, is
     * thrown as is while the compiler sees no checked exception.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decode0(int n, long l) {
        // Cell 0 holds this helper's linked call site. Once linking succeeds or fails, later calls
        // reuse that stored result.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, a name and stringSiteType().
                // Linkage.site checks that the target it returns has exactly that type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored too, so every later call rethrows the same error
                // without linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long)String exactly, which is why
            // the result is cast to String and the arguments keep their int and long types.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            // Passes whatever the target threw upward unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is shared by all ten decodeN helpers, so the bootstrap method is looked up only
        // once.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketRegistry.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted to the matching LinkageError before
                // being stored, because a cell can hold only that kind of failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap method's parameters: lookup, requested name and requested type,
        // returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // The call shape every decodeN site must have: an int and a long in, a String out.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as decode0, but on cell 2.
     */
    private static String decode1(int n, long l) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decode0, on cell 3. It serves getPacketId's first fragment.
     */
    private static String decode2(int n, long l) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decode0, on cell 4.
     */
    private static String decode3(int n, long l) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decode0, on cell 5. toString uses it for the server-side text.
     */
    private static String decode4(int n, long l) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decode0, on cell 6. toString uses it when serverSide is false.
     */
    private static String decode5(int n, long l) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decode0, on cell 7. It prefixes the duplicate-id message in registerPacket.
     */
    private static String decode6(int n, long l) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decode0, on cell 8.
     */
    private static String decode7(int n, long l) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decode0, on cell 9. It prefixes the duplicate-class message.
     */
    private static String decode8(int n, long l) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decode0, on cell 10, the last cell of the eleven.
     */
    private static String decode9(int n, long l) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites and method handles, each kept once per cell
     */
    private static final class Linkage {
        /**
         * Eleven slots: cell 1 holds the bootstrap handle, and cells 0 and 2 to 10 hold the call
         * sites of decode0 to decode9.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        /**
         * Holds either a linked value or the error raised while linking it. The callers here set
         * one of the two and pass null for the other.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell. A thread that loses the race gets
         * the stored entry, so all threads see the same result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every read, so a failed link never turns into a
         * success later.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals the requested
         * type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller passed, stringSiteType() in the
                // decodeN helpers.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are. Any other Throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
         * Reuses a LinkageError cause when there is one. Otherwise it maps the reflective
         * exception to the closest LinkageError, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            // The checks run in sequence, so a later match replaces the earlier default.
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the underlying cause when present, otherwise the reflective exception
            // itself.
            linkageError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkageError;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, used by the decodeN helpers to pass on
         * what a call-site target threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
