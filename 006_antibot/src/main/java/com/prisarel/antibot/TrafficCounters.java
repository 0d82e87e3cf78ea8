/*
 * Counts bytes in two atomic counters and turns each running total into a report string made of
 * the formatted byte count and a text suffix that is decrypted at runtime. Callers add amounts
 * with the add methods, then call buildReports, which drains both counters and fills the two
 * report fields that the getters return. Each suffix comes from decodeSiteA or decodeSiteB, which
 * link a call site once through bootstrap and reach method a. Method a DES-decrypts a Base64 entry
 * of encodedStrings and caches the result in strings. The static initializer sizes both arrays and
 * fills encodedStrings before any of this can run.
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TrafficCounters {

    private final AtomicLong counterA = new AtomicLong();
    private final AtomicLong counterB = new AtomicLong();
    private String firstReport;
    private String secondReport;

    public void addToCounterA(long amount) {
        // Zero is skipped so the atomic update is avoided; any other value, negative included, is
        // added with Long.sum, so a total past Long.MAX_VALUE wraps to negative.
        if (amount != 0) counterA.accumulateAndGet(amount, sumOperator);
    }

    public void addToCounterB(long amount) {
        // Same addition as addToCounterA; the value returned by getAndAccumulate is ignored, so
        // only the stored total matters.
        if (amount != 0) counterB.getAndAccumulate(amount, sumOperator);
    }

    public void buildReports() {
        // getAndSet(0) reads and clears in one atomic step, so an amount added between two
        // buildReports calls lands in exactly one report; until the first call both report getters
        // return null.
        firstReport = NumberFormatter.formatBytes(counterA.getAndSet(0)) + decodeSiteA(hashTagA, hashSeedA);
        // Slot B's seed is hashSeedB XOR hashMaskB, while slot A passes hashSeedA unchanged;
        // method a then mixes in its own constants.
        secondReport = NumberFormatter.formatBytes(counterB.getAndSet(0)) + decodeSiteB(hashTagB, hashSeedB ^ hashMaskB);
    }

    public String getFirstReport() {
        return firstReport;
    }

    public String getSecondReport() {
        return secondReport;
    }

    /**
     * The live counter is returned, so a caller's changes to it show up in the next report.
     */
    public AtomicLong getCounterA() {
        return counterA;
    }

    public AtomicLong getCounterB() {
        return counterB;
    }

    private static void initEncodedStrings() {
        try {
            desKey = 8586415841293400297L;
            // The DES key is the XOR of two 64-bit constants, and desKey is also stored in a
            // static field.
            long key = desKey ^ 0xe35e5b92117ec340L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split big-endian: byte i is bits 63-8i down to 56-8i, so a key of
            // 0x0102030405060708 gives the bytes 01,02,...,08.
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so only case 0 runs; it fills both encodedStrings slots, and both arrays
            // have length 2.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: {
                        encodedStrings[0] = EncodedStrings09.decode("", (byte) 1, 70);
                        encodedStrings[1] = MessageStringsJ.decode("", (byte) 1, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = DecoderThree.decode("", (byte) 1, 65);
                        encodedStrings[1] = CipherStringsSix.decode("", (byte) 1, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CipherStringsSix.decode("", (byte) 1, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CipherStringsTen.decode("", (byte) 1, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow lets any checked exception from the cipher setup leave the static
            // initializer without being declared.
            throw rethrow(undeclared);
        }
    }

    // Bootstrap that links the call sites to the string decoder "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found method handle is adapted with asType to the call site's requested type, so
            // invokeExact at the call site matches the (int, long)String shape from
            // stringSiteType.
            return new MutableCallSite(lookup.findStatic(TrafficCounters.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 114, 70),
                            TrafficCounters.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message includes
            // the site name and type.
            throw new RuntimeException(LinkErrorText.decode("", (byte) 114, 69) + name
                    + EncodedStrings09.decodeText("", (byte) 114, 67) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is XORed with 9 and with the same constant used in initEncodedStrings
        // to form the DES key for this entry.
        seed = seed ^ 9L ^ 0xe35e5b92117ec340L;
        Cipher des;
        SecretKeyFactory keyFactory;
        // Decryption happens only on the first request for an index, and later calls return the
        // cached string.
        if (strings[index] == null) {
            try {
                des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BootstrapMessageText.decode("", (byte) 93, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (seed << i * 8 >>> 56));
            }

            des.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, and read as UTF-8; a wrong key or corrupt
            // data surfaces as one of the declared checked exceptions.
            strings[index] = new String(des.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return strings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked generic cast lets a checked Throwable be thrown undeclared; the method
        // never returns, and the RuntimeException return type only lets callers write throw
        // rethrow(x).
        throw (T) thrown;
    }

    private static final LongBinaryOperator sumOperator = Long::sum;

    private static int hashTagA = 0;
    private static long hashSeedA;
    private static int hashTagB;
    private static long hashSeedB;
    private static long hashMaskB;
    private static long desKey;

    private static String[] strings;
    private static String[] encodedStrings;

    private static int stringCount;
    private static int encodedStringCount;

    private static MethodType bootstrapType()
    {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType()
    {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 of CallSiteCell caches the bootstrap handle, or the LinkageError from finding it,
        // so the lookup is attempted at most once per stored cell.
        TrafficCounters.CallSiteCell cell = TrafficCounters.CallSiteCell.cells.get(1);
        if (cell == null) {
            try
            {
                cell = TrafficCounters.CallSiteCell.keep(1, MethodHandles.lookup().findStatic(TrafficCounters.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                // A reflective failure is turned into the matching LinkageError before it is
                // cached, so each later get() rethrows the same error.
                cell = TrafficCounters.CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            }
            catch (LinkageError error)
            {
                cell = TrafficCounters.CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static String decodeSiteA(int index, long seed)
    {
        TrafficCounters.CallSiteCell cell = TrafficCounters.CallSiteCell.cells.get(0);
        if (cell == null) {
            try
            {
                // The site is linked on first use through bootstrapHandle; keep stores it in slot
                // 0, and a thread that loses the race uses the winner's cell.
                cell = TrafficCounters.CallSiteCell.keep(0, TrafficCounters.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {  }, StandardCharsets.UTF_8), stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                cell = TrafficCounters.CallSiteCell.keep(0, null, error);
            }
        }
        try
        {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable error)
        {
            // pass rethrows whatever the target threw, checked exceptions from method a included,
            // without wrapping it.
            throw TrafficCounters.CallSiteCell.pass(error);
        }
    }

    private static String decodeSiteB(int index, long seed)
    {
        TrafficCounters.CallSiteCell cell = TrafficCounters.CallSiteCell.cells.get(2);
        if (cell == null) {
            try
            {
                // Slot 2 is linked the same way as slot 0, so sites A and B each hold their own
                // MutableCallSite.
                cell = TrafficCounters.CallSiteCell.keep(2, TrafficCounters.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {  }, StandardCharsets.UTF_8), stringSiteType()), null);
            }
            catch (LinkageError error)
            {
                cell = TrafficCounters.CallSiteCell.keep(2, null, error);
            }
        }
        try
        {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable error)
        {
            throw TrafficCounters.CallSiteCell.pass(error);
        }
    }

    static
    {
        hashSeedA = Long.reverse(512891666899178734L);
        // Integer.reverse(Integer.MIN_VALUE) is 1, so site B reads index 1, while hashTagA stays 0
        // for site A.
        hashTagB = Integer.reverse(Integer.MIN_VALUE);
        hashSeedB = Long.reverse(-7557558865348750098L);
        hashMaskB = Long.reverse(-8070450532247928832L);
        // Integer.reverse(1073741824) moves bit 30 to bit 1, which gives 2, so both arrays hold
        // two entries, indices 0 and 1.
        stringCount = Integer.reverse(1073741824);
        encodedStringCount = Integer.reverse(1073741824);
        strings = new String[stringCount];
        encodedStrings = new String[encodedStringCount];
        // This runs last because it writes into encodedStrings, which must already be allocated.
        initEncodedStrings();
    }

    /**
     * Holds one linked value or one LinkageError per slot: 0 for site A, 1 for the bootstrap
     * handle, 2 for site B.
     */
    private static final class CallSiteCell {
        final Object value;

        final LinkageError error;

        static final AtomicReferenceArray<TrafficCounters.CallSiteCell> cells = new AtomicReferenceArray<>(3);

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static TrafficCounters.CallSiteCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first cell stored for a slot; reading the slot back returns
            // that winner even when this call's cell was discarded.
            cells.compareAndSet(slot, null, new TrafficCounters.CallSiteCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on every access rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.invoke.CallSite site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite)result;
                // args[2] is the MethodType passed by the caller, so the bootstrap must return a
                // site whose target has exactly that type.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A bootstrap must take at least two parameters, the first a Lookup; the raw
                // result is then cast to the class given in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object raw = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(raw);
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            Throwable cause = error.getCause();
            // A LinkageError already present as the cause is returned directly; otherwise the
            // error type follows the exception type, falling back to IncompatibleClassChangeError.
            if (cause instanceof LinkageError) {
                return (LinkageError)cause;
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause when one exists, otherwise the
            // reflective exception itself.
            linkage.initCause(error.getCause() == null ? (Throwable)error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error)
            throws T
        {
            throw (T)error;
        }
    }
}
