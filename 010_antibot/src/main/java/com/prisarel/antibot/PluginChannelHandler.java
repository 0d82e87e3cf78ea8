/*
 * Registers and unregisters Bukkit plugin messaging channels for the bootstrap's plugin, and takes
 * its error messages from a small table of encrypted strings. The static initializer sizes the
 * tables and fills the encoded one. Each decryptSite method links a call site once through
 * bootstrapHandle, then calls its target with a slot index and seed. That target decrypts the slot
 * with DES and caches the text. CallLinkage keeps each linked site, or its linking failure, per
 * slot, so later calls reuse or rethrow it.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class PluginChannelHandler extends AbstractPacketCheck<PluginBootstrap> {
    private static int staticFlag = Integer.reverse(0);
    /**
     * Rotating 2 right by 161 mod 32 = 1 bit gives 1; limit is -1 and keeps every bit, so flagA2 &
     * limit selects slot 1.
     */
    private static int flagA2 = (2 >>> 161 | 2 << ~161+1) & ~0;
    private static String[] decodedStrings;
    private static long keyMask = Long.reverse(4426988620932563155L);
    private static String[] encodedStrings3;
    private static int encodedSize2;
    private static long key;
    /**
     * keyMask and keyB hold the same value, as do keyA and maskLong, and maskC2 and maskB2, so
     * decryptSite2 and decryptSite3 receive equal seeds.
     */
    private static long keyB = Long.reverse(4426988620932563155L);
    private static long maskC2 = Long.reverse(3314649325744685056L);
    private static long keyA = Long.reverse(1400569671339589843L);
    private static int limit = (-1 >>> 150 | -1 << ~150+1) & ~0;
    private static int codeValue = Integer.reverse(1 << 30);
    /**
     * 6 rotated right by 1 bit is 3, the slot read by decryptSite3.
     */
    private static int errorCode = (6 >>> 225 | 6 << ~225+1) & ~0;
    /**
     * 4096 rotated right by 170 mod 32 = 10 bits is 4, the number of cached plaintext slots.
     */
    private static int cacheSize7 = (4096 >>> 170 | 4096 << ~170+1);
    private static long maskB2 = Long.reverse(3314649325744685056L);
    private static long maskLong = Long.reverse(1400569671339589843L);

    static {
        // Reversing 1 << 29 gives 1 << 2 = 4, so the encoded table has the same four slots as the
        // cache; both arrays must exist before getMessageStore writes into them.
        encodedSize2 = Integer.reverse(536870912);
        key = -3818059692432951608L;
        decodedStrings = new String[cacheSize7];
        encodedStrings3 = new String[encodedSize2];
        getMessageStore();
    }

    // Bootstrap that links a call site to the static string decryption method "a".
    private static Object linkDecrypt(MethodHandles.Lookup callerClass, String dynMethodName, MethodType dynMethodType) {
        // Resolves the static method with the type given by the descriptor and adapts it to the
        // requested type; CallLinkage.site later checks that the returned site has exactly
        // dynMethodType.
        try {
            return new MutableCallSite(callerClass.findStatic(PluginChannelHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decipher("", (byte) 86, 70), PluginChannelHandler.class.getClassLoader())).asType(dynMethodType));
        } catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type.
            throw new RuntimeException(StringDecoderF2.deobfuscate("", (byte) 86, 68) + dynMethodName + StringDecoder10.decrypt("", (byte) 86, 65) + dynMethodType.toString(), exception);
        }
    }

    @Override
    public void onEvent(Object eventObject, Object listenerObject) {
        // A null listener fails first, before any type check, with the message from slot 0.
        if (listenerObject == null) {
            throw new IllegalArgumentException(decryptSite0(staticFlag, keyMask));
        } else if (listenerObject instanceof PluginMessageListener) {
            if (eventObject instanceof String) {
                String str = (String)eventObject;
                Plugin plugin = bootstrap.getPlugin();
                Messenger messenger = plugin.getServer().getMessenger();
                // Each direction is checked on its own, so calling again for an already registered
                // channel leaves the existing registrations in place.
                if (!messenger.isOutgoingChannelRegistered(plugin, str)) {
                    messenger.registerOutgoingPluginChannel(plugin, str);
                }

                if (!messenger.isIncomingChannelRegistered(plugin, str)) {
                    messenger.registerIncomingPluginChannel(plugin, str, (PluginMessageListener)listenerObject);
                }
            } else {
                // A listener of the right type paired with a non-String channel fails with the
                // slot 2 message.
                throw new IllegalArgumentException(decryptSite2(codeValue, keyA ^ maskC2));
            }
        } else {
            // Any other listener type fails with the slot 1 message followed by the listener's
            // class name.
            throw new IllegalArgumentException(decryptSite1(flagA2 & limit, keyB) + listenerObject.getClass().getCanonicalName());
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from linkDecrypt.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is folded with two constants into the DES key, so a different seed gives a
        // different key for the same slot.
        long key = seed ^ (long)116 ^ 0x4572bc4a60ec56deL;
        // Only the first call per slot decrypts; later calls return the cached text. The index
        // must be 0 to 3, or the array access throws.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderF.decrypt("", (byte) 44, 65));
            }

            // keyBytes holds the key's eight bytes from most to least significant: shifting left
            // by 8*i drops the higher bytes and >>> 56 keeps byte i, so i = 1 keeps bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE with an IV of eight zero bytes; the slot's Base64 text
            // is decoded before decryption.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings3[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    @Override
    public void onSend(Object object) {
        // This check has no send path, so every call throws.
        throw new UnsupportedOperationException();
    }

    public PluginChannelHandler(PluginBootstrap plugin) {
        super(plugin);
    }

    @Override
    public void onReceive(Object eventObject) {
        // Unregisters both directions of the named channel; a non-String argument fails with the
        // slot 3 message.
        if (eventObject instanceof String) {
            String str = (String)eventObject;
            Plugin plugin = bootstrap.getPlugin();
            Messenger messenger = plugin.getServer().getMessenger();
            messenger.unregisterIncomingPluginChannel(plugin, str);
            messenger.unregisterOutgoingPluginChannel(plugin, str);
        } else {
            throw new IllegalArgumentException(decryptSite3(errorCode, maskLong ^ maskB2));
        }
    }

    // Fills the table of encoded strings that "a" decrypts on demand.
    private static void getMessageStore() {
        try {
            // Builds the same kind of DES decryptor as a, but keyed from the static key alone,
            // without a per-call seed.
            long key = PluginChannelHandler.key ^ 0x4572bc4a60ec56deL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With max at 1 the loop runs once, for i = 0, and that pass fills all four encoded
            // slots.
            int max = 1;

            for(int i = 0; i < max; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings3[0] = ArrayDecoder.deobfuscate("", (byte) 100, 68);
                        encodedStrings3[1] = StringDecoderA2.deobfuscate("", (byte) 100, 68);
                        encodedStrings3[2] = StringDecoderG.unscramble("", (byte) 100, 67);
                        encodedStrings3[3] = StringDecoderA.decode("", (byte) 100, 66);
                        break;
                    case 1:
                        encodedStrings3[0] = StringDecoder112.unscramble("", (byte) 100, 67);
                        encodedStrings3[1] = StringDecoderB.decode("", (byte) 100, 66);
                        encodedStrings3[2] = StringDecoder112.deobfuscate("", (byte) 100, 68);
                        encodedStrings3[3] = StringDecoderA.unscramble("", (byte) 100, 67);
                        break;
                    case 2:
                        encodedStrings3[0] = StringDecoder08.decode("", (byte) 100, 66);
                        break;
                    case 4:
                        encodedStrings3[0] = DescriptorStrings.unmask("", (byte) 100, 69);
                }
            }

        } catch (Throwable thr) {
            // Any failure, checked or not, leaves the static initializer unwrapped.
            throw rethrow(thr);
        }
    }

    /**
     * Lets a checked Throwable escape without being declared: T is inferred as an unchecked type
     * at the call site. The RuntimeException return type lets callers write throw rethrow(...) so
     * control visibly ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String decryptSite0(int index, long seed) {
        // Slot 0 of CallLinkage.cells caches this site. The first call links it through the
        // bootstrap handle with type (int, long)String. A LinkageError is stored too, so later
        // calls rethrow it instead of linking again.
        CallLinkage link = CallLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                link = CallLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact requires exactly the (int, long)String signature, which site has already
            // confirmed for the target.
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Throwables from the target pass through unchanged, checked ones included.
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by all four decryptSite methods. Reflective
        // lookup failures are turned into matching LinkageErrors by failure and stored.
        CallLinkage link = CallLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PluginChannelHandler.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException err) {
                link = CallLinkage.keep(1, null, CallLinkage.failure(err));
            } catch (LinkageError err) {
                link = CallLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        // The shape (Lookup, String, MethodType)Object matches linkDecrypt's parameters and return
        // type.
        Class<?> [] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class<?> [] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String decryptSite1(int index, long seed) {
        // Same linking and caching as decryptSite0, but in slot 2.
        CallLinkage link = CallLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                link = CallLinkage.keep(2, null, err);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String decryptSite2(int index, long seed) {
        // Same linking and caching as decryptSite0, but in slot 3.
        CallLinkage link = CallLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                link = CallLinkage.keep(3, null, err);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String decryptSite3(int index, long seed) {
        // Same linking and caching as decryptSite0, but in slot 4.
        CallLinkage link = CallLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                link = CallLinkage.keep(4, null, err);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Write-once cell per slot holding either a linked value or the LinkageError raised while
     * linking it.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int id, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win; a thread that loses the race returns
            // the winner's cell, so all callers share one linkage per slot.
            cells.compareAndSet(id, null, new CallLinkage(value, error));
            return cells.get(id);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link keeps failing the same
            // way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object ...args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals args[2], the
                // requested MethodType. Errors propagate as they are, and any other throwable
                // becomes a BootstrapMethodError.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error cause) {
                throw cause;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first. Its result
                // is then passed through an identity handle for the class in args[2], which casts
                // it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error cause) {
                throw cause;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(java.lang.ReflectiveOperationException cause) {
            // A LinkageError already wrapped as the cause is returned as is. Otherwise the
            // reflective exception's type picks the matching error, with
            // IncompatibleClassChangeError as the default.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the wrapped cause when there is one, else the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used so linking failures and target
         * exceptions escape undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T)cause;
        }
    }

}
