/*
 * Adapts a delegate plugin object to the ChannelHandler2 interface. Most methods either forward a
 * lifecycle call to the delegate or wrap one of its parts (scheduler, server, console sender) in a
 * new adapter object. Message text is not held as literals. Instead it comes from ten decryptSiteN
 * helpers, each of which lazily links a call site through the handle from bootstrapHandle, caches
 * that outcome in a CallLinkage slot and invokes the site's target with an int index and a long
 * key. bootstrap binds sites to the static method a, which Base64-decodes and decrypts one
 * encryptedStrings entry and caches the plaintext by index. The static initializer fills
 * encryptedStrings when the class initializes, so decryption depends on it having run first.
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

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Lombok generates a constructor that takes the delegate, the only final instance field. Instances
 * are thin adapters, while all string and linkage state is static and shared across them.
 */
@RequiredArgsConstructor
@SuppressWarnings({"RedundantThrows", "PointlessBooleanExpression"})
final class PluginBridge implements ChannelHandler2 {

    // Indices and key material passed to the encrypted string call sites.
    private static int versionIndex = Integer.reverse(0);
    private static long nameKeyA1 = Long.reverse(7855438525716980005L);
    private static long versionSeed = Long.reverse(-7493989779944505344L);
    // These initializers use rotations: x >>> n | x << -n equals Integer.rotateRight(x, n), ~n + 1
    // equals -n, and int shift distances are taken mod 32.
    private static int siteFlagA = (2048 >>> 43 | 2048 << ~43 + 1) & ~0;
    // Integer.reverse(-1) is -1, so siteFlagA & siteFlagB leaves siteFlagA unchanged.
    private static int siteFlagB = Integer.reverse(-1);
    private static long siteSeedA = Long.reverse(-791472758834372315L);
    private static int errorIndex = 64 >>> 5 | 64 << ~5 + 1;
    private static long errorSeed = Long.reverse(7855438525716980005L);
    private static long decryptKeyA = Long.reverse(-7493989779944505344L);
    // flags evaluates to 0; it is the starting value of isBlocked's validation word.
    private static int flags = 0 >>> 201 | 0 << -201;
    private static int nameIndexA = (1572864 >>> 179 | 1572864 << ~179 + 1) & ~0;
    private static long nameSeedA = Long.reverse(7855438525716980005L);
    private static long nameKeyA = Long.reverse(-7493989779944505344L);
    private static int nameSuffixIndex = 1 >>> 30 | 1 << -30;
    private static long nameSuffixSeed = Long.reverse(7855438525716980005L);
    private static long nameSuffixKey = Long.reverse(-7493989779944505344L);
    // 105 mod 32 is 9, so 512 >>> 9 = 1, while 512 << 23 overflows to 0; mismatchFlag is therefore
    // 1.
    private static int mismatchFlag = (512 >>> 105 | 512 << ~105 + 1) & ~0;
    private static int expectedAuthor = 10 >>> 161 | 10 << ~161 + 1;
    private static long authorSeed = Long.reverse(-791472758834372315L);
    private static int authorMsgIndex = Integer.reverse(1610612736);
    private static long authorMsgSeedA = Long.reverse(7855438525716980005L);
    private static long authorMsgKeyA = Long.reverse(-7493989779944505344L);
    // Same pattern: 1024 >>> 10 = 1 and 1024 << 22 overflows to 0, so authorFlag is 1.
    private static int authorFlag = 1024 >>> 202 | 1024 << ~202 + 1;
    private static int websiteIndex = Integer.reverse(-536870912);
    private static long websiteSeedA = Long.reverse(7855438525716980005L);
    private static long websiteKeyA = Long.reverse(-7493989779944505344L);
    private static int websiteMsgIndexA = Integer.reverse(268435456);
    // Rotating -1 by any distance gives -1, so websiteMaskA and websiteMaskB leave the index they
    // are ANDed with unchanged.
    private static int websiteMaskA = (-1 >>> 130 | -1 << -130) & ~0;
    private static long websiteSeedB = Long.reverse(-791472758834372315L);
    private static int websiteMsgIndexB = (603979776 >>> 154 | 603979776 << -154) & ~0;
    private static int websiteMaskB = -1 >>> 169 | -1 << ~169 + 1;
    private static long websiteKeyB = Long.reverse(-791472758834372315L);
    // Reversing Integer.MIN_VALUE moves the sign bit to bit 0, so websiteFlag is 1.
    private static int websiteFlag = Integer.reverse(Integer.MIN_VALUE);
    // 1342177280 is 0x50000000 (bits 30 and 28); reversing gives bits 1 and 3, so stringCount is
    // 10.
    private static int stringCount = Integer.reverse(1342177280);
    // 0x14000000 (bits 28 and 26) rotated right by 57 mod 32 = 25 lands on bits 3 and 1, so
    // encryptedCount is also 10, matching the ten entries initStrings writes.
    private static int encryptedCount = (335544320 >>> 57 | 335544320 << -57) & ~0;
    // Plaintext cache parallel to encryptedStrings; a null slot means that index has not been
    // decrypted yet.
    private static String[] decryptedStrings = new String[stringCount];
    private static String[] encryptedStrings = new String[encryptedCount];
    // Set in initStrings and read only there as the source of its key bytes.
    private static long desKeyCipher;

    static {
        // Static initialization follows textual order, so this runs after both arrays are
        // allocated; moving the block above those fields would make initStrings write into null
        // arrays.
        initStrings();
    }

    // Supplies the scheduler, server, description file and lifecycle hooks that the instance
    // methods forward to.
    final ChannelIdentifier2 delegate;

    @Override
    public TaskScheduler2 getQueue() {
        // Each call builds a new wrapper, so callers do not share one scheduler adapter.
        return new AntiBotScheduler(delegate.getScheduler());
    }

    @Override
    public void start() {
        delegate.onReload();
    }

    @Override
    public void stop() {
        delegate.onDisableHook();
    }

    @Override
    public void flush() {
        try {
            // The calls inside this block run only when the current server version is at least
            // ServerVersion.MINIMUM; BukkitUtils.init runs on every version.
            if (ServerVersion.getCurrent().isAtLeast(ServerVersion.MINIMUM)) {
                // Static calls here, several with discarded results, force their classes to
                // initialize now, inside the try, so failures surface through the catch below.
                ServerVersion.getCurrent();
                TitleSender.sendTitle();
                ActionBarSender2.sendActionBar();
                VersionHolder.current();
                CompatibilityType.values();
                ReflectiveSoundHandler.noOp();
            }

            BukkitUtils.init(delegate);
        } catch (Throwable throwable) {
            throw new RuntimeException(decryptSite0(errorIndex, errorSeed ^ decryptKeyA), throwable);
        }
    }

    @Override
    public MessageChannel getMetrics() {
        return new PluginChannelRegistry(delegate);
    }

    @Override
    public ChatMessageType2 getState() {
        return new PlayerListener(delegate.getServer());
    }

    @Override
    public EncodedMessage getLimits() {
        Server server = delegate.getServer();
        // The third argument joins two decrypted fragments with the Bukkit version and server
        // version between them. A decryption failure leaves this method unchanged, because the
        // helpers rethrow without wrapping.
        return new EncodedMessage(server.getName(), server.getVersion(),
                decryptSite1(versionIndex, nameKeyA1 ^ versionSeed) + server.getBukkitVersion()
                        + decryptSite2(siteFlagA & siteFlagB, siteSeedA) + server.getVersion(),
                StorageType.FILE, VersionHolder.current().getPatch());
    }

    // Bootstrap for the string call sites; binds them to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The static method named a is looked up with a type parsed from a descriptor string
            // using this class's loader, then adapted with asType to the requested type.
            // CallLinkage.site later checks that the adapted type matches exactly.
            return new MutableCallSite(
                    lookup.findStatic(PluginBridge.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher17.decrypt("", (byte) 'I', 66), PluginBridge.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or descriptor failures become a RuntimeException whose message includes the
            // requested name and type.
            throw new RuntimeException(StringDecoderF.unscramble("", (byte) 'I', 67) + name + Cipher10.decode("", (byte) 'I', 65) + type.toString(), e);
        }
    }

    // Looked up by name from the call site bootstrap; decrypts and caches one string.
    private static String a(int index, long keyMaterial)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The key bytes are the big-endian bytes of keyMaterial ^ 25 ^ a fixed mask. For example,
        // if that XOR gave 0x0102030405060708, rawMaterial would be {1, 2, 3, 4, 5, 6, 7, 8}.
        byte[] rawMaterial = new byte[8];
        rawMaterial[0] = (byte) ((keyMaterial ^ 25L ^ 0x76554c0d0626c01fL) >>> 56);

        for (int i = 1; i < 8; ++i) {
            // Shifting left by 8*i and then unsigned right by 56 isolates the i-th byte from the
            // most significant end; i = 1 yields bits 55..48.
            rawMaterial[i] = (byte) ((keyMaterial ^ 25L ^ 0x76554c0d0626c01fL) << (i * 8) >>> 56);
        }

        // The index must be 0 to 9. Only the first call for an index decrypts; later calls return
        // the cached string even if keyMaterial differs.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain either engine is replaced by a RuntimeException carrying
                // only a fixed message.
                throw new RuntimeException(Cipher1.decode("", (byte) 14, 65));
            }

            // DESKeySpec takes the first 8 bytes of rawMaterial as the key, and the IV is eight
            // zero bytes, so a given key and entry always yield the same plaintext.
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(rawMaterial)),
                    new IvParameterSpec(new byte[8]));
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
            // A wrong key usually shows up here as BadPaddingException, which propagates to the
            // caller as a checked exception.
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            decryptedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @Override
    public ChatMessageType2 getSession() {
        return new CommandBlocker(delegate);
    }

    @Override
    public void refresh() {
        delegate.onReloadHook();
    }

    @Override
    public DataStore getStore() {
        return new YamlConfigManager(this);
    }

    @Override
    public ServerAccess getConfig() {
        Server server = delegate.getServer();
        // Pairs the server with a console sender wrapper built from that same server.
        return new BukkitServerAdapter(server, ConsoleSender.of(server, server.getConsoleSender()));
    }

    @Override
    public boolean isBlocked(String expected) {
        // Each failed check overwrites validation with a flag that evaluates to 1, so the result
        // is true when any check fails and false only when all pass. Example: a matching name and
        // author but a different website sets validation to websiteFlag = 1, and the method
        // returns true.
        int validation = PluginBridge.flags;
        PluginDescriptionFile description = delegate.getScheduler().getDescription();

        // The exact, case-sensitive name is compared with the caller's value; the log line places
        // the plugin's getName() between two decrypted fragments.
        if (!description.getName().equals(expected)) {
            ErrorLogger.log(decryptSite3(nameIndexA, nameSeedA ^ nameKeyA) + delegate.getScheduler().getName()
                    + decryptSite4(nameSuffixIndex, nameSuffixSeed ^ nameSuffixKey));
            validation = mismatchFlag;
        }

        // The author list only has to contain the decrypted author; its order and any other
        // authors do not matter.
        if (!description.getAuthors().contains(decryptSite5(PluginBridge.expectedAuthor, authorSeed))) {
            ErrorLogger.log(decryptSite6(authorMsgIndex, authorMsgSeedA ^ authorMsgKeyA));
            validation = authorFlag;
        }

        // A description with no website skips this check, so only a present but different website
        // counts as a mismatch.
        if (description.getWebsite() != null
                && !description.getWebsite().equals(decryptSite7(websiteIndex, websiteSeedA ^ websiteKeyA))) {
            ErrorLogger.log(decryptSite8(websiteMsgIndexA & websiteMaskA, websiteSeedB)
                    + description.getWebsite()
                    + decryptSite9(websiteMsgIndexB & websiteMaskB, websiteKeyB));
            validation = websiteFlag;
        }

        // Only bit 0 decides the result.
        return (validation & 0x1) != 0;
    }

    // Fills the table of encrypted strings used by the call sites.
    private static void initStrings() {
        try {
            desKeyCipher = -6591332497299595082L;
            byte[] rawMaterial = new byte[8];
            // Same big-endian byte extraction as in a, but without the extra XOR with 25.
            rawMaterial[0] = (byte) ((desKeyCipher ^ 0x76554c0d0626c01fL) >>> 56);

            for (int i = 1; i < 8; ++i) {
                rawMaterial[i] = (byte) ((desKeyCipher ^ 0x76554c0d0626c01fL) << (i * 8) >>> 56);
            }

            // Building and initializing the engines here means a missing provider or bad key fails
            // class initialization through the catch below.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(rawMaterial)),
                    new IvParameterSpec(new byte[8]));
            // blockCount is 1, so the switch runs once with blockIndex 0 and writes indices 0
            // through 9.
            int blockCount = 1;
            for (int blockIndex = 0; blockIndex < blockCount; ++blockIndex) {
                switch (blockIndex) {
                    case 0 -> {
                        // Each entry is the result of a static decoding call on another class; a
                        // later treats it as Base64 ciphertext.
                        encryptedStrings[0] = Cipher17.restore("", (byte) 40, 69);
                        encryptedStrings[1] = DebugMessages.reveal("", (byte) 40, 70);
                        encryptedStrings[2] = ProtocolTextDecoder.decrypt("", (byte) 40, 66);
                        encryptedStrings[3] = MessageKeys.decrypt("", (byte) 40, 66);
                        encryptedStrings[4] = Cipher15.decode("", (byte) 40, 65);
                        encryptedStrings[5] = StringDecoderB2.decode("", (byte) 40, 65);
                        encryptedStrings[6] = Cipher16.unmask("", (byte) 40, 68);
                        encryptedStrings[7] = Cipher11.reveal("", (byte) 40, 70);
                        encryptedStrings[8] = StringDecoderK.decode("", (byte) 40, 65);
                        encryptedStrings[9] = SegmentDecoder.decrypt("", (byte) 40, 66);
                    }
                    case 1 -> {
                        encryptedStrings[0] = Cipher24.reveal("", (byte) 40, 70);
                        encryptedStrings[1] = StringDecoderE.restore("", (byte) 40, 69);
                        encryptedStrings[2] = Cipher20.unscramble("", (byte) 40, 67);
                        encryptedStrings[3] = Cipher2.restore("", (byte) 40, 69);
                        encryptedStrings[4] = Cipher2.decode("", (byte) 40, 65);
                        encryptedStrings[5] = StringDecoderK.unmask("", (byte) 40, 68);
                        encryptedStrings[6] = Cipher24.unmask("", (byte) 40, 68);
                        encryptedStrings[7] = ErrorTextDecoder.reveal("", (byte) 40, 70);
                        encryptedStrings[8] = Cipher24.restore("", (byte) 40, 69);
                        encryptedStrings[9] = DebugMessages.unscramble("", (byte) 40, 67);
                    }
                    case 2 -> encryptedStrings[0] = Cipher15.unscramble("", (byte) 40, 67);
                    case 4 -> encryptedStrings[0] = DebugMessages.unscramble("", (byte) 40, 67);
                    default -> {
                    }
                }
            }
        } catch (Throwable thrown) {
            // The original throwable leaves unwrapped. The JVM then reports it as a class
            // initialization failure, and later uses of PluginBridge fail with
            // NoClassDefFoundError.
            throw rethrow(thrown);
        }

    }

    @Override
    public void reset() {
        delegate.onStartup();
    }

    @Override
    public StorageLocation[] getEntries() {
        return delegate.newHandlerArray();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast to T is erased, so any throwable, checked or not, is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) t;
    }

    private static String decryptSite0(int key, long cipher) {
        // Slot 0 of CallLinkage.cells caches this site. The first caller links it, and a
        // LinkageError from linking is stored so later calls rethrow it instead of retrying.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap handle receives a fresh lookup of this class, the name "" and
                // stringType(), that is (int, long)String.
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // CallLinkage.site verified. Checked exceptions from the target leave through pass
            // unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    // Slot 1 sits between site slots 0 and 2. Reflective failures are turned into matching
    // LinkageErrors by failure and cached like linking errors.
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Looks up a static method of this class with signature (Lookup, String,
                // MethodType)Object under the given name.
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PluginBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int key, long cipher) {
        // Same scheme as decryptSite0 on slot 2. decryptSite2 through decryptSite9 use slots 3
        // through 10, so each helper must keep a distinct slot. This site feeds getLimits' first
        // fragment.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite2(int key, long cipher) {
        // Slot 3, the second fragment in getLimits.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite3(int key, long cipher) {
        // Slot 4, text before the plugin name in isBlocked's name-mismatch log.
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite4(int key, long cipher) {
        // Slot 5, text after the plugin name in that log.
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite5(int key, long cipher) {
        // Slot 6, the author that isBlocked requires.
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite6(int key, long cipher) {
        // Slot 7, the author-mismatch log message.
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite7(int key, long cipher) {
        // Slot 8, the website that isBlocked compares against.
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite8(int key, long cipher) {
        // Slot 9, text before the actual website in the mismatch log.
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite9(int key, long cipher) {
        // Slot 10, the last of the eleven cells, text after the website.
        CallLinkage linked = CallLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(10, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, cipher);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    // Eleven write-once slots shared by all helpers. Each holds either a linked value or the
    // LinkageError raised while linking it.
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into a still-null slot, so when threads link
            // concurrently the first stored result wins and every caller returns it.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every get.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle method, Object... args) {
            try {
                // The arguments are (lookup, name, type); the result must be a CallSite whose
                // target type equals the requested type in args[2].
                Object result = method.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle method, Object... args) {
            try {
                // Accepts only handles that take at least two parameters with a Lookup first. The
                // result goes through an identity handle for the class in args[2], so a value of
                // the wrong type fails with ClassCastException, wrapped as BootstrapMethodError.
                if (method.type().parameterCount() >= 2 && method.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
            // reflective exception, and IncompatibleClassChangeError for anything else.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }

            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast rethrow as the outer rethrow, so checked exceptions from call site
            // targets reach callers unchanged.
            throw (T) thrown;
        }
    }
}
