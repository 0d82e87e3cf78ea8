/*
 * When a player joins and their session asks for a check, this code inserts a PacketCheckHandler
 * into the player's Netty pipeline, and disconnects the player if the handler it must sit before
 * is absent. The two handler names and the disconnect message are kept as Base64 ciphertext. The
 * static initializer sizes the string arrays and fills the ciphertext. Each text is then fetched
 * through a lazily linked call site whose target is the decrypting method. That method decrypts
 * each index once and caches the plain text, and CallSiteLinkage holds the linked sites in four
 * shared cells.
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

class PlayerJoinListener
implements AntiBotListener {
    /**
     * Supplies the disabled flag, the player's channel and, through core, the session map.
     */
    final ChannelInjector plugin;
    /**
     * Handed to every PacketCheckHandler this listener creates.
     */
    final AntiBotManager settings;
    /**
     * Rotating 0 gives 0, so the name of the handler the check goes before is read from slot 0.
     */
    private static int baseNameIndex = (0 >>> 112 | 0 << ~112 + 1) & ~0;
    /**
     * Base64 ciphertext per slot, written by loadStrings; decoded caches the matching plain text
     * and stays null until a slot is first read.
     */
    private static String[] encoded;
    private static String[] decoded;
    /**
     * Each key is XORed with its mask at the call site, and the result is the long handed to the
     * decrypting method.
     */
    private static long baseNameKey;
    private static long baseNameMask;
    private static int handlerNameIndex;
    private static long handlerNameKey;
    private static long handlerNameMask;
    private static long keySeed;
    private static long messageKey;
    private static int messageIndex;
    private static int decodedCount;
    private static int encodedCount;

    /**
     * Binds the static decrypting method into a MutableCallSite and adapts it with asType to the
     * type the caller asked for; the name argument is used only in the error text.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerJoinListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextCodec.decode("", (byte)47, 68), PlayerJoinListener.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(TextDecoder.decode("", (byte)47, 68) + string + StringCodec.decode("", (byte)47, 65) + methodType.toString(), exception);
        }
    }

    /**
     * Fills the encoded table; it must run after the arrays are allocated in the static
     * initializer.
     */
    private static void loadStrings() {
        try {
            keySeed = -8404591910155459833L;
            long key = keySeed ^ 0x5DA29254EF991D39L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight big-endian bytes: shifting left by i*8 and then
            // right by 56 isolates byte i from the top, so 0x0102030405060708 yields 01 through
            // 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the fixed eight-byte IV matches the DES block
            // size.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // With n at 1 the loop body runs once, taking case 0, which fills all three slots.
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encoded[0] = StringDecoder.decode("", (byte)23, 65);
                        encoded[1] = LiteralDecoder.decode("", (byte)23, 65);
                        encoded[2] = LiteralCodec.decode("", (byte)23, 65);
                        break;
                    }
                    case 1: {
                        encoded[0] = MaskedText.unpack("", (byte)23, 70);
                        encoded[1] = PackedText.decode("", (byte)23, 65);
                        encoded[2] = LiteralCodec.unpack("", (byte)23, 70);
                        break;
                    }
                    case 2: {
                        encoded[0] = LiteralCodec.unmask("", (byte)23, 69);
                        break;
                    }
                    case 4: {
                        encoded[0] = ObscuredText.unmask("", (byte)23, 69);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked or not, rather than wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this up by name.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass key XOR mask, and XORing with two more constants gives the DES key, which
        // is built into bytes the same way as in loadStrings.
        long key = l ^ 0x40L ^ 0x5DA29254EF991D39L;
        // Decryption happens only on the first request for a slot; later calls return the cached
        // string.
        if (decoded[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(CipherText.decode("", (byte)62, 68));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted and read as UTF-8.
            decoded[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[n])), StandardCharsets.UTF_8);
        }
        return decoded[n];
    }

    PlayerJoinListener(ChannelInjector channelInjector, AntiBotManager antiBotManager) {
        this.plugin = channelInjector;
        this.settings = antiBotManager;
    }

    /**
     * LOWEST priority makes Bukkit call this before handlers of higher priority, so the check is
     * in place early.
     */
    @EventHandler(priority=EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // When the plugin is disabled, joins pass through with no handler added.
        if (!this.plugin.disabled) {
            Player player = event.getPlayer();
            Channel channel = this.plugin.getChannel(player);
            PlayerSession session = this.plugin.core.getSessions().get(player);
            // Only sessions reporting that they need a check get a handler.
            if (session.requiresCheck()) {
                try {
                    // Netty's addBefore inserts the new handler under the second name, ahead of
                    // the one named first. An absent base name raises NoSuchElementException, and
                    // a name already in the pipeline raises IllegalArgumentException, which is not
                    // caught here.
                    channel.pipeline().addBefore(baseHandlerName(baseNameIndex, baseNameKey ^ baseNameMask), injectedHandlerName(handlerNameIndex, handlerNameKey ^ handlerNameMask), new PacketCheckHandler(this.settings, session));
                }
                catch (NoSuchElementException exception) {
                    // the handler to insert before is missing from the pipeline
                    session.disconnect(injectionFailedMessage(messageIndex, messageKey));
                }
            }
        }
    }

    /**
     * The unchecked cast to T lets any throwable escape without a throws clause, and the
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links cell 0 on first use by running the bootstrap with a lookup, an empty name and the
     * (int,long)String type, then invokes the linked target.
     */
    private static String baseHandlerName(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                // keep stores only the first result, so threads racing here all end up with the
                // same call site.
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(PlayerJoinListener.bootstrapHandle(), MethodHandles.lookup(), "", PlayerJoinListener.siteType()), null);
            }
            catch (LinkageError linkageError) {
                // The linkage error is cached, so every later call fails the same way without
                // linking again.
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target's type to be exactly (int,long)String, which site
            // checked when linking.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Caches the bootstrap method handle in cell 1, shared by all three call sites.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PlayerJoinListener.class, "", PlayerJoinListener.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is turned into the matching LinkageError before it is
                // cached.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * The (int,long)String type that the call sites use and the decrypting method declares.
     */
    private static MethodType siteType() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same as baseHandlerName, but uses cell 2.
     */
    private static String injectedHandlerName(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(PlayerJoinListener.bootstrapHandle(), MethodHandles.lookup(), "", PlayerJoinListener.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same as baseHandlerName, but uses cell 3.
     */
    private static String injectionFailedMessage(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(PlayerJoinListener.bootstrapHandle(), MethodHandles.lookup(), "", PlayerJoinListener.siteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    static {
        // The keys and masks are stored bit-reversed and restored here with Long.reverse.
        baseNameKey = Long.reverse(-2249564953421333807L);
        baseNameMask = Long.reverse(144115188075855872L);
        // Java masks int shift counts to five bits: 32768 rotated right by 47 (15 after masking)
        // gives 1.
        handlerNameIndex = (32768 >>> 47 | 32768 << -47) & ~0;
        handlerNameKey = Long.reverse(-2249564953421333807L);
        handlerNameMask = Long.reverse(144115188075855872L);
        // Integer.MIN_VALUE rotated right by 190 (30 after masking) gives 2, so the message is
        // slot 2.
        messageIndex = (Integer.MIN_VALUE >>> 190 | Integer.MIN_VALUE << ~190 + 1) & ~0;
        messageKey = Long.reverse(-2105449765345477935L);
        // 0x60000000 rotated right by 253 (29 after masking) gives 3, and 96 rotated right by 197
        // (5 after masking) also gives 3, so both tables have three slots.
        decodedCount = 1610612736 >>> 253 | 1610612736 << -253;
        encodedCount = 96 >>> 197 | 96 << -197;
        // Both arrays must exist before loadStrings writes into encoded.
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        PlayerJoinListener.loadStrings();
    }

    // Lazily links and caches the call sites and the bootstrap handle, remembering any linkage failure.
    private static final class CallSiteLinkage {
        /**
         * Slots 0, 2 and 3 hold call sites, and slot 1 holds the bootstrap handle; a null slot
         * means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        /**
         * In every instance built here, at most one of value and error is set.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet only installs into an empty slot, and re-reading the slot returns
         * whichever entry won.
         */
        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type in that order, then checks that it
         * returned a CallSite whose target type equals the requested type in objectArray[2].
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters, the first a Lookup, and passes its
         * result through identity of the class in objectArray[2], which checks the result against
         * that class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause if it is already a LinkageError. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their error
         * forms and anything else to IncompatibleClassChangeError.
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
            // The cause becomes the original cause when there is one, otherwise the exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The same unchecked-cast rethrow as sneakyThrow, used after a linked target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
