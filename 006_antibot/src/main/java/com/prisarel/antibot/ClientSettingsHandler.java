/*
 * Attaches a Netty inbound handler to a proxied player's connection so that client settings
 * packets, with their locale and view distance, reach the plugin's settings check, and disconnects
 * the player when the connection pipeline lacks an expected handler. inject reads the player's
 * ChannelWrapper through a reflected UserConnection field, checks for one named handler and
 * inserts a new instance after another; every name and message comes from an encrypted string
 * table. Each text goes through a decodeTextN method, which links a MutableCallSite once, caches
 * it in CallSiteCell, and invokes the decoder a, which decrypts a table entry and caches it. The
 * static initializer must fill the table before any decode runs, and it fails class loading if the
 * field cannot be found.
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
 * Sharable lets Netty accept the instance in any pipeline, although inject creates a fresh
 * instance for each player.
 */
@ChannelHandler.Sharable
public class ClientSettingsHandler extends ChannelInboundHandlerAdapter {

    private static long errorLogKey;
    private static int counter;
    private static long errorLogKeyMask;
    private static long debugPrefixKeyMask;
    /**
     * Base64 ciphertexts filled by initEncodedStrings; slot n is the entry that a(n, key)
     * decrypts.
     */
    private static String[] encodedStrings;
    private static int ownHandlerIndex;
    private static long debugInfixKey;
    private static int handlerNameIndex;
    private static int discardedTextIndex;
    private static long existingHandlerKey;
    private static int formatArgCount;
    private static long errorKickKeyMask;
    private static int channelFieldIndex;
    private static int missingFieldMessageIndex;
    private static long debugPrefixKey;
    private static long entryPrefixKeyMask;
    private static int formatIndex;
    private static long formatKey;
    private static int errorKickIndex;
    private static int indexMask;
    private static int disconnectMessageIndex;
    private static int debugPrefixIndex;
    private static long missingFieldMessageKeyMask;
    /**
     * Plain-text cache parallel to encodedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Integer.reverse(0) is 0, so inject looks up table entry 0 as the handler name it checks for.
     */
    private static int pipelineIndex = Integer.reverse(0);
    private static int baseHandlerIndex;
    private static long missingFieldMessageKey;
    private static long ownHandlerKey;
    private static int matchResult;
    private static long baseHandlerKeyMask;
    private static long formatKeyMask;
    private static int formatArgSlot;
    private static long discardedTextKey;
    private static long errorKickKey;
    private static int missResult;
    /**
     * Set at the start of initEncodedStrings and read only there.
     */
    private static long cipherSeed;
    private static long handlerNameKey;
    /**
     * The ChannelWrapper-typed field of UserConnection, resolved once at class load and read from
     * each player in inject.
     */
    private static final Field channelField;
    private static long disconnectMessageKeyMask;
    private static long baseHandlerKey;
    /**
     * Decrypted from table entry 10 during class initialization.
     */
    public static final String handlerName;
    private static long handlerNameKeyMask;
    private static int decodedCount;
    private static long entryPrefixKey;
    private static int errorLogIndex;
    private static int encodedCount;
    private static int entryPrefixIndex;
    private static long disconnectMessageKey;
    private static int debugInfixIndex;
    private static int ownHandlerIndexMask;

    /**
     * Supplies the settings check that receives each client settings packet.
     */
    private final AntiBotConfig plugin;
    /**
     * Per-player state; packets are passed to the settings check only while isOnline() returns
     * true.
     */
    private final ConnectedPlayer verificationState;

    static {
        // Java masks int shift distances to five bits: -1 >>> 57 shifts by 25 giving 127, -1 <<
        // -57 shifts by 7 giving -128, and their OR is -1, so masking an index with indexMask
        // leaves it unchanged.
        indexMask = -1 >>> 57 | -1 << ~57 + 1;
        existingHandlerKey = Long.reverse(950406098015751161L);
        // 256 >>> 232 shifts by 8 giving 1, and 256 << -232 shifts by 24 and overflows to 0, so
        // the handler that inject inserts after is named by entry 1.
        baseHandlerIndex = (256 >>> 232 | 256 << ~232 + 1) & ~0;
        baseHandlerKey = Long.reverse(-2508358415804789767L);
        baseHandlerKeyMask = Long.reverse(-3458764513820540928L);
        // 1024 >>> 105 shifts by 9 giving 2, and the left shift by 23 overflows to 0, so this
        // handler's own pipeline name is entry 2.
        ownHandlerIndex = 1024 >>> 105 | 1024 << ~105 + 1;
        ownHandlerIndexMask = Integer.reverse(-1);
        ownHandlerKey = Long.reverse(950406098015751161L);
        // 64 >>> 38 shifts by 6 giving 1, and 64 << -38 shifts by 26 past bit 31 giving 0, so
        // matchResult is 1 and a successful inject returns true.
        matchResult = 64 >>> 38 | 64 << -38;
        // 98304 is 3 × 2^15, so the right shift gives 3 and the left shift overflows to 0; the
        // disconnect text is entry 3.
        disconnectMessageIndex = 98304 >>> 15 | 98304 << -15;
        disconnectMessageKey = Long.reverse(-2508358415804789767L);
        disconnectMessageKeyMask = Long.reverse(-3458764513820540928L);
        formatIndex = (4 >>> 192 | 4 << ~192 + 1) & ~0;
        formatKey = Long.reverse(-2508358415804789767L);
        formatKeyMask = Long.reverse(-3458764513820540928L);
        counter = Integer.reverse(0);
        // 0x80000002 >>> 31 is 1 and the left shift by 1 gives 4, so the OR yields entry 5.
        entryPrefixIndex = -2147483646 >>> 31 | -2147483646 << ~31 + 1;
        entryPrefixKey = Long.reverse(-2508358415804789767L);
        entryPrefixKeyMask = Long.reverse(-3458764513820540928L);
        formatArgCount = 64 >>> 230 | 64 << -230;
        formatArgSlot = 0 >>> 104 | 0 << ~104 + 1;
        // The next indices follow the same arithmetic: debug prefix 6 (3 × 2^27 shifted right by
        // 26), debug infix 7 (reverse of 0xE0000000), error log 8 (bit 28 reversed is bit 3) and
        // error kick 9 (1152 / 128).
        debugPrefixIndex = 402653184 >>> 186 | 402653184 << ~186 + 1;
        debugPrefixKey = Long.reverse(-2508358415804789767L);
        debugPrefixKeyMask = Long.reverse(-3458764513820540928L);
        debugInfixIndex = Integer.reverse(-536870912);
        debugInfixKey = Long.reverse(950406098015751161L);
        errorLogIndex = Integer.reverse(268435456);
        errorLogKey = Long.reverse(-2508358415804789767L);
        errorLogKeyMask = Long.reverse(-3458764513820540928L);
        errorKickIndex = (1152 >>> 167 | 1152 << ~167 + 1) & ~0;
        errorKickKey = Long.reverse(-2508358415804789767L);
        errorKickKeyMask = Long.reverse(-3458764513820540928L);
        // missResult is 0, so every path through inject that does not insert the handler returns
        // false.
        missResult = 0 >>> 85 | 0 << -85;
        // 0xB0000000 reversed sets bits 0, 2 and 3, giving 13, matching encodedCount (13 × 2^16
        // shifted right by 16), so both arrays hold slots 0 to 12.
        decodedCount = Integer.reverse(-1342177280);
        encodedCount = 851968 >>> 48 | 851968 << ~48 + 1;
        // handlerName uses entry 10, the discarded decode uses entry 11 and the missing-field
        // message uses entry 12; channelFieldIndex is 0 and goes to ReflectUtils, not to the
        // table.
        handlerNameIndex = 1280 >>> 103 | 1280 << ~103 + 1;
        handlerNameKey = Long.reverse(-2508358415804789767L);
        handlerNameKeyMask = Long.reverse(-3458764513820540928L);
        channelFieldIndex = Integer.reverse(0);
        discardedTextIndex = 45056 >>> 44 | 45056 << ~44 + 1;
        discardedTextKey = Long.reverse(950406098015751161L);
        missingFieldMessageIndex = 6291456 >>> 83 | 6291456 << ~83 + 1;
        missingFieldMessageKey = Long.reverse(-2508358415804789767L);
        missingFieldMessageKeyMask = Long.reverse(-3458764513820540928L);
        // Both arrays must exist before initEncodedStrings writes into them and before any decode
        // reads them; moving the decodes above these lines would raise a NullPointerException
        // during class loading.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        // Depends on the table being filled, so it must follow initEncodedStrings.
        handlerName = decodeText0(handlerNameIndex, handlerNameKey ^ handlerNameKeyMask);
        // By its arguments, asks ReflectUtils for a ChannelWrapper-typed field of UserConnection
        // at position 0; a null result is treated as not found.
        channelField = ReflectUtils.findFieldAt(UserConnection.class, ChannelWrapper.class, channelFieldIndex);
        decodeText1(discardedTextIndex, discardedTextKey);

        // Throwing here aborts class initialization, so the JVM reports
        // ExceptionInInitializerError now and NoClassDefFoundError on any later use, and inject
        // can never run with a null field.
        if (channelField == null) {
            throw new IllegalArgumentException(decodeText2(missingFieldMessageIndex, missingFieldMessageKey ^ missingFieldMessageKeyMask));
        }
    }

    /**
     * Only inject creates instances, one per injected player connection.
     */
    private ClientSettingsHandler(AntiBotConfig plugin, ConnectedPlayer verificationState) {
        this.plugin = plugin;
        this.verificationState = verificationState;
    }

    // Links the decodeText call sites to the string decoder a(int, long).
    private static Object bootstrap(
        MethodHandles.Lookup caller,
        String name,
        MethodType type
    ) {
        try {
            // asType adapts the found handle to the call site's type, so the invokeExact calls in
            // decodeTextN match (int, long) String exactly.
            return new MutableCallSite(
                caller.findStatic(
                    ClientSettingsHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                        DescriptorStrings.unscramble(
                            "",
                            (byte) 99,
                            67
                        ),
                        ClientSettingsHandler.class.getClassLoader()
                    )
                ).asType(type)
            );
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message includes
            // the call site's name and type, with the original exception as its cause.
            throw new RuntimeException(
                LinkErrorStrings.reveal(
                    "",
                    (byte) 99,
                    69
                )
                    + name
                    + LinkDetailStrings.restore(
                        "",
                        (byte) 99,
                        70
                    )
                    + type.toString(),
                e
            );
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only wrapped protocol packets are inspected; any other message object goes straight to
        // forwarding.
        if (msg instanceof PacketWrapper) {
            DefinedPacket packet = ((PacketWrapper) msg).packet;
            // Settings packets that arrive after verificationState reports offline are ignored by
            // the check but are still forwarded.
            if (packet instanceof ClientSettings && verificationState.isOnline()) {
                ClientSettings settings = (ClientSettings) packet;
                String locale = settings.getLocale();
                byte viewDistance = settings.getViewDistance();
                // View distance is a Java byte and is signed, so a client value above 127 reaches
                // the settings check as a negative number.
                plugin.getSettings().onClientSettings(verificationState, locale, viewDistance);
            }
        }
        // Every message is forwarded whether or not it was inspected, which keeps later handlers
        // working; without this call all inbound packets would stop at this handler.
        super.channelRead(ctx, msg);
    }

    private static void initEncodedStrings() {
        try {
            cipherSeed = -6931012261647414085L;
            // The seed XOR a fixed constant gives the 64-bit key material; a uses the same
            // constant when it derives its keys.
            long local = cipherSeed ^ 0x8b80ae19a4bf6051L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Splits the key big-endian: byte 0 is bits 63 to 56 and byte i is (local << 8i) >>>
            // 56, so 0x0102030405060708 yields the bytes 01, 02 and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (local >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (local << i * 8 >>> 56);
            }

            // Initialized in decrypt mode with an eight-byte IV of zeros, the same parameters that
            // a uses.
            cipher.init(
                Cipher.DECRYPT_MODE,
                keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8])
            );
            // passes is 1, so the loop runs once and only case 0 fills the table; cases 1, 2 and 4
            // are not reached.
            int passes = 1;
            int pass = 0;

            while (pass < passes){
                switch (pass){
                    case 0:{
                        // Slot order must match the index fields set in the static block, because
                        // a(n, key) decrypts slot n with the key belonging to that index.
                        encodedStrings[0] = AmberStrings.decode("", (byte) 33, 65);
                        encodedStrings[1] = BirchStrings.restore("", (byte) 33, 70);
                        encodedStrings[2] = LinkErrorStrings.decode("", (byte) 33, 65);
                        encodedStrings[3] = CedarStrings.restore("", (byte) 33, 70);
                        encodedStrings[4] = LinkErrorStrings.reveal("", (byte) 33, 69);
                        encodedStrings[5] = DuneStrings.decipher("", (byte) 33, 66);
                        encodedStrings[6] = LinkErrorStrings.decipher("", (byte) 33, 66);
                        encodedStrings[7] = EmberStrings.restore("", (byte) 33, 70);
                        encodedStrings[8] = FernStrings.decode("", (byte) 33, 65);
                        encodedStrings[9] = GroveStrings.unmask("", (byte) 33, 68);
                        encodedStrings[10] = DescriptorStrings.unscramble("", (byte) 33, 67);
                        encodedStrings[11] = HarborStrings.decode("", (byte) 33, 65);
                        encodedStrings[12] = DuneStrings.restore("", (byte) 33, 70);
                        break;
                    }

                    case 1:{
                        encodedStrings[0] = LinkErrorStrings.restore("", (byte) 33, 70);
                        encodedStrings[1] = IvyStrings.decode("", (byte) 33, 65);
                        encodedStrings[2] = JuniperStrings.decode("", (byte) 33, 65);
                        encodedStrings[3] = LagoonStrings.unmask("", (byte) 33, 68);
                        encodedStrings[4] = LinkDetailStrings.unmask("", (byte) 33, 68);
                        encodedStrings[5] = MapleStrings.decipher("", (byte) 33, 66);
                        encodedStrings[6] = MeadowStrings.decipher("", (byte) 33, 66);
                        encodedStrings[7] = OrchardStrings.decipher("", (byte) 33, 66);
                        encodedStrings[8] = PineStrings.restore("", (byte) 33, 70);
                        encodedStrings[9] = AmberStrings.unscramble("", (byte) 33, 67);
                        encodedStrings[10] = MapleStrings.decipher("", (byte) 33, 66);
                        encodedStrings[11] = EmberStrings.unmask("", (byte) 33, 68);
                        encodedStrings[12] = QuarryStrings.unmask("", (byte) 33, 68);
                        break;
                    }

                    case 2:{
                        encodedStrings[0] = LinkErrorStrings.unscramble("", (byte) 33, 67);
                        break;
                    }

                    case 4:{
                        encodedStrings[0] = LinkErrorStrings.unscramble("", (byte) 33, 67);
                        break;
                    }

                    default:
                        break;
                }

                pass++;
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked or not, which fails class
            // initialization.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns true only when the handler was inserted; it returns false when the expected handler
     * is missing or when any exception occurs, and in both false cases the player is disconnected.
     */
    public static boolean inject(AntiBotConfig plugin, ProxiedPlayer player, ConnectedPlayer verificationState) {
        try {
            // Field.get throws IllegalArgumentException when player is not a UserConnection; the
            // catch below turns that into a logged error and a disconnect.
            ChannelWrapper channelWrapper = (ChannelWrapper) channelField.get(player);
            ChannelPipeline pl = channelWrapper.getHandle().pipeline();
            // A null result means the pipeline has no handler with the name from entry 0.
            if (pl.get(decodeText3(
                pipelineIndex & indexMask,
                existingHandlerKey)
            ) != null) {
                // Inserts after the handler named by entry 1, under the name from entry 2; Netty
                // throws if the base name is absent or the new name already exists, and the catch
                // turns either case into a disconnect.
                pl.addAfter(decodeText4(
                    ClientSettingsHandler.baseHandlerIndex,
                    baseHandlerKey ^ baseHandlerKeyMask
                ), decodeText5(
                     ownHandlerIndex & ownHandlerIndexMask,
                     ownHandlerKey
                ),
                    new ClientSettingsHandler(plugin, verificationState)
                );
                return ClientSettingsHandler.matchResult != 0;
            } else {
                // Kicks with entry 3 when the checked handler is absent.
                player.disconnect(TextComponent.fromLegacyText(decodeText6(
                     disconnectMessageIndex,
                     disconnectMessageKey ^ disconnectMessageKeyMask
                )));
                // Debug dump listing every handler name in the pipeline, each preceded by entry 5
                // and a number formatted with entry 4.
                if (AntiBotLogger.isDebug()) {
                    StringBuilder sb = new StringBuilder();
                    String format = decodeText7(
                        formatIndex,
                        formatKey ^ formatKeyMask
                    );
                    // Numbering starts at counter, which is 0; the local copy is incremented, so
                    // the static field itself never changes.
                    int i = ClientSettingsHandler.counter;

                    // The map keys are the handler names.
                    for (String str : (Set<String>) pl.toMap().keySet()) {
                        sb.append(decodeText8(
                            ClientSettingsHandler.entryPrefixIndex,
                            entryPrefixKey ^ entryPrefixKeyMask)
                        );
                        // formatArgCount is 1 and formatArgSlot is 0, so each String.format call
                        // gets one argument, the running number; with three handlers the numbers
                        // are 0, 1 and 2.
                        Object[] formatArgs = new Object[formatArgCount];
                        formatArgs[formatArgSlot] = i++;
                        sb.append(String.format(
                            format,
                            formatArgs
                        )).append(str);
                    }

                    // Builds one log line from entry 6, the player name, entry 7 and the numbered
                    // handler list.
                    AntiBotLogger.debug(decodeText9(
                        debugPrefixIndex,
                        debugPrefixKey ^ debugPrefixKeyMask)
                        + player.getName()
                        + decodeText10(debugInfixIndex, debugInfixKey)
                        + sb
                    );
                }
            }
        } catch (Exception e) {
            // Logs entry 8 together with the exception and its stack trace.
            AntiBotLogger.error(decodeText11(errorLogIndex, errorLogKey ^ errorLogKeyMask), e);
            // Kicks with entry 9 followed by the exception message; string concatenation prints a
            // missing message as "null".
            player.disconnect(TextComponent.fromLegacyText(decodeText12(errorKickIndex, errorKickKey ^ errorKickKeyMask) + e.getMessage()));
        }
        // Reached after the missing-handler branch or after the catch; missResult is 0, so this
        // returns false.
        return ClientSettingsHandler.missResult != 0;
    }

    // Decrypts the table entry at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory factory;
        // Each index has its own key, which is combined here with two fixed constants before being
        // split into bytes.
        long derivedKey = key ^ 0xbL ^ 0x8b80ae19a4bf6051L;
        // Decrypts only on the first request for an index; later calls return the cached string
        // without touching the cipher.
        if (decodedStrings[index] == null) {
            try {
                // A new Cipher and SecretKeyFactory are created for each decryption, so no cipher
                // object is shared between calls.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception error) {
                // A lookup failure becomes a RuntimeException, so a decoder that cannot be created
                // fails every decode.
                throw new RuntimeException(CipherErrorStrings.unscramble("", (byte)46, 67));
            }
            // Same big-endian byte split as in initEncodedStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used here with an eight-byte IV of zeros.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the bytes as UTF-8; an index
            // outside 0 to 12 throws ArrayIndexOutOfBoundsException before any decoding.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Type erasure makes the cast a no-op, so any throwable, checked or not, propagates without
     * being declared; the RuntimeException return type lets callers write throw rethrow(t),
     * although the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Resolves its call site once through cell 0, then invokes the linked decoder with (index,
     * key) and returns the text.
     */
    private static String decodeText0(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(0);
        // On the first call, links through the bootstrap handle with the (int, long) String type;
        // a LinkageError is stored, so every later call rethrows it instead of linking again.
        if (c == null) {
            try {
                c = CallSiteCell.keep(0, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(0, null, err);
            }
        }
        try {
            // invokeExact requires the exact static type (int, long) String, which the cast and
            // the argument types here supply.
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            // Rethrows any decode failure unchanged through pass.
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of this class with the signature (Lookup,
     * String, MethodType) Object, shared by every decodeText call site.
     */
    private static MethodHandle callSite$bootstrapHandle$() {
        CallSiteCell c = CallSiteCell.cells.get(1);
        if (c == null) {
            try {
                c = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ClientSettingsHandler.class, "", ClientSettingsHandler.callSite$bootstrapType$()), null);
            }
            catch (ReflectiveOperationException e) {
                // Reflective failures are mapped to the matching LinkageError and stored, so after
                // the first stored outcome the lookup is not tried again.
                c = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(1, null, err);
            }
        }
        return (MethodHandle)c.get();
    }

    /**
     * Must match bootstrap's parameter list exactly, or findStatic fails.
     */
    private static MethodType callSite$bootstrapType$() {
        Class<?>[] arrcls = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrcls);
    }

    /**
     * The type that every decodeText call site is linked with and that link checks the target
     * against.
     */
    private static MethodType callSite$stringSiteType$() {
        Class<?>[] arrcls = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrcls);
    }

    /**
     * Same steps as decodeText0 but through cell 2; each decodeTextN uses cell N+1 for N from 1 to
     * 12, because cell 1 holds the bootstrap handle.
     */
    private static String decodeText1(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(2);
        if (c == null) {
            try {
                c = CallSiteCell.keep(2, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(2, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 3; used only for the missing-field message during class initialization.
     */
    private static String decodeText2(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(3);
        if (c == null) {
            try {
                c = CallSiteCell.keep(3, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(3, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 4; decodes the handler name that inject checks for.
     */
    private static String decodeText3(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(4);
        if (c == null) {
            try {
                c = CallSiteCell.keep(4, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(4, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 5; decodes the name of the handler that inject inserts after.
     */
    private static String decodeText4(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(5);
        if (c == null) {
            try {
                c = CallSiteCell.keep(5, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(5, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 6; decodes the name under which inject inserts this handler.
     */
    private static String decodeText5(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(6);
        if (c == null) {
            try {
                c = CallSiteCell.keep(6, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(6, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 7; decodes the disconnect text for a missing handler.
     */
    private static String decodeText6(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(7);
        if (c == null) {
            try {
                c = CallSiteCell.keep(7, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(7, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 8; decodes the format string used to number the handler list.
     */
    private static String decodeText7(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(8);
        if (c == null) {
            try {
                c = CallSiteCell.keep(8, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(8, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 9; decodes the text placed before each entry of the debug list.
     */
    private static String decodeText8(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(9);
        if (c == null) {
            try {
                c = CallSiteCell.keep(9, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(9, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 10; decodes the start of the debug line.
     */
    private static String decodeText9(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(10);
        if (c == null) {
            try {
                c = CallSiteCell.keep(10, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(10, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 11; decodes the text between the player name and the handler list.
     */
    private static String decodeText10(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(11);
        if (c == null) {
            try {
                c = CallSiteCell.keep(11, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(11, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 12; decodes the error log message.
     */
    private static String decodeText11(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(12);
        if (c == null) {
            try {
                c = CallSiteCell.keep(12, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(12, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Cell 13, the last of the 14 cells; decodes the disconnect text placed before the exception
     * message.
     */
    private static String decodeText12(int i, long l) {
        CallSiteCell c = ClientSettingsHandler.CallSiteCell.cells.get(13);
        if (c == null) {
            try {
                c = CallSiteCell.keep(13, CallSiteCell.link(callSite$bootstrapHandle$(), MethodHandles.lookup(), "", callSite$stringSiteType$()), null);
            }
            catch (LinkageError err) {
                c = CallSiteCell.keep(13, null, err);
            }
        }
        try {
            return (String)((CallSite)c.get()).getTarget().invokeExact(i, l);
        }
        catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Holds for each slot either a linked value or the LinkageError from linking, so each outcome
     * is computed once and then replayed.
     */
    private static final class CallSiteCell {
        /**
         * Slots 0 and 2 to 13 serve the decodeText call sites; slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(14);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever cell was stored first, and the following get returns that
         * cell, so racing threads all use the same one even if each linked separately.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error on every call, so a failed link fails each use in the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are (lookup, name, type); the returned site's target must have exactly type
         * args[2], or a WrongMethodTypeException is raised and wrapped as BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object ... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            }
            catch (Error err) {
                // Errors, including LinkageError, pass through unwrapped; any other throwable
                // becomes a BootstrapMethodError.
                throw err;
            }
            catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then passes its
         * result through an identity handle for class args[2], which casts the result to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Maps a reflective exception to the corresponding LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, and IncompatibleClassChangeError for anything
         * else.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError err;
            // A cause that is already a LinkageError is returned as it is, without wrapping.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            IncompatibleClassChangeError err2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err2 = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            err = err2;
            err2.initCause(cause);
            return err;
        }

        /**
         * Same unchecked rethrow as rethrow; the decodeText methods write throw pass(e) so the
         * compiler sees that path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }

}
