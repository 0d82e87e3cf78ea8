/*
 * Holds the fixed outcome of one probe: whether it was denied, a code, a time and an optional
 * cause. toString renders these values between five text pieces returned by decryptSite0 through
 * decryptSite4. Each of those methods links a call site on first use, keeps it in a shared
 * IndyLinkage cell and then invokes its target with an int and a long. Method a turns an entry of
 * the clock table into text by Base64-decoding and decrypting it, then caches the result in
 * decryptedStrings. The static initializer must size both tables and run initStrings before any
 * piece is requested.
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

public class ProbeResult {

    /**
     * These static ints and longs are the arguments that toString passes to the decryptSite
     * methods: each int is passed as the first argument, and each long, or the XOR of two longs,
     * as the second.
     */
    private static int emptyChain = Integer.reverse(0);
    private static long encodedStrings = Long.reverse(8214565720323784704L);
    private static long encryptedStrings = Long.reverse(-5274650234373758655L);
    /**
     * The (x >>> n) | (x << -n) form is a right rotation, because Java uses only the low five bits
     * of an int shift count.
     */
    private static int cipherSeed2 = (8388608 >>> 247) | (8388608 << ~247 + 1);
    private static long secondFlag = Long.reverse(8214565720323784704L);
    private static long denyFlag = Long.reverse(-5274650234373758655L);
    private static int keyH = Integer.reverse(1073741824);
    private static long indexI = Long.reverse(-4265843917842767551L);
    private static int keyJ = (12582912 >>> 150) | (12582912 << ~150 + 1);
    private static long joinChain = Long.reverse(8214565720323784704L);
    private static long keyKappa = Long.reverse(-5274650234373758655L);
    private static int queueChain = (4096 >>> 170) | (4096 << ~170 + 1);
    private static long partCount = Long.reverse(8214565720323784704L);
    private static long counterN = Long.reverse(-5274650234373758655L);
    /**
     * 320 >>> 6 is 5, and shifting left by 26 pushes both set bits of 320 out of the int, so
     * decryptedStrings gets 5 slots.
     */
    private static int indexP = (320 >>> 6) | (320 << ~6 + 1);
    /**
     * Reversing bits 31 and 29 moves them to bits 0 and 2, giving 5, so clock has room for
     * clock[0] through clock[4] as filled in initStrings.
     */
    private static int flagQ = Integer.reverse(-1610612736);
    private static long decodedCache;
    private static String[] decryptedStrings;
    private static String[] clock;
    static {
        decryptedStrings = new String[indexP];
        clock = new String[flagQ];
        initStrings();
    }

    private final boolean denied;
    private final int code;
    private final long time;
    /**
     * May be null when the three-argument constructor is used; toString then renders it as the
     * text "null".
     */
    private final Throwable cause;

    public ProbeResult(boolean denied, int code, long time, Throwable cause) {
        this.denied = denied;
        this.code = code;
        this.time = time;
        this.cause = cause;
    }

    public ProbeResult(boolean denied, int code, long time) {
        this(denied, code, time, null);
    }

    public boolean isDenied() {
        return denied;
    }

    public int getCode() {
        return code;
    }

    public long getTime() {
        return time;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // Output order is piece 0, denied, piece 1, code, piece 2, time, piece 3, cause, piece 4;
        // the second argument of each piece is an XOR of two of the static longs, except for piece
        // 2, which gets indexI as it is.
        return decryptSite0(emptyChain, encryptedStrings ^ encodedStrings) + isDenied() + decryptSite1(cipherSeed2, denyFlag ^ secondFlag) + getCode() + decryptSite2(keyH, indexI) + getTime() + decryptSite3(keyJ, keyKappa ^ joinChain) + getCause() + decryptSite4(queueChain, counterN ^ partCount);
    }

    // Decrypts and caches the string at the given index; looked up by name from makeCallSite.
    private static String a(int i, long l)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The incoming long is mixed with two constants, and the result supplies the eight key
        // bytes below.
        long l2 = l ^ 0x4eL ^ 0x58cd7a90d1f11c84L;
        // Each slot is decrypted once and then served from decryptedStrings; the slot must be
        // below the 5 entries of both tables.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception,
                // while key and decryption errors leave as the checked exceptions that the method
                // declares.
                throw new RuntimeException(CipherMessageCatalog.item("",
                        (byte) 116, 69));
            }
            // Bytes are taken big-endian: shifting left by 8*i2 and then right by 56 isolates byte
            // i2 from the top, so l2 = 0x0102030405060708 gives the key {1,2,3,4,5,6,7,8}.
            byte[] key = new byte[8];
            key[0] = (byte) (l2 >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                key[i2] = (byte) (l2 << i2 * 8 >>> 56);
            }
            // The IV is eight zero bytes, so each entry depends only on the key derived from the
            // long.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)),
                new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text that is decoded to bytes, decrypted and then read as
            // UTF-8.
            decryptedStrings[i] = new String(
                cipher.doFinal(Base64.getDecoder().decode(clock[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            decodedCache = -9041788209310911635L;
            // The key bytes are derived with the same big-endian extraction as in a.
            long xorKey = decodedCache ^ 0x58cd7a90d1f11c84L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {},
                StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(
                new byte[] {}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            key[0] = (byte) (xorKey >>> 56);
            for (int j = 1; j < 8; j++) {
                key[j] = (byte) (xorKey << j * 8 >>> 56);
            }

            cipher
                .init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));

            int length = 1;
            for (int index = 0; index < length; index++) {
                // Case 0 fills all five clock slots from the catalog lookups.
                switch (index) {
                    case 0:
                        clock[0] = ProbeCatalog.text("",
                            (byte) 125, 65);
                        clock[1] = ProbeCatalog.entry("",
                            (byte) 125, 67);
                        clock[2] = DescriptorCatalog.value("",
                            (byte) 125, 66);
                        clock[3] = ResultCatalog.item("",
                            (byte) 125, 69);
                        clock[4] = ReasonCatalog.record("",
                            (byte) 125, 70);
                        break;
                    case 1:
                        clock[0] = StatusCatalog.record("",
                            (byte) 125, 70);
                        clock[1] = StatusCatalog.entry("",
                            (byte) 125, 67);
                        clock[2] = DetailCatalog.value("",
                            (byte) 125, 66);
                        clock[3] = FormatCatalog.value("",
                            (byte) 125, 66);
                        clock[4] = FormatCatalog.entry("",
                            (byte) 125, 67);
                        break;
                    case 2:
                        clock[0] = SummaryCatalog.text("",
                            (byte) 125, 65);
                        break;
                    case 4:
                        clock[0] = SummaryCatalog.entry("",
                            (byte) 125, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Any failure here is rethrown unchanged without being declared; because this runs
            // from the static initializer, class initialization fails.
            throw sneakyThrow(th);
        }
    }

    /**
     * Builds a MethodType from a descriptor, finds a static method of ProbeResult by a one-byte
     * name, adapts it with asType to the requested type and wraps it in a MutableCallSite; any
     * failure is reported with the requested name and type in the message.
     */
    private static Object makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodType methodType = MethodType
                .fromMethodDescriptorString(DescriptorCatalog.value("",
                    (byte) 65, 66), ProbeResult.class.getClassLoader());
            MethodHandle methodHandle = lookup.findStatic(ProbeResult.class,
                new String(new byte[] {97}, StandardCharsets.UTF_8), methodType);
            return new MutableCallSite(methodHandle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkMessageCatalog.token("",
                (byte) 65, 68) + name + TypeMessageCatalog.item("",
                    (byte) 65, 69)
                + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked throwables escape without
     * being declared; the RuntimeException return type lets callers write throw sneakyThrow(th),
     * although the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception)
            throws T {
        throw (T) exception;
    }

    private static MethodType decryptType() {
        // The (int, long) to String shape matches both a and every decryptSite method, which
        // invokeExact needs in order to match exactly.
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    /**
     * Cell 0 holds this site; cells 2 to 5 hold the other four sites and cell 1 holds the
     * bootstrap handle, which accounts for all six cells.
     */
    private static String decryptSite0(int i, long l) {
        IndyLinkage indySite = IndyLinkage.cells.get(0);
        if (indySite == null) {
            try {
                indySite = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                // A LinkageError is stored in the cell, so later calls rethrow that same error
                // from get instead of trying to link again.
                indySite = IndyLinkage.keep(0, null, e);
            }
        }
        try {
            // Any throwable from the target, checked or not, is rethrown unchanged by pass.
            return (String) ((CallSite) indySite.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    /**
     * Looks up a static method of ProbeResult with the (Lookup, String, MethodType) to Object
     * shape once, and shares it among all five sites.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage logicalObjects = IndyLinkage.cells.get(1);
        if (logicalObjects == null) {
            try {
                Class cls = ProbeResult.class;
                MethodType bootType = bootstrapType();
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(cls, "", bootType);
                logicalObjects = IndyLinkage.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being stored, so every cell holds either a value or a LinkageError.
                logicalObjects = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            } catch (LinkageError e) {
                logicalObjects = IndyLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) logicalObjects.get();
    }

    private static MethodType bootstrapType() {
        Class[] param = new Class[] { MethodHandles.Lookup.class,
                                      String.class,
                                      MethodType.class };

        return MethodType.methodType(Object.class, param);
    }

    private static String decryptSite1(int i, long l) {
        IndyLinkage indySite = IndyLinkage.cells.get(2);
        if (indySite == null) {
            try {
                indySite = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                indySite = IndyLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) indySite.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decryptSite2(int i, long l) {
        IndyLinkage indySite = IndyLinkage.cells.get(3);
        if (indySite == null) {
            try {
                indySite = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                indySite = IndyLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) indySite.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decryptSite3(int i, long l) {
        IndyLinkage indySite = IndyLinkage.cells.get(4);
        if (indySite == null) {
            try {
                indySite = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                indySite = IndyLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) indySite.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decryptSite4(int i, long l) {
        IndyLinkage indySite = IndyLinkage.cells.get(5);
        if (indySite == null) {
            try {
                indySite = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                indySite = IndyLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) indySite.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    // Lazily linked call sites and handles, each kept once per cell index.
    private static final class IndyLinkage {
        final Object value;
        final LinkageError error;

        /**
         * Cells are indexed 0 to 5 and are written only through keep.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(6);

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first writer win; reading the cell back afterwards means that
         * threads racing to link the same index all use the same entry, whether it holds a value
         * or an error.
         */
        static IndyLinkage keep(int index, Object value, LinkageError error) {
            IndyLinkage.cells.compareAndSet(index, null, new IndyLinkage(value, error));

            return IndyLinkage.cells.get(index);
        }

        /**
         * Returns the stored value or rethrows the stored error, every time it is called.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * args are expected as (lookup, name, type), so args[2] is the MethodType that the linked
         * target must equal; an Error passes through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            Object result;
            try {
                result = handle.invokeWithArguments(args);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if ((handle.type().parameterCount() < 2)
                        || (handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                } else {
                    MethodHandle constant = MethodHandles.identity((Class<?>) args[2]);

                    return constant.invoke(handle.invokeWithArguments(args));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField exceptions become the matching Error, any other becomes
         * IncompatibleClassChangeError, and the cause is taken from the original's cause or, if
         * that is null, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return ((LinkageError) e.getCause());
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? (Throwable) e : e.getCause());
            return error;
        }

        /**
         * Works like sneakyThrow, rethrowing e unchanged, including checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }

    }

}
