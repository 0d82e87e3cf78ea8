/*
 * Keeps a table of encrypted strings and decrypts entries on demand, then uses some of them to
 * build three server entries that callers pass to a ClassLoaderFactory. Static setup first fills
 * encodedStrings from helper classes. Each stringSite method then links a call site through a
 * cached bootstrap handle and invokes its target with an index and a key. The bootstrap binds that
 * target to a, which derives a DES key from the long, decrypts the Base64 entry at that index and
 * caches the text in decodedStrings. CallSiteLinkage stores each linked site, or its linkage
 * error, in a shared atomic array and keeps only the first result stored for each slot.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecoder5 {

    /**
     * Sizes decodedStrings. a reads decodedStrings and encodedStrings with the same index, so this
     * capacity must cover every index a string site passes.
     */
    private static int decodedCapacity = -2147483645 >>> 222 | -2147483645 << ~222 + 1;
    private static String[] decodedStrings = new String[decodedCapacity];

    /**
     * Filled by initEncodedStrings in the first static block. Each slot holds Base64 text that a
     * decrypts the first time its index is used.
     */
    private static final String[] encodedStrings = new String[Integer.reverse(1879048192)];

    /**
     * Assigned in the static block only after initEncodedStrings, because decrypting it reads
     * encodedStrings.
     */
    public static final String decodedToken;

    static {
        // Must run before any stringSite call, because a reads encodedStrings[index]. The array
        // fields are declared above this block, so static initialization has already created both
        // arrays by this point.
        initEncodedStrings();
        decodedToken = stringSite0(0 >>> 166 | 0 << -166, Long.reverse(-6319459305813612515L));
    }

    /**
     * Initialized after the first static block in textual order, so the encoded table is already
     * filled. It uses the second of the two key expressions that the site calls alternate between.
     */
    private static final String decodedLabel = stringSite1(Integer.reverse(Integer.MIN_VALUE), Long.reverse(21608969524045853L) ^ Long.reverse(-6341068275337658368L));

    /**
     * Shared by resolveEntry and matchesEntry, which both hand this same array to the factory.
     */
    private static final DataFileSource[] entries = new DataFileSource[Integer.reverse(-1073741824)];

    static {
        // Each entry takes four decrypted strings, two flags and an array of data entries. Every
        // flag expression shifts zero, so both flags are false. Every array length also works out
        // to zero, so each entry starts with no data entries.
        entries[Integer.reverse(0)] = new ServerEntry(stringSite2(512 >>> 40 | 512 << -40, Long.reverse(-6319459305813612515L)), stringSite3(6 >>> 225 | 6 << -225 & Integer.reverse(-1), Long.reverse(-6319459305813612515L)), stringSite4((65536 >>> 14 | 65536 << -14) & ~0, Long.reverse(-6319459305813612515L)), stringSite5(Integer.reverse(-1610612736), Long.reverse(21608969524045853L) ^ Long.reverse(-6341068275337658368L)), (0 >>> 94 | 0 << ~94 + 1 & ~0) != 0, (Integer.reverse(0) >>> 190 | Integer.reverse(0) << ~190 + 1) != 0, new DataEntry[0 >>> 191 | 0 << ~191 + 1]);
        entries[Integer.reverse(Integer.MIN_VALUE)] = new ServerEntry(stringSite6(Integer.reverse(1610612736), Long.reverse(21608969524045853L) ^ Long.reverse(-6341068275337658368L)), stringSite7(29360128 >>> 118 | 29360128 << -118, Long.reverse(21608969524045853L) ^ Long.reverse(-6341068275337658368L)), stringSite8(134217728 >>> 184 | 134217728 << -184, Long.reverse(21608969524045853L) ^ Long.reverse(-6341068275337658368L)), stringSite9(Integer.reverse(-1879048192), Long.reverse(-6319459305813612515L)), (0 >>> 76 | 0 << ~76 + 1) != 0, (Integer.reverse(0) >>> 208 | Integer.reverse(0) << ~208 + 1) != 0, new DataEntry[0 >>> 57 | 0 << -57]);
        entries[Integer.reverse(1073741824)] = new ServerEntry(stringSite10(Integer.reverse(1342177280), Long.reverse(21608969524045853L) ^ Long.reverse(-6341068275337658368L)), stringSite11(Integer.reverse(-805306368), Long.reverse(-6319459305813612515L)), stringSite12(Integer.reverse(805306368), Long.reverse(21608969524045853L) ^ Long.reverse(-6341068275337658368L)), stringSite13(Integer.reverse(-1342177280), Long.reverse(21608969524045853L) ^ Long.reverse(-6341068275337658368L)), (0 >>> 76 | 0 << ~76 + 1) != 0, (Integer.reverse(0) >>> 208 | Integer.reverse(0) << ~208 + 1) != 0, new DataEntry[Integer.reverse(0)]);
    }

    // Looked up by name ("a") from the bootstrap method; decrypts and caches one pooled string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key before deriving the DES bytes. The key matters only on the first
        // call for an index, because later calls return the cached text without decrypting.
        key = (key ^ 21) ^ 0x6f2c65824afc6416L;
        // A null slot means the entry has not been decrypted yet. There is no lock, so two threads
        // can both decrypt the same index, and the later write replaces the earlier one.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception
                // whose message comes from another decoder.
                throw new RuntimeException(CipherTextDecoder.fetchString("", (byte) 92, 65));
            }

            // Unpacks the mixed key big-endian into the eight bytes that DESKeySpec reads. Byte 0
            // is bits 63..56, and byte i comes from shifting left by 8*i and then right by 56. For
            // example, 0x0102030405060708L gives the bytes 1, 2, 3, 4, 5, 6, 7, 8.
            byte[] datakey = new byte[8];
            datakey[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                datakey[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array, which matches the
            // DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(datakey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8. Padding
            // or block-size errors propagate as the checked exceptions declared on the method.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Populates encodedStrings from helper decoders. Each helper is called with empty text, the
     * byte 79 and a small selector. Any failure, checked or not, leaves through rethrow and makes
     * class initialization fail.
     */
    private static void initEncodedStrings() {
        try {
            long key = -5181798111191551488L;
            key ^= 0x6f2c65824afc6416L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] datakey = new byte[8];
            datakey[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                datakey[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(datakey)), new IvParameterSpec(new byte[8]));
            // The loop bound is the number of passes. With one pass only i = 0 reaches the switch,
            // and case 0 writes slots 0 through 13.
            byte passes = 1;

            for (int i = 0; i < passes; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ChannelStringsH.fetchString("", (byte) 79, 65);
                        encodedStrings[1] = ChannelStringsC.loadString("", (byte) 79, 66);
                        encodedStrings[2] = ReflectionUtil.decodeString("", (byte) 79, 69);
                        encodedStrings[3] = EncodedStringDecoder.readString("", (byte) 79, 67);
                        encodedStrings[4] = ChannelStringsE.loadString("", (byte) 79, 66);
                        encodedStrings[5] = StringDecoder7.decodeString("", (byte) 79, 69);
                        encodedStrings[6] = MethodTypeDecoder.loadString("", (byte) 79, 66);
                        encodedStrings[7] = EncodedStringDecoder.resolveString("", (byte) 79, 68);
                        encodedStrings[8] = StringDecoder.loadString("", (byte) 79, 66);
                        encodedStrings[9] = ConnectionLimiter.fetchString("", (byte) 79, 65);
                        encodedStrings[10] = StringDecoderC3.readString("", (byte) 79, 67);
                        encodedStrings[11] = ChannelStringsA.readString("", (byte) 79, 67);
                        encodedStrings[12] = StringDecoderC.loadString("", (byte) 79, 66);
                        encodedStrings[13] = ConnectionLimiter.decodeString("", (byte) 79, 69);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStringDecoder2.fetchString("", (byte) 79, 65);
                        encodedStrings[1] = EncodedStringDecoder.decodeString("", (byte) 79, 69);
                        encodedStrings[2] = KeyedTextDecoder.resolveString("", (byte) 79, 68);
                        encodedStrings[3] = ChannelStringsA.resolveString("", (byte) 79, 68);
                        encodedStrings[4] = ErrorMessageDecoder.readString("", (byte) 79, 67);
                        encodedStrings[5] = MethodDescriptorDecoder.readString("", (byte) 79, 67);
                        encodedStrings[6] = ChallengeStore.fetchString("", (byte) 79, 65);
                        encodedStrings[7] = ErrorMessageDecoder.obtainString("", (byte) 79, 70);
                        encodedStrings[8] = ChannelStringsE.loadString("", (byte) 79, 66);
                        encodedStrings[9] = ChannelStringsC.resolveString("", (byte) 79, 68);
                        encodedStrings[10] = StringDecoderB.decodeString("", (byte) 79, 69);
                        encodedStrings[11] = CipherTextDecoder.decodeString("", (byte) 79, 69);
                        encodedStrings[12] = ChannelStringsG.readString("", (byte) 79, 67);
                        encodedStrings[13] = ChannelStringsC.fetchString("", (byte) 79, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder8.obtainString("", (byte) 79, 70);
                        break;
                    case 4:
                        encodedStrings[0] = ChannelStringsB.obtainString("", (byte) 79, 70);
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked Throwable escape this void method unchanged, so the static
            // initializer fails with the original throwable.
            throw rethrow(thrown);
        }
    }

    /**
     * Passes the shared entries array itself to the factory and returns whatever loader the
     * factory builds from it.
     */
    public static DriverClassLoader resolveEntry(ClassLoaderFactory factory) {
        return factory.createLoader(entries);
    }

    /**
     * Links one string site. It finds the static method a, using a type parsed from a descriptor
     * that ConnectionLimiter supplies, adapts that handle to the requested type with asType and
     * wraps it in a MutableCallSite. The name argument appears only in the failure message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringDecoder5.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConnectionLimiter.resolveString("", (byte) 62, 68), StringDecoder5.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // A failed lookup or type adaptation becomes an unchecked exception that carries the
            // site name and the requested type, with the original exception as its cause.
            throw new RuntimeException(ChannelStringsB.decodeString("", (byte) 62, 69) + name + StringDecoderG.obtainString("", (byte) 62, 70) + type.toString(), ex);
        }
    }

    /**
     * Asks the factory whether it accepts the same shared entries array. The answer comes entirely
     * from the factory.
     */
    public static boolean matchesEntry(ClassLoaderFactory factory) {
        return factory.accepts(entries);
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0 of CallSiteLinkage.cells. The first call links through bootstrapHandle, and
     * later calls reuse the stored site. A linkage failure is stored too, so every later call
     * rethrows the same LinkageError from get.
     */
    private static String stringSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores a value only if the slot is still empty. When threads race, each one
                // uses whichever linkage won.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(0, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            // invokeExact needs the handle type to be exactly (int,long)String. bootstrap adapted
            // a to that type with asType, and site() has already checked that the target type
            // equals stringSiteType.
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            // pass rethrows the throwable unchanged, so checked errors from a, such as
            // BadPaddingException, reach the caller unwrapped.
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * All fourteen sites share slot 1, so the handle lookup runs once no matter which site links
     * first.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method of this class with the (Lookup, String,
                // MethodType)Object shape, which site() later invokes with three arguments.
                MethodHandle handle = MethodHandles.lookup().findStatic(StringDecoder5.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are converted into the matching LinkageError so they can be
                // cached and rethrown the same way as direct linkage errors.
                LinkageError error = CallSiteLinkage.failure(ex);
                linked = CallSiteLinkage.keep(1, null, error);
            } catch (LinkageError err) {
                linked = CallSiteLinkage.keep(1, null, err);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * This is the shape site() relies on: a lookup, a name and a requested type in, and a call
     * site out as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every string site is linked to this type. It reaches site() as args[2], which is compared
     * with the linked target's type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Follows the same linking steps as stringSite0 but on slot 2. Slot 1 belongs to
     * bootstrapHandle, so from here on stringSite N uses slot N+1.
     */
    private static String stringSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(2, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Slot 3. It uses the same link-once, invoke-each-time path as the other sites.
     */
    private static String stringSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(3, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(4, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(5, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(6, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(7, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(8, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(9, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(10, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(11, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(12, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String stringSite12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(13, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Uses slot 14, the last of the fifteen cells.
     */
    private static String stringSite13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep(14, null, ex);
            }
        }

        CallSite site = (CallSite) linked.get();

        try {
            MethodHandle target = site.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    // Caches each linked call site (or its linkage failure) once per slot.
    private static final class CallSiteLinkage {
        /**
         * Fifteen slots: 0 and 2 through 14 for the fourteen string sites, and 1 for the bootstrap
         * handle. A null slot means that site or handle has not been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(15);
        /**
         * Every shown call to keep sets either a value or an error and passes null for the other.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object val, LinkageError cause) {
            this.value = val;
            this.error = cause;
        }

        /**
         * Publishes a cell only if the slot is empty, then returns whatever the slot holds. The
         * first stored result for each slot, including a failure, is therefore kept for good.
         */
        static CallSiteLinkage keep(int slot, Object val, LinkageError cause) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(val, cause));
            return cells.get(slot);
        }

        /**
         * Rethrows the stored LinkageError on each call, so a failed link keeps failing the same
         * way instead of retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]. Errors pass through unchanged, and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // args[2] is the requested MethodType. A mismatch would make the later invokeExact
                // fail, so it is reported at link time instead.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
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
         * Resolves a constant through a bootstrap that takes at least two parameters, the first
         * being a Lookup. It treats args[2] as the expected Class and passes the bootstrap result
         * through that type's identity handle. Any other bootstrap shape raises
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class type = (Class) args[2];
                    return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception onto a LinkageError. An existing LinkageError cause is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else maps to
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes
         * a NoSuchMethodError with the same message, whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                // Uses the underlying cause when there is one. Otherwise the reflective exception
                // itself becomes the cause.
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        /**
         * The cast to T is erased at run time, so the original throwable is thrown as is. Callers
         * write throw pass(ex) so the compiler treats the call as ending the method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
