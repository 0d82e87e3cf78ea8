/*
 * Wraps a plugin action so the BungeeCord scheduler can run it after a delay, repeatedly or
 * asynchronously, while a TaskLifecycleTracker sees it registered for the span of each run. A
 * constructor records a caller stack frame as the origin and builds the wrapping runnable. One of
 * the three schedule methods then hands that runnable to the proxy scheduler and stores the
 * returned ScheduledTask, and reset cancels it and sets the cancelled flag. Error messages for a
 * repeated scheduling attempt come from a static string table that is decrypted lazily through
 * call sites cached in a shared atomic array.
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

public class BungeeTask implements BotCheck {

    /**
     * Text of element 2 of the constructor's own stack trace, fixed at construction and returned
     * by getOrigin.
     */
    private final String origin;
    /**
     * Null until a schedule method succeeds; once set, every later schedule call throws
     * IllegalStateException, so an instance is scheduled at most once.
     */
    private ScheduledTask task;
    /**
     * Built by a constructor: registers this task with the tracker, runs the action, and
     * unregisters in a finally block.
     */
    private final Runnable runnable;
    /**
     * Set to true by reset and never cleared afterwards.
     */
    private boolean cancelled;

    @Override
    public boolean isAllowed() {
        return cancelled;
    }

    public BungeeTask scheduleRepeating(Plugin plugin, long delay, long period, TimeUnit timeUnit) {
        // The guard message comes from table slot 2, and the key passed is repeatingKey with its
        // lowest bit flipped.
        if (task != null) throw new IllegalStateException(decryptSite0(repeatingIndex, repeatingKey ^ repeatingKeyMask));
        // Runs first after delay and then every period, both measured in timeUnit; returns this
        // for chaining.
        task = plugin.getProxy().getScheduler().schedule(plugin, runnable, delay, period, timeUnit);
        return this;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    public BungeeTask scheduleDelayed(Plugin plugin, long delay, TimeUnit timeUnit) {
        // One-shot run after delay; guarded the same way, with its message taken from slot 1.
        if (task != null) throw new IllegalStateException(decryptSite1(delayedIndex, delayedKey ^ delayedKeyMask));
        task = plugin.getProxy().getScheduler().schedule(plugin, runnable, delay, timeUnit);
        return this;
    }

    /**
     * The action receives this instance as a BotCheck, so the consumer can inspect or reset the
     * task it runs in.
     */
    BungeeTask(TaskLifecycleTracker tracker, Consumer<BotCheck> consumer) {
        this.origin = new Exception().getStackTrace()[stackIndex].toString();
        this.runnable = () -> {
            try {
                // Registering before the action and unregistering in finally keeps the tracker
                // balanced even when the consumer throws.
                tracker.register(this);
                consumer.accept(this);
            } finally {
                tracker.unregister(this);
            }
        };
    }

    /**
     * Same wrapping for a plain Runnable that has no access to its own task.
     */
    BungeeTask(TaskLifecycleTracker tracker, Runnable runnable) {
        this.origin = new Exception().getStackTrace()[runnableStackIndex].toString();
        this.runnable = () -> {
            try {
                tracker.register(this);
                runnable.run();
            } finally {
                tracker.unregister(this);
            }
        };
    }

    @Override
    public <T> T resolve() {
        // Unchecked cast: hands back the ScheduledTask, or null before scheduling, as whatever
        // type the caller assigns it to; a mismatched type fails with ClassCastException at the
        // caller.
        return (T) task;
    }

    public BungeeTask runAsync(Plugin plugin) {
        // asyncIndex & -1 leaves the index at 0, so slot 0 supplies this guard's message.
        if (task != null) throw new IllegalStateException(decryptSite2(asyncIndex & asyncIndexMask, asyncKey));
        // Runs the wrapper once on the scheduler's async executor.
        task = plugin.getProxy().getScheduler().runAsync(plugin, runnable);
        return this;
    }

    @Override
    public void reset() {
        // Cancels only if scheduled; calling reset before scheduling still sets the flag, and task
        // stays null so a later schedule call still succeeds.
        if (task != null) task.cancel();
        cancelled = 1 != 0;
    }

/**
 * Table slot per guard message: repeating 2, delayed 1, async 0.
 */
private static final int repeatingIndex = 2, delayedIndex = 1, asyncIndex = 0, asyncIndexMask = -1;
/**
 * Keys are stored bit-reversed; the call site XORs mask 1 and a() XORs 1 again plus a constant, so
 * for repeating and delayed the two 1s cancel and the key used is the reversed value XOR that
 * constant.
 */
private static final long repeatingKey = Long.reverse(-3154689456610964795L), repeatingKeyMask = 1L;
private static final long delayedKey = Long.reverse(-3154689456610964795L), delayedKeyMask = 1L;
private static final long asyncKey = Long.reverse(6068682580243811013L);
private static final long tableKey = -6678538824193008597L;
/**
 * Stack-trace element read for origin in each constructor.
 */
private static final int stackIndex = 2, runnableStackIndex = 2;
private static final int cacheSize = 3, tableSize = 3;
/**
 * Per-slot plaintext, null until a() decrypts that slot for the first time.
 */
private static final String[] decryptedCache = new String[cacheSize];
/**
 * Base64 ciphertexts indexed like decryptedCache and filled once in the static initializer.
 */
private static final String[] encryptedStrings = new String[tableSize];

static {
	initStrings();
}

/**
 * Fills encryptedStrings before any instance can run; the loop bound of 1 means only case 0
 * executes.
 */
private static void initStrings() {
	try {
		long key = tableKey ^ 0x8757916d182a15a9L;
		Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
		SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
		byte[] keyBytes = new byte[8];
		// Splits the long into 8 bytes, most significant first: byte i is the top byte after
		// shifting left by 8*i, e.g. 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
		keyBytes[0] = (byte) (key >>> 56);
		for (int index = 1; index < 8; index++) {
			keyBytes[index] = (byte) ((key << (index * 8)) >>> 56);
		}
		DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
		cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
		int maxCaseIndex = 1;
		for (int i = 0; i < maxCaseIndex; i++) {
			switch (i) {
			case 0: {
				encryptedStrings[0] = StringPool.decode("", (byte) 69, 67);
				encryptedStrings[1] = StringVault.decode("", (byte) 69, 68);
				encryptedStrings[2] = StringStore.decode("", (byte) 69, 66);
				break;
			}
			case 1: {
				encryptedStrings[0] = StringBank.decode("", (byte) 69, 66);
				encryptedStrings[1] = StringShelf.decode("", (byte) 69, 69);
				encryptedStrings[2] = StringCrate.decode("", (byte) 69, 69);
				break;
			}
			case 2: {
				encryptedStrings[0] = StringArchive.decode("", (byte) 69, 69);
				break;
			}
			case 4: {
				encryptedStrings[0] = StringLedger.decode("", (byte) 69, 66);
				break;
			}
			}
		}
	} catch (Throwable throwable) {
		// rethrow lets a checked exception escape undeclared; from a static initializer the JVM
		// surfaces it as ExceptionInInitializerError and the class fails to load.
		throw rethrow(throwable);
	}
}

// decrypts and caches the string table entry at the given index; linked by name from bootstrap
private static String a(int cacheIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
	// XORs in 1 together with the constant initStrings also uses, cancelling the mask applied at
	// the repeating and delayed call sites.
	key ^= 1 ^ 0x8757916d182a15a9L;
	String cached;
	// Decryption happens only on a cache miss; later calls for the same slot return the stored
	// string.
	if ((cached = decryptedCache[cacheIndex]) == null) {
		Cipher cipher;
		SecretKeyFactory factory;
		try {
			cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException(StringPool.decodeMessage("", (byte) 16, 70));
		}
		byte[] keyBytes = new byte[8];
		keyBytes[0] = (byte) (key >>> 56);
		for (int index = 1; index < 8; index++) {
			keyBytes[index] = (byte) ((key << (index * 8)) >>> 56);
		}
		cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
		// Base64-decodes the slot's ciphertext, decrypts it with the derived key and reads the
		// bytes as UTF-8.
		cached = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[cacheIndex])), StandardCharsets.UTF_8);
		decryptedCache[cacheIndex] = cached;
	}
	return cached;
}

private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
	try {
		// Looks up a static method of this class, using a descriptor decoded by StringLedger,
		// adapts it to the requested call-site type and wraps it in a MutableCallSite; any failure
		// becomes a RuntimeException carrying the requested name and type.
		return new MutableCallSite(lookup.findStatic(BungeeTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringLedger.decodeDescriptor("", (byte) 118, 67), BungeeTask.class.getClassLoader())).asType(type));
	} catch (Exception e) {
		throw new RuntimeException(StringDepot.decode("", (byte) 118, 68) + name + StringRegistry.decode("", (byte) 118, 67) + type.toString(), e);
	}
}
/**
 * The cast to the type variable T is erased, so any Throwable, checked or not, is thrown
 * unchanged.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T) throwable; }
/**
 * Links cell 0 on first call: the bootstrap handle builds a CallSite of type (int, long) to
 * String, and a LinkageError is cached so later calls rethrow it instead of retrying; the target
 * is then invoked with the index and key.
 */
private static String decryptSite0(int cacheIndex, long keyFragment) { Linkage linkage = Linkage.cells.get(0); if (linkage == null) { try { linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linkage = Linkage.keep(0, null, error); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIndex, keyFragment); } catch (Throwable throwable) { throw Linkage.pass(throwable); } }
/**
 * Caches the handle to the bootstrap method in cell 1; reflective failures are mapped to a
 * LinkageError by Linkage.failure and cached as well.
 */
private static MethodHandle bootstrapHandle() { Linkage linkage = Linkage.cells.get(1); if (linkage == null) { try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(BungeeTask.class, "", bootstrapType()), null); } catch (ReflectiveOperationException error) { linkage = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { linkage = Linkage.keep(1, null, error); } } return (MethodHandle) linkage.get(); }
private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }); }
private static MethodType decryptType() { return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE }); }
/**
 * Same as decryptSite0, but cached in cell 2.
 */
private static String decryptSite1(int cacheIndex, long keyFragment) { Linkage linkage = Linkage.cells.get(2); if (linkage == null) { try { linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linkage = Linkage.keep(2, null, error); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIndex, keyFragment); } catch (Throwable throwable) { throw Linkage.pass(throwable); } }
/**
 * Cell 3 variant, used by runAsync.
 */
private static String decryptSite2(int cacheIndex, long keyFragment) { Linkage linkage = Linkage.cells.get(3); if (linkage == null) { try { linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linkage = Linkage.keep(3, null, error); } } try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(cacheIndex, keyFragment); } catch (Throwable throwable) { throw Linkage.pass(throwable); } }
/**
 * Each cell holds either a linked value or the LinkageError that linking raised; keep uses
 * compareAndSet, so when threads race the first stored result wins and everyone reads it. site
 * requires a CallSite whose target type equals the requested type and wraps non-Error failures in
 * BootstrapMethodError. failure prefers a LinkageError cause, otherwise mapping IllegalAccess,
 * NoSuchMethod and NoSuchField exceptions to their Error counterparts and defaulting to
 * IncompatibleClassChangeError.
 */
private static final class Linkage { static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4); final Object value; final LinkageError error; Linkage(Object value, LinkageError error) { this.value = value; this.error = error; } static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); } Object get() { if (error != null) throw error; return value; } static Object site(MethodHandle bootstrap, Object... arguments) { try { Object callSite = bootstrap.invokeWithArguments(arguments); if (!(callSite instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return callSite; } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } } static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable throwable) { throw new BootstrapMethodError(throwable); } } static LinkageError failure(ReflectiveOperationException error) { if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause(); LinkageError mapped = new IncompatibleClassChangeError(error.getMessage()); if (error instanceof IllegalAccessException) mapped = new IllegalAccessError(error.getMessage()); if (error instanceof NoSuchMethodException) mapped = new NoSuchMethodError(error.getMessage()); if (error instanceof NoSuchFieldException) mapped = new NoSuchFieldError(error.getMessage()); mapped.initCause(error.getCause() == null ? error : error.getCause()); return mapped; } static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; } }
}
