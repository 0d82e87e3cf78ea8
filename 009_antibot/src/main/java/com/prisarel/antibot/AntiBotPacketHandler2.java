/*
 * Handles the packets that arrive on a connection's anti-bot channel, choosing a branch by packet
 * type. It answers padding packets, loads address entries into the attempt store, answers name
 * lookups with block notices or status replies, and applies option changes to connection state.
 * Log and exception texts are held as Base64 DES ciphertext in a static table that the static
 * initializer fills. Each text is decrypted on first use through a decryptSite method, which
 * lazily links a MutableCallSite to the decrypting method and caches that link in
 * CallSiteLinker.cells. Instances share these static caches, and each instance holds only the
 * connection handler it was given.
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotPacketHandler2
implements PacketListener {
    /**
     * Like the other int mask fields, this is set once in the static initializer and passed, alone
     * or combined with &, as the table index given to a decryptSite method; maskL is the
     * exception, since it goes to store.search as its second argument.
     */
    private static int maskAe;
    private static int maskG;
    /**
     * The long xorKey fields are set once in the static initializer and passed as the key argument
     * to the decryptSite methods; xorKeyD is first combined with xorKeyE by ^.
     */
    private static long xorKeyD;
    private static int maskAi;
    private static int maskW;
    private static int maskAc;
    private static int maskU;
    private static int maskJ;
    /**
     * Cache of decrypted texts sized by lengthAh; a null entry means that index has not been
     * decrypted yet, and a fills it in.
     */
    private static String[] decodedStrings;
    private static int maskZ;
    private static long xorKeyAa;
    private static int maskB;
    private static int maskM;
    /**
     * Set by initStrings and mixed there with the same constant that a applies, so both derive
     * their DES keys the same way.
     */
    private static long decodeKey;
    private static int maskI;
    private static int maskAf;
    private static int maskAb;
    private static int zeroFlag;
    private static int maskN;
    private static int maskQ;
    /**
     * Connection handler that supplies the session, connection context and manager; every reply
     * from this listener goes out through its session.
     */
    private final AntiBotConnectionHandler context;
    private static int maskX;
    private static long xorKeyH;
    /**
     * Base64 ciphertexts indexed the same way as decodedStrings; initStrings fills the array, and
     * it is sized by maskAi.
     */
    private static String[] encodedStrings;
    private static int maskS;
    private static long xorKeyR;
    private static long xorKeyO;
    private static long xorKeyAg;
    private static long xorKeyV;
    private static long xorKeyK;
    private static long xorKeyY;
    private static int maskL;
    /**
     * Length of decodedStrings, which must cover every index passed to a.
     */
    private static int lengthAh;
    private static int maskP;
    private static long xorKeyT;
    private static int maskF;
    private static long xorKeyAd;
    private static long xorKeyE;

    // Decrypts the string at the given index once and caches it; the bootstrap method finds this method by its name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with two constants before any lookup, so the same index and
        // key always yield the same DES key.
        long desKey = key ^ 0x44L ^ 0x44b1e3aa7a5bd181L;
        // Decryption happens only on the first request for an index, and later calls return the
        // cached string; two threads racing here would both decrypt and store equal strings.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Any failure to obtain the cipher or key factory becomes a RuntimeException, so
                // callers only see the checked exceptions of key generation, init and doFinal.
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoderF.fourthPart("", (byte)100, 68));
            }
            // The key is laid out big-endian: byte 0 holds the top eight bits, and shifting left
            // by n*8 and then unsigned right by 56 isolates byte n. For example,
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte)(desKey << n * 8 >>> 56);
            }
            // The value 2 is Cipher.DECRYPT_MODE, and the freshly allocated eight-byte IV matches
            // the DES block size.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding runs first, then decryption, then UTF-8 decoding; a malformed entry
            // or a failed decryption propagates and leaves the slot null, so the next call tries
            // again.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void onPacket(Packet3 packet) {
        if (packet instanceof PaddingWriter) {
            // A padding packet is answered with a fresh PaddingWriter, sent without a callback.
            this.context.getSession().sendNoCallback(new PaddingWriter());
        } else if (packet instanceof DataPacket2) {
            // Each entry is recorded under its formatted IPv4 text as a pair of its string and its
            // metadata ordinal, and the store is flushed once after the whole batch.
            AttemptStore store = this.context.getConnectionContext().getManager().getAttemptStore();
            DataPacket2 packetDataS2CDatabase = (DataPacket2)packet;
            ConfigSnapshot[] snapshots = packetDataS2CDatabase.getEntries();
            for (ConfigSnapshot snapshot : snapshots) {
                byte[] MIPv4;
                try {
                    // Reading the address bytes may throw, so any exception is caught; the entry
                    // is logged with its header and skipped, and the rest of the batch goes on.
                    MIPv4 = snapshot.getHeader().getAddressBytes();
                }
                catch (Exception e) {
                    ErrorLogger.warn(AntiBotPacketHandler2.decryptSite0(maskB, xorKeyD ^ AntiBotPacketHandler2.xorKeyE) + String.valueOf(snapshot.getHeader()) + AntiBotPacketHandler2.decryptSite1(maskF & maskG, xorKeyH));
                    continue;
                }
                String ip = IpAddressFormatter.format(MIPv4);
                String s = snapshot.getS();
                // A null string is replaced by a decrypted default text, so add never receives
                // null.
                if (s == null) {
                    s = AntiBotPacketHandler2.decryptSite2(maskI & maskJ, xorKeyK);
                }
                Metadata metadata = snapshot.getMetadata();
                // The ordinal is narrowed to a byte, so it fits only while Metadata has at most
                // 128 constants; ordinals above 127 would wrap to negative values.
                store.entryFor(ip).add(s, (byte)metadata.ordinal());
            }
            // Flushing comes after the loop, so the store sees the batch as one unit; an exception
            // other than a header failure skips the flush.
            store.flush();
        } else if (packet instanceof AuthPacket) {
            // Lookup order is an exact match on the name first, then a search by message, and the
            // result picks the reply.
            List<AddressRecord> records;
            AuthPacket packetLoginC2S = (AuthPacket)packet;
            int sessionId = packetLoginC2S.getSessionId();
            String name = packetLoginC2S.getName();
            String message = packetLoginC2S.getMessage();
            AttemptStore store = this.context.getConnectionContext().getManager().getAttemptStore();
            AddressRecord record = store.find(name);
            // A record found by name sends a single block notice, and the message is then ignored.
            if (record != null) {
                this.sendBlockedMessage(sessionId, name, record);
            } else if (message != null) {
                // Search results are read three ways: null means the lookup failed and
                // LOOKUP_FAILED is sent, an empty list sends NOT_FOUND, and each record found gets
                // its own block notice.
                records = store.search(message, maskL);
                if (records != null) {
                    if (!records.isEmpty()) {
                        // One notice goes out per matching record, and any PENDING record among
                        // them becomes NOTIFIED.
                        records.forEach(entry -> this.sendBlockedMessage(sessionId, name, entry));
                    } else {
                        this.context.getSession().sendNoCallback(new AntiBotPacket(sessionId, PacketType.NOT_FOUND, name));
                    }
                } else {
                    this.context.getSession().sendNoCallback(new AntiBotPacket(sessionId, PacketType.LOOKUP_FAILED, name));
                }
            } else {
                // Without a name match and without a message there is nothing to search, so
                // MISSING_QUERY is reported.
                this.context.getSession().sendNoCallback(new AntiBotPacket(sessionId, PacketType.MISSING_QUERY, name));
            }
        } else if (packet instanceof OptionsPacket) {
            OptionsPacket packetS2COptions = (OptionsPacket)packet;
            // RESET is the last case, so it needs no break; any other mode does nothing, and a
            // null mode makes the enum switch throw NullPointerException.
            switch (packetS2COptions.getMode()) {
                case APPLY: {
                    ConnectionState.applyOptions(packetS2COptions.getOptions());
                    break;
                }
                case REMOVE: {
                    ConnectionState.removeOptions(packetS2COptions.getOptions());
                    break;
                }
                case RESET: {
                    ConnectionState.resetOptions();
                }
            }
        } else {
            // The message joins three decrypted fragments with the packet's class name and this
            // listener's channel.
            throw new IllegalArgumentException(AntiBotPacketHandler2.decryptSite3(maskM & maskN, xorKeyO) + packet.getClass().getCanonicalName() + AntiBotPacketHandler2.decryptSite4(maskP & maskQ, xorKeyR) + this.getAddress() + AntiBotPacketHandler2.decryptSite5(maskS, xorKeyT));
        }
    }

    /**
     * Stores the handler only; onStart must run before this listener is registered with the
     * connection context.
     */
    public AntiBotPacketHandler2(AntiBotConnectionHandler context) {
        this.context = context;
    }

    @Override
    public ChannelType getAddress() {
        return ChannelType.ANTI_BOT;
    }

    @Override
    public void onStart() {
        this.context.getConnectionContext().register(this);
    }

    /**
     * Logs the lookup, moves a PENDING record to NOTIFIED, then sends the record's server nickname
     * to the requester under the given session id.
     */
    private void sendBlockedMessage(int sessionId, String name, AddressRecord record) {
        ActionType action = record.getAction();
        String serverNickName = record.getServerNickName();
        // The log line uses the action read before any state change, so it shows PENDING on the
        // first notice; the nickname part uses one of two decrypted variants depending on whether
        // a nickname exists.
        ErrorLogger.info(AntiBotPacketHandler2.decryptSite6(maskU, xorKeyV) + name + (serverNickName != null ? AntiBotPacketHandler2.decryptSite7(maskW & maskX, xorKeyY) + serverNickName + AntiBotPacketHandler2.decryptSite8(maskZ, xorKeyAa) : AntiBotPacketHandler2.decryptSite9(maskAb & maskAc, xorKeyAd)) + AntiBotPacketHandler2.decryptSite10(maskAe & maskAf, xorKeyAg) + String.valueOf(action));
        // Only PENDING changes state, so repeated lookups keep sending notices while the record
        // moves to NOTIFIED just once.
        if (action == ActionType.PENDING) {
            record.setAction(ActionType.NOTIFIED);
        }
        // The nickname is read again from the record rather than taken from the local copy.
        this.context.getSession().sendNoCallback(new IdTextPacket(sessionId, name, record.getServerNickName()));
    }

    // Bootstrap for the string call sites: binds them to the decrypting method
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Finds the static decrypting method by its one-byte name and descriptor, adapts it
            // with asType to the type the caller asks for, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AntiBotPacketHandler2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderN.secondPart("", (byte)91, 66), AntiBotPacketHandler2.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // Lookup or adaptation failures are wrapped in a RuntimeException whose message
            // carries the requested name and type.
            throw new RuntimeException(StringDecoderC.fifthPart("", (byte)91, 69) + string + StringDecoderB4.fifthPart("", (byte)91, 69) + methodType.toString(), exception);
        }
    }

    static {
        // Every mask, key and length is computed here before initStrings runs; Java reduces shift
        // counts modulo 32 for int and 64 for long, so each expression is a fixed constant.
        maskB = 0 >>> 89 | 0 << 167;
        xorKeyD = Long.reverse(-4872267735040664675L);
        xorKeyE = Long.reverse(2449958197289549824L);
        maskF = Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << 65;
        maskG = -1 >>> 63 | -1 << 193;
        xorKeyH = Long.reverse(-7033995556178502755L);
        maskI = Integer.reverse(1073741824);
        maskJ = Integer.reverse(-1);
        xorKeyK = Long.reverse(-7033995556178502755L);
        maskL = -2147483647 >>> 31 | -2147483647 << 33;
        maskM = Integer.reverse(-1073741824);
        maskN = Integer.reverse(-1);
        xorKeyO = Long.reverse(-7033995556178502755L);
        maskP = 32768 >>> 173 | 32768 << 83;
        maskQ = Integer.reverse(-1);
        xorKeyR = Long.reverse(-7033995556178502755L);
        maskS = 20480 >>> 76 | 20480 << 52;
        xorKeyT = Long.reverse(-7033995556178502755L);
        maskU = 1536 >>> 72 | 1536 << 56;
        xorKeyV = Long.reverse(-7033995556178502755L);
        maskW = Integer.reverse(-536870912);
        maskX = Integer.reverse(-1);
        xorKeyY = Long.reverse(-7033995556178502755L);
        maskZ = 33554432 >>> 118 | 33554432 << 138;
        xorKeyAa = Long.reverse(-7033995556178502755L);
        maskAb = Integer.reverse(-1879048192);
        maskAc = -1 >>> 180 | -1 << 76;
        xorKeyAd = Long.reverse(-7033995556178502755L);
        maskAe = 5242880 >>> 115 | 5242880 << 141;
        maskAf = -1 >>> 109 | -1 << 147;
        xorKeyAg = Long.reverse(-7033995556178502755L);
        zeroFlag = Integer.reverse(0);
        lengthAh = 22 >>> 65 | 22 << 191;
        maskAi = Integer.reverse(-805306368);
        // Both arrays must exist before initStrings writes encodedStrings; because it writes
        // indices up to 10, maskAi must be at least 11, or the initializer fails with
        // ArrayIndexOutOfBoundsException.
        decodedStrings = new String[lengthAh];
        encodedStrings = new String[maskAi];
        AntiBotPacketHandler2.initStrings();
    }

    // Prepares the cipher and fills the table of encrypted strings
    private static void initStrings() {
        try {
            // The key is derived with the same byte layout that a uses.
            decodeKey = -5054250113239857603L;
            long key = decodeKey ^ 0x44b1e3aa7a5bd181L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int n = 1; n < 8; ++n) {
                keyBytes[n] = (byte)(key << n * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0: {
                        int n5 = 41;
                        // Each ciphertext comes from a helper class given a fixed byte argument,
                        // and the index it is stored at is the index a later decrypts.
                        encodedStrings[0] = StringDecoderA4.sixthPart("", (byte)n5, 70);
                        encodedStrings[1] = StringDecoderC.fifthPart("", (byte)n5, 69);
                        encodedStrings[2] = StringDecoderA4.fourthPart("", (byte)n5, 68);
                        encodedStrings[3] = StringDecoderG.firstPart("", (byte)n5, 65);
                        encodedStrings[4] = StringDecoderA.fourthPart("", (byte)n5, 68);
                        encodedStrings[5] = StringDecoderF2.sixthPart("", (byte)n5, 70);
                        encodedStrings[6] = StringDecoderC3.firstPart("", (byte)n5, 65);
                        encodedStrings[7] = StringDecoderA2.fourthPart("", (byte)n5, 68);
                        encodedStrings[8] = StringDecoderA2.fifthPart("", (byte)n5, 69);
                        encodedStrings[9] = DescriptorDecoder2.fifthPart("", (byte)n5, 69);
                        encodedStrings[10] = StringDecoderA3.fifthPart("", (byte)n5, 69);
                        break;
                    }
                    case 1: {
                        int n6 = 41;
                        encodedStrings[0] = StringDecoderD.fifthPart("", (byte)n6, 69);
                        encodedStrings[1] = StringDecoderE2.thirdPart("", (byte)n6, 67);
                        encodedStrings[2] = StringDecoderG.sixthPart("", (byte)n6, 70);
                        encodedStrings[3] = StringDecoderG.thirdPart("", (byte)n6, 67);
                        encodedStrings[4] = StringDecoderA5.firstPart("", (byte)n6, 65);
                        encodedStrings[5] = StringDecoderB.sixthPart("", (byte)n6, 70);
                        encodedStrings[6] = StringDecoderF.thirdPart("", (byte)n6, 67);
                        encodedStrings[7] = StringDecoderD3.secondPart("", (byte)n6, 66);
                        encodedStrings[8] = DescriptorDecoder.secondPart("", (byte)n6, 66);
                        encodedStrings[9] = StringDecoderB4.secondPart("", (byte)n6, 66);
                        encodedStrings[10] = StringDecoderE2.fifthPart("", (byte)n6, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderD3.fourthPart("", (byte)41, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderA3.fourthPart("", (byte)41, 68);
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Any throwable is rethrown unchanged; thrown from class initialization, anything that
            // is not an Error reaches callers wrapped in ExceptionInInitializerError.
            throw AntiBotPacketHandler2.rethrow(throwable);
        }
    }

    public ConnectionInfo2 getSession() {
        // Delegates to the handler, so this listener and the handler share the same session.
        return this.context.getSession();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 of CallSiteLinker.cells; it supplies the start of the warning logged for an
     * unreadable entry header.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        // Linking happens only while the slot is empty; a LinkageError is cached too, so later
        // calls rethrow it instead of retrying.
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                // The bootstrap handle lives in slot 1 and is shared by every decryptSite method.
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                // keep stores with compareAndSet, so when threads race the first stored result
                // wins and every thread uses it.
                linked = CallSiteLinker.keep(0, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            // invokeExact needs the static types to be exactly int, long returning String; the
            // argument types and the String cast supply that.
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Caches a handle to bootstrap in slot 1; reflective failures are turned into LinkageError by
     * failure and cached in the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                Class<AntiBotPacketHandler2> owner = AntiBotPacketHandler2.class;
                String name = "";
                MethodType type = AntiBotPacketHandler2.bootstrapType();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(owner, name, type);
                linked = CallSiteLinker.keep(1, handle, null);
            }
            catch (ReflectiveOperationException exception) {
                LinkageError error = CallSiteLinker.failure(exception);
                linked = CallSiteLinker.keep(1, null, error);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: Lookup, String and MethodType in, Object out.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptSiteType() {
        // The int, long to String type of a; site compares the linked target against this type.
        MethodType type = MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
        return type;
    }

    /**
     * Slot 2; it supplies the end of the warning for an unreadable entry header.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(2, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 3; it supplies the default text used when an entry's string is null.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(3, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 4; it supplies the start of the unknown-packet exception message.
     */
    private static String decryptSite3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(4, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 5; it supplies the text between the packet class name and the channel in that message.
     */
    private static String decryptSite4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(5, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 6; it supplies the end of the unknown-packet exception message.
     */
    private static String decryptSite5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(6, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 7; it supplies the start of the block-notice log line.
     */
    private static String decryptSite6(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(7, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 8; it supplies the text placed before the server nickname in the log line.
     */
    private static String decryptSite7(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(8, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 9; it supplies the text placed after the server nickname.
     */
    private static String decryptSite8(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(9, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 10; it supplies the text used in the log line when the record has no server nickname.
     */
    private static String decryptSite9(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(10, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 11; it supplies the text placed before the action in the block-notice log line.
     */
    private static String decryptSite10(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                String name = "";
                MethodHandle handle = AntiBotPacketHandler2.bootstrapHandle();
                Object site = CallSiteLinker.site(handle, lookup, name, AntiBotPacketHandler2.decryptSiteType());
                linked = CallSiteLinker.keep(11, site, null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Holds each lazily linked call site, or the error met while linking it
    private static final class CallSiteLinker {
        /**
         * Twelve slots: slot 1 holds the bootstrap handle, and slots 0 and 2 through 11 hold the
         * call sites of decryptSite0 through decryptSite10.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        /**
         * Built with either a value or an error; get decides which one callers receive.
         */
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            // Stores only into an empty slot and then returns whatever the slot holds, which may
            // be another thread's result.
            CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
            return CallSiteLinker.cells.get(n);
        }

        Object get() {
            // A cached linkage error is thrown on every access, so a failed link stays failed.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals the requested type; Errors pass through and other
         * throwables become BootstrapMethodError, following the JVM's invokedynamic linkage rules.
         */
        static Object site(MethodHandle handle, Object ... arguments) {
            try {
                Object object = handle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object ... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(handle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause
         * is returned as it is, otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their
         * Error forms, with IncompatibleClassChangeError as the default. For example,
         * NoSuchMethodException("x") gives NoSuchMethodError("x").
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause becomes the exception's own cause when there is one, otherwise the
            // exception itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
