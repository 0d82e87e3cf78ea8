/*
 * A timer task that, on each run, either cancels itself once a shared flag is set or writes one
 * log line built from a shared tick counter and the period. Four pieces of that line come from
 * lazily decrypted strings. Each piece is fetched through its own call site, made once by a
 * bootstrap handle and stored in a shared atomic array so that concurrent first calls agree on one
 * result. The call site's target turns a Base64 ciphertext into text with a DES key built from a
 * long argument, and caches the result by index. The static initializer must run first, because it
 * sizes the arrays and fills in the ciphertexts.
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

class BotCheckTask extends TimerTask {

    /**
     * Flag shared with the code that schedules this task; once it is true, the next run cancels
     * the task instead of logging.
     */
    final AtomicBoolean cancelled;
    /**
     * Read once per run; the task only reads it and never changes it.
     */
    final AtomicInteger tickCounter;
    /**
     * Passed unchanged to both text helpers together with the tick value.
     */
    final long period;

    BotCheckTask(AtomicBoolean cancelled, AtomicInteger tickCounter, long period) {
        this.cancelled = cancelled;
        this.tickCounter = tickCounter;
        this.period = period;
    }

    /**
     * These values are derived by bit reversal and shifting, and several of them become the cache
     * indices passed to the decrypt sites. keyA is 0 because reversing zero gives zero. keyF
     * reverses Integer.MIN_VALUE, which has only bit 31 set, so it becomes 1. keyB equals keyI,
     * xorKeyD equals keyJ, and keyG equals keyN.
     */
    private static int keyA = Integer.reverse(0);
    private static long keyB = Long.reverse(1889573386219181909L);
    private static long xorKeyD = Long.reverse(-7638104968020361216L);
    private static int keyE = Integer.reverse(1275068416);
    private static int keyF = Integer.reverse(Integer.MIN_VALUE);
    private static long keyG = Long.reverse(-8342604967166585003L);
    /**
     * Shift distances are masked to five bits, so -168 acts as 24 and 168 acts as 8. 512<<24
     * overflows to 0 and 512>>>8 is 2, which makes index 2.
     */
    private static int shiftH = (512 << -168) | (512 >>> 168);
    private static long keyI = Long.reverse(1889573386219181909L);
    private static long keyJ = Long.reverse(-7638104968020361216L);
    private static int shiftK = ~0 & ((32768 << -46) | (32768 >>> 46));
    /**
     * 0xC0000000 reversed sets bits 0 and 1, giving 3. maskM works out to -1 (0xFF000000 |
     * 0x00FFFFFF), so maskL & maskM at the call site stays 3.
     */
    private static int maskL = Integer.reverse(-1073741824);
    private static int maskM = ~0 & ((-1 << ~72 + 1) | (-1 >>> 72));
    private static long keyN = Long.reverse(-8342604967166585003L);
    /**
     * Reverses to 0, so run() passes an empty argument array to the logger.
     */
    private static int argCount = Integer.reverse(0);
    /**
     * 2^29 reversed moves bit 29 to bit 2, giving 4, which matches the four slots that initStrings
     * fills.
     */
    private static int cacheSize = Integer.reverse(536870912);
    private static int encryptedStringCount = Integer.reverse(536870912);
    private static String[] decryptCache = null;
    private static String[] encryptedStrings = null;
    private static long desKey = 0L;
    static {
        // Both arrays must exist before initStrings writes into encryptedStrings and before a()
        // reads decryptCache; if the order changes, the first decrypt fails on a null array.
        decryptCache = new String[cacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    // Bootstrap for the call sites below; links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Adapts the found method handle to the requested type with asType and wraps it in a
        // MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException whose
        // message carries the name and type.
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapText.decode("", (byte) 101, 67),
                            BotCheckTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decodeMessage("", (byte) 101, 68) + name
                    + BootstrapText.decodeMessage("", (byte) 101, 69) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            desKey = -6131081904537428904L;
            // With a bound of 1, the loop body runs only for i = 0, so only case 0 fills the
            // ciphertext slots.
            int caseChooser = 1;
            long decryptionKey = desKey ^ 0x464eb8decd650485L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decryptionKeyArray = new byte[8];
            decryptionKeyArray[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decryptionKeyArray[i] = (byte) (decryptionKey << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(decryptionKeyArray)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < caseChooser; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EncodedStringDecoder2.decode("", (byte) 112, 69);
                        encryptedStrings[1] = ConnectionLimiter.decode("", (byte) 112, 69);
                        encryptedStrings[2] = CipherUtil.decode("", (byte) 112, 68);
                        encryptedStrings[3] = ChallengeStore.decode("", (byte) 112, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = ChannelStringsB.decode("", (byte) 112, 66);
                        encryptedStrings[1] = EncodedStringDecoder.decode("", (byte) 112, 69);
                        encryptedStrings[2] = MethodTypeDecoder.decode("", (byte) 112, 65);
                        encryptedStrings[3] = ChallengeStore.decode("", (byte) 112, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ReflectionUtil.decode("", (byte) 112, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = ChannelStringsD.decode("", (byte) 112, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Uses the generic rethrow so that a checked exception leaves the static initializer
            // as itself, without an extra wrapper.
            throw rethrow(thrown);
        }
    }

    @Override
    public void run() {
        // Checked before any work, so a run that finds the flag set calls TimerTask.cancel(),
        // which stops later runs, and logs nothing.
        if (cancelled.get()) {
            cancel();
            return;
        }
        // Read once, so both text helpers in the log line see the same tick value.
        int t = tickCounter.get();
        // The line is assembled as piece 0, then the formatted tick, then piece 2, then the padded
        // text, then piece 3. Each decryptSiteN call gets a different cache index (0, 1, 2, 3)
        // along with its key.
        Logger2.e(decryptSite0(keyA, keyB ^ xorKeyD) + TextFormatter.formatEncrypted(t, period, keyE, decryptSite1(keyF, keyG)) + decryptSite2(shiftH, keyI ^ keyJ) + TextFormatter.pad(StringDecryptor.decrypt(t, period), shiftK) + decryptSite3(maskL & maskM, keyN), new Object[argCount]);
    }

    /**
     * Decrypt target reached through the call sites. It undoes the XOR on the key, decrypts and
     * caches on the first request for an index, and then serves that index from decryptCache.
     */
    private static String a(int stringIndex, long decryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        decryptionKey ^= 0x69L ^ 0x464eb8decd650485L;
        if (decryptCache[stringIndex] == null) {
            Cipher cipher = null;
            SecretKeyFactory factory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChallengeStore.decodeMessage("", (byte) 72, 68));
            }
            // Splits the long into eight bytes, most significant first: byte i is (key << 8*i) >>>
            // 56, so byte 0 is the top byte and byte 7 is the lowest.
            byte[] decryptionKeyArray = new byte[8];
            decryptionKeyArray[0] = (byte) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decryptionKeyArray[i] = (byte) (decryptionKey << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(decryptionKeyArray)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded before doFinal, and the plaintext bytes are read as
            // UTF-8. The cache is filled only after doFinal succeeds, so a failed decrypt leaves
            // the slot null.
            decryptCache[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptCache[stringIndex];
    }

    /**
     * T is inferred as an unchecked type at each call, and the cast is erased, so the original
     * throwable propagates as is. The RuntimeException return type only lets callers write "throw
     * rethrow(x)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0 of the shared cell array. On the first call it builds the call site through the
     * bootstrap handle; a LinkageError raised while doing so is stored in the slot, so every later
     * call rethrows that same error.
     */
    private static String decryptSite0(int stringIndex, long decryptionKey) {
        final int position = 0;
        final String name = "";
        final MethodType type = decryptType();
        CallSiteCell cell = CallSiteCell.cells.get(position);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(position, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), name, type), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(position, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape; the String cast and the
            // primitive argument types are part of that shape and must match decryptType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, decryptionKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 1 holds the bootstrap method handle that all four sites share, so the lookup happens
     * once. A reflective failure is turned into the matching LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        final int position = 1;
        CallSiteCell cell = CallSiteCell.cells.get(position);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(position, MethodHandles.lookup().findStatic(BotCheckTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                cell = CallSiteCell.keep(position, null, CallSiteCell.failure(roe));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(position, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Same pattern as decryptSite0, using slot 2.
     */
    private static String decryptSite1(int stringIndex, long decryptionKey) {
        final int position = 2;
        final String name = "";
        final MethodType type = decryptType();
        CallSiteCell cell = CallSiteCell.cells.get(position);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(position, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), name, type), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(position, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, decryptionKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern, using slot 3.
     */
    private static String decryptSite2(int stringIndex, long decryptionKey) {
        final int position = 3;
        final String name = "";
        final MethodType type = decryptType();
        CallSiteCell cell = CallSiteCell.cells.get(position);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(position, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), name, type), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(position, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, decryptionKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same pattern, using slot 4, the last of the five slots.
     */
    private static String decryptSite3(int stringIndex, long decryptionKey) {
        final int position = 4;
        final String name = "";
        final MethodType type = decryptType();
        CallSiteCell cell = CallSiteCell.cells.get(position);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(position, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), name, type), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(position, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(stringIndex, decryptionKey);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Once stored in its slot, a
     * cell is never replaced.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only if the slot is still empty. Reading the slot back
         * afterwards means a thread that loses the race returns the winner's cell and drops its
         * own.
         */
        static CallSiteCell keep(int position, Object value, LinkageError error) {
            cells.compareAndSet(position, null, new CallSiteCell(value, error));
            return cells.get(position);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2], otherwise the call fails. Errors pass through unchanged; any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap handle with fewer than two parameters or without Lookup first. Its
         * result is passed through an identity handle for the Class in args[2], which casts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the later checks override the
         * IncompatibleClassChangeError default, so NoSuchField wins over NoSuchMethod, which wins
         * over IllegalAccess, and the underlying cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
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
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked-throw approach as rethrow, kept inside the cell class for the call-site
         * code.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
