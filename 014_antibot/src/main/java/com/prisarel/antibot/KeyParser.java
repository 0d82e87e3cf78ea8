/*
 * Encrypts and decrypts byte arrays with a java.security Key, and builds public and private keys
 * from encoded bytes or from a file. encryptWithPadding puts random bytes from SecureRandomSource
 * and the caller's data into a larger buffer and encrypts it through doCipher; decryptPadded
 * decrypts through decryptRaw and drops a leading prefix. encrypt and decrypt wrap those two and
 * turn checked errors into RuntimeException. Algorithm names and error texts come from the
 * stringSite methods, which link one call site per CallSiteLinkage cell and reach the caching
 * method a through it. The static initializer must finish first, because it derives every numeric
 * constant, sizes both string arrays and fills the entries that a decrypts.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class KeyParser {

    /**
     * The int and long fields below are constants computed once in the static initializer; the
     * code uses them as array sizes, copy offsets, cipher modes, a read sentinel and the (index,
     * key) arguments passed to the stringSite methods.
     */
    private static int context = 0 >>> 85 | 0 << ~85 + 1;
    private static int nameIndexA;
    private static long desSeed;
    private static int emptyKeyIndex;
    private static long keyLongW;
    private static long keyLongV;
    private static long keyLongD;
    private static long keyLongZ;
    private static long keyLongAc;
    private static long keyLongK;
    private static long keyLongAf;
    private static int emptyArgCount;
    private static long intKeyN;
    private static int switchSeedS;
    /**
     * Decrypted strings by index, filled on demand by a; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static int zeroInt;
    private static int keyLongY;
    private static int maskOne;
    private static int nameIndexJ;
    private static int intKeyAg;
    private static int levelM;
    private static int keyLongQ;
    private static int keyLongH;
    private static int keyLongG;
    private static int intKeyX;
    private static int keyLongT;
    /**
     * Base64 ciphertexts read by a at the same index as decryptedCache; initStrings fills them.
     */
    private static String[] encryptedStrings;
    private static int intKeyF;
    private static int keyLongAh;
    private static int keyLongL;
    private static int intKeyP;
    private static int keyLongE;
    private static int keyLongO;
    private static int intKeyR;
    private static int maskTwo;
    private static int keyLongAb;
    private static int keyLongAe;

    static {
        // Order matters here: keyLongAh and emptyArgCount must be set before the two arrays are
        // allocated, and initStrings must come last because it writes into encryptedStrings.
        emptyKeyIndex = (-1 >>> 177 | -1 << ~177 + 1) & ~0;
        keyLongD = Long.reverse(7784332546577995909L);
        keyLongE = Integer.reverse(524288);
        intKeyF = Integer.reverse(0);
        keyLongG = -1 >>> 187 | -1 << -187;
        keyLongH = Integer.reverse(0);
        zeroInt = 8 >>> 67 | 8 << ~67 + 1;
        nameIndexJ = Integer.reverse(-1);
        keyLongK = Long.reverse(7784332546577995909L);
        keyLongL = 1 >>> 255 | 1 << -255;
        levelM = Integer.reverse(-1);
        intKeyN = Long.reverse(7784332546577995909L);
        keyLongO = (2 >>> 31 | 2 << ~31 + 1) & ~0;
        intKeyP = 1048576 >>> 114 | 1048576 << -114;
        keyLongQ = (0 >>> 244 | 0 << ~244 + 1) & ~0;
        intKeyR = (0 >>> 228 | 0 << -228) & ~0;
        switchSeedS = Integer.reverse(0);
        keyLongT = (262144 >>> 112 | 262144 << -112) & ~0;
        nameIndexA = Integer.reverse(-1073741824);
        keyLongV = Long.reverse(4325568032757454981L);
        keyLongW = Long.reverse(5764607523034234880L);
        intKeyX = Integer.reverse(Integer.MIN_VALUE);
        keyLongY = Integer.reverse(536870912);
        keyLongZ = Long.reverse(7784332546577995909L);
        maskOne = Integer.reverse(536870912);
        keyLongAb = Integer.reverse(-1610612736);
        keyLongAc = Long.reverse(7784332546577995909L);
        maskTwo = (4 >>> 128 | 4 << ~128 + 1) & ~0;
        keyLongAe = Integer.reverse(1610612736);
        keyLongAf = Long.reverse(7784332546577995909L);
        intKeyAg = Integer.reverse(1073741824);
        keyLongAh = Integer.reverse(-536870912);
        emptyArgCount = (896 >>> 71 | 896 << -71) & ~0;
        decryptedCache = new String[keyLongAh];
        encryptedStrings = new String[emptyArgCount];
        initStrings();
    }

    /**
     * Counterpart of encrypt; any GeneralSecurityException from decryptPadded becomes an unchecked
     * RuntimeException whose message comes from string site 3 and whose cause is the original
     * exception.
     */
    public static byte[] decrypt(byte[] data, Key key) {
        try {
            return decryptPadded(data, key);
        } catch (GeneralSecurityException e) {
            // Only GeneralSecurityException is caught; an IllegalArgumentException for input that
            // is too short passes through unchanged.
            throw new RuntimeException(stringSite3(keyLongY, keyLongZ), e);
        }
    }

    /**
     * Same wrapping as decrypt, but around encryptWithPadding, with the message taken from string
     * site 0.
     */
    public static byte[] encrypt(byte[] data, Key key) {
        try {
            return encryptWithPadding(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(stringSite0(levelM & keyLongL, intKeyN), e);
        }
    }

    /**
     * Rejects input shorter than maskOne, then decrypts the whole array with decryptRaw and
     * returns the plaintext minus its first maskTwo bytes, the prefix that encryptWithPadding
     * fills with random bytes.
     */
    public static byte[] decryptPadded(byte[] paddedData, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (paddedData.length < maskOne) {
            // The message ends with the actual length, so a 3-byte input would give the site-4
            // text followed by 3.
            throw new IllegalArgumentException(stringSite4(keyLongAb, keyLongAc) + paddedData.length);
        } else {
            byte[] block = decryptRaw(paddedData, key);
            // copyOfRange copies into a new array, so the caller gets only the bytes after the
            // prefix and never the decrypted buffer itself.
            return Arrays.copyOfRange(block, maskTwo, block.length);
        }
    }

    /**
     * Builds a buffer keyLongO bytes longer than the data, writes intKeyP fresh random bytes at
     * offset intKeyR and the data at offset keyLongT, then encrypts the whole buffer with
     * doCipher.
     */
    public static byte[] encryptWithPadding(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] paddedData = new byte[data.length + keyLongO];

        byte[] rand = new byte[intKeyP];
        // New random bytes on every call mean encrypting the same data twice gives different input
        // to the cipher.
        SecureRandomSource.random.nextBytes(rand);
        System.arraycopy(rand, keyLongQ, paddedData, intKeyR, rand.length);

        // The data goes after the random block; if keyLongT and intKeyR overlapped, one copy would
        // overwrite the other.
        System.arraycopy(data, switchSeedS, paddedData, keyLongT, data.length);
        return doCipher(paddedData, key);
    }

    /**
     * Used by decryptPadded; the transformation comes from string site 5 and the mode from
     * intKeyAg, separate from the site and mode that doCipher uses.
     */
    public static byte[] decryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(stringSite5(keyLongAe, keyLongAf));
        cipher.init(intKeyAg, key);
        // doFinal runs the whole array in one call and raises BadPaddingException or
        // IllegalBlockSizeException for input the cipher rejects.
        return cipher.doFinal(data);
    }

    /**
     * Decodes an X.509 SubjectPublicKeyInfo encoding; the KeyFactory algorithm name comes from
     * string site 2, and context & emptyKeyIndex gives its index argument.
     */
    public static PublicKey parsePublicKey(byte[] in) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(stringSite2(context & emptyKeyIndex, keyLongD))
                .generatePublic(new X509EncodedKeySpec(in));
    }

    /**
     * Reads the whole file into memory in chunks of keyLongE bytes and passes the collected bytes
     * to parsePrivateKey, so the file must hold the raw PKCS#8 encoding.
     */
    public static PrivateKey loadPrivateKey(File file)
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        FileInputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[keyLongE];
        int read;
        // The loop ends only when read returns the keyLongG sentinel; each chunk is written with
        // the count actually read, because a read can return fewer bytes than the buffer holds.
        while ((read = inputStream.read(buffer, intKeyF, buffer.length)) != keyLongG) {
            outputStream.write(buffer, keyLongH, read);
        }
        return parsePrivateKey(outputStream.toByteArray());
    }

    /**
     * Decodes a PKCS#8 encoding with a KeyFactory whose algorithm name comes from string site 1;
     * malformed bytes raise InvalidKeySpecException.
     */
    public static PrivateKey parsePrivateKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(stringSite1(zeroInt & nameIndexJ, keyLongK))
                .generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /**
     * The encryption side used by encryptWithPadding; the transformation comes from string site 6,
     * whose key argument is keyLongV ^ keyLongW, and the mode comes from intKeyX.
     */
    public static byte[] doCipher(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(stringSite6(nameIndexA, keyLongV ^ keyLongW));
        cipher.init(intKeyX, key);
        return cipher.doFinal(data);
    }

    // Looked up by the name "a" from the bootstrap method; decrypts and caches a string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed values before use, so the same long always
        // produces the same DES key.
        key ^= 10L;
        key ^= 0x47494c37d670bbd3L;
        // Lazy cache: the first call for an index decrypts and stores the string, and later calls
        // return the stored one without touching the cipher.
        if (decryptedCache[index] == null) {

            Cipher cipher;
            SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to create the cipher or key factory is reported as one
                // RuntimeException with a fixed decoded message.
                throw new RuntimeException(StringDecoder05.deobfuscate("", (byte) 81, 68));
            }

            byte[] keyBytes = new byte[8];

            // Splits the long into 8 bytes, most significant first: for 0x0102030405060708 the
            // loop gives 01, 02, up to 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 without sign keeps byte i; for i = 1
                // and 0x0102030405060708 this gives 0x0203040506070800 >>> 56 = 0x02.
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64; it is decoded to bytes, decrypted, and read as UTF-8
            // before being cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Runs once from the static initializer; derives a DES key from desSeed the same way a does,
     * then writes the Base64 entries of encryptedStrings.
     */
    private static void initStrings() {
        try {
            desSeed = -6838484876128034756L;
            long key = desSeed;
            key ^= 0x47494c37d670bbd3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count set to 1, the loop runs with i = 0, so the case 0 block fills entries 0
            // to 6.
            for (int i = 0; i < count; i++)
                switch (i) {
                case 0 -> {
                    encryptedStrings[0] = StringDecoder06.reveal("", (byte) 51, 69);
                    encryptedStrings[1] = StringDecoder14.decode("", (byte) 51, 65);
                    encryptedStrings[2] = StringDecoder10.restore("", (byte) 51, 70);
                    encryptedStrings[3] = StringDecoder102.decrypt("", (byte) 51, 66);
                    encryptedStrings[4] = StringDecoder05.reveal("", (byte) 51, 69);
                    encryptedStrings[5] = StringDecoder15.decode("", (byte) 51, 65);
                    encryptedStrings[6] = StringDecoder09.decode("", (byte) 51, 65);
                }
                case 1 -> {
                    encryptedStrings[0] = StringDecoder15.decode("", (byte) 51, 65);
                    encryptedStrings[1] = StringDecoder104.deobfuscate("", (byte) 51, 68);
                    encryptedStrings[2] = StringDecoder102.reveal("", (byte) 51, 69);
                    encryptedStrings[3] = StringDecoder.restore("", (byte) 51, 70);
                    encryptedStrings[4] = StringDecoder8.restore("", (byte) 51, 70);
                    encryptedStrings[5] = MessageCodec.unmask("", (byte) 51, 67);
                    encryptedStrings[6] = StringDecoder103.decrypt("", (byte) 51, 66);
                }
                case 2 -> {
                    encryptedStrings[0] = ByteStringTool.reveal("", (byte) 51, 69);
                }
                case 4 -> {
                    encryptedStrings[0] = ByteStringTool.reveal("", (byte) 51, 69);
                }
                default -> {
                }
            }
        } catch (Throwable t) {
            // rethrow lets any Throwable, checked ones included, leave this method without being
            // declared, so a failure here aborts class initialization.
            throw rethrow(t);
        }
    }

    /**
     * Links a string site: it finds a static method of KeyParser, adapts it to the requested type
     * t with asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            return new MutableCallSite(l.findStatic(KeyParser.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder102.deobfuscate("", (byte) 89, 68), KeyParser.class.getClassLoader())).asType(t));
        } catch (Exception ex) {
            // The message names the requested site name n and type t, and the lookup failure is
            // kept as the cause.
            throw new RuntimeException(StringDecoder01.deobfuscate("", (byte) 89, 68) + n + ErrorMessages.deobfuscate("", (byte) 89, 68) + t.toString(), ex);
        }
    }

    /**
     * Generic rethrow: the cast to T is erased, so the original exception, even a checked one,
     * leaves unchanged while the compiler treats it as unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * String site 0, stored in cell 0; the first call links it, and a LinkageError is stored so
     * every later call throws that same error.
     */
    private static String stringSite0(int c, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which is why the result
            // is cast to String and the arguments are passed as int and long.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(c, k);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle that every string site shares, so the lookup runs at most once and a
     * failure is remembered like a link failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(
                                        KeyParser.class,
                                        "",
                                        bootstrapType()
                                ), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions become the matching LinkageError through failure, so
                // CallSiteLinkage.get throws an Error for them as well.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The type that every string site links to and checks in CallSiteLinkage.site: (int, long)
     * returning String.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern as stringSite0, using cell 2.
     */
    private static String stringSite1(int c, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(c, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 3.
     */
    private static String stringSite2(int c, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(c, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 4.
     */
    private static String stringSite3(int c, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(c, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 5.
     */
    private static String stringSite4(int c, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(c, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 6.
     */
    private static String stringSite5(int c, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(c, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern as stringSite0, using cell 7, the last of the eight cells.
     */
    private static String stringSite6(int c, long k) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(c, k);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each, remembering a link failure.
    private static final class CallSiteLinkage {
        /**
         * Eight cells: 0 and 2 to 7 hold the string-site call sites, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores an entry only if the cell is still empty, so when threads race the
         * first result wins, and each caller returns what the cell actually holds instead of its
         * own attempt.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored link error every time, or returns the linked value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }

                    throw new WrongMethodTypeException();
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup; the identity
         * handle for the requested class args[2] then checks or converts the result to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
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
         * Maps a reflective failure to a LinkageError: an existing LinkageError cause is returned
         * as is; otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and
         * anything else IncompatibleClassChangeError.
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

            // The underlying cause, or the exception itself when it has none, becomes the cause of
            // the new error, so the stack trace keeps the original failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as KeyParser.rethrow; the RuntimeException return type only
         * lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
