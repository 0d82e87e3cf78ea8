package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.scheduler.ScheduledTask;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class LoaderTask implements ProxySession {

    private static int traceIndex = Integer.reverse(1073741824);
    private final String location;

    private final Runnable task;
    private ScheduledTask scheduledTask;
    private boolean cancelled;

    LoaderTask(TaskRegistry registry, Consumer<ProxySession> task) {
        this.location = new Exception().getStackTrace()[traceIndexB].toString();
        this.task = () -> {
            try {
                registry.onStart(this);
                task.accept(this);
            } finally {
                registry.onFinish(this);
            }
        };
    }

    LoaderTask(TaskRegistry registry, Runnable task) {
        this.location = new Exception().getStackTrace()[traceIndex].toString();
        this.task = () -> {
            try {
                registry.onStart(this);
                task.run();
            } finally {
                registry.onFinish(this);
            }
        };
    }

    private static int traceIndexB = Integer.reverse(1073741824);
    private static String[] decryptedStrings = new String[(3 >>> 192 | 3 << -192) & ~0];
    private static int siteSlot = 0 >>> 247 | 0 << -247;
    private static long siteKeyHigh = Long.reverse(1152921504606846976L);
    private static long siteKeyLow = Long.reverse(3165062794648661029L);
    private static String[] encryptedStrings = new String[24 >>> 99 | 24 << -99];
    private static int siteSlotF = Integer.reverse(Integer.MIN_VALUE);
    private static int siteMask = Integer.reverse(-1);
    private static long stringKey = -6614262323509905452L;
    private static long siteSeed = Long.reverse(4317984299255508005L);
    private static long siteMaskHigh = Long.reverse(1152921504606846976L);
    private static long siteSeedHigh = Long.reverse(3165062794648661029L);
    private static int siteIndex = Integer.reverse(1073741824);
    private static int noneFlag = (16 >>> 164 | 16 << ~164 + 1) & ~0;

    static {
        initStrings();
    }

    public LoaderTask scheduleAfter(VelocityLoader loader, long delay, TimeUnit unit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(stringSite0(siteSlotF, siteSeedHigh ^ siteMaskHigh));
        }

        scheduledTask = loader.getServer()
                .getScheduler()
                .buildTask(loader, task)
                .delay(delay, unit)
                .schedule();
        return this;
    }

    public LoaderTask scheduleRepeating(VelocityLoader loader, long delay, long repeat, TimeUnit unit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(stringSite1(siteIndex, siteKeyLow ^ siteKeyHigh));
        }

        scheduledTask = loader.getServer()
                .getScheduler()
                .buildTask(loader, task)
                .delay(delay, unit)
                .repeat(repeat, unit)
                .schedule();
        return this;
    }

    public LoaderTask schedule(VelocityLoader loader) {
        if (scheduledTask != null) {
            throw new IllegalStateException(stringSite2(siteSlot & siteMask, siteSeed));
        }

        scheduledTask = loader.getServer()
                .getScheduler()
                .buildTask(loader, task)
                .schedule();
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getTask() {
        return (T) scheduledTask;
    }

    @Override
    public void cancel() {
        if (scheduledTask != null)
            scheduledTask.cancel();
        cancelled = noneFlag != 0;
    }

    // Bootstrap for the string call sites: links them to the static decoder a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LoaderTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapStrings.decodeDescriptor("",
                            (byte) 90, 66), LoaderTask.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapStrings.decodeMessage("",
                    (byte) 90, 70) + name + BootstrapMessages.decode("", (byte) 90, 68) + type.toString(),
                    e);
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String getLocation() {
        return location;
    }

    private static String a(int index, long site) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = (site ^ 8L) ^ 0xac40967c796f291fL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelStringsC.decode("", (byte) 48, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }

            Key k = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(new byte[8]));
            byte[] b = Base64.getDecoder().decode(encryptedStrings[index]);
            decryptedStrings[index] = new String(cipher.doFinal(b), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            long key = stringKey ^ 0xac40967c796f291fL;
            Cipher cipher1 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) ((key << i2 * 8) >>> 56);
            }

            Key k = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher1.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(new byte[8]));

            int index = 1;
            for (int ix = 0; ix < index; ix++) {
                switch (ix) {
                    case 0: {
                        encryptedStrings[0] = ChannelStringsB.set("", (byte) 39, 70);
                        encryptedStrings[1] = MethodDescriptorB.select("", (byte) 39, 66);
                        encryptedStrings[2] = ViaUserInfoImpl.encrypt("", (byte) 39, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = AddressUtil.encrypt("", (byte) 39, 69);
                        encryptedStrings[1] = EncodedString5.decode("", (byte) 39, 66);
                        encryptedStrings[2] = DiscordConstants.decode("", (byte) 39, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringEncoder.decode("", (byte) 39, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = SeedProvider.decode("", (byte) 39, 68);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Generated
    LoaderTask(Runnable task, String location) {
        this.task = task;
        this.location = location;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

	private static String stringSite0(int a0, long a1) {
	    CallSiteCache callSite = CallSiteCache.cells.get(0);
	    if (callSite == null) {
	        try {
	            callSite = CallSiteCache.keep(0, CallSiteCache.site(LoaderTask.bootstrapHandle(), MethodHandles.lookup(), "", LoaderTask.stringSiteType()), null);
	        }
	        catch (LinkageError linkageError) {
	            callSite = CallSiteCache.keep(0, null, linkageError);
	        }
	    }
	    try {
	        return (String)((CallSite)callSite.get()).getTarget().invokeExact(a0, a1);
	    }
	    catch (Throwable throwable) {
	        throw CallSiteCache.pass(throwable);
	    }
	}


	private static MethodHandle bootstrapHandle() {
	    CallSiteCache callSite = CallSiteCache.cells.get(1);
	    if (callSite == null) {
	        try {
	            callSite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(LoaderTask.class, "", LoaderTask.bootstrapType()), null);
	        }
	        catch (ReflectiveOperationException reflectiveOperationException) {
	            callSite = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
	        }
	        catch (LinkageError linkageError) {
	            callSite = CallSiteCache.keep(1, null, linkageError);
	        }
	    }
	    return (MethodHandle)callSite.get();
	}


	private static MethodType bootstrapType() {
	    Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
	    return MethodType.methodType(Object.class, classArray);
	}

	private static MethodType stringSiteType() {
	    Class[] classArray = new Class[]{int.class, long.class};
	    return MethodType.methodType(String.class, classArray);
	}

	private static String stringSite1(int a0, long a1) {
		CallSiteCache callSite = CallSiteCache.cells.get(2);
		if (callSite == null) {
			try {
				callSite = CallSiteCache.keep(2, CallSiteCache.site(LoaderTask.bootstrapHandle(),
						MethodHandles.lookup(), "", LoaderTask.stringSiteType()), null);
			} catch (LinkageError linkageError) {
				callSite = CallSiteCache.keep(2, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) callSite.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static String stringSite2(int a0, long a1) {
		CallSiteCache callSite = CallSiteCache.cells.get(3);
		if (callSite == null) {
			try {
				callSite = CallSiteCache.keep(3, CallSiteCache.site(LoaderTask.bootstrapHandle(),
						MethodHandles.lookup(), "", LoaderTask.stringSiteType()), null);
			} catch (LinkageError linkageError) {
				callSite = CallSiteCache.keep(3, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) callSite.get()).getTarget().invokeExact(a0, a1);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(4);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object v, LinkageError e) {
			this.value = v;
			this.error = e;
		}

		static CallSiteCache keep(int slot, Object v, LinkageError e) {
			cells.compareAndSet(slot, null, new CallSiteCache(v, e));
			return cells.get(slot);
		}

		Object get() {
			if (this.error != null)
				throw this.error;
			return this.value;
		}

		static Object site(MethodHandle bp, Object... args) {
			try {
				Object cs = bp.invokeWithArguments(args);
				if (!(cs instanceof CallSite))
					throw new ClassCastException();
				if (!((CallSite) cs).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return cs;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bp, Object... args) {
			try {
				if (bp.type().parameterCount() < 2 || bp.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class) args[2]).invoke(bp.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError)
				return (LinkageError) e.getCause();
			LinkageError c = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				c = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				c = new NoSuchFieldError(e.getMessage());
			if (e instanceof IllegalAccessException)
				c = new IllegalAccessError(e.getMessage());
			c.initCause(e.getCause() == null ? e : e.getCause());
			return c;
		}

		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
	
}
