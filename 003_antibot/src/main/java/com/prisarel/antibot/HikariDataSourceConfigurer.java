/*
 * Builds a HikariCP configuration for a remote database at run time from strings the class
 * decrypts: a data source class name, five data source properties, a driver class name and a JDBC
 * URL. The static initializer sizes two 12-slot string tables and fills the encoded one. Each
 * decryptSite method links a call site on first use, and its target, a(int, long), decrypts one
 * Base64 slot with a DES key derived from its long argument. The decrypted text is cached by slot
 * index, and each link outcome, success or failure, is cached once per site in
 * CallSiteLinkage.cells. Instances come only from the three static factories, which differ in the
 * consumer and ConnectionOption they hand to the superclass.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HikariDataSourceConfigurer extends AbstractConnectionPool {
    private static int passwordSlotMask;
    private static long removeKeyHigh;
    private static int valueSlotMask;
    private static long classNameKeyHigh;
    private static int removeSlotMask;
    private static long stringKeyHigh;
    private static long propertyKeyHighA;
    private static int urlSlotIndex;
    /**
     * Length of decodedStrings6. It works out to 12 in the static block, matching tableSize, so a
     * slot index valid in one table is valid in the other.
     */
    private static int cacheSize;
    private static long classNameKey;
    private static long classNameKey1;
    private static long urlKeyLow;
    private static long cipherKey;
    private static long valueKeyLowA;
    private static long stringKeyLow;
    private static long propertyKeyHighB;
    private static long propertyKeyHighC;
    private static long stringKeyHighB;
    private static long removeKeyLow;
    /**
     * Decrypted text per slot index. A null entry means the slot has not been decrypted yet, and
     * a(int, long) fills it on first use.
     */
    private static String[] decodedStrings6;
    private static long propertyKeyLowB;
    private static long driverNameKeyHigh;
    private static long valueKeyLowB;
    private static long valueKeyLowC;
    private static int stringIndexMask;
    private static int urlSlotMask;
    private static int propertyMaskB;
    private static int classNameSlot;
    private static int portSlotMask;
    private static int urlSlotShift;
    private static int hostSlotMask;
    /**
     * rotateRight and reverseBytes both leave zero as zero, so this is 0, the slot
     * getDriverClassName reads.
     */
    private static int driverNameKey = Integer.reverseBytes(Integer.rotateRight(0, 96));
    /**
     * Base64 ciphertexts indexed by slot, filled by initCrypto. a(int, long) decodes the entry at
     * its mi argument.
     */
    private static String[] encodedStrings8;
    private static int tableSize;
    private static int usernameSlot;
    private static long driverNameKey1;
    private static int classNameMask;
    static {
        // The long fields set here are key material: call sites pass them, alone or XORed in
        // pairs, as the ls argument from which a(int, long) derives its key.
        valueKeyLowB = Long.reverse(-6264864944845864576L);
        stringKeyHighB = Long.reverse(-6485183463413514240L);
        urlKeyLow = Long.reverse(1085009647022784896L);
        stringKeyLow = Long.reverse(1085009647022784896L);
        // Integer.reverse mirrors the bit order: 805306368 has only bits 28 and 29 set, which
        // become bits 3 and 2, giving 12.
        cacheSize = Integer.reverse(805306368);
        // Shift distances on an int are taken mod 32, so both shifts are by 16: 393216 >>> 16 is 6
        // and 393216 << 16 overflows to 0, giving slot 6.
        urlSlotIndex = (393216 >>> 48 | 393216 << -48) & ~0;
        removeKeyLow = Long.reverse(1085009647022784896L);
        removeSlotMask = Integer.reverse(1342177280);
        valueKeyLowA = Long.reverse(-6485183463413514240L);
        stringIndexMask = 65536 >>> 16 | 65536 << ~16 + 1;
        urlSlotMask = Integer.reverse(1073741824);
        propertyKeyHighA = Long.reverse(-6485183463413514240L);
        propertyKeyHighB = Long.reverse(-6485183463413514240L);
        classNameKeyHigh = Long.reverse(-6485183463413514240L);
        portSlotMask = Integer.reverse(-805306368);
        urlSlotShift = 16777216 >>> 85 | 16777216 << -85;
        propertyKeyLowB = Long.reverse(1085009647022784896L);
        usernameSlot = Integer.reverse(-1610612736);
        // 222 mod 32 is 30 and -222 mod 32 is 2, so 1 >>> 30 is 0 and 1 << 2 is 4: the data source
        // class name is read from slot 4.
        classNameSlot = (1 >>> 222 | 1 << -222) & ~0;
        driverNameKeyHigh = Long.reverse(-6485183463413514240L);
        propertyMaskB = Integer.reverse(-1);
        propertyKeyHighC = Long.reverse(-6264864944845864576L);
        // 168 mod 32 is 8 and -168 mod 32 is 24: 3072 >>> 8 is 12 and 3072 << 24 overflows to 0,
        // so the encoded table also has 12 slots.
        tableSize = (3072 >>> 168 | 3072 << -168) & ~0;
        // The two shifts of -1 give 0x003FFFFF and 0xFFC00000, whose OR is -1. Masking a slot
        // index with it therefore leaves the index unchanged.
        hostSlotMask = -1 >>> 106 | -1 << -106;
        passwordSlotMask = Integer.reverse(-536870912);
        classNameMask = Integer.reverse(-1073741824);
        valueSlotMask = Integer.reverse(-1879048192);
        stringKeyHigh = Long.reverse(-6264864944845864576L);
        classNameKey1 = Long.reverse(1085009647022784896L);
        classNameKey = Long.reverse(-6264864944845864576L);
        driverNameKey1 = Long.reverse(-6264864944845864576L);
        removeKeyHigh = Long.reverse(-6264864944845864576L);
        valueKeyLowC = Long.reverse(1085009647022784896L);
        // Both arrays are created before initCrypto runs, because it stores into encodedStrings8
        // and would throw a NullPointerException on a null array.
        decodedStrings6 = new String[cacheSize];
        encodedStrings8 = new String[tableSize];
        initCrypto();
    }

    /**
     * Derives an 8-byte key from cipherKey, initializes a decrypting Cipher with it and a zero IV,
     * then fills encodedStrings8. Any failure leaves through rethrow, and since this runs inside
     * the static initializer, the class then fails to initialize.
     */
    private static void initCrypto() {
        try {
            cipherKey = 108743067420160149L;
            long k = cipherKey ^ 0x220bf82f230fbbadL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            // Key bytes are taken big-endian: shifting left by 8*i moves byte i to the top and >>>
            // 56 brings it down. For example, k = 0x0102030405060708 yields {1, 2, 3, 4, 5, 6, 7,
            // 8}.
            bs[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (k << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bs)),
                    new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs once with index 0, so case 0 is the branch that fills
            // slots 0 to 11. Each entry comes from a static helper call taking an empty string, a
            // byte and an int.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings8[0] = u3a9u3c4u3b1u3bcu39bu393u3a8u3b3u3bbu3bau3c9u3beu3b8u3c6u3c3.E("",
                                (byte) 5, 69);
                        encodedStrings8[1] = u3b4u3c4u3b3u3c0u39bu3a3u3c9u39bu3b3u3c2u3beu3c4u3a3u39b.C("",
                                (byte) 5, 67);
                        encodedStrings8[2] = u3c5u3bfu3c7u3a6u3b7u394u3c2u3beu3a9u3c0u3c1.A("",
                                (byte) 5, 65);
                        encodedStrings8[3] = u3beu3c4u3c6u3b2u3a6u3c1u3b6u3c7u3b9u393u3c5u3a6u3a0.C("",
                                (byte) 5, 67);
                        encodedStrings8[4] = u3a8u393u3c7u3bau3bbu3b9u3a6u3b3u3b4.F("",
                                (byte) 5, 70);
                        encodedStrings8[5] = u393u3c6u3beu3bbu3b2u3b5u3c2u394u3b6u3c4u3b1u3bbu3a3.D("",
                                (byte) 5, 68);
                        encodedStrings8[6] = u3b4u3c4u3b3u3c0u39bu3a3u3c9u39bu3b3u3c2u3beu3c4u3a3u39b.C("",
                                (byte) 5, 67);
                        encodedStrings8[7] = u3c7u3b2u3c6u3a0u3bau3c4u394u3b2u3c5.F("",
                                (byte) 5, 70);
                        encodedStrings8[8] = u393u3bfu3bau3c0u3c0u3a9u3a6u3c6.F("",
                                (byte) 5, 70);
                        encodedStrings8[9] = u3a6u3c5u3bfu3c5u3bfu3c1u3bdu3c3.D("",
                                (byte) 5, 68);
                        encodedStrings8[10] = u393u3c6u3beu3bbu3b2u3b5u3c2u394u3b6u3c4u3b1u3bbu3a3.F("",
                                (byte) 5, 70);
                        encodedStrings8[11] = u393u3bfu3bau3c0u3c0u3a9u3a6u3c6.E("",
                                (byte) 5, 69);
                        break;
                    case 1:
                        encodedStrings8[0] = u3b1u3beu3c4u3c3u3b2u39bu393u3c6u3a9u3a6.A("",
                                (byte) 5, 65);
                        encodedStrings8[1] = u3bfu3b2u3c2u3b3u3b6u3b2u3bau3a0u3b8u3b5.D("",
                                (byte) 5, 68);
                        encodedStrings8[2] = u3a0u3c5u3beu3beu3bdu3b4u3c4u3beu3c1u3b5.F("",
                                (byte) 5, 70);
                        encodedStrings8[3] = u393u3c6u3beu3bbu3b2u3b5u3c2u394u3b6u3c4u3b1u3bbu3a3.F("",
                                (byte) 5, 70);
                        encodedStrings8[4] = u3b5u3c5u3c4u3c9u3a0u394u394u3bbu3c9u3b1u3a0u3c5u393u3c7u3ba.C("",
                                (byte) 5, 67);
                        encodedStrings8[5] = u3b4u3b7u3b4u3b2u3c7u393u394u3c8.B("",
                                (byte) 5, 66);
                        encodedStrings8[6] = u3a6u3c5u3bfu3c5u3bfu3c1u3bdu3c3.B("",
                                (byte) 5, 66);
                        encodedStrings8[7] = u3b4u3b7u3b4u3b2u3c7u393u394u3c8.E("",
                                (byte) 5, 69);
                        encodedStrings8[8] = u3a6u3c5u3bfu3c5u3bfu3c1u3bdu3c3.E("",
                                (byte) 5, 69);
                        encodedStrings8[9] = u3a0u3c5u3beu3beu3bdu3b4u3c4u3beu3c1u3b5.C("",
                                (byte) 5, 67);
                        encodedStrings8[10] = u3bcu3bdu3b5u3b5u3bbu394u3c0u3a8u3a3u3c5u3b1u3bcu3b5.F("",
                                (byte) 5, 70);
                        encodedStrings8[11] = u3a0u3c5u3beu3beu3bdu3b4u3c4u3beu3c1u3b5.B("",
                                (byte) 5, 66);
                        break;
                    case 2:
                        encodedStrings8[0] = u3b5u3c5u3c4u3c9u3a0u394u394u3bbu3c9u3b1u3a0u3c5u393u3c7u3ba.E("",
                                (byte) 5, 69);
                        break;
                    case 4:
                        encodedStrings8[0] = u3bau3a9u3c6u3c3u3c0u394u3c6u3bdu3be.C("",
                                (byte) 5, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception from the crypto API leave this method, which
            // declares none, without wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Uses ConnectionOption.ALTERNATIVE and no extra HikariConfig consumer.
     */
    public static HikariDataSourceConfigurer create2(PluginFacade<?> plugin, ConnectionInfo2 connectionInfo2) {
        return new HikariDataSourceConfigurer(plugin, connectionInfo2, null, ConnectionOption.ALTERNATIVE);
    }

    /**
     * Same as the three-argument create with a null consumer, so the DEFAULT option applies.
     */
    public static HikariDataSourceConfigurer create(PluginFacade<?> plugin, ConnectionInfo2 connectionInfo2) {
        return create(plugin, connectionInfo2, null);
    }

    /**
     * The consumer, which may be null, is handed to the superclass together with
     * ConnectionOption.DEFAULT.
     */
    public static HikariDataSourceConfigurer create(PluginFacade<?> plugin, ConnectionInfo2 connectionInfo2, Consumer<HikariConfig> action) {
        return new HikariDataSourceConfigurer(plugin, connectionInfo2, action, ConnectionOption.DEFAULT);
    }

    /**
     * The cast to T is erased, so e is thrown unchanged whatever its type. Callers write throw
     * rethrow(x) only so the compiler sees the statement end abruptly; the method itself never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Caches the outcome of linking one call site or handle per slot of cells. Each entry holds
     * either the linked object or the LinkageError that linking raised.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 belongs to decryptSite0, slot 1 to bootstrapHandle, and slots 2 to 12 to
         * decryptSite1 through decryptSite11, so 13 cells cover every user.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);

        /**
         * Calls the bootstrap handle with rest, which callers pass as lookup, name and MethodType.
         * The result is accepted only if it is a CallSite whose target type equals rest[2], which
         * keeps the later invokeExact(int, long) from failing on a type mismatch. Errors pass
         * through unchanged; any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(
                MethodHandle bm,
                Object... rest) {
            try {
                Object r = bm.invokeWithArguments(rest);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) r).getTarget().type().equals(rest[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It invokes
         * that bootstrap with rest and returns the result through an identity handle of the Class
         * in rest[2], which casts it to that type. Any other bootstrap shape gets a
         * BootstrapMethodError.
         */
        static Object constant(
                MethodHandle bm,
                Object... rest) {
            try {
                if (bm.type().parameterCount() >= 2 && bm.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)
                    return MethodHandles.identity((Class<?>) rest[2]).invoke(bm.invokeWithArguments(rest));
                else throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Non-null only when linking failed; get() then throws it instead of returning value.
         */
        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object value, LinkageError failure) {
            this.value = value;
            this.error = failure;
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A cause that already is one is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError, with the seed's cause, or the seed itself when it has
         * none, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException seed) {
            if (seed.getCause() instanceof LinkageError) return (LinkageError) seed.getCause();
            LinkageError failure = new IncompatibleClassChangeError(seed.getMessage());
            if (seed instanceof IllegalAccessException) failure = new IllegalAccessError(seed.getMessage());
            if (seed instanceof NoSuchMethodException) failure = new NoSuchMethodError(seed.getMessage());
            if (seed instanceof NoSuchFieldException) failure = new NoSuchFieldError(seed.getMessage());
            failure.initCause(seed.getCause() == null ? seed : seed.getCause());
            return failure;
        }

        /**
         * compareAndSet stores only into an empty cell, so when two threads link at once, the
         * first stored result wins and both get that same object back from cells.get.
         */
        static CallSiteLinkage keep(int ordinal, Object value, LinkageError error) {
            cells.compareAndSet(ordinal, null, new CallSiteLinkage(value, error));
            return cells.get(ordinal);
        }

        /**
         * Same erased-cast throw as rethrow, used by the decryptSite methods so any Throwable
         * leaves unwrapped.
         */
        static <E extends Throwable> RuntimeException pass(Throwable failure) throws E {
            throw (E) failure;
        }

        /**
         * A cached failure is thrown again on every call, so a site that failed to link is never
         * retried.
         */
        Object get() {
            if (error == null) return value;
            else {
                throw error;
            }
        }
    }

    /**
     * Private, so instances come only from the static factories; the superclass always receives
     * ConfigTarget.REMOTE here.
     */
    private HikariDataSourceConfigurer(PluginFacade<?> plugin, ConnectionInfo2 connectionInfo2, Consumer<HikariConfig> action, ConnectionOption option) {
        super(ConfigTarget.REMOTE, plugin, connectionInfo2, action, option);
    }

    /**
     * Links on the first call and caches the CallSite in cell 0, then calls its target with the
     * exact (int, long) String type from decryptType. A LinkageError raised while linking is
     * cached and thrown here and on every later call.
     */
    private static String decryptSite0(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(0, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up, once, a static method of this class with the bootstrapType signature and caches
     * the handle in cell 1 for every decryptSite method to share. A lookup failure is turned into
     * a LinkageError by failure and cached in place of the handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            Object state;
            LinkageError issue = null;
            try {
                state = MethodHandles.lookup().findStatic(HikariDataSourceConfigurer.class, "", bootstrapType());
            } catch (ReflectiveOperationException error) {
                state = null;
                issue = CallSiteLinkage.failure(error);
            } catch (LinkageError error) {
                state = null;
                issue = error;
            }
            linked = CallSiteLinkage.keep(1, state, issue);
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The signature (Lookup, String, MethodType) returning Object, the shape of c and of the
     * bootstrap that CallSiteLinkage.site invokes.
     */
    private static MethodType bootstrapType() {
        return
                MethodType.methodType(
                        Object.class,
                        new Class<?>[] {
                                java.lang.invoke.MethodHandles.Lookup.class,
                                java.lang.String.class,
                                java.lang.invoke.MethodType.class});
    }

    /**
     * The type every string call site must have: an int slot index and a long key in, a String
     * out.
     */
    private static MethodType decryptType() {
        return
                MethodType.methodType(
                        String.class,
                        new Class<?>[] {
                                int.class,
                                long.class});
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The descriptor for a is itself decrypted and resolved against this class's loader.
            // The handle is then adapted with asType, so the call site's target type equals the
            // requested type, which site() checks.
            MethodHandle method = caller.findStatic(HikariDataSourceConfigurer.class, "a", MethodType.fromMethodDescriptorString(u3b6u3a6u3b4u3b6u3b8u3bfu3c1u3bdu394.F("",
                    (byte) 4, 70), HikariDataSourceConfigurer.class.getClassLoader()));
            return new MutableCallSite(method.asType(type));
        } catch (Exception e) {
            // The message joins two decrypted pieces with the requested name and type, and the
            // original exception is kept as the cause.
            throw new RuntimeException(u3bau3c1u3a3u3b1u3bau3b5u3c8u3a8u3c4u3b5u3b2.F("",
                    (byte) 4, 70) + name + u3beu3c4u3c6u3b2u3a6u3c1u3b6u3c7u3b9u393u3c5u3a6u3a0.A("", (byte) 4, 65)
                    + type.toString(), e);
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int mi, long ls) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // mi indexes both tables, so it must lie in 0 to 11. Traced through the static block, the
        // callers' indices cover exactly 0 to 11.
        String cachedValue = decodedStrings6[mi];
        if (cachedValue == null) {
            // The key depends only on ls, not on mi, so each call site must pass the ls that
            // matches the ciphertext in its slot.
            long k = ls ^ 0x65L ^ 0x220bf82f230fbbadL;
            Cipher cipher = null;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // A missing algorithm or key factory is reported as a RuntimeException with a
                // decrypted message, and the original exception is dropped.
                throw new RuntimeException(u3b4u3a9u3b2u3c4u3bfu3c6u3b8u3c4u3b8u3bau3a9u3b2.E("",
                        (byte) 17, 69));
            }
            byte[] x = new byte[8];
            // Uses the same big-endian byte split as initCrypto, and the same zero IV.
            x[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                x[i] = (byte) (k << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(x)), new IvParameterSpec(new byte[8]));
            // The Base64-decoded bytes are decrypted and read as UTF-8. The store happens only
            // after doFinal succeeds, so a failed decryption leaves the slot null and the next
            // call tries again.
            cachedValue = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings8[mi])), StandardCharsets.UTF_8);
            decodedStrings6[mi] = cachedValue;
        }
        return cachedValue;
    }

    @Override
    protected void applyOptionalTimeout(Properties properties, boolean value) {
        // super runs first, so whatever sits under the two keys removed next is gone afterwards,
        // including anything super put there. The keys come from slots 10 and 11.
        super.applyOptionalTimeout(properties, value);
        properties.remove(decryptSite6(removeSlotMask, removeKeyHigh ^ propertyKeyHighB));
        properties.remove(decryptSite7(portSlotMask, removeKeyLow));
    }

    /**
     * Same linking scheme as decryptSite0, cached in cell 2. applyConfig passes slot 5 here for
     * the property paired with the host.
     */
    private static String decryptSite1(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(2, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 3. applyConfig passes urlSlotIndex, which is 6, for the property paired with
     * the port.
     */
    private static String decryptSite2(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(3, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 4. It receives 7 & -1, which is slot 7, for the property paired with the
     * database.
     */
    private static String decryptSite3(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(4, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 10. stringIndexMask is 65536 >>> 16 | 65536 << 16, which is 1 | 0, so the URL
     * begins with slot 1.
     */
    private static String decryptSite9(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(10, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 11. urlSlotMask reverses bit 30 to bit 1, giving slot 2, the piece between
     * host and port.
     */
    private static String decryptSite10(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(11, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 12. It receives 3 & -1, which is slot 3, the piece between port and database.
     */
    private static String decryptSite11(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(12, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 5. urlSlotShift is 2^24 >>> 21, which is 8, the property paired with the
     * username.
     */
    private static String decryptSite4(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(5, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 6. valueSlotMask reverses bits 31 and 28 to bits 0 and 3, giving slot 9, the
     * property paired with the password.
     */
    private static String decryptSite5(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(6, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 7. removeSlotMask reverses bits 30 and 28 to bits 1 and 3, giving slot 10,
     * the first key removed in applyOptionalTimeout.
     */
    private static String decryptSite6(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(7, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 8. portSlotMask reverses bits 31, 30 and 28 to bits 0, 1 and 3, giving slot
     * 11.
     */
    private static String decryptSite7(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(8, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cached in cell 9 and used only by getDriverClassName, with slot 0.
     */
    private static String decryptSite8(int mi, long ls) {
        try {
            CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
            if (linked == null) {
                Object site;
                LinkageError issue = null;
                try {
                    MethodHandle bm = bootstrapHandle();
                    site = CallSiteLinkage.site(bm, MethodHandles.lookup(), "", decryptType());
                } catch (LinkageError error) {
                    site = null;
                    issue = error;
                }
                linked = CallSiteLinkage.keep(9, site, issue);
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mi, ls);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    @Override
    protected void applyConfig(HikariConfig config, ConnectionInfo2 ci) {
        // The data source class name comes from slot 4. Each property after it pairs a decrypted
        // name from slots 5 to 9 with a value from ci, and the port is passed as its decimal
        // string.
        config.setDataSourceClassName(decryptSite0(classNameSlot, classNameKey ^ classNameKeyHigh));
        config.addDataSourceProperty(decryptSite1(usernameSlot, driverNameKey1 ^ driverNameKeyHigh), ci.getHost());
        config.addDataSourceProperty(decryptSite2(urlSlotIndex, valueKeyLowB ^ propertyKeyHighA), Integer.toString(ci.getPort()));
        config.addDataSourceProperty(decryptSite3(passwordSlotMask & propertyMaskB, propertyKeyLowB), ci.getDatabase());
        config.addDataSourceProperty(decryptSite4(urlSlotShift, propertyKeyHighC ^ valueKeyLowA), ci.getUsername());
        config.addDataSourceProperty(decryptSite5(valueSlotMask, valueKeyLowC), ci.getPassword());
    }

    @Override
    protected String getDriverClassName() {
        // driverNameKey evaluates to 0, so the driver class name is the text in slot 0.
        return decryptSite8(driverNameKey, classNameKey1);
    }

    @Override
    protected String getJdbcUrl(ConnectionInfo2 info) {
        // Builds the URL as slot 1 + host + slot 2 + port + slot 3 + database. String
        // concatenation writes the int port in decimal and a null host or database as the text
        // null.
        return decryptSite9(stringIndexMask, stringKeyHigh ^ stringKeyHighB) + info.getHost() + decryptSite10(urlSlotMask, urlKeyLow) + info.getPort() + decryptSite11(classNameMask & hostSlotMask, stringKeyLow) + info.getDatabase();
    }
}
