/*
 * A timer task that, on each run, turns a shared request counter and a start time into a text
 * message and hands it to ErrorReporter.report, or cancels itself once a shared flag is set. The
 * message is joined from pieces that headString, formatString, middleString and tailString fetch
 * through call sites. Each call site is linked only on first use, through the bootstrap method,
 * and is then kept in a Linkage cell. The linked method decrypts Base64 entries of
 * encryptedStrings with DES and keeps the text in decryptedCache. The static initialiser must size
 * both arrays before initEncryptedStrings writes entries into the encrypted table.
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ReportTask extends TimerTask {
    private static int maskL;
    private static int maskA = Integer.reverse(0);
    final long startTime;
    private static long keyK;
    private static long seedH;
    private static int encodedCount;
    private static int encodedSize;
    private static int maskF;
    private static int seedN;
    /**
     * Flag shared with the task's creator; run checks it before any other work, so setting it
     * stops the task at its next tick.
     */
    final AtomicBoolean cancelled;
    private static long stringCount;
    /**
     * Base64 ciphertexts; an entry's position is the index that a decrypts and caches under.
     */
    private static String[] encryptedStrings;
    private static int keyE;
    private static long maskG;
    /**
     * Plaintext cache parallel to encryptedStrings; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static int maskM;
    final AtomicInteger counter;
    private static int offsetMask = (-1 >>> 84 | -1 << ~84 + 1) & ~0;
    private static int maskI;
    private static long keyD = Long.reverse(2790971112540181518L);
    private static long maskC;
    private static int keyJ;
    private static int decodedSize;

    static {
        keyE = Integer.reverse(1275068416);
        maskF = Integer.reverse(Integer.MIN_VALUE);
        maskG = Long.reverse(-2397175658190629874L);
        seedH = Long.reverse(-576460752303423488L);
        maskI = Integer.reverse(1073741824);
        keyJ = Integer.reverse(-1);
        keyK = Long.reverse(2790971112540181518L);
        maskL = Integer.reverse(1073741824);
        maskM = 50331648 >>> 24 | 50331648 << -24;
        seedN = Integer.reverse(-1);
        stringCount = Long.reverse(2790971112540181518L);
        encodedCount = Integer.reverse(0);
        decodedSize = Integer.reverse(536870912);
        encodedSize = Integer.reverse(536870912);

        // Both arrays must exist before initEncryptedStrings runs, since it writes straight into
        // encryptedStrings.
        decryptedCache = new String[decodedSize];
        encryptedStrings = new String[encodedSize];
        initEncryptedStrings();
    }

    /**
     * Builds a DES decryption cipher from a key derived from maskC, then fills encryptedStrings.
     * Any Throwable is rethrown unchecked through sneakyThrow. Because this runs in the static
     * initialiser, a failure makes loading the class fail.
     */
    private static void initEncryptedStrings() {
        try {
            maskC = 8082178683724488059L;
            long MASK = maskC ^ 0x97e119a9838ecbbdL;

            Cipher decipher;
            SecretKeyFactory factory;
            decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            DESKeySpec spec;
            // DES key bytes are the big-endian bytes of the mask
            byte[] key = new byte[8];
            // The top byte (shift by 56) becomes key byte 0.
            key[0] = (byte) (MASK >>> 8 + 8 * 6);
            byte[] keyBytes = key;

            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned-right by 56 isolates byte i, so
                // 0x0102030405060708 yields key bytes 1, 2, through 8 in order, big-endian.
                keyBytes[i] = (byte) (MASK << i * 8 >>> 8 + 8 * 6);
            }

            spec = new DESKeySpec(key);

            Key key2;
            key2 = factory.generateSecret(spec);
            // The IV length of eight matches the DES block size.
            IvParameterSpec ivParams = new IvParameterSpec(new byte[8]);

            // Mode 2 is Cipher.DECRYPT_MODE.
            decipher.init(2, key2, ivParams);

            int n = 1;
            for (int i = 0; i < n; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EntryDecoder.decode("", (byte) 122, 69);
                        encryptedStrings[1] = StringDecoderA.decodeAt("", (byte) 122, 66);
                        encryptedStrings[2] = EntryTextDecoder.decode("", (byte) 122, 67);
                        encryptedStrings[3] = StringDecoderB.decode("", (byte) 122, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ParameterStrings.decode("", (byte) 122, 68);
                        encryptedStrings[1] = FragmentDecoder.decode("", (byte) 122, 66);
                        encryptedStrings[2] = ParameterStrings.decode("", (byte) 122, 68);
                        encryptedStrings[3] = FragmentTextDecoder.decode("", (byte) 122, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = MethodDescriptorParser.decodeB("", (byte) 122, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 122, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions escape a method that declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Once the flag is set, cancel() stops further scheduling by the Timer, and this run returns
     * without reporting.
     */
    @Override
    public void run() {
        if (this.cancelled.get()) {
            this.cancel();
            return;
        }

        // The counter is read once, so both formatter calls describe the same value even if other
        // threads keep incrementing it.
        int requests = this.counter.get();
        // Pieces are joined in a fixed order: head text, the formatted count and start time,
        // middle text, the decoded and formatted count, then tail. On the first run, each text
        // piece also links its call site.
        String message = headString(maskA & offsetMask, keyD)
                + TextFormatter2.formatPart(requests, startTime, keyE, formatString(maskF, maskG ^ seedH))
                + middleString(maskI & keyJ, keyK)
                + TextFormatter2.formatWith(ObfuscatedStrings.decodeString(requests, startTime), maskL)
                + tailString(maskM & seedN, stringCount);

        // The second argument is a new Object array whose length is encodedCount.
        ErrorReporter.report(message, new Object[encodedCount]);
    }

    /**
     * Returns a MutableCallSite whose target is the found static method adapted with asType to the
     * requested type. A lookup failure, or an asType mismatch (WrongMethodTypeException), is
     * rethrown as a RuntimeException whose message includes the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Call sites are bound to the static method named "a"
            CallSite callSite = new MutableCallSite(lookup.findStatic(ReportTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                            DescriptorStrings.decode("", (byte) 64, 66),
                            ReportTask.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.decode("", (byte) 64, 65) + name
                    + StringDecoder4.decode("", (byte) 64, 68) + type.toString(), e);
        }
    }

    /**
     * Decrypts the entry at index with a key derived from the key argument, returning the cached
     * plaintext when present, so the cipher work happens once per index. If getting the cipher or
     * key factory fails, a RuntimeException without a cause is thrown.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long MASK = key ^ 0x1fL ^ 0x97e119a9838ecbbdL;
        if (decryptedCache[index] != null) {
            return decryptedCache[index];
        } else {
            Cipher decipher;
            SecretKeyFactory factory;
            try {
                decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decode("", (byte) 1, 70));
            }

            DESKeySpec spec;
            byte[] key1 = new byte[8];
            // Key bytes are taken from MASK in the same big-endian order as in
            // initEncryptedStrings.
            key1[0] = (byte) (MASK >>> 7 * 8);
            byte[] keyBytes = key1;

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (MASK << i * 8 >>> 8 + 6 * 8);
            }

            spec = new DESKeySpec(key1);
            Key secretKey = factory.generateSecret(spec);
            IvParameterSpec ivParams = new IvParameterSpec(new byte[8]);

            decipher.init(2, secretKey, ivParams);
            // The decrypted bytes are read as UTF-8 and stored before returning, so later calls
            // take the cached branch.
            decryptedCache[index] = new String(
                    decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
            return decryptedCache[index];
        }
    }

    /**
     * The flag and counter objects are stored as given, so updates made by the creator are visible
     * to run.
     */
    ReportTask(AtomicBoolean cancelled, AtomicInteger counter, long startTime) {
        this.cancelled = cancelled;
        this.counter = counter;
        this.startTime = startTime;
    }

    /**
     * The cast to T is erased at run time, so the original throwable, checked or not, propagates
     * unchanged. The RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0: the first call links a call site through bootstrapHandle and Linkage.site. A
     * LinkageError is stored so that later calls rethrow it from get() instead of linking again.
     */
    private static String headString(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int,long)String; the int and long arguments plus
            // the String cast match siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws is rethrown unchanged by Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1, shared by all four string methods, so the bootstrap handle is looked up once. A
     * ReflectiveOperationException is turned into a matching LinkageError by Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ReportTask.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: lookup, name and type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every call site target must have; Linkage.site compares the target's type against
     * it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link-and-invoke pattern as headString, using cell 2.
     */
    private static String formatString(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy link-and-invoke pattern, using cell 3.
     */
    private static String middleString(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy link-and-invoke pattern, using cell 4.
     */
    private static String tailString(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, cached per cell together with any linkage failure
    private static final class Linkage {
        /**
         * Cells 0 and 2 to 4 hold call sites; cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell. If two threads race, both get back
         * whichever Linkage was stored first, success or failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every access, so a cell that failed to link keeps
         * failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and accepts only a CallSite whose
         * target type equals arguments[2]. Errors pass through, and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
         * Requires a bootstrap with at least two parameters whose first is Lookup. Its result is
         * passed through identity on the class in arguments[2], which checks that the value fits
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type chooses the error:
         * NoSuchMethodException without a cause becomes a NoSuchMethodError with the same message
         * and the exception as its cause. Types not listed become IncompatibleClassChangeError.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used when invoking a linked target.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
