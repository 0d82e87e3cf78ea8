/*
 * Adds a Netty inbound handler to a connected player's channel pipeline. For each ClientSettings
 * packet it sees while the player's handle asks for tracking, it reports the locale and view
 * distance to the event bus of the owning ConnectionEvent. injectHandler reaches the pipeline
 * through a ChannelWrapper field of UserConnection, read by reflection, and inserts a new
 * interceptor after a named handler; if that handler is absent it disconnects the player instead.
 * Every message and handler name is a string produced at run time. Each decryptSiteN call goes
 * through a lazily linked call site of type (int, long) to String, and bootstrapCallSite builds
 * such a site over the static method a, which decrypts one entry of decodedTexts and caches it.
 * The static initializer must finish first, because it fills the arrays and key fields that all
 * later calls read.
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
 * Sharable tells Netty that one instance may sit in several pipelines. injectHandler still creates
 * a new instance per call, and the instance fields are final, set only by the constructor.
 */
@ChannelHandler.Sharable
public class PacketSettingsInterceptor extends ChannelInboundHandlerAdapter {

    /**
     * Base64 text of the encrypted entries, written by initTexts; a(index, key) decrypts
     * decodedTexts[index].
     */
    private static String[] decodedTexts;
    /**
     * Decrypted strings by index. A slot is null until a decrypts that index, and after that the
     * stored value is returned without decrypting again.
     */
    private static String[] decodedCache;
    /**
     * pipelineKey is XORed with pipelineKeyMask to form the key that goes with decryptText for the
     * handler lookup in injectHandler.
     */
    private static long pipelineKey = Long.reverse(8187960462447057516L);
    private static long pipelineKeyMask = Long.reverse(3602879701896396800L);
    /**
     * Set in the static initializer. Each keySeed field is passed, alone or XORed with another, as
     * the long key of exactly one decryptSite call. The order of assignment does not matter, as
     * long as all of them are set before the first call that reads them.
     */
    private static long keySeedOne;
    private static long keySeedTwo;
    private static long keySeedThree;
    private static long keySeedFour;
    private static long keySeedFive;
    private static long keySeedSix;
    /**
     * Assigned inside initTexts, not in the static block; initTexts XORs it with a constant to
     * build its 8-byte key.
     */
    private static long cipherSeed;
    private static long keySeedSeven;
    private static long keySeedEight;
    private static long keySeedNine;
    private static long keySeedTen;
    private static long keySeedEleven;
    private static long keySeedTwelve;
    private static long keySeedThirteen;
    private static long keySeedFourteen;
    private static long keySeedFifteen;
    private static long keySeedSixteen;
    private static long keySeedSeventeen;
    /**
     * Supplies the event bus that receives the reported settings.
     */
    private final ConnectionEvent sessionManager;
    /**
     * The player's handle; its shouldTrackSettings result decides, packet by packet, whether
     * settings are reported.
     */
    private final PlayerHandle clientSession;
    /**
     * Reflective handle to the UserConnection field whose value injectHandler casts to
     * ChannelWrapper. It is resolved once in the static initializer, and a null result aborts
     * class initialization.
     */
    private static final Field connectionChannelField;

    /**
     * textCount sizes decodedTexts and textCapacity sizes decodedCache. Both come from the same
     * expression, so every encoded index has a cache slot.
     */
    private static int textCount;
    /**
     * The mask fields are int indexes, used alone or ANDed in pairs, that pick which entry a
     * decryptSite call returns; each one is paired with a key at its call site.
     */
    private static int maskA;
    private static int maskB;
    private static int maskC;
    private static int maskD;
    private static int maskE;
    private static int maskF;
    private static int maskG;
    private static int maskH;
    private static int maskI;
    private static int maskJ;
    private static int maskK;
    private static int maskL;
    private static int maskM;

    /**
     * injectHandler returns injectedFlag != 0 after a successful insert and resultFlag != 0 on
     * every other path, so these two fields fix its boolean results.
     */
    private static int injectedFlag;
    private static int resultFlag;

    /**
     * Position argument given to ReflectionUtil.findFieldByIndex when the static initializer
     * locates the ChannelWrapper field.
     */
    private static int indexDes;
    private static int lengthTwo;
    /**
     * Index for the decryptSite3 call that names the handler injectHandler checks for. It is set
     * by its own initializer, which runs before the static block.
     */
    private static int decryptText = 0 >>> 211 | 0 << -211;
    private static int textCapacity;
    /**
     * listIndex, payloadSize and counterStart shape the debug listing: payloadSize is the length
     * of each String.format argument array, listIndex is the slot that receives the running
     * counter, and counterStart is the counter's first value.
     */
    private static int listIndex;
    private static int counterStart;
    private static int payloadSize;

    /**
     * Public and final, produced by decryptSite0 during class initialization, so it is fixed once
     * the class is loaded.
     */
    public static final String pipelineHandlerName;

    /**
     * Index for the decryptSite4 call that names the existing handler the interceptor is placed
     * after.
     */
    private static int pipelineNameKeyIndex = (65536 >>> 80 | 65536 << ~80 + 1) & ~0;

    static {
        // Keys and masks are assigned before any decrypt step because initTexts and every
        // decryptSite call below read them.
        keySeedFourteen = Long.reverse(8187960462447057516L);
        keySeedSix = Long.reverse(3602879701896396800L);
        maskD = (Integer.MIN_VALUE >>> 190 | Integer.MIN_VALUE << ~190 + 1) & ~0;
        keySeedNine = Long.reverse(8187960462447057516L);
        keySeedFifteen = Long.reverse(3602879701896396800L);
        injectedFlag = Integer.reverse(Integer.MIN_VALUE);
        maskH = (786432 >>> 146 | 786432 << -146) & ~0;
        keySeedThirteen = Long.reverse(4873311136702372460L);
        maskE = (1024 >>> 72 | 1024 << ~72 + 1) & ~0;
        maskI = -1 >>> 179 | -1 << ~179 + 1;
        keySeedFour = Long.reverse(4873311136702372460L);
        counterStart = Integer.reverse(0);
        maskG = (640 >>> 199 | 640 << -199) & ~0;
        keySeedTwo = Long.reverse(8187960462447057516L);
        keySeedSeven = Long.reverse(3602879701896396800L);
        payloadSize = Integer.reverse(Integer.MIN_VALUE);
        listIndex = Integer.reverse(0);
        maskL = Integer.reverse(1610612736);
        keySeedTen = Long.reverse(4873311136702372460L);
        maskK = -1073741823 >>> 94 | -1073741823 << -94;
        keySeedEleven = Long.reverse(4873311136702372460L);
        maskF = (33554432 >>> 182 | 33554432 << -182) & ~0;
        keySeedFive = Long.reverse(8187960462447057516L);
        keySeedSixteen = Long.reverse(3602879701896396800L);
        maskC = Integer.reverse(-1879048192);
        maskJ = -1 >>> 214 | -1 << ~214 + 1;
        keySeedThree = Long.reverse(4873311136702372460L);
        resultFlag = Integer.reverse(0);
        textCapacity = Integer.reverse(-1342177280);
        textCount = Integer.reverse(-1342177280);
        maskM = Integer.reverse(1342177280);
        keySeedTwelve = Long.reverse(4873311136702372460L);
        indexDes = 0 >>> 57 | 0 << -57;
        maskB = (11534336 >>> 116 | 11534336 << ~116 + 1) & ~0;
        maskA = -1 >>> 128 | -1 << ~128 + 1;
        keySeedOne = Long.reverse(4873311136702372460L);
        lengthTwo = 12288 >>> 74 | 12288 << ~74 + 1;
        keySeedSeventeen = Long.reverse(8187960462447057516L);
        keySeedEight = Long.reverse(3602879701896396800L);
        // Both arrays must exist before initTexts writes to decodedTexts and before any
        // decryptSite call reaches the cache in a.
        decodedCache = new String[textCapacity];
        decodedTexts = new String[textCount];
        // Any throwable raised here is rethrown unchanged and aborts class initialization.
        initTexts();
        pipelineHandlerName = decryptSite0(maskM, keySeedTwelve);
        // If no field is found, the check below throws, so the class fails to initialize and
        // injectHandler never runs with a null field.
        connectionChannelField = ReflectionUtil.findFieldByIndex(UserConnection.class, ChannelWrapper.class, indexDes);
        // The returned string is not kept. The call links call-site cell 2 now, so a linking error
        // there surfaces during class initialization.
        decryptSite1(maskB & maskA, keySeedOne);
        if (connectionChannelField == null) {
            throw new IllegalArgumentException(decryptSite2(lengthTwo, keySeedSeventeen ^ keySeedEight));
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext context, Object object) throws Exception {
        // Only wrapped protocol packets are examined; anything else goes straight to the next
        // handler.
        if (object instanceof PacketWrapper) {
            DefinedPacket packetEntry = ((PacketWrapper) object).packet;
            // shouldTrackSettings is asked for each packet, so tracking can change during a
            // session without removing the handler.
            if (packetEntry instanceof ClientSettings && clientSession.shouldTrackSettings()) {
                ClientSettings clientSettings = (ClientSettings) packetEntry;
                String locale = clientSettings.getLocale();
                byte viewDistance = clientSettings.getViewDistance();
                // This call returns before the packet is forwarded below, so the listener runs
                // while the packet is held in this handler.
                sessionManager.getEventBus().onClientSettings(clientSession, locale, viewDistance);
            }
        }
        // Always forwards the object, tracked or not, so later handlers still see every packet.
        // Without this call, inbound traffic would stop at this handler.
        super.channelRead(context, object);
    }

    // Looked up by the name "a" from bootstrapCallSite, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException{
        // The caller's key is XORed with two constants. A key that does not match the entry makes
        // doFinal throw or yield other bytes, and on success that result is what gets cached.
        long keyValue = (key ^ 0x4cL) ^ 0x6a61099a1274a1a3L;
        // Decryption happens only on a cache miss. If two threads miss at once, both may decrypt,
        // and the later store is the one kept.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            // Failure to obtain either the cipher or the key factory is rethrown as a
            // RuntimeException, and nothing is cached.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderF.decode("", (byte) 65, 66));
            }

            // Splits keyValue into 8 big-endian bytes. For keyValue 0x0102030405060708, offset 1
            // shifts left by 8 and then right by 56 to give 0x02, and offset 7 gives 0x08.
            byte[] derivedKey = new byte[8];
            derivedKey[0] = (byte) (keyValue >>> 56);
            for (int offset = 1; offset < 8; ++offset) {
                derivedKey[offset] = (byte) (keyValue << (offset << 3) >>> 56);
            }
            // Decrypts with an all-zero 8-byte IV. DESKeySpec reads the first 8 bytes of
            // derivedKey, which is exactly 8 long.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(derivedKey)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read as UTF-8. An index past the array or
            // a null entry throws here, and the slot stays null.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decodedTexts[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Private, so instances come only from injectHandler, which makes one per injected pipeline.
     */
    private PacketSettingsInterceptor(ConnectionEvent sessionManager, PlayerHandle clientSession) {
        this.sessionManager = sessionManager;
        this.clientSession = clientSession;
    }

    public static boolean injectHandler(ConnectionEvent sessionManager, ProxiedPlayer player, PlayerHandle clientSession) {
        try {
            // Field.get throws IllegalArgumentException if the player object is not a
            // UserConnection, and the catch below handles it.
            ChannelWrapper channelWrapper = (ChannelWrapper) connectionChannelField.get(player);
            ChannelPipeline pipeline = channelWrapper.getHandle().pipeline();
            // The interceptor is inserted only when a handler with this name is present.
            if (pipeline.get(decryptSite3(decryptText, pipelineKey ^ pipelineKeyMask)) != null) {
                // Netty's addAfter throws if the base handler is missing or the new name is
                // already taken. Either case lands in the catch, which disconnects the player.
                pipeline.addAfter(decryptSite4(pipelineNameKeyIndex, keySeedFourteen ^ keySeedSix), decryptSite5(maskD, keySeedNine ^ keySeedFifteen), new PacketSettingsInterceptor(sessionManager, clientSession));
                return injectedFlag != 0;
            }
            // Reached only when the checked handler is absent. The player is dropped and the
            // method falls through to the resultFlag result.
            player.disconnect(TextComponent.fromLegacyText(decryptSite6(maskH, keySeedThirteen)));
            if (ActionLog.isDebugEnabled()) {
                // Builds one entry per handler name: a separator, then the counter formatted by
                // namePattern, then the name.
                StringBuilder joinedNames = new StringBuilder();
                String namePattern = decryptSite7(maskE & maskI, keySeedFour);
                int startIndex = PacketSettingsInterceptor.counterStart;
                // toMap keeps pipeline order, so each counter value matches a handler's position,
                // counting up from counterStart.
                for (Object handlerKey : pipeline.toMap().keySet()) {
                    joinedNames.append(decryptSite8(maskG, keySeedTwo ^ keySeedSeven));
                    // A fresh array for each entry, sized payloadSize, with the boxed counter in
                    // slot listIndex; any other slots stay null.
                    Object[] nameArgs = new Object[payloadSize];
                    nameArgs[listIndex] = startIndex++;
                    joinedNames.append(String.format(namePattern, nameArgs)).append(handlerKey);
                }
                ActionLog.debug(decryptSite9(maskL, keySeedTen) + player.getName() + decryptSite10(maskK, keySeedEleven) + joinedNames);
            }
        } catch (Exception exception) {
            // Any exception from reflection, pipeline changes or string lookup is logged, and the
            // player is disconnected with the exception message appended; a null message appears
            // as the text null.
            ActionLog.logError(decryptSite11(maskF, keySeedFive ^ keySeedSixteen), exception);
            player.disconnect(TextComponent.fromLegacyText(decryptSite12(maskC & maskJ, keySeedThree) + exception.getMessage()));
        }
        return resultFlag != 0;
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType) to Object. It returns a MutableCallSite
     * over the static method a, adapted with asType to the requested type, so a site of type (int,
     * long) to String can call it with invokeExact.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketSettingsInterceptor.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher3.decrypt("", (byte) 3, 67), PacketSettingsInterceptor.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Lookup or conversion failures become a RuntimeException whose message carries the
            // requested name and type, with the original exception kept as the cause.
            throw new RuntimeException(Cipher13.decrypt("", (byte) 3, 67) + name + StringDecoderK.unscramble("", (byte) 3, 68) + type.toString(), exception);
        }
    }

    /**
     * Builds an 8-byte DES key from cipherSeed with the same byte split used in a, initializes a
     * cipher in decrypt mode, then stores the encoded entries into decodedTexts.
     */
    private static void initTexts() {
        try {
            cipherSeed = 3916329529368282510L;
            long keyValue = cipherSeed ^ 0x6a61099a1274a1a3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] derivedKey = new byte[8];
            derivedKey[0] = (byte) (keyValue >>> 56);
            for (int offset = 1; offset < 8; ++offset) {
                derivedKey[offset] = (byte) (keyValue << (offset << 3) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(derivedKey)), new IvParameterSpec(new byte[8]));
            int loopBound = 1;
            // The loop runs once, for index 0, and that case writes slots 0 through 12, so
            // decodedTexts must hold at least 13 entries.
            for (int index = 0; index < loopBound; ++index) {
                switch(index) {
                case 0:
                    decodedTexts[0] = Cipher16.decode("", (byte) 61, 66);
                    decodedTexts[1] = ByteStringDecoder.restore("", (byte) 61, 70);
                    decodedTexts[2] = ProtocolTextDecoder.unmask("", (byte) 61, 69);
                    decodedTexts[3] = ProtocolStrings.unscramble("", (byte) 61, 68);
                    decodedTexts[4] = ChannelTextDecoder.decode("", (byte) 61, 66);
                    decodedTexts[5] = Cipher20.decrypt("", (byte) 61, 67);
                    decodedTexts[6] = Cipher1.decrypt("", (byte) 61, 67);
                    decodedTexts[7] = StringDecoderC.unmask("", (byte) 61, 69);
                    decodedTexts[8] = ErrorTextDecoder.restore("", (byte) 61, 70);
                    decodedTexts[9] = StringDecoderK.decode("", (byte) 61, 66);
                    decodedTexts[10] = Cipher3.decode("", (byte) 61, 66);
                    decodedTexts[11] = StringDecoderE.unscramble("", (byte) 61, 68);
                    decodedTexts[12] = Cipher16.restore("", (byte) 61, 70);
                    break;
                case 1:
                    decodedTexts[0] = ProtocolStrings.restore("", (byte) 61, 70);
                    decodedTexts[1] = Cipher16.decode("", (byte) 61, 66);
                    decodedTexts[2] = DebugMessages.unmask("", (byte) 61, 69);
                    decodedTexts[3] = Cipher3.unscramble("", (byte) 61, 68);
                    decodedTexts[4] = Cipher10.decrypt("", (byte) 61, 67);
                    decodedTexts[5] = Cipher22.decode("", (byte) 61, 66);
                    decodedTexts[6] = ErrorTextDecoder.decrypt("", (byte) 61, 67);
                    decodedTexts[7] = Cipher20.restore("", (byte) 61, 70);
                    decodedTexts[8] = Cipher12.unscramble("", (byte) 61, 68);
                    decodedTexts[9] = StringDecoderB.decrypt("", (byte) 61, 67);
                    decodedTexts[10] = Cipher12.decrypt("", (byte) 61, 67);
                    decodedTexts[11] = ProtocolTextDecoder.unscramble("", (byte) 61, 68);
                    decodedTexts[12] = Cipher10.restore("", (byte) 61, 70);
                    break;
                case 2:
                    decodedTexts[0] = ProtocolStrings.decrypt("", (byte) 61, 67);
                    break;
                case 4:
                    decodedTexts[0] = StringDecoderE.decrypt("", (byte) 61, 67);
                    break;
                }
            }
        } catch (Throwable throwable) {
            // Catches Throwable and rethrows it unchanged through rethrow, so checked cipher
            // exceptions leave this method without a throws clause.
            throw rethrow(throwable);
        }
    }

    /**
     * Throws its argument as is. Because the cast to T is erased, a checked exception passes the
     * compiler as unchecked. The RuntimeException return type only lets callers write throw
     * rethrow(t), and the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links call-site cell 0 on first use and invokes its target with (index, key); later calls
     * reuse the cached site.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                // site requires the bootstrap to return a CallSite whose target type is exactly
                // (int, long) to String, which lets invokeExact below match without conversion.
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                // A linking error is stored in the cell, so every later call rethrows that same
                // error instead of trying to link again.
                linker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Errors and checked throwables from the target pass through unchanged via pass.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap method handle shared by every decryptSite method, and cells 0 and
     * 2 to 13 hold their call sites, which is why cells has 14 slots.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketSettingsInterceptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectionFailure) {
                // failure turns a reflective lookup error into the matching LinkageError, so it is
                // cached and rethrown like any linking error.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectionFailure));
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Signature of a bootstrap method: a lookup, a name and a requested type go in, and a call
     * site comes out as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The type every decryptSite call site must have; invokeExact in those methods relies on an
     * exact match.
     */
    private static MethodType decryptSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Follows the same steps as decryptSite0, using cell 2. Each decryptSite method owns one cell,
     * and two methods sharing a cell would receive the same call site.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 3; supplies the message of the exception thrown when the ChannelWrapper field is not
     * found.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 4; names the handler whose presence injectHandler checks for.
     */
    private static String decryptSite3(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 5; names the handler the interceptor is added after.
     */
    private static String decryptSite4(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 6; gives the name under which the interceptor is added.
     */
    private static String decryptSite5(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 7; gives the disconnect text used when the checked handler is absent.
     */
    private static String decryptSite6(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 8; gives the format pattern for the debug counter.
     */
    private static String decryptSite7(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 9; gives the text appended before each debug entry.
     */
    private static String decryptSite8(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 10; gives the debug text that precedes the player's name.
     */
    private static String decryptSite9(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 11; gives the debug text between the player's name and the handler list.
     */
    private static String decryptSite10(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 12; gives the message logged with an injection exception.
     */
    private static String decryptSite11(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 13; gives the disconnect text placed before the exception message.
     */
    private static String decryptSite12(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    // Caches each lazily linked call site, or the error raised while linking it.
    private static final class CallSiteLinker {
        /**
         * One slot per linked item, filled at most once by compareAndSet; a null slot means that
         * item is not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);
        /**
         * In every keep call here, exactly one of value and error is set: a site or handle with a
         * null error, or a null value with the error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When threads race, the first stored entry wins and each of them gets it back, so all
         * callers share one call site even if the bootstrap ran twice.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a stored error on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and applies the invokedynamic result rules.
         * A result that is not a CallSite, or whose target type differs from arguments[2], raises
         * an exception that is wrapped in BootstrapMethodError; Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, runs it,
         * and passes the result through an identity handle of the class in arguments[2], which
         * converts it to that type or throws. Any non-Error is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * matching errors, and any other case keeps the IncompatibleClassChangeError default.
         */
        static LinkageError failure(ReflectiveOperationException reflectionFailure) {
            if (reflectionFailure.getCause() instanceof LinkageError) {
                return (LinkageError) reflectionFailure.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectionFailure.getMessage());
            if (reflectionFailure instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectionFailure.getMessage());
            }
            if (reflectionFailure instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectionFailure.getMessage());
            }
            if (reflectionFailure instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectionFailure.getMessage());
            }
            // The cause is the exception's own cause when it has one, else the exception itself; a
            // causeless NoSuchMethodException therefore yields a NoSuchMethodError caused by it.
            linkageError.initCause(reflectionFailure.getCause() == null ? reflectionFailure : reflectionFailure.getCause());
            return linkageError;
        }

        /**
         * The same unchecked rethrow as the outer rethrow; callers write throw pass(t) so the
         * compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
