/*
 * Maps packet ids to packet factories and packet classes back to ids for one side of a connection,
 * and builds packets from ids. register fills both maps and rejects a repeated id or class, while
 * createPacket and idOf read them and throw BadPacketException on a miss. Every error message and
 * toString text is produced at run time: each decodeSiteN method lazily links a call site through
 * a bootstrap handle, caches it in a shared eleven-slot array, and invokes it with an int and a
 * long. The static initializer computes those int and long arguments and sizes and fills the
 * string tables before any instance can be built.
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

/**
 * One instance per side of the connection, and clientSide only changes the toString text. The
 * constructor and register are package-private, so instances and registrations come from this
 * package.
 */
public class PacketRegistry {

    /**
     * Id to factory. register keeps this map and idsByClass as inverses of each other, with one
     * entry per id and one per class.
     */
    private final Map<Integer, Supplier<? extends Message2>> packetFactories = new HashMap<>();
    /**
     * Keyed by the exact Class object, because Class equality is identity, so idOf does not find a
     * subclass of a registered packet class.
     */
    private final Map<Class<?>, Integer> idsByClass = new HashMap<>();
    private final boolean clientSide;

    PacketRegistry(boolean clientSide) {
        this.clientSide = clientSide;
    }

    final <T extends Message2> void register(int id, Supplier<T> supplier, Class<T> pktClass) {
        // put runs before the check, so on a repeated id the new supplier has already replaced the
        // old one when the exception is thrown, and idsByClass is left unchanged.
        Supplier<? extends Message2> replaced = this.packetFactories.put(id, supplier);
        if (replaced != null) {
            throw new IllegalArgumentException(decodeSite0(idShiftHigh, idKeyLow) + id
                    + decodeSite1(idMaskLow & allBitsMask, keyMaskLow));
        }
        // Reached only when the id was new. On a repeated class, packetFactories keeps the new
        // entry and this put has already pointed the class at the new id before the throw.
        Integer replacedId = this.idsByClass.put(pktClass, id);
        if (replacedId != null) {
            throw new IllegalArgumentException(decodeSite2(siteKeyLow, siteKeyHigh) + pktClass
                    + decodeSite3(flagMask, tableKeyHigh ^ seedLow));
        }
    }

    @Override
    public String toString() {
        // Each branch calls its own decode site, so the two sides get different text without any
        // instance state beyond the flag.
        return this.clientSide ? decodeSite4(shiftMaskHigh, keyMaskHigh) : decodeSite5(shiftAmountB, seedHigh);
    }

    public int idOf(Class<? extends Message2> pktClass) {
        // Unregistered classes end here with BadPacketException rather than a null id, so callers
        // never have to unbox a null.
        Integer id = this.idsByClass.get(pktClass);
        if (id == null) {
            throw new BadPacketException(decodeSite6(idShiftLow, tableKeyLow ^ lookupKeyHigh) + pktClass
                    + decodeSite7(idMaskHigh, lookupKeyLow));
        }
        return id;
    }

    /**
     * Bootstrap method for the string lookup call sites.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        try {
            // Resolves a static method of this class whose name and descriptor are built at run
            // time. It adapts that method with asType to the type the caller requested and wraps
            // it in a MutableCallSite, whose target can later be replaced.
            return new MutableCallSite(lookup.findStatic(PacketRegistry.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder14.decode("",
                (byte) 64, 65), PacketRegistry.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message embeds the
            // requested name and type, with the original exception kept as the cause.
            throw new RuntimeException(StringDecoder1.decrypt("",
                (byte) 64, 66) + invokedName + ByteStringTool.restore("", (byte) 64, 68) + invokedType.toString(), e);
        }
    }

    /**
     * Static state shared by the string machinery. The static block below sets all of it except
     * cipherSeed, which initDecryptTable sets.
     */
    private static long cipherSeed;
    private static long seedHigh;
    private static int reversedZero;
    private static long tableKeyLow;
    private static long idKeyLow;
    private static long tableKeyHigh;
    private static int siteKeyLow;
    private static long keyMaskLow;
    private static int flagMask;
    /**
     * Base64 text per index, read by a. It has ten slots once tableSize is computed.
     */
    private static String[] encryptedTable;
    private static long keyMaskHigh;
    private static int shiftMaskHigh;
    private static int shiftAmountA;
    private static int idMaskHigh;
    private static int cacheSize;
    private static long fallbackKeyLow;
    private static int tableSize;
    private static long fallbackKeyHigh;
    /**
     * Memo of decoded strings, using the same indices as encryptedTable. A null slot means that
     * index has not been decoded yet.
     */
    private static String[] decryptCache;
    private static long lookupKeyLow;
    private static long lookupKeyHigh;
    private static int shiftAmountB;
    private static int idShiftLow;
    private static long seedLow;
    private static int idShiftHigh;
    private static long siteKeyHigh;
    private static int idMaskLow;

    /*
     * Indices and keys passed to the string lookup call sites.
     */
    static {
        // A rotate written as two shifts. Java masks int shift distances to five bits, so 110 acts
        // as 14 and -110 as 18. 163840 is 10 << 14, so the right shift gives 10 and the left shift
        // pushes every set bit out, making cacheSize 10.
        cacheSize = 163840 >>> 110 | 163840 << -110;
        // Integer.reverse mirrors the bit order, so 1 << 30 becomes 1 << 1 and idShiftLow is 2.
        idShiftLow = Integer.reverse(1073741824);
        keyMaskHigh = Long.reverse(-8175509001480639992L);
        // 402653184 is 3 << 27. The distance 122 masks to 26, giving 6, and -122 masks to 6, which
        // shifts everything out. The final & ~0 keeps every bit, so the value stays 6.
        siteKeyLow = (402653184 >>> 122 | 402653184 << -122) & ~0;
        idShiftHigh = Integer.reverse(536870912);
        lookupKeyLow = Long.reverse(-8175509001480639992L);
        allBitsMask = -1;
        fallbackKeyHigh = Long.reverse(-8175509001480639992L);
        idMaskHigh = Integer.reverse(-1073741824);
        lookupKeyHigh = Long.reverse(-2017612633061982208L);
        // ~167 + 1 is the two's-complement negation -167, so this is the same rotate. 167 masks to
        // 7, giving 128 >>> 7 = 1, and 128 << 25 overflows to 0.
        shiftAmountA = 128 >>> 167 | 128 << ~167 + 1;
        // Same rotate: 68 masks to 4 and -68 to 28. 160 >>> 4 is 10 and 160 << 28 drops all set
        // bits, so tableSize is 10, matching the indices 0 to 9 that initDecryptTable writes.
        tableSize = (160 >>> 68 | 160 << ~68 + 1) & ~0;
        idMaskLow = Integer.reverse(-1610612736);
        tableKeyHigh = Long.reverse(7677161686863505928L);
        // Must follow the cacheSize assignment; placed earlier, the array would be sized from the
        // default 0.
        decryptCache = new String[cacheSize];
        idKeyLow = Long.reverse(-8175509001480639992L);
        fallbackKeyLow = Long.reverse(-8175509001480639992L);
        // 129 masks to 1, so 18 >>> 1 gives 9, while 18 << 31 loses both set bits, so shiftAmountB
        // is 9.
        shiftAmountB = 18 >>> 129 | 18 << -129;
        siteKeyHigh = Long.reverse(-8175509001480639992L);
        keyMaskLow = Long.reverse(-8175509001480639992L);
        reversedZero = Integer.reverse(0);
        // Must follow the tableSize assignment for the same reason as decryptCache.
        encryptedTable = new String[tableSize];
        seedHigh = Long.reverse(-8175509001480639992L);
        // 896 is 7 << 7, so 896 >>> 7 gives 7 and the left shift by 25 overflows to 0, making
        // flagMask 7.
        flagMask = 896 >>> 7 | 896 << -7;
        shiftMaskHigh = Integer.reverse(268435456);
        tableKeyLow = Long.reverse(7677161686863505928L);
        seedLow = Long.reverse(-2017612633061982208L);
        // Runs last, once encryptedTable exists. Static initializers execute in textual order, so
        // this call happens before the cache field below is assigned, and any decodeSite call
        // reached from here would see cache still null.
        initDecryptTable();
    }

    /**
     * Eleven lazily filled slots: 0 for decodeSite0, 1 for bootstrapHandle, and 2 to 10 for
     * decodeSite1 to decodeSite9. Each slot holds a linked CallSite or MethodHandle, or the
     * LinkageError that linking raised.
     */
    private static final AtomicReferenceArray<Object> cache = new AtomicReferenceArray<Object>(11);

    /**
     * Fills the encrypted string table.
     */
    private static void initDecryptTable() {
        try {
            cipherSeed = 1177477168498954582L;
            long key = cipherSeed ^ 0xc2925f00dd64262L;
            Cipher cipher;
            SecretKeyFactory factory;

            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Big-endian split of key into eight bytes. Shifting left by 8*i and then unsigned
            // right by 56 isolates the i-th byte from the top, so 0x0102030405060708 yields 01
            // through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            int loc = 1;
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // loc bounds the passes. With loc at 1 the loop makes a single pass with i = 0, and
            // that pass fills all ten slots.
            for (int i = 0; i < loc; i++) {
                switch (i) {
                    case 0:
                        encryptedTable[0] = ResourceKeyTable.decrypt("",
                        (byte) 22, 66);
                        encryptedTable[1] = StringDecoder3.restore("",
                        (byte) 22, 68);
                        encryptedTable[2] = StringDecoder08.restore("",
                        (byte) 22, 68);
                        encryptedTable[3] = StringDecoder102.reveal("",
                        (byte) 22, 70);
                        encryptedTable[4] = StringDecoder102.decode("",
                        (byte) 22, 65);
                        encryptedTable[5] = StringDecoder14.expand("",
                        (byte) 22, 69);
                        encryptedTable[6] = CipherMessages.expand("",
                        (byte) 22, 69);
                        encryptedTable[7] = ErrorMessages.decode("",
                        (byte) 22, 65);
                        encryptedTable[8] = StringDecoder09.decode("",
                        (byte) 22, 65);
                        encryptedTable[9] = StringDecoder8.decrypt("",
                        (byte) 22, 66);
                        break;
                    case 1:
                        encryptedTable[0] = StringDecoderL.unscramble("",
                        (byte) 22, 67);
                        encryptedTable[1] = StringDecoder14.restore("",
                        (byte) 22, 68);
                        encryptedTable[2] = StringDecoder7.unscramble("",
                        (byte) 22, 67);
                        encryptedTable[3] = LogCodec.reveal("",
                        (byte) 22, 70);
                        encryptedTable[4] = StringDecoder7.decrypt("",
                        (byte) 22, 66);
                        encryptedTable[5] = ByteStringTool.decrypt("",
                        (byte) 22, 66);
                        encryptedTable[6] = PipelineHelper.decode("",
                        (byte) 22, 65);
                        encryptedTable[7] = StringDecoder8.decode("",
                        (byte) 22, 65);
                        encryptedTable[8] = PipelineHelper.reveal("",
                        (byte) 22, 70);
                        encryptedTable[9] = CipherStrings.reveal("",
                        (byte) 22, 70);
                        break;
                    case 2:
                        encryptedTable[0] = CipherMessages.decode("",
                        (byte) 22, 65);
                        break;
                    case 4:
                        encryptedTable[0] = StringDecoder12.restore("",
                        (byte) 22, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets checked exceptions leave the static initializer undeclared. A non-Error
            // thrown during class initialization reaches callers as ExceptionInInitializerError,
            // while an Error propagates unchanged.
            throw rethrow(t);
        }
    }

    public Message2 createPacket(int packetId) {
        // The id is boxed for the lookup, so any int is accepted. Ids never registered, including
        // negative ones, throw BadPacketException.
        Supplier<? extends Message2> packetSupplier = this.packetFactories.get(packetId);
        if (packetSupplier == null) {
            throw new BadPacketException(decodeSite8(reversedZero, fallbackKeyLow) + packetId
                    + decodeSite9(shiftAmountA, fallbackKeyHigh));
        }
        // Returns whatever the registered supplier yields. Whether each call gives a fresh packet
        // depends on that supplier.
        return packetSupplier.get();
    }

    /**
      * Decodes the string described by {@code encryptedTable[decryptKey]}, and memoizes
      * the result, if needed.
      *
      * @param decryptKey   The index into {@code encryptedTable} to get the encrypted
      *                    string.
      *
      * @param terribleKey
      *                    The key used to decrypt the string.
      *
      * @return            The decoded String.
      */
    private static String a(int decryptKey, long terribleKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory factory;

        // The caller's long is mixed with two constants before being split into key bytes, so the
        // same index decoded with a different long derives a different key.
        long key = terribleKey ^ 0x27L ^ 0xc2925f00dd64262L;
        // Only the first call per index decrypts. Later calls return the memo and ignore the key
        // argument, so a cached index gives the same string whatever long is passed.
        if (decryptCache[decryptKey] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked RuntimeException, so the
                // checked exceptions in the throws clause only come from init and doFinal below.
                throw new RuntimeException(CipherStrings.reveal("",
                        (byte) 50, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Same eight-byte split as in initDecryptTable, then DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first and the cipher output is read as UTF-8. A malformed table
            // entry makes the decoder throw IllegalArgumentException before the cache is written,
            // so the slot stays null.
            decryptCache[decryptKey] = new String(
                cipher.doFinal(Base64.getDecoder().decode(encryptedTable[decryptKey])), StandardCharsets.UTF_8);
        }
        return decryptCache[decryptKey];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // Generic throw trick: the cast to T is erased, so t is thrown as-is, checked or not, and
        // callers need no throws clause. The RuntimeException return type only lets callers write
        // throw rethrow(t).
        throw (T) t;
    }

    /**
     * Rethrows a linkage failure stored in the cache.
     */
    private static Object unwrap(Object cache_info) {
        // Cached failures are stored instead of retried, so every later call for that slot
        // rethrows the same LinkageError instance.
        if (cache_info instanceof LinkageError) {
            throw (LinkageError) cache_info;
        }
        return cache_info;
    }

    private static String decodeSite0(int p0, long p1) {
        // Slot 0 belongs to this site. A null slot means it has not been linked yet.
        Object cache_info = cache.get(0);
        if (cache_info == null) {
            try {
                // site passes its varargs to the bootstrap handle as lookup, name, and type, which
                // is the order bootstrapType declares.
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                // A linkage failure is cached like a success, so linking is attempted at most once
                // per slot once a value is stored.
                cache_info = error;
            }
            // compareAndSet only stores if the slot is still null, and the re-read makes every
            // racing thread use the winner's value. Each slot therefore ends up with exactly one
            // site or one error.
            cache.compareAndSet(0, null, cache_info);
            cache_info = cache.get(0);
        }
        try {
            // invokeExact requires the call's type to be exactly (int, long)String. The String
            // cast and the int and long parameters produce that type, matching decodeType and the
            // check in site.
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            // Anything the target throws, checked or not, escapes unwrapped through rethrow0.
            throw rethrow0(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is shared by every decodeSite method, so the bootstrap handle is resolved once
        // for all of them.
        Object cache_info = cache.get(1);
        if (cache_info == null) {
            try {
                cache_info = MethodHandles.lookup().findStatic(PacketRegistry.class, "", bootstrapType());
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to LinkageError so they fit the cache's
                // stored-error convention and are rethrown by unwrap.
                cache_info = failure(error);
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(1, null, cache_info);
            cache_info = cache.get(1);
        }
        return (MethodHandle) unwrap(cache_info);
    }

    private static MethodType bootstrapType() {
        // The same shape as bootstrapCallSite: Lookup, String, and MethodType in, Object out.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
                MethodType.class });
    }

    private static MethodType decodeType() {
        // The type every decode site must have. site compares each linked target against it.
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String decodeSite1(int p0, long p1) {
        // Same protocol as decodeSite0, using slot 2.
        Object cache_info = cache.get(2);
        if (cache_info == null) {
            try {
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(2, null, cache_info);
            cache_info = cache.get(2);
        }
        try {
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw rethrow0(t);
        }
    }

    private static String decodeSite2(int p0, long p1) {
        // Same protocol, slot 3.
        Object cache_info = cache.get(3);
        if (cache_info == null) {
            try {
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(3, null, cache_info);
            cache_info = cache.get(3);
        }
        try {
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw rethrow0(t);
        }
    }

    private static String decodeSite3(int p0, long p1) {
        Object cache_info = cache.get(4);
        if (cache_info == null) {
            try {
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(4, null, cache_info);
            cache_info = cache.get(4);
        }
        try {
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw rethrow0(t);
        }
    }

    private static String decodeSite4(int p0, long p1) {
        // Same protocol, slot 5. toString reaches this site and decodeSite5.
        Object cache_info = cache.get(5);
        if (cache_info == null) {
            try {
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(5, null, cache_info);
            cache_info = cache.get(5);
        }
        try {
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw rethrow0(t);
        }
    }

    private static String decodeSite5(int p0, long p1) {
        Object cache_info = cache.get(6);
        if (cache_info == null) {
            try {
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(6, null, cache_info);
            cache_info = cache.get(6);
        }
        try {
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw rethrow0(t);
        }
    }

    private static String decodeSite6(int p0, long p1) {
        Object cache_info = cache.get(7);
        if (cache_info == null) {
            try {
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(7, null, cache_info);
            cache_info = cache.get(7);
        }
        try {
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw rethrow0(t);
        }
    }

    private static String decodeSite7(int p0, long p1) {
        Object cache_info = cache.get(8);
        if (cache_info == null) {
            try {
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(8, null, cache_info);
            cache_info = cache.get(8);
        }
        try {
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw rethrow0(t);
        }
    }

    private static String decodeSite8(int p0, long p1) {
        // Same protocol, slot 9. createPacket reaches this site and decodeSite9.
        Object cache_info = cache.get(9);
        if (cache_info == null) {
            try {
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(9, null, cache_info);
            cache_info = cache.get(9);
        }
        try {
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw rethrow0(t);
        }
    }

    private static String decodeSite9(int p0, long p1) {
        // Slot 10 is the last index in the eleven-slot cache.
        Object cache_info = cache.get(10);
        if (cache_info == null) {
            try {
                cache_info = site(bootstrapHandle(), MethodHandles.lookup(), "",
                    decodeType());
            } catch (LinkageError error) {
                cache_info = error;
            }
            cache.compareAndSet(10, null, cache_info);
            cache_info = cache.get(10);
        }
        try {
            return (String) ((CallSite) unwrap(cache_info)).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw rethrow0(t);
        }
    }

    private static Object site(MethodHandle handle, Object... args) {
        try {
            // args[0] is the Lookup, args[1] the name, and args[2] the MethodType, as every
            // decodeSite method passes them.
            Object result = handle.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            // Checking the target type here turns a mismatch into a linkage-time error instead of
            // a failure inside invokeExact.
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error error) {
            throw error;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    @SuppressWarnings("unused")
    private static Object constant(MethodHandle handle, Object... args) {
        try {
            // Requires at least two parameters with a Lookup first. It then passes the handle's
            // result through an identity handle of the class in args[2], which casts it to that
            // class.
            if (handle.type().parameterCount() < 2
                    || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
        } catch (Error error) {
            throw error;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    private static LinkageError failure(ReflectiveOperationException error) {
        // A LinkageError already present as the cause is returned as it is, so it is not wrapped
        // twice.
        if (error.getCause() instanceof LinkageError) {
            return (LinkageError) error.getCause();
        }
        // IncompatibleClassChangeError is the fallback. The later checks replace it for access,
        // method, and field failures, and those three exception types do not overlap.
        LinkageError result = new IncompatibleClassChangeError(error.getMessage());
        if (error instanceof IllegalAccessException) {
            result = new IllegalAccessError(error.getMessage());
        }
        if (error instanceof NoSuchMethodException) {
            result = new NoSuchMethodError(error.getMessage());
        }
        if (error instanceof NoSuchFieldException) {
            result = new NoSuchFieldError(error.getMessage());
        }
        // The fresh error has no cause yet, so initCause cannot fail. It records the underlying
        // cause if there is one, and otherwise the reflective exception itself.
        result.initCause(error.getCause() == null ? error : error.getCause());
        return result;
    }

    private static <T extends Throwable> RuntimeException rethrow0(Throwable t) throws T {
        // Identical to rethrow, and used by the decode sites to let target exceptions escape
        // undeclared.
        throw (T) t;
    }

    /**
     * Declared last but assigned in the static block. Having no initializer of its own, it keeps
     * -1, so idMaskLow & allBitsMask equals idMaskLow.
     */
    private static int allBitsMask;
}
