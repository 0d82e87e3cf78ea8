/*
 * Runs a fixed-rate Timer that drives a BotCheckTask, and sends connection events and
 * login-attempt details as packets over the network guard's session channel when one exists.
 * Strings it needs at run time come from a two-slot table of Base64 ciphertexts. Method a decrypts
 * each slot on first use and caches the result, using a key derived from the caller's long
 * argument. decryptSiteA and decryptSiteB reach a through call sites that are linked once and kept
 * in CallSiteCache. The static block must size both tables before loadStrings writes into them.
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

public class TimedStringDecoder {
    /**
     * Set inside loadStrings and XORed there with a fixed mask to form that method's cipher key.
     */
    private static long keySeed;

    private static int decodedCount;

    private static long timerNameKey;

    private static long messageKey;

    /**
     * Per-instance tick count, read by getCounter and advanced only through access$000.
     */
    int counter;

    private static long messageKeyMask;

    /**
     * Integer.reverse(0) is 0, so schedule's error message comes from slot 0.
     */
    private static int messageIndex = Integer.reverse(0);

    private static int reservedValue;

    static int counterStep;

    private static int encodedCount;

    private Timer timer;

    private static int timerNameMask;

    /**
     * Copied from reservedValue as the last step of the static block.
     */
    private static final int RESERVED_CONSTANT;

    /**
     * Base64 ciphertexts indexed in parallel with decodedStrings; a null slot in decodedStrings
     * means not yet decrypted.
     */
    private static String[] encodedStrings;

    /**
     * Passed to scheduleAtFixedRate as the period, in milliseconds, between task runs.
     */
    private static long timerPeriod;

    private static String[] decodedStrings;

    private static int timerNameIndex;

    static  {
        messageKey = Long.reverse(-2979618562539043530L);
        messageKeyMask = Long.reverse(-5188146770730811392L);
        // Integer.reverse moves the sign bit to bit 0, giving index 1; timerNameMask is
        // reverse(-1) = -1, so the later AND keeps it at 1.
        timerNameIndex = Integer.reverse(Integer.MIN_VALUE);
        timerNameMask = Integer.reverse(-1);
        timerNameKey = Long.reverse(7973135731226002742L);
        timerPeriod = Long.reverse(5476377146882523136L);
        // 2097152 is 2^21, so >>>21 gives 1; the left shift by ~21+1 = -21, taken mod 32 as 11,
        // moves 2^21 to 2^32, which overflows int to 0, so counterStep is 1.
        counterStep = (2097152 >>> 21 | 2097152 << ~21 + 1) & ~0;
        // Reversing 2^30 moves bit 30 to bit 1, so both tables get 2 slots, matching slots 0 and 1
        // used elsewhere.
        decodedCount = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        // Shift counts are taken mod 32: 211 becomes 19 and -211 becomes 13; 209715200 >>> 19 is
        // 400 and the <<13 overflows to 0, so reservedValue is 400.
        reservedValue = 209715200 >>> 211 | 209715200 << ~211 + 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays exist, since it stores into encodedStrings.
        loadStrings();
        RESERVED_CONSTANT = reservedValue;
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void loadStrings() {
        try {
            keySeed = 7828045310418117995L;
            long key = (keySeed ^ 0xccd497607409fd26L);
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first; for example
            // 0x0102030405060708 gives bytes 1 through 8.
            keyBytes[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (key << pos * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs only step 0, which fills both table slots.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoderA.decode("", (byte) 101, 70);
                        encodedStrings[1] = StringDecoderC.decode("", (byte) 101, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ProtocolStrings.decrypt("", (byte) 101, 67);
                        encodedStrings[1] = StringDecoderN.decode("", (byte) 101, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderB5.decode("", (byte) 101, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderE2.decrypt("", (byte) 101, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable th) {
            // Lets any checked exception escape the static initializer without wrapping.
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Throws its argument unchecked via an unchecked generic cast; the RuntimeException return
     * type only lets callers write throw, since the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T) exception;
    }

    public void stopTimer() {
        // The field is not cleared after cancel, so a later schedule on this instance still
        // throws.
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    public int getCounter() {
        return counter;
    }

    private void reportEvent(AntiBotLauncher instance, ActiveConnection request) {
        AntiBotPacketHandler2 session = instance.getNetworkGuard().getSession();
        // With no open session the event is dropped without error.
        if (session != null) {
            StringPacket packet = new StringPacket(request.name());
            session.getChannel().sendPacket(packet);
        }
    }

    // Returns the counter before it is advanced by counterStep.
    static int access$000(TimedStringDecoder decoder) {
        int previous = decoder.counter;
        // With counterStep at 1, a counter of 5 returns 5 and leaves 6.
        decoder.counter = previous + counterStep;
        return previous;
    }

    /**
     * Allowed once per instance: the first run happens immediately (delay 0), then repeats every
     * timerPeriod milliseconds.
     */
    public void schedule(AntiBotLauncher instance) {
        if (this.timer != null) {
            // Slot 0 is decrypted with messageKey XOR messageKeyMask as the key argument.
            throw new IllegalStateException(decryptSiteA(messageIndex, messageKey ^ messageKeyMask));
        }
        // The timer's thread name is the decrypted slot 1.
        this.timer = new Timer(decryptSiteB(timerNameIndex & timerNameMask, timerNameKey));
        this.timer.scheduleAtFixedRate(new BotCheckTask(this, instance), 0L, timerPeriod);
    }

    private void reportRequest(AntiBotLauncher instance, SessionState stats) {
        AntiBotPacketHandler2 session = instance.getNetworkGuard().getSession();
        if (session != null) {
            // Packs the bootstrap name, last-seen value, argument count and a duration text built
            // from the deadline and spawn time; like reportEvent, it sends nothing without a
            // session.
            LoginAttemptPacket packet = new LoginAttemptPacket(stats.bootstrap().name(), stats.getLastSeen(), stats.getArgCount(), LocalizedDateFormatter.formatDuration(stats.getDeadline(), stats.getSpawnTime()));
            session.getChannel().sendPacket(packet);
        }
    }

    /**
     * Static forwarder that lets other classes in the package reach the private reportEvent;
     * access$300 does the same for reportRequest.
     */
    static void access$200(TimedStringDecoder decoder, AntiBotLauncher launcher, ActiveConnection connection) {
        decoder.reportEvent(launcher, connection);
    }

    // Links a call site to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String bootstrapName, MethodType type) {
        try {
            // asType adapts the found handle to the requested call-site type; a mismatch throws
            // and is wrapped below with the name and type in the message.
            return new MutableCallSite(lookup.findStatic(TimedStringDecoder.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ProtocolStrings.decode("", (byte) 93, 66), TimedStringDecoder.class.getClassLoader())).asType(type));
        } catch (Exception x) {
            throw new RuntimeException(StringDecoderD.decode("", (byte) 93, 66) + bootstrapName + StringDecoderD3.decode("", (byte) 93, 68) + type.toString(), x);
        }
    }

    // Decrypts the string at the given index once and caches it; resolved by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both a fixed mask and 0x1d are XORed out of the caller's key, so callers pass a
        // pre-masked value.
        long derivedKey = key ^ 0x1dL ^ 0xccd497607409fd26L;
        // Decrypts only on the first request for a slot; later calls return the cached text. An
        // index outside the two slots throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception x) {
                throw new RuntimeException(StringDecoderE2.decode("", (byte) 31, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (derivedKey << pos * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the ciphertext, decrypts it, reads the plaintext as UTF-8 and caches
            // it.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    static void access$300(TimedStringDecoder decoder, AntiBotLauncher launcher, SessionState state) {
        decoder.reportRequest(launcher, state);
    }

    private static String decryptSiteA(int index, long key) {
        // Cell 0 holds this site's linked CallSite, or the linkage error from the first attempt,
        // which get() rethrows on every later call.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape; link has already checked that
            // the target's type equals decryptType.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Passes the target's checked exceptions, such as cipher failures from a, through
            // unchanged.
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that both call sites share.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(1, MethodHandles.lookup().findStatic(TimedStringDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors so that CallSiteCache can
                // store and rethrow them.
                cache = CallSiteCache.store(1, null, CallSiteCache.toError(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.store(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String decryptSiteB(int index, long key) {
        // Same scheme as decryptSiteA, but uses cell 2, so each site links and caches on its own.
        CallSiteCache siteBCache = CallSiteCache.cells.get(2);
        if (siteBCache == null) {
            try {
                siteBCache = CallSiteCache.store(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                siteBCache = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteBCache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrow(thrown);
        }
    }

    private static final class CallSiteCache {
        /**
         * Three slots: 0 for site A, 1 for the bootstrap handle and 2 for site B.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot, and the re-read returns that
            // winner, so racing threads share one result.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object link(MethodHandle bootstrapTarget, Object... dynamic) {
            try {
                Object result = bootstrapTarget.invokeWithArguments(dynamic);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // dynamic holds lookup, name and type in that order, so dynamic[2] is the type the
                // call site must have.
                if (!((CallSite) result).getTarget().type().equals(dynamic[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object linkConstant(MethodHandle bootstrapTarget, Object... dynamic) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and that takes at least
                // two parameters.
                if (bootstrapTarget.type().parameterCount() < 2 || bootstrapTarget.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on an identity handle for the class in dynamic[2] casts the bootstrap
                // result to that class; a ClassCastException ends up wrapped below.
                return MethodHandles.identity((Class<?>) dynamic[2]).invoke(bootstrapTarget.invokeWithArguments(dynamic));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError toError(ReflectiveOperationException cause) {
            // A LinkageError that is already the cause is returned as it is, without a new
            // wrapper.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it for access,
            // missing-method and missing-field failures.
            LinkageError le = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                le = (LinkageError)new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                le = (LinkageError)new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the inner cause when present, otherwise the reflective exception itself.
            le.initCause(cause.getCause() == null ? cause : cause.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
