/*
 * Adapts the anti-bot plugin to a BungeeCord proxy. It supplies the listening port, a chat codec,
 * listener setup, a compatibility check and each player's Netty channel, which it reads from a
 * ChannelWrapper field of UserConnection through reflection. Its text comes from a DES-encrypted
 * string table: the static initializer sizes and fills encodedStrings, and the private decrypt
 * helpers reach method a through MutableCallSites that are linked lazily and cached in
 * CallSiteLinkage.cells. Every decrypt helper therefore depends on static initialization having
 * finished, and openChannel depends on channelWrapperField being non-null, which isCompatible
 * checks.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BungeeLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.StringTableB;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.AntiBotHandler3;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.BungeeBootstrap;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.AntiBotListener2;
import com.prisarel.antibot.StringDecoderEta;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.ResultCallback;
import com.prisarel.antibot.Logger3;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ChatComponentEncoder;
import com.prisarel.antibot.ActionTextDecoder;
import com.prisarel.antibot.BungeeAntiBotHook;
import com.prisarel.antibot.BufferMessageCodec;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;

public class AntibotBungee extends BungeeBootstrap implements BotConnection {
    private static int maskBits = 0;
    private static long linkSeedA = 0;
    private static long linkSeedB = 0;
    private static long promptSeed = 0;
    private static long errorSeedA = 0;
    private static long errorSeedB = 0;
    private static long cipherKeyBits = 0;
    private static int portMask = 0;
    private static int errorCodeValue = 0;
    private static int defaultPort = 0;
    private static long sitePayloadKey = 0;
    private static long sleepDelayMs = 0;
    private static int pluginIdKey = 0;
    private static int pluginNameKey = 0;
    private static int loaderEnabledFlag = 0;
    private static int fallbackFlag = 0;
    private static int handlerIndex = 0;
    private static int fieldKeyId = 0;
    /**
     * Holds the ChannelWrapper field of UserConnection, or null when the static initializer could
     * not resolve it; isCompatible tests for null and openChannel relies on it being set.
     */
    private static final Field channelWrapperField;
    private static int stringTableSize = 0;
    private static int decryptedTableSize = 0;
    /**
     * Lazily filled cache of plaintext, one slot per index of encodedStrings; a slot stays null
     * until a first decrypts it.
     */
    private static String[] decryptedStrings = null;
    /**
     * Base64 ciphertexts filled by initStringTables; a decodes and decrypts them by index.
     */
    private static String[] encodedStrings = null;

    // Resolved reflectively by its name "a" in bootstrapCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is derived from the caller's seed XORed with two constants, so each call
        // site passes its own seed and still lands on the key that matches the table.
        long keyBits = seed ^ 0x30L ^ 0x36ca34d9da44d4eaL;
        // Each index is decrypted once and then answered from the cache, so later calls skip the
        // cipher setup entirely.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is turned into an unchecked
                // exception, which leaves the slot null so the next call tries again.
                throw new RuntimeException(StringDecryptorD.decode("", (byte) 33, 66));
            }
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian into eight bytes: shifting left by i*8 and then
            // right by 56 leaves byte i, so i=1 takes bits 55..48.
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV of zeros.
            cipher.init(2, sk, iv);
            // The index must be below the table length of 4, or the array access throws before any
            // decryption happens.
            byte[] cipherBytes = Base64.getDecoder().decode(encodedStrings[index]);
            byte[] plain = cipher.doFinal(cipherBytes);
            decryptedStrings[index] = new String(plain, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public AntibotBungee(BungeeLoader loader) {
        // The decrypt call runs while the super constructor's arguments are evaluated, so the
        // class's static state is already in place when it happens.
        super(loader, AntibotBungee.decryptSiteName(pluginNameKey, linkSeedB ^ sitePayloadKey));
        this.setPlugin(new AntiBotPlugin(this));
    }

    @Override
    public int getPort2() {
        // Returns the port of the first configured listener, or defaultPort when there is no
        // listener list, the list is empty, or the first address is not an InetSocketAddress.
        Collection<ListenerInfo> listeners = this.getProxy().getConfig().getListeners();
        if (listeners != null) {
            // Only the first configured listener is considered.
            Iterator<ListenerInfo> iterator = listeners.iterator();
            if (iterator.hasNext()) {
                SocketAddress socketAddress = iterator.next().getSocketAddress();
                if (socketAddress instanceof InetSocketAddress) {
                    return ((InetSocketAddress) socketAddress).getPort();
                }
            }
        }
        return defaultPort;
    }

    @Override
    public BufferMessageCodec getConfig2() {
        // Creates a new codec on each call; nothing is cached.
        return new ChatComponentEncoder();
    }

    @Override
    public void reset() {
        AntiBotPlugin antiBotPlugin = (AntiBotPlugin) this.getPlugin();
        // handlerIndex is 0, so the listener is registered with an empty callback array; the
        // player tracker starts only after the listener is in place.
        this.registerListener(new AntiBotListener2(antiBotPlugin), new ResultCallback[handlerIndex]);
        antiBotPlugin.getPlayerTracker().start();
    }

    @Override
    public boolean isAuthenticated() {
        // Delegates the check to BungeeAntiBotHook with this bootstrap's loader.
        return BungeeAntiBotHook.isSupported(this.getLoader());
    }

    @Override
    public Channel openChannel(PlayerConnection connection) {
        // The reflective read below only works if the player object really is a UserConnection;
        // Field.get throws the unchecked IllegalArgumentException otherwise, which this catch does
        // not handle.
        ProxiedPlayer player = (ProxiedPlayer) connection.getPlayer();
        try {
            // Fails with a NullPointerException if channelWrapperField was not resolved, so the
            // field should be confirmed through isCompatible first.
            ChannelWrapper wrapper = (ChannelWrapper) channelWrapperField.get(player);
            return wrapper.getHandle();
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown with the message decrypted at errorCodeValue,
            // keeping the original exception as the cause.
            throw new RuntimeException(AntibotBungee.decryptMessage(errorCodeValue, errorSeedA ^ errorSeedB), e);
        }
    }

    @Override
    @Nullable
    public AntiBotHandler3 getSession() {
        // A new hook is built and installed on every call, so repeated calls install repeated
        // hooks.
        BungeeAntiBotHook hook = new BungeeAntiBotHook((AntiBotPlugin) this.getPlugin());
        hook.install();
        return hook;
    }

    @Override
    public boolean isCompatible() {
        try {
            // A missing channel field is the incompatible case; otherwise the result is
            // fallbackFlag, which the static initializer sets to 1, so the check passes.
            if (channelWrapperField == null) {
                // The channel field could not be resolved: report it and wait before failing.
                Logger3.log(AntibotBungee.decryptPrefix(pluginIdKey, linkSeedA) + this.getProxy().getName()
                        + AntibotBungee.decryptSuffix(maskBits & portMask, promptSeed));
                // InterruptedException from the sleep, like anything else thrown here, reaches the
                // caller unchecked through rethrow.
                Thread.sleep(sleepDelayMs);
                // loaderEnabledFlag is 0 after static initialization, so this path returns false.
                return loaderEnabledFlag != 0;
            }
            return fallbackFlag != 0;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static void initStringTables() {
        try {
            cipherKeyBits = -5405530850655453725L;
            // The same XOR constant as in a turns the stored bits into key material.
            long keyBits = cipherKeyBits ^ 0x36ca34d9da44d4eaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (keyBits << j * 8 >>> 56);
            }
            SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, sk, iv);
            // Controls how many switch cases run; with a value of 1 only case 0 runs and fills
            // slots 0 through 3 of the four-slot table.
            int tableCount = 1;
            for (int table = 0; table < tableCount; ++table) {
                switch (table) {
                    case 0: {
                        encodedStrings[0] = StringTableB.unscramble("", (byte) 88, 69);
                        encodedStrings[1] = MessageDecoder2.decode("", (byte) 88, 66);
                        encodedStrings[2] = StringDecoderEta.decode("", (byte) 88, 66);
                        encodedStrings[3] = StringDecoderD.decode("", (byte) 88, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CipherStringsD.decrypt("", (byte) 88, 67);
                        encodedStrings[1] = StringTableB.deobfuscate("", (byte) 88, 70);
                        encodedStrings[2] = StringDecoder15.decrypt("", (byte) 88, 67);
                        encodedStrings[3] = StringDecryptorD.decode("", (byte) 88, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ErrorMessages.deobfuscate("", (byte) 88, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ChunkStringDecoder.decode("", (byte) 88, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable undeclared) {
            // Any failure here propagates out of the static initializer, so the class fails to
            // initialize and cannot be used.
            throw rethrow(undeclared);
        }
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is erased
     * at run time. The RuntimeException return type lets callers write "throw rethrow(e)" so the
     * compiler sees the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptMessage(int index, long seed) {
        try {
            // Links or reuses call site 0 and calls its target with the index and seed; the target
            // has type (int, long) String, so invokeExact matches exactly.
            return (String) ((CallSite) AntibotBungee.stringDecodeSite().get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static AtomicReferenceArray<CallSiteLinkage> stringDecodeSites() {
        return CallSiteLinkage.cells;
    }

    private static CallSiteLinkage stringDecodeSite() {
        AtomicReferenceArray<CallSiteLinkage> cells = AntibotBungee.stringDecodeSites();
        // Slot 0 holds this helper's linked call site; a null slot means it has not been linked
        // yet.
        CallSiteLinkage linkage = cells.get(0);
        if (linkage == null) {
            try {
                // Links through the bootstrap handle from slot 1; the result, or the LinkageError
                // on failure, is stored so later calls reuse it or rethrow the same error.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(AntibotBungee.resolveBootstrap(), MethodHandles.lookup(), "", AntibotBungee.stringDecodeType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        return linkage;
    }

    private static MethodHandle resolveBootstrap() {
        AtomicReferenceArray<CallSiteLinkage> cells = AntibotBungee.stringDecodeSites();
        // Slot 1 caches the bootstrap method handle that all four string call sites share.
        CallSiteLinkage linkage = cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntibotBungee.class, "", AntibotBungee.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError subtype
                // before being cached.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Rethrows the cached LinkageError if the lookup failed, so every later call fails the
        // same way.
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // The shape (Lookup, String, MethodType) Object matches bootstrapCallSite's parameters.
        MethodType methodType = MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
        return methodType;
    }

    private static MethodType stringDecodeType() {
        // Every decrypt call site has the shape (int, long) String, the same as method a.
        MethodType methodType = MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
        return methodType;
    }

    private static String decryptPrefix(int index, long seed) {
        try {
            return (String) ((CallSite) AntibotBungee.stringDecodePrefix().get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSuffix(int index, long seed) {
        try {
            return (String) ((CallSite) AntibotBungee.stringDecodeSuffix().get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static CallSiteLinkage stringDecodePrefix() {
        AtomicReferenceArray<CallSiteLinkage> cells = AntibotBungee.stringDecodeSites();
        // Slot 2 is linked the same way as slot 0, but it is a separate MutableCallSite that
        // serves decryptPrefix.
        CallSiteLinkage linkage = cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(AntibotBungee.resolveBootstrap(), MethodHandles.lookup(), "", AntibotBungee.stringDecodeType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        return linkage;
    }

    private static CallSiteLinkage stringDecodeSuffix() {
        AtomicReferenceArray<CallSiteLinkage> cells = AntibotBungee.stringDecodeSites();
        // Slot 3 is a separate call site that serves decryptSuffix.
        CallSiteLinkage linkage = cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(AntibotBungee.resolveBootstrap(), MethodHandles.lookup(), "", AntibotBungee.stringDecodeType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        return linkage;
    }

    private static String decryptSiteName(int index, long seed) {
        try {
            return (String) ((CallSite) AntibotBungee.stringDecodeSiteName().get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static CallSiteLinkage stringDecodeSiteName() {
        AtomicReferenceArray<CallSiteLinkage> cells = AntibotBungee.stringDecodeSites();
        // Slot 4 serves decryptSiteName, which the constructor uses.
        CallSiteLinkage linkage = cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(AntibotBungee.resolveBootstrap(), MethodHandles.lookup(), "", AntibotBungee.stringDecodeType()), null);
            }
            catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        return linkage;
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodType methodType = MethodType.fromMethodDescriptorString(StringDecoderD.decode("", (byte) 90, 66), AntibotBungee.class.getClassLoader());
            // Resolves a through the given lookup and adapts it to the requested type, so the call
            // site's target type always equals type and passes the check in CallSiteLinkage.site.
            MethodHandle m = lookup.findStatic(AntibotBungee.class, new String(new byte[]{97}, StandardCharsets.UTF_8), methodType).asType(type);
            return new MutableCallSite(m);
        }
        catch (Exception e) {
            // The failure message includes the requested name and type, so it shows which link
            // failed.
            throw new RuntimeException(StringDecoder14.unmask("", (byte) 90, 65) + name + ActionTextDecoder.decrypt("", (byte) 90, 67) + type.toString(), e);
        }
    }

    static {
        // Each expression below either bit-reverses a constant or rotates it. x >>> n | x << -n is
        // a right rotation by n mod 32, so fallbackFlag rotates 64 (bit 6) right by 198 mod 32 = 6
        // and becomes 1.
        linkSeedA = Long.reverse(-3766097791398584531L);
        maskBits = Integer.reverse(1073741824);
        promptSeed = Long.reverse(-3766097791398584531L);
        errorSeedA = Long.reverse(-4054328167550296275L);
        errorSeedB = Long.reverse(864691128455135232L);
        portMask = (-1 >>> 136 | -1 << ~136 + 1) & ~0;
        errorCodeValue = Integer.reverse(-1073741824);
        defaultPort = Integer.reverse(-1144651776);
        sitePayloadKey = Long.reverse(864691128455135232L);
        sleepDelayMs = Long.reverse(1281274093986906112L);
        pluginIdKey = (32768 >>> 207 | 32768 << -207) & ~0;
        pluginNameKey = (0 >>> 238 | 0 << ~238 + 1) & ~0;
        linkSeedB = Long.reverse(-4054328167550296275L);
        loaderEnabledFlag = 0 >>> 160 | 0 << ~160 + 1;
        fallbackFlag = (64 >>> 198 | 64 << -198) & ~0;
        handlerIndex = 0 >>> 239 | 0 << -239;
        fieldKeyId = Integer.reverse(0);
        decryptedTableSize = Integer.reverse(536870912);
        // Rotating 1 right by 254 mod 32 = 30 gives 4; decryptedTableSize is Integer.reverse of
        // 1<<29, which is also 4, so both tables have four slots.
        stringTableSize = 1 >>> 254 | 1 << -254;
        // Both arrays must exist before initStringTables writes into encodedStrings, and that must
        // happen before any call to a.
        decryptedStrings = new String[decryptedTableSize];
        encodedStrings = new String[stringTableSize];
        AntibotBungee.initStringTables();
        // Resolved last and stored as null-or-Field; the constructor and isCompatible read it
        // later.
        channelWrapperField = ReflectionHelper.findFieldByIndexAndType(UserConnection.class, ChannelWrapper.class, fieldKeyId);
    }

    private static final class CallSiteLinkage {
        /**
         * Five slots: 0, 2, 3 and 4 hold linked call sites for the decrypt helpers, and slot 1
         * holds the bootstrap handle.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        /**
         * Exactly one of value and error is meaningful: a successful link stores the value and
         * leaves error null.
         */
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer's result stick; a thread that
            // loses the race gets the winner's stored linkage back, so all threads share one call
            // site per slot.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (this.error != null) {
                // A cached link failure is thrown again on every use rather than retrying the
                // link.
                throw this.error;
            }
            return this.value;
        }

        private static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The arguments are the lookup, the name and the requested MethodType, in that
                // order, so arguments[2] is the expected target type.
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the one requested, because
                // invokeExact on it would fail later.
                if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                // Errors pass through unchanged; any other Throwable is wrapped in
                // BootstrapMethodError, matching how the JVM reports failed bootstrap calls.
                throw error;
            }
            catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Requires a bootstrap that takes at least two parameters and a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the bootstrap and passes its result through an identity handle of the class
                // in arguments[2], so an incompatible result fails the invoke.
                return (MethodHandles.identity((Class<?>)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        private static LinkageError failure(ReflectiveOperationException error) {
            // Prefers a LinkageError that is already the cause. Otherwise it picks the closest
            // subtype, IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and falls back
            // to IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // Chains the root cause where there is one, so the stack trace still shows the
            // original reflective failure.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Same unchecked throw as rethrow, used by the decrypt helpers to pass on anything
            // invokeExact throws without wrapping it.
            throw (T) error;
        }
    }
}
