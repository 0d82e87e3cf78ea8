/*
 * Listens for BungeeCord chat, disconnect and server switch events, looks up each affected player
 * through the plugin's player manager, and hands them to the plugin's listener hub. A non-null
 * chat result cancels the chat event and may carry a reply for the player. If join handling fails,
 * the error is logged and the player is sent a packet. Both of those texts are kept Base64-encoded
 * and DES-encrypted in encodedStrings, which the static initializer fills. Call sites are linked
 * on first use through the bootstrap method and cached in CallSiteLinkage, and they lead to the
 * decrypting method, which decrypts each entry once and keeps it in decodedStrings.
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

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

// Handles:
// 1. ChatEvent
// 2. PlayerDisconnectEvent
// 3. ServerSwitchEvent
@RequiredArgsConstructor
public class AntiBotListener implements PluginListener {

    /**
     * Key argument passed by the second call site in onServerSwitch.
     */
    private static long seedB;
    /**
     * Rotating -1 by any amount gives -1, and & ~0 keeps it, so mask has all bits set and
     * indexSeed & mask equals indexSeed.
     */
    private static int mask;
    /**
     * Integer.reverse(0) is 0; this is the index passed by the first call site.
     */
    private static int slot = Integer.reverse(0);
    /**
     * Base64 ciphertexts filled by initStrings, indexed the same way as decodedStrings.
     */
    private static String[] encodedStrings;
    /**
     * XORed with keyB to form the key argument of the log-message lookup.
     */
    private static long keyA = Long.reverse(-5832751763105484386L);
    /**
     * Integer.reverse moves bit 30 to bit 1, so this becomes 2, the length of decodedStrings.
     */
    private static int decodedSize;
    /**
     * Integer.reverse(0) is 0, so Logger2.error receives an empty argument array.
     */
    private static int argCount;
    /**
     * Assigned inside initStrings just before the DES key bytes are built from it.
     */
    private static long initKey;
    /**
     * 4 >>> 225 shifts by 225 & 31 = 1, giving 2; ~225 + 1 = -225 and -225 & 31 = 31, so 4 << 31
     * overflows to 0; the result is 2.
     */
    private static int encodedSize;
    /**
     * Cache of plaintexts; a null entry means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * 16384 >>> 14 is 1; -14 & 31 = 18 and 16384 << 18 is 2^32, which overflows to 0; so indexSeed
     * is 1.
     */
    private static int indexSeed;
    private static long keyB = Long.reverse(-6629298651489370112L);
    /**
     * 256 >>> (104 & 31 = 8) is 1 and 256 << (-104 & 31 = 24) overflows to 0, so cancelFlag is 1
     * and onChat cancels with true.
     */
    private static int cancelFlag;

    private final AntiBotPlugin plugin;

    // Sets up the keys and indices used for the encrypted strings.
    static {
        argCount = Integer.reverse(0);
        indexSeed = 16384 >>> 14 | 16384 << ~14 + 1;
        mask = (-1 >>> 140 | -1 << ~140 + 1) & ~0;
        seedB = Long.reverse(796546888383885726L);
        cancelFlag = 256 >>> 104 | 256 << ~104 + 1;
        decodedSize = Integer.reverse(1073741824);
        encodedSize = (4 >>> 225 | 4 << ~225 + 1) & ~0;
        // The sizes must be computed before the arrays are allocated, and encodedStrings must
        // exist before initStrings writes into it.
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        initStrings();
    }

    // Decrypts and caches the string at the given index; looked up by name in bootstrap.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two constants to give the 64 bits of DES key material.
        long l2 = l ^ 0x25L ^ 0xCF531DC23A08A5B2L;
        // A cached entry returns at once without building a cipher.
        Object object = decodedStrings[n];
        if (object == null) {
            long l3;
            SecretKeyFactory secretKeyFactory;
            // A failure to obtain either the cipher or the key factory becomes a RuntimeException
            // with a decoded message.
            try {
                object = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(DescriptorDecoder.decode("", (byte)17, 67));
            }
            // Spreads l2 big-endian over 8 bytes: byte i is (l2 << 8i) >>> 56, so byte 1 holds
            // bits 55 down to 48.
            final byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            l3 = 1L;
            while (l3 < 8L) {
                byArray[(int)l3] = (byte)(l2 << l3 * 8L >>> 56);
                l3 += 1L;
            }
            ((Cipher)object).init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64-decodes, decrypts and stores the UTF-8 text, so later calls with the same n
            // skip this work; n outside 0 to 1 throws ArrayIndexOutOfBoundsException.
            decodedStrings[n] = new String(((Cipher)object).doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    /**
     * Builds a decrypting cipher from initKey the same way a() builds it from its argument, then
     * fills encodedStrings; any throwable, checked or not, escapes the static initializer through
     * rethrow.
     */
    private static void initStrings() {
        try {
            int n;
            initKey = 8758947796572680437L;
            long l2 = initKey ^ 0xCF531DC23A08A5B2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                byArray[n2] = (byte)(l2 << (long)n2 * 8L >>> 56);
                ++n2;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // n3 is 1, so the loop body runs once with n2 = 0 and fills both encodedStrings slots.
            int n3 = n = (int)1L;
            n2 = 0;
            while (n2 < n3) {
                switch (n2) {
                    case 0: {
                        encodedStrings[0] = MessageDecoder6.decode("", (byte)15, 69);
                        encodedStrings[1] = Base64Decoder.decode("", (byte)15, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = MessageDecoder7.decode("", (byte)15, 65);
                        encodedStrings[1] = StringDecryptor13.decode("", (byte)15, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecryptor3.decode("", (byte)15, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = DecoderTwelve.decode("", (byte)15, 66);
                        break;
                    }
                }
                ++n2;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Looks up a static method of this class whose descriptor is decoded at runtime,
            // adapts it with asType to the requested methodType, and wraps it in a
            // MutableCallSite; CallSiteLinkage.site then checks the resulting target type.
            return new MutableCallSite(lookup.findStatic(AntiBotListener.class, new String(new byte[]{(byte)97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder1.decode("", (byte)23, 69), AntiBotListener.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // A failed lookup is rethrown with the requested name and type in its message and the
            // original exception as its cause.
            throw new RuntimeException(DecoderEleven.decode("", (byte)23, 66) + string + DecoderThree.decode("", (byte)23, 66) + methodType.toString(), exception);
        }
    }

    /**
     * Priority -32 is BungeeCord's EventPriority.LOW.
     */
    @EventHandler(priority = -32)
    public void onChat(ChatEvent event) {
        // A chat event that is already cancelled is left alone, so another handler's decision is
        // neither repeated nor answered.
        if (event.isCancelled()) {
            return;
        }

        Connection sender = event.getSender();
        // Only player senders are checked; other connections pass through untouched.
        if (sender instanceof ProxiedPlayer) {
            AntiBotPlayer antiBotPlayer = this.plugin.getPlayerManager().getPlayer(sender);
            NullableText result = this.plugin.getListenerHub().handleChat(antiBotPlayer, event.getMessage(), event.isCommand());
            // A non-null result asks for the message to be blocked, and since cancelFlag is 1 the
            // event is cancelled; the result's text is an optional reply, sent only when present.
            if (result != null) {
                event.setCancelled(cancelFlag != 0);
                String s = result.getText();
                if (s != null) {
                    antiBotPlayer.send2(s);
                }
            }
        }
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        // The player is resolved through the player manager before the hub sees the disconnect.
        this.plugin.getListenerHub().handleDisconnect(this.plugin.getPlayerManager().getPlayer(event.getPlayer()));
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // for the first server switch:
        if (event.getFrom() == null) {
            ProxiedPlayer proxiedPlayer = event.getPlayer();
            AntiBotPlayer antiBotPlayer = this.plugin.getPlayerManager().getPlayer(proxiedPlayer);
            // Join handling runs only when injectHandler returns true; on false the join is
            // skipped.
            if (ClientSettingsHandler.injectHandler(this.plugin, proxiedPlayer, antiBotPlayer)) {
                try {
                    this.plugin.getListenerHub().handleJoin(antiBotPlayer);
                } catch (Exception exception) {
                    // Logs the failure using index 0 and the key keyA ^ keyB, then sends the
                    // player the string for index indexSeed & mask, which is 1.
                    Logger2.error(AntiBotListener.decryptSiteA(slot, keyA ^ keyB), exception, new Object[argCount]);
                    antiBotPlayer.sendPacketAsync(AntiBotListener.decryptSiteB(indexSeed & mask, seedB));
                }
            }
        }
    }

    // Throws a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * Links cell 0 on the first call and invokes its target with (n, l); a LinkageError raised
     * while linking is stored and rethrown on this call and every later one.
     */
    private static String decryptSiteA(int n, long l) {
        int n2 = 0;
        CallSiteLinkage object = CallSiteLinkage.cells.get(n2);
        if (object == null) {
            try {
                // keep can lose a race with another thread, so the entry it returns, not the one
                // built here, is the one used.
                object = CallSiteLinkage.keep(n2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                object = CallSiteLinkage.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite) object.get()).getTarget();
            // invokeExact requires the exact (int, long)String shape that decryptType supplies.
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, including checked ones.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle of the bootstrap method that both call-site methods share; failure
     * turns reflective exceptions into the matching LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        int n = 1;
        CallSiteLinkage object = CallSiteLinkage.cells.get(n);
        if (object == null) {
            try {
                object = CallSiteLinkage.keep(n, MethodHandles.lookup().findStatic(AntiBotListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                object = CallSiteLinkage.keep(n, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                object = CallSiteLinkage.keep(n, null, linkageError);
            }
        }
        return (MethodHandle)object.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the signature that bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Builds (int, long)String, the type requested for each call site and checked in site.
     */
    private static MethodType decryptType() {
        Class[] classArray = new Class[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Works like decryptSiteA, but with its own call site kept in cell 2.
     */
    private static String decryptSiteB(int n, long l) {
        int n2 = 2;
        CallSiteLinkage object = CallSiteLinkage.cells.get(n2);
        if (object == null) {
            try {
                object = CallSiteLinkage.keep(n2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                object = CallSiteLinkage.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle = ((CallSite) object.get()).getTarget();
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking; cells keeps one such
     * entry for each linkage slot.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet writes only into an empty slot, so concurrent first callers all get the
         * same entry, and a failure stays stored just as a success does.
         */
        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * The stored error is thrown on every call, so a failed link keeps failing rather than
         * being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[2] is the requested MethodType, and the result must be a CallSite whose target
         * has exactly that type; otherwise WrongMethodTypeException or ClassCastException is
         * thrown, and any non-Error is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            Object o;
            try {
                o = bootstrap.invokeWithArguments(arguments);
                if (o instanceof CallSite) {
                    CallSite callSite = (CallSite)o;
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return o;
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is Lookup;
         * arguments[2] is taken as a Class, and the bootstrap's result passes through an identity
         * handle of that type, which converts it as invoke allows.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            Object object;
            try {
                MethodType methodType;
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    methodType = MethodType.methodType((Class<?>) arguments[2]);
                    object = MethodHandles.identity(methodType.returnType()).invoke(bootstrap.invokeWithArguments(arguments));
                    return object;
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the reflective exception is mapped
         * to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other kind becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException bootstrap) {
            if (bootstrap.getCause() instanceof LinkageError) {
                return (LinkageError)bootstrap.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(bootstrap.getMessage());
            if (bootstrap instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(bootstrap.getMessage());
            }
            if (bootstrap instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(bootstrap.getMessage());
            }
            if (bootstrap instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(bootstrap.getMessage());
            }
            // The cause is the reflective exception's own cause when it has one, and the exception
            // itself otherwise.
            linkageError.initCause(bootstrap.getCause() != null ? bootstrap.getCause() : bootstrap);
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            // Three slots: 0 and 2 for the two call sites, 1 for the bootstrap handle.
            cells = new AtomicReferenceArray(3);
        }
    }
}
