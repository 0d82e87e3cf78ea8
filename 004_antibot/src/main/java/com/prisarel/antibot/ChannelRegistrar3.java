/*
 * Registers and unregisters Bukkit plugin-messaging channels for the running plugin, and rejects
 * bad arguments with messages that are held encrypted and decrypted on first use. The static
 * initializer sizes the string tables and fills the encrypted table before any handler method can
 * run. Each error path calls a siteStringN helper, which links a call site once through
 * CallSiteCache and a bootstrap method. That call site targets the decrypting method, which caches
 * each plain string by index. CallSiteCache keeps each linked site, or the error from linking it,
 * in one shared atomic array so every later call reuses the first outcome.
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

/**
 * Handler whose onEvent registers a channel with its listener, whose onRequest unregisters a
 * channel, and whose onResponse is not supported.
 */
public class ChannelRegistrar3
extends AbstractChannelHandler<AntiBotBootstrap2> {
    /**
     * These two reversed longs are XOR-ed together to form the key argument of the first error
     * message; saltA/seedA and saltB/saltC are set in the static block from the same two literals.
     */
    private static final long offsetA = Long.reverse(-6004830575268369819L);
    private static final long offsetB = Long.reverse(-2161727821137838080L);
    private static final long keySeed = -6460803974534441675L;
    /**
     * Index fields select a slot in the string tables; they are assigned only in the static block,
     * and onEvent combines two of them with a bitwise AND.
     */
    private static int messageIndexA;
    private static int messageIndexB;
    private static int messageIndexC;
    private static int messageIndexD;
    private static int messageIndexE;
    private static long seedA;
    private static long seedB;
    private static long saltA;
    private static long saltB;
    private static long saltC;
    /**
     * Lengths of the two string tables: Integer.reverse moves bit 29 to bit 2, so cacheSize is 4,
     * and rotating 8 right by 33 (taken as 1) gives tableSize 4.
     */
    private static int cacheSize;
    private static int tableSize;
    /**
     * Cache of plain strings, indexed like encryptedStrings7; a null slot means that entry has not
     * been decrypted yet.
     */
    private static final String[] decryptedStrings3;
    /**
     * Base64 ciphertexts, written once by initEncryptedStrings during class initialization.
     */
    private static final String[] encryptedStrings7;

    public ChannelRegistrar3(AntiBotBootstrap2 antiBotBootstrap2) {
        super(antiBotBootstrap2);
    }

    /**
     * Expects the channel name as the first argument and its PluginMessageListener as the second.
     */
    @Override
    public void onEvent(Object object, Object object2) {
        // The null check must come first, because the next branch builds its message with
        // object2.getClass() and would throw NullPointerException on null.
        if (object2 == null) {
            String string = ChannelRegistrar3.siteString0(messageIndexA, offsetA ^ offsetB);
            throw new IllegalArgumentException(string);
        }
        if (!(object2 instanceof PluginMessageListener)) {
            String string = new StringBuilder().append(ChannelRegistrar3.siteString1(messageIndexD & messageIndexC, seedB)).append(object2.getClass().getCanonicalName()).toString();
            throw new IllegalArgumentException(string);
        }
        if (!(object instanceof String)) {
            String string = ChannelRegistrar3.siteString2(messageIndexB, saltA ^ seedA);
            throw new IllegalArgumentException(string);
        }
        // Channels are registered for the plugin returned by PluginAccess, so onRequest must be
        // given the same name to undo this.
        String string = (String)object;
        Plugin plugin = PluginAccess.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Each direction is checked separately, so calling onEvent twice for one channel leaves
        // one registration per direction, and a channel registered in only one direction gets the
        // other one added.
        if (!messenger.isOutgoingChannelRegistered(plugin, string)) {
            messenger.registerOutgoingPluginChannel(plugin, string);
        }
        if (!messenger.isIncomingChannelRegistered(plugin, string)) {
            messenger.registerIncomingPluginChannel(plugin, string, (PluginMessageListener)object2);
        }
    }

    // Decrypts and caches the string at the given index; looked up reflectively by the name "a".
    private static String a(int stringIndex, long callerId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XOR-ed with a fixed mask to build the 64-bit key material, so a
        // wrong key argument gives a wrong key and decryption fails.
        long time = callerId ^ 0x47L ^ 0x3d0f6f6d6469b297L;
        // Only the first request for an index decrypts; later requests return the cached string.
        if (decryptedStrings3[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failure to obtain the cipher or key factory is rethrown unchecked, with an
                // encoded message.
                throw new RuntimeException(PathStringC.restore("", (byte)104, 69));
            }
            // Splits the key material into eight big-endian bytes: byte i is (time << 8*i) >>> 56,
            // so byte 0 holds the top eight bits and byte 7 the lowest.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(time >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(time << 8 * i >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from a DESKeySpec over the eight bytes,
            // and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8 before
            // caching it.
            ChannelRegistrar3.decryptedStrings3[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings7[stringIndex])), StandardCharsets.UTF_8);
        }
        return ChannelRegistrar3.decryptedStrings3[stringIndex];
    }

    /**
     * Bootstrap method: it links a MutableCallSite whose target is the static decrypting method,
     * adapted with asType to the type the call site asks for.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelRegistrar3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.unpack("", (byte)112, 65), ChannelRegistrar3.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // Any lookup or type failure is rethrown with the requested name and type appended to
            // the message, and the original exception kept as the cause.
            throw new RuntimeException(LinkErrorStrings.decode("", (byte)112, 67) + string + LinkErrorSuffixStrings.expand("", (byte)112, 66) + methodType.toString(), exception);
        }
    }

    // Fills the table of encrypted strings.
    private static void initEncryptedStrings() {
        try {
            // Builds a key the same way as the decrypting method, but from the fixed keySeed
            // instead of a caller value.
            long l2 = keySeed ^ 0x3d0f6f6d6469b297L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << 8 * i >>> 56);
            }
            // The cipher is initialized for decryption here but is not used afterwards in this
            // method.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int l = 1;
            for (int i = 0; i < l; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings7[0] = EncodedStrings06.unmask("", (byte)123, 68);
                        encryptedStrings7[1] = ErrorTextsA.restore("", (byte)123, 69);
                        encryptedStrings7[2] = DescriptorDecoder.reveal("", (byte)123, 70);
                        encryptedStrings7[3] = ConfigStringD.decode("", (byte)123, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings7[0] = BitDecoder.decode("", (byte)123, 67);
                        encryptedStrings7[1] = ConfigStringD.unpack("", (byte)123, 65);
                        encryptedStrings7[2] = ChecksumDecoder.unmask("", (byte)123, 68);
                        encryptedStrings7[3] = EncodedStrings03.decode("", (byte)123, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings7[0] = BootstrapTextsC.decode("", (byte)123, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings7[0] = CaptchaTexts.decode("", (byte)123, 67);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw ChannelRegistrar3.rethrow(throwable);
        }
    }

    /**
     * Generic throw: T is inferred as an unchecked type at the call site, so a checked exception
     * passes through without a throws clause, and the RuntimeException return type lets callers
     * write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Unregisters both directions of the named channel; only the argument type is checked, not
     * whether the channel was registered.
     */
    @Override
    public void onRequest(Object object) {
        if (!(object instanceof String)) {
            String string = ChannelRegistrar3.siteString3(messageIndexE, saltB ^ saltC);
            throw new IllegalArgumentException(string);
        }
        String string = (String)object;
        Plugin plugin = PluginAccess.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        messenger.unregisterIncomingPluginChannel(plugin, string);
        messenger.unregisterOutgoingPluginChannel(plugin, string);
    }

    /**
     * Callers must not use onResponse, because it always throws.
     */
    @Override
    public void onResponse(Object object) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the error message for onEvent's null-listener case; cell 0 of CallSiteCache holds
     * its linked call site.
     */
    private static String siteString0(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        // Linking happens on first use only; a LinkageError from linking is cached in the cell, so
        // later calls rethrow the same error instead of linking again.
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long) -> String signature; siteType() supplies
            // that type when the site is linked, and the cast to String keeps the return type
            // matching.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle for the bootstrap method, shared by all four siteString helpers.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ChannelRegistrar3.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into LinkageErrors by failure() so they
                // can be cached and rethrown like any other linkage error.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the (Lookup, String, MethodType) -> Object shape that the bootstrap method must have.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds the (int, long) -> String call-site type used for every encrypted message.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as siteString0, using cell 2; it supplies the prefix of the
     * wrong-listener-type message.
     */
    private static String siteString1(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 3, for the message when the channel name is not a String.
     */
    private static String siteString2(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 4, for onRequest's non-String channel message.
     */
    private static String siteString3(int p0, long p1) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    static {
        // All index and key fields must be set before the tables are built and filled at the end
        // of this block.
        messageIndexC = Integer.reverse(-1);
        seedB = Long.reverse(5668499658875955813L);
        messageIndexD = Integer.reverse(Integer.MIN_VALUE);
        messageIndexB = Integer.reverse(1073741824);
        saltA = Long.reverse(-6004830575268369819L);
        seedA = Long.reverse(-2161727821137838080L);
        messageIndexE = (-2147483647 >>> 255 | -2147483647 << ~255 + 1) & ~0;
        saltB = Long.reverse(-6004830575268369819L);
        saltC = Long.reverse(-2161727821137838080L);
        messageIndexA = Integer.reverse(0);
        cacheSize = Integer.reverse(536870912);
        tableSize = (8 >>> 33 | 8 << -33) & ~0;
        // The arrays must exist before initEncryptedStrings runs, because it writes straight into
        // encryptedStrings7.
        decryptedStrings3 = new String[cacheSize];
        encryptedStrings7 = new String[tableSize];
        ChannelRegistrar3.initEncryptedStrings();
    }

    // Lazily links call sites and caches them, or the linkage error, per cell.
    private static final class CallSiteCache {
        /**
         * Exactly one of value and error is expected to be set: value holds a linked CallSite or
         * MethodHandle, and error holds the LinkageError.
         */
        final Object value;
        final LinkageError error;
        /**
         * Five cells: 0, 2, 3 and 4 hold call sites for the siteString helpers, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(5);

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet stores only into an empty cell, and the re-read returns whatever is there,
         * so threads racing to link all use the first stored result.
         */
        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        /**
         * Replays a cached linkage failure on every use; otherwise returns the linked object.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (object instanceof CallSite) {
                    // Index 2 of the arguments is the requested MethodType, so a site whose target
                    // type differs is rejected with WrongMethodTypeException.
                    if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return object;
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                // Errors pass through unchanged; any other throwable from the bootstrap is wrapped
                // in BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Calls a bootstrap that has a Lookup first parameter and at least two parameters, then
         * passes its result through identity for the class at argument index 2, which casts it to
         * that type.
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
         * Maps a reflective exception to a LinkageError; for example, a NoSuchMethodException with
         * no cause becomes a NoSuchMethodError with the same message and the exception as its
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (!(reflectiveOperationException.getCause() instanceof LinkageError)) {
                IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
                if (reflectiveOperationException instanceof IllegalAccessException) {
                    incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchMethodException) {
                    incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
                }
                if (reflectiveOperationException instanceof NoSuchFieldException) {
                    incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
                }
                // Keeps the underlying cause when there is one, otherwise the reflective exception
                // itself.
                incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
                return incompatibleClassChangeError;
            }
            // When the cause is already a LinkageError, that cause is returned as it is.
            return (LinkageError)reflectiveOperationException.getCause();
        }

        /**
         * Same generic rethrow as the outer class uses, so call-site failures reach callers
         * without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
