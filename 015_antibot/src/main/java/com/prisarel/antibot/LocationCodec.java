/*
 * Converts a Bukkit Location to Base64 text and back, through a shared LocationSerializer that
 * writes to and reads from data streams over in-memory byte arrays. The static block sizes two
 * string tables, fills the encrypted one through initStrings, and builds the serializer, so encode
 * and decode depend on class initialization having completed. When an IOException occurs, the
 * exception message comes from decryptLinked0 or decryptLinked1. Each of these links a call site
 * once, through bootstrapHandle and c, and caches either the result or the linkage error in
 * Linkage.cells. The linked target a then decrypts and caches the requested table entry.
 */
package com.prisarel.antibot;

import static java.nio.charset.StandardCharsets.UTF_8;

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
     * Assigned inside initStrings, where it is XORed with a fixed constant to give the key
     * material for that method's cipher.
     */
    private static long cipherKey;
    private static final LocationSerializer serializer;
    /**
     * siteSeedA XOR siteSeedB becomes the key argument on encode's error path; both values are set
     * in the static block through Long.reverse.
     */
    private static long siteSeedA;
    private static long siteSeedB;
    /**
     * siteBase & siteMask is 1 & -1, which is 1; that is the table index used on decode's error
     * path, with siteSeed as its key.
     */
    private static int siteBase;
    private static int siteMask;
    private static long siteSeed;
    /**
     * Both table sizes are 2, so any index that reaches a must be 0 or 1, or the array access
     * throws.
     */
    private static int decryptedTableSizeValue;
    private static int stringTableSize;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    /**
     * All of these index fields are computed as 0 in the static block.
     * Collections.singletonList(stream).get(0) returns the stream itself, which is non-null, so
     * every guarded close in encode and decode runs.
     */
    private static int byteStreamCloseIndex;

    private static int outputErrorIndex;

    private static int byteStreamErrorIndex;

    private static int siteIndex;

    private static int inputCloseIndex;

    private static int byteInCloseIndex;

    private static int inputErrorIndex;

    private static int byteInErrorIndex;

    private static int outputCloseIndex;

    public static LocationSerializer getSerializer() {
        return serializer;
    }

    /**
     * Derives effectiveKey from cipherKey, prepares a cipher in decrypt mode with an 8-byte key
     * and a zero IV, then fills encryptedStrings through the switch loop.
     */
    private static void initStrings() {
        cipherKey = -3777240167415204379L;
        long effectiveKey = cipherKey ^ 0xcc05e6f4d9ef15bcL;
        try {
            // 1. Create cipher
            Cipher cipher = Cipher.getInstance(new String(new byte[] {0x44, 0x45, 0x53, 0x2F, 0x43, 0x42, 0x43, 0x2F,
                                                                     0x50, 0x4B, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64,
                                                                     0x64, 0x69, 0x6E, 0x67}, UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {0x44, 0x45, 0x53},
                                                                                  UTF_8));

            // 2. Create key bytes
            byte[] keyBytes = new byte[8]; // Standard DES key length is 8
            long k = effectiveKey;
            // Splits the long into bytes, most significant first: shifting left moves the wanted
            // byte to the top, and >>> 56 brings it down. For example, k = 0x0102030405060708
            // gives the bytes 01 through 08.
            keyBytes[0] = (byte)(k >>> 56);
            keyBytes[1] = (byte)((k << 8) >>> 56);
            keyBytes[2] = (byte)((k << 16) >>> 56);
            keyBytes[3] = (byte)((k << 24) >>> 56);
            keyBytes[4] = (byte)((k << 32) >>> 56);
            keyBytes[5] = (byte)((k << 40) >>> 56);
            keyBytes[6] = (byte)((k << 48) >>> 56);
            keyBytes[7] = (byte)((k << 56) >>> 56);

            // 3. Init cipher
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                       // 4. Init IV with 8 zero bytes
                       new IvParameterSpec(new byte[8]));
            // Because the bound is 1, the loop makes a single pass with tmpIdx 0, and that case
            // fills entries 0 and 1, which a later decrypts.
            int tmpIdx = 0;
            while (tmpIdx < 1) {
                switch (tmpIdx) {
                case 2:
                    encryptedStrings[0] = StringDecoderF.decode("\u00e6\u0122\u00ea\u0104\u012d\u00fb\u00e6\u00e8\u010a\u0128\u0101\u010d\u010a\u010c\u0129\u00eb\u0130\u0108\u012a\u00f6\u013a\u00fc\u010d\u012e\u013f\u012e\u0121\u0143\u013c\u0127\u0131\u0136",
                                                                    (byte) 25,
                                                                    65);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoderC2.decode("\u046f\u0444\u043b\u046b\u0437\u045b\u0475\u046c\u0453\u047a\u0478\u0482\u0465\u0438\u045d\u0441\u0465\u0463\u0449\u0480\u0478\u048f\u0467\u044b\u044e\u044a\u0485\u0483\u046e\u0465\u0461\u0470\u0484\u0450\u045b\u0488\u0492\u0473\u049b\u0479\u046d\u0479\u046f\u0468",
                                                                       (byte) 25,
                                                                       68);
                    encryptedStrings[1] = StringDecoderB2.decode(
                                                                                "\u0544\u0519\u0510\u0540\u050c\u0530\u054a\u0541\u0528\u054f\u054c\u0522\u0546\u0533\u0550\u054c\u0546\u052a\u0531\u051d\u052b\u0560\u052f\u051f\u0551\u053c\u0523\u0543\u052a\u0523\u054c\u0538\u054f\u053a\u0558\u0562\u055d\u054a\u0569\u054d\u0540\u054c\u0540\u053d",
                                                                                (byte) 25,
                                                                                70);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoderG.decode(
                                                                       "\u0465\u0438\u044d\u043b\u0447\u0458\u0467\u0437\u044e\u0483\u043b\u0453\u043c\u0476\u0442\u047a\u0454\u0449\u045e\u0479\u0443\u047c\u0453\u0454",
                                                                       (byte) 25, 68);
                    break;
                case 0:
                    encryptedStrings[0] = StringDecoderG.decrypt(
                                                                    "\u046f\u0444\u043b\u046b\u0437\u045b\u0475\u046c\u0453\u047a\u0478\u0482\u0465\u0438\u045d\u0441\u0465\u0463\u0449\u0480\u0478\u048f\u0467\u044b\u044e\u044a\u0485\u0483\u046e\u0465\u0461\u0470\u0456\u049b\u0458\u0454\u0478\u0456\u0474\u047b\u0475\u0498\u047f\u0468",
                                                                    (byte) 25, 67);
                    encryptedStrings[1] = StringDecoderB3.decode(
                                                                                "\u0120\u00f5\u00ec\u011c\u00e8\u010c\u0126\u011d\u0104\u012b\u0128\u00fe\u0122\u010f\u012c\u0128\u0122\u0106\u010d\u00f9\u0107\u013c\u010b\u00fb\u012d\u0118\u00ff\u011f\u0106\u00ff\u0128\u0114\u00fc\u0140\u011e\u0105\u012f\u0145\u012d\u0146\u0144\u0147\u0142\u0119",
                                                                                (byte) 25, 66);
                    break;
                default:
                    break;
                }
                tmpIdx++;
            }
        } catch (Throwable err) {
            // rethrow throws the caught Throwable unchanged, so failures in the static initializer
            // surface as the original error rather than a wrapper.
            throw rethrow(err);
        }
    }

    // Looked up by name from the bootstrap method c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the caller's key with 0x58 and the same constant used in initStrings, giving the 64
        // bits that become the cipher key.
        long k = key ^ 0x58L ^ 0xcc05e6f4d9ef15bcL;

        // Decrypts lazily: only the first request for an index builds a cipher; later requests
        // return the cached plaintext. The method has no locking, so concurrent first calls may
        // each decrypt the entry.
        if (decryptedStrings[index] == null) {

            // 1. Create cipher
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {0x44, 0x45, 0x53, 0x2F, 0x43, 0x42, 0x43, 0x2F,
                                                                   0x50, 0x4B, 0x43, 0x53, 0x35, 0x50, 0x61, 0x64,
                                                                   0x64, 0x69, 0x6E, 0x67}, UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {0x44, 0x45, 0x53}, UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException with a runtime-decoded message.
                throw new RuntimeException(ErrorMessages.decode(
                              "\u01ac\u01b9\u01b8\u017b\u01bb\u01b7\u01b2\u01bb\u01c6\u01b5\u0182\u01b5\u01c3\u01ca\u01c0\u01ba\u01c8\u01ce\u018a\u0523\u0525\u0518\u051d\u0513\u051a\u0516\u051b\u0507\u052d\u051d",
                              (byte) 101,
                              65));
            }

            // 2. Create key bytes
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            keyBytes[1] = (byte)((k << 8) >>> 56);
            keyBytes[2] = (byte)((k << 16) >>> 56);
            keyBytes[3] = (byte)((k << 24) >>> 56);
            keyBytes[4] = (byte)((k << 32) >>> 56);
            keyBytes[5] = (byte)((k << 40) >>> 56);
            keyBytes[6] = (byte)((k << 48) >>> 56);
            keyBytes[7] = (byte)((k << 56) >>> 56);

            // 3. Init cipher using keyBytes
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                       // 4. Init IV with 8 zero bytes
                       new IvParameterSpec(new byte[8]));

            // The entry is Base64-decoded, then decrypted. A wrong key usually fails the padding
            // check in doFinal with BadPaddingException, which propagates to the caller.
            decryptedStrings[index] = new String(
                                                           cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                                                           UTF_8);
        }

        return decryptedStrings[index];

    }

    /**
     * Encode a location to base64 string
     */
    public static String encode(Location location) {
        // The nested try blocks close the data stream first and the byte stream second, on both
        // the success path and the failure path. Only an IOException is converted to a
        // RuntimeException; any other Throwable propagates unchanged through the inner rethrows.
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            String encoded;
            try {
                DataOutputStream os = new DataOutputStream(byteStream);
                try {
                    serializer.writeLocation(location, os);
                    // DataOutputStream passes writes straight to byteStream without buffering, so
                    // the bytes are complete before os is closed.
                    encoded = new String(Base64.getEncoder().encode(byteStream.toByteArray()), UTF_8);
                } catch (Throwable e) {
                    if (Collections.singletonList(os).get(outputErrorIndex) != null) {
                        os.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(os).get(outputCloseIndex) != null) {
                    os.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(byteStream).get(byteStreamErrorIndex) != null) {
                    byteStream.close();
                }
                throw e;
            }
            if (Collections.singletonList(byteStream).get(byteStreamCloseIndex) != null) {
                byteStream.close();
            }
            return encoded;
        } catch (IOException e) {
            // With siteIndex 0, the message is table entry 0, decrypted with the key siteSeedA ^
            // siteSeedB.
            throw new RuntimeException(decryptLinked0(siteIndex, siteSeedA ^ siteSeedB), e);
        }
    }

    /**
     * Decode a location from string
     */
    public static Location decode(String string) {
        // A null input returns null. Malformed Base64 makes the decoder throw
        // IllegalArgumentException, which is not caught here.
        try {
            if (string == null) return null;

            byte[] buffer = Base64.getDecoder().decode(string.getBytes(UTF_8));
            ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
            Location location;
            try {
                DataInputStream is = new DataInputStream(byteStream);
                try {
                    location = serializer.readLocation(is);
                } catch (Throwable e) {
                    if (Collections.singletonList(is).get(inputErrorIndex) != null) {
                        is.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(is).get(inputCloseIndex) != null) {
                    is.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(byteStream).get(byteInErrorIndex) != null) {
                    byteStream.close();
                }
                throw e;
            }
            if (Collections.singletonList(byteStream).get(byteInCloseIndex) != null) {
                byteStream.close();
            }
            return location;
        } catch (IOException e) {
            // siteBase & siteMask evaluates to 1, so decode reports table entry 1 through a call
            // site separate from encode's.
            throw new RuntimeException(decryptLinked1(siteBase & siteMask, siteSeed), e);
        }
    }

    static {
        // Zero stays zero under any shift, and & ~0 keeps every bit, so this index is 0.
        outputCloseIndex = 0 >>> 74 << 138 & ~0;
        byteStreamErrorIndex = 0 << 64 >>> 64 << 248 & ~0;
        siteIndex = 0;
        siteSeedA = Long.reverse(-6364563012787820077L);
        siteSeedB = Long.reverse(1873497444986126336L);
        siteBase = 1;
        siteMask = -1;
        siteSeed = Long.reverse(-4779295943953405485L);
        decryptedTableSizeValue = 2;
        stringTableSize = 2;
        // Both arrays must exist before initStrings runs, because that method writes
        // encryptedStrings[0] and [1]. The serializer is assigned last, once, as its final field
        // requires.
        decryptedStrings = new String[decryptedTableSizeValue];
        encryptedStrings = new String[stringTableSize];
        initStrings();
        byteInErrorIndex = 0 << 128 >>> 128;
        byteInCloseIndex = 0 >>> 47;
        inputErrorIndex = 0 << 107 >>> 96;
        inputCloseIndex = 0 >>> 52;
        outputErrorIndex = 0 << 128 >>> 128;
        byteStreamCloseIndex = 0 >>> 55;
        serializer = new LocationSerializer();
    }

    /**
     * Caches the outcome of a one-time linkage step: either a value or the LinkageError that
     * occurred. Cell 0 holds encode's call site, cell 1 the bootstrap method handle, and cell 2
     * decode's call site.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(3);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet replaces only a null cell, so the first stored outcome wins. Threads that
         * race to store then all read that same winner back.
         */
        static Linkage store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null,
                                new Linkage(value, error));

            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every use, so a failed link fails the same way on each
         * later call instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), then requires that the result is a
         * CallSite whose target type equals args[2]. Errors pass through as they are, and any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters. Its result is passed through an identity handle typed as args[2], so a value
         * of the wrong type fails and is wrapped in BootstrapMethodError.
         */
        static Object constantValue(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                            || bootstrap.type().parameterType(0)
                                       != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                               .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the matching error for
         * IllegalAccessException, NoSuchMethodException or NoSuchFieldException. Its cause is set
         * to the inner cause when there is one, and otherwise to the exception itself.
         */
        static LinkageError toLinkageError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * The unchecked generic cast lets checked exceptions from invokeExact escape without being
         * declared. The declared return type exists only so callers can write throw.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(
                Throwable t) throws T {
            throw (T) t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(
            Throwable t) throws T {
        throw (T) t;
    }

    // Looked up by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup,
            String name, MethodType type) {
        try {
            MutableCallSite site = new MutableCallSite(lookup.findStatic(
                    LocationCodec.class,
                    new String(new byte[] {0x61}, UTF_8),
                    MethodType
                            .fromMethodDescriptorString(
                                    StringCipherF.decode(
                                            "\u04c7\u04e9\u04eb\u04cb\u04ef\u050e\u0506\u051c\u0508\u04d7\u0515\u050b\u0519\u0513\u04dc\u0501\u0523\u0522\u051a\u0520\u051a\u04ef",
                                            (byte) 78, 0x43),
                                    LocationCodec.class.getClassLoader())).asType(type));

            // Because of the asType adaptation, the site's target type equals the requested type,
            // which is the check Linkage.link performs.
            return site;
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF.decrypt(
                    "\u0502\u050f\u050e\u04d1\u0511\u050d\u0508\u0511\u051c\u050b\u04d8\u050b\u0519\u0520\u0516\u0510\u051e\u0524\u04e0\u0879\u087b\u086e\u0873\u0869\u0870\u086c\u0871\u085d\u0883\u0873\u04f7",
                    (byte) 78, 0x43) + name + StringDecoderK.decode(
                            "\u04d9",
                            (byte) 78, 0x43)
                                       + type.toString(), e);
        }
    }

    /**
     * Gives the type (int, long) returning String. This must match the argument and cast shape at
     * each invokeExact call, or invokeExact throws WrongMethodTypeException.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class,
                                     new Class<?>[] {Integer.TYPE, Long.TYPE});
    }

    /**
     * The first call links a call site and stores it in cell 0; a LinkageError is stored in the
     * same cell and rethrown on every later call. The literal name string passes through to c only
     * for its failure message.
     */
    private static String decryptLinked0(int index,
            long key) {
        Linkage link0 = Linkage.cells.get(0);
        if (link0 == null) {
            try {
                MethodType type = decryptType();

                link0 = Linkage.store(0,
                                      Linkage.link(bootstrapHandle(), MethodHandles.lookup(),
                                                   "\u3e80", type),
                                      null);
            } catch (LinkageError error) {
                link0 = Linkage.store(0, null, error);
            }
        }

        try {
            // The int and long arguments and the String cast form exactly the type (int, long)
            // returning String, which matches the adapted target that invokeExact requires.
            return (String) ((CallSite) link0.get()).getTarget().invokeExact(index,
                                                                                     key);
        } catch (Throwable th) {
            throw Linkage.rethrowUnchecked(th);
        }
    }

    /**
     * Gives the type (Lookup, String, MethodType) returning Object, which is c's exact signature;
     * findStatic fails if the two differ.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Resolves c once and caches it in cell 1. Reflective failures are cached as LinkageErrors, so
     * they repeat on each later call. A lookup created inside this class can reach the private c.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link0 = Linkage.cells.get(1);
        if (link0 == null) {
            try {
                Class<?> clazz = LocationCodec.class;
                MethodType type = bootstrapType();

                MethodHandle handle = MethodHandles.lookup()
                .findStatic(clazz, "c", type);

                link0 = Linkage.store(1, handle, null);
            } catch (ReflectiveOperationException e) {
                link0 = Linkage.store(1, null, Linkage.toLinkageError(e));
            } catch (LinkageError error) {
                link0 = Linkage.store(1, null, error);
            }
        }

        return (MethodHandle) link0.get();
    }

    /**
     * Works like decryptLinked0 but caches its own call site in cell 2, so decode's error path
     * links independently of encode's.
     */
    private static String decryptLinked1(int index,
            long key) {
        Linkage link1 = Linkage.cells.get(2);
        if (link1 == null) {
            try {
                MethodType type = decryptType();

                link1 = Linkage.store(2,
                                      Linkage.link(bootstrapHandle(), MethodHandles.lookup(),
                                                   "\u3e80", type),
                                      null);
            } catch (LinkageError error) {
                link1 = Linkage.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) link1.get()).getTarget().invokeExact(index,
                                                                                     key);
        } catch (Throwable th) {
            throw Linkage.rethrowUnchecked(th);
        }
    }
}
