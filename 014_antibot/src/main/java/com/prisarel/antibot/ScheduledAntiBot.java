/*
 * Runs a periodic bot check on a java.util.Timer, and builds its error message and timer thread
 * name at run time from encrypted text. buildMessage and threadName each fetch a cached CallSite
 * whose target is found through the bootstrap handle from linkHandle. Invoking that target reaches
 * the static decryptor, which Base64-decodes and DES-decrypts one entry of encryptedStrings and
 * caches the text in decryptedStrings. The static block fills encryptedStrings through initCiphers
 * before any lookup, and CallSiteLinkage keeps each linked handle, or its linkage error, in one of
 * three atomic cells so the first result per cell is reused.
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
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ScheduledAntiBot {

    /**
     * Set by start and never cleared, so a second start throws even after stop.
     */
    private Timer timer;
    /**
     * Package-private; getCounter returns it as is, and nothing in this class writes it.
     */
    int counter;

    public void start(AntiBotPlugin plugin) {
        // Makes start one-shot per instance; the message text is decrypted only on this path.
        if (this.timer != null) throw new IllegalStateException(buildMessage(messageSeedKey, messageSeed));

        // Timer(String) starts a named background thread that is not a daemon; the name comes from
        // entry 1 of the encrypted table.
        Timer timer = this.timer = new Timer(threadName(threadNameSeed, threadNameSalt));
        // Delay 0 runs the first BotCheckTask at once; fixed-rate scheduling then aims to keep
        // periodMillis between start times, running late tasks in quick succession to catch up.
        timer.scheduleAtFixedRate(new BotCheckTask(this, plugin), 0, periodMillis);
    }

    public int getCounter() {
        return counter;
    }

    public void stop() {
        // cancel stops future runs but leaves timer set; stop before start does nothing.
        if (this.timer != null) timer.cancel();
    }

    /**
     * Does nothing when the firewall has no handler; otherwise sends the session's name as a
     * StringPacket through the handler's sender.
     */
    private void reportPlayerLeave(AntiBotPlugin plugin, NetworkSession session) {
        BotPacketHandler botPacketHandler = plugin.getFirewall().getHandler();
        if (botPacketHandler != null) {
            NetworkSender pipeline = botPacketHandler.getSender();
            pipeline.send(new StringPacket(session.name()));
        }
    }

    /**
     * Same handler check as reportPlayerLeave; the packet carries the owner's name, extent, count
     * and a time text that TimeFormatter builds from the end and start positions.
     */
    private void reportPlayerEvent(AntiBotPlugin plugin, StringCipher stringCipher) {
        BotPacketHandler botPacketHandler = plugin.getFirewall().getHandler();
        if (botPacketHandler != null) {
            NetworkSender pipeline = botPacketHandler.getSender();
            pipeline.send(new ClientInfoPacket(stringCipher.getOwner().name(), stringCipher.getExtent(), stringCipher.getCount(), TimeFormatter.format(stringCipher.getEndPos(), stringCipher.getStartPos())));
        }
    }

    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1.
     */
    static int counterStep = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Final, so it can only be assigned once, in the static block after maxCounterSeed is set.
     */
    private static final int maxCounter;

    /**
     * Table index for buildMessage: Integer.reverse(0) is 0, so it reads entry 0.
     */
    private static int messageSeedKey = Integer.reverse(0);
    /**
     * Key passed with the index; the decryptor XORs it with two constants to form the DES key.
     */
    private static long messageSeed = Long.reverse(-4916474761043708863L);
    /**
     * A rotate right by 22, since shift counts are taken mod 32 and -246 mod 32 is 10: 2^22
     * rotated right by 22 gives 1, the threadName entry.
     */
    private static int threadNameSeed = 4194304 >>> 246 | 4194304 << -246;
    private static long threadNameSalt = Long.reverse(-4916474761043708863L);
    /**
     * Used by start as the timer period in milliseconds.
     */
    private static long periodMillis = Long.reverse(5476377146882523136L);

    /**
     * Links cell 0 on first use by building a CallSite through the bootstrap handle with
     * decryptType, caches it or its LinkageError, then invokes its target with the index and key.
     */
    private static String buildMessage(int seedKey, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError linkFailure) {
            linkage = CallSiteLinkage.keep(0, null, linkFailure);
        }
        try {
            // invokeExact needs the call shape (int, long)String to match the target exactly; site
            // already checked the target type against decryptType, and the String cast is part of
            // that shape.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(seedKey, seed);
        } catch (Throwable throwable) {
            // Any throwable from the target, checked or not, leaves unchanged through pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same steps as buildMessage, using cell 2 for its own call site.
     */
    private static String threadName(int seedKey, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError linkFailure) {
            linkage = CallSiteLinkage.keep(2, null, linkFailure);
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(seedKey, seed);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by both sites; a failed lookup is stored as a
     * LinkageError, so every later call rethrows that error from get instead of retrying.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ScheduledAntiBot.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException bootstrapFailure) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(bootstrapFailure));
        } catch (LinkageError bootstrapFailure) {
            linkage = CallSiteLinkage.keep(1, null, bootstrapFailure);
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Shape of bootstrap: (Lookup, String, MethodType) returning Object, matching the three
        // arguments site passes.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // Shape of the decryptor and of both call sites: (int, long) returning String.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Rotate right by 11 (-235 mod 32 is 21): 2^12 becomes 2, so the table has entries 0 and 1.
     */
    private static int encryptedSize = 4096 >>> 235 | 4096 << -235;
    /**
     * Reversing 2^30 gives 2^1, so the cache has 2 slots, one per encrypted entry.
     */
    private static int cacheSize = Integer.reverse(1073741824);
    private static long cipherKey;
    /**
     * Both arrays are declared above the static block so they exist when initCiphers writes them;
     * moving the block above these lines would leave them null.
     */
    private static String[] encryptedStrings = new String[encryptedSize];
    private static String[] decryptedStrings = new String[cacheSize];
    private static int maxCounterSeed = -1879048191 >>> 152 | -1879048191 << ~152 + 1;

    static {
        // Must run after the tables are created and before buildMessage or threadName reads them.
        initCiphers();
        maxCounter = maxCounterSeed;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by a name built from bytes and a descriptor from
            // DescriptorTextDecoder, adapts it to the site's type with asType and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ScheduledAntiBot.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("", (byte) 119, 65), ScheduledAntiBot.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // This RuntimeException is not an Error, so site wraps it in a BootstrapMethodError.
            throw new RuntimeException(ReserveTextDecoder.decodeMessage("", (byte) 119, 65) + name + MessageTextDecoder.decodeMessage("", (byte) 119, 65) + type.toString(), ex);
        }
    }

    /**
     * Builds a DES decrypt cipher from cipherKey the same way the decryptor does, then fills
     * encryptedStrings through a step loop; any failure is rethrown unchanged, which in a static
     * initializer surfaces as ExceptionInInitializerError.
     */
    private static void initCiphers() {
        try {
            cipherKey = -9066015400143838323L;
            long digest = cipherKey ^ 0x48b13219d81592b2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] secret = new byte[8];
            // Byte 0 is the top byte of digest and each later byte shifts the earlier ones out, so
            // secret holds digest big-endian: 0x0102030405060708 gives bytes 1 through 8.
            secret[0] = (byte) (digest >>> 56);
            for (int i = 1; i < 8; ++i) {
                secret[i] = (byte) (digest << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(secret)), new IvParameterSpec(new byte[8]));

            int stepIndex = 0;
            // With stepCount 1 the loop runs once, so only case 0 sets entries 0 and 1; the other
            // cases need a larger count to be reached.
            int stepCount = 1;
            while (stepIndex < stepCount) {
                switch (stepIndex) {
                    case 0: {
                        encryptedStrings[0] = CipherTextDecoder.decodeFirst("", (byte) 46, 68);
                        encryptedStrings[1] = AuxiliaryTextDecoder.decode("", (byte) 46, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = CipherTextDecoder.decodeSecond("", (byte) 46, 69);
                        encryptedStrings[1] = MessageTextDecoder.decodeEntry("", (byte) 46, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ReserveTextDecoder.decodeEntry("", (byte) 46, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = SpareTextDecoder.decodeEntry("", (byte) 46, 69);
                        break;
                    }
                    default:
                        break;
                }
                ++stepIndex;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased at run time, so t is thrown unchanged even if checked, with no
     * throws clause at the call site; the RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T  {
        throw (T) t;
    }

    // Resolved by name from bootstrap; decrypts the string at the index and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        String decrypted;
        // Key derivation matches initCiphers: the given key is XORed with 0x50, then with the same
        // constant used there.
        long digest = key ^ 0x50L;
        digest ^= 0x48b13219d81592b2L;
        // A cache hit returns without any cipher work; index must be below 2 or the array access
        // throws.
        if ((decrypted = decryptedStrings[index]) == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 113, 67));
            }
            byte[] secret = new byte[8];
            secret[0] = (byte) (digest >>> 56);
            for (int i = 1; i < 8; ++i) {
                secret[i] = (byte) (digest << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(secret)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted, then read as UTF-8, and stored so later calls for
            // the same index skip the cipher.
            decryptedStrings[index] = decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decrypted;
    }

    /**
     * Result of one link attempt, holding either the linked value or the LinkageError it raised.
     */
    private static final class CallSiteLinkage {

        /**
         * Cell 0 holds the message site, cell 1 the bootstrap handle and cell 2 the thread-name
         * site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first result; a thread that loses the race
            // returns the winner's, so all callers share one entry per cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every call.
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs bsm with the lookup, name and type; the result must be a CallSite whose target type
         * equals args[2] exactly. Errors pass through, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object value = bsm.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Requires a bootstrap taking a Lookup first and at least two parameters; the
                // result passes through identity on the class in args[2].
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError, reusing its cause when that
         * is already one.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, for use inside this class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T  {
            throw (T) throwable;
        }
    }
}
