/*
 * Turns strings into boxed numbers, returning a caller default or null when the text is null or
 * does not parse, and tests characters against a string produced at run time. The static
 * initializer sets counters and seeds, sizes the string tables, builds a DES key in initDecryptor,
 * and then computes label through decodeSite0. decodeSite0 and decodeSite1 each link a
 * MutableCallSite once through the bootstrap c. Each caches that call site in its own
 * CallSiteLinkage slot and invokes its target with an int and a long to get a String. Link
 * failures are cached too, so later calls rethrow the same error.
 */
package com.prisarel.antibot;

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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ValueParser {

    private static int offsetIndex;
    private static long stringSeed;
    private static int threshold;
    private static int primaryFlag;
    private static int secondaryFlag;
    private static double ratio;
    private static int decodedCount;
    private static int encodedCount;
    private static int siteSelector;
    private static int mask;
    private static long bootstrapSeed;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long cipherKey;
    private static final String label;

    static {
        // Zero shifted either way stays 0, so isFlaggedChar passes offset 0 to decodeSite1.
        offsetIndex = 0 >>> 121 | 0 << -121;
        stringSeed = Long.reverse(-9170563110989352089L);
        // Reversing -1 (all bits set) gives -1 again, so the test in isFlaggedChar becomes
        // indexOf(c) > -1, that is, c occurs in the decoded string.
        threshold = Integer.reverse(-1);
        // Shift counts use only their low five bits: 128 >>> 39 is 128 >>> 7 = 1, and 128 << -39
        // is 128 << 25, which overflows to 0. So primaryFlag is 1 and secondaryFlag is 0, and
        // isFlaggedChar returns true exactly when the character is found.
        primaryFlag = (128 >>> 39 | 128 << ~39 + 1) & ~0;
        secondaryFlag = Integer.reverse(0);
        ratio = Double.longBitsToDouble(Long.reverse(39426L));
        // By the same rule, 4 >>> 65 is 4 >>> 1 = 2 and 4 << -65 is 4 << 31 = 0, so decodedStrings
        // has 2 slots. encodedCount also works out to 2 (2^19 >>> 18), matching the two entries
        // initDecryptor fills.
        decodedCount = (4 >>> 65 | 4 << ~65 + 1) & ~0;
        encodedCount = 524288 >>> 146 | 524288 << -146;
        // 2^29 >>> 189 is 2^29 >>> 29 = 1, and the left shift by 3 overflows to 0, so label is
        // decoded with selector 1 & -1 = 1.
        siteSelector = 536870912 >>> 189 | 536870912 << -189;
        mask = Integer.reverse(-1);
        bootstrapSeed = Long.reverse(-9170563110989352089L);
        // The tables are sized before initDecryptor runs, since it writes into encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // A cipher setup failure aborts class initialization, so later uses of ValueParser fail
        // with NoClassDefFoundError.
        try {
            initDecryptor();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
        // Runs last, after the tables and cipher are ready.
        label = decodeSite0(siteSelector & mask, bootstrapSeed);
    }

    /**
     * Returns n when string is null or not a base-10 int. Integer.parseInt does not trim, so " 5"
     * yields n, while "-12" yields -12.
     */
    public static Integer parseInteger(String string, Integer n) {
        if (string == null) {
            return n;
        }
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException numberFormatException) {
            return n;
        }
    }

    /**
     * Returns null instead of a default for null or unparsable input, so callers must check before
     * unboxing.
     */
    @Nullable
    public static Integer parseInteger(String string) {
        return ValueParser.parseInteger(string, (Integer) null);
    }

    // Sets up the DES decryptor and fills the encoded string table.
    private static void initDecryptor() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // The key bytes come from cipherKey XORed with a fixed mask.
        ValueParser.cipherKey = -1815596286247052024L;
        long l = ValueParser.cipherKey ^ 0x42ffb23fd551ffb2L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)68 ,(byte)69 ,(byte)83 ,(byte)47 ,(byte)67 ,(byte)66 ,(byte)67 ,(byte)47 ,(byte)80 ,(byte)75 ,(byte)67 ,(byte)83 ,(byte)53 ,(byte)80 ,(byte)97 ,(byte)100 ,(byte)100 ,(byte)105 ,(byte)110 ,(byte)103 }, StandardCharsets.UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68 ,(byte)69 ,(byte)83 }, StandardCharsets.UTF_8));
        // Splits l into 8 bytes, most significant first. Shifting left by i*8 and then unsigned
        // right by 56 isolates byte i, so l = 0x0102030405060708 gives {1,2,...,8}.
        byte[] arrby = new byte[8];
        arrby[0] = (byte)(l >>> 56);
        for (int i = 1; i < 8; ++i) {
            arrby[i] = (byte)(l << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
        // With n = 1 the loop runs once, for i = 0, so case 0 fills both slots of encodedStrings.
        int n = 1;
        block16: for (int i = 0; i < n; ++i) {
            switch (i) {
                case 0: {
                    ValueParser.encodedStrings[0] = Decoder10.decode("\u058c\u0578\u0586\u0578\u0571\u0589\u059e\u0583\u055c\u0582\u058e\u0591\u0579\u0582\u0562\u0588\u057e\u0582\u057c\u0588\u058f\u0589\u0576\u0577", (byte)103, 70);
                    ValueParser.encodedStrings[1] = Decoder8.decode("\u058c\u0578\u0586\u0578\u0571\u0589\u059e\u0583\u055c\u0582\u058e\u0591\u0579\u0582\u0562\u0588\u057e\u0582\u057c\u0588\u058f\u0589\u0576\u0577", (byte)(0x78 ^ 0x1f), 70);
                    continue block16;
                }
                case 1: {
                    ValueParser.encodedStrings[0] = Decoder2.decode("\u01b6\u01a2\u01b0\u01a2\u019b\u01b3\u01c8\u01ad\u0186\u01ac\u01b1\u01a5\u01ac\u01a3\u01b1\u01aa\u0194\u01d0\u01c4\u01a6\u01d2\u01d9\u01a0\u01a1", (byte)103, 66);
                    ValueParser.encodedStrings[1] = Decoder5.decode("\u058c\u0578\u0586\u0578\u0571\u0589\u059e\u0583\u055c\u0582\u0587\u0587\u057a\u0588\u0561\u059b\u057a\u0595\u059c\u0577\u0562\u05af\u0576\u0577", (byte)103, 69);
                    continue block16;
                }
                case 2: {
                    ValueParser.encodedStrings[0] = Decoder14.decode("\u01a7\u01a6\u01a8\u01a1\u01c2\u0183\u01a3\u0186\u01bb\u01b0\u019a\u01a6\u01a5\u01d1\u01c8\u019d\u01d7\u019f\u01ad\u01ac\u0192\u01a3\u01a0\u01a1", (byte)103, 65);
                    continue block16;
                }
                case 4: {
                    ValueParser.encodedStrings[0] = Decoder12.decode("\u01c0\u01bd\u019d\u01c2\u01cb\u0183\u01a9\u01b7\u01a3\u01c1\u01c0\u01a7\u01c3\u01af\u018f\u01d0\u01cb\u01c6\u01a8\u01b7\u0196\u01b3\u01a0\u01a1", (byte)(51 ^ 0x54), 66);
                }
            }
        }
    }

    /**
     * Returns n for null input, since Double.parseDouble throws NullPointerException on null
     * rather than NumberFormatException. It trims whitespace and accepts forms such as "1e3" and
     * "NaN".
     */
    public static Double parseDouble(String string, Double n) {
        if (string == null) {
            return n;
        }
        try {
            return Double.parseDouble(string);
        } catch (NumberFormatException numberFormatException) {
            return n;
        }
    }

    // Bootstrap for the decode call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Resolves a static method of ValueParser whose name comes from the byte array, using
            // a descriptor string decoded at run time with this class's loader. It then adapts
            // that method with asType to the type the call site asks for; a missing method or a
            // type mismatch lands in the catch.
            return new MutableCallSite(lookup.findStatic(ValueParser.class, new String(new byte[]{(byte)97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder11.decode("\u0167\u0189\u018b\u016b\u018f\u01ae\u01a6\u01bc\u01a8\u0177\u01b5\u01ab\u01b9\u01b3\u017c\u01a1\u01c3\u01c2\u01ba\u01c0\u01ba\u018f", (byte)(22 ^ 0x76), 66), ValueParser.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // The failure message carries the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(Decoder6.decode("\u01a2\u01af\u01ae\u0171\u01b1\u01ad\u01a8\u01b1\u01bc\u01ab\u0178\u01ab\u01b9\u01c0\u01b6\u01b0\u01be\u01c4\u0180\u0503\u0513\u0511\u050c\u0508\u050e\u0520\u0511\u051d\u04fe\u050f\u051c\u051c\u0199", (byte)(22 ^ 0x76), 66) + string + MessageDecoderH.decode("\u0556", (byte)96, 69) + methodType.toString(), exception);
        }
    }

    /**
     * As with parseInteger(String), null means the input was absent or invalid.
     */
    @Nullable
    public static Double parseDouble(String string) {
        return ValueParser.parseDouble(string, (Double) null);
    }

    /**
     * Fetches the reference string through decodeSite1, which is linked once and invoked on every
     * call. With the flags set as above, it returns true exactly when c appears in that string.
     */
    public static boolean isFlaggedChar(char c) {
        return ValueParser.decodeSite1(offsetIndex, stringSeed).indexOf(c) > threshold ? (primaryFlag & 1) != 0 : (secondaryFlag & 1) != 0;
    }

    /**
     * Uses Long.parseLong, so values beyond the long range, such as "9223372036854775808", also
     * return l.
     */
    public static Long parseLong(String string, Long l) {
        if (string == null) {
            return l;
        }
        try {
            return Long.parseLong(string);
        } catch (NumberFormatException numberFormatException) {
            return l;
        }
    }

    @Nullable
    public static Short parseShort(String string) {
        return ValueParser.parseShort(string, (Short) null);
    }

    /**
     * Values outside -32768..32767, such as "40000", make Short.parseShort throw
     * NumberFormatException, so s is returned.
     */
    public static Short parseShort(String string, Short s) {
        if (string == null) {
            return s;
        }
        try {
            return Short.parseShort(string);
        } catch (NumberFormatException numberFormatException) {
            return s;
        }
    }

    @Nullable
    public static Long parseLong(String string) {
        return ValueParser.parseLong(string, (Long) null);
    }

    private static String decodeSite0(int offsetIndex, long bootstrapSeed) {
        // Slot 0 holds this site's link; it is filled on the first call and reused afterward.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // Asks the bootstrap handle from wakeupSite to build a call site of type (int,
                // long) -> String. wakeupSite may itself throw a cached LinkageError, which this
                // catch also stores in slot 0.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(wakeupSite(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                // Caching the error means later calls fail the same way without retrying the link.
                cell = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long) -> String exactly, hence the
            // cast on the result.
            String string = (String)((CallSite)cell.get()).getTarget().invokeExact(offsetIndex, bootstrapSeed);
            return string;
        }
        catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked ones included, without wrapping it.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle wakeupSite() {
        // Slot 1 caches the handle to the bootstrap method c, which both decode sites share.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ValueParser.class, "c", bootstrapType()), null);
                return (MethodHandle)callSiteLinkage.get();
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are converted to the matching LinkageError so that get() can
                // throw them unchecked.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
                return (MethodHandle)callSiteLinkage.get();
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
                return (MethodHandle)callSiteLinkage.get();
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of c: (Lookup, String, MethodType) -> Object.
        Class[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static MethodType decodeType() {
        // The signature every decode site must have; site checks the produced target against it.
        Class[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }

    private static String decodeSite1(int offsetIndex, long bootstrapSeed) {
        CallSiteLinkage callSiteLinkage;
        // Slot 2 is this site's own cache, separate from decodeSite0's slot 0. The two sites are
        // therefore linked independently even though they share the bootstrap.
        CallSiteLinkage callSiteLinkage2 = callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage2 == null) {
            try {
                callSiteLinkage2 = CallSiteLinkage.keep(2, CallSiteLinkage.site(wakeupSite(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage2 = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            String string = (String)((CallSite)callSiteLinkage2.get()).getTarget().invokeExact(offsetIndex, bootstrapSeed);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Immutable holder for either a linked value or the LinkageError from trying to link it,
     * stored in a fixed slot of cells.
     */
    private static final class CallSiteLinkage {
        /**
         * Three slots: 0 and 2 for the two decode call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps the first value stored. If another thread won the race, its
            // entry is returned instead of the new one, so all threads see one result per slot.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A stored error is thrown again on each access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // objectArray is (lookup, name, type), so objectArray[2] is the requested
                // MethodType.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested one, since
                // invokeExact would otherwise fail later.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // A bootstrap handle must take at least two parameters, the first being a Lookup.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity for the class in objectArray[2] casts the bootstrap result to that
                // type. A result that does not fit throws ClassCastException, which is wrapped
                // below.
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned directly rather than wrapped.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows it for three exception kinds.
            // The checks are independent, so the last one that matches wins.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is set to the original cause when there is one, otherwise to the exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The cast to T is erased, so the throwable is rethrown as it is while the compiler treats
         * it as unchecked. The return type lets callers write throw pass(t) so the compiler sees
         * that path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
