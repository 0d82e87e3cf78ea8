/*
 * Handles connection lifecycle events for a bot filter and fills chat lines from an encrypted
 * string table. onJoin registers the connection and attaches a session keyed by host record. It
 * then either marks the session verified at once or, in two mode codes, schedules the channel and
 * asks a router for a level. It finally queues a delayed alert or warning. onFailure flags
 * unverified sessions, verify forwards input to the session, and onLeave removes the session and
 * reports a profile when a level was set. Text comes from decryptStringN methods, which link call
 * sites on first use and decrypt table entries into a cache.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements the handler callbacks. It keeps no per-connection fields of its own: each callback
 * looks the session up again through the plugin reference, by connection or by host.
 */
public class BotFilterHandler implements VerificationHandler {

    /**
     * Plugin object set once in the constructor. Every callback reaches the session registry, data
     * store, bootstrap, scheduler, executor, settings and message router through it.
     */
    private final AntiBotPlugin captchas;

    public BotFilterHandler(AntiBotPlugin captchas) {
        this.captchas = captchas;
    }

    @Override
    public void onFailure(PlayerConnection connection, String remark, int code) {
        // A null session means the connection was never attached or has already been removed by
        // onLeave, so the failure is ignored.
        BotSession2 session = captchas.getSession().find(connection);
        // Only sessions that are not yet verified are flagged. Once updateVerified has run for a
        // connection, later failures leave the session untouched.
        if (session != null && !session.isVerified()) {
            session.updateFlagged();
        }
    }

    @Override
    public @Nullable TextValue verify(PlayerConnection connection, String input, boolean password) {
        // The session lookup comes first, so input from a connection with no session, or with a
        // verified one, is dropped before any length checks.
        BotSession2 session = captchas.getSession().find(connection);
        // Every branch of this method returns null, so the caller never receives a TextValue from
        // it; the input's only effect is the session.verify call below.
        if (session == null || session.isVerified()) {
            return null;
        } else if (input == null || input.isEmpty()) {
            return null;
        } else if (input.length() > aliasPrefixKeyA) {
            return null;
        }
        // The password flag from the caller passes through unchanged, so the session alone decides
        // how to treat the two kinds of input.
        session.verify(input, password);
        return null;
    }

    @Override
    public void onJoin(PlayerConnection connection) {
        // The connection joins the data store only while the data file is ready. onLeave removes
        // it without that check.
        if (captchas.isDataFileReady()) {
            captchas.getDataStore().add(connection);
        }

        // The record is looked up by host address before the session is attached. A new connection
        // from the same host therefore gets that host's existing record passed into attach.
        String host = connection.getHostAddress2();
        ClientRecord record = captchas.getSession().find(host);
        BotSession2 session = captchas.getSession().attach(connection, record);

        // The proxy attribute on the Netty channel decides the path. When it is unset, the session
        // is verified at once and the method returns. Scheduling, record refresh and both delayed
        // messages are then skipped.
        Channel channel = captchas.getBootstrap().channelOf(connection);
        if (channel.attr(ConnectionGuardHandler.PROXY_KEY).get() == null) {
            session.updateVerified();
            return;
        }

        // Only two mode codes, compared against the statics decryptCache and encryptedStrings,
        // take the scheduling and router branch. Other codes go straight to the record refresh.
        int type = Settings.MODE.getCode();
        if (type == decryptCache || type == encryptedStrings) {
            AntiBotMessageRouter gateHandler = captchas.getInfo();
            // With no router available, both the scheduling and the level request are skipped, and
            // the session keeps a null level. onLeave treats a null level as "nothing to report".
            if (gateHandler != null) {
                // The random value serves twice: as the packet id sent to the router, and as the
                // level stored on the session when the router's callback reports it enabled.
                int pk = EncryptedStrings3.nextBounded(allOnesMask);
                NamedValuePacket namedValuePacket =
                        new NamedValuePacket(pk, session.getLabel(), session.getName());
                try {
                    // Scheduling comes before the router update. If it throws
                    // NoSuchElementException, the connection receives a requestAddress call with a
                    // decrypted string and onJoin ends, so no packet is sent and the record is not
                    // refreshed.
                    captchas.getScheduler().schedule(channel, session);
                } catch (NoSuchElementException e) {
                    connection.requestAddress(decryptString0(firstFontNameKey, errorMessageIndex ^ firstFontSize));
                    return;
                }

                // The level is stored only when the callback gets true. onLeave later sends a
                // profile only for sessions whose level is non-null, so this callback decides
                // whether a leave is reported.
                gateHandler.getSessions().update(namedValuePacket, enabled -> {
                    if (enabled) {
                        session.setLevel(pk);
                    }
                });
            }
        }

        // The record is refreshed on every join that passes the proxy check and, where taken, the
        // scheduling step. Its active flag comes from the static commandMapKey being non-zero.
        record.refresh();
        record.setActive(commandMapKey != 0);
        ConnectionStats connectionStats = captchas.getSettings();
        // The connection must accept the decrypted string before any delayed message is queued.
        // Otherwise the join ends here, with the record already refreshed.
        if (!connection.accepts(decryptString1(commandMapKeyLow, inputOffset ^ decryptedCacheSize))) {
            return;
        }

        // The connection state chooses between two delayed messages: an alert when the state is
        // active, otherwise a warning built from the session token snapshot.
        if (connectionStats.getState().isActive()) {
            // The first argument is a boolean taken from the static encryptedTableSize2. The delay
            // is aliasSeparatorIndex seconds.
            captchas.getExecutor().schedule(
                    encryptedTableSize2 != 0,
                    () -> {
                        // The task runs after a delay, so the player may have left by then. It
                        // re-checks the connection before sending anything.
                        if (!connection.isConnected()) {
                            return;
                        }

                        // The state is read again at run time rather than reused from the join. If
                        // it stopped being active during the delay, no alert is sent.
                        ConnectionState restartState = connectionStats.getState();
                        if (!restartState.isActive()) {
                            return;
                        }

                        String statusName = restartState.getName();
                        // The countdown is the settings key formatted by UnitFormatter in the
                        // message locale, so its wording follows Messages.getLocale at run time.
                        String restartCountdown = UnitFormatter.format(connectionStats.getKey(), Messages.getLocale());
                        // The argument array has countCe slots. The status name and the countdown
                        // go into the slots at indexCf and sizeCg, and each line Messages.ALERT
                        // formats from them is sent separately.
                        Object[] args = new Object[countCe];
                        args[indexCf] = statusName;
                        args[sizeCg] = restartCountdown;
                        Messages.ALERT.format(args).forEach(connection::sendLine);
                    },
                    aliasSeparatorIndex,
                    TimeUnit.SECONDS
            );
        } else {
            // Without a snapshot token there is nothing to warn about, so the join ends without a
            // message.
            SessionToken token = captchas.getSettings().getSnapshot();
            if (token == null) {
                return;
            }

            // An enabled token means a warning has already been handled, so the join stops here.
            // The task below sets the flag, so at most one queued task per token gets past this
            // check once it has run.
            if (token.isEnabled()) {
                return;
            }

            // The task reads its display fields from the copy and sets the flag on the original
            // token. The copy's own enabled flag is checked too, and the join stops when it is
            // set.
            SessionToken snapshot = token.copy();
            if (snapshot.isEnabled()) {
                return;
            }

            // The first argument is a boolean taken from aliasSeparatorKeyA. The delay is
            // aliasSeparatorKeyB seconds.
            captchas.getExecutor().schedule(
                    aliasSeparatorKeyA != 0,
                    () -> {
                        if (!connection.isConnected()) {
                            return;
                        }

                        // The flag is set only after the connected check passes. If the player
                        // disconnects before the delay ends, the token keeps its old flag, and a
                        // later join can queue the warning again.
                        token.setEnabled(aliasPrefixKeyB != 0);
                        String service = snapshot.getOwner().getName();
                        String wave = UnitFormatter.format(snapshot.getBaseId(), Messages.getLocale());
                        String duration = UnitFormatter.format(snapshot.getSessionId(), Messages.getLocale());
                        String expired = DateFormatter.formatLong(snapshot.getExpiry());
                        String message = VersionEncoder.encode(snapshot.getVersion());
                        // The five fields (owner name, formatted base id, formatted session id,
                        // long expiry date, encoded version) fill the slots named by the static
                        // index fields. Messages.WARNING then formats them into lines.
                        Object[] args = new Object[codeSeedBits];
                        args[loopStart] = service;
                        args[asyncFlag] = wave;
                        args[ctorParamCount] = duration;
                        args[commandNameIndex] = expired;
                        args[imageWidth] = message;
                        Messages.WARNING.format(args).forEach(connection::sendLine);
                        // When the plugin access count equals the static ctorArgCount, only the
                        // warning is sent. Any other count adds the five-line block and the
                        // closing line below.
                        if (captchas.getPluginAccess().getCount() == ctorArgCount) {
                            return;
                        }

                        // The switch maps the message type's enum ordinal through a generated
                        // switch table. Types matching cases 1 to 3 each get their own five
                        // decrypted lines, and any other type gets the default block.
                        switch (EnumSwitchMap3.$SwitchMap$com$prisarel$antibot$u3c6u3bbu3c6u3bfu3c1u3bdu3b5u3c1u3b4u3b4u3c9u3b5u3b9u3be[Messages.getType()
                                .ordinal()]) {
                            case 1 -> {
                                connection.sendLine(decryptString2(imageType, clearX ^ clearY));
                                connection.sendLine(decryptString3(clearWidth & clearHeight, drawX));
                                connection.sendLine(decryptString4(drawY, readyWhenPending ^ encryptedTableSize));
                                connection.sendLine(decryptString5(wrapIndex, resetIndex));
                                connection.sendLine(decryptString6(codeBaseA, codeBaseB));
                            }
                            case 2 -> {
                                connection.sendLine(decryptString7(codeExpOffsetA, codeBaseC ^ codeExpOffsetB));
                                connection.sendLine(decryptString8(runnableLoopStart & imageKeyA, imageKeyB));
                                connection.sendLine(decryptString9(bufferSizeA, bufferSizeB ^ sumSeedA));
                                connection.sendLine(decryptString10(sumSeedB & sumSeedC, bufferLoopStart));
                                connection.sendLine(decryptString11(messageKeyA, keyMixA));
                            }
                            case 3 -> {
                                connection.sendLine(decryptString12(messageKeyC, messageKeyD ^ messageMaskA));
                                connection.sendLine(decryptString13(messageMaskB, keyMixB ^ messageOffsetA));
                                connection.sendLine(decryptString14(messageKeyF, messageKeyG ^ messageOffsetB));
                                connection.sendLine(decryptString15(messageKeyH, messageOffsetC ^ messageKeyI));
                                connection.sendLine(decryptString16(readyFlagValue, encryptedCount ^ encryptedStringCount));
                            }
                            default -> {
                                connection.sendLine(decryptString17(codeBo, keyBp));
                                connection.sendLine(decryptString18(shiftBq & maskBr, keyBs));
                                connection.sendLine(decryptString19(codeBt, keyBu ^ keyBv));
                                connection.sendLine(decryptString20(maskBw & maskBx, keyBy));
                                connection.sendLine(decryptString21(codeBz, maskCa));
                            }
                        }

                        // This closing line is sent after whichever block the switch chose.
                        connection.sendLine(decryptString22(maskCb & maskCc, codeCd));
                    },
                    aliasSeparatorKeyB,
                    TimeUnit.SECONDS
            );
        }
    }

    @Override
    public void onLeave(PlayerConnection connection) {
        // The data store is cleared before the session check, so a connection with no session
        // still leaves the store.
        captchas.getDataStore().remove(connection);

        // remove both detaches and returns the session. A null result means it was never attached
        // or is already gone, and nothing is reported.
        BotSession2 session = captchas.getSession().remove(connection);
        if (session == null) {
            return;
        }

        // The level is null unless the router callback in onJoin stored one. A null level ends the
        // leave without a profile.
        Integer level = session.getLevel();
        if (level == null) {
            return;
        }

        // The router is fetched again here rather than held from the join. If it is gone now, the
        // profile is dropped.
        AntiBotMessageRouter backendHandler = captchas.getInfo();
        if (backendHandler != null) {
            // The profile packs the level, label and name, a flag from the static
            // aliasPrefixIndex, score and penalty, four collector counts, and the hit and total
            // counters as they stand at leave time.
            ConnectionProfile connectionProfile = new ConnectionProfile(
                    level,
                    session.getLabel(),
                    session.getName(),
                    aliasPrefixIndex != 0,
                    session.getScore(),
                    session.getPenalty(),
                    session.getNameCollector().count(),
                    session.getLongCounter().count(),
                    session.getValueCollector().count(),
                    session.getShortCounter().count(),
                    session.getHitCount().get(),
                    session.getTotalCount().get()
            );
            backendHandler.getSessions().send(new ProfileListPacket(connectionProfile));
        }
    }

    /**
     * The int and long statics from here down are keys, indexes, sizes and flag sources passed to
     * the decryptStringN calls and argument arrays above. Three of them have declaration
     * initializers, cipherSeed is set in initStrings, and the rest are set in the static
     * initializer.
     */
    private static long clearY;
    private static long maskCa;
    private static int codeBt;
    private static long errorMessageIndex;
    private static int aliasPrefixKeyA;
    private static long keyBu;
    private static int messageKeyA;
    private static long bufferLoopStart;
    private static long bufferSizeB;
    private static long keyMixB;
    private static int shiftBq;
    private static long clearX;
    private static long encryptedTableSize;
    /**
     * Field initializers and the static block run in textual order. This value and the other two
     * with declaration initializers are therefore set before the static block runs.
     */
    private static int decryptCache = 1 >>> 128 | 1 << -128;
    private static int encryptedTableSize2;
    private static long aliasSeparatorIndex;
    /**
     * Holds the Base64 ciphertext for each table slot, filled by initStrings. The method above
     * decodes one slot per index.
     */
    private static String[] decryptMode;
    private static long resetIndex;
    private static int codeBaseA;
    private static int commandNameIndex;
    private static long encryptedCount;
    private static int commandMapKeyLow;
    private static int clearWidth;
    private static int limitCi;
    private static int readyFlagValue;
    private static int maskBr;
    private static long aliasSeparatorKeyB;
    private static int sizeCg;
    private static long drawX;
    private static long codeBaseC;
    private static long messageKeyG;
    private static int drawY;
    private static long messageOffsetC;
    private static int maskCb;
    private static int indexCf;
    /**
     * Set inside initStrings and combined with a constant there to build that method's key. The
     * per-entry method builds its key from its own argument instead.
     */
    private static long cipherSeed;
    private static int wrapIndex;
    private static long firstFontSize;
    private static int commandMapKey;
    private static int sumSeedB;
    /**
     * Cache of decrypted text, where a null slot means not yet decrypted. sizeCh and limitCi come
     * from the same expression, so this array and decryptMode have equal length, which matters
     * because one index addresses both.
     */
    private static String[] PluginAccess;
    private static int aliasPrefixIndex;
    private static int countCe;
    private static int sizeCh;
    private static long encryptedStringCount;
    private static long sumSeedA;
    private static int imageKeyA;
    private static int messageMaskB;
    /**
     * Upper bound passed to nextBounded in onJoin for the random packet id.
     */
    private static int allOnesMask = (-534773761 >>> 253 | -534773761 << -253) & ~0;
    private static long messageOffsetA;
    private static int bufferSizeA;
    private static long messageKeyD;
    private static int sumSeedC;
    private static int runnableLoopStart;
    private static long messageKeyC;
    private static int imageType;
    private static int asyncFlag;
    private static int imageWidth;
    private static int codeExpOffsetA;
    private static long keyMixA;
    private static int encryptedStrings = Integer.reverse(1073741824);
    private static long messageMaskA;
    private static long messageKeyI;
    private static int ctorParamCount;
    private static long inputOffset;
    private static int codeSeedBits;
    private static long decryptedCacheSize;
    private static int codeBo;
    private static int loopStart;
    private static long codeCd;
    private static int messageKeyH;
    private static long keyBy;
    private static long keyBv;
    private static long keyBp;
    private static int codeBz;
    private static int maskBw;
    private static long codeExpOffsetB;
    private static long readyWhenPending;
    private static int clearHeight;
    private static int maskCc;
    private static long keyBs;
    private static long imageKeyB;
    private static int ctorArgCount;
    private static int firstFontNameKey;
    private static int maskBx;
    private static long codeBaseB;
    private static long messageOffsetB;
    private static int messageKeyF;
    private static int aliasPrefixKeyB;
    private static int aliasSeparatorKeyA;

    /**
     * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
     * pass the compiler. Its RuntimeException return type lets callers write throw rethrow(t), so
     * the compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }


    // Decrypts and caches an entry of the string table; linked by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed from the argument and two constants on every call, even when the slot
        // is already cached.
        long k = key ^ 0x6bL ^ 0xa19d4df2e0e5e259L;
        if (PluginAccess[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Any failure to obtain the cipher or key factory is turned into a
                // RuntimeException with a decoded message, so callers see an unchecked failure.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder2.decode("", (byte) 78, 69));
            }

            // The key is laid out big-endian. Byte 0 is the top 8 bits, and byte i is k shifted
            // left by i*8 then taken from the top. For k = 0x0102030405060708 this yields bytes 01
            // to 08 in order.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) (k << i2 * 8 >>> 56);
            }

            // DESKeySpec reads the eight key bytes. Decryption runs in DECRYPT_MODE with an IV
            // array of eight bytes.
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, decrypted and read as UTF-8, then stored so later
            // calls with this index return the cached string.
            PluginAccess[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptMode[index])), StandardCharsets.UTF_8);
        }
        return PluginAccess[index];
    }

    // Links a call site to the string decryption method above.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class by name and by a decoded descriptor. asType
        // adapts it to the requested call type, and the result is wrapped in a MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(BotFilterHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringTableB.decode("", (byte) 98, 69), BotFilterHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type
            // appended, keeping the original cause.
            throw new RuntimeException(StringDecoder15.load("", (byte) 98, 67) + name + ErrorMessages.decode("", (byte) 98, 69) + type.toString(), e);
        }
    }

    /**
     * Fills decryptMode with ciphertext. The class's static initializer must call it only after
     * both arrays are allocated.
     */
    private static void initStrings() {
        try {
            cipherSeed = 5221269127876054440L;
            // The seed is mixed with a constant and laid out big-endian into eight bytes, with the
            // same shift pattern the per-entry method uses.
            long k = cipherSeed ^ 0xa19d4df2e0e5e259L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            int i = 1;
            for (; i < 8; i++) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // With i2 set to 1, the loop body runs only for i3 = 0, so case 0's assignments are
            // the ones that reach the table.
            int i2 = 1;
            int i3 = 0;
            while (i3 < i2) {
                switch (i3) {
                    case 0:
                        // Case 0 fills slots 0 to 22, one for each decryptStringN method, from
                        // several decoder classes with fixed arguments.
                        decryptMode[0] = StringDecoderC2.decode("", (byte) 1, 69);
                        decryptMode[1] = ActionTextDecoder.resolve("", (byte) 1, 68);
                        decryptMode[2] = StringDecoderAlpha.fetch("", (byte) 1, 66);
                        decryptMode[3] = ChatStringDecoder.load("", (byte) 1, 67);
                        decryptMode[4] = StringDecoderB.decode("", (byte) 1, 69);
                        decryptMode[5] = ChunkStringDecoder.resolve("", (byte) 1, 68);
                        decryptMode[6] = StringDecoderC2.decode("", (byte) 1, 69);
                        decryptMode[7] = StringDecoder01.decode("", (byte) 1, 69);
                        decryptMode[8] = ErrorStrings.read("", (byte) 1, 65);
                        decryptMode[9] = CipherErrorTextDecoder.fetch("", (byte) 1, 66);
                        decryptMode[10] = StringDecoderB.decode("", (byte) 1, 69);
                        decryptMode[11] = StringDecoder2.decode("", (byte) 1, 69);
                        decryptMode[12] = StringDecoderAlpha.resolve("", (byte) 1, 68);
                        decryptMode[13] = ErrorMessageDecoder.resolve("", (byte) 1, 68);
                        decryptMode[14] = StringDecoderC2.fetch("", (byte) 1, 66);
                        decryptMode[15] = CipherErrorTextDecoder.decode("", (byte) 1, 69);
                        decryptMode[16] = StringDecryptor4.resolve("", (byte) 1, 68);
                        decryptMode[17] = ButtonStrings.read("", (byte) 1, 65);
                        decryptMode[18] = ActionTextDecoder.load("", (byte) 1, 67);
                        decryptMode[19] = StringDecoderA.load("", (byte) 1, 67);
                        decryptMode[20] = StringDecoderB.extract("", (byte) 1, 70);
                        decryptMode[21] = ActionTextDecoder.read("", (byte) 1, 65);
                        decryptMode[22] = StringDecoderC2.load("", (byte) 1, 67);
                        break;
                    case 1:
                        decryptMode[0] = MessageDecoder2.extract("", (byte) 1, 70);
                        decryptMode[1] = LookupStrings.decode("", (byte) 1, 69);
                        decryptMode[2] = ErrorStrings.fetch("", (byte) 1, 66);
                        decryptMode[3] = StringTableB.extract("", (byte) 1, 70);
                        decryptMode[4] = TableStringDecoder.read("", (byte) 1, 65);
                        decryptMode[5] = ActionTextDecoder.resolve("", (byte) 1, 68);
                        decryptMode[6] = StringTableB.read("", (byte) 1, 65);
                        decryptMode[7] = StringDecryptor4.read("", (byte) 1, 65);
                        decryptMode[8] = Base64Decoder.load("", (byte) 1, 67);
                        decryptMode[9] = LookupStrings.read("", (byte) 1, 65);
                        decryptMode[10] = Base64Decoder.decode("", (byte) 1, 69);
                        decryptMode[11] = LookupStrings.load("", (byte) 1, 67);
                        decryptMode[12] = StringDecoderAlpha.extract("", (byte) 1, 70);
                        decryptMode[13] = ArrayTextDecoder.extract("", (byte) 1, 70);
                        decryptMode[14] = StringDecoder12.load("", (byte) 1, 67);
                        decryptMode[15] = ArrayTextDecoder.read("", (byte) 1, 65);
                        decryptMode[16] = StringDecoderC2.decode("", (byte) 1, 69);
                        decryptMode[17] = StringDecoder2.decode("", (byte) 1, 69);
                        decryptMode[18] = StringDecoderA.read("", (byte) 1, 65);
                        decryptMode[19] = ChunkStringDecoder.read("", (byte) 1, 65);
                        decryptMode[20] = StringDecoderB.resolve("", (byte) 1, 68);
                        decryptMode[21] = ChunkStringDecoder.fetch("", (byte) 1, 66);
                        decryptMode[22] = StringTableB.resolve("", (byte) 1, 68);
                        break;
                    case 2:
                        decryptMode[0] = CipherStringsD.decode("", (byte) 1, 69);
                        break;
                    case 4:
                        decryptMode[0] = StringDecoderB.read("", (byte) 1, 65);
                        break;
                }
                i3++;
            }
        } catch (Throwable th) {
            // Checked crypto exceptions are rethrown unchecked. Thrown from class initialization,
            // a non-Error failure surfaces as ExceptionInInitializerError and leaves the class
            // unusable.
            throw rethrow(th);
        }
    }

    static {
        // Values are built by bit rotation and bit reversal. x >>> n | x << -n rotates right
        // because Java masks int shift distances to five bits, and ~n + 1 equals -n in two's
        // complement, so both forms rotate the same way. For example, 8 >>> 1 | 8 << -1 gives 4 |
        // 0 = 4.
        firstFontNameKey = (0 >>> 196 | 0 << ~196 + 1) & ~0;
        errorMessageIndex = Long.reverse(1562788506436480530L);
        firstFontSize = Long.reverse(-3026418949592973312L);
        commandMapKey = Integer.reverse(Integer.MIN_VALUE);
        commandMapKeyLow = Integer.reverse(Integer.MIN_VALUE);
        inputOffset = Long.reverse(1562788506436480530L);
        decryptedCacheSize = Long.reverse(-3026418949592973312L);
        encryptedTableSize2 = Integer.reverse(Integer.MIN_VALUE);
        aliasSeparatorIndex = Long.reverse(-6917529027641081856L);
        aliasSeparatorKeyA = Integer.reverse(Integer.MIN_VALUE);
        aliasSeparatorKeyB = Long.reverse(-6917529027641081856L);
        aliasPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
        aliasPrefixKeyA = 33554432 >>> 241 | 33554432 << ~241 + 1;
        aliasPrefixKeyB = 64 >>> 102 | 64 << -102;
        codeSeedBits = Integer.reverse(-1610612736);
        loopStart = (0 >>> 40 | 0 << -40) & ~0;
        asyncFlag = Integer.reverse(Integer.MIN_VALUE);
        ctorParamCount = Integer.reverse(1073741824);
        commandNameIndex = (-2147483647 >>> 255 | -2147483647 << ~255 + 1) & ~0;
        imageWidth = Integer.reverse(536870912);
        ctorArgCount = Integer.reverse(-1879048192);
        imageType = (262144 >>> 241 | 262144 << ~241 + 1) & ~0;
        clearX = Long.reverse(1562788506436480530L);
        clearY = Long.reverse(-3026418949592973312L);
        clearWidth = 402653184 >>> 123 | 402653184 << ~123 + 1;
        clearHeight = Integer.reverse(-1);
        drawX = Long.reverse(-4345934204673610222L);
        drawY = Integer.reverse(536870912);
        readyWhenPending = Long.reverse(1562788506436480530L);
        encryptedTableSize = Long.reverse(-3026418949592973312L);
        wrapIndex = Integer.reverse(-1610612736);
        resetIndex = Long.reverse(-4345934204673610222L);
        codeBaseA = 6291456 >>> 180 | 6291456 << -180;
        codeBaseB = Long.reverse(-4345934204673610222L);
        codeExpOffsetA = (229376 >>> 175 | 229376 << -175) & ~0;
        codeBaseC = Long.reverse(1562788506436480530L);
        codeExpOffsetB = Long.reverse(-3026418949592973312L);
        runnableLoopStart = Integer.reverse(268435456);
        imageKeyA = (-1 >>> 214 | -1 << ~214 + 1) & ~0;
        imageKeyB = Long.reverse(-4345934204673610222L);
        bufferSizeA = 36864 >>> 76 | 36864 << ~76 + 1;
        bufferSizeB = Long.reverse(1562788506436480530L);
        sumSeedA = Long.reverse(-3026418949592973312L);
        sumSeedB = Integer.reverse(1342177280);
        sumSeedC = -1 >>> 14 | -1 << -14;
        bufferLoopStart = Long.reverse(-4345934204673610222L);
        messageKeyA = -1342177280 >>> 28 | -1342177280 << -28;
        keyMixA = Long.reverse(-4345934204673610222L);
        messageKeyC = 786432 >>> 112 | 786432 << ~112 + 1;
        messageKeyD = Long.reverse(1562788506436480530L);
        messageMaskA = Long.reverse(-3026418949592973312L);
        messageMaskB = Integer.reverse(-1342177280);
        keyMixB = Long.reverse(1562788506436480530L);
        messageOffsetA = Long.reverse(-3026418949592973312L);
        messageKeyF = (-2147483645 >>> 222 | -2147483645 << ~222 + 1) & ~0;
        messageKeyG = Long.reverse(1562788506436480530L);
        messageOffsetB = Long.reverse(-3026418949592973312L);
        messageKeyH = Integer.reverse(-268435456);
        messageOffsetC = Long.reverse(1562788506436480530L);
        messageKeyI = Long.reverse(-3026418949592973312L);
        readyFlagValue = 1073741824 >>> 218 | 1073741824 << -218;
        encryptedCount = Long.reverse(1562788506436480530L);
        encryptedStringCount = Long.reverse(-3026418949592973312L);
        codeBo = Integer.reverse(-2013265920);
        keyBp = Long.reverse(-4345934204673610222L);
        shiftBq = 36 >>> 225 | 36 << -225;
        maskBr = (-1 >>> 221 | -1 << -221) & ~0;
        keyBs = Long.reverse(-4345934204673610222L);
        codeBt = 77824 >>> 236 | 77824 << ~236 + 1;
        keyBu = Long.reverse(1562788506436480530L);
        keyBv = Long.reverse(-3026418949592973312L);
        maskBw = Integer.reverse(671088640);
        maskBx = Integer.reverse(-1);
        keyBy = Long.reverse(-4345934204673610222L);
        codeBz = Integer.reverse(-1476395008);
        maskCa = Long.reverse(-4345934204673610222L);
        maskCb = Integer.reverse(1744830464);
        maskCc = (-1 >>> 134 | -1 << -134) & ~0;
        codeCd = Long.reverse(-4345934204673610222L);
        countCe = (2 >>> 0 | 2 << -0) & ~0;
        indexCf = (0 >>> 247 | 0 << -247) & ~0;
        sizeCg = (512 >>> 41 | 512 << -41) & ~0;
        sizeCh = Integer.reverse(-402653184);
        limitCi = Integer.reverse(-402653184);
        // The arrays are allocated before initStrings because it writes into decryptMode. Calling
        // it earlier would hit a null array.
        PluginAccess = new String[sizeCh];
        decryptMode = new String[limitCi];
        initStrings();
    }

    private static String decryptString0(int i, long j) {
        // Cell 0 of the shared table holds this method's linked call site, or the error from
        // linking it. The first call links it and later calls reuse the stored result.
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(0);
        if (linked == null) {
            try {
                // Linking invokes the bootstrap handle with a fresh lookup and the (int, long) to
                // String type. A LinkageError is stored in the cell, so every later call rethrows
                // the same error.
                linked = CallSiteLinkage.Linked.keep(0, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type, so the arguments stay int and long and the result
            // is cast straight to String. Any failure of the target is rethrown unchecked through
            // pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all the decryptString methods, so the bootstrap
     * method is looked up once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(1);
        if (linked == null) {
            try {
                // The static bootstrap-shaped method is looked up with bootstrapType. A
                // ReflectiveOperationException is converted to a matching LinkageError and stored,
                // as is a direct LinkageError.
                linked = CallSiteLinkage.Linked.keep(1, MethodHandles.lookup().findStatic(BotFilterHandler.class, "", (MethodType) bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.Linked.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e2) {
                linked = CallSiteLinkage.Linked.keep(1, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The type (Lookup, String, MethodType) to Object matches the bootstrap method's parameter
     * list, so findStatic and invokeWithArguments agree on it.
     */
    private static MethodType bootstrapType() {
        Class[] clsArr = new Class[3];
        clsArr[0] = MethodHandles.Lookup.class;
        clsArr[1] = String.class;
        clsArr[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArr);
    }

    /**
     * The type (int, long) to String is both the call type passed to bootstrap and the type
     * CallSiteLinkage.site checks the linked target against.
     */
    private static MethodType decryptType() {
        Class[] clsArr = new Class[2];
        clsArr[0] = Integer.TYPE;
        clsArr[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArr);
    }

    /**
     * Works like decryptString0 on cell 2. onJoin calls it for the string the connection must
     * accept before any delayed message is queued.
     */
    private static String decryptString1(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(2, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 3, giving the first line of the case 1 block in the warning task.
     */
    private static String decryptString2(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(3, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 4, giving the second line of the case 1 block.
     */
    private static String decryptString3(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(4, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 5, giving the third line of the case 1 block.
     */
    private static String decryptString4(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(5, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 6, giving the fourth line of the case 1 block.
     */
    private static String decryptString5(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(6, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 7, giving the last line of the case 1 block.
     */
    private static String decryptString6(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(7, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 8, giving the first line of the case 2 block.
     */
    private static String decryptString7(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(8, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 9, giving the second line of the case 2 block.
     */
    private static String decryptString8(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(9, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 10, giving the third line of the case 2 block.
     */
    private static String decryptString9(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(10, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 11, giving the fourth line of the case 2 block.
     */
    private static String decryptString10(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(11, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 12, giving the last line of the case 2 block.
     */
    private static String decryptString11(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(12, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 13, giving the first line of the case 3 block.
     */
    private static String decryptString12(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(13, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 14, giving the second line of the case 3 block.
     */
    private static String decryptString13(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(14, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 15, giving the third line of the case 3 block.
     */
    private static String decryptString14(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(15, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 16, giving the fourth line of the case 3 block.
     */
    private static String decryptString15(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(16, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 17, giving the last line of the case 3 block.
     */
    private static String decryptString16(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(17, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 18, giving the first line of the default block.
     */
    private static String decryptString17(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(18, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 19, giving the second line of the default block.
     */
    private static String decryptString18(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(19, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 20, giving the third line of the default block.
     */
    private static String decryptString19(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(20, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 21, giving the fourth line of the default block.
     */
    private static String decryptString20(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(21, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 22, giving the last line of the default block.
     */
    private static String decryptString21(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(22, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }

    /**
     * Same pattern on cell 23, the highest cell, giving the closing line sent after every switch
     * branch.
     */
    private static String decryptString22(int i, long j) {
        CallSiteLinkage.Linked linked = CallSiteLinkage.Linked.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.Linked.keep(23, CallSiteLinkage.site((MethodHandle) bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.Linked.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t0) {
            throw CallSiteLinkage.pass(t0);
        }
    }


    // Lazily links and caches the dynamic call sites used by the decryptString methods.
    private static final class CallSiteLinkage {

        /**
         * Immutable result of one linking attempt: either a value or the LinkageError that
         * replaced it.
         */
        static final class Linked {
            /**
             * There are 24 cells: cell 1 for the bootstrap handle, and cells 0 and 2 to 23 for the
             * 23 decryptString methods. Adding a method needs a larger array.
             */
            static final AtomicReferenceArray<Linked> cells = new AtomicReferenceArray(24);
            final Object value;
            final LinkageError error;

            Linked(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            /**
             * compareAndSet installs a result only into an empty cell and then returns whatever
             * the cell holds. When two threads link at once, both end up using the first stored
             * result, even if that result is a failure.
             */
            static Linked keep(int index, Object value, LinkageError error) {
                cells.compareAndSet(index, null, new Linked(value, error));
                return cells.get(index);
            }

            /**
             * A stored error is thrown on every call, so a cell that failed to link stays failed
             * for the life of the class.
             */
            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }
        }

        /**
         * args are lookup, name and type, so args[2] is the expected MethodType. The result must
         * be a CallSite whose target has exactly that type. Errors pass through, and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static CallSite site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return (CallSite) site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. It converts the
         * produced constant through an identity handle for the class in args[2], wrapping
         * non-Error failures like site does.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the exception type
         * is mapped to IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for other types. The new error's cause is the original
         * cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow helper, used to pass target failures out of
         * the decryptString methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
