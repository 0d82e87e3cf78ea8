/*
 * On each player join, inserts a LoginPacketFilter into that player's Netty pipeline when the
 * session is verified, naming both the new handler and the handler it goes before with strings
 * fetched at runtime. Those strings come from three accessor methods. Each accessor links a
 * MutableCallSite once through bootstrap, which points it at the caching decryptor a.
 * CallSiteLinkage keeps the linked site, or the linkage error, in a shared four-slot array. The
 * static initializer must fill encryptedStrings before a runs, because a reads the Base64 text
 * from that array and caches the plain text in strings at the same index.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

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
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

class BotJoinListener implements Module {

    private static long keyLow = Long.reverse(-9145913397444919035L);
    /**
     * handlerOffset & handlerMask is 0 & -1, which is 0, so the base handler name is looked up at
     * index 0.
     */
    private static int handlerOffset = Integer.reverse(0);
    private static long keyHigh = Long.reverse(-4534227379017531131L);
    private static int handlerMask = Integer.reverse(-1);
    /**
     * Rotates 512 right by 9: 512 >>> 9 is 1, and 512 << 23 overflows to 0, so the filter handler
     * name uses index 1.
     */
    private static int bitShift = 512 >>> 41 | 512 << -41;
    private static long keyFlag = Long.reverse(4611686018427387904L);
    private static long idLow = Long.reverse(-9145913397444919035L);
    /**
     * 0x2000000 >>> 24 is 2, and the left shift by 8 of the same value overflows to 0, so the
     * failure message uses index 2.
     */
    private static int idHigh = (0x2000000 >>> 56 | 0x2000000 << ~56 + 1) & ~0;
    private static long idFlag = Long.reverse(4611686018427387904L);
    /**
     * Integer.reverse(0xC0000000) moves the two top bits to the bottom, giving 3, so both arrays
     * hold indices 0 to 2, one for each string the accessors request.
     */
    private static int cacheSize = Integer.reverse(-1073741824);
    private static int cacheCount = Integer.reverse(-1073741824);

    /**
     * context is handed to each new LoginPacketFilter; plugin supplies the uninjected flag, the
     * player's channel and the session manager.
     */
    final VerificationListener context;
    private static long cipherSeed;
    final PipelineInjector2 plugin;

    private static String[] strings;
    private static String[] encryptedStrings;

    static {
        // Both arrays are sized before initEncryptedStrings runs, since it writes
        // encryptedStrings[0..2] and a later fills strings lazily.
        strings = new String[cacheSize];
        encryptedStrings = new String[cacheCount];
        initEncryptedStrings();
    }

    BotJoinListener(PipelineInjector2 plugin, VerificationListener context) {
        this.context = context;
        this.plugin = plugin;
    }

    /**
     * Derives an 8-byte key from cipherSeed XOR a constant, initializes a cipher in mode 2
     * (Cipher.DECRYPT_MODE) with an 8-byte zero IV, then fills the three encryptedStrings slots.
     * Any failure, checked or not, leaves the class initializer through rethrow unchanged.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = -6880669570591569791L;
            long seedHalf = cipherSeed ^ 0x91DA7436364DDE1FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key bytes are the big-endian bytes of seedHalf: byte 0 is the top 8 bits, and
            // byte i shifts left by 8*i before taking the top 8 bits, so byte 7 is the lowest 8
            // bits.
            keyBytes[0] = (byte) (seedHalf >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (seedHalf << i * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int elementCount = 1;
            for (int index = 0; index < elementCount; index++)
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoder14.decode("", (byte) 12, 69);
                        encryptedStrings[1] = LookupMessages.decode("", (byte) 12, 68);
                        encryptedStrings[2] = DescriptorDecoder2.decode("", (byte) 12, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder2.decode("", (byte) 12, 66);
                        encryptedStrings[1] = DetailMessageDecoder.decode("", (byte) 12, 70);
                        encryptedStrings[2] = HintStringDecoder.decode("", (byte) 12, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = CaptchaLogStringDecoder.decode("", (byte) 12, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE.decode("", (byte) 12, 66);
                        break;
                }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Bootstrap for the string call sites; links them to the decrypt method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType methodType) {
        // The found handle is adapted with asType to the call site's type so that invokeExact in
        // the accessors matches it. Any lookup failure becomes a RuntimeException whose message
        // includes s and methodType.
        try {
            return new MutableCallSite(lookup.findStatic(BotJoinListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.decodeDescriptor("", (byte) 84, 68), BotJoinListener.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ActionStrings.decode("", (byte) 84, 65) + s + ErrorMessages.decode("", (byte) 84, 67) + methodType.toString(), e);
        }
    }

    /**
     * LOWEST priority makes this among the first listeners to see the join, ahead of those at
     * higher priorities.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // When plugin reports it is uninjected, nothing is added to the pipeline.
        if (!plugin.uninjected) {
            Player player = event.getPlayer();
            Channel channel = plugin.channelOf(player);
            BotSession session = plugin.plugin.sessionManager().sessionOf(player);
            // Only verified sessions get the filter; for other sessions the pipeline is left as it
            // is.
            if (session.isVerified())
                try {
                    // Netty's addBefore throws NoSuchElementException when no handler with the
                    // base name is in the pipeline. That case sends the player the failure message
                    // instead of propagating out of the event.
                    channel.pipeline().addBefore(baseHandlerName(handlerOffset & handlerMask, keyHigh), filterHandlerName(bitShift, keyLow ^ keyFlag), new LoginPacketFilter(context, session));
                } catch (NoSuchElementException e) {
                    session.sendMessage(injectFailedMessage(idHigh, idLow ^ idFlag));
                }
        }
    }

    // Decrypts and caches a string; looked up by its name "a" from the bootstrap method.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with 2 and the same constant used in initEncryptedStrings, then
        // builds the key bytes the same way.
        long seedHalf = key ^ 2L ^ 0x91DA7436364DDE1FL;
        // Each index is decrypted once, and later calls return the cached String, so strings and
        // encryptedStrings must keep matching index positions.
        if (strings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(HintStringDecoder.decodeMessage("", (byte) 9, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedHalf >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (seedHalf << i * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the resulting bytes as UTF-8.
            strings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return strings[index];
    }

    /**
     * Because of generic erasure the cast is unchecked, so x is thrown as-is, checked or not,
     * without wrapping. The RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Slot 0 holds this accessor's linked call site. The first call builds it through
     * bootstrapHandle and site. A LinkageError is stored instead, so later calls rethrow the same
     * error rather than retrying.
     */
    private static String baseHandlerName(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(0, null, e);
        }
        try {
            // invokeExact needs exactly the (int, long)String type, which bootstrap produces with
            // asType and site checks against decryptType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method shared by all three accessors. Reflective
     * failures are turned into LinkageErrors by failure, so they can be stored and rethrown like
     * the others.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BotJoinListener.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(1, null, e);
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType decryptType() {
        Class<?>[] p = {int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    /**
     * Uses the same scheme as baseHandlerName, with slot 2.
     */
    private static String filterHandlerName(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(2, null, e);
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses the same scheme with slot 3; its text is sent to the player when the pipeline insert
     * fails.
     */
    private static String injectFailedMessage(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) try {
            linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
        } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(3, null, e);
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; cells has four slots, 0 to
     * 3, one for each cached linkage.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored in a slot, so when threads race, the
            // losing result is dropped and every caller returns the same winning entry.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link is never retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type. The result is accepted only if it
         * is a CallSite whose target type equals the requested type in args[2]. Errors pass
         * through, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or else
            // IncompatibleClassChangeError, with the original cause attached.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Performs the same unchecked rethrow as rethrow; the accessors use it to pass
         * invokeExact's Throwable on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
