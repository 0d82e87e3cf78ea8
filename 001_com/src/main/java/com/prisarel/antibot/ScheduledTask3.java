/*
 * Wraps one Runnable as an ActionHandler that can be handed to the BungeeCord scheduler once, as a
 * delayed, periodic or async task, and later cancelled through reset. Its error messages come from
 * a string table. Each message call links a call site lazily, through method handles, to a static
 * lookup method. That method decrypts a Base64 table entry with a DES key derived from its long
 * argument and caches the text. Linking results, failures included, are stored once per cell of an
 * atomic array. The static initializer sizes the tables and fills the encrypted entries before any
 * message can be requested.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class ScheduledTask3 implements ActionHandler {

    private static int cipherSeed;
    private static long firstFontNameKey;
    private static long allOnesMask;
    private static long errorMessageIndex;
    private static int firstFontSize;
    private static int commandMapKey;
    private static long commandMapKeyLow;
    /**
     * Cache of decrypted text by table index; an entry stays null until first requested, then
     * holds the result for every later call.
     */
    private static String[] command;
    /**
     * Base64 ciphertext by table index, filled by initEncryptedStrings; index n here pairs with
     * index n in command.
     */
    private static String[] encryptedStrings;
    private static int captchas = (Integer.reverse(0));
    /**
     * The single Runnable given to the scheduler; createTask returns this same object.
     */
    private final Runnable decryptCache;
    private static int decryptedCacheSize;
    private static int encryptedTableSize2;
    private static int inputOffset;
    private static int aliasSeparatorIndex;
    private static long decryptMode = (Long.reverse(1341713770105249754L));
    /**
     * Scheduler handle; null until one of the three scheduling methods runs, and its being
     * non-null makes every later scheduling call throw.
     */
    private ScheduledTask PluginAccess;
    private boolean recordPending;

    /**
     * Schedules the runnable to run once after the delay and returns this for chaining; throws
     * IllegalStateException if the instance was already scheduled in any of the three ways.
     */
    public ScheduledTask3 scheduleOnce(Plugin plugin, long delay, TimeUnit unit) {
        if (this.PluginAccess != null) {
            throw new IllegalStateException(ScheduledTask3.linkedStringCall0(cipherSeed, firstFontNameKey ^ errorMessageIndex));
        }
        this.PluginAccess = plugin.getProxy().getScheduler().schedule(plugin, this.decryptCache, delay, unit);
        return this;
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup callerLookup, String callSiteName, MethodType callSiteType) {
        Object object;
        try {
            // Builds the real signature of the target from a descriptor string, then looks up a
            // static method of this class whose name is built from a byte array.
            MethodType realType = MethodType.fromMethodDescriptorString(ActionTextDecoder.decode("", (byte) 63, 65), ScheduledTask3.class.getClassLoader());
            MethodHandle implementation = callerLookup.findStatic(ScheduledTask3.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), realType);
            // asType adapts the handle to the type the caller asked for, so a mismatch fails here
            // as an exception and not later at invocation.
            MethodHandle adapted = implementation.asType(callSiteType);
            object = new MutableCallSite(adapted);
        } catch (Exception exception) {
            // Any lookup or adaptation failure is rethrown with the call-site name and type in the
            // message.
            throw new RuntimeException(MessageDecoder2.decode("", (byte) 63, 66) + callSiteName + MessageStrings.decode("", (byte) 63, 66) + callSiteType.toString(), exception);
        }
        return object;
    }

    @Override
    public boolean isActive() {
        return inputOffset != 0;
    }

    @Override
    public void reset() {
        // Stores a flag computed from a static value, which isReady then reports.
        this.recordPending = (decryptedCacheSize != 0);
        if (this.PluginAccess != null) {
            // Cancels the scheduled task but leaves the handle set, so this instance still refuses
            // any further scheduling.
            this.PluginAccess.cancel();
        }
    }

    /**
     * Runs the runnable once on the scheduler's async pool; the same already-scheduled check as
     * scheduleOnce applies.
     */
    public ScheduledTask3 runAsync(Plugin plugin) {
        if (this.PluginAccess != null) {
            throw new IllegalStateException(ScheduledTask3.linkedStringCall1(captchas, decryptMode));
        }
        this.PluginAccess = plugin.getProxy().getScheduler().runAsync(plugin, this.decryptCache);
        return this;
    }

    ScheduledTask3(Runnable runnable) {
        this.decryptCache = runnable;
    }

    /**
     * Repeats the runnable every period after the first delay, all in the given unit.
     */
    public ScheduledTask3 schedulePeriodic(Plugin plugin, long delay, long period, TimeUnit unit) {
        if (this.PluginAccess != null) {
            throw new IllegalStateException(ScheduledTask3.linkedStringCall2((firstFontSize) & (commandMapKey), commandMapKeyLow));
        }
        this.PluginAccess = plugin.getProxy().getScheduler().schedule(plugin, this.decryptCache, delay, period, unit);
        return this;
    }

    @Override
    public Runnable createTask() {
        return this.decryptCache;
    }

    ScheduledTask3(Consumer<ActionHandler> consumer) {
        // Wraps the consumer so that, when the task fires, it receives this handler, for example
        // to call getTask or reset on itself.
        this.decryptCache = () -> consumer.accept(this);
    }

    static {
        cipherSeed = (2097152 >>> 85) | (2097152 << -85);
        firstFontNameKey = (Long.reverse(1197598582029393882L));
        errorMessageIndex = (Long.reverse(144115188075855872L));
        firstFontSize = (Integer.reverse(1073741824));
        commandMapKey = (-1 >>> 110) | (-1 << -110);
        commandMapKeyLow = (Long.reverse(1341713770105249754L));
        inputOffset = (Integer.reverse(0));
        decryptedCacheSize = (Integer.reverse(Integer.MIN_VALUE));
        encryptedTableSize2 = ((12582912 >>> 150) | (12582912 << ~150 + 1));
        aliasSeparatorIndex = (Integer.reverse(-1073741824));
        // Both tables are allocated from the sizes set just above, and this must happen before
        // initEncryptedStrings writes into encryptedStrings.
        command = new String[encryptedTableSize2];
        encryptedStrings = new String[aliasSeparatorIndex];
        ScheduledTask3.initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            allOnesMask = 6627603810311043336L;
            // XOR with the same constant that method a uses, so the key here is built the same way
            // as there.
            long MASK = allOnesMask ^ 0x6f7619b6ab3e49f1L;
            Cipher virtualInvoke = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory virtualGet = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (MASK >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Big-endian split of the long: shifting left by 8*i and then right by 56 keeps
                // byte i. For example, 0x0102030405060708L gives bytes 01, 02, …, 08.
                keyBytes[i] = (byte) (MASK << i * 8 >>> 56);
            }
            SecretKey key = virtualGet.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec spec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
            virtualInvoke.init(2, key, spec);
            int count = 1;
            // With count fixed at 1, the loop runs only the case 0 branch, which fills table slots
            // 0 to 2.
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = MessageDecoder.decode("", (byte) 57, 70);
                        encryptedStrings[1] = ArrayTextDecoder.decode("", (byte) 57, 65);
                        encryptedStrings[2] = ArrayTextDecoder1.decode("", (byte) 57, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = CipherTextDecoder.decode("", (byte) 57, 67);
                        encryptedStrings[1] = MessageDecoder.unscramble("", (byte) 57, 67);
                        encryptedStrings[2] = StringTableDecoder.decode("", (byte) 57, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringTableDecoder.unscramble("", (byte) 57, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = EntryTextDecoder.decode("", (byte) 57, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows any failure unchanged, including checked ones, so a bad table aborts class
            // initialization.
            throw rethrow(throwable);
        }
    }

    // Resolved by name from the bootstrap method; decrypts and caches a table entry.
    private static String a(int n, long d) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Key source is 64 XOR d XOR keyMask. The caller's long therefore selects the DES key, and
        // a wrong d yields garbage or a padding failure rather than the text.
        long l = 64L;
        l ^= d;
        long keyMask = 0x6f7619b6ab3e49f1L;
        l ^= keyMask;
        // Decrypts only on the first request for slot n and returns the cached string afterwards.
        // No lock guards the cache, so concurrent first calls may each decrypt.
        if (command[n] == null) {
            Cipher virtualInvoke;
            SecretKeyFactory virtualGet;
            try {
                virtualInvoke = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                virtualGet = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 116, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (l << i * 8 >>> 56);
            }
            SecretKey key = virtualGet.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec spec = new IvParameterSpec(new byte[8]);
            virtualInvoke.init(2, key, spec);
            // Ciphertext is Base64-decoded before decryption. Padding or block-size errors
            // propagate as the checked exceptions declared on this method.
            byte[] ecc = Base64.getDecoder().decode(encryptedStrings[n]);
            command[n] = new String(virtualInvoke.doFinal(ecc), StandardCharsets.UTF_8);
        }
        return command[n];
    }

    @Override
    public boolean isReady() {
        return this.recordPending;
    }

    @Override
    public <T> T getTask() {
        return (T) this.PluginAccess;
    }

    /**
     * Generic sneaky throw: T is inferred as an unchecked type at the call site, so checked
     * exceptions pass without being declared. The return type lets callers write "throw
     * rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Lazily links the call site in cell 0 and invokes it.
    private static String linkedStringCall0(int arg0, long arg1) {
        // Cell 0 belongs to this method. A null cell means linking has not happened yet.
        CallSiteLinker cache = CallSiteLinker.cells.get(0);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteLinker.keep(0, site(ScheduledTask3.linkedHandle(), lookup, "", ScheduledTask3.stringCallType()), null);
            }
            catch (LinkageError failure) {
                // A linking error is stored in the cell, so every later call rethrows it instead
                // of retrying.
                cache = CallSiteLinker.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int,long)String. The type check in site
            // guarantees this, so no adaptation happens here.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable failure) {
            throw pass(failure);
        }
    }

    /**
     * Resolves, once, the static handle with the bootstrap signature and caches it in cell 1. All
     * three call methods share it.
     */
    private static MethodHandle linkedHandle() {
        CallSiteLinker cache = CallSiteLinker.cells.get(1);
        if (cache == null) {
            try {
                MethodHandles.Lookup trusted = MethodHandles.lookup();
                java.lang.invoke.MethodHandle target = trusted.findStatic(ScheduledTask3.class, "", bootstrapType());
                cache = CallSiteLinker.keep(1, target, null);
            }
            catch (ReflectiveOperationException failure) {
                // Reflective lookup failures are turned into a LinkageError so they can be stored
                // and rethrown like the other linking errors.
                cache = CallSiteLinker.keep(1, null, failure(failure));
            }
            catch (LinkageError failure) {
                cache = CallSiteLinker.keep(1, null, failure);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * Signature (Lookup, String, MethodType) returning Object, matching the shape of
     * bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class[] pieces = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, pieces);
    }

    /**
     * The (int, long) -> String shape that every linked message call site must have.
     */
    private static MethodType stringCallType() {
        Class[] pieces = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, pieces);
    }

    /**
     * Same pattern as linkedStringCall0, using cell 2.
     */
    private static String linkedStringCall1(int arg0, long arg1) {
        CallSiteLinker cache = CallSiteLinker.cells.get(2);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteLinker.keep(2, site(ScheduledTask3.linkedHandle(), lookup, "", ScheduledTask3.stringCallType()), null);
            }
            catch (LinkageError failure) {
                cache = CallSiteLinker.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable failure) {
            throw pass(failure);
        }
    }

    /**
     * Same pattern as linkedStringCall0, using cell 3.
     */
    private static String linkedStringCall2(int arg0, long arg1) {
        CallSiteLinker cache = CallSiteLinker.cells.get(3);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteLinker.keep(3, site(ScheduledTask3.linkedHandle(), lookup, "", ScheduledTask3.stringCallType()), null);
            }
            catch (LinkageError failure) {
                cache = CallSiteLinker.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable failure) {
            throw pass(failure);
        }
    }

    // Holds either a linked value or the error raised while linking it.
    private static final class CallSiteLinker {
        /**
         * Four cells: 0, 2 and 3 hold the call sites of the three message methods, and 1 holds the
         * shared bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static CallSiteLinker keep(int n, Object value, LinkageError linkageError) {
            // compareAndSet makes the first stored result win when threads race. The method
            // returns what is actually in the cell, which may be another thread's result.
            cells.compareAndSet(n, null, new CallSiteLinker(value, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                // A stored linking error is thrown on every access.
                throw this.error;
            }
            return this.value;
        }
    }

    /**
     * Calls the bootstrap handle with (lookup, name, type) and accepts the result only if it is a
     * CallSite whose target type equals the requested type in args[2].
     */
    private static Object site(MethodHandle target, Object ... args) {
        try {
            Object obj = target.invokeWithArguments(args);
            if (!(obj instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite)obj).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return obj;
        }
        catch (Error t) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
            throw t;
        }
        catch (Throwable u) {
            throw new BootstrapMethodError(u);
        }
    }

    /**
     * Invokes a bootstrap that must take a Lookup first and at least two parameters, then passes
     * the result through an identity handle for the class in args[2], which casts it to that
     * class.
     */
    private static Object constant(MethodHandle target, Object ... args) {
        try {
            if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class)args[2]).invoke(target.invokeWithArguments(args));
        }
        catch (Error u) {
            throw u;
        }
        catch (Throwable u) {
            throw new BootstrapMethodError(u);
        }
    }

    /**
     * Maps a reflective exception to the matching LinkageError. A LinkageError cause is returned
     * as is. The checks run in order and a later match replaces an earlier one, with
     * IncompatibleClassChangeError as the fallback.
     */
    private static LinkageError failure(ReflectiveOperationException failure) {
        if (failure.getCause() instanceof LinkageError) {
            return (LinkageError)failure.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
        if (failure instanceof IllegalAccessException) {
            error = new IllegalAccessError(failure.getMessage());
        }
        if (failure instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(failure.getMessage());
        }
        if (failure instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(failure.getMessage());
        }
        // The cause is kept for diagnosis: the original cause if there is one, otherwise the
        // exception itself.
        error.initCause(failure.getCause() == null ? failure : failure.getCause());
        return error;
    }

    /**
     * Same sneaky throw as rethrow, used on invocation failures so their original type reaches the
     * caller.
     */
    private static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
        throw (T) ex;
    }
}
