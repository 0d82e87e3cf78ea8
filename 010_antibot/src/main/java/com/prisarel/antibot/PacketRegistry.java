/*
 * Maps numeric packet ids to suppliers that build packets, and packet classes back to their ids,
 * so a caller can turn a received id into a Packet2 and a packet's class into the id to send.
 * register fills both maps and rejects repeats, while idOf and create look entries up and throw
 * BadPacketException on unknown input. Every message text and the toString label comes from a
 * textN helper, which links a call site through the bootstrap c() whose target is a(). a()
 * decrypts a Base64 entry from a table that initStrings fills during class initialization, then
 * caches the plain text. Linkage keeps each linked site, or its error, in a shared atomic array so
 * the first stored outcome is reused.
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
 * Lombok generates a package-private constructor that takes only primary, the one final field
 * without an initializer, so instances are created within this package.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class PacketRegistry {

    /**
     * Keyed by packet id; each supplier is called on every create, so whether packets are shared
     * depends on the supplier.
     */
    private final Map<Integer, Supplier<? extends Packet2>> suppliers = new HashMap<>();
    /**
     * Reverse of suppliers, keyed by the exact Class object, so a subclass of a registered packet
     * type has no id of its own.
     */
    private final Map<Class<?>, Integer> idByClass = new HashMap<>();
    /**
     * Only affects which label toString returns.
     */
    private final boolean primary;

    /**
     * Both maps must stay one-to-one: an id maps to one supplier and a class to one id, which is
     * what lets idOf and create act as inverses.
     */
    final <T extends Packet2> void register(int id, Supplier<T> supplier, Class<T> klass) {
        // Map.put returns the previous value, so a non-null result means the id was already
        // registered and the call is rejected.
        if (suppliers.put(id, supplier) != null) {
            throw new IllegalArgumentException(text2(text2Index, text2KeyA ^ text2KeyB) + id
                    + text3(text3Index, text3KeyA ^ text3KeyB));
        }
        // Same test for the class: registering one class under two ids throws here.
        if (idByClass.put(klass, id) != null) {
            throw new IllegalArgumentException(text4(text4Index & text4Mask, text4Key) + klass
                    + text5(text5Index, text5KeyA ^ text5KeyB));
        }
    }

    /**
     * Looks up the id registered for exactly this class; there is no search over superclasses or
     * interfaces.
     */
    public int idOf(Class<? extends Packet2> klass) {
        Integer id = idByClass.get(klass);
        // A class never passed to register ends here with a BadPacketException that includes the
        // class in its message.
        if (id == null) {
            throw new BadPacketException(text6(text6Index, text6Key) + klass
                    + text7(text7Index, text7KeyA ^ text7KeyB));
        }
        return id;
    }

    /**
     * Builds the packet for an id read from the wire by calling the supplier registered for it.
     */
    public Packet2 create(int id) {
        Supplier<? extends Packet2> supplier = suppliers.get(id);
        // An unknown id, for example one a peer sent that was never registered, is reported as a
        // BadPacketException carrying the id.
        if (supplier == null) {
            throw new BadPacketException(text8(text8Index, text8KeyA ^ text8KeyB) + id
                    + text9(text9Index, text9Key));
        }
        // The supplier decides whether a new object is returned; this method adds no caching.
        return supplier.get();
    }

    /**
     * Returns one of two decrypted labels depending on primary.
     */
    @Override
    public String toString() {
        return primary ?
                text0(text0Index, text0KeyA ^ text0KeyB)
                : text1(text1Index, text1KeyA ^ text1KeyB);
    }

    /**
     * The counts size the two tables below; encodedStrings holds Base64 cipher text and
     * decodedStrings caches the plain text per index.
     */
    private static int encodedCount;
    private static int decodedCount;
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    /**
     * Set inside initStrings and combined with a fixed mask to form the table key.
     */
    private static long initKey;

    /**
     * Each textN call site passes its own index plus a key, usually the XOR of a pair of these
     * fields, and a() folds that key into the cipher key.
     */
    private static int text0Index;
    private static long text0KeyA;
    private static long text0KeyB;
    private static int text1Index;
    private static long text1KeyA;
    private static long text1KeyB;
    private static int text2Index;
    private static long text2KeyA;
    private static long text2KeyB;
    private static int text3Index;
    private static long text3KeyA;
    private static long text3KeyB;
    private static int text4Index;
    private static int text4Mask;
    private static long text4Key;
    private static int text5Index;
    private static long text5KeyA;
    private static long text5KeyB;
    private static int text6Index;
    private static long text6Key;
    private static int text7Index;
    private static long text7KeyA;
    private static long text7KeyB;
    /**
     * Field initializers and the static block run in text order, so these values are set before
     * initStrings runs at the end of that block.
     */
    private static int text8Index = Integer.reverse(0);
    private static long text8KeyA = Long.reverse(-2434757327398960331L);
    private static long text8KeyB;
    private static int text9Index;
    private static long text9Key;

    static {
        text8KeyB = Long.reverse(5908722711110090752L);
        text9Index = (512 >>> 9 | 512 << ~9 + 1) & ~0;
        text9Key = Long.reverse(-8343480038509051083L);
        text6Index = Integer.reverse(1073741824);
        text6Key = Long.reverse(-8343480038509051083L);
        text7Index = Integer.reverse(-1073741824);
        text7KeyA = Long.reverse(-2434757327398960331L);
        text7KeyB = Long.reverse(5908722711110090752L);
        text2Index = Integer.reverse(536870912);
        text2KeyA = Long.reverse(-2434757327398960331L);
        text2KeyB = Long.reverse(5908722711110090752L);
        text3Index = Integer.reverse(-1610612736);
        text3KeyA = Long.reverse(-2434757327398960331L);
        text3KeyB = Long.reverse(5908722711110090752L);
        text4Index = Integer.reverse(1610612736);
        text4Mask = (-1 >>> 226 | -1 << -226) & ~0;
        text4Key = Long.reverse(-8343480038509051083L);
        text5Index = Integer.reverse(-536870912);
        text5KeyA = Long.reverse(-2434757327398960331L);
        text5KeyB = Long.reverse(5908722711110090752L);
        text0Index = Integer.reverse(268435456);
        text0KeyA = Long.reverse(-2434757327398960331L);
        text0KeyB = Long.reverse(5908722711110090752L);
        text1Index = Integer.reverse(-1879048192);
        text1KeyA = Long.reverse(-2434757327398960331L);
        text1KeyB = Long.reverse(5908722711110090752L);
        decodedCount = (1280 >>> 231 | 1280 << ~231 + 1) & ~0;
        encodedCount = Integer.reverse(1342177280);
        // Both arrays must exist before initStrings writes into encodedStrings and before any a()
        // call reads or caches an entry.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Runs last so every index and key field above is already assigned; a failure here
        // surfaces as an ExceptionInInitializerError for the class.
        initStrings();
    }

    // Decrypts and caches one table entry; c() finds this method by its name "a".
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // Derives the 64-bit key for this entry from the caller's key by XOR with two fixed masks,
        // so each call site's key pair selects its key.
        long keyBits = key ^ 0x4aL ^ 0x2c67cc9996d73d9L;

        // Cache hit: each index is decrypted at most once per successful call, and later calls
        // return the stored string without touching the cipher.
        if (decodedStrings[index] != null) {
            return decodedStrings[index];
        }

        byte[] keyBytes = new byte[8];
        Cipher cipher;
        SecretKeyFactory keyFactory;

        // Cipher and key factory are looked up per miss; a lookup failure becomes an unchecked
        // RuntimeException.
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(CipherErrorText.decode("", (byte) 106, 65));
        }

        // Splits keyBits into 8 bytes from the most significant end, for example
        // 0x0102030405060708 becomes bytes 1 through 8.
        keyBytes[0] = (byte) (keyBits >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (keyBits << (8 * i) >>> 56);
        }

        byte[] iv = new byte[8];
        // Mode 2 is Cipher.DECRYPT_MODE; the 8 key bytes go through DESKeySpec and the key factory
        // to form the secret key.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(iv));
        // Base64-decodes the table entry, decrypts it and reads the result as UTF-8; a bad pad or
        // block size throws out of this method before anything is cached.
        decodedStrings[index] = new String(
                cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                StandardCharsets.UTF_8
        );

        return decodedStrings[index];
    }

    /**
     * Fills encodedStrings during class initialization, before any textN call can reach a().
     */
    private static void initStrings() {
        try {
            initKey = -5998556890370380677L;
            // Same masking as in a(), here applied to the fixed initKey.
            long keyBits = initKey ^ 0x2c67cc9996d73d9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8)
            );

            // Same big-endian byte split as in a(), producing the 8-byte DES key material.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << (8 * i) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Fills the Base64 table read by a(int, long)
            for (int n = 0, N = 1; n < N; n++) {
                switch (n) {
                    case 0:
                        encodedStrings[0] = FirstTextSource.restore("", (byte) 43, 70);
                        encodedStrings[1] = SecondTextSource.restore("", (byte) 43, 70);
                        encodedStrings[2] = ThirdTextSource.unscramble("", (byte) 43, 67);
                        encodedStrings[3] = FourthTextSource.decipher("", (byte) 43, 68);
                        encodedStrings[4] = FifthTextSource.unmask("", (byte) 43, 66);
                        encodedStrings[5] = SixthTextSource.unmask("", (byte) 43, 66);
                        encodedStrings[6] = SeventhTextSource.unscramble("", (byte) 43, 67);
                        encodedStrings[7] = StringDecoder112.unmask("", (byte) 43, 66);
                        encodedStrings[8] = ThirdTextSource.decipher("", (byte) 43, 68);
                        encodedStrings[9] = CipherErrorText.unscramble("", (byte) 43, 67);
                        break;
                    case 2:
                        encodedStrings[0] = SixteenthTextSource.unwrap("", (byte) 43, 69);
                        break;
                    case 1:
                        encodedStrings[0] = EighthTextSource.restore("", (byte) 43, 70);
                        encodedStrings[1] = NinthTextSource.unmask("", (byte) 43, 66);
                        encodedStrings[2] = TenthTextSource.decipher("", (byte) 43, 68);
                        encodedStrings[3] = StringDecoder08.decipher("", (byte) 43, 68);
                        encodedStrings[4] = TenthTextSource.decode("", (byte) 43, 65);
                        encodedStrings[5] = EleventhTextSource.decipher("", (byte) 43, 68);
                        encodedStrings[6] = TwelfthTextSource.unmask("", (byte) 43, 66);
                        encodedStrings[7] = ThirteenthTextSource.decode("", (byte) 43, 65);
                        encodedStrings[8] = FourteenthTextSource.unwrap("", (byte) 43, 69);
                        encodedStrings[9] = FifteenthTextSource.restore("", (byte) 43, 70);
                        break;
                    case 4:
                        encodedStrings[0] = SeventeenthTextSource.decode("", (byte) 43, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure without wrapping, including checked exceptions, so the static
            // initializer sees the original exception.
            throw sneakyThrow(t);
        }
    }

    // Bootstrap for the text call sites, resolved by name through bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves the static method named by the one-byte name, with a type parsed from a
            // descriptor, through the caller's lookup.
            MethodHandle target = lookup.findStatic(
                    PacketRegistry.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            MessageDecoder.unwrap("", (byte) 86, 69),
                            PacketRegistry.class.getClassLoader())
            );
            // asType adapts that method to the type requested by the call site; if it cannot be
            // converted, the exception is caught below.
            return new MutableCallSite(target.asType(type));
        } catch (Exception error) {
            // The error message includes the requested name and type so a failed link can be
            // traced to its call site.
            throw new RuntimeException(
                    StringDecoder112.decipher("", (byte) 86, 68)
                            + name
                            + StringDecoder08.unscramble("", (byte) 86, 67)
                            + type.toString(),
                    error
            );
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked Throwable leaves without being
     * declared; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failed link fails the
     * same way on every later use.
     */
    private static final class Linkage {
        /**
         * Cell 1 holds the bootstrap handle and cells 0 and 2 through 10 hold the call sites of
         * text0 through text9.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        /**
         * Exactly one of value and error is meaningful; get() checks error first.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race the first stored
         * outcome wins and every caller returns that same one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored LinkageError instead of returning the null value kept with it.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the given lookup, name and type, and accepts the result only if
         * it is a CallSite.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target must have exactly the requested type, arguments[2], because
                // callers invoke it with invokeExact.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then runs it
         * and passes the result through identity on the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on that class makes invoke convert or cast the bootstrap's result to
                // it, so a wrong type fails here.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError so it can be cached and
         * thrown from Linkage.get.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for the
            // three specific exception kinds.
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
            // The cause is kept as the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the textN helpers to pass a target's
         * exception on unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    /**
     * Finds the bootstrap method once and caches the handle, or the failure, in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        // Only an empty cell triggers a lookup; after that the stored handle or error is reused.
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketRegistry.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached LinkageError if the lookup failed.
        return (MethodHandle)linked.get();
    }

    /**
     * Type of the bootstrap: lookup, name and requested call-site type in, call site returned as
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every text call site must have: (int, long) returning String, matching the arguments
     * and cast used with invokeExact.
     */
    private static MethodType textType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 0 caches this call site; on first use it is linked through bootstrapHandle and
     * Linkage.site, and a LinkageError is cached so later calls fail the same way.
     */
    private static String text0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match textType exactly, which is why the
            // result is cast to String and the arguments are int and long.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from decrypting, such as the cipher errors a() declares, reach the caller
            // unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking as text0, cached in cell 2.
     */
    private static String text1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking as text0, cached in cell 3.
     */
    private static String text2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking as text0, cached in cell 4.
     */
    private static String text3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking as text0, cached in cell 5.
     */
    private static String text4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking as text0, cached in cell 6.
     */
    private static String text5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking as text0, cached in cell 7.
     */
    private static String text6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking as text0, cached in cell 8.
     */
    private static String text7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking as text0, cached in cell 9.
     */
    private static String text8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking as text0, cached in cell 10, the last of the 11 cells.
     */
    private static String text9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
