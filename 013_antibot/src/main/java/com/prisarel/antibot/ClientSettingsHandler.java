/*
 * Netty inbound handler for a BungeeCord player's channel that forwards each ClientSettings
 * packet's locale and view distance to the plugin's handler for that player's verification
 * session, and passes every message on unchanged. installHandler reaches the player's
 * ChannelWrapper through a reflected UserConnection field, checks that a named handler exists in
 * the pipeline, and inserts a new instance after a named handler; otherwise it disconnects the
 * player and, in debug mode, logs the pipeline's handler names. Every string constant comes from a
 * lookupStringN method, which lazily links a call site, caches it in CallSiteLinkage.cells, and
 * invokes its target with a slot index and a key. The static initializer must fill
 * encryptedStrings through initEncryptedStrings before any lookup runs, because method a reads
 * that array.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.netty.ChannelWrapper;
import net.md_5.bungee.protocol.DefinedPacket;
import net.md_5.bungee.protocol.PacketWrapper;
import net.md_5.bungee.protocol.packet.ClientSettings;

/**
 * Sharable lets Netty accept an instance in more than one pipeline, but installHandler builds a
 * fresh instance for each player, so per-player fields are not shared.
 */
@ChannelHandler.Sharable
public class ClientSettingsHandler extends ChannelInboundHandlerAdapter {
    /**
     * Cache of plain text, one entry per slot index 0 to 12; an entry stays null until method a
     * first decodes that slot.
     */
    private static final String[] decryptedStrings = new String[13];
    /**
     * Base64 cipher text for the same 13 slots, filled once by initEncryptedStrings and read by
     * method a.
     */
    private static final String[] encryptedStrings = new String[13];
    /**
     * Public pipeline label resolved once from slot 10 during class initialization.
     */
    public static final String handlerLabel;
    /**
     * Resolved once and reused for every player; installHandler reads it without a null check
     * because the static block refuses to finish when it is null.
     */
    private static final Field channelWrapperField;
    static {
        // Must run first: every lookup below ends in a read of encryptedStrings, which would still
        // be all null otherwise.
        initEncryptedStrings();
        handlerLabel = lookupString0(10, Long.reverse(-217834850630507823L));
        // Passes index 0 to pick which ChannelWrapper-typed field of UserConnection to use.
        channelWrapperField = ReflectionHelper.findFieldOfType(UserConnection.class, ChannelWrapper.class, 0);
        // Resolves slot 11 during class initialization; the returned text is not kept.
        lookupString1(11, Long.reverse(-217834850630507823L));
        // Throwing here makes class initialization fail, so no instance can ever be created or
        // installed without a usable field.
        if (channelWrapperField == null) {
            throw new IllegalArgumentException(lookupString2(12, Long.reverse(-217834850630507823L)));
        }
    }

    // Links each string call site to the decryption method
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ClientSettingsHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.restore("",
                    (byte) 32, 70), ClientSettingsHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCatalogC.restore("",
                    (byte) 32, 70) + name + StringDecoderA.unmask("",
                    (byte) 32, 68) + type.toString(), e);
        }
    }

    /**
     * Used only to reach the handler that receives the settings update.
     */
    private final AntiBotPlugin connectionManager;
    /**
     * Identifies the player's verification session; its online state gates each update.
     */
    private final SessionKey verificationSession;
    /**
     * Private so the only way to create an instance is installHandler, which pairs it with one
     * player's session.
     */
    private ClientSettingsHandler(AntiBotPlugin connectionManager, SessionKey verificationSession) {
        this.connectionManager = connectionManager;
        this.verificationSession = verificationSession;
    }

    /**
     * Runs once from the static block and fills all 13 encryptedStrings entries before any lookup
     * can read them.
     */
    private static void initEncryptedStrings() {
        long desKey = -8410491949930750107L;
        long taint = desKey ^ 0x9f545de0d20760ffL;
        try {
            Cipher desCipher =
                    Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Key bytes are taken big-endian from the long: byte i holds bits 63-8i down to 56-8i.
            byte[] material = new byte[8];
            int i = 0;
            material[i] = (byte) (taint >>> 56);
            while (i < 8) {
                // Shifting left by 8*i and then right by 56 isolates one byte; for i = 0 that is
                // the top byte and for i = 7 the lowest byte.
                material[i] = (byte) ((int) (taint << i * 8 >>> 56));
                i++;
            }
            DESKeySpec spec = new DESKeySpec(material);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            desCipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            i = 0;
            // With bound 1 the loop runs once with i = 0, so the case 0 branch is the one that
            // fills entries 0 to 12.
            int bound = 1;
            while (i < bound) {
                switch (i) {
                    case 4:
                        encryptedStrings[0] = MessageCatalogQ.decode("", (byte) 117, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogU.reveal("", (byte) 117, 69);
                        encryptedStrings[1] = MessageCatalogE.decrypt("", (byte) 117, 66);
                        encryptedStrings[2] = DescriptorCatalog.decode("", (byte) 117, 65);
                        encryptedStrings[3] = MessageCatalogC.reveal("", (byte) 117, 69);
                        encryptedStrings[4] = DescriptorCatalog.reveal("", (byte) 117, 69);
                        encryptedStrings[5] = StringDecoderD.restore("", (byte) 117, 70);
                        encryptedStrings[6] = MessageCatalogQ.unscramble("", (byte) 117, 67);
                        encryptedStrings[7] = MessageCatalogC.restore("", (byte) 117, 70);
                        encryptedStrings[8] = MessageCatalogS.reveal("", (byte) 117, 69);
                        encryptedStrings[9] = MessageCatalogS.decrypt("", (byte) 117, 66);
                        encryptedStrings[10] = StringDecoder08.reveal("", (byte) 117, 69);
                        encryptedStrings[11] = StringDecoderTwo.restore("", (byte) 117, 70);
                        encryptedStrings[12] = ErrorMessageDecoder.unscramble("", (byte) 117, 67);
                        break;
                    case 0:
                        // Each entry must be Base64 text, because method a passes it to
                        // Base64.getDecoder before decrypting.
                        encryptedStrings[0] = MessageCatalogP.unmask("", (byte) 117, 68);
                        encryptedStrings[1] = StringDecoder08.restore("", (byte) 117, 70);
                        encryptedStrings[2] = DescriptorStringDecoder.decode("", (byte) 117, 65);
                        encryptedStrings[3] = StringDecoder08.reveal("", (byte) 117, 69);
                        encryptedStrings[4] = StringDecoderD.reveal("", (byte) 117, 69);
                        encryptedStrings[5] = DescriptorCatalog.decrypt("", (byte) 117, 66);
                        encryptedStrings[6] = MessageCatalogV.restore("", (byte) 117, 70);
                        encryptedStrings[7] = MessageCatalogF.restore("", (byte) 117, 70);
                        encryptedStrings[8] = MessageCatalogP.decrypt("", (byte) 117, 66);
                        encryptedStrings[9] = StringDecoderEleven.decrypt("", (byte) 117, 66);
                        encryptedStrings[10] = MessageCatalogA.restore("", (byte) 117, 70);
                        encryptedStrings[11] = StringDecoder09.decrypt("", (byte) 117, 66);
                        encryptedStrings[12] = MessageCatalogV.unscramble("", (byte) 117, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCatalogP.unmask("", (byte) 117, 68);
                        break;
                }
                i++;
            }
        } catch (Throwable t) {
            // Hands any failure, checked or not, up to the static block unchanged, where it stops
            // class initialization.
            throw rethrow(t);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler treats the throw as
     * unchecked while the erased cast lets the original Throwable escape as-is; the return type
     * only exists so callers can write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PacketWrapper) {
            DefinedPacket packet = ((PacketWrapper) msg).packet;
            // Settings packets that arrive while the session reports offline are ignored, not
            // queued.
            if (packet instanceof ClientSettings && this.verificationSession.isOnline()) {
                ClientSettings clientSettings = (ClientSettings) packet;
                String localeString = clientSettings.getLocale();
                byte viewDistance = clientSettings.getViewDistance();
                // Locale is passed as sent by the client, and view distance as its raw byte value.
                this.connectionManager.getHandler().updateClientSettings(this.verificationSession, localeString, viewDistance);
            }
        }
        // Runs for every message, inspected or not, so later handlers in the pipeline still
        // receive it.
        super.channelRead(ctx, msg);
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int bound, long desKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's value XORed with 0x5a and with the same constant
        // initEncryptedStrings uses, so each caller's key argument only works together with that
        // mixing.
        desKey = desKey ^ 0x5aL ^ 0x9f545de0d20760ffL;
        Cipher desCipher = null;
        SecretKeyFactory factory = null;
        // The array is read and written without locking.
        if (decryptedStrings[bound] == null) {
            try {
                desCipher =
                        Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // The original exception is dropped here; only the fixed message is reported.
                throw new RuntimeException(MessageCatalogU.reveal("", (byte) 31, 69));
            }
            byte[] material = new byte[8];
            int i = 0;
            // Same big-endian byte extraction as in initEncryptedStrings.
            material[i] = (byte) (desKey >>> 56);
            while (i < 8) {
                material[i] = (byte) ((int) (desKey << i * 8 >>> 56));
                i++;
            }
            DESKeySpec spec = new DESKeySpec(material);
            desCipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // Order matters: Base64 decode, then decrypt, then read the bytes as UTF-8; a wrong
            // key normally surfaces as BadPaddingException from doFinal.
            decryptedStrings[bound] = new String(desCipher.doFinal(
                    Base64.getDecoder().decode(encryptedStrings[bound])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[bound];
    }

    /**
     * Returns true only when the handler was inserted; both failure paths disconnect the player
     * and return false.
     */
    public static boolean installHandler(AntiBotPlugin guardContext, ProxiedPlayer player, SessionKey verificationSession) {
        try {
            // Works because the static block guaranteed channelWrapperField is non-null; a wrong
            // player type makes get throw, which the catch below handles.
            ChannelWrapper channelWrapper = (ChannelWrapper) channelWrapperField.get(player);
            ChannelPipeline pipeline = channelWrapper.getHandle().pipeline();
            // Insertion is attempted only when the handler named by slot 0 is already in the
            // pipeline.
            if (pipeline.get(lookupString3(0, Long.reverse(-6414787937892310319L) ^ Long.reverse(6485183463413514240L))) != null) {
                // Netty's addAfter throws if the base name is absent or the new name is already
                // taken; either case lands in the catch block.
                pipeline.addAfter(lookupString4(1, Long.reverse(-217834850630507823L)), lookupString5(2, Long.reverse(-217834850630507823L)), new ClientSettingsHandler(guardContext, verificationSession));
                return true;
            } else {
                // The player is removed when the expected handler is missing, since settings could
                // not be tracked for this connection.
                player.disconnect(TextComponent.fromLegacyText(lookupString6(3, Long.reverse(-6414787937892310319L) ^ Long.reverse(6485183463413514240L))));
                if (Logger2.isDebug()) {
                    StringBuilder pipelineList = new StringBuilder();
                    {
                        // Format template applied to each handler's position number.
                        String template = lookupString7(4, Long.reverse(-6414787937892310319L) ^ Long.reverse(6485183463413514240L));
                        int index = 0;
                        // ChannelPipeline.toMap is ordered by pipeline position, so the index
                        // counts handlers from the head starting at 0; with three handlers the
                        // entries get 0, 1 and 2.
                        Set<String> keys = pipeline.toMap().keySet();
                        Iterator<String> it = keys.iterator();
                        while (it.hasNext()) {
                            String name = it.next();
                            pipelineList.append(lookupString8(5, Long.reverse(-217834850630507823L))).append(String.format(template, index++)).append(name);
                        }
                    }
                    // One log line lists the player's name followed by every handler name with its
                    // position.
                    Logger2.info(lookupString9(6, Long.reverse(-217834850630507823L)) + player.getName() + lookupString10(7, Long.reverse(-6414787937892310319L) ^ Long.reverse(6485183463413514240L)) + pipelineList);
                }
            }
        } catch (Exception e) {
            // Any exception is logged in full, and then the player is disconnected with the
            // exception's message appended.
            Logger2.error(lookupString11(8, Long.reverse(-6414787937892310319L) ^ Long.reverse(6485183463413514240L)), e);
            player.disconnect(TextComponent.fromLegacyText(lookupString12(9, Long.reverse(-217834850630507823L)) + e.getMessage()));
        }
        return false;
    }

    /**
     * Pattern shared by every lookupString method: link once, cache the link or its LinkageError
     * in a fixed cell, then invoke the target with (slot, key). Cell 0 belongs to this method.
     */
    private static String lookupString0(int slot, long callSiteKey) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                // Storing the error means every later call rethrows the same LinkageError instead
                // of retrying the link.
                callSite = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the (int, long) to String shape exactly; the String cast and the
            // primitive arguments supply it, and site already checked that the target has that
            // type.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(slot, callSiteKey);
        } catch (Throwable e) {
            // Rethrows the failure unchanged and unchecked, so callers see the original exception.
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cached in cell 1, which is why lookupString1 and later use cell N+1 instead of N.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage result = CallSiteLinkage.cells.get(1);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(ClientSettingsHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached like any other link failure.
                result = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                result = CallSiteLinkage.keep(1, null, e);
            }
        }
        // Throws the cached error if the lookup failed, on this and every later call.
        return (MethodHandle) result.get();
    }

    /**
     * Signature of a call-site bootstrap: lookup, name and requested type in, call site out as
     * Object.
     */
    private static MethodType bootstrapType() {
        MethodType type = MethodType.methodType(Object.class, new Class[]{
                MethodHandles.Lookup.class, String.class, MethodType.class
        });
        return type;
    }

    /**
     * Must equal the type at every invokeExact call, or site rejects the call site with
     * WrongMethodTypeException.
     */
    private static MethodType decryptStringType() {
        MethodType type = MethodType.methodType(String.class, new Class[]{
                int.class, long.class
        });
        return type;
    }

    /**
     * Uses cell 2; the slot argument and the cell index differ because cell 1 holds the bootstrap
     * handle.
     */
    private static String lookupString1(int slot, long callSiteKey) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(slot, callSiteKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 3; its result supplies the message thrown when the ChannelWrapper field is missing.
     */
    private static String lookupString2(int slot, long callSiteKey) {
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(slot, callSiteKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 4; from here on the key parameter is named registryKey, but the linking steps are the
     * same.
     */
    private static String lookupString3(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(4);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 5; supplies the base handler name for addAfter.
     */
    private static String lookupString4(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(5);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 6; supplies the name under which the new handler is registered.
     */
    private static String lookupString5(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(6);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 7; supplies the disconnect text used when the expected handler is absent.
     */
    private static String lookupString6(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(7);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 8; supplies the per-handler index format template.
     */
    private static String lookupString7(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(8);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 9; supplies the separator placed before each handler entry.
     */
    private static String lookupString8(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(9);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 10; supplies the leading text of the debug log line.
     */
    private static String lookupString9(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(10);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 11; supplies the text placed between the player name and the handler list.
     */
    private static String lookupString10(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(11);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 12; supplies the error log message for the catch block.
     */
    private static String lookupString11(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(12);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 13, the last of the 14 cells.
     */
    private static String lookupString12(int slot, long registryKey) {
        CallSiteLinkage registryCall = CallSiteLinkage.cells.get(13);
        if (registryCall == null) {
            try {
                registryCall = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError e) {
                registryCall = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) registryCall.get()).getTarget().invokeExact(slot, registryKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, never replaced once stored.
     */
    private static final class CallSiteLinkage {
        /**
         * Fourteen cells: one for the bootstrap handle and thirteen for the lookupString methods.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(14);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; reading the cell back gives every
         * racing thread that same winner, so all of them share one call site.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again on each call, so a failed link fails the same way every
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the requested MethodType; the result is accepted only if it is a
         * CallSite whose target has exactly that type.
         */
        static Object site(MethodHandle entry, Object... args) {
            try {
                Object site = entry.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle whose first parameter is Lookup and that takes at least two
         * parameters, then passes its result through identity on the class in args[2], which
         * checks the value against that class.
         */
        static Object constant(MethodHandle entry, Object... args) {
            try {
                if (entry.type().parameterCount() < 2 || entry.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(entry.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the reflective exception maps to
         * its matching error type, keeping the cause, or the exception itself when there is no
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            } else if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            } else if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            } else {
                error = new IncompatibleClassChangeError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked-throw method as rethrow: the erased cast lets any Throwable leave without
         * being declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
