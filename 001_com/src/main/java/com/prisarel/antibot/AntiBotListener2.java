/*
 * Hooks BungeeCord proxy events into a captcha check. On a player's first join it injects a
 * handler and registers the connection in the captcha store; chat from players goes through the
 * store, and disconnect unregisters the connection. Text for the error path comes from a static
 * table of Base64 strings, filled in the static initializer and decrypted with DES and cached per
 * index. Error-path text is fetched through method-handle call sites that are built on first use
 * and kept in a shared atomic array, so later calls reuse them.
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

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

public class AntiBotListener2 implements ListenerRegistrar {

    private static int cancelOnChat;
    private static long keyLow;
    private static int stringCount;
    private static int errorCode;
    /**
     * Evaluates to 0, since every shift of 0 is 0.
     */
    private static int decryptFlag = (0 >>> 165 | 0 << -165) & ~0;
    private static int cacheCount;
    private static String[] strings;
    private final AntiBotPlugin guard;
    private static long cipherInput;
    private static long cipherKey;
    private static long keyHigh;
    /**
     * Evaluates to -1. Shift counts are masked to five bits, so 151 gives -1 >>> 23 = 511 and -151
     * gives -1 << 9, and their OR sets every bit.
     */
    private static int noneMarker = -1 >>> 151 | -1 << ~151 + 1;
    private static String[] decryptedCache;

    static {
        cipherInput = Long.reverse(3952595704615813354L);
        // Integer.reverse moves bit 31 to bit 0, so this is 1.
        errorCode = Integer.reverse(Integer.MIN_VALUE);
        keyLow = Long.reverse(-2676702946873556758L);
        keyHigh = Long.reverse(-1441151880758558720L);
        // Also 1, so onChat cancels the event whenever the store returns a verdict.
        cancelOnChat = Integer.reverse(Integer.MIN_VALUE);
        // Reversing 2^30 gives 2^1, so two cache slots.
        stringCount = Integer.reverse(1073741824);
        // 54 masks to 22, giving 2. The shift by -54 masks to 10 and pushes bit 23 past bit 31,
        // giving 0. The result is 2.
        cacheCount = (8388608 >>> 54 | 8388608 << ~54 + 1) & ~0;
        // Both arrays must exist before initStrings runs, because it writes strings[0] and
        // strings[1].
        decryptedCache = new String[stringCount];
        strings = new String[cacheCount];
        initStrings();
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // A null `from` means the player has just joined the proxy
        if (event.getFrom() != null) return;

        ProxiedPlayer player = event.getPlayer();
        PlayerConnection connection = this.guard.getCommandSet().getConnection(player);
        if (LocaleInjector.injectHandler(this.guard, player, connection)) {
            try {
                this.guard.getCaptchaStore().register(connection);
            } catch (Exception e) {
                Logger2.error(decryptLinkedFirst(decryptFlag & noneMarker, cipherInput), e);
                connection.requestAddress(decryptLinkedSecond(errorCode, keyLow ^ keyHigh));
            }
        }
    }

    private static void initStrings() {
        try {
            cipherKey = 6269637679333137243L;
            // The DES key is this XOR result, split into eight bytes below.
            long key = cipherKey ^ 0xe5b5743555b05109L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (key >>> 56);
            // Byte i is taken big-endian: shifting left by 8*i then unsigned right by 56 leaves
            // bits 63-8i down to 56-8i.
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                bs[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop body runs once, for index 0.
            int count = 1;
            int index;
            for (index = 0; index < count; ++index) {
                switch (index) {
                    case 0: {
                        strings[0] = ProtocolStrings.decode(
                                "",
                                (byte) 80, 69);
                        strings[1] = DescriptorStrings.decode(
                                "",
                                (byte) 80, 65);
                        break;
                    }
                    case 1: {
                        strings[0] = StringDecoderAlpha.decode(
                                "",
                                (byte) 80, 68);
                        strings[1] = ErrorMessageDecoder.decode(
                                "",
                                (byte) 80, 66);
                        break;
                    }
                    case 2: {
                        strings[0] = ButtonText.decode(
                                "",
                                (byte) 80, 69);
                        break;
                    }
                    case 4: {
                        strings[0] = MessageBundleSeven.decode(
                                "",
                                (byte) 80, 69);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure, checked ones included, unwrapped, so class initialization
            // fails.
            throw sneakyThrow(thrown);
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        this.guard.getCaptchaStore().unregister(this.guard.getCommandSet().getConnection(event.getPlayer()));
    }

    /**
     * Priority -32 lets this handler run before handlers at normal priority, and skipping
     * already-cancelled events avoids double handling.
     */
    @EventHandler(priority = -32)
    public void onChat(ChatEvent event) {
        if (event.isCancelled()) return;

        Connection sender = event.getSender();
        if (sender instanceof ProxiedPlayer) {
            PlayerConnection connection = this.guard.getCommandSet().getConnection(sender);
            ChatVerdict verdict = this.guard.getCaptchaStore().handleChat(connection, event.getMessage(), event.isCommand());
            if (verdict != null) {
                // A non-null verdict means the store consumed the message, so it is kept from
                // reaching the server.
                event.setCancelled(cancelOnChat != 0);
                String s;
                if ((s = verdict.getText()) != null) {
                    connection.sendLine(s);
                }
            }
        }
    }

    public AntiBotListener2(AntiBotPlugin guard) {
        this.guard = guard;
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's seed, so the same index decrypts correctly only with the
        // seed used to encrypt it.
        long mixed = seed ^ 0x37L ^ 0xe5b5743555b05109L;
        // Only the first call per index decrypts. Later calls return the cached string without
        // touching the cipher.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ReasonMessages.decode(
                        "",
                        (byte) 40, 69));
            }
            byte[] bs = new byte[8];
            bs[0] = (byte) (mixed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                bs[byteIndex] = (byte) (mixed << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, DES-decrypted, then read as UTF-8.
            decryptedCache[index] = new String((cipher.doFinal(Base64.getDecoder().decode(strings[index]))), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Looks up a static method of this class whose type is parsed from a descriptor, then
            // adapts it with asType. A type that cannot be converted throws, and is reported with
            // the call's name and type.
            return new MutableCallSite(caller.findStatic(AntiBotListener2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorStrings.decode(
                    "",
                    (byte) 52, 68), AntiBotListener2.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ErrorStrings.decode(
                    "",
                    (byte) 52, 66) + name + MessagePartStrings.decode(
                    "",
                    (byte) 52, 69) + type.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String decryptLinkedFirst(int p0, long p1) {
        // Cell 0 holds this site's CallSite once built. It is shared across threads.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSignature()), null);
        } catch (LinkageError error) {
            // A LinkageError is stored, so every later call rethrows the same error instead of
            // retrying the bootstrap.
            linked = CallSiteLinker.keep(0, null, error);
        }
        try {
            // invokeExact needs the exact (int, long) String types, which is why the result is
            // cast to String at the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            // Passes any throwable on unchanged, checked ones included.
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) try {
            // Cell 1 caches the handle to the bootstrap method, looked up with the (Lookup,
            // String, MethodType) Object signature.
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotListener2.class, "", bootstrapSignature()), null);
        } catch (ReflectiveOperationException ex) {
            // Reflective failures are turned into the matching LinkageError before caching.
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
        } catch (LinkageError err) {
            linked = CallSiteLinker.keep(1, null, err);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapSignature() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptSignature() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String decryptLinkedSecond(int p0, long p1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) try {
            // Same steps as decryptLinkedFirst but in cell 2, so each of the two sites is
            // bootstrapped separately.
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSignature()), null);
        } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Each cell holds either a linked value or the LinkageError from linking it, never replaced
     * once set.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        /**
         * Slots 0 and 2 hold call sites, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

        CallSiteLinker(Object obj, LinkageError err) {
            this.value = obj;
            this.error = err;
        }

        static CallSiteLinker keep(int i, Object obj, LinkageError err) {
            // compareAndSet lets only the first writer win. Reading back the cell makes racing
            // callers all use that winner's entry.
            cells.compareAndSet(i, null, new CallSiteLinker(obj, err));
            return cells.get(i);
        }

        static Object site(MethodHandle fn, Object... args) {
            try {
                Object value = fn.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType. A site whose target type differs is
                // rejected.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static Object constant(MethodHandle fn, Object... args) {
            try {
                if (fn.type().parameterCount() < 2 || fn.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in args[2] casts it,
                // so a value of another type fails and is wrapped.
                return MethodHandles.identity((Class<?>) args[2]).invoke(fn.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as is. Otherwise the error kind
            // follows the exception: IncompatibleClassChangeError unless it is an access, method
            // or field failure.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // Chains the underlying cause, or the exception itself when there is none.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Generic erasure lets a checked throwable leave without a throws clause.
            throw (T) t;
        }

        Object get() {
            // A stored error is thrown on every call, not just the first.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
    }
}
