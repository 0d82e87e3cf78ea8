/*
 * Maps numeric packet ids to factories for ByteBufCodec packets, and maps packet classes back to
 * their ids, so an id read from the wire becomes a fresh packet object and a packet object yields
 * the id to write. registerPacket fills both maps, createPacket and getId read them, and each
 * throws when a key is absent or already present. The text of those exception messages and of
 * toString is kept as Base64 DES ciphertext in a static ten-entry table. Each entry is decrypted
 * lazily through a method handle that is linked once per call site and cached in CallSiteLinkage.
 * The static initializer must finish first, since it sizes and fills the tables that every lookup
 * indexes.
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
 * Lombok generates a package-private constructor taking only the uninitialized final field, so
 * instances are built as new PacketRegistry(client) from within this package.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class PacketRegistry {

    /**
     * The static int fields hold table indexes, and the long fields combine, sometimes by XOR with
     * a matching mask field, into per-entry seeds; all are set once in the static block and read
     * only when a message is built.
     */
    private static int clientLabelIndex;
    private static long idLookupPrefixMask;
    private static int duplicateTypeSuffixIndex;
    private static int stringTableSize;
    private static long createSuffixMask;
    private static int createSuffixIndex;
    private static int idLookupPrefixIndex;
    private static long idLookupSuffixMask;
    private static int idLookupSuffixIndex;
    private static long idLookupPrefixKey;
    private static long serverLabelKey;
    /**
     * Stored by initEncodedStrings and then XORed with the same constant that a applies, so both
     * derive DES keys the same way.
     */
    private static long keySeed;
    private static long duplicateTypePrefixMask;
    /**
     * Reverse of packetSuppliersById, keyed by exact class, so a subclass of a registered type is
     * not found.
     */
    private final Map<Class<?>, Integer> classIds = new HashMap<>();
    private static long createPrefixKey;
    private static long duplicateIdPrefixMask;
    private static int duplicateIdSuffixIndexMask;
    private static int duplicateTypePrefixIndex;
    private static int duplicateIdSuffixIndex;
    private static long idLookupSuffixKey;
    private static long duplicateIdPrefixKey;
    /**
     * Chooses which of two table entries toString returns.
     */
    private final boolean client;
    /**
     * One supplier per id; createPacket calls it on every request, so each call yields whatever
     * the supplier produces.
     */
    private final Map<Integer, Supplier<? extends ByteBufCodec>> packetSuppliersById = new HashMap<>();
    /**
     * Base64 ciphertext per index, filled by initEncodedStrings; its length matches
     * decodedStrings.
     */
    private static String[] encodedStrings;
    private static int stringKeyIndex;
    private static long duplicateTypeSuffixMask;
    /**
     * Plaintext cache per index; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long duplicateIdSuffixKey;
    private static int encodedTableSize;
    private static long duplicateTypePrefixKey;
    private static long duplicateTypeSuffixKey;
    private static int clientLabelIndexMask;
    private static int createPrefixIndexMask;
    private static long createSuffixKey;
    private static long serverLabelMask;
    private static long clientLabelKey;
    private static int duplicateIdPrefixIndex;
    private static int serverLabelIndex;

    static {

        // Keys come from bit-reversed constants; entries that have a mask field use key ^ mask as
        // the seed at the call site, and the others use the key alone.
        createPrefixKey = Long.reverse(-2702306634612818798L);
        // Shift counts are taken mod 32, so this is a rotation: MIN_VALUE >>> 31 gives 1 and
        // MIN_VALUE << 1 gives 0, leaving 1.
        createSuffixIndex = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << ~63 + 1;
        createSuffixKey = Long.reverse(-1837615506157683566L);
        createSuffixMask = Long.reverse(4323455642275676160L);
        idLookupPrefixIndex = Integer.reverse(1073741824);
        idLookupPrefixKey = Long.reverse(-1837615506157683566L);
        idLookupPrefixMask = Long.reverse(4323455642275676160L);
        idLookupSuffixIndex = Integer.reverse(-1073741824);
        idLookupSuffixKey = Long.reverse(-1837615506157683566L);
        idLookupSuffixMask = Long.reverse(4323455642275676160L);
        duplicateIdPrefixIndex = Integer.reverse(536870912);
        duplicateIdPrefixKey = Long.reverse(-1837615506157683566L);
        duplicateIdPrefixMask = Long.reverse(4323455642275676160L);
        // Shifts of 54 and -54 act as 22 and 10; 20971520 is 5 << 22, so the right shift gives 5
        // and the left shift overflows to 0, leaving 5.
        duplicateIdSuffixIndex = 20971520 >>> 54 | 20971520 << -54;
        duplicateIdSuffixIndexMask = Integer.reverse(-1);
        duplicateIdSuffixKey = Long.reverse(-2702306634612818798L);
        duplicateTypePrefixIndex = 196608 >>> 175 | 196608 << ~175 + 1;
        duplicateTypePrefixKey = Long.reverse(-1837615506157683566L);
        duplicateTypePrefixMask = Long.reverse(4323455642275676160L);
        duplicateTypeSuffixIndex = Integer.reverse(-536870912);
        duplicateTypeSuffixKey = Long.reverse(-1837615506157683566L);
        duplicateTypeSuffixMask = Long.reverse(4323455642275676160L);
        clientLabelIndex = Integer.reverse(268435456);
        clientLabelIndexMask = Integer.reverse(-1);
        clientLabelKey = Long.reverse(-2702306634612818798L);
        serverLabelIndex = 18432 >>> 11 | 18432 << -11;
        serverLabelKey = Long.reverse(-1837615506157683566L);
        serverLabelMask = Long.reverse(4323455642275676160L);
        // Together these give ten distinct indexes from 0 to 9: create 0 and 1, id lookup 2 and 3,
        // duplicate id 4 and 5, duplicate type 6 and 7, client 8 and server 9, all within the
        // tables.
        stringKeyIndex = Integer.reverse(0);
        // 0x50000000 has bits 30 and 28 set; reversed, these become bits 1 and 3, so both tables
        // get 10 slots.
        stringTableSize = Integer.reverse(1342177280) ;
        encodedTableSize = Integer.reverse(1342177280);
        // The sizes must be assigned before these arrays are created, and the arrays before
        // initEncodedStrings runs, or the fills and lookups would hit null or out-of-range slots.
        decodedStrings = new String[stringTableSize];
        createPrefixIndexMask = (-1 >>> 207 | -1 << ~207 + 1) & ~0;
        encodedStrings = new String[encodedTableSize];
        initEncodedStrings();
    }

    /**
     * Throws BadPacketException instead of returning a default, so every class that is sent must
     * be registered first.
     */
    public int getId(Class<? extends ByteBufCodec> type) {
        Integer id = classIds.get(type);
        if (id == null) {
            // The message is entry 2, then the class, then entry 3.
            throw new BadPacketException(decodeSite0(idLookupPrefixIndex, idLookupPrefixKey ^ idLookupPrefixMask) + type + decodeSite1(idLookupSuffixIndex, idLookupSuffixKey ^ idLookupSuffixMask));
        }
        return id;
    }

    @Override
    public String toString() {
        // Client instances return entry 8 (its mask is -1, so the index stays 8) and server
        // instances return entry 9.
        return client ? decodeSite2(clientLabelIndex & clientLabelIndexMask, clientLabelKey) : decodeSite3(serverLabelIndex, serverLabelKey ^ serverLabelMask);
    }

    /**
     * The id is autoboxed to Integer for the lookup; an unregistered id throws instead of
     * returning null.
     */
    public ByteBufCodec createPacket(int id) {

        Supplier supplier = packetSuppliersById.get(id);
        if (supplier == null) {
            // The message is entry 0, then the id, then entry 1.
            throw new BadPacketException(decodeSite4(stringKeyIndex & createPrefixIndexMask, createPrefixKey) + id + decodeSite5(createSuffixIndex, createSuffixKey ^ createSuffixMask));
        }

        // The cast holds for every entry added by registerPacket, which only stores Supplier<T>
        // with T extending ByteBufCodec.
        return (ByteBufCodec) supplier.get();
    }


    /**
     * Builds a DES-decrypting Cipher from a key derived from keySeed, then fills encodedStrings
     * from helper decoder methods of other classes. Any throwable, checked or not, escapes
     * unchanged through rethrow; thrown from the static initializer, it surfaces as
     * ExceptionInInitializerError and the class cannot be used.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = 5277406874711293543L;
            long key = keySeed ^ 0x2a09a85fcd5d71e0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian: byte 0 is bits 63 to 56, and for i = 1 the left
            // shift by 8 followed by the unsigned right shift by 56 isolates bits 55 to 48, and so
            // on down to byte 7.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int index = 0, count = 1; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderC2.unmask("", (byte) 3, 69);
                        encodedStrings[1] = StringDecoderG.reveal("", (byte) 3, 70);
                        encodedStrings[2] = StringDecoderC2.unmask("", (byte) 3, 69);
                        encodedStrings[3] = StringDecoderE.unscramble("", (byte) 3, 68);
                        encodedStrings[4] = DescriptorDecryptor.decrypt("", (byte) 3, 65);
                        encodedStrings[5] = StringDecoder.decipher("", (byte) 3, 67);
                        encodedStrings[6] = StringDecoderA4.unmask("", (byte) 3, 69);
                        encodedStrings[7] = StringDecoder06.decrypt("", (byte) 3, 65);
                        encodedStrings[8] = StringDecryptorI.decrypt("", (byte) 3, 65);
                        encodedStrings[9] = StringDecoderA4.decrypt("", (byte) 3, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderC.unscramble("", (byte) 3, 68);
                        encodedStrings[1] = StringDecryptorI.decrypt("", (byte) 3, 65);
                        encodedStrings[2] = StringDecoderB2.decrypt("", (byte) 3, 65);
                        encodedStrings[3] = CipherErrorDecoder.unscramble("", (byte) 3, 68);
                        encodedStrings[4] = StringDecryptorL.reveal("", (byte) 3, 70);
                        encodedStrings[5] = StringDecoder2.unmask("", (byte) 3, 69);
                        encodedStrings[6] = DescriptorDecryptor.unscramble("", (byte) 3, 68);
                        encodedStrings[7] = StringDecoderA2.unmask("", (byte) 3, 69);
                        encodedStrings[8] = StringDecoderA4.reveal("", (byte) 3, 70);
                        encodedStrings[9] = StringDecryptorI.unmask("", (byte) 3, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderB.decode("", (byte) 3, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder11.unscramble("", (byte) 3, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword only tells the compiler that the block ends
            // here.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrapMethod; decrypts one table entry once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each index carries its own seed; XOR with 0x3c and the shared constant gives the 64-bit
        // DES key, which is split into bytes as in initEncodedStrings.
        long key = seed ^ 0x3cL ^ 0x2a09a85fcd5d71e0L;
        // Decrypts only on the first request for an index; later calls return the cached string
        // without touching the cipher.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception, so
                // callers only handle the checked exceptions of the decryption itself.
                throw new RuntimeException(DescriptorDecryptor.decipher("", (byte) 91, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a
            // decryption failure propagates as one of the declared checked exceptions.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }


    // Links each decode call site to the static method a(int, long).
    private static Object bootstrapMethod(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a by name, using the descriptor that DescriptorDecoder produces, and adapts it
        // with asType, so the site's target has exactly the type requested by the linking code.
        try {
            return new MutableCallSite(
                    lookup.findStatic(PacketRegistry.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorDecoder.unmask("", (byte) 103, 69), PacketRegistry.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped together with the requested name and
            // type, keeping the original exception as the cause.
            throw new RuntimeException(
                    StringDecoder11.unscramble("", (byte) 103, 68)
                            + name +
                            StringDecoderA4.unscramble("", (byte) 103, 68)
                            + type.toString(), e);
        }
    }

    /**
     * Adds one id and class pair to both maps; a repeated id or a repeated class throws
     * IllegalArgumentException.
     */
    final <T extends ByteBufCodec> void registerPacket(int id, Supplier<T> supplier, Class<T> type) {
        // put runs before the check, so for a repeated id the new supplier has already replaced
        // the old one when the exception is thrown, while classIds is left unchanged.
        if (packetSuppliersById.put(id, supplier) != null) {
            throw new IllegalArgumentException(decodeSite6(duplicateIdPrefixIndex, duplicateIdPrefixKey ^ duplicateIdPrefixMask) + id + decodeSite7(duplicateIdSuffixIndex & duplicateIdSuffixIndexMask, duplicateIdSuffixKey));
        }
        // For a repeated class the new id has likewise replaced the old one, and
        // packetSuppliersById already holds this id from the line above.
        if (classIds.put(type, id) != null) {
            throw new IllegalArgumentException(decodeSite8(duplicateTypePrefixIndex, duplicateTypePrefixKey ^ duplicateTypePrefixMask) + type + decodeSite9(duplicateTypeSuffixIndex, duplicateTypeSuffixKey ^ duplicateTypeSuffixMask));
        }
    }
    /**
     * Throws its argument unchecked: the cast to T is erased, so checked exceptions pass without
     * being declared, and the RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    /**
     * Links this site on first use and keeps the result in cell 0, which later calls reuse. A
     * LinkageError raised while linking is stored instead, so every later call rethrows that same
     * error without retrying. Cells 2 to 10 serve decodeSite1 to decodeSite9 the same way.
     */
    private static String decodeSite0(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Invokes the bootstrap with this class's lookup, a name and the (int, long) to
                // String type; CallSiteLinkage.site then checks the result.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                // keep may lose a race to another thread, and it returns whichever holder was
                // stored first.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exact static types: int and long arguments and a String result
            // cast, matching decodeType; any other static type would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Any throwable from decryption propagates unchanged, including the checked ones
            // declared by a.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and caching as decodeSite0, using cell 2; its result is entry 3 in getId's
     * message.
     */
    private static String decodeSite1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; toString reaches this site for client instances.
     */
    private static String decodeSite2(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite3(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; createPacket passes index 0 here for the start of its message.
     */
    private static String decodeSite4(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite5(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite6(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; registerPacket passes index 5 here for the end of its duplicate-id message.
     */
    private static String decodeSite7(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSite8(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10, the last cell of the array.
     */
    private static String decodeSite9(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap as a static method of this class with bootstrapType and caches it in
     * cell 1. A ReflectiveOperationException is turned into the matching LinkageError and cached,
     * so the lookup is tried only once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketRegistry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the cached LinkageError if the lookup failed; otherwise returns the handle.
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the same shape as bootstrapMethod.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) to String, the shape of a and of every decodeSite target.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    /**
     * Holds, for each cell, either a linked value or the LinkageError that linking raised, in one
     * fixed array shared by all threads.
     */
    private static final class CallSiteLinkage {
        /**
         * Eleven cells: 0 and 2 to 10 belong to the ten decodeSite methods, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored holder permanent; a later one is
            // dropped, and reading the cell back returns the winner.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * Replays a stored failure on every access instead of returning a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap and accepts the result only if it is a CallSite whose target type
         * equals arguments[2], the requested type. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when it has one, else the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked throw as rethrow, used by the decodeSite methods so that exceptions
         * from invokeExact reach callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
