/*
 * Turns a Bukkit Location into Base64 text and back, using the shared LocationSerializer to write
 * and read the raw bytes over in-memory data streams. Neither method catches the
 * IllegalArgumentException from malformed Base64 or any unchecked exception from the serializer.
 * When either method hits an IOException, it wraps it in a RuntimeException whose message is a
 * string decrypted at run time. That lookup goes through a lazily linked call site: bootstrap
 * method c binds the call to static method a. Method a decrypts one entry of encryptedStrings,
 * which the static initializer fills, and caches the result in decryptedStrings.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Location;

public class LocationCodec {

    /**
     * Each close and catch index below evaluates to 0, because zero shifted either way is zero and
     * Integer.reverse(0) is 0; 0 is the only valid index into the one-element lists that guard the
     * close calls.
     */
    private final static int dataOutCloseIndex = 0 >>> 205 | 0 << ~205 + 1;
    private final static int byteOutCloseIndex = Integer.reverse(0);
    private final static int dataOutCatchIndex = Integer.reverse(0);
    private final static int byteOutCatchIndex = Integer.reverse(0);
    private static final int siteIndex = Integer.reverse(0);
    /**
     * encodeLocation passes seedA ^ seedB as the key when it builds its error message.
     */
    private final static long seedA = Long.reverse(5995872610400805852L);
    private final static long seedB = Long.reverse(-8791026472627208192L);

    private static final int dataInCloseIndex = (0 >>> 94 | 0 << ~94 + 1) & ~0;
    private static final int byteInCloseIndex = Integer.reverse(0);
    private static final int dataInCatchIndex = (0 >>> 108 | 0 << ~108 + 1) & ~0;
    private static final int byteInCatchIndex = Integer.reverse(0);
    /**
     * Int shifts use only the low five bits, so 103 acts as 7 and ~103 + 1 (that is, -103) acts as
     * 25. 128 >>> 7 is 1 and 128 << 25 overflows to 0, giving 1. The same rotation leaves -1 as -1
     * for mask, so shiftAmount & mask at the decode error path is 1.
     */
    private final static int shiftAmount = 128 >>> 103 | 128 << ~103 + 1;
    private final static int mask = (-1 >>> 82 | -1 << ~82 + 1) & ~0;
    private final static long decodeSeed = Long.reverse(-3083384238378114084L);

    /**
     * Integer.reverse moves bit 30 to bit 1, so both sizes are 2, matching the two slots that
     * initEncryptedStrings fills.
     */
    private static final int cacheSize = Integer.reverse(1073741824);
    private static final int tableSize = Integer.reverse(1073741824);

    private static long keySeed;
    /**
     * Both arrays share indexes: decryptedStrings caches the plaintext of the same slot in
     * encryptedStrings. Static initializers run in textual order, so these arrays exist before the
     * static block writes into them; moving that block above them would leave them null.
     */
    private static String[] decryptedStrings = new String[cacheSize];
    private static String[] encryptedStrings = new String[tableSize];

    static {
        initEncryptedStrings();
    }

    /**
     * Assigned after the static block, so initEncryptedStrings must not use the serializer.
     */
    private static final LocationSerializer locationSerializer = new LocationSerializer();

    public static LocationSerializer getLocationSerializer() {
        return locationSerializer;
    }

    // Fills the encrypted string table; the cipher set up here is not used afterwards.
    private static void initEncryptedStrings() {
        try {
            keySeed = 4306838332110384330L;
            long key = keySeed ^ 0x9681101abc8df83aL;
            Cipher cipherObj = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (22 + 47),
                    (byte) (26 + 57), (byte) (43 + 4), (byte) (16 + 51), (byte) (63 + 3), (byte) (34 + 33),
                    (byte) (39 + 8), (byte) (64 + 16), (byte) (37 + 38), (byte) (49 + 18), 83, (byte) (39 + 14),
                    (byte) (79 + 1), (byte) (11 + 86), (byte) (30 + 70), (byte) (48 + 52), (byte) (17 + 88),
                    (byte) (75 + 35), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (81 + 2)},
                    StandardCharsets.UTF_8));
            // Copies the long into eight bytes, most significant first; (key << 8i) >>> 56
            // isolates byte i counted from the top.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipherObj.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Because stringCount is 1, only case 0 runs; it fills both slot 0 and slot 1.
            int stringCount = 1;
            for (int slot = 0; slot < stringCount; slot++) {
                switch (slot) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings.decodeString("\u0577\u05a3\u057b\u0583\u0570\u059e\u0595\u0594\u05aa\u0561\u0585\u0599\u056e\u05a3\u057a\u058d\u05a2\u05a9\u056d\u0573\u056e\u05b3\u05a2\u05ab\u059b\u0584\u05bd\u05aa\u05b3\u0571\u05bc\u05a0\u0593\u058c\u05c2\u059f\u05b4\u05a2\u05be\u05b7\u059f\u0589\u05b6\u0591",
                                (byte) 109, 69);
                        encryptedStrings[1] = MaskedStrings.decode("\u01a7\u01d3\u01ab\u01b3\u01a0\u01ce\u01c5\u01c4\u01da\u0191\u01b6\u01d8\u01cb\u01b9\u01d1\u01b5\u01d6\u01bf\u01d8\u01b0\u01d3\u01e3\u019a\u01c6\u01e4\u01c5\u01bd\u01e5\u01bb\u01dc\u01cf\u01c8\u01f3\u01a9\u01d2\u01bf\u01d4\u01d1\u01c9\u01f8\u01f6\u01b7\u01bb\u01c1",
                                (byte) 109, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = ShiftedStrings.decodeText("\u054a\u0576\u054e\u0556\u0543\u0571\u0568\u0567\u057d\u0534\u0558\u056c\u0541\u0576\u054d\u0560\u0575\u057c\u0540\u0546\u0541\u0586\u0575\u057e\u056e\u0557\u0590\u057d\u0586\u0544\u058f\u0573\u0584\u0561\u0549\u054f\u056b\u056b\u0567\u0579\u0586\u0550\u059d\u0564",
                                (byte) 109, 68);
                        encryptedStrings[1] = ScrambledStrings.decodeText("\u054a\u0576\u054e\u0556\u0543\u0571\u0568\u0567\u057d\u0534\u0559\u057b\u056e\u055c\u0574\u0558\u0579\u0562\u057b\u0553\u0576\u0586\u053d\u0569\u0587\u0568\u0560\u0588\u055e\u057f\u0572\u056b\u0593\u0587\u056a\u0555\u0567\u0574\u0558\u059c\u0573\u056d\u0589\u0564",
                                (byte) 109, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = MaskedStrings.decodeChars("\u0573\u0547\u0552\u0578\u0539\u054e\u0538\u0536\u0535\u0534\u0569\u053d\u0581\u057f\u0575\u0583\u057c\u0570\u057f\u0579\u055b\u0581\u0559\u055f\u0560\u0559\u058a\u0583\u057e\u0590\u0565\u057d",
                                (byte) 109, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = ObscuredStrings.decodeChars("\u055d\u0562\u054a\u0559\u057a\u0539\u055c\u0535\u0575\u056b\u053b\u0579\u054b\u057d\u0535\u0577\u0559\u053c\u0566\u0567\u055e\u0588\u054f\u0550",
                                (byte) 109, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Passes any failure out unwrapped, checked ones included; leaving the class
            // initializer this way makes the class unusable.
            throw rethrow(t);
        }
    }

    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is folded with two constants before use; for example, a(1, decodeSeed) derives
        // its DES key from decodeSeed ^ 0x61 ^ 0x9681101abc8df83aL.
        long seed = key ^ 0x61L ^ 0x9681101abc8df83aL;
        // Decrypts only on the first request for an index. There is no lock, so concurrent first
        // calls may each decrypt and store.
        if (decryptedStrings[index] == null) {
            Cipher cipherObj;
            SecretKeyFactory factory;
            try {
                cipherObj = Cipher.getInstance(new String(new byte[]{(byte) (54 + 14), (byte) (43 + 26), (byte) (82 + 1),
                        47, (byte) (6 + 61), (byte) (61 + 5), (byte) (50 + 17), (byte) (6 + 41), (byte) (18 + 62),
                        (byte) (34 + 41), (byte) (46 + 21), (byte) (36 + 47), (byte) (46 + 7), (byte) (71 + 9),
                        (byte) (67 + 30), (byte) (13 + 87), 100, (byte) (50 + 55), (byte) (97 + 13), (byte) (13 + 90)},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (38 + 31), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked exception, so the declared
                // checked exceptions come only from key setup and decryption.
                throw new RuntimeException(LogCodec.decode("\u011c\u0129\u0128\u00eb\u012b\u0127\u0122\u012b\u0136\u0125\u00f2\u0125\u0133\u013a\u0130\u012a\u0138\u013e\u00fa\u0467\u048d\u0497\u0489\u0495\u0465\u0475\u0476",
                        (byte) 29, 66));
            }
            // Same big-endian byte split as in initEncryptedStrings, applied to the derived seed.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipherObj.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
            // A wrong key or damaged text surfaces here as BadPaddingException or
            // IllegalBlockSizeException, and nothing is cached for that index.
            byte[] decryptedBytes = cipherObj.doFinal(decodedBytes);
            decryptedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * A null argument returns null. Text that is not valid Base64 throws IllegalArgumentException
     * before any stream is opened, and that exception is not wrapped.
     */
    public static Location decodeLocation(String data) {
        try {
            if (data == null) {
                return null;
            }
            byte[] decoded = Base64.getDecoder().decode(data.getBytes(StandardCharsets.UTF_8));
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decoded);
            Location location;
            // The index checks always pass; the streams are closed inner first, as with try-with-resources.
            try {
                DataInputStream in = new DataInputStream(byteArrayInputStream);
                try {
                    location = locationSerializer.readLocation(in);
                } catch (Throwable e) {
                    if (Collections.singletonList(in).get(dataInCatchIndex) != null) {
                        in.close();
                    }
                    // Rethrows the original failure after closing the data stream; the outer
                    // handler then closes the byte stream as well.
                    throw e;
                }
                if (Collections.singletonList(in).get(dataInCloseIndex) != null) {
                    in.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(byteArrayInputStream).get(byteInCatchIndex) != null) {
                    byteArrayInputStream.close();
                }
                throw e;
            }
            if (Collections.singletonList(byteArrayInputStream).get(byteInCloseIndex) != null) {
                byteArrayInputStream.close();
            }
            return location;
        } catch (IOException e) {
            // Builds the message from cached slot 1 through the first linked call site; the
            // IOException is kept as the cause.
            throw new RuntimeException(decryptSiteOne(shiftAmount & mask, decodeSeed), e);
        }
    }

    // Bootstrap that binds a dynamic call site to a static method of this class; looked up by the name "c".
    private static Object c(MethodHandles.Lookup caller, String dynMethodName, MethodType dynMethodType) {
        try {
            // Finds a static method of this class by the name in the one-byte array and by a
            // descriptor decoded at run time. It adapts the method with asType to the type the
            // caller asked for and wraps it in a MutableCallSite.
            return new MutableCallSite(caller.findStatic(LocationCodec.class, new String(new byte[]{
                    97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder05.decodeString("\u0532\u0554\u0556\u0536\u055a\u0579\u0571\u0587\u0573\u0542\u0580\u0576\u0584\u057e\u0547\u056c\u058e\u058d\u0585\u058b\u0585\u055a",
                    (byte) 78, 69), LocationCodec.class.getClassLoader())).asType(dynMethodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type
            // appended to a decoded prefix.
            throw new RuntimeException(StringDecoder2.decodeText("\u0502\u050f\u050e\u04d1\u0511\u050d\u0508\u0511\u051c\u050b\u04d8\u050b\u0519\u0520\u0516\u0510\u051e\u0524\u04e0\u084d\u0873\u087d\u086f\u087b\u084b\u085b\u085c\u04f4",
                    (byte) 78, 68) + dynMethodName + HiddenStrings.decode("\u0155", (byte) 78, 66) + dynMethodType.toString(),
                    e);
        }
    }

    /**
     * Serializes into an in-memory buffer, then Base64-encodes it. The result is what
     * decodeLocation expects as input.
     */
    public static String encodeLocation(Location location) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String encoded;
            try {
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    locationSerializer.writeLocation(location, dos);
                    // Reads the buffer before dos is closed; this works because DataOutputStream
                    // writes each value straight through to baos.
                    encoded = new String(Base64.getEncoder().encode(baos.toByteArray()), StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    if (Collections.singletonList(dos).get(dataOutCatchIndex) != null) {
                        dos.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(dos).get(dataOutCloseIndex) != null) {
                    dos.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(baos).get(byteOutCatchIndex) != null) {
                    baos.close();
                }
                throw e;
            }
            if (Collections.singletonList(baos).get(byteOutCloseIndex) != null) {
                baos.close();
            }
            return encoded;
        } catch (IOException e) {
            // Builds the message from cached slot 0 through the second linked call site.
            throw new RuntimeException(decryptSiteTwo(siteIndex, seedA ^ seedB), e);
        }
    }

    /**
     * Generic throw lets a checked Throwable leave without being declared; callers write throw
     * rethrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Caches lazily linked call sites and bootstrap handles, or the error that linking raised.
    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds the call site for decryptSiteOne, cell 1 the bootstrap handle, and cell 2
         * the call site for decryptSiteTwo.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever entry is stored first, and returning the stored cell makes
         * racing threads use the same value or error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every later use, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). It insists the result is a CallSite
         * whose target type equals args[2], the requested MethodType. Errors pass through
         * unchanged; any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
         * passed through an identity handle for the class in args[2], so a value of the wrong type
         * fails with ClassCastException, wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error: access to IllegalAccessError,
         * missing method to NoSuchMethodError, missing field to NoSuchFieldError, and anything
         * else to IncompatibleClassChangeError. A LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError linked = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) linked = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linked = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linked = new NoSuchFieldError(error.getMessage());
            // The new errors are built without a cause, so initCause cannot fail here; the cause
            // is the inner cause when there is one.
            linked.initCause(error.getCause() == null ? error : error.getCause());
            return linked;
        }

        /**
         * Same generic throw as rethrow, used so exceptions from the invoked target, including a's
         * checked ones, reach the caller unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Looks up bootstrap c once with signature (Lookup, String, MethodType) returning Object, and
     * caches the handle or the failure in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LocationCodec.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Must match a's signature exactly, since site checks the target type against it and
     * invokeExact uses it.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Links a call site on first use, caches it in cell 0, then invokes its target with the given
     * index and key.
     */
    private static String decryptSiteOne(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // c uses the name argument only in its error message.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) returning String, and these match the
            // adapted target exactly.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Mirrors decryptSiteOne but keeps its own call site in cell 2, so each error path links
     * independently.
     */
    private static String decryptSiteTwo(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }
}
