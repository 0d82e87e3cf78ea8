/*
 * Handles the proxy-side life of a player connection for the anti-bot plugin: it opens sessions
 * when a channel becomes active, counts packets, filters chat, and reports session scores to a
 * remote verifier when the channel closes. On join it may run a handshake with the verifier, store
 * the returned login id on success, and later send a record keyed by that id. Players with a given
 * permission get session or verdict details five seconds after joining. Text sent to players is
 * stored as Base64 DES cipher text, decrypted lazily by a(int, long). Each decryptSite method
 * reaches a(int, long) through a call site that is linked on first use and then cached in
 * CallSiteLinkage.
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotHandler2 implements AntiBotManager {

    // key handed to the string decryptor by every call site
    private static final long STRING_KEY = 0xCF8DA0EB81453AB0L;

    // decrypted strings, filled lazily by a(int, long)
    static String[] cache;

    // Base64 encoded DES cipher texts
    static String[] encrypted;

    /**
     * Assigned once in loadStrings(); XOR with the same constant that a(int, long) applies gives
     * the 64-bit value that loadStrings() splits into key bytes.
     */
    static long keySeed;

    static {
        // Both arrays have 23 slots, one per index 0 to 22 that the call sites pass as the first
        // argument, so an index outside that range throws ArrayIndexOutOfBoundsException.
        cache = new String[23];
        encrypted = new String[23];
        // This runs after both arrays are allocated because loadStrings() writes into encrypted;
        // any failure there is rethrown and aborts class initialization.
        loadStrings();
    }

    /**
     * All services come from this plugin: sessions, scheduler, settings, network channels, tracker
     * and verifier.
     */
    final AntiBotPlugin plugin;

    public AntiBotHandler2(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs five seconds after a permitted player joins, with the shared current session as cipher
     * and its copy as info. It does nothing for unverified players; otherwise it marks the shared
     * session active, sends the formatted session lines and, unless the settings level is 9, sends
     * six more packets.
     */
    private void verifyPlayer(PlayerSender player, CipherSession cipher, CipherSession info) {
        if (!player.isVerified()) {
            return;
        }

        // Setting the shared session active means the isActive() check in channelActive fails for
        // later joiners, so at most the joins that ran before this task are sent the details.
        cipher.setActive(true);

        String prefix = info.getTag().getName();
        // Token and nonce both go through the same template key before they are shown; the
        // timestamp and algorithm use their own formatters.
        String token = StringDecoder7.formatSize(info.getToken(), MessageTemplates.templateKey());
        String nonce = StringDecoder7.formatSize(info.getNonce(), MessageTemplates.templateKey());
        String milliseconds = TextConstants.formatLong(info.getTimestamp());
        String algorithm = ValueFormatter.formatValue(info.getAlgorithm());
        // The template yields a sequence of lines, and each line is sent as its own chat message
        // in order.
        MessageTemplates.SESSION_INFO.format(new Object[] {prefix, token, nonce, milliseconds, algorithm}).forEach(player::sendMessage);

        // Level 9 stops after the chat lines; every other level also sends the packets below.
        if (plugin.getSettings().getLevel() != 9) {
            // Each style sends five consecutive string indices: SIMPLE 2 to 6, DETAILED 7 to 11,
            // STYLISH 12 to 16, and any other style 17 to 21.
            switch (MessageTemplates.getStyle()) {
                case SIMPLE: {
                    player.sendPacket(decryptSite0(2, STRING_KEY));
                    player.sendPacket(decryptSite1(3, STRING_KEY));
                    player.sendPacket(decryptSite2(4, STRING_KEY));
                    player.sendPacket(decryptSite3(5, STRING_KEY));
                    player.sendPacket(decryptSite4(6, STRING_KEY));
                    break;
                }

                case DETAILED: {
                    player.sendPacket(decryptSite5(7, STRING_KEY));
                    player.sendPacket(decryptSite6(8, STRING_KEY));
                    player.sendPacket(decryptSite7(9, STRING_KEY));
                    player.sendPacket(decryptSite8(10, STRING_KEY));
                    player.sendPacket(decryptSite9(11, STRING_KEY));
                    break;
                }

                case STYLISH: {
                    player.sendPacket(decryptSite10(12, STRING_KEY));
                    player.sendPacket(decryptSite11(13, STRING_KEY));
                    player.sendPacket(decryptSite12(14, STRING_KEY));
                    player.sendPacket(decryptSite13(15, STRING_KEY));
                    player.sendPacket(decryptSite14(16, STRING_KEY));
                    break;
                }

                default: {
                    player.sendPacket(decryptSite15(17, STRING_KEY));
                    player.sendPacket(decryptSite16(18, STRING_KEY));
                    player.sendPacket(decryptSite17(19, STRING_KEY));
                    player.sendPacket(decryptSite18(20, STRING_KEY));
                    player.sendPacket(decryptSite19(21, STRING_KEY));
                    break;
                }
            }

            // Index 22 is sent after whichever style branch ran, so a non-level-9 player gets six
            // packets in total.
            player.sendPacket(decryptSite20(22, STRING_KEY));
        }
    }

    // looked up by name "a" from bootstrap()
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed by callers is XORed with 0x1E and a fixed mask before use, so every
        // caller passes STRING_KEY and gets the same DES key.
        l = l ^ 0x1E ^ 0xD1DEB633736E353FL;

        // Each index is decrypted at most once per successful run; later calls return the cached
        // plain text without touching the cipher.
        if (cache[n] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // exception, so callers never see the checked provider exceptions.
                throw new RuntimeException(StringCipherF.unmask("", (byte) 105, 68));
            }
            // The long is split big-endian into eight key bytes; for l = 0x0102030405060708 the
            // array becomes 01, 02, 03, 04, 05, 06, 07, 08.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i += 1) {
                // Shifting left by i*8 and then right by 56 without sign extension isolates byte i
                // counted from the top; for i = 1 and the example above this yields 02.
                bytes[i] = (byte) ((l << (i * 8)) >>> 56);
            }
            // DES takes its key from the eight bytes; decryption uses an eight-byte IV, so the
            // same cipher text always decrypts to the same text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call, and read as UTF-8
            // before it is cached.
            cache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[n])), StandardCharsets.UTF_8);
        }
        return cache[n];
    }

    /**
     * Callback for the handshake result; the login id is stored only when the verifier reports
     * success. A null Boolean would throw NullPointerException on unboxing.
     */
    private static void flushCounter(PlayerSession2 session, int size, Boolean permitted) {
        if (permitted) {
            // channelClosed reads this id; without it no session record is sent to the verifier.
            session.setLoginId(size);
        }
    }

    @Override
    public void onPacket(PlayerSender player, String packetID, int packetSize) {
        // Only sessions that exist and are not closed count the packet; the packet id and size are
        // not used here.
        PlayerSession2 s = plugin.getSessionManager().getSession(player);
        if (s != null && !s.isClosed()) {
            s.recordPacket();
        }
    }

    /**
     * Bootstrap for the call sites: finds the static method whose name is the single byte 97,
     * using a descriptor from StringCipherF.reveal, and wraps it in a MutableCallSite adapted with
     * asType to the type the caller asks for.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotHandler2.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherF.reveal("", (byte) 35, 67), AntiBotHandler2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked with the requested name and
            // type in the message, keeping the original as cause.
            throw new RuntimeException(ErrorMessages.unscramble("", (byte) 35, 66) + name
                    + TextDecoder.resolve("", (byte) 35, 70) + type.toString(), e);
        }
    }

    @Override
    public void channelActive(PlayerSender player) {
        // Adding to the tracker depends on the setting, while channelClosed removes from it
        // unconditionally.
        if (plugin.isTrackingEnabled()) {
            plugin.getTracker().add(player);
        }

        String addr = player.getIpAddress();
        // Client state is keyed by IP address, so several players from one address share one
        // client session; the new player session is linked to it.
        ClientSession2 c = plugin.getSessionManager().getClient(addr);
        PlayerSession2 s = plugin.getSessionManager().createSession(player, c);

        Channel ch = plugin.getNetwork().getChannel(player);
        // A channel without the verified attribute gets its session invalidated, and none of the
        // later steps run: no handshake, no seen mark, no online flag, no scheduled messages.
        if (ch.attr(ChannelAntiBotGuard.verifiedAttrKey).get() == null) {
            s.invalidate();
            return;
        }

        // Only punisher modes 1 and 2 run the verifier handshake; other modes go straight to
        // marking the client seen.
        int mptMode = BotPunisher.CURRENT.asInt();
        if (mptMode == 1 || mptMode == 2) {
            BotVerifier bv = plugin.getVerifierProvider().getVerifier();
            if (bv != null) {
                // The random login id has bound 16777215 (0xFFFFFF) and goes both into the
                // handshake packet and, on success, onto the session.
                int loginId = RandomUtil.nextInt(16777215);
                HandshakePacket2 handshakePacket = new HandshakePacket2(loginId, s.getName(), s.getAddress());
                try {
                    // The injector must be installed on the channel before the handshake is
                    // requested; if it throws NoSuchElementException the player gets message index
                    // 0 and the method returns before the client is marked seen or online.
                    plugin.getInjector().inject(ch, s);
                } catch (NoSuchElementException ex) {
                    player.sendMessageAsync(decryptSite21(0, STRING_KEY));
                    return;
                }

                // The request is asynchronous: the login id reaches the session only when the
                // callback runs with success, so a close before then sends no record.
                bv.getConnection().request(handshakePacket, success -> flushCounter(s, loginId, success));
            }
        }

        // The seen mark and online flag are set whether or not a handshake ran, as long as the
        // channel passed the verified check.
        c.markSeen();
        c.setOnline(true);

        BungeeContext context = plugin.getContext();
        // Permission name is string index 1; players without it get no scheduled details.
        if (player.hasPermission(decryptSite22(1, STRING_KEY))) {
            // An enabled verdict takes priority: the verdict details are sent instead of the
            // session details, never both.
            if (context.getVerdict().isEnabled()) {
                plugin.getScheduler().schedule(true, () -> {
                    decrypt(player, context);
                }, 5L, TimeUnit.SECONDS);
            } else {
                // Session details are scheduled only when a current session exists and has not yet
                // been marked active by an earlier verifyPlayer run.
                CipherSession currentSession = plugin.getContext().getCurrentSession();
                if (currentSession != null && !currentSession.isActive()) {
                    // The copy is the one read for the displayed values, while the original is the
                    // one set active, so the shared session changes state but the shown data comes
                    // from the snapshot taken at join time.
                    CipherSession poppedSession = currentSession.copy();
                    if (!poppedSession.isActive()) {
                        plugin.getScheduler().schedule(true, () -> {
                            verifyPlayer(player, currentSession, poppedSession);
                        }, 5L, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    /**
     * Runs five seconds after join, so it checks again that the player is verified and that the
     * verdict is still enabled, and returns silently if either has changed.
     */
    private static void decrypt(PlayerSender player, BungeeContext context) {
        if (!player.isVerified()) {
            return;
        }

        Verdict verdict = context.getVerdict();
        if (!verdict.isEnabled()) {
            return;
        }

        String result = verdict.getName();
        // The context value is formatted with the same template key as the token and nonce in
        // verifyPlayer.
        String cipher = StringDecoder7.formatSize(context.getValue(), MessageTemplates.templateKey());

        MessageTemplates.VERDICT_INFO.format(new Object[] {result, cipher}).forEach(player::sendMessage);
    }

    @Override
    public void channelClosed(PlayerSender player) {
        // Removal happens even when tracking was disabled at join time.
        plugin.getTracker().remove(player);

        // The removed session is returned so its statistics can be reported; null means there was
        // no session to remove.
        PlayerSession2 playerSession = plugin.getSessionManager().removeSession(player);
        if (playerSession != null) {
            Integer loginId = playerSession.getLoginId();
            // A null login id means the handshake never reported success, so nothing is sent.
            if (loginId == null) {
                return;
            }

            BotVerifier botVerifier = plugin.getVerifierProvider().getVerifier();
            if (botVerifier != null) {
                // The record carries the stored login id, name, address, join and play times, the
                // four check scores, and the packet and byte counters read at close time.
                SessionInfo2 data = new SessionInfo2(
                        loginId,
                        playerSession.getName(),
                        playerSession.getAddress(),
                        true,
                        playerSession.getJoinTime(),
                        playerSession.getPlayTime(),
                        playerSession.getJoinCheck().getScore(),
                        playerSession.getPingCheck().getScore(),
                        playerSession.getMoveCheck().getScore(),
                        playerSession.getChatCheck().getScore(),
                        playerSession.getPacketCount().get(),
                        playerSession.getByteCount().get());
                // The record is sent only if a verifier is available at close time, even if one
                // was used at join.
                botVerifier.getConnection().send(new RecordCodec(data));
            }
        }
    }

    /**
     * Every path returns null; the method only passes acceptable messages on to the session.
     */
    @Override
    @Nullable
    public MessageHolder onChat(PlayerSender player, String message, boolean illegitimate) {
        PlayerSession2 s = plugin.getSessionManager().requireSession(player);
        // Chat from a closed session is ignored before the message itself is checked.
        if (s.isClosed()) {
            return null;
        }

        // Null or empty messages are dropped without reaching the session.
        if (message == null || message.isEmpty()) {
            return null;
        }

        int messageLen = message.length();
        // Messages longer than 256 characters are dropped; exactly 256 still reaches
        // handleMessage.
        if (messageLen > 256) {
            return null;
        }

        // The illegitimate flag from the caller is passed through unchanged for the session to
        // weigh.
        s.handleMessage(message, illegitimate);
        return null;
    }

    /**
     * Fills encrypted with the Base64 cipher texts; with count set to 1 the loop runs only for i =
     * 0, and case 0 writes all 23 slots.
     */
    static void loadStrings() {
        try {
            keySeed = -3490957202795709778L;
            long key = keySeed ^ 0xD1DEB633736E353FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            // Same big-endian byte split as in a(int, long).
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        encrypted[0] = ErrorMessages.restore("", (byte) 30, 69);
                        encrypted[1] = ErrorStrings.decode("", (byte) 30, 65);
                        encrypted[2] = Decoder10.restore("", (byte) 30, 69);
                        encrypted[3] = MessageDecoderF.unscramble("", (byte) 30, 66);
                        encrypted[4] = ChainDecoder.unscramble("", (byte) 30, 66);
                        encrypted[5] = MessageDecoderH.unmask("", (byte) 30, 68);
                        encrypted[6] = MessageDecoderF.resolve("", (byte) 30, 70);
                        encrypted[7] = MessageDecoderH.reveal("", (byte) 30, 67);
                        encrypted[8] = StringCipherF.unmask("", (byte) 30, 68);
                        encrypted[9] = MessageDecoderF.restore("", (byte) 30, 69);
                        encrypted[10] = ChatStrings.unscramble("", (byte) 30, 66);
                        encrypted[11] = ErrorStrings.decode("", (byte) 30, 65);
                        encrypted[12] = CipherFailureFactory.decode("", (byte) 30, 65);
                        encrypted[13] = Decoder4.unscramble("", (byte) 30, 66);
                        encrypted[14] = ErrorMessages.decode("", (byte) 30, 65);
                        encrypted[15] = ErrorMessages.unmask("", (byte) 30, 68);
                        encrypted[16] = ExceptionStrings.resolve("", (byte) 30, 70);
                        encrypted[17] = Decoder10.reveal("", (byte) 30, 67);
                        encrypted[18] = MessageDecoderH.resolve("", (byte) 30, 70);
                        encrypted[19] = Decoder4.decode("", (byte) 30, 65);
                        encrypted[20] = StringDecoderD2.restore("", (byte) 30, 69);
                        encrypted[21] = CipherMessageDecoder.restore("", (byte) 30, 69);
                        encrypted[22] = CipherFailureFactory.resolve("", (byte) 30, 70);
                        break;
                    }
                    case 1: {
                        encrypted[0] = PhraseDecoder.decode("", (byte) 30, 65);
                        encrypted[1] = Decoder4.reveal("", (byte) 30, 67);
                        encrypted[2] = LabelDecoder.resolve("", (byte) 30, 70);
                        encrypted[3] = ErrorMessages.resolve("", (byte) 30, 70);
                        encrypted[4] = Decoder4.unmask("", (byte) 30, 68);
                        encrypted[5] = ErrorStrings.decode("", (byte) 30, 65);
                        encrypted[6] = SymbolDecoder.decode("", (byte) 30, 65);
                        encrypted[7] = TextDecoder.decode("", (byte) 30, 65);
                        encrypted[8] = ExceptionStrings.unscramble("", (byte) 30, 66);
                        encrypted[9] = TokenDecoder.decode("", (byte) 30, 65);
                        encrypted[10] = StringDecoderD2.restore("", (byte) 30, 69);
                        encrypted[11] = CipherMessageDecoder.unmask("", (byte) 30, 68);
                        encrypted[12] = StringDecoderD2.decode("", (byte) 30, 65);
                        encrypted[13] = KeyDecoder.unscramble("", (byte) 30, 66);
                        encrypted[14] = ScriptDecoder.unmask("", (byte) 30, 68);
                        encrypted[15] = MessageDecoderF.unmask("", (byte) 30, 68);
                        encrypted[16] = ResourceDecoder.decode("", (byte) 30, 65);
                        encrypted[17] = ResourceDecoder.restore("", (byte) 30, 69);
                        encrypted[18] = CipherFailureFactory.unmask("", (byte) 30, 68);
                        encrypted[19] = KeyDecoder.unmask("", (byte) 30, 68);
                        encrypted[20] = NameDecoder.resolve("", (byte) 30, 70);
                        encrypted[21] = ErrorMessages.reveal("", (byte) 30, 67);
                        encrypted[22] = LabelDecoder.decode("", (byte) 30, 65);
                        break;
                    }
                    case 2: {
                        encrypted[0] = LabelDecoder.unscramble("", (byte) 30, 66);
                        break;
                    }
                    case 4: {
                        encrypted[0] = SymbolDecoder.resolve("", (byte) 30, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves unchanged; thrown during class initialization,
            // it surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * T is erased at run time, so the cast does nothing and a checked exception is thrown without
     * being declared; the return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Holds, for each of 24 cells, either a linked value or the LinkageError that linking raised.
     * Cell 1 stores the bootstrap handle, and cells 0 and 2 to 23 store the call site of each
     * decryptSite method.
     */
    private final static class CallSiteLinkage {
        /**
         * An atomic array lets racing threads publish results without locks.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(24);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored for a cell; a thread that loses the
            // race gets the winner's entry back from get, so all threads share one call site per
            // cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every use, so a failed link stays failed instead of being
         * retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2]; that check makes the
         * later invokeExact safe to type.
         */
        static Object site(MethodHandle bs, Object... args) {
            try {
                Object cs = bs.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first, then calls it and
         * casts the result through an identity handle for the class in args[2].
         */
        static Object constant(MethodHandle bs, Object... args) {
            try {
                if (bs.type().parameterCount() < 2 || bs.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bs.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError; a cause that is already a
         * LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            // The checks run in order and each overwrites the last, so the most specific match
            // among access, method and field decides the type; otherwise
            // IncompatibleClassChangeError remains.
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // The underlying cause is attached when present, else the reflective exception itself,
            // so the stack trace is kept.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow(), used so checked exceptions from invokeExact leave
         * the decryptSite methods undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
            throw (T) value;
        }
    }

    /**
     * Returns string index k1 decrypted with k2. The first call links the site through
     * bootstrapHandle() and stores it; later calls reuse it. Every decryptSite method has this
     * same body except for the cell number.
     */
    private static String decryptSite0(int k1, long k2) {
        // Cell 0 belongs to this site; cell 1 is taken by the bootstrap handle, so sites 1 to 22
        // use their own number plus one.
        int cell = 0;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                // A LinkageError from bootstrapHandle() or from site() is stored like a success,
                // so later calls rethrow it instead of linking again.
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type; site() has already checked the
            // target against decryptType(), and the String cast is the form the call must take.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            // Checked exceptions from decryption, such as BadPaddingException, propagate unchecked
            // through pass().
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite1(int k1, long k2) {
        // Cell 2 for site 1.
        int cell = 2;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite10(int k1, long k2) {
        // Cell 11 for site 10, the first packet of the STYLISH branch.
        int cell = 11;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite11(int k1, long k2) {
        // Cell 12 for site 11.
        int cell = 12;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite12(int k1, long k2) {
        // Cell 13 for site 12.
        int cell = 13;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite13(int k1, long k2) {
        // Cell 14 for site 13.
        int cell = 14;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite14(int k1, long k2) {
        // Cell 15 for site 14, the last packet of the STYLISH branch.
        int cell = 15;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite15(int k1, long k2) {
        // Cell 16 for site 15, the first packet of the default style branch.
        int cell = 16;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite16(int k1, long k2) {
        // Cell 17 for site 16.
        int cell = 17;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite17(int k1, long k2) {
        // Cell 18 for site 17.
        int cell = 18;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite18(int k1, long k2) {
        // Cell 19 for site 18.
        int cell = 19;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite19(int k1, long k2) {
        // Cell 20 for site 19, the last packet of the default style branch.
        int cell = 20;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite2(int k1, long k2) {
        // Cell 3 for site 2.
        int cell = 3;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite20(int k1, long k2) {
        // Cell 21 for site 20, the closing packet sent after any style branch.
        int cell = 21;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite21(int k1, long k2) {
        // Cell 22 for site 21, which supplies the message sent when channel injection fails.
        int cell = 22;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite22(int k1, long k2) {
        // Cell 23 for site 22, the last cell of the 24, which supplies the permission name checked
        // on join.
        int cell = 23;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite3(int k1, long k2) {
        // Cell 4 for site 3.
        int cell = 4;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite4(int k1, long k2) {
        // Cell 5 for site 4, the last packet of the SIMPLE branch.
        int cell = 5;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite5(int k1, long k2) {
        // Cell 6 for site 5, the first packet of the DETAILED branch.
        int cell = 6;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite6(int k1, long k2) {
        // Cell 7 for site 6.
        int cell = 7;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite7(int k1, long k2) {
        // Cell 8 for site 7.
        int cell = 8;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite8(int k1, long k2) {
        // Cell 9 for site 8.
        int cell = 9;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite9(int k1, long k2) {
        // Cell 10 for site 9, the last packet of the DETAILED branch.
        int cell = 10;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(k1, k2);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method once and caches it in cell 1, shared by every decryptSite
     * method; a failure is cached too and rethrown by site.get() on each call.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        int cell = 1;
        CallSiteLinkage site = CallSiteLinkage.cells.get(cell);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(cell, MethodHandles.lookup().findStatic(AntiBotHandler2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are converted to the matching LinkageError first, so
                // callers only ever catch LinkageError.
                site = CallSiteLinkage.keep(cell, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(cell, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) site.get();
    }

    /**
     * Matches bootstrap's signature, taking Lookup, String and MethodType and returning Object, so
     * findStatic can resolve it by type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Matches the (int, long) String signature of a(int, long) and of the decryptSite methods, and
     * is the type site() checks each call site target against.
     */
    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }
}
