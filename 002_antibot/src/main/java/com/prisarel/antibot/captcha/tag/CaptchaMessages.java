/*
 * Represents a named packet whose visible strings (prefix, value text, display name, fallback name
 * and error messages) are kept as ciphertext and decrypted only when first asked for. The static
 * initializer computes the index and key fields, allocates the plaintext cache and the ciphertext
 * table, and then fills the table through initStrings. Each getter passes an index and a key to
 * one of the linkedDecrypt methods. That method builds a MutableCallSite once through bootstrap,
 * stores it in a shared Linkage slot and invokes its target, and a does the decryption and
 * caching. Writing the packet and asking for its id both throw instead of producing data.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ChatStrings;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.BaseDecryptorC;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoder04;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.AlgorithmStrings;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.ConfigStrings;

import java.io.DataOutputStream;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaMessages extends Packet {

    /**
     * Seed set in initStrings and mixed with a fixed constant to form the key that initStrings
     * prepares its cipher with.
     */
    private static long decryptKey;
    private static long keySaltB;
    /**
     * Plaintext for each table index, filled lazily by a; a null slot means that index has not
     * been decrypted yet, and any index passed to a must be below cacheSize.
     */
    private static String[] decryptedCache;
    /**
     * getPrefix ANDs this with maskIndexB to get its table index, so neither field alone is the
     * index.
     */
    private static int maskIndexA;
    private static int flagActive;
    private static int encryptedCount;
    private static int cacheSize;
    private static long keyMaskA;
    private static int offsetA = Integer.reverse(0);
    private static int offsetB;
    private static long keyMaskB;
    private static long keyMaskC;
    private static long keyMaskD;
    private static int sizeC;
    private static int offsetC;
    private static int maskIndexB;
    private static int sizeD;
    private static int shiftA;
    private static int flagHidden;
    private static long keyMaskE;
    private static long maskLowA;
    private static int offsetD;
    private static int shiftB;
    /**
     * Set in its declaration, which runs before the static block because static initializers
     * execute in textual order; throwOnWrite XORs it with keyMaskA to get its key.
     */
    private static long keyMaskF = Long.reverse(1422629080550160411L);
    private static long keyMaskG;
    /**
     * May be null; getName then substitutes a decrypted default, so readers should go through
     * getName rather than this field.
     */
    public final String name;
    private static long keyMaskK;
    private static int flagEquals;
    /**
     * Base64 ciphertexts, indexed like decryptedCache; initStrings writes slots 0 through 7, so
     * encryptedCount must be at least eight or the static initializer fails on an index.
     */
    private static String[] encryptedStrings4;
    private static long keyMaskH;
    private static long keyMaskI;
    private static long keyMaskJ;

    static {
        // Long.reverse flips the bit order of its literal. Several masks come from the same few
        // literals, and getters XOR two of them to build a key argument, so changing one literal
        // changes the key for every pair that uses it.
        keyMaskA = Long.reverse(4467570830351532032L);
        // `x >>> n | x << -n` rotates x right by n modulo 32, and `~n + 1` equals `-n`, so each of
        // these lines is a fixed rotation of its literal; the trailing `& ~0` leaves the value
        // unchanged.
        shiftA = 2 >>> 1 | 2 << -1;
        keyMaskK = Long.reverse(3296126525536286747L);
        sizeD = (1048576 >>> 19 | 1048576 << ~19 + 1) & ~0;
        keyMaskE = Long.reverse(1422629080550160411L);
        keyMaskD = Long.reverse(4467570830351532032L);
        sizeC = (100663296 >>> 89 | 100663296 << ~89 + 1) & ~0;
        keyMaskG = Long.reverse(1422629080550160411L);
        keyMaskH = Long.reverse(4467570830351532032L);
        shiftB = 1088 >>> 133 | 1088 << -133;
        maskIndexA = Integer.reverse(536870912);
        maskIndexB = Integer.reverse(-1);
        maskLowA = Long.reverse(3296126525536286747L);
        offsetB = Integer.reverse(-1610612736);
        keyMaskJ = Long.reverse(1422629080550160411L);
        keyMaskB = Long.reverse(4467570830351532032L);
        offsetD = Integer.reverse(1610612736);
        keySaltB = Long.reverse(1422629080550160411L);
        keyMaskI = Long.reverse(4467570830351532032L);
        offsetC = (469762048 >>> 154 | 469762048 << ~154 + 1) & ~0;
        keyMaskC = Long.reverse(3296126525536286747L);
        flagActive = 1048576 >>> 244 | 1048576 << ~244 + 1;
        flagHidden = (8192 >>> 173 | 8192 << ~173 + 1) & ~0;
        flagEquals = 0 >>> 59 | 0 << ~59 + 1;
        cacheSize = (256 >>> 5 | 256 << ~5 + 1) & ~0;
        encryptedCount = Integer.reverse(268435456);
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings4
        // and a reads and writes decryptedCache.
        decryptedCache = new String[cacheSize];
        encryptedStrings4 = new String[encryptedCount];
        initStrings();
    }

    public CaptchaMessages(String name) {
        // Stored as given, including null, which getName resolves on each call.
        this.name = name;
    }

    public String getPrefix() {
        // Decrypts through slot 0 with maskLowA as the key; after the first call the plaintext
        // comes straight from decryptedCache.
        return linkedDecrypt0(maskIndexA & maskIndexB, maskLowA);
    }

    @Override
    public String getValueText() {
        // The (char) cast makes + append one character with code shiftB rather than its decimal
        // digits, after the decrypted lead text and the resolved name.
        return linkedDecrypt5(sizeC, keyMaskG ^ keyMaskH) + this.getName() + (char) shiftB;
    }

    @Override
    public String getDisplayName() {
        return linkedDecrypt4(offsetC, keyMaskC);
    }

    @Override
    public String getKeyName() {
        // Goes through getName, so a null name yields the same decrypted fallback here.
        return this.getName();
    }

    @Override
    public boolean isCompressed() {
        // Fixed once by the static initializer; nothing reassigns flagActive afterwards.
        return flagActive != 0;
    }

    @Override
    public boolean hasNoBytes() {
        // Like isCompressed, the answer depends only on a static flag set at class initialization.
        return flagHidden != 0;
    }

    @Override
    public void throwOnWrite(DataOutputStream dataoutputstream) {
        // Nothing is written to the stream. Both decryptions run before the exception is built, so
        // a decryption failure surfaces in place of this RuntimeException.
        throw new RuntimeException(linkedDecrypt7(offsetA, keyMaskF ^ keyMaskA) + this.getName() + linkedDecrypt8(shiftA, keyMaskK));
    }

    @Override
    public int getPacketId() {
        // Throws an Error rather than an exception, so handlers that catch only Exception will not
        // stop it.
        throw new Error(linkedDecrypt1(offsetB, keyMaskJ ^ keyMaskB) + this.getName() + linkedDecrypt2(offsetD, keySaltB ^ keyMaskI));
    }

    public String getName() {
        // The fallback is decrypted through slot 6 and cached, so a null name costs one decryption
        // per process.
        return name != null ? name : linkedDecrypt6(sizeD, keyMaskE ^ keyMaskD);
    }

    @Override
    public boolean equals(Object o) {
        // The result ignores o and depends only on flagEquals, which is built by shifting zero and
        // so is zero.
        return flagEquals != 0;
    }

    // loads the encrypted string table
    private static void initStrings() {
        try {
            CaptchaMessages.decryptKey = -2874234990176207416L;
            // The same constant is mixed into every key in a, so the two keys differ only by what
            // is XORed in before it.
            long key = CaptchaMessages.decryptKey ^ 0xfd1107396e6f3669L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Byte i is taken by shifting the key left 8*i bits and then unsigned right 56, which
            // gives its bytes in big-endian order; for example 0x1122334455667788 gives 0x11,
            // 0x22, up to 0x88.
            byte[] octets = new byte[8];
            octets[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                octets[i] = (byte) (key << (8 * i) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(octets);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, the DES block size.
            cipher.init(2, secretKey, ivSpec);
            // With n set to 1 the loop body runs once with j = 0, and that case fills slots 0 to
            // 7.
            int n = 1;
            for (int j = 0; j < n; j++) {
                switch (j) {
                    case 0: {
                        encryptedStrings4[0] = StringDecoderE3.decrypt("", (byte) 66, 66);
                        encryptedStrings4[1] = ConfigStrings.reveal("", (byte) 66, 69);
                        encryptedStrings4[2] = StringDecoderF2.restore("", (byte) 66, 70);
                        encryptedStrings4[3] = StringDecoderD.decode("", (byte) 66, 65);
                        encryptedStrings4[4] = ChatStrings.unscramble("", (byte) 66, 68);
                        encryptedStrings4[5] = ErrorStrings.unmask("", (byte) 66, 67);
                        encryptedStrings4[6] = BaseDecryptorC.decrypt("", (byte) 66, 66);
                        encryptedStrings4[7] = ConfigStrings.unscramble("", (byte) 66, 68);
                    }
                    break;

                    case 1: {
                        encryptedStrings4[0] = CipherStrings.unscramble("", (byte) 66, 68);
                        encryptedStrings4[1] = StringDecoderE2.decode("", (byte) 66, 65);
                        encryptedStrings4[2] = ChatStrings.reveal("", (byte) 66, 69);
                        encryptedStrings4[3] = StringDecoder04.unmask("", (byte) 66, 67);
                        encryptedStrings4[4] = BaseDecryptorC.decode("", (byte) 66, 65);
                        encryptedStrings4[5] = StringDecoderE2.unscramble("", (byte) 66, 68);
                        encryptedStrings4[6] = StringDecoderH2.decrypt("", (byte) 66, 66);
                        encryptedStrings4[7] = ChatStrings.decrypt("", (byte) 66, 66);
                    }
                    break;

                    case 2: {
                        encryptedStrings4[0] = StringDecoderF2.unscramble("", (byte) 66, 68);
                    }
                    break;

                    case 4: {
                        encryptedStrings4[0] = StringDecoderC.decode("", (byte) 66, 65);
                    }
                    break;

                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets checked failures leave unwrapped, and the JVM then wraps any non-Error
            // in ExceptionInInitializerError, so the class fails to initialize.
            throw rethrow(t);
        }
    }

    // decrypts and caches the string at the given index
    private static String a(int index, long key0) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's key0, but the cache is keyed by index only: once a slot
        // is filled, later calls get that plaintext whatever key they pass.
        long key = key0 ^ 0x7cL ^ 0xfd1107396e6f3669L;
        if (CaptchaMessages.decryptedCache[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failure to create the cipher objects is reported this way; a bad key spec,
                // padding or block size surfaces as the checked exceptions the method declares.
                throw new RuntimeException(AlgorithmStrings.restore("", (byte) 15, 70));
            }
            byte[] octets = new byte[8];
            octets[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                octets[i] = (byte) (key << (8 * i) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(octets);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            // Base64.getDecoder rejects malformed input with IllegalArgumentException before any
            // decryption happens.
            byte[] bytes = Base64.getDecoder().decode(encryptedStrings4[index]);
            // Storing the result before returning means later calls for this index skip the cipher
            // entirely.
            CaptchaMessages.decryptedCache[index] = new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
        }
        return CaptchaMessages.decryptedCache[index];
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged.
        // Declaring RuntimeException as the return type lets callers write `throw rethrow(t)` so
        // the compiler sees the path end.
        throw (T) t;
    }

    // links a call site to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, and Linkage.site then checks
            // that the call site's target has exactly that type.
            return new MutableCallSite(lookup.findStatic(CaptchaMessages.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder04.unmask("", (byte) 66, 67),
                            CaptchaMessages.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The requested name and type are put into the message and the cause is kept, so a
            // failed link can be traced to its call.
            throw new RuntimeException(StringDecoderC2.unscramble("", (byte) 66, 68) + name
                    + StringDecoderTwo.decrypt("", (byte) 66, 66) + type.toString(), e);
        }
    }

    private static String linkedDecrypt0(int index, long key) {
        // Slot 0 is owned by this method. The first call links it, and every later call reuses the
        // stored call site or its stored error.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object factory = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(0, factory, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }

        // get rethrows a stored LinkageError, so a failed link fails every later call the same way
        // instead of retrying.
        MethodHandle invoker = ((CallSite) linkage.get()).getTarget();
        try {
            // invokeExact needs the call's static type to be exactly (int, long) returning String;
            // the String cast is part of that signature, and without it the call throws
            // WrongMethodTypeException.
            return (String) invoker.invokeExact(index, key);
        } catch (Throwable t) {
            // Throws the target's throwable as is, including the checked cipher exceptions from a,
            // without declaring them.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle, and call sites use slots 0 and 2 to 8, which is why
        // linkedDecrypt1 starts at slot 2.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(CaptchaMessages.class, "", (bootstrapType()));
                linkage = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored and rethrown by get like other link errors.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params2 = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class};
        // Matches the usual bootstrap shape (Lookup, name, type) returning Object, so site can
        // pass those three arguments straight through.
        return MethodType.methodType(Object.class, params2);
    }

    private static MethodType decryptType() {
        Class<?>[] params2 = new Class<?>[]{
                int.class,
                long.class};
        // The (int, long) to String shape shared by a and every linkedDecrypt method; site
        // compares the call site's target type with it.
        return MethodType.methodType(String.class, params2);
    }

    private static String linkedDecrypt1(int index, long key) {
        // Same pattern as linkedDecrypt0 on slot 2; getPacketId uses it for the text before the
        // name.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                Object factory = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(2, factory, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }

        MethodHandle invoker = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) invoker.invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedDecrypt2(int index, long key) {
        // Slot 3; getPacketId uses it for the text after the name.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object factory = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(3, factory, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }

        MethodHandle invoker = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) invoker.invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedDecrypt4(int index, long key) {
        // Slot 4; it backs getDisplayName.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                Object factory = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(4, factory, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }

        MethodHandle invoker = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) invoker.invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedDecrypt5(int index, long key) {
        // Slot 5; getValueText uses it for the text before the name.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object factory = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(5, factory, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }

        MethodHandle invoker = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) invoker.invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedDecrypt6(int index, long key) {
        // Slot 6; getName uses it for the fallback when name is null.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                Object factory = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(6, factory, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }

        MethodHandle invoker = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) invoker.invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedDecrypt7(int index, long key) {
        // Slot 7; throwOnWrite uses it for the text before the name.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                Object factory = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(7, factory, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }

        MethodHandle invoker = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) invoker.invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String linkedDecrypt8(int index, long key) {
        // Slot 8; throwOnWrite uses it for the text after the name.
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                Object factory = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = Linkage.keep(8, factory, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }

        MethodHandle invoker = ((CallSite) linkage.get()).getTarget();
        try {
            return (String) invoker.invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it, one per slot of
     * cells, so a stored failure is rethrown rather than retried.
     */
    private static final class Linkage {

        /**
         * Nine slots: 0 and 2 to 8 for call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            // compareAndSet installs only into an empty slot, so when two threads race the first
            // result wins and both return it; the loser's own value is dropped.
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // Every read of a failed slot rethrows the same error instance.
                throw error;
            }
            return this.value;
        }

        // invokes a bootstrap method and checks the returned call site
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the name and the expected MethodType, in the order the
                // linkedDecrypt methods pass them.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Checking here makes a type mismatch a link error rather than a failure later
                // inside invokeExact.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                // Errors, including the two thrown just above once wrapped below, pass through;
                // any other throwable becomes a BootstrapMethodError with it as cause.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        // invokes a bootstrap method for a constant value
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap that cannot take a Lookup as its first parameter is refused before
                // it is invoked.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // args[2] must be a Class; the identity handle for it checks and converts the
                // bootstrap's result to that type.
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        // converts a reflective lookup failure into the matching linkage error
        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as is, so it is not wrapped
            // twice.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it, so for
            // example a NoSuchMethodException becomes a NoSuchMethodError with the same message.
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself, so the reflective detail stays reachable.
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Same unchecked throw as rethrow; the linkedDecrypt methods use it to pass through
            // whatever their call site's target throws.
            throw (T) error;
        }
    }
}
