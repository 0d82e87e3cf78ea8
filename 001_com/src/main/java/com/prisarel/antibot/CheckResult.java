/*
 * Holds one immutable check outcome (success flag, numeric code, timestamp and optional cause) and
 * prints it through toString. The text around the values comes from a static table of
 * Base64-encoded, DES-encrypted strings that the static initializer fills. Each decodeSiteN method
 * links a call site once through the bootstrap method, caches the link in a shared atomic array,
 * and calls the decoder a, which decrypts one table slot on first use and caches the plain text.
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

public class CheckResult {

    private static long keyThree;
    /**
     * Null when the result was built with the three-argument constructor.
     */
    private final Throwable cause;
    private static int sizeOne;
    private static String[] encodedStrings;
    private final boolean success;
    private static int sizeFour;
    private static long keyTwo;
    private static long valueFour;
    private static long valueTwo;
    private final long timestamp;
    private static int maskTwo;
    private final int code;
    private static long valueOne;
    private static String[] decodedStrings;
    private static long desKeyBits;
    private static long keyFour;
    private static long keyFive;
    private static int sizeThree;
    private static int sizeTwo;
    private static long valueThree;
    private static int maskOne;
    /**
     * Slot index passed to the first decoder call in toString; the other four slots come from
     * maskOne & maskTwo, bitsOne, sizeOne and sizeTwo.
     */
    private static int firstIndex = Integer.reverse(0);
    private static int bitsOne;
    private static long keyOne;

    @Override
    public String toString() {
        // Each decodeSiteN call gets a slot index and a seed made by combining two static fields,
        // and returns the decrypted text in that slot, which is placed between the accessor
        // values.
        return decodeSite0(firstIndex, keyOne ^ keyTwo) + isSuccess() + decodeSite1(maskOne & maskTwo, valueOne) + getCode() + decodeSite2(bitsOne, valueTwo ^ keyThree) + getTimestamp() + decodeSite3(sizeOne, valueThree ^ keyFour) + getCause() + decodeSite4(sizeTwo, valueFour ^ keyFive);
    }

    public CheckResult(boolean success, int code, long timestamp) {
        // Delegates with a null cause, so getCause returns null for plain results.
        this(success, code, timestamp, null);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public CheckResult(boolean success, int code, long timestamp, Throwable cause) {
        this.success = success;
        this.code = code;
        this.timestamp = timestamp;
        this.cause = cause;
    }

    public Throwable getCause() {
        return this.cause;
    }

    public boolean isSuccess() {
        return this.success;
    }

    // Links a call site to the static string decoder "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static method named by the single byte 'a' in this class, using a
            // descriptor string from another class, and adapts it to the type the caller asked
            // for; the MutableCallSite lets the target be swapped later.
            return new MutableCallSite(lookup.findStatic(CheckResult.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ButtonText.A("", (byte)76, 65), CheckResult.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message carries
            // the requested name and type.
            throw new RuntimeException(EncodedTextH.D("", (byte)76, 68) + name + HintText.B("", (byte)76, 66) + type.toString(), e);
        }
    }

    public int getCode() {
        return this.code;
    }

    // Fills the table of encoded strings
    private static void initTables() {
        try {
            desKeyBits = 6662957027796007348L;
            long key = desKeyBits ^ 0x234CCB1343BF592AL;
            Cipher dec = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory fac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Splits key into eight bytes, most significant first: byte 0 is key >>> 56, and for i
            // = 1, shifting left by 8 drops the top byte and >>> 56 then leaves the original
            // second byte.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            dec.init(Cipher.DECRYPT_MODE, fac.generateSecret(spec), new IvParameterSpec(new byte[8]));

            // With count at 1 the loop runs only i = 0, so only case 0 runs and it writes slots 0
            // through 4.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EncodedTextO.B("", (byte)58, 66);
                        encodedStrings[1] = MessageBundleSeven.A("", (byte)58, 65);
                        encodedStrings[2] = EncodedTextJ.D("", (byte)58, 68);
                        encodedStrings[3] = EncodedTextD.C("", (byte)58, 67);
                        encodedStrings[4] = MessageBundleFour.D("", (byte)58, 68);
                        break;
                    case 1:
                        encodedStrings[0] = CipherStrings.F("", (byte)58, 70);
                        encodedStrings[1] = EncodedTextJ.A("", (byte)58, 65);
                        encodedStrings[2] = StringDecoderAlpha.F("", (byte)58, 70);
                        encodedStrings[3] = EncodedTextO.E("", (byte)58, 69);
                        encodedStrings[4] = DetailText.E("", (byte)58, 69);
                        break;
                    case 2:
                        encodedStrings[0] = AlertText.F("", (byte)58, 70);
                        break;
                    case 4:
                        encodedStrings[0] = HintText.A("", (byte)58, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow passes the throwable on unchanged, checked or not; because this runs from
            // the static initializer, the JVM wraps any non-Error in ExceptionInInitializerError.
            throw rethrow(e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the caller's seed XORed with two fixed constants, so each call site must
        // pass the seed that matches its slot.
        long key = seed ^ 0x36L ^ 0x234CCB1343BF592AL;
        // Decryption runs only the first time a slot is asked for; later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher dec;
            SecretKeyFactory fac;
            try {
                dec = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                fac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to get the cipher or key factory is reported as an unchecked exception,
                // while the key and decryption errors below stay in the throws clause.
                throw new RuntimeException(ProtocolStrings.F("", (byte)17, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            dec.init(Cipher.DECRYPT_MODE, fac.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // The slot text is Base64-decoded, decrypted, and read as UTF-8; a null slot in
            // encodedStrings would fail here.
            decodedStrings[index] = new String(dec.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    static {
        keyOne = Long.reverse(3286676473123565114L);
        keyTwo = Long.reverse(7782220156096217088L);
        maskOne = Integer.reverse(-2147483648);
        // Java takes int shift distances modulo 32, so this ORs two shifts of -1 into a rotation,
        // and rotating all ones gives -1; the & ~0 keeps it, so maskOne & maskTwo equals maskOne.
        maskTwo = ((-1 >>> 71) | (-1 << -71)) & ~0;
        valueOne = Long.reverse(4727828353882123834L);
        bitsOne = Integer.reverse(1073741824);
        valueTwo = Long.reverse(3286676473123565114L);
        keyThree = Long.reverse(7782220156096217088L);
        // A rotate right by 10: 3072 >>> 10 is 3, and 3072 << 22 pushes both set bits past bit 31
        // to give 0, so sizeOne is 3.
        sizeOne = (3072 >>> 10) | (3072 << ~10 + 1);
        valueThree = Long.reverse(3286676473123565114L);
        keyFour = Long.reverse(7782220156096217088L);
        // 128 and -128 both reduce to a shift of 0, so both halves are 4 and sizeTwo is 4.
        sizeTwo = (4 >>> 128) | (4 << ~128 + 1);
        valueFour = Long.reverse(3286676473123565114L);
        keyFive = Long.reverse(7782220156096217088L);
        sizeThree = Integer.reverse(-1610612736);
        sizeFour = Integer.reverse(-1610612736);
        // Both arrays must exist before initTables, which writes slots 0 through 4 of
        // encodedStrings; reversing 0xA0000000 gives 5 for each size.
        decodedStrings = new String[sizeThree];
        encodedStrings = new String[sizeFour];
        initTables();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased at runtime, so checked exceptions escape without being declared;
        // the return type only lets callers write throw rethrow(e).
        throw (T) throwable;
    }

    private static String decodeSite0(int index, long seed) {
        // Cell 0 belongs to this site; the first caller links it and every later call reuses the
        // stored CallSite or rethrows the stored LinkageError.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), lookup, "", decodeType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the (int, long) to String type exactly, which site checked against
            // decodeType during linking.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method, shared by all five decode sites, so
        // the reflective lookup happens once.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CheckResult.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so they can be cached and
                // rethrown like other link errors.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decodeSite1(int index, long seed) {
        // Same linking as decodeSite0, stored in cell 2.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), lookup, "", decodeType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeSite2(int index, long seed) {
        // Same linking as decodeSite0, stored in cell 3.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), lookup, "", decodeType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeSite3(int index, long seed) {
        // Same linking as decodeSite0, stored in cell 4.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), lookup, "", decodeType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String decodeSite4(int index, long seed) {
        // Same linking as decodeSite0, stored in cell 5.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), lookup, "", decodeType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, one per cell of a
     * six-slot array: cell 1 for the bootstrap handle and cells 0 and 2 to 5 for the five decode
     * sites.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into a cell wins; a thread that loses the race returns the
            // winner's entry, so all callers see one outcome, success or failure.
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A failed link stays failed: every later get rethrows the same error instead of
                // trying again.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the name and the expected MethodType, in that order; the
                // call site's target must match args[2] exactly.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap needs a Lookup as its first parameter and at least two parameters;
                // otherwise it is rejected before it is called.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in args[2] checks the bootstrap result against that type
                // before returning it.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError failure;
            // A LinkageError cause is returned as it is; otherwise the checks below run in order
            // and the last match wins, falling back to IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the wrapped cause if there is one, otherwise the reflective
            // exception itself.
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
