/*
 * Runs a repeating timer task that reports connection states and session tokens to the message
 * router held by the plugin's player tracker, and keeps an instance counter that the task can
 * advance. Text that the class needs at run time is stored as Base64 DES ciphertext, decrypted
 * once per index and cached. The timer name and the error text used by start are fetched through
 * call sites that are linked lazily: bootstrapHandle finds the bootstrap method, which binds a
 * MutableCallSite to the decrypting method. Each linked handle, or the LinkageError raised while
 * linking it, is memoised in a CallSiteLinker cell, so every later call sees the same outcome.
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

public class AntiBotMonitor {

    /**
     * Instance counter read by getSequence and advanced only through access$200, by sequenceStep
     * on each call.
     */
    int sequence;
    private Timer timer;
    /**
     * Assigned in initStrings and XORed with a fixed mask to form the DES key material.
     */
    private static long cipherSeed;
    private static long stateKey;
    private static int step;
    /**
     * Index passed to message to produce the exception text thrown when start is called on a
     * monitor that already has a timer.
     */
    private static int stateStep = (0 >>> 218 | 0 << ~218 + 1) & ~0;
    static int sequenceStep;
    /**
     * Plain-text cache, indexed the same way as encodedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static String[] decryptCache;
    /**
     * Base64 ciphertext filled by initStrings and read by the decrypting method when its cache
     * slot is empty.
     */
    private static String[] encodedStrings;
    private static long nameSeedA;
    private static long nameSeedB;
    /**
     * Repeat interval, in milliseconds, handed to Timer.scheduleAtFixedRate in start.
     */
    private static long period;
    private static int cacheSize;
    private static int encodedSize;
    private static int decryptedCacheSize;
    private static final int fixedCount;

    static {
        stateKey = Long.reverse(2789321158442850326L);
        step = (256 >>> 72 | 256 << -72) & ~0;
        nameSeedA = Long.reverse(1636399653836003350L);
        nameSeedB = Long.reverse(3458764513820540928L);
        period = Long.reverse(5476377146882523136L);
        sequenceStep = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = 4194304 >>> 53 | 4194304 << ~53 + 1;
        encodedSize = Integer.reverse(1073741824);
        decryptedCacheSize = Integer.reverse(159383552);
        // Both arrays must exist before initStrings runs, because it writes into encodedStrings.
        decryptCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initStrings();
        fixedCount = decryptedCacheSize;
    }

    /**
     * Builds an 8-byte key from cipherSeed and stores ciphertext entries; any throwable is
     * rethrown unchecked, so a failure here aborts initialisation of the class.
     */
    private static void initStrings() {
        try {
            cipherSeed = 7501289115704733032L;
            long k = cipherSeed ^ 0x9bd526b4fd6ce0a6L;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            // Byte i is byte i of k counted from the most significant end: the left shift drops
            // the higher bytes and >>> 56 keeps the top one, so k = 0x0102030405060708 gives the
            // bytes 01 to 08.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderAlpha.decode("", (byte) 62, 69);
                        encodedStrings[1] = DecoderRegistry.decode("", (byte) 62, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecryptor.decode("", (byte) 62, 68);
                        encodedStrings[1] = RotationCipher.decode("", (byte) 62, 66);
                        break;
                    case 2:
                        encodedStrings[0] = FragmentDecoder.decode("", (byte) 62, 69);
                        break;
                    case 4:
                        encodedStrings[0] = SegmentDecryptor.decode("", (byte) 62, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Binds a MutableCallSite to a static method of this class and adapts it with asType to the
     * requested type; any lookup failure is wrapped in a RuntimeException whose message includes
     * the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotMonitor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 29, 65), AntiBotMonitor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode("", (byte) 29, 66) + name + SeparatorDecoder.decode("", (byte) 29, 67) + type.toString(), e);
        }
    }

    /**
     * Does nothing when the tracker has no router; otherwise sends the owner's enum name, the
     * expiry, the version and the combined session and base ids.
     */
    private void notifySession(AntiBotPlugin plugin, SessionToken st) {
        AntiBotMessageRouter ctx = plugin.getPlayerTracker().getInfo();
        if (ctx != null) {
            ctx.getSessions().send(new SessionPacket(st.getOwner().name(), st.getExpiry(), st.getVersion(), SessionIds.combine(st.getSessionId(), st.getBaseId())));
        }
    }

    /**
     * Static entry points that forward to the private notify methods and to the counter, so code
     * outside this class can reach them.
     */
    static void access$100(AntiBotMonitor monitor, AntiBotPlugin plugin, ConnectionState state) {
        monitor.notifyState(plugin, state);
    }

    /**
     * Sends only the enum constant's name, so the receiving side has to map names back to states.
     */
    private void notifyState(AntiBotPlugin plugin, ConnectionState state) {
        AntiBotMessageRouter ctx = plugin.getPlayerTracker().getInfo();
        if (ctx != null) {
            ctx.getSessions().send(new StateEvent(state.name()));
        }
    }

    // Returns the current sequence value and advances it by sequenceStep.
    static int access$200(AntiBotMonitor monitor) {
        int current = monitor.sequence;
        // Plain int addition, so the counter wraps around on overflow.
        monitor.sequence = current + sequenceStep;
        return current;
    }

    static void access$300(AntiBotMonitor monitor, AntiBotPlugin plugin, SessionToken st) {
        monitor.notifySession(plugin, st);
    }

    /**
     * Fails if a timer already exists; because stop cancels the timer without clearing the field,
     * a monitor cannot be started again after stop.
     */
    public void start(AntiBotPlugin plugin) {
        if (this.timer != null) {
            throw new IllegalStateException(message(stateStep, stateKey));
        }
        this.timer = new Timer(name(step, nameSeedA ^ nameSeedB));
        // A delay of zero runs the first check at once, and later runs follow at the fixed period.
        this.timer.scheduleAtFixedRate(new AntiBotTimerTask(this, plugin), 0L, period);
    }

    /**
     * Safe to call before start or more than once; cancel only stops future runs.
     */
    public void stop() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    public int getSequence() {
        return sequence;
    }

    // Decrypts and caches the encoded string at the given index; resolved by name from the bootstrap method.
    private static String a(int i, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with an extra 0xc besides the mask used in initStrings, so the caller
        // must pass a seed adjusted to match.
        long k = seed ^ 0xcL ^ 0x9bd526b4fd6ce0a6L;
        if (decryptCache[i] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("", (byte) 42, 69));
            }
            byte[] b = new byte[8];
            b[0] = (byte) (k >>> 56);
            for (int i2 = 1; i2 < 8; i2++) b[i2] = (byte) (k << (i2 * 8) >>> 56);
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted with a zero IV and read as UTF-8; the
            // result is cached, so each index is decrypted once.
            decryptCache[i] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptCache[i];
    }

    /**
     * Generic sneaky throw: the unchecked cast lets a checked exception leave without a throws
     * clause, and the RuntimeException return type lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use and then invokes its target with the index and seed; a linking
     * error is cached and rethrown on every later call.
     */
    private static String message(int index, long v) {
        CallSiteLinker l = CallSiteLinker.cells.get(0);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(0,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, so the argument types and
            // the String cast must agree with stringType.
            return (String) ((CallSite) l.get()).getTarget().invokeExact(index, v);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; reflective failures become LinkageErrors through
     * failure, so all later callers rethrow the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker l = CallSiteLinker.cells.get(1);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(1,
                                MethodHandles.lookup().findStatic(AntiBotMonitor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                l = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                        MethodHandles.Lookup.class, String.class,
                        MethodType.class);
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class,
                        int.class,
                        long.class);
    }

    /**
     * Uses cell 2, separate from cell 0 in message, so the two lookups keep call sites of their
     * own.
     */
    private static String name(int index, long v) {
        CallSiteLinker l = CallSiteLinker.cells.get(2);
        if (l == null) {
            try {
                l = CallSiteLinker.keep(2,
                                CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(index, v);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Write-once memo slots: each of the three cells holds either a linked value or the
     * LinkageError that linking raised, and is never replaced once set.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell and the cell is re-read afterwards,
            // so racing threads all return the first stored result.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals arguments[2]; Errors pass through unchanged and any
         * other throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap taking at least two parameters with a Lookup first, and passes its
         * result through the identity handle of the class in arguments[2].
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
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and any other
         * exception maps to IncompatibleClassChangeError, with the cause set to the original cause
         * or the exception itself.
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
         * Same unchecked rethrow as the outer class's rethrow, used after invoking a linked
         * target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
