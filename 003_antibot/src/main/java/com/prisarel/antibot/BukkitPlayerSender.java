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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public class BukkitPlayerSender extends AbstractPlayerSender {

    private final PlayerTaskScheduler scheduler;

    BukkitPlayerSender(BukkitAntiBot plugin, 
                       Player player, 
                       Server server) {
        super(plugin, player, server);
        this.scheduler = new PlayerTaskScheduler(plugin.getLoader(), player);
    }

    @Override
    @Generated
    public TaskScheduler getScheduler() {
        return getPlayerTaskScheduler();
    }

    @Generated
    public PlayerTaskScheduler getPlayerTaskScheduler() {
        return scheduler;
    }

    @Override
    public void logMessage(Object message) {
        if (message instanceof String) {
            player.sendMessage(ChatComponents.deserialize((String) message, useUrls != 0));
        } else if (message instanceof Component) {
            player.sendMessage((Component) message);
        } else if (message instanceof BaseComponent) {
            player.spigot().sendMessage((BaseComponent) message);
        } else {
            throw new IllegalArgumentException(decodeFirst(firstIndex, firstKeyA ^ firstKeyB) + message + decodeSecond(secondIndex, secondKeyA ^ secondKeyB) + message.getClass().getCanonicalName());
        }
    }

    private static int useUrls = 32 >>> 37 | 32 << ~37 + 1;

    private static long firstKeyA = Long.reverse(-7539337578616828369L); private static long firstKeyB = Long.reverse(-3458764513820540928L);
    private static int firstIndex = Integer.reverse(0);

    private static final String[] decryptedStrings;
    private static final String[] encryptedStrings;

    private static long secondKeyA = Long.reverse(-7539337578616828369L); private static long secondKeyB = Long.reverse(-3458764513820540928L);
    // Looked up by name from bootstrapCallSite, so the name has to stay "a".
    private static String a(int key, long maskedBaseKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException
{
long baseKey = maskedBaseKey ^ 11 ^ 0x8e7f18224948304fL;
if (decryptedStrings[key] == null) {
Cipher cipher;
SecretKeyFactory factory;
try {
cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
} catch(Exception e) {
throw new RuntimeException(StringDecoderC.decode( "", (byte) 46, 69));
}
byte[] key2 = new byte[8];
key2[0] = (byte) (baseKey >>> 56);
for (int i = 1; i < 8; i++) {
key2[i] = (byte) ((baseKey << i * 8) >>> 56);
}
cipher.init(2, factory.generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
decryptedStrings[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[key])), StandardCharsets.UTF_8);
}
return decryptedStrings[key];
}
private static long cipherKey;
private static int cacheSize = (4096 >>> 11 | 4096 << -11) & ~0;
// Fills the encrypted string table; entries are decrypted lazily by a(int, long).
static {
decryptedStrings = new String[cacheSize];
encryptedStrings = new String[134217728 >>> 122 | 134217728 << -122];
try
{
    cipherKey = -832511604235470103L;
    long key = cipherKey ^ 0x8e7f18224948304fL;
    Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    byte[] key2 = new byte[8];
    key2[0] = (byte) (key >>> 56);
    for (int i = 1; i < 8; i++)
    {
        key2[i] = (byte) ((key << i * 8) >>> 56);
    }
    cipher.init(2, factory.generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
    for(int i = 0, count = 1; i < count; i++)
        switch(i) {
        case 0:
        {
            encryptedStrings[0] = ConnectionLimiter.decode( "", (byte) 'T', 0B1000010);
            encryptedStrings[1] = MethodTypeDecoder.decode( "", (byte) 'T', 65 ^ 0b0);
            break;
        }
        case 1:
        {
            encryptedStrings[0] = ChannelStringsD.decode( "", (byte) 'T', 0B1000101);
            encryptedStrings[1] = AddressFilter.decode( "", (byte) 'T', 0B1000100);
            break;
        }
        case 2:
        {
            encryptedStrings[0] = MethodTypeDecoder.decodeAlt( "", (byte) 'T', 0B1000101);
            break;
        }
        case 4:
        {
            encryptedStrings[0] = EncodedStringDecoder.decode( "", (byte) 'T', 0B1000011);
            break;
        }
        default:
            break;
    }

} catch(Throwable $ex) { throw rethrow($ex); }
}

@Override
public String toString() {
return super.toString();
}

private static int secondIndex = (33554432 >>> 185 | 33554432 << -185) & ~0;
private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
try {
        MethodHandle handle =
        lookup.findStatic(BukkitPlayerSender.class, new String(new byte[] {0x61}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 72, 65),
                        BukkitPlayerSender.class.getClassLoader()))
        .asType(invokedType);
        return new MutableCallSite(handle);
} catch (Exception ex) {
        throw new RuntimeException(
        ErrorMessages.decode("", (byte) 72, 70) + invokedName + ChannelStringsD.decode("", (byte) 72, 69) + invokedType.toString(), ex);
}
}
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }
private static String decodeFirst(int key, long maskedBaseKey) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
                try {
                        Object localSite =
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());

                        cache = CallSiteCache.keep(0, localSite, null);
                } catch (LinkageError error) {
                        cache = CallSiteCache.keep(0, null, error);
                }
        }

        try {
                return (String) ((CallSite) cache.get())
                .getTarget().invokeExact((int) key, (long) maskedBaseKey);
        } catch (Throwable t) {
                throw CallSiteCache.pass(t);
        }
}

private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
                try {
                        MethodHandle resolvedHandle = MethodHandles.lookup()
                        .findStatic(BukkitPlayerSender.class, "", lookupType());

                        cache = CallSiteCache.keep(1, resolvedHandle, null);
                } catch (ReflectiveOperationException error) {
                        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
                } catch (LinkageError error) {
                        cache = CallSiteCache.keep(1, null, error);
                }
        }

        return (MethodHandle) cache.get();
}

private static MethodType lookupType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(Object.class, parameters);
}

private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};

        return MethodType.methodType(String.class, parameters);
}

private static String decodeSecond(int key, long maskedBaseKey) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
                try {
                        Object localSite =
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                        cache = CallSiteCache.keep(2, localSite, null);
                } catch (LinkageError error) {
                        cache = CallSiteCache.keep(2, null, error);
                }
        }

        try {
                return (String) ((CallSite) cache.get())
                .getTarget().invokeExact((int) key, (long) maskedBaseKey);
        } catch (Throwable t) {
                throw CallSiteCache.pass(t);
        }
}

private final static class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells =
        new AtomicReferenceArray<CallSiteCache>(3);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
                cells.compareAndSet(slot, null, new CallSiteCache(value, error));

                return cells.get(slot);
        }

        Object get() {
                if (error != null) {
                        throw error;
                }

                return value;
        }

        static Object site(MethodHandle bootstrap, Object lookup, String name, Object type) {
                try {
                        Object site = bootstrap.invokeWithArguments(lookup, name, type);

                        if (!(site instanceof CallSite)) {
                                throw new ClassCastException();
                        }

                        if (!((CallSite) site).getTarget().type().equals(type)) {
                                throw new WrongMethodTypeException();
                        }

                        return site;
                } catch (Error error) {
                        throw error;
                } catch (Throwable ex) {
                        throw new BootstrapMethodError(ex);
                }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
                try {
                        if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                                throw new BootstrapMethodError();
                        }

                        Object value = bootstrap.invokeWithArguments(arguments);

                        return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
                } catch (Error error) {
                        throw error;
                } catch (Throwable ex) {
                        throw new BootstrapMethodError(ex);
                }
        }

        static LinkageError failure(ReflectiveOperationException error) {
                if (error.getCause() instanceof LinkageError) {
                        return (LinkageError) error.getCause();
                }

                LinkageError out = new IncompatibleClassChangeError(error.getMessage());

                if (error instanceof IllegalAccessException) {
                        out = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                        out = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                        out = new NoSuchFieldError(error.getMessage());
                }

                out.initCause(error.getCause() == null ? error : error.getCause());

                return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
                throw (T) error;
        }

}
}
