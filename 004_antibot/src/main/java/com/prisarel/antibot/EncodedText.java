/*
 * Holds a text and a label, and builds its fixed strings at run time from encrypted constants.
 * Each string is stored Base64-encoded in encodedTable, which populateTable fills from the static
 * block, and a decrypts it lazily into cache by table index. The lookupString methods reach a
 * through call sites made by bootstrap, and CallSiteCache keeps the first site or linkage failure
 * stored for each slot. build and toString pass the static seed and mask fields to those methods,
 * so static initialization must finish before either is used.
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

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates getText and getLabel, plus a constructor that takes the final fields in
 * declaration order: text first, then label.
 */
@Getter
@RequiredArgsConstructor
public class EncodedText {

    /**
     * Makes the text from encodedSource by replacing each occurrence of one decoded string with
     * another, and uses encodedLabel unchanged as the label.
     */
    public static EncodedText build(String encodedLabel, String encodedSource) {
        // The constructor takes text before label, so the edited source comes first even though
        // build's parameters list the label first.
        return new EncodedText(
                encodedSource.replace(
                        lookupString0(seedInt, seedLong ^ maskOne),
                        lookupString1(offsetA, maskTwo)
                ),
                encodedLabel
        );
    }

    // Found by the name "a" in bootstrap, so the name must stay.
    private static String a(int index, long escape) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR is its own inverse, so the same escape always gives the same key, but only the first
        // call for an index uses it; after that the cached string is returned whatever escape is
        // passed.
        long key = escape ^ 0x63 ^ 0xB5C1E79B1F1FC8E2L;
        // A miss decrypts once and stores the result, so each later call for that index costs one
        // array read; an index outside the cache or table throws ArrayIndexOutOfBoundsException.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.decode("", (byte) 79, 66));
            }
            byte[] raw = new byte[8];
            // The long is split into eight bytes, most significant first: 0x0102030405060708 gives
            // raw {1, 2, 3, 4, 5, 6, 7, 8}.
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, and the unsigned shift right by 56
                // leaves byte i in the low eight bits.
                raw[i] = (byte) (key << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of raw as the key, and the IV is eight bytes
            // long to match the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted in one doFinal call, and read as UTF-8;
            // a wrong key or corrupted entry fails here with BadPaddingException or
            // IllegalBlockSizeException.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Runs once from the static block, after cache and encodedTable have been sized; a reads
     * encodedTable, so this must complete before any lookup.
     */
    private static void populateTable() {
        try {
            long key = cipherKey ^ 0xB5C1E79B1F1FC8E2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // The bound end is 1, so the loop runs only with i equal to 0.
            for (int i = 0, end = 1; i < end; i++) {
                switch (i) {
                    case 1: {
                        encodedTable[0] = AlternateLeadText.unpack("", (byte) 83, 67);
                        encodedTable[1] = AlternateRepeatText.restore("", (byte) 83, 65);
                        encodedTable[2] = AlternateRepeatText.restore("", (byte) 83, 65);
                        encodedTable[3] = AlternateMiddleText.restore("", (byte) 83, 65);
                        encodedTable[4] = AlternateTailText.expand("", (byte) 83, 68);
                        break;
                    }
                    // Fills table slots 0 through 4, each from a helper decoder given its own
                    // arguments.
                    case 0: {
                        encodedTable[0] = PrimaryTableText.reveal("", (byte) 83, 70);
                        encodedTable[1] = SecondaryTableText.reveal("", (byte) 83, 70);
                        encodedTable[2] = SharedTableText.decode("", (byte) 83, 66);
                        encodedTable[3] = PairedTableText.unpack("", (byte) 83, 67);
                        encodedTable[4] = PairedTableText.expand("", (byte) 83, 68);
                        break;
                    }
                    case 2: {
                        encodedTable[0] = FallbackLeadText.resolve("", (byte) 83, 69);
                        break;
                    }
                    case 4: {
                        encodedTable[0] = SharedTableText.unpack("", (byte) 83, 67);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave without wrapping. The JVM then wraps any
            // non-Error in ExceptionInInitializerError, and the class cannot be used afterwards.
            throw rethrow(thrown);
        }
    }

    private final String text;

    private final String label;

    /**
     * The result joins decoded separators with the text and the label in that order; each lookup
     * call decodes and links lazily, so the first call costs more than later ones.
     */
    @Override
    public String toString() {
        return lookupString2(offsetB & maskInt, maskThree) + getText() + lookupString3(offsetC, maskFour ^ maskFive) + getLabel()
                + lookupString4(offsetD, maskSix ^ maskSeven);
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable is thrown without a
     * throws clause. The declared return type lets callers write throw rethrow(x), and that return
     * never happens.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * These static fields are set in textual order before the static block runs, so they are ready
     * when populateTable and the lookups read them.
     */
    private static int seedInt = 0 >>> 250 | 0 << ~250 + 1;
    private static long seedLong = Long.reverse(3982302160607444895L);
    private static long cipherKey = -432518312419671316L;
    private static long maskOne = Long.reverse(-4179340454199820288L);
    private static int offsetA = (64 >>> 134 | 64 << -134) & ~0;
    private static long maskTwo = Long.reverse(-1061729422047510625L);
    private static int offsetB = (Integer.MIN_VALUE >>> 222 | Integer.MIN_VALUE << ~222 + 1) & ~0;
    private static int maskInt = Integer.reverse(-1);
    private static long maskThree = Long.reverse(-1061729422047510625L);
    private static int offsetC = Integer.reverse(-1073741824);
    private static long maskFour = Long.reverse(3982302160607444895L);
    private static long maskFive = Long.reverse(-4179340454199820288L);
    private static int offsetD = (4096 >>> 74 | 4096 << -74) & ~0;
    private static long maskSix = Long.reverse(3982302160607444895L);
    private static long maskSeven = Long.reverse(-4179340454199820288L);
    /**
     * cacheSize and tableSize must be assigned before the static block, which reads them to size
     * the arrays.
     */
    private static int cacheSize = 2621440 >>> 179 | 2621440 << ~179 + 1;
    private static int tableSize = 320 >>> 6 | 320 << -6;

    private static String[] cache;
    private static String[] encodedTable;

    static {
        cache = new String[cacheSize];
        encodedTable = new String[tableSize];
        populateTable();
    }

    /**
     * Both the call-site type and the method a take an int and a long and return a String.
     * invokeExact in the lookups needs this exact match.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Slot 1 holds a handle to a static method with the bootstrap signature. If the lookup fails,
     * the reflective error is turned into a LinkageError and stored, and every later call rethrows
     * that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncodedText.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(1, null, ex);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Each lookupString method owns one CallSiteCache slot: 0, 2, 3, 4 and 5, with slot 1 kept for
     * the bootstrap handle. A linkage failure is stored and rethrown on every call, never retried.
     */
    private static String lookupString0(int param0, long param1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the static types (int, long) and the String cast to match
            // stringSiteType. site checks that the target type matches it.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable ex) {
            // pass rethrows whatever the target threw, with no wrapping, checked exceptions
            // included.
            throw CallSiteCache.pass(ex);
        }
    }

    private static String lookupString1(int param0, long param1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    private static String lookupString2(int param0, long param1) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    private static String lookupString3(int param0, long param1) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    private static String lookupString4(int param0, long param1) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                cache = CallSiteCache.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Resolves a static method of this class, with a descriptor decoded at run time, and adapts it
     * to invokedType. The MutableCallSite it returns keeps its target unless the target is set
     * again.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            MethodHandle target = caller.findStatic(EncodedText.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 37, 66), EncodedText.class.getClassLoader()));
            return new MutableCallSite(target.asType(invokedType));
        } catch (Exception ex) {
            // The message names the requested call-site name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(BootstrapErrorPrefixText.reveal("", (byte) 37, 70) + invokedName
                    + BootstrapErrorInfixText.expand("", (byte) 37, 68) + invokedType.toString(), ex);
        }
    }

    /**
     * Each slot holds either a value or a LinkageError. get returns the value or throws the error,
     * so a failed link keeps failing the same way.
     */
    private static final class CallSiteCache {

        private static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<>(6);

        private final Object value;
        private final LinkageError error;

        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the candidate only if the slot is still empty. When threads race,
         * the losers drop their own result and return the winner's, so all callers see one entry.
         */
        private static CallSiteCache keep(int index, Object value, LinkageError error) {
            CallSiteCache candidate = new CallSiteCache(value, error);
            cells.compareAndSet(index, null, candidate);
            return cells.get(index);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * These checks mirror invokedynamic linking. The result must be a CallSite whose target
         * type equals arguments[2], the requested MethodType after the lookup and the name.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters. Its result goes
         * through an identity handle for the class in arguments[2], which casts it to that type.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by the matching error for the access,
         * missing-method and missing-field cases.
         */
        private static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                converted = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause if it has one. For example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
            // exception.
            converted.initCause(ex.getCause() == null ? ex : ex.getCause());
            return converted;
        }

        /**
         * Works like rethrow: T is inferred as RuntimeException, so callers can write throw
         * pass(x) for any throwable.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
