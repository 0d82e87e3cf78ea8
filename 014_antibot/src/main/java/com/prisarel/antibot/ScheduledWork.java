/*
 * Wraps a Runnable, or a Consumer that receives this session, in a task that reports its start and
 * end to a ListenerRegistry. That task goes once to the BungeeCord proxy scheduler as a delayed,
 * async or repeating job. The resulting ScheduledTask is kept so getTask can expose it and
 * disconnect can cancel it, and a second scheduling call on the same object throws
 * IllegalStateException. The messages for those exceptions come from a static table of Base64
 * strings that are decrypted lazily and cached. They are reached through method-handle call sites
 * that the nested LinkageCell class links once per slot and stores.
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class ScheduledWork implements ConnectionSession {
    private static int messageIndexA;
    private static int cancelFlag;
    /**
     * The wrapped work, built in a constructor; every scheduling method submits this same lambda.
     */
    private final Runnable task;
    private static long cipherKey;
    private static int runnableFrameIndex = Integer.reverse(1073741824);
    /**
     * Written only by disconnect and returned directly by isConnected.
     */
    private boolean cancelled;
    private static int ownerFrameIndex = (268435456 >>> 59 | 268435456 << -59) & ~0;
    private static long keyPartD;
    private static long keyPartJ;
    /**
     * Text of one stack frame captured at construction, identifying where this work was created.
     */
    private final String location;
    private static int messageIndexB = Integer.reverse(0);
    private static long keyPartE;
    private static int encodedCount;
    private static int maskIndex;
    /**
     * Lazily filled cache of decrypted messages whose indices match encodedStrings.
     */
    private static String[] decodedStrings;
    private static int decodedCount;
    private static long messageKey;
    /**
     * Null until a scheduling method succeeds; the null check in each of them is what makes
     * scheduling one-shot, and disconnect does not reset it.
     */
    private ScheduledTask scheduledTask;
    private static int messageIndexC;
    private static String[] encodedStrings;

    /**
     * Schedules a single run after delay in the given unit, throws IllegalStateException if any of
     * the three scheduling methods already ran, and returns this for chaining.
     */
    public ScheduledWork scheduleDelayed(Plugin plugin, long delay, TimeUnit unit) {
        if (this.scheduledTask != null) {
            throw new IllegalStateException((String)ScheduledWork.linkedDecrypt(messageIndexA, messageKey));
        }
        this.scheduledTask = plugin.getProxy().getScheduler().schedule(plugin, this.task, delay, unit);
        return this;
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key long is the caller's value XORed with two fixed constants; initEncodedStrings
        // applies the same second constant, so both paths derive keys alike. Decryption happens
        // only on the first request for an index, and later calls return the cached string without
        // synchronization.
        long l2 = l ^ 0x1AL ^ 0x58C5165FC70C6C99L;
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so provider exceptions never reach callers.
                throw new RuntimeException(StringDecoderF.decode("", (byte)88, 66));
            }
            // Packs the long into 8 bytes, most significant first: byte 0 is bits 63..56, and byte
            // i is the top byte after shifting left by 8*i, so i=1 gives bits 55..48.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so the same entry and
            // key always give the same result.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8 before
            // caching.
            ScheduledWork.decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    @Override
    public <T> T getTask() {
        return (T)this.scheduledTask;
    }

    @Override
    public String getLocation() {
        return this.location;
    }

    public ScheduledWork scheduleAsync(Plugin plugin) {
        if (this.scheduledTask != null) {
            // The key passed is the XOR of two static parts rather than a single stored value.
            throw new IllegalStateException(ScheduledWork.linkedDecryptB(messageIndexB, keyPartD ^ keyPartE));
        }
        // runAsync starts the task on a scheduler thread with no delay and no repeat.
        this.scheduledTask = plugin.getProxy().getScheduler().runAsync(plugin, this.task);
        return this;
    }

    public ScheduledWork scheduleRepeating(Plugin plugin, long delay, long period, TimeUnit unit) {
        if (this.scheduledTask != null) {
            // The message index is masked with maskIndex before the lookup.
            throw new IllegalStateException(ScheduledWork.linkedDecryptC(messageIndexC & maskIndex, keyPartJ));
        }
        // Runs after the first delay and then every period until the ScheduledTask is cancelled,
        // for instance through disconnect.
        this.scheduledTask = plugin.getProxy().getScheduler().schedule(plugin, this.task, delay, period, unit);
        return this;
    }

    /**
     * Bootstrap target for the call sites. It looks up a static method of this class by name and
     * by a descriptor decoded at run time, adapts it to the requested MethodType and wraps it in a
     * MutableCallSite. A lookup failure becomes a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledWork.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decode((String)"", (byte)116, 65), ScheduledWork.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderC5.decode((String)"", (byte)116, 70) + string + StringDecoderE2.decode((String)"", (byte)116, 65) + methodType.toString(), exception);
        }
    }

    static {
        // Order matters here: the counts are set before the arrays are sized, and the arrays exist
        // before initEncodedStrings writes into them, otherwise class initialization would fail.
        keyPartD = Long.reverse(-97220269571630742L);
        keyPartE = Long.reverse(6341068275337658368L);
        messageIndexA = (64 >>> 70 | 64 << -70) & ~0;
        messageKey = Long.reverse(-6438288544909289110L);
        messageIndexC = (67108864 >>> 121 | 67108864 << ~121 + 1) & ~0;
        maskIndex = -1 >>> 246 | -1 << ~246 + 1;
        keyPartJ = Long.reverse(-6438288544909289110L);
        cancelFlag = 67108864 >>> 26 | 67108864 << -26;
        decodedCount = Integer.reverse(-1073741824);
        encodedCount = Integer.reverse(-1073741824);
        // Both arrays get the same length, so an index valid in one is valid in the other.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        ScheduledWork.initEncodedStrings();
    }

    /**
     * Fills encodedStrings from the decoder classes. Any failure, checked or not, is rethrown
     * unchanged, which during static initialization fails loading of the class.
     */
    private static void initEncodedStrings() {
        try {
            cipherKey = 6239997801226921343L;
            long l = cipherKey ^ 0x58C5165FC70C6C99L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        ScheduledWork.encodedStrings[0] = DescriptorDecoder3.decode("", (byte)19, 70);
                        ScheduledWork.encodedStrings[1] = StringDecoderC2.decode("", (byte)19, 65);
                        ScheduledWork.encodedStrings[2] = StringDecoderA.decode("", (byte)19, 70);
                        break;
                    }
                    case 1: {
                        ScheduledWork.encodedStrings[0] = StringDecryptorG.decode("", (byte)19, 70);
                        ScheduledWork.encodedStrings[1] = StringDecoderF2.decode("", (byte)19, 65);
                        ScheduledWork.encodedStrings[2] = StringDecryptorE.decode("", (byte)19, 65);
                        break;
                    }
                    case 2: {
                        ScheduledWork.encodedStrings[0] = CaptchaStringDecoder.decode("", (byte)19, 66);
                        break;
                    }
                    case 4: {
                        ScheduledWork.encodedStrings[0] = StringDecoderC3.decode("", (byte)19, 65);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw ScheduledWork.rethrow(throwable);
        }
    }

    /**
     * Cancels the held task if there is one, then sets cancelled from cancelFlag. The null check
     * lets this run before scheduling, and because scheduledTask is not cleared, later scheduling
     * still throws.
     */
    @Override
    public void disconnect() {
        if (this.scheduledTask != null) {
            this.scheduledTask.cancel();
        }
        this.cancelled = cancelFlag != 0;
    }

    /**
     * Records the frame at ownerFrameIndex from a fresh exception's stack trace; a shallower stack
     * throws ArrayIndexOutOfBoundsException. The task marks this session running, hands it to the
     * consumer and marks it done in finally, so markDone runs even when the consumer throws.
     */
    ScheduledWork(ListenerRegistry listenerRegistry, Consumer<ConnectionSession> consumer) {
        this.location = new Exception().getStackTrace()[ownerFrameIndex].toString();
        this.task = () -> {
            try {
                listenerRegistry.markRunning(this);
                consumer.accept(this);
            }
            finally {
                listenerRegistry.markDone(this);
            }
        };
    }

    /**
     * Returns the cancelled flag: false until disconnect runs, then whatever cancelFlag yields.
     */
    @Override
    public boolean isConnected() {
        return this.cancelled;
    }

    /**
     * Same as the Consumer constructor, but runs a plain Runnable and reads the frame at
     * runnableFrameIndex instead.
     */
    ScheduledWork(ListenerRegistry listenerRegistry, Runnable runnable) {
        this.location = new Exception().getStackTrace()[runnableFrameIndex].toString();
        this.task = () -> {
            try {
                listenerRegistry.markRunning(this);
                runnable.run();
            }
            finally {
                listenerRegistry.markDone(this);
            }
        };
    }

    /**
     * Throws any Throwable without declaring it, because the cast to T is erased and checked
     * exceptions pass through unchecked. The RuntimeException return type only lets callers write
     * throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Links slot 0's call site on first use through the bootstrap handle from linkedHandle. A
     * linkage failure is cached in the slot, so later calls rethrow the same error. invokeExact
     * needs exactly (int, long) returning String, matching decryptType.
     */
    private static String linkedDecrypt(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(ScheduledWork.linkedHandle(), MethodHandles.lookup(), "", ScheduledWork.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by the three decrypt entry points. A reflective
     * lookup failure is converted by LinkageCell.failure into a LinkageError and cached like any
     * other result.
     */
    private static MethodHandle linkedHandle() {
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ScheduledWork.class, "", ScheduledWork.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning Object, the shape a bootstrap method takes.
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Signature (int, long) returning String, used both to request the call site and to match the
     * invokeExact calls.
     */
    private static MethodType decryptType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same scheme as linkedDecrypt but in slot 2, so each of the three callers links its own call
     * site.
     */
    private static String linkedDecryptB(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(ScheduledWork.linkedHandle(), MethodHandles.lookup(), "", ScheduledWork.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Slot 3 version of the same lazy link and invoke.
     */
    private static String linkedDecryptC(int n, long l) {
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(ScheduledWork.linkedHandle(), MethodHandles.lookup(), "", ScheduledWork.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkageCell.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Per-slot memo holding either a linked object or the LinkageError raised while linking, with
     * slots 0 to 3 used by the methods above.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first result
         * wins, and each caller gets back whatever the slot holds rather than necessarily the cell
         * it built.
         */
        static LinkageCell keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new LinkageCell(object, linkageError));
            return cells.get(n);
        }

        /**
         * Rethrows the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and checks that the result is a
         * CallSite whose target type equals objectArray[2], the requested type. Errors pass
         * through unchanged, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object r = methodHandle.invokeWithArguments(objectArray);
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)r).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup. It invokes the
         * handle and passes the result through identity for the class in objectArray[2], which
         * adapts it to that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError, returning a LinkageError cause
         * as is. Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError, with the cause, or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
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
            linkageError.initCause(reflectiveOperationException.getCause() == null ? (Throwable)reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as ScheduledWork.rethrow, used by the decrypt entry points to
         * pass invocation failures through.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
