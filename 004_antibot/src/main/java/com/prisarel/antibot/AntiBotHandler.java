/*
 * Injects a per-player Netty handler into a BungeeCord player's connection pipeline, and passes
 * the locale and view distance from each ClientSettings packet to the plugin's settings handler
 * once the player's connection data reports ready. injectPipeline reads the player's
 * ChannelWrapper through a reflectively found field of UserConnection. It adds a new instance
 * after a named handler only when a second named handler is present, and otherwise disconnects the
 * player and may log the handler names. Every handler name and message text comes from an
 * encrypted string table filled by the static initializer and read through call sites that are
 * linked on first use and cached in CallSiteCache.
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
 * Marked sharable so Netty accepts the instance without its single-use check; injectPipeline still
 * builds a fresh instance per player, since each one holds that player's PlayerConnection.
 */
@ChannelHandler.Sharable
public class AntiBotHandler extends ChannelInboundHandlerAdapter {

    private static long packedLong50;
    private static int packedLong42;
    private static int packedLong76;
    /**
     * Base64 text of each encrypted string, indexed by the first argument of a; the static
     * initializer fills all 13 slots before anything is decrypted.
     */
    private static String[] encryptedStrings;
    private static long packedInt25;
    private static int packedInt83;
    private static long packedLong83;
    private static int packedInt54;
    private static int packedLong97;
    private static long packedInt22;
    private static long packedInt18;
    private static int packedInt67;
    private static long packedInt36;
    private static long packedInt08;
    private static int packedLong44;
    private static int packedInt120;
    /**
     * The field of UserConnection that holds its ChannelWrapper, found once at class load; the
     * class fails to initialize if it is not found, so injectPipeline can use it without a null
     * check.
     */
    private final static Field connectionField;
    private static long packedInt35;
    private static int packedLong67;
    private static int packedInt91;
    private static long packedLong29;
    private static int packedInt34;
    private static int encodedTable;
    private static int packedInt135;
    private static long decodedNames;
    private static long packedInt134;
    private static int packedLong53;
    private static long packedInt73;
    private static int packedLong58;
    private static int packedInt139;
    private static int packedInt94;
    private static int packedInt65;
    private static long packedLong73;
    /**
     * Plaintext cache parallel to encryptedStrings; a slot stays null until a first decrypts that
     * index.
     */
    private static String[] decryptedStrings;
    private static long packedInt30;
    private static long packedInt26;
    private static long packedInt102;
    public final static String label;
    private static int packedLong90;
    private
    static int resourceLoader = 0 >>> 243 | 0 << ~243 + 1;
    private static int packedInt88;
    private static long packedLong64;
    private static int packedLong43;
    private static long packedInt92;
    /**
     * Plugin whose settings handler receives the locale and view distance from this player's
     * ClientSettings packets.
     */
    private final AntiBotPlugin bungeeUser;
    private static int packedInt31;
    private static long packedLong33;
    /**
     * State of the one player this instance serves; its isReady result gates the settings callback
     * in channelRead.
     */
    private final PlayerConnection playerData;
    private static int packedInt32;
    private static int packedLong40;
    private static int packedLong70;
    private static int decodedPath;
    private static int packedInt110;
    private static int packedInt99;

    /**
     * Returns packedLong90 != 0, which is true because Integer.reverse(Integer.MIN_VALUE) is 1,
     * only after the handler was added. Every other path reaches the final return, where
     * packedLong76 is Integer.reverse(0), so the result is false, and the player has been
     * disconnected by then.
     */
    public static boolean injectPipeline(AntiBotPlugin bungeeUser, ProxiedPlayer player, PlayerConnection playerData) {
        try {
            // Field.get requires player to be a UserConnection; for any other object it throws
            // IllegalArgumentException, which the catch below turns into a disconnect.
            ChannelPipeline pipeline = ((ChannelWrapper) connectionField.get(player)).getHandle().pipeline();
            // pipeline.get returns null when no handler has that name, which sends the player to
            // the disconnect branch.
            if (pipeline.get(decryptSite3(resourceLoader & encodedTable, packedLong64)) != null) {
                // Netty's addAfter throws when the base name is absent or the new name is already
                // taken, so a second injection for the same player ends in the catch block and a
                // disconnect.
                pipeline.addAfter(decryptSite4(packedInt31, packedLong73 ^ packedInt25), decryptSite5(packedLong43 & packedLong97, packedInt35), new AntiBotHandler(bungeeUser, playerData));
                return packedLong90 != 0;
            }
            player.disconnect(TextComponent.fromLegacyText(decryptSite6(packedInt139, decodedNames ^ packedLong29)));
            if (Logger2.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder();
                String str = decryptSite7(packedInt65 & packedInt83, packedInt102);
                // Integer.reverse(0) is 0, so handler numbering in the debug log starts at 0.
                int i = packedLong58;
        for (String k : pipeline.toMap().keySet()) {
            builder.append(decryptSite8(packedLong70 & packedInt54, packedLong33));
            // packedLong67 is Integer.reverse(Integer.MIN_VALUE), which is 1, giving a one-element
            // array, and packedInt67 is 0, its only slot, so str is formatted with the running
            // index alone.
            Object[] formatArgs = new Object[packedLong67];
            formatArgs[packedInt67] = i++;
            // Names come from toMap in pipeline order; with two handlers, each gets the decrypted
            // prefix, then str formatted with 0 or 1, then its name.
            builder.append(String.format(str, formatArgs)).append(k);
        }
        // Runs only with debug enabled, so the name list is built only when it will be logged.
        Logger2.logMessage(decryptSite9(packedLong44 & packedInt94, packedInt22) + player.getName() + decryptSite10(packedInt135 & packedInt88, packedInt26) + builder);
            }
        } catch (Exception e) {
            // Catching Exception also covers the checked cipher exceptions that the call sites
            // pass out unchanged; the error is logged before the player is disconnected with its
            // message appended.
            Logger2.logException(decryptSite11(packedLong40, packedLong50 ^ packedInt08), e);
            player.disconnect(TextComponent.fromLegacyText(decryptSite12(packedInt110 & packedInt99, packedInt18) + e.getMessage()));
        }
        return packedLong76 != 0;
    }

    /**
     * Reads each inbound message, and for a decoded ClientSettings packet hands the locale and
     * view distance to the settings handler, but only when playerData is ready; settings arriving
     * earlier are not reported.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof PacketWrapper) {
            // instanceof is false for a null packet, so such a wrapper is only forwarded.
            DefinedPacket packet = ((PacketWrapper) msg).packet;
            if (packet instanceof ClientSettings && playerData.isReady()) {
                ClientSettings settings = (ClientSettings) packet;
                String locale = settings.getLocale();
                byte viewDistance = settings.getViewDistance();
                bungeeUser.getSettingsHandler().onClientSettings(playerData, locale, viewDistance);
            }
        }
        // Every message, matching or not, goes on to the next inbound handler; without this call
        // the proxy would stop receiving any packet after this handler.
        super.channelRead(ctx, msg);
    }

    /**
     * Has the signature bootstrapType describes. It finds a static method of this class from a
     * name built out of a byte array and a descriptor from StringDecoderC2, adapts it to the
     * requested type and wraps it in a MutableCallSite. Any failure becomes a RuntimeException
     * naming the requested name and type with the cause kept, which site then wraps in a
     * BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType matters because site rejects a call site whose target type is not exactly the
            // requested type, and the callers then use invokeExact.
            return new MutableCallSite(lookup.findStatic(AntiBotHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC2.decodeAlternate("",
                    (byte) 71, 65), AntiBotHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptorP.decodeAlternate("",
                    (byte) 71, 69) + name + DescriptorDecoder2.decodeSecondary("", (byte) 71, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Private, so instances are created only by injectPipeline, one per injected player.
     */
    private AntiBotHandler(AntiBotPlugin bungeeUser, PlayerConnection playerData) {
        this.bungeeUser = bungeeUser;
        this.playerData = playerData;
    }

    // Looked up by name from the bootstrap method, so the name must stay as it is.
    private static String a(int stringIndex, long receivedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The working key is receivedKey XORed with 0x1B and with a fixed 64-bit constant, the
        // same constant the static initializer XORs with packedInt36.
        long l = receivedKey ^ '\u001B' ^ 0xefb4fc4227c58b05L;
        // Only the first call for an index pays for cipher setup; two threads racing on a fresh
        // index may both decrypt, and each stores the same text.
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
        // The cipher and key factory are looked up again on each cache miss; a lookup failure
        // becomes a RuntimeException with a decoded message and no cause.
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
        throw new RuntimeException(StringDecryptorB.decodeAlternate("", (byte) 15, 70));
            }
        // Splits l into eight big-endian bytes: for l = 0x0102030405060708 the array is 01, 02, up
        // to 08, since l << 8 * i drops the top i bytes and >>> 56 keeps the next one.
        byte[] arrby = new byte[8];
        arrby[0] = (byte)(l >>> 56);
        for (int i = 1; i < 8; ++i) {
            arrby[i] = (byte)(l << 8 * i >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec uses the eight bytes as key material and the
        // IV is eight zero bytes.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8; a wrong
            // key throws BadPaddingException, which leaves the slot null so the next call tries
            // again.
            decryptedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    static {
        // Each constant below is Integer.reverse or Long.reverse of a literal, or x >>> n | x <<
        // -n, which is Integer.rotateRight(x, n): ~n + 1 equals -n, & ~0 changes nothing and only
        // n & 31 counts. Example: packedInt31 is rotateRight(512, 73); 73 & 31 is 9 and 512 is 1
        // << 9, so it is 1.
        encodedTable = Integer.reverse(-1);
        packedLong64 = Long.reverse(6735058605935602904L);
        packedInt31 = 512 >>> 73 | 512 << ~73 + 1 & ~0;
        packedLong73 = Long.reverse(-8829381706256831272L);
        packedInt25 = Long.reverse(-2882303761517117440L);
        packedLong43 = Integer.reverse(1073741824);
        packedLong97 = Integer.reverse(-1);
        packedInt35 = Long.reverse(6735058605935602904L);
        packedLong90 = Integer.reverse(Integer.MIN_VALUE);
        packedInt139 = 49152 >>> 174 | 49152 << ~174 + 1 & ~0;
        decodedNames = Long.reverse(-8829381706256831272L);
        packedLong29 = Long.reverse(-2882303761517117440L);
        packedInt65 = Integer.reverse(536870912);
        packedInt83 = -1 >>> 152 | -1 << -152;
        packedInt102 = Long.reverse(6735058605935602904L);
        packedLong58 = Integer.reverse(0);
        packedLong70 = 41943040 >>> 215 | 41943040 << -215;
        packedInt54 = Integer.reverse(-1);
        packedLong33 = Long.reverse(6735058605935602904L);
        packedLong67 = Integer.reverse(Integer.MIN_VALUE);
        packedInt67 = Integer.reverse(0);
        packedLong44 = 1536 >>> 232 | 1536 << ~232 + 1 & ~0;
        packedInt94 = -1 >>> 53 | -1 << -53;
        packedInt22 = Long.reverse(6735058605935602904L);
        packedInt135 = 448 >>> 70 | 448 << ~70 + 1 & ~0;
        packedInt88 = -1 >>> 198 | -1 << ~198 + 1 & ~0;
        packedInt26 = Long.reverse(6735058605935602904L);
        packedLong40 = Integer.reverse(268435456);
        packedLong50 = Long.reverse(-8829381706256831272L);
        packedInt08 = Long.reverse(-2882303761517117440L);
        packedInt110 = -1879048192 >>> 92 | -1879048192 << -92;
        packedInt99 = -1 >>> 200 | -1 << -200;
        packedInt18 = Long.reverse(6735058605935602904L);
        packedLong76 = Integer.reverse(0);
        packedInt120 = 13312 >>> 74 | 13312 << -74;
        packedInt91 = Integer.reverse(-1342177280);
        packedLong42 = 5242880 >>> 19 | 5242880 << ~19 + 1;
        packedInt73 = Long.reverse(-8829381706256831272L);
        packedLong83 = Long.reverse(-2882303761517117440L);
        decodedPath = 0 >>> 145 | 0 << -145;
        packedInt32 = 5767168 >>> 19 | 5767168 << ~19 + 1;
        packedLong53 = Integer.reverse(-1);
        packedInt134 = Long.reverse(6735058605935602904L);
        packedInt34 = Integer.reverse(805306368);
        packedInt92 = Long.reverse(-8829381706256831272L);
        packedInt30 = Long.reverse(-2882303761517117440L);

        // Both arrays get 13 slots: packedInt120 is rotateRight(13312, 74), where 74 & 31 is 10
        // and 13312 is 13 << 10, and packedInt91 is Integer.reverse(0xB0000000), whose set bits
        // 31, 29 and 28 move to 0, 2 and 3.
        decryptedStrings = new String[packedInt120];
        encryptedStrings = new String[packedInt91];
        // Any throwable in this block leaves through rethrow unchanged; a non-Error then fails
        // class initialization with ExceptionInInitializerError, and later uses of the class get
        // NoClassDefFoundError.
        try {
            packedInt36 = 1960574515905687201L;
            // Same key derivation as in a, with packedInt36 in place of receivedKey ^ 0x1B.
            long l = packedInt36 ^ 0xefb4fc4227c58b05L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] arrby = new byte[8];
            arrby[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
        arrby[i] = (byte)(l << 8 * i >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            // With n at 1 the loop runs once, for i of 0, so case 0 fills slots 0 to 12.
            int n = 1;
            for (int i = 0; i < n; ++i) {
            switch (i) {
                case 0: {
                    encryptedStrings[0] = StringDecoder10.decode("", (byte) 74, 65);
                    encryptedStrings[1] = StringDecoderE.decode("", (byte) 74, 67);
                    encryptedStrings[2] = StringDecoderE.decode("", (byte) 74, 67);
                    encryptedStrings[3] = StringDecoderC3.decode("", (byte) 74, 70);
                    encryptedStrings[4] = StringDecoderD2.decode("", (byte) 74, 65);
                    encryptedStrings[5] = StringDecoderI.decode("", (byte) 74, 68);
                    encryptedStrings[6] = ReflectionUtil.decode("", (byte) 74, 70);
                    encryptedStrings[7] = DescriptorDecoder2.decode("", (byte) 74, 68);
                    encryptedStrings[8] = StringDecoderI.decode("", (byte) 74, 68);
                    encryptedStrings[9] = StringDecoderC2.decode("", (byte) 74, 69);
                    encryptedStrings[10] = StringDecoderQ.decode("", (byte) 74, 69);
                    encryptedStrings[11] = StringDecoderC2.decode("", (byte) 74, 69);
                    encryptedStrings[12] = StringDecoderI2.decode("", (byte) 74, 65);
                    break;
                }
                case 2: {
                    encryptedStrings[0] = PathStringC.decode("", (byte) 74, 68);
                    break;
                }
                case 4: {
                    encryptedStrings[0] = StringDecoderF.decode("", (byte) 74, 67);
                    break;
                }
                case 1: {
                    encryptedStrings[0] = StringDecoderK.decode("", (byte) 74, 67);
                    encryptedStrings[1] = StringDecryptorB.decode("", (byte) 74, 67);
                    encryptedStrings[2] = StringDecoderH.decode("", (byte) 74, 65);
                    encryptedStrings[3] = StringDecoderD2.decodeAlternate("", (byte) 74, 67);
                    encryptedStrings[4] = StringTableDecoder.decode("", (byte) 74, 67);
                    encryptedStrings[5] = ReflectionUtil.decodeAlternate("", (byte) 74, 69);
                    encryptedStrings[6] = StringDecoderH.decodeAlternate("", (byte) 74, 68);
                    encryptedStrings[7] = StringDecryptorP.decode("", (byte) 74, 65);
                    encryptedStrings[8] = StringDecoderQ.decodeAlternate("", (byte) 74, 67);
                    encryptedStrings[9] = DescriptorDecoder.decode("", (byte) 74, 68);
                    encryptedStrings[10] = DescriptorDecoder2.decodeAlternate("", (byte) 74, 69);
                    encryptedStrings[11] = DescriptorDecoder2.decodeAlternate("", (byte) 74, 69);
                    encryptedStrings[12] = ErrorMessageDecoder.decode("", (byte) 74, 67);
                }
            }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }

        // Must stay after the table is filled: the call sites have the (int, long) to String shape
        // of a, which reads encryptedStrings. The index packedLong42 is rotateRight(5242880, 19),
        // and 5242880 is 10 << 19, so it is 10.
        label = decryptSite0(packedLong42, packedInt73 ^ packedLong83);

        // decodedPath is 0 rotated, which is still 0, so index 0 is passed.
        connectionField = ReflectHelper.findFieldByTypeAndIndex(UserConnection.class, ChannelWrapper.class, decodedPath);
        decryptSite1(packedInt32 & packedLong53, packedInt134);
        // A missing field stops class initialization here with the decrypted message, so no
        // handler can exist without connectionField.
        if (connectionField == null) {
            throw new IllegalArgumentException(decryptSite2(packedInt34, packedInt92 ^ packedInt30));
        }

    }

    /**
     * At the call throw rethrow(t), T is inferred as RuntimeException, so the compiler accepts any
     * checked throwable, and the erased cast lets it be thrown unchanged. The method never
     * returns; its return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Calls through the call site kept in cell 0, linking it on first use: site invokes the handle
     * from bootstrapHandle with a fresh lookup, a name and stringSiteType, and keep stores the
     * site or the LinkageError. A stored error is thrown again by get on every later call, so a
     * failed link is never retried. Whatever the target throws leaves through pass unchanged.
     */
    private static String decryptSite0(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // Only LinkageError is caught: site turns each non-Error failure into
                // BootstrapMethodError, a LinkageError, so link failures are cached, and an error
                // cached by bootstrapHandle is caught and stored in this cell as well.
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(0, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which site
            // has already checked.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of this class with the bootstrapType signature,
     * which all thirteen decryptSite methods share. A ReflectiveOperationException is turned by
     * failure into the matching LinkageError, so callers only have to catch LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(AntiBotHandler.class, "", bootstrapType());
                cache = CallSiteCache.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the signature of bootstrap; findStatic matches this
     * type exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * (int, long) to String, the same parameters and result as a, and the type each call site's
     * target must have.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = { int.class, long.class };
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same linking and call as decryptSite0, using cell 2; every site has its own cell, so linking
     * or failing one never touches another.
     */
    private static String decryptSite1(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(2, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 3; its result is the message for the missing-field exception in the static initializer.
     */
    private static String decryptSite2(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(3, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 4; gives the name of the handler whose presence injectPipeline checks.
     */
    private static String decryptSite3(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(4, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 5; gives the name of the handler the new instance is added after.
     */
    private static String decryptSite4(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(5, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 6; gives the name under which the new handler is added.
     */
    private static String decryptSite5(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(6, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 7; gives the disconnect message used when the required handler is absent.
     */
    private static String decryptSite6(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(7, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 8; gives the format string applied to each handler index in the debug list.
     */
    private static String decryptSite7(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(8, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 9; gives the text appended before each numbered handler name.
     */
    private static String decryptSite8(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(9, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 10; gives the log text placed before the player name.
     */
    private static String decryptSite9(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(10, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 11; gives the log text placed between the player name and the handler list.
     */
    private static String decryptSite10(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(11, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 12; gives the message logged together with the exception.
     */
    private static String decryptSite11(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(12, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 13; gives the disconnect text placed before the exception message.
     */
    private static String decryptSite12(final int value0, final long value1) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                Object callSite = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
                cache = CallSiteCache.keep(13, callSite, null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(value0, value1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * One immutable entry per linked item, holding either the linked object or the LinkageError
     * raised while linking it.
     */
    private static final class CallSiteCache {
        /**
         * 14 cells: 0 and 2 to 13 belong to decryptSite0 to decryptSite12, and 1 to
         * bootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, so when threads race the first
         * entry wins and every thread returns that same entry.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every call instead of returning a value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Expects args in the order lookup, name, type; args[2] is the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            // A site whose target type differs from the requested one is rejected, since the
            // callers' invokeExact would fail on any mismatch.
            if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return result;
            } catch (Error error) {
            throw error;
            } catch (Throwable throwable) {
            // Errors pass through as they are; any other throwable is wrapped in
            // BootstrapMethodError, so callers see a LinkageError.
            throw new BootstrapMethodError(throwable);
        }
    }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * The cause's own LinkageError is returned directly; otherwise IllegalAccessException maps
         * to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
         * to NoSuchFieldError, and any other type to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            // Chains the deepest available cause, so the original reflective failure stays visible
            // in the stack trace.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
        }

        /**
         * Same unchecked rethrow as rethrow; the decryptSite methods use it to pass the target's
         * checked exceptions out unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
    }
  }
}
