/*
 * Holds one 64-bit NBT value and moves it to and from a stream as eight bytes with
 * DataOutputStream.writeLong and DataInputStream.readLong. Boolean answers come from the low bit
 * of static flag fields chosen by whether the value is zero. Text pieces (type name, value prefix,
 * read-error prefix, name) come from four helper methods that each link a call site once through
 * the nested Linkage cache and a bootstrap handle; the resulting target is the method a, which
 * decrypts a Base64 entry and caches it. The static initializer must run first, because it sets
 * the seeds and flags and fills the encoded-text array that a reads.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.DescriptorTextDecoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.DescriptorDecoder3;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.ByteStringDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class LongTag extends NbtTag {

    /**
     * Immutable payload, read directly by hashCode and equals and through getValue4 everywhere
     * else.
     */
    public final long value;

    public LongTag(long value) {
        this.value = value;
    }

    @Override
    public int typeId() {
        return tagTypeId;
    }

    @Override
    public String getTypeName() {
        // The two seeds are XORed into one long before the call, so the site receives the (int,
        // long) pair that siteType declares.
        return typeNameSite(typeNameSiteArg, typeNameSeedA ^ typeNameSeedB);
    }

    @Override
    public long toLong() {
        return getValue4();
    }

    @Override
    public String getValue() {
        // Appends the decimal form of the value to a looked-up prefix, e.g. a value of -5 adds
        // "-5".
        return valueSite(valueSiteArg, valueSiteSeedA ^ valueSiteSeedB) + getValue4();
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes exactly eight big-endian bytes, the same layout read consumes.
        stream.writeLong(getValue4());
    }

    @Override
    public boolean isFinal() {
        // A zero value picks falsyFlag and any other value picks truthyFlag; only bit 0 of the
        // chosen flag decides the result.
        return getValue4() != 0L ? (truthyFlag & 1) != 0 : (falsyFlag & 1) != 0;
    }

    @Override
    public boolean normalizeBoolean(boolean b) {
        // The argument is not consulted; the answer depends only on whether the stored value is
        // zero, using the same low-bit test as isFinal.
        return getValue4() != 0L ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0;
    }

    @Override
    public long fromLong(long value) {
        // Returns the stored value whatever is passed in.
        return getValue4();
    }

    @Override
    public int hashCode() {
        // Narrowing keeps only the low 32 bits, so values differing only in the high half collide,
        // e.g. 4294967297 and 1 both hash to 1.
        return (int) value;
    }

    @Override
    public boolean equals(Object other) {
        // Identity, or another LongTag with the same value, leads to equalFlag; any other object,
        // including null, leads to unequalFlag. Bit 0 of that flag is the result.
        return this != other && (!(other instanceof LongTag) || ((LongTag) other).value != value)
                ? (unequalFlag & 1) != 0 : (equalFlag & 1) != 0;
    }

    public String getName3() {
        // The two int masks are ANDed into the int argument, and nameSeed is passed as the long.
        return nameSite(nameSiteMaskA & nameSiteMaskB, nameSeed);
    }

    public long getValue4() {
        return value;
    }

    public static NbtTag read(DataInputStream input) {
        try {
            // Consumes exactly eight bytes; a short stream raises IOException, which is caught
            // below.
            return new LongTag(input.readLong());
        } catch (IOException ex) {
            // Read failures are not thrown to the caller; a CaptchaMessage carrying a looked-up
            // prefix plus the exception message is returned in place of a LongTag.
            return new CaptchaMessage(fieldSite(fieldSiteArg, fieldSiteSeedA ^ fieldSiteSeedB) + ex.getMessage());
        }
    }

    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            // Resolves the static method a of this class, with its type parsed from a descriptor
            // string using this class's loader.
            final java.lang.invoke.MethodHandle mh = lookup.findStatic(
                LongTag.class,
                new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                java.lang.invoke.MethodType.fromMethodDescriptorString(
                    ByteStringDecoder.B("", (byte) 81, 66),
                    LongTag.class.getClassLoader()
                )
            );
            // asType adapts the handle to the type the caller asked for, so the call site's target
            // matches the check in Linkage.site.
            final java.lang.invoke.MutableCallSite ms = new java.lang.invoke.MutableCallSite(mh.asType(type));
            return ms;
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message names the
            // requested site name and type.
            throw new RuntimeException(new StringBuilder()
                .append(StringDecoderF2.D("", (byte) 81, 68))
                .append(name).append(StringDecoderD.F("", (byte) 81, 70)).append(type.toString()).toString(), e);
        }
    }

    /**
     * Seeds and arguments below are filled by the static initializer and only passed on to the
     * site helpers.
     */
    private static long fieldSiteSeedA;
    private static long fieldSiteSeedB;
    private static int fieldSiteArg = (0 >>> 141 | 0 << ~141 + 1) & ~0;
    private static int valueSiteArg;
    private static long valueSiteSeedA;
    private static long valueSiteSeedB;
    private static int nameSiteMaskA;
    private static int nameSiteMaskB;
    private static long nameSeed;
    private static int typeNameSiteArg;
    private static long typeNameSeedA;
    private static long typeNameSeedB;
    private static int tagTypeId;
    private static int truthyFlag;
    private static int falsyFlag;
    private static int trueFlag;
    private static int falseFlag;
    private static int equalFlag;
    private static int unequalFlag;
    /**
     * Set by initStrings2 before it derives its cipher key.
     */
    private static long decryptKey2;
    private static int decodedCount;
    /**
     * Cache of decrypted text indexed by id; a null slot means not yet decrypted.
     */
    private static String[] decodedStrings;
    private static int encodedCount4;
    /**
     * Base64 cipher text per id, filled by initStrings2 and read by a.
     */
    private static String[] encodedStrings;

    // Decrypts and caches the string at the given index; bootstrap links to it by the name "a".
    private static String a(int id, long decryptKey)
        throws java.security.InvalidAlgorithmParameterException,
        java.security.InvalidKeyException,
        java.security.spec.InvalidKeySpecException,
        javax.crypto.BadPaddingException,
        javax.crypto.IllegalBlockSizeException
    {
        // The caller's key is XORed with two constants to give the 64-bit key whose bytes feed the
        // key spec.
        long key = (decryptKey ^ '\020' ^ 0xfdc4025fe90a896dL);
        // Decryption happens only on first use of an id; later calls return the cached string.
        if (decodedStrings[id] == null) {
            javax.crypto.Cipher des;
            javax.crypto.SecretKeyFactory skf;
            try {
                des = javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(new StringBuilder().append(StringDecoder2.C("", (byte) 73, 67)).toString());
            }
            // Splits the key into eight bytes, most significant first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 drops the higher bytes and >>>56 keeps the next one, e.g.
                // key 0x0102030405060708 gives 0x02 for i = 1.
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // A fixed eight-byte IV is used, so the same key and cipher text always yield the same
            // plain text.
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight bytes of keyBytes.
            des.init(2, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), ivSpec);
            // Base64 is decoded first, then decrypted, and the bytes are read as UTF-8.
            decodedStrings[id] = new String(des.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    private static void initStrings2() {
        try {
            // The key is built here independently of a, which derives its own from the key passed
            // to it.
            decryptKey2 = -4551728530732793721L;
            long key = (decryptKey2 ^ 0xfdc4025fe90a896dL);
            javax.crypto.Cipher des = javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            des.init(2, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), ivSpec);
            // The switch writes the encoded entries into encodedStrings, whose length was set by
            // the static initializer before this call.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoder13.D("", (byte) 65, 68);
                        encodedStrings[1] = StringDecoderC3.E("", (byte) 65, 69);
                        encodedStrings[2] = DescriptorDecoder3.E("", (byte) 65, 69);
                        encodedStrings[3] = ByteStringDecoder.C("", (byte) 65, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder2.E("", (byte) 65, 69);
                        encodedStrings[1] = StringDecoderF.F("", (byte) 65, 70);
                        encodedStrings[2] = StringDecoderH2.A("", (byte) 65, 65);
                        encodedStrings[3] = StringDecoder2.C("", (byte) 65, 67);
                        break;
                    case 2:
                        encodedStrings[0] = DescriptorTextDecoder.C("", (byte) 65, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderB2.F("", (byte) 65, 70);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure escapes as the original throwable, checked or not, so the class fails to
            // initialize.
            throw rethrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable leave without a throws clause; callers write
        // throw rethrow(x) only to satisfy the compiler.
        throw (T) thrown;
    }

    private static String typeNameSite(int arg, long seed) {
        // Cell 0 holds this site; cells 2 to 4 serve the other helpers and cell 1 the bootstrap
        // handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap is given a lookup, an empty name and the (int, long) to String
                // type that invokeExact below requires.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached, so later calls rethrow the same error through
                // Linkage.get instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match exactly, which is why the arguments are
            // an int and a long and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 1 and shared by the four site helpers, so the lookup runs at most once per
     * successful race.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(LongTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError and cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Result type for the sites: takes (int, long) and returns String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String valueSite(int arg, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fieldSite(int arg, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nameSite(int arg, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per site.
    private static final class Linkage {
        /**
         * Five slots; a slot stays null until its first link attempt.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first thread win a race; every thread then returns the stored
            // cell, so all share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every call, not only the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, passed to the bootstrap in that order.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a target of any other type is refused
                // before it can reach invokeExact.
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

        /**
         * Requires a bootstrap whose first parameter is a Lookup and at least two parameters;
         * arguments[2] must be a Class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through an identity handle for that class
                // converts it to the requested type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the three checks below replace it with
            // a more specific error for access, method or field failures.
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
            // The cause is the original cause when present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same undeclared-rethrow trick as rethrow, used for failures from invoked targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Values are stored bit-reversed and restored with Long.reverse or Integer.reverse at
        // class load.
        fieldSiteSeedA = Long.reverse(-2233057752677045501L);
        fieldSiteSeedB = Long.reverse(576460752303423488L);
        valueSiteArg = Integer.reverse(Integer.MIN_VALUE);
        valueSiteSeedA = Long.reverse(-2233057752677045501L);
        valueSiteSeedB = Long.reverse(576460752303423488L);
        nameSiteMaskA = Integer.reverse(1073741824);
        nameSiteMaskB = Integer.reverse(-1);
        nameSeed = Long.reverse(-1656597000373622013L);
        typeNameSiteArg = Integer.reverse(-1073741824);
        typeNameSeedA = Long.reverse(-2233057752677045501L);
        typeNameSeedB = Long.reverse(576460752303423488L);
        tagTypeId = Integer.reverse(536870912);
        truthyFlag = Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << ~159 + 1;
        falsyFlag = Integer.reverse(0);
        trueFlag = 1024 >>> 106 | 1024 << ~106 + 1;
        falseFlag = (0 >>> 154 | 0 << ~154 + 1) & ~0;
        equalFlag = Integer.reverse(Integer.MIN_VALUE);
        unequalFlag = Integer.reverse(0);
        decodedCount = Integer.reverse(536870912);
        encodedCount4 = Integer.reverse(536870912);
        // Both arrays are sized by the counts above, so the string ids used with a must fall below
        // them.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount4];
        // Must run after both arrays exist, since initStrings2 writes into encodedStrings.
        initStrings2();
    }
}
