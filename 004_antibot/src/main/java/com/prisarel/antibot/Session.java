/*
 * Handles packets for one anti-bot connection in the session state and writes replies on the
 * context's channel. A ByteBufPadder is answered with a new one, a CheckRequest fills the shared
 * address cache, a VerificationResponse is resolved to session handlers or a status packet, and an
 * EnumArrayPacket is passed on to CheckState. Log and error texts come from the decryptSiteN
 * helpers. Each helper links a call site once, cached in CallSiteCache, whose target is a(int,
 * long); a DES-decrypts a Base64 entry of encryptedStrings and keeps the plaintext in
 * decryptedCache. The static initializer must finish before any helper runs, because it sets the
 * table and the index and key fields they pass.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The static fields are shared by every instance; each instance only holds the
 * AntiBotChannelHandler it was built with.
 */
public class Session implements AuthListener {

    /**
     * Base64 ciphertext, one entry per index passed to a; the static initializer fills it and
     * nothing else writes it.
     */
    private static final String[] encryptedStrings;
    private static final int cacheSize;
    /**
     * Plaintext per index; a slot stays null until a first decrypts that index and is then
     * returned as is on later calls.
     */
    private static final String[] decryptedCache;
    /**
     * XORed with a fixed mask in the static initializer to give the 64 bits that are split into
     * the 8 DES key bytes.
     */
    private static final long desKeyBits;
    private static int encryptedCount;
    /**
     * Passed as the second argument of AddressCache.findEntries when a verification response is
     * matched by its reason.
     */
    private static int lookupOption;
    private static int site0Index;
    /**
     * Each siteN group feeds decryptSiteN: the caller passes the index, ANDed with IndexMask where
     * one exists, and the key, XORed with KeyMask where one exists; a then applies two more XORs
     * before building the key.
     */
    private static long site0Key;
    private static long site0KeyMask;
    private static int site1Index;
    private static int site1IndexMask;
    private static long site1Key;
    private static int site2Index;
    private static long site2Key;
    private static int site3Index;
    private static long site3Key;
    private static long site3KeyMask;
    private static int site4Index;
    private static long site4Key;
    private static long site4KeyMask;
    private static int site5Index = Integer.reverse(0);
    private static long site5Key;
    private static long site5KeyMask;
    private static int site6Index;
    private static int site6IndexMask;
    private static long site6Key;
    private static int site7Index;
    private static long site7Key;
    private static long site7KeyMask;
    private static int site8Index;
    private static long site8Key;
    private static long site8KeyMask;
    private static int site9Index;
    private static long site9Key;
    private static int site10Index;
    private static int site10IndexMask;
    private static long site10Key;

    static {
      // Values here are built with Long.reverse, Integer.reverse and shift pairs. Java uses only
      // the low 5 bits of an int shift count, so x >>> n | x << -n rotates x right by n mod 32,
      // and x << ~n + 1 is the same as x << -n.
      site5Key = Long.reverse(-3292512822106197490L);
      site5KeyMask = Long.reverse(-7061644215716937728L);
      site6Index = Integer.reverse(Integer.MIN_VALUE);
      // Rotating -1 in any direction still gives -1, so this mask has all bits set and site6Index
      // & site6IndexMask is just site6Index; site1IndexMask and site10IndexMask work the same way.
      site6IndexMask = -1 >>> 146 | -1 << ~146 + 1;
      site6Key = Long.reverse(5498513650521010702L);
      site7Index = (4194304 >>> 85 | 4194304 << -85) & ~0;
      site7Key = Long.reverse(-3292512822106197490L);
      site7KeyMask = Long.reverse(-7061644215716937728L);
      // Worked case: 49152 is 0xC000, with bits 14 and 15 set; >>> 14 gives 3 and << -14 (a shift
      // of 18) pushes both bits past bit 31, so lookupOption is 3.
      lookupOption = 49152 >>> 14 | 49152 << -14;
      site8Index = -2147483647 >>> 159 | -2147483647 << ~159 + 1;
      site8Key = Long.reverse(-3292512822106197490L);
      site8KeyMask = Long.reverse(-7061644215716937728L);
      site9Index = 32768 >>> 205 | 32768 << ~205 + 1;
      site9Key = Long.reverse(5498513650521010702L);
      site10Index = 5120 >>> 74 | 5120 << -74;
      site10IndexMask = -1 >>> 156 | -1 << ~156 + 1;
      site10Key = Long.reverse(5498513650521010702L);
      site0Index = Integer.reverse(1610612736);
      site0Key = Long.reverse(-3292512822106197490L);
      site0KeyMask = Long.reverse(-7061644215716937728L);
      site1Index = Integer.reverse(-536870912);
      site1IndexMask = (-1 >>> 4 | -1 << -4) & ~0;
      site1Key = Long.reverse(5498513650521010702L);
      site2Index = Integer.MIN_VALUE >>> 252 | Integer.MIN_VALUE << ~252 + 1;
      site2Key = Long.reverse(5498513650521010702L);
      site3Index = Integer.reverse(-1879048192);
      site3Key = Long.reverse(-3292512822106197490L);
      site3KeyMask = Long.reverse(-7061644215716937728L);
      site4Index = Integer.reverse(1342177280);
      site4Key = Long.reverse(-3292512822106197490L);
      site4KeyMask = Long.reverse(-7061644215716937728L);
      // cacheSize and encryptedCount size the two tables; a indexes both with the same value, so
      // an index must be below both lengths or it throws ArrayIndexOutOfBoundsException.
      cacheSize = (46137344 >>> 246 | 46137344 << -246) & ~0;
      encryptedCount = 369098752 >>> 217 | 369098752 << -217;
      // The arrays are created only after their sizes are computed, and before the try block fills
      // encryptedStrings.
      decryptedCache = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      desKeyBits = 8092704398765290059L;
      try {
        long deskey = Session.desKeyBits ^ 0xAC5AB0F2E8154249L;
        Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        // Splits the long into bytes, most significant first: key[0] is bits 63..56, and key[i]
        // shifts byte i to the top and then down. For 0x0102030405060708 this yields
        // {1,2,3,4,5,6,7,8}.
        byte[] key = new byte[8];
        key[0] = (byte)(deskey >>> 56);
        for(int i=1; i<8; i++)
          key[i] = (byte)(deskey << (i*8) >>> 56);
        DESKeySpec dks = new DESKeySpec(key);
        SecretKey desKey = keyFactory.generateSecret(dks);
        // The IV is eight zero bytes; a uses the same IV, so the key bytes alone decide the
        // decrypted text.
        decipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
        for(int i=0; i<1; i++) {
          switch(i) {
          case 0:
            // Each entry comes from a helper decoder that takes an empty string, a byte and an
            // int; a later Base64-decodes and decrypts that entry.
            encryptedStrings[0] = ConfigStringD.deobfuscate("", (byte) 73, 67);
            encryptedStrings[1] = EncodedStrings01.unpack("", (byte) 73, 68);
            encryptedStrings[2] = BootstrapTextsB.decode("", (byte) 73, 69);
            encryptedStrings[3] = ConfigStringD.unmask("", (byte) 73, 70);
            encryptedStrings[4] = ByteStringReader.decode("", (byte) 73, 69);
            encryptedStrings[5] = CipherStringDecryptor.decrypt("", (byte) 73, 65);
            encryptedStrings[6] = BootstrapTextsE.unscramble("", (byte) 73, 66);
            encryptedStrings[7] = MessageStringDC.unpack("", (byte) 73, 68);
            encryptedStrings[8] = ConfigStrings.decode("", (byte) 73, 69);
            encryptedStrings[9] = BootstrapTextsD.deobfuscate("", (byte) 73, 67);
            encryptedStrings[10] = DescriptorTexts.decode("", (byte) 73, 69);
            break;
          case 1:
            encryptedStrings[0] = BootstrapTextsA.decrypt("", (byte) 73, 65);
            encryptedStrings[1] = ArrayDecoder.decrypt("", (byte) 73, 65);
            encryptedStrings[2] = BootstrapTextsC.decrypt("", (byte) 73, 65);
            encryptedStrings[3] = EncodedStrings13.decrypt("", (byte) 73, 65);
            encryptedStrings[4] = CipherStringDecryptor.unscramble("", (byte) 73, 66);
            encryptedStrings[5] = ConfigStrings.decrypt("", (byte) 73, 65);
            encryptedStrings[6] = ConfigStrings.unmask("", (byte) 73, 70);
            encryptedStrings[7] = BootstrapTextsA.decrypt("", (byte) 73, 65);
            encryptedStrings[8] = EncodedStrings06.unpack("", (byte) 73, 68);
            encryptedStrings[9] = StringDecoderC.unpack("", (byte) 73, 68);
            encryptedStrings[10] = BitDecoder.unscramble("", (byte) 73, 66);
            break;
          case 2:
            encryptedStrings[0] = ArrayDecoder.decrypt("", (byte) 73, 65);
            break;
          case 4:
            encryptedStrings[0] = CaptchaTexts.decrypt("", (byte) 73, 65);
            break;
          }
        }
      } catch (Throwable ex) {
        // rethrow passes the original Throwable on unchanged, checked exceptions included; the JVM
        // then fails class initialization, wrapping anything that is not an Error in
        // ExceptionInInitializerError.
        throw rethrow(ex);
      }
    }

    /**
     * Source of the channel used for every reply and of the services that hold the listener list
     * and the address cache.
     */
    private final AntiBotChannelHandler context;

    public Session(AntiBotChannelHandler context) {
        this.context = context;
    }

    @Override
    public ConnectionState2 getState() {
        return ConnectionState2.SESSION;
    }

    @Override
    public void register() {
        context.getServices().addListener(this);
    }

    @Override
    public void handlePacket(Packet3 packet) {
        if (packet instanceof ByteBufPadder) {
            // A ByteBufPadder is answered by writing a new, empty ByteBufPadder rather than the
            // received one.
            context.getChannel().write(new ByteBufPadder());
        } else if (packet instanceof CheckRequest) {
            AddressCache addressCache = context.getServices().getCaches().getAddressCache();
            for (BotCheckResult result : ((CheckRequest) packet).getResults()) {
                byte[] bytes;
                try {
                    // A result whose context cannot be encoded is logged and skipped with
                    // continue; the rest of the batch is still stored and reset still runs.
                    bytes = result.getContext().encode();
                } catch (Exception e) {
                    ConsoleLogger.warn(decryptSite5(site5Index, site5Key ^ site5KeyMask) + result.getContext()
                            + decryptSite6(site6Index & site6IndexMask, site6Key));
                    continue;
                }
                // The encoded bytes become the address string that keys the cache entry, so
                // results with the same bytes share one entry.
                String address = AddressFormatter.formatBytes(bytes);
                String label = result.getLabel();
                if (label == null) {
                    // A null label is replaced by one fixed decrypted default, so every stored
                    // entry has a label.
                    label = decryptSite7(site7Index, site7Key ^ site7KeyMask);
                }
                CheckDetails details = result.getDetails();
                // The details enum is stored as its ordinal narrowed to a byte; ordinals above 127
                // would wrap to negative values.
                addressCache.getOrCreateEntry(address).add(label, (byte) details.ordinal());
            }
            // Called once after the whole batch, even when every result was skipped or the list
            // was empty.
            addressCache.reset();
        } else if (packet instanceof VerificationResponse) {
            VerificationResponse response = (VerificationResponse) packet;
            int sessionId = response.getSessionId();
            String token = response.getToken();
            String checkId = response.getReason();
            AddressCache addressCache = context.getServices().getCaches().getAddressCache();
            // Lookup order: an exact entry for the token wins; only without one is the reason used
            // for a broader search.
            SessionHandler sessionHandler = addressCache.getEntry(token);
            if (sessionHandler != null) {
                sendLocalized(sessionId, token, sessionHandler);
            } else if (checkId != null) {
                // findEntries can return null or an empty list. Null gives LOOKUP_FAILED, empty
                // gives NO_MATCHES, and each match gets its own TextPacket with the same sessionId
                // and token.
                List<SessionHandler> sessionHandlers = addressCache.findEntries(checkId, lookupOption);
                if (sessionHandlers != null) {
                    if (!sessionHandlers.isEmpty()) {
                        sessionHandlers.forEach(handler -> sendLocalized(sessionId, token, handler));
                    } else {
                        context.getChannel().write(new StatusPacket(sessionId, StatusType.NO_MATCHES, token));
                    }
                } else {
                    context.getChannel().write(new StatusPacket(sessionId, StatusType.LOOKUP_FAILED, token));
                }
            } else {
                // Reached when the token has no entry and the response carries no reason.
                context.getChannel().write(new StatusPacket(sessionId, StatusType.NOT_FOUND, token));
            }
        } else {
            if (!(packet instanceof EnumArrayPacket)) {
                // The message is built from decrypted text, the packet's canonical class name and
                // the current state; getCanonicalName can be null for anonymous or local classes.
                throw new IllegalArgumentException(decryptSite8(site8Index, site8Key ^ site8KeyMask)
                        + packet.getClass().getCanonicalName()
                        + decryptSite9(site9Index, site9Key) + getState()
                        + decryptSite10(site10Index & site10IndexMask, site10Key));
            }
            EnumArrayPacket enumArrayPacket = (EnumArrayPacket) packet;
            // ACCEPT and REJECT hand the payload to CheckState, CLEAR ignores it, and any other
            // type is dropped without effect.
            switch (enumArrayPacket.getType()) {
            case ACCEPT:
                CheckState.accept(enumArrayPacket.getPayload());
                break;
            case REJECT:
                CheckState.reject(enumArrayPacket.getPayload());
                break;
            case CLEAR:
                CheckState.clear();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Logs the token, either the nick wrapped in decrypted text or a fallback text when the nick
     * is null, and the handler's state as read before any change. It then promotes
     * AWAITING_VERIFICATION to VERIFIED before writing the reply. The packet reads getNick again,
     * so it may carry null.
     */
    private void sendLocalized(int sessionId, String token, SessionHandler sessionHandler) {
        ConnectionState connectionState = sessionHandler.getState();
        String nick = sessionHandler.getNick();
        ConsoleLogger.log(decryptSite0(site0Index, site0Key ^ site0KeyMask) + token + (nick != null ? decryptSite1(site1Index & site1IndexMask, site1Key) + nick + decryptSite2(site2Index, site2Key) : decryptSite3(site3Index, site3Key ^ site3KeyMask)) + decryptSite4(site4Index, site4Key ^ site4KeyMask) + connectionState);
        if (connectionState == ConnectionState.AWAITING_VERIFICATION) {
            sessionHandler.setMode(ConnectionState.VERIFIED);
        }
        context.getChannel().write(new TextPacket(sessionId, token, sessionHandler.getNick()));
    }

    /**
     * Passes through to the context; the channel is not cached here.
     */
    public ChannelSession getChannel() {
        return context.getChannel();
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int decryptPosition, long decryptKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key was already XORed by the caller with its site mask; the two XORs here
        // complete the value whose bytes form the DES key, using the same split as the static
        // initializer.
        int localStringIndex = decryptPosition;
        decryptKey ^= 0x79L;
        decryptKey ^= 0xAC5AB0F2E8154249L;
        // Only the first request for an index pays for building the cipher; later calls return the
        // cached string.
        if (decryptedCache[localStringIndex] == null) {
            Cipher decipher;
            SecretKeyFactory keyFactory;
            try {
                decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failures to obtain the cipher or key factory become a RuntimeException whose
                // message comes from ErrorTexts.
                throw new RuntimeException(ErrorTexts.decode("", (byte) 123, 69));
            }
            byte[] key = new byte[8];
            key[0] = (byte)(decryptKey >>> 56);
            for(int i=1; i<8; i++)
                key[i] = (byte)(decryptKey << (i*8) >>> 56);
            DESKeySpec dks = new DESKeySpec(key);
            SecretKey desKey = keyFactory.generateSecret(dks);
            decipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, run through doFinal and read as UTF-8; bad padding or
            // block size errors propagate as declared checked exceptions.
            decryptedCache[localStringIndex] = new String(decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[localStringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[localStringIndex];
    }

    /**
     * On first use it links a call site through the bootstrap handle and stores it in cell 0. A
     * LinkageError is stored too, so later calls rethrow that same error without retrying. The
     * target is then invoked with the exact (int, long)String type.
     */
    private static String decryptSite0(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            // invokeExact needs the call's static type to equal the target's; the int and long
            // arguments with the String cast give (int, long)String, which CallSiteCache.site
            // already checked against methodType$0.
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, unwrapped, whether it is checked or not.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * One bootstrap handle serves every site and is cached in cell 1. A
     * ReflectiveOperationException is turned into a LinkageError by failure and cached, so each
     * site then fails with that error.
     */
    private static MethodHandle bootstrapHandle$0() {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                mh = MethodHandles.lookup().findStatic(Session.class, "", Session.bootstrapMethodType$0());
                linked = CallSiteCache.keep(1, mh, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the parameter shape of bootstrap and of the arguments
     * each site passes.
     */
    private static MethodType bootstrapMethodType$0() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type every decryptSiteN call site must have; site compares the linked
     * target against it.
     */
    private static MethodType methodType$0() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and call as decryptSite0, using cell 2.
     */
    private static String decryptSite1(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 3.
     */
    private static String decryptSite2(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 4.
     */
    private static String decryptSite3(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 5.
     */
    private static String decryptSite4(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 6; used in the encode-failure warning.
     */
    private static String decryptSite5(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 7.
     */
    private static String decryptSite6(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 8; it gives the default label.
     */
    private static String decryptSite7(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 9; it gives the start of the unexpected-packet message.
     */
    private static String decryptSite8(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 10.
     */
    private static String decryptSite9(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decryptSite0, using cell 11, the last cell of the 12-slot array.
     */
    private static String decryptSite10(int encryptedIndex, long decryptionKey) {
        MethodHandle mh;
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(Session.bootstrapHandle$0(), MethodHandles.lookup(), "", Session.methodType$0()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            mh = ((CallSite)linked.get()).getTarget();
            return (String)mh.invokeExact(encryptedIndex, decryptionKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call, so a checked Throwable escapes without being
     * declared; the return type only lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Bootstrap method that links the string call sites to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MethodHandle target;
        try {
            target = lookup.findStatic(Session.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderQ.unscramble("", (byte) 8, 66), Session.class.getClassLoader()));
            // asType adapts a's handle to the requested type, throwing WrongMethodTypeException if
            // they cannot be converted; the catch below wraps that failure together with the name
            // and type.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapTextsF.unpack("", (byte) 8, 68) + name + DescriptorTexts.decode("", (byte) 8, 69) + type.toString(), e);
        }
    }

    /**
     * Holds one linking result per slot, either a value or a LinkageError, published through an
     * AtomicReferenceArray so that every thread sees the same result.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        static {
            // Twelve cells: 0 and 2 to 11 hold the call sites of decryptSite0 to decryptSite10,
            // and 1 holds the bootstrap handle.
            cells = new AtomicReferenceArray<>(12);
        }

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race the first stored result
         * wins, and each caller gets back whatever the cell holds, not its own candidate.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null)
                throw this.error; 
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals arguments[2], or it throws ClassCastException or
         * WrongMethodTypeException. Errors pass through unchanged; every other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                MethodType actual = ((CallSite)result).getTarget().type();
                if (!actual.equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, and reads
         * arguments[2] as the Class. The identity handle casts the bootstrap result to that class,
         * and a failed cast is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> klass = (Class<?>)arguments[2];
                return MethodHandles.identity(klass).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is;
         * otherwise the default is IncompatibleClassChangeError, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError for the matching type. The cause is set to the
         * original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError)thrown.getCause(); 
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage()); 
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage()); 
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage()); 
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
    }

}
