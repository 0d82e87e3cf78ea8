/*
 * Turns Base64 text into a Bukkit Location by reading it through the holder's location serializer,
 * and exposes that serializer and an item serializer. Error text is fetched by id through a lazily
 * linked call site: lookupString asks bootstrapHandle for a bootstrap handle, builds the site once
 * and caches it, or the linkage error, in CallSiteCache slots. Table entries are decrypted from
 * Base64 on first use and kept in a cache array, so the table must be filled before lookups. The
 * key comes from a 64-bit value XORed with a fixed mask and split into eight big-endian bytes for
 * a DESKeySpec.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.serializer.item.ItemSerializer;
import com.prisarel.antibot.lib.ncore.bukkit.serializer.location.LocationSerializer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Location;

public class LocationStringCodec {

    private static String[] strings;
    private static String[] cache;
    private static long seed;
    private static int innerErrorIndex;
    private static int guard;
    private static int marker;
    private static long keyPart;
    private static int ioErrorMessageId;
    private static int outerErrorIndex;
    private static long keyMask;
    private static long ioErrorKey;
    private static int token;
    private static int innerCloseIndex;
    private static int tally;
    private static int pivot;
    private static int stamp;

    // Decrypts the string table entry with the given id once and caches it.
    private static String decryptString(int id, long index) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's index is XORed with a fixed mask, and the result is the 64-bit value the
        // key bytes are cut from.
        long mask = 0x5f ^ 0x67f469269e58b1aeL;
        long xi = index ^ mask;
        // Decryption runs only while the slot is still null, so each id is decrypted at most once
        // after it succeeds; a failure leaves the slot null and the next call tries again.
        if (SerializerHolder.cache[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                        68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                        68, 69, 83
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A missing cipher or key factory algorithm is turned into an unchecked
                // RuntimeException rather than one of the declared checked exceptions.
                throw new RuntimeException(TextDecoder.decode("\u00f6\u0103\u0102\u00c5\u0105\u0101\u00fc\u0105\u0110\u00ff\u00cc\u00ff\u010d\u0114\u010a\u0104\u0112\u0118\u00d4\u046f\u043a\u0443\u0451\u044a\u0474\u0452\u046d\u0456\u0476\u0476\u0463",
                        (byte) 10, 66));
            }
            byte[] bytes = new byte[8];
            // The key bytes are xi in big-endian order: for i = 1, xi << 8 >>> 56 keeps the
            // second-highest byte, so xi = 0x0102030405060708 gives the bytes 01 through 08.
            bytes[0] = (byte) (xi >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (xi << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes as the key; generateSecret can throw
            // InvalidKeySpecException, which the method declares.
            SecretKey key = factory.generateSecret(new DESKeySpec(bytes));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a new eight-byte array.
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text; its decoded bytes are decrypted and read as UTF-8
            // before being stored in the cache slot.
            SerializerHolder.cache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(SerializerHolder.strings[id])), StandardCharsets.UTF_8);
        }
        return SerializerHolder.cache[id];
    }

    // Bootstrap method that links a call site to the string table lookup.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method on SerializerHolder whose name and descriptor are decoded
            // at runtime, then adapts it with asType to the type the caller asked for, inside a
            // MutableCallSite whose target can be replaced later.
            return new MutableCallSite(lookup.findStatic(SerializerHolder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u050d\u052f\u0531\u0511\u0535\u0554\u054c\u0562\u054e\u051d\u055b\u0551\u055f\u0559\u0522\u0547\u0569\u0568\u0560\u0566\u0560\u0535",
                    (byte) 41, 70), SerializerHolder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message ends with
            // the requested name and type, with the original exception kept as cause.
            throw new RuntimeException(MessageDecoder.decode("\u0134\u0141\u0140\u0103\u0143\u013f\u013a\u0143\u014e\u013d\u010a\u013d\u014b\u0152\u0148\u0142\u0150\u0156\u0112\u04ad\u0478\u0481\u048f\u0488\u04b2\u0490\u04ab\u0494\u04b4\u04b4\u04a1\u012a",
                    (byte) 41, 66) + name + LabelDecoder.decode("\u051f", (byte) 41, 70)
                    + type.toString(), ex);
        }
    }

    private static ItemSerializer itemSerializer;
    private static LocationSerializer locationSerializer;

    /**
     * Both getters return whatever the holder's static fields currently hold, which is null until
     * something assigns them.
     */
    public static LocationSerializer getLocationSerializer() {
        return SerializerHolder.locationSerializer;
    }

    public static ItemSerializer getItemSerializer() {
        return SerializerHolder.itemSerializer;
    }

    /**
     * Returns null for null input; otherwise Base64-decodes the UTF-8 bytes and lets the location
     * serializer read the result from a DataInputStream.
     */
    public static Location decodeLocation(String str) {
        try {
            if (str == null) {
                return null;
            }
            // Malformed Base64 makes the decoder throw IllegalArgumentException, which is not
            // caught here and reaches the caller unchanged.
            byte[] bytes = Base64.getDecoder().decode(str.getBytes(StandardCharsets.UTF_8));
            // try-with-resources closes both streams even when deserialization throws.
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes); DataInputStream dis = new DataInputStream(bais)) {
                return SerializerHolder.locationSerializer.deserializeLocation(dis);
            }
        } catch (IOException ex) {
            // I/O failures are rethrown unchecked with a message fetched through lookupString,
            // using the stored key XORed with its mask, so the call site is linked here on the
            // first failure.
            throw new RuntimeException(lookupString(SerializerHolder.ioErrorMessageId,
                    SerializerHolder.ioErrorKey ^ SerializerHolder.ioErrorKeyMask), ex);
        }
    }

    /**
     * Sets the seed, builds a key the same way decryptString does, and fills the encrypted string
     * table entries.
     */
    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        SerializerHolder.seed = 2932343928284342663L;
        long mask = 0x67f469269e58b1aeL;
        long xi = SerializerHolder.seed ^ mask;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{
                68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103
        }, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{
                68, 69, 83
        }, StandardCharsets.UTF_8));
        byte[] bytes = new byte[8];
        bytes[0] = (byte) (xi >>> 56);
        for (int i = 1; i < 8; ++i) {
            bytes[i] = (byte) (xi << i * 8 >>> 56);
        }
        SecretKey key = factory.generateSecret(new DESKeySpec(bytes));
        cipher.init(2, key, new IvParameterSpec(new byte[8]));
        // The loop bound is 1, so i takes only the value 0 and entries 0 and 1 come from case 0.
        for (int i = 0; i < 1; ++i) {
            switch (i) {
                case 0: {
                    SerializerHolder.strings[0] = EntryDecoder.decode("\u053d\u0539\u0525\u054c\u0540\u052f\u056e\u0562\u0574\u0553\u055e\u0575\u0535\u0579\u0538\u0545\u054b\u0558\u0552\u0535\u057b\u053e\u056c\u054c\u053f\u0572\u0554\u0581\u0567\u0566\u0562\u0586\u0555\u0574\u0559\u0579\u0586\u0568\u0589\u055f\u056e\u0546\u0550\u055a",
                            (byte) 54, 70);
                    SerializerHolder.strings[1] = PayloadDecoder.decode("\u0136\u0132\u011e\u0145\u0139\u0128\u0167\u015b\u016d\u014c\u0156\u013a\u0158\u013b\u0140\u0160\u0151\u0166\u0171\u0132\u0163\u0145\u0130\u0145\u0134\u0153\u014f\u016f\u0175\u0154\u0181\u014d\u0143\u0143\u017a\u013d\u0152\u0165\u0168\u0168\u017b\u015a\u0145\u0153",
                            (byte) 54, 66);
                    break;
                }
                case 1: {
                    SerializerHolder.strings[0] = BlockDecoder.decode("\u053d\u0539\u0525\u054c\u0540\u052f\u056e\u0562\u0574\u0553\u055e\u0575\u0535\u0579\u0538\u0545\u054b\u0558\u0552\u0535\u057b\u053e\u056c\u054c\u053f\u0572\u0554\u0581\u0567\u0566\u0562\u0586\u0587\u0542\u054d\u058f\u0548\u054c\u054f\u0563\u0560\u056d\u058b\u055a",
                            (byte) 54, 69);
                    SerializerHolder.strings[1] = ChunkDecoder.decode("\u0136\u0132\u011e\u0145\u0139\u0128\u0167\u015b\u016d\u014c\u0156\u013a\u0158\u013b\u0140\u0160\u0151\u0166\u0171\u0132\u0163\u0145\u0130\u0145\u0134\u0153\u014f\u016f\u0175\u0154\u0181\u014d\u013a\u0151\u0145\u015e\u015b\u017d\u0140\u014a\u0158\u0189\u016a\u0153",
                            (byte) 54, 65);
                    break;
                }
                case 2: {
                    SerializerHolder.strings[0] = SegmentDecoder.decode("\u04a7\u048f\u04c5\u049e\u04a6\u04c4\u04af\u04ac\u04d4\u048f\u04d5\u04a5\u04ce\u04be\u04d6\u04d0\u04d7\u04d6\u04b6\u04db\u049d\u04e3\u04aa\u04ab",
                            (byte) 54, 67);
                    break;
                }
                case 4: {
                    SerializerHolder.strings[0] = MessageDecoder.reveal("\u0137\u0153\u0162\u0145\u013d\u0131\u0127\u012a\u0145\u012d\u0144\u013a\u0148\u0165\u013e\u013c\u014d\u0141\u0155\u0176\u0169\u0141\u013e\u013f",
                            (byte) 54, 65);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Slot 0 of CallSiteCache holds the linked call site. The first call builds it by invoking the
     * bootstrap handle with a lookup, a name and siteType. If that throws a LinkageError, the
     * error is stored instead, so every later call rethrows it without retrying.
     */
    private static String lookupString(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
        } catch (LinkageError ex) {
            linked = CallSiteCache.keep(0, null, ex);
        }
        try {
            // invokeExact needs a target of exactly (int, long) returning String, which
            // CallSiteCache.site checked against siteType when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            // pass rethrows any Throwable, checked ones included, without wrapping it.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 1 caches a handle to the static method c on SerializerHolder with the bootstrapType
     * signature. Reflective failures are first turned into the matching LinkageError so that get
     * can rethrow them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(SerializerHolder.class, "c", bootstrapType()), null);
        } catch (ReflectiveOperationException ex) {
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
        } catch (LinkageError ex) {
            linked = CallSiteCache.keep(1, null, ex);
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature of a standard bootstrap method: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class[] p = null;
        p = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * Type of the linked call site: it takes the string id and key and returns the text.
     */
    private static MethodType siteType() {
        Class[] p = null;
        p = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one cell per slot, so each
     * slot is resolved once.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(2);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only if the slot is empty; reading the slot back
         * returns the winner, so threads that race on first use all share one result.
         */
        static CallSiteCache keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is rethrown on every access instead of returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]. Errors pass through, and other throwables
         * become a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Like site, but for a bootstrap that yields a plain value. The handle must take at least
         * two parameters and start with Lookup, and its result is passed through an identity
         * handle of the class in args[2], which converts it to that type.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their matching error, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when there is one, else the
            // exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the compiler lets checked exceptions escape; the
         * RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
