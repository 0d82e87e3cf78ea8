/*
 * Registers and unregisters Bukkit plugin messaging channels for the plugin held by handler,
 * checking argument types first. When a check fails it throws IllegalArgumentException with a
 * message it decrypts only at that point. Each message comes through a linkedDecrypt helper. On
 * first use the helper invokes the static bootstrap through a method handle and keeps the
 * resulting call site in a shared CallLinkage slot. Later calls invoke that site's target with an
 * index and a key. The static initializer must size both string arrays before initStrings fills
 * the encrypted table.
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

public class ChannelRegistrar2 extends AbstractValidatorChain<BukkitBootstrap> {

    private static long keyLongA;
    private static int keyIntA;
    private static int keyIntB;
    private static long keyLongB;
    /**
     * Set in the static block to 4, because Integer.reverse moves bit 29 of 536870912 down to bit
     * 2.
     */
    private static int cacheSize;
    private static long keyLongC;
    private static String[] decryptedStrings4;
    private static long keyLongD;
    private static long keyLongE;
    private static long keyLongF;
    /**
     * Evaluates to 0, because both shifts act on 0 and & ~0 keeps every bit; handle uses it as the
     * message slot for a null listener.
     */
    private static int errorIndex = (0 >>> 25 | 0 << ~25 + 1) & ~0;
    private static String[] encryptedStrings3;
    /**
     * Set to 4 in the static block: shift counts are masked to five bits, so 1 >>> 190 shifts by
     * 30 giving 0, and 1 << -190 shifts by 2 giving 4.
     */
    private static int encryptedCount2;
    private static long keyLongG;
    private static long encryptedKey;
    private static int keyIntC;
    /**
     * Set in its declaration, so it has its value before the static block runs; handle XORs it
     * with keyLongA to form a message key.
     */
    private static long keyLongH = Long.reverse(-550967308462407472L);

    @Override
    public void onDisconnect(Object channel) {
        // Every call throws, whatever the channel.
        throw new UnsupportedOperationException();
    }

    /**
     * Removes both the incoming and outgoing registration of the named channel for this plugin; a
     * non-String channel throws the slot-3 message, since keyIntB is 3.
     */
    @Override
    public void onConnect(Object channel) {
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(linkedDecrypt0(keyIntB, keyLongD ^ keyLongF));
        }
        String name = (String) channel;
        Plugin plugin = handler.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        messenger.unregisterIncomingPluginChannel(plugin, name);
        messenger.unregisterOutgoingPluginChannel(plugin, name);
    }

    /**
     * Checks run in order: null listener (slot 0), listener type (slot 1), then channel type (slot
     * 2), so a null listener is reported before a bad channel.
     */
    @Override
    public void handle(Object channel, Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException(linkedDecrypt1(errorIndex, keyLongH ^ keyLongA));
        }
        if (!(listener instanceof PluginMessageListener)) {
            // getCanonicalName gives null for anonymous and local classes, so the message then
            // ends in "null".
            throw new IllegalArgumentException(linkedDecrypt2(keyIntC, keyLongB ^ keyLongC) + listener.getClass().getCanonicalName());
        }
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(linkedDecrypt3(ChannelRegistrar2.keyIntA, keyLongE ^ keyLongG));
        }
        String registerChannel = (String) channel;
        Plugin plugin = handler.getPlugin();
        Messenger messenger = plugin.getServer().getMessenger();
        // Each direction is checked on its own, so a channel already registered one way is
        // completed the other way without registering twice.
        if (!messenger.isOutgoingChannelRegistered(plugin, registerChannel)) {
            messenger.registerOutgoingPluginChannel(plugin, registerChannel);
        }

        // If an incoming registration already exists, it is left in place and this listener is not
        // attached.
        if (!messenger.isIncomingChannelRegistered(plugin, registerChannel)) {
            messenger.registerIncomingPluginChannel(plugin, registerChannel, (PluginMessageListener) listener);
        }
    }

    public ChannelRegistrar2(BukkitBootstrap handler) {
        super(handler);
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            encryptedKey = 793614364896221727L;
            // Removes the constant mask that a() also removes; a() additionally XORs out 0x38.
            long fullKey = encryptedKey ^ 0x1ae3212b23cf73d1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Packs the long into eight key bytes, most significant first: byte j is taken by
            // shifting j bytes off the top and keeping the highest eight bits, so j = 1 yields
            // bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (fullKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (fullKey << (j * 8) >>> 56);
            }
            // A zero-filled eight-byte IV with the same key layout as a().
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // x is 1, so the loop body runs once with i = 0 and case 0 fills slots 0 to 3 of the
            // four-slot table.
            int x = 1;
            for (int i = 0; i < x; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings3[0] = StringDecoder16.E(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 69);
                        encryptedStrings3[1] = StringDecoder15.C(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 67);
                        encryptedStrings3[2] = ChatMessageTable.F(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 70);
                        encryptedStrings3[3] = StringDecoderD2.A(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 65);
                        break;
                    case 1:
                        encryptedStrings3[0] = StringDecoder2.F(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 70);
                        encryptedStrings3[1] = StringDecoderA.A(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 65);
                        encryptedStrings3[2] = StringDecoderC.D(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 68);
                        encryptedStrings3[3] = StringDecoder13.A(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 65);
                        break;
                    case 2:
                        encryptedStrings3[0] = StringDecoder2.A(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 65);
                        break;
                    case 4:
                        encryptedStrings3[0] = StringDecoder7.B(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 6, 66);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped; raised during static initialization, it
            // stops the class from initializing, and the JVM wraps a non-Error in
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    // Decrypts the string at the given index once and caches it; found by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key still carries the 0x38 mask as well as the constant shared with
        // initStrings; both are removed before the key bytes are built.
        long fullKey = key ^ 0x38L ^ 0x1ae3212b23cf73d1L;
        // Decrypts only on the first request for an index, and later calls return the cached text;
        // the index must be below 4, the length of both tables.
        if (decryptedStrings4[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to get the cipher or key factory becomes an unchecked exception with its
                // own message, without the original cause.
                throw new RuntimeException(CipherTextDecoderOne.C("", (byte) 8, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (fullKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (fullKey << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, decoded to bytes before decryption, and the plaintext is
            // read as UTF-8.
            decryptedStrings4[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings3[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings4[index];
    }

    static {
        // Slot indexes come out as keyIntC 1, keyIntA 2 and keyIntB 3. For keyIntC, 8192 >>> 13 is
        // 1, and 8192 << -13 shifts by 19 and pushes the bit out of the int, leaving 0.
        keyLongA = Long.reverse(2017612633061982208L);
        keyIntC = 8192 >>> 13 | 8192 << -13;
        keyLongB = Long.reverse(-550967308462407472L);
        keyLongC = Long.reverse(2017612633061982208L);
        keyIntA = Integer.reverse(1073741824);
        keyLongE = Long.reverse(-550967308462407472L);
        keyLongG = Long.reverse(2017612633061982208L);
        keyIntB = Integer.reverse(-1073741824);
        keyLongD = Long.reverse(-550967308462407472L);
        keyLongF = Long.reverse(2017612633061982208L);
        cacheSize = Integer.reverse(536870912);
        encryptedCount2 = 1 >>> 190 | 1 << ~190 + 1;
        // Both arrays must exist before initStrings runs, since it writes straight into
        // encryptedStrings3.
        decryptedStrings4 = new String[cacheSize];
        encryptedStrings3 = new String[encryptedCount2];
        initStrings();
    }

    /**
     * Finds a static method of this class from the name in the byte array and the descriptor that
     * ChatMessageTable.A returns. It adapts that method to the requested type and wraps it in a
     * MutableCallSite; the Object return matches bootstrapType.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    ChannelRegistrar2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChatMessageTable.A("", (byte) 77, 65), ChannelRegistrar2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures are wrapped with the requested name and type in the
            // message, keeping the cause.
            throw new RuntimeException(StringDecoder.D("", (byte) 77, 68) + name + StringDecoder17.D("", (byte) 77, 68) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast lets callers infer T as RuntimeException, so a checked throwable leaves
     * undeclared; the return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String linkedDecrypt0(int argument0, long argument1) {
        // Cell 0 caches this helper's call site, and the first caller links it through the
        // bootstrap handle. A linking failure is cached too, so later calls rethrow the same
        // LinkageError instead of retrying.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        0,
                        CallLinkage.site(
                                linkedHandle(),
                                MethodHandles.lookup(),
                                new String(new byte[] {}, StandardCharsets.UTF_8),
                                decryptType()),
                        null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which site has already
            // checked against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1);
        } catch (Throwable throwable) {
            // Throwables from the target pass through unchanged, including checked ones from
            // decryption.
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodHandle linkedHandle() {
        // Cell 1 holds the bootstrap handle shared by all four linkedDecrypt helpers; a reflective
        // failure is turned into the matching LinkageError so it can be cached like any other.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
            linked = CallLinkage.keep(
                1,
                MethodHandles.lookup().findStatic(ChannelRegistrar2.class, "", bootstrapType()),
                null);
            } catch (ReflectiveOperationException exception) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(exception));
            } catch (LinkageError linkageError) {
            linked = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String: the index and key each helper passes, and the type every
     * linked site must have.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like linkedDecrypt0, with its site cached in cell 2.
     */
    private static String linkedDecrypt1(int argument0, long argument1) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        2,
                        CallLinkage.site(
                                linkedHandle(),
                                MethodHandles.lookup(),
                                new String(new byte[] {}, StandardCharsets.UTF_8),
                                decryptType()),
                        null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Works like linkedDecrypt0, with its site cached in cell 3.
     */
    private static String linkedDecrypt2(int argument0, long argument1) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        3,
                        CallLinkage.site(
                                linkedHandle(),
                                MethodHandles.lookup(),
                                new String(new byte[] {}, StandardCharsets.UTF_8),
                                decryptType()),
                        null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Works like linkedDecrypt0, with its site cached in cell 4.
     */
    private static String linkedDecrypt3(int argument0, long argument1) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(
                        4,
                        CallLinkage.site(
                                linkedHandle(),
                                MethodHandles.lookup(),
                                new String(new byte[] {}, StandardCharsets.UTF_8),
                                decryptType()),
                        null);
            } catch (LinkageError linkageError) {
                linked = CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(argument0, argument1);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    // Holds each linked call site or handle, or the error raised while linking it.
    private static final class CallLinkage {

        /**
         * Five slots: 0 and 2 to 4 hold call sites for the linkedDecrypt helpers, and slot 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<CallLinkage>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // Only the first store into an empty slot wins; a racing thread gets back whatever the
            // winner stored, so all callers share one result.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and accepts only a CallSite whose
         * target type equals arguments[2]. Errors pass through unchanged, and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object result = handle.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and a Lookup first; its result goes
         * through an identity handle for the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2
                    || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and any
         * other exception becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when it has one, else the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as rethrow, used by the linked helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
