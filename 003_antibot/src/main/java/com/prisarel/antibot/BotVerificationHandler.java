/*
 * Handles one stage of a connection handshake: on open it sends a VerificationPacket, then it
 * handles each incoming packet in one of three ways. It installs a PacketEncryptionHandler on the
 * shared ConnectionGuard, logs a text packet, or rejects any other packet type. The text it needs
 * is stored Base64-encoded and DES-encrypted in encryptedStrings, which initStrings fills during
 * class initialization. Each decodeSiteN helper fetches one entry through a lazily linked call
 * site whose target decrypts it and caches it in decryptedStrings. CallSiteCache keeps those links
 * in five atomic slots, so each link is built once and a link failure is stored and rethrown on
 * every later use.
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
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BotVerificationHandler implements PacketHandler3 {

    private static final int ackId;
    private static final int ackZero;
    private final PublicKey publicKey;
    private final ConnectionGuard serverContext;
    private static final int zeroFlag;
    private static final int site0IndexBits;
    private static final int site0IndexMask;
    private static final long site0Key;
    private static final int site1Index;
    private static final long site1Key;
    private static final int site2Index;
    private static final long site2KeyBits;
    private static final long site2KeyMask;
    private static final int site3IndexBits;
    private static final int site3IndexMask;
    private static final long site3Key;
    private static final long initialKey;
    private static final int decryptedCount;
    private static final int encryptedCount;
    private static final String[] decryptedStrings;
    private static final String[] encryptedStrings;

    static {
        // Rotating zero yields 0, which becomes the length of the empty argument array passed to
        // Logger2.log.
        zeroFlag = (0 >>> 28 | 0 << -28) & ~0;
        // -1610612736 is 0xA0000000, whose bit reversal is 5; onOpen sends this as the first
        // VerificationPacket argument.
        ackId = Integer.reverse(-1610612736);
        // Reversing 0 leaves 0, the size of the empty argument array given to format in onOpen.
        ackZero = Integer.reverse(0);
        // Shift counts are taken mod 32, so 4 >>> 98 is 4 >>> 2 = 1 and 4 << -98 is 4 << 30, which
        // overflows to 0. After the all-ones mask from Integer.reverse(-1), decodeSite0 receives
        // index 1.
        site0IndexBits = (4 >>> 98 | 4 << -98) & ~0;
        site0IndexMask = Integer.reverse(-1);
        site0Key = Long.reverse(-3665568109904798279L);
        // The bit reversal of 0x40000000 gives 2, and site2Index, from 0xC0000000, gives 3; these
        // are the indexes that decodeSite1 and decodeSite2 fetch.
        site1Index = Integer.reverse(1073741824);
        site1Key = Long.reverse(-3665568109904798279L);
        site2Index = Integer.reverse(-1073741824);
        // The key for site 2 is the XOR of these two reversed longs, computed at the call in
        // handle.
        site2KeyBits = Long.reverse(1810809036977724857L);
        site2KeyMask = Long.reverse(-3170534137668829184L);
        // Reversing 0 and masking with all ones keeps index 0, the log prefix fetched by
        // decodeSite3.
        site3IndexBits = Integer.reverse(0);
        site3IndexMask = Integer.reverse(-1);
        site3Key = Long.reverse(-3665568109904798279L);
        initialKey = -7080792513030486888L;
        // 193 mod 32 is 1 and -193 mod 32 is 31, so 8 >>> 1 = 4 and 8 << 31 overflows to 0, giving
        // 4. The same rotation of 2^25 by 23 also gives 4, so both arrays hold four entries,
        // covering indexes 0 to 3.
        decryptedCount = (8 >>> 193 | 8 << ~193 + 1) & ~0;
        encryptedCount = (33554432 >>> 55 | 33554432 << ~55 + 1) & ~0;
        // Slots start null, and a() treats null as not yet decrypted.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];

        // Must run after both arrays are allocated because it writes into encryptedStrings.
        initStrings();
    }

    // Bootstrap for the encrypted string call sites; links them to the static decryptor a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the type the call site requested, (int,
            // long) -> String, so the invokeExact calls in the decodeSiteN helpers match it.
            return new MutableCallSite(lookup.findStatic(BotVerificationHandler.class,
                    new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherUtil.decode("\u04f9\u051b\u051d\u04fd\u0521\u0540\u0538\u054e\u053a\u0509\u0547\u053d\u054b\u0545\u050e\u0533\u0555\u0554\u054c\u0552\u054c\u0521", (byte) 21, 69),
                            BotVerificationHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure surfaces as a RuntimeException carrying the site name
            // and type, which CallSiteCache.site then wraps in BootstrapMethodError.
            throw new RuntimeException(StringDecoder8.decode("\u0457\u0464\u0463\u0426\u0466\u0462\u045d\u0466\u0471\u0460\u042d\u0460\u046e\u0475\u046b\u0465\u0473\u0479\u0435\u07a7\u07cd\u07c3\u07bc\u07cf\u07c0\u07c3\u07c6\u0449", (byte) 21, 68) + name + EncodedStringDecoder2.decode("\u042e", (byte) 21, 67) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            // Derives the DES key by XOR with a fixed mask; a() applies the same mask plus an
            // extra 0x2b.
            long key = initialKey ^ 0x78e3bc68420318c4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (66 + 3), (byte) (28 + 55), (byte) (29 + 18), 67, (byte) (37 + 29), (byte) (10 + 57), (byte) (25 + 22), (byte) (46 + 34), (byte) (48 + 27), (byte) (36 + 31), (byte) (28 + 55), (byte) (19 + 34), (byte) (25 + 55), (byte) (5 + 92), (byte) (95 + 5), (byte) (31 + 69), (byte) (7 + 98), (byte) (55 + 55), (byte) (3 + 100)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (11 + 57), 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first. For key
            // 0x0102030405060708, byte 0 is 0x01 and byte 3 is (key << 24) >>> 56 = 0x04.
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int index = 1; index < keyBytes.length; ++index) {
                keyBytes[index] = (byte) ((int) (key << index * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // A fixed eight-byte IV, built the same way as the one in a().
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            // With count at 1 the loop executes step 0 only, which stores all four encoded
            // entries.
            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA.decode("\u019a\u018a\u0174\u01a2\u0194\u017f\u0185\u01b7\u01b3\u01c0\u01cb\u01b8\u01c7\u01a3\u01c5\u018a\u019b\u01a9\u01c9\u01b2\u019c\u01b4\u01a7\u01b7\u01b0\u01c6\u01b5\u01c9\u01cb\u01ba\u01cd\u01cc\u01cf\u01c2\u01de\u01a1\u01e0\u01b1\u01cf\u01c1\u01d2\u01c7\u01e2\u01b5\u01a7\u01e7\u01aa\u01e3\u01ce\u01a7\u01d0\u01db\u01d5\u01c1\u01df\u01ae\u01c7\u01c5\u01f8\u01ca\u01ea\u01dd\u01ea\u01b6", (byte) 100, 66);
                        encryptedStrings[1] = StringDecoderG.decode("\u058c\u0599\u0595\u0569\u0569\u0573\u0573\u057d\u05a0\u056a\u0571\u0581\u0575\u0558\u057b\u0563\u059b\u0593\u058b\u0583\u058c\u05a0\u059e\u0590\u05a1\u057c\u05a0\u05ab\u05b6\u0590\u056f\u056e", (byte) 100, 69);
                        encryptedStrings[2] = StringDecoderE.decode("\u0548\u0539\u0526\u051c\u052c\u052a\u0519\u055e\u0533\u0553\u054c\u053d\u054e\u051d\u0523\u0559\u0561\u0527\u0568\u052d\u054c\u056d\u0534\u0535", (byte) 100, 68);
                        encryptedStrings[3] = MethodDescriptorDecoder.decode("\u058d\u0587\u0594\u059c\u0578\u056e\u059d\u0592\u0572\u055d\u059d\u0568", (byte) 100, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageSender.decode("\u0573\u0563\u054d\u057b\u056d\u0558\u055e\u0590\u058c\u0599\u05a4\u0591\u05a0\u057c\u059e\u0563\u0574\u0582\u05a2\u058b\u0575\u058d\u0580\u0590\u0589\u059f\u058e\u05a2\u05a4\u0593\u05a6\u05a5\u05a8\u059b\u05b7\u057a\u05b9\u058a\u05a8\u059a\u05ab\u05a0\u05bb\u058e\u0580\u05c0\u0583\u05bc\u05a7\u0580\u05a9\u05b4\u05ae\u059e\u05cc\u05bf\u05a2\u05a7\u059d\u05d4\u05ce\u05d6\u05ab\u05b8\u05c8\u05cd\u05ab\u05c8\u05ad\u05d0\u0591\u05b4\u05d9\u05ab\u05d9\u05a8", (byte) 100, 69);
                        encryptedStrings[1] = StringDecoder3.decode("\u054d\u055a\u0556\u052a\u052a\u0534\u0534\u053e\u0561\u052b\u0532\u0542\u0536\u0519\u053c\u0524\u055c\u0554\u054c\u0544\u054d\u0567\u0538\u0530\u055e\u054d\u055e\u0552\u056a\u056b\u0567\u0552", (byte) 100, 67);
                        encryptedStrings[2] = MessageSender.decodeAlternate("\u0548\u0539\u0526\u051c\u052c\u052a\u0519\u055e\u0533\u0553\u054d\u0545\u0559\u0562\u0560\u0551\u056a\u0559\u0567\u0539\u056d\u0537\u0534\u0535", (byte) 100, 67);
                        encryptedStrings[3] = StringDecoder6.decode("\u0538\u0523\u052b\u0527\u0510\u0518\u052d\u051b\u0557\u055a\u053c\u0529", (byte) 100, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder11.decode("\u0180\u01b2\u017b\u01a2\u01b1\u0199\u01bd\u0196\u01b7\u0185\u019f\u0182\u0196\u01a6\u01a8\u019c\u0189\u01c3\u018e\u01ce\u01cd\u01ad\u019a\u019b", (byte) 100, 66);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = ConfigTextLookup.decode("\u0548\u0515\u0516\u055a\u0515\u054b\u055c\u0550\u0534\u0537\u055d\u055a\u0564\u0537\u0554\u055c\u0569\u0557\u0536\u0544\u056e\u056d\u0534\u0535", (byte) 100, 67);
                }
            }
        } catch (Throwable thrown) {
            // The erased cast in rethrow lets a checked cipher exception leave the static
            // initializer undeclared; the JVM then reports a non-Error as
            // ExceptionInInitializerError, and class initialization fails.
            throw rethrow(thrown);
        }
    }

    @Override
    public void handle(Packet packet) {
        // Replaces this handler on the ConnectionGuard with a PacketEncryptionHandler that holds
        // the same public key and guard.
        if (packet instanceof NoOpByteBufHandler) {
            this.serverContext.setHandler(new PacketEncryptionHandler(this.publicKey, this.serverContext));
        } else if (packet instanceof TypedStringPacket) {
            TypedStringPacket textPacket = (TypedStringPacket) packet;
            // Entry 0 is a prefix placed before the packet text. The log call gets a zero-length
            // argument array because zeroFlag is 0.
            String prefix = decodeSite3(site3IndexBits & site3IndexMask, site3Key);
            Logger2.log(prefix + textPacket.getText(), new Object[zeroFlag]);
        } else {
            // Any other packet type is rejected. The message joins entries 1, 2 and 3 around the
            // packet's class name and getHandler(), which here returns Channel2.DEFAULT.
            throw new IllegalArgumentException(decodeSite0(site0IndexBits & site0IndexMask, site0Key) + packet.getClass().getCanonicalName() + decodeSite1(site1Index, site1Key) + this.getHandler() + decodeSite2(site2Index, site2KeyBits ^ site2KeyMask));
        }
    }

    // Looked up by name from c(); decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Same derivation as in initStrings, with an extra XOR of 0x2b on the low byte.
        long desKey = key ^ 0x2bL ^ 0x78e3bc68420318c4L;
        // Decryption runs only the first time an index is requested; after that the cached
        // plaintext is returned.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (8 + 60), (byte) (64 + 5), (byte) (43 + 40), (byte) (10 + 37), (byte) (16 + 51), (byte) (33 + 33), (byte) (37 + 30), (byte) (37 + 10), (byte) (10 + 70), (byte) (69 + 6), (byte) (45 + 22), (byte) (21 + 62), (byte) (46 + 7), (byte) (70 + 10), (byte) (27 + 70), (byte) (24 + 76), (byte) (51 + 49), (byte) (59 + 46), 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (46 + 22), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(ConfigTextLookup.decodeAlternate("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u04ee\u0514\u050a\u0503\u0516\u0507\u050a\u050d", (byte) 94, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (desKey >>> 56));

            for (int position = 1; position < keyBytes.length; ++position) {
                keyBytes[position] = (byte) ((int) (desKey << position * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            // Each entry is Base64 text: decoding it gives the ciphertext, and the output of
            // doFinal is read as UTF-8. A wrong key or a corrupt entry raises BadPaddingException
            // or IllegalBlockSizeException to the caller.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @Override
    public Channel2 getHandler() {
        return Channel2.DEFAULT;
    }

    @Override
    public void onOpen() {
        // Sends a VerificationPacket with id 5 (ackId) and AntiBotConfig.matchesHost formatted
        // with an empty argument array, since ackZero is 0.
        this.serverContext.getChannel().sendPacket(new VerificationPacket(ackId, AntiBotConfig.matchesHost.format(new Object[ackZero])));
    }

    /**
     * The cast to T is erased, so the original throwable, checked or not, propagates unchanged.
     * The RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use this links cell 0. It invokes the bootstrap handle from linkHandle with a
     * lookup, a site name and the type (int, long) -> String, producing a call site whose target
     * is a(). A link failure is stored in the cell, so later calls rethrow the same error instead
     * of retrying.
     */
    private static String decodeSite0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types (int, long) -> String to match the site type
            // exactly, and the explicit String cast with primitive arguments supplies them.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target, including the checked cipher exceptions of a(), are
            // rethrown unchanged.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the method handle for the bootstrap method c, shared by all four decode
     * helpers. A lookup failure is converted to the matching LinkageError by failure() and cached.
     */
    private static MethodHandle linkHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BotVerificationHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of c, (Lookup, String, MethodType) -> Object, which findStatic
     * requires exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every string call site must have this type, and CallSiteCache.site checks the bootstrap
     * result against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decodeSite0 but uses cell 2; handle passes index 2.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decodeSite0 but uses cell 3; handle passes index 3 with key site2KeyBits ^
     * site2KeyMask.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same as decodeSite0 but uses cell 4; handle passes index 0 for the log prefix.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError raised while linking. Cells 0,
     * 2, 3 and 4 serve the decode helpers, and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteCache {

        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs into an empty cell only. When threads race, the first entry
            // wins, and every caller gets that stored entry back, not necessarily the one it
            // built.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are (lookup, name, type). The result must be a CallSite whose
                // target type equals the requested type in arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors, such as the LinkageErrors the decode helpers catch, pass through. Any
                // other throwable is wrapped in BootstrapMethodError, which is itself a
                // LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires the bootstrap to take at least two parameters with a Lookup first. It invokes
         * the bootstrap and passes the result through an identity handle of the class in
         * arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to its LinkageError counterpart. A LinkageError cause is
         * returned as is; otherwise IllegalAccess, NoSuchMethod and NoSuchField exceptions become
         * the matching errors, and any other becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same erased-cast rethrow as the outer rethrow, used so the decode helpers can
         * propagate any throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
