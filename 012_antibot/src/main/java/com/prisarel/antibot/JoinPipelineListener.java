/*
 * On player join, when the plugin is not disabled and the player's session reports online, a
 * PacketCheckHandler built from the filter and that session is inserted into the player's Netty
 * channel pipeline ahead of a named handler. If the pipeline has no handler with that name, the
 * session is sent a message instead. The two handler names and the message come from a lazy,
 * cached DES decryption in method a. That method is reached through call sites that are linked
 * once and stored in a four-slot atomic array. The static initializer must allocate the string
 * arrays and fill the ciphertext table before any lookup runs.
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

/**
 * The unchecked suppression covers the generic casts in sneakyRethrow and CallSiteLinkage.pass
 * that rethrow arbitrary throwables.
 */
@SuppressWarnings({"unchecked", "SameParameterValue"})
class JoinPipelineListener implements PluginListenerModule {

    // Each index, key and mask group is combined at its call in onPlayerJoin to form the (index,
    // key) arguments of one string lookup. The base name uses index & mask, while the handler name
    // and the message use key ^ mask.
    private static int baseNameIndex = Integer.reverse(0);
    private static int baseNameMask = Integer.reverse(-1);
    private static long baseNameKey;
    private static int handlerNameIndex;
    private static long handlerNameKey;
    private static long handlerNameMask;
    private static int messageIndex;
    private static long messageKey;
    private static long messageMask;
    private static int decryptedCount;
    private static int encryptedCount;
    // The decrypted array is a per-index cache filled on first use by a, and the encrypted array
    // holds the Base64 ciphertext for the same index.
    private static String[] decrypted;
    private static String[] encrypted;

    private static long cipherKey;

    static {
        // The arrays must be allocated before initEncryptedStrings runs, because that method
        // writes straight into encrypted.
        baseNameKey = Long.reverse(-7321878281217623898L);
        handlerNameIndex = Integer.reverse(Integer.MIN_VALUE);
        handlerNameKey = Long.reverse(-4151344143548794714L);
        handlerNameMask = Long.reverse(6629298651489370112L);
        messageIndex = Integer.reverse(1073741824);
        messageKey = Long.reverse(-4151344143548794714L);
        messageMask = Long.reverse(6629298651489370112L);
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = Integer.reverse(-1073741824);
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        initEncryptedStrings();
    }

    // The filter is handed to every PacketCheckHandler this listener creates.
    final ConnectionFilter filter;
    final AntiBotPlugin plugin;

    JoinPipelineListener(AntiBotPlugin plugin, ConnectionFilter filter) {
        this.plugin = plugin;
        this.filter = filter;
    }

    // Links each call site to the static string decryptor "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves the static method by name with a type read from a decoded descriptor, then
        // adapts it with asType to the call-site type requested. Any failure becomes a
        // RuntimeException whose message includes the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(JoinPipelineListener.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 64, 65),
                            JoinPipelineListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 64, 65) + name
                    + BootstrapErrorText.reveal("", (byte) 64, 70) + type.toString(), e);
        }
    }

    // LOWEST priority makes Bukkit run this before handlers of the same event at higher
    // priorities.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.disabled) {
            Player player = event.getPlayer();
            Channel channel = plugin.channelOf(player);
            SessionKey sessionKey = plugin.sessionService.getStorage().getSession(player);
            // Only sessions reported online get the packet check handler.
            if (sessionKey.isOnline()) {
                try {
                    // Netty's addBefore places the new handler directly ahead of the named base
                    // handler. It throws NoSuchElementException when that base is absent, and a
                    // duplicate handler name raises IllegalArgumentException, which is not caught
                    // here.
                    channel.pipeline().addBefore(decryptBaseName(baseNameIndex & baseNameMask, baseNameKey), decryptHandlerName(handlerNameIndex, handlerNameKey ^ handlerNameMask), new PacketCheckHandler(filter, sessionKey));
                } catch (NoSuchElementException e) {
                    // Reached only when the base handler was not found in the pipeline.
                    sessionKey.sendMessage2(decryptMessage(messageIndex, messageKey ^ messageMask));
                }
            }
        }
    }

    private static void initEncryptedStrings() {
        try {
            // The 64-bit key is XORed with a constant and then split big-endian into 8 DES key
            // bytes. For example, 0x0102030405060708 would give bytes 01 to 08, since shifting
            // left by i*8 and then unsigned-right by 56 isolates byte i counted from the most
            // significant.
            cipherKey = 7285705860589733475L;
            long key = cipherKey ^ 0x5e526455ff7ed1caL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) bytes[i] = (byte) (key << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

            // With state fixed at 1, the loop body runs once, with run = 0, and fills encrypted
            // slots 0 to 2.
            int state = 1;
            for (int run = 0; run < state; run++) {
                switch (run) {
                    case 0:
                        encrypted[0] = SealedText.decrypt("", (byte) 45, 67);
                        encrypted[1] = PackedText.decode("", (byte) 45, 65);
                        encrypted[2] = DescriptorDecoder.unpack("", (byte) 45, 69);
                        break;
                    case 1:
                        encrypted[0] = PackedText.decrypt("", (byte) 45, 67);
                        encrypted[1] = MaskedText.decrypt("", (byte) 45, 67);
                        encrypted[2] = ScrambledText.unmask("", (byte) 45, 68);
                        break;
                    case 2:
                        encrypted[0] = HiddenText.unpack("", (byte) 45, 69);
                        break;
                    case 4:
                        encrypted[0] = EncodedText.unmask("", (byte) 45, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Checked exceptions pass through unchanged, so a failure here aborts the class's
            // static initialization.
            throw sneakyRethrow(t);
        }
    }

    // Derives a DES key from i, builds it the same way as initEncryptedStrings, decrypts the
    // Base64 ciphertext at idx with a zero IV, and caches the UTF-8 result. Later calls with the
    // same idx return the cached string without decrypting again.
    private static String a(int idx, long i) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = i ^ 0x3aL ^ 0x5e526455ff7ed1caL;
        if (decrypted[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // This is raised when the cipher or key factory cannot be obtained for the
                // configured algorithm names.
                throw new RuntimeException(CipherErrorText.unmask("", (byte) 68, 68));
            }

            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) bytes[j] = (byte) (key << (j * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            decrypted[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[idx])), StandardCharsets.UTF_8);
        }
        return decrypted[idx];
    }

    // T is inferred as an unchecked type at the call site, so a checked Throwable can be thrown
    // without declaring it. The RuntimeException return type lets callers write throw
    // sneakyRethrow(t).
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T { throw (T) t; }

    // Slot 0 caches the linked call site. On first use, bootstrapHandle (slot 1) is invoked with
    // the (int, long) to String type. A LinkageError is stored in the slot, so every later call
    // rethrows that same error instead of relinking.
    private static String decryptBaseName(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static type to match exactly: int, long, returning String.
            // That is the type decryptType supplies and bootstrap adapts to.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Looks up a static method of this class with the bootstrapType signature and caches either
    // the handle or the failure. Reflective exceptions are first converted to the matching
    // LinkageError.
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                Object value = MethodHandles.lookup().findStatic(JoinPipelineListener.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, value, null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        MethodType type = MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
        return type;
    }

    private static MethodType decryptType() {
        MethodType type = MethodType.methodType(String.class, int.class, long.class);
        return type;
    }

    // Works the same way as decryptBaseName but uses slot 2.
    private static String decryptHandlerName(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Works the same way as decryptBaseName but uses slot 3.
    private static String decryptMessage(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Each slot holds either a linked value or the LinkageError that linking produced. Slots 0, 2
    // and 3 hold call sites, and slot 1 holds the bootstrap handle.
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first writer's cell is kept, and the stored cell is returned. Threads that
            // race to link the same slot therefore all end up using one result.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (lookup, name, type). The result must be a CallSite whose target type equals
         * the requested type. Errors propagate unchanged, and any other throwable is wrapped in
         * BootstrapMethodError, matching the JVM's rules for invokedynamic linkage.
         */
        static Object site(MethodHandle lookup, Object... args) {
            try {
                Object callSite = lookup.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * The bootstrap handle must take at least two parameters with a Lookup first. Its result
         * is passed through an identity handle typed by args[2], which converts it to that class.
         */
        static Object constant(MethodHandle lookup, Object... args) {
            try {
                if (lookup.type().parameterCount() < 2 || lookup.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2])
                    .invoke(lookup.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps reflective failures to the corresponding LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError output = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                output = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                output = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                output = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            return (LinkageError)output.initCause(error.getCause() == null ? error : error.getCause());
        }

        /**
         * Uses the same unchecked-rethrow technique as sneakyRethrow, so callers can throw any
         * stored Throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
