/*
 * Sets up the anti-bot plugin on a Bukkit server. The constructor hands PluginBootstrap the
 * loader, a decoded text value and a ResourceVerifier, then attaches an AntiBotPlugin that several
 * overrides later read back through getService. Text values come from the decodeSite methods. Each
 * one links a MutableCallSite once through the nested Linkage cache, then invokes it with an int
 * and a long. Class initialization fills the numeric fields and the encryptedStrings table, then
 * builds three PlayerProfile2 storage targets that reset offers to getChecks as version-dependent
 * variants. reset also registers the listener, updates a YAML file, schedules a settings flush and
 * configures AddressRules, while isReady and onDisable behave differently when ServerCompat
 * reports its flag or legacy mode.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.VersionChecker;
import com.prisarel.antibot.ChannelController;
import com.prisarel.antibot.ErrorDecoder;
import com.prisarel.antibot.StringCipherD;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ListenerConfig;
import com.prisarel.antibot.PluginModule;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.PluginBootstrap;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.LiteralDecoderOne;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StorageTarget;
import com.prisarel.antibot.AntibotListener;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.CipherStringDecoder;
import com.prisarel.antibot.BotConnection;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.AddressRules;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringCipherB;
import com.prisarel.antibot.PlayerProfile2;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.ResourceVerifier;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.ChatComponentWriter;
import com.prisarel.antibot.StringDecoderL;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.ServerCompat;
import com.prisarel.antibot.PacketWriter2;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.StringPair2;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Extends PluginBootstrap for the lifecycle hooks and implements AntibotPlatform. Several
 * overrides cast getService() to AntiBotPlugin, so they throw ClassCastException unless getService
 * returns an AntiBotPlugin.
 */
public class AntibotBukkit extends PluginBootstrap implements AntibotPlatform {

    /**
     * Storage targets built once in the static initializer, each from four decoded strings and a
     * StringPair2 array sized by pairCount0, pairCount1 or pairCount2. reset places thirdTarget,
     * or zeroOffset together with fallbackTarget, into the variant array it passes to getChecks.
     */
    private static final StorageTarget fallbackTarget;
    private static final StorageTarget zeroOffset;
    private static final StorageTarget thirdTarget;
    /**
     * Set by its declaration, which runs before the static block because static initializers run
     * in textual order. The constructor ANDs it with seedD to form the int argument of
     * decodeSite21.
     */
    private static int site21Mask = Integer.reverse(0);
    /**
     * Each call builds a new ChannelInjector over the attached AntiBotPlugin and runs inject on it
     * before returning it as a ListenerConfig. Despite the Nullable annotation, this body never
     * returns null.
     */
    @Override
    @Nullable
    public ListenerConfig getSession() {
        ChannelInjector channelInjector = new ChannelInjector((AntiBotPlugin) getService());
        channelInjector.inject();
        return channelInjector;
    }

    public AntibotBukkit(BukkitLoader loader) {
        // Java requires the super call first, so every argument here is computed from static
        // fields that class initialization has already set. The results of decodeSite22 through
        // decodeSite27 become the ResourceVerifier constructor arguments, in that order.
        super(loader, decodeSite21(site21Mask & seedD, emptyArrayLength), new ResourceVerifier(decodeSite22(intSeedF, seedG ^ seedH), decodeSite23(intSeedI, seedJ ^ timeSeedB), decodeSite24(zeroFlag, listSizeHint), decodeSite25(intSeedN & seedO, seedP), decodeSite26(limitTable, maskAll), decodeSite27(seedS, keyByteT ^ intTableIndexE)));
        // Attaching happens only after super returns, so the AntiBotPlugin receives a fully
        // constructed bootstrap. getSession, reset and createChannel later cast getService() to
        // AntiBotPlugin.
        attach(new AntiBotPlugin(this));
    }

    private static long stringKeyB9;
    private static long seedH;
    private static int intTableIndexK;
    private static int stringIndex2;
    private static long stringKeyB3;
    private static long stringKeyA9;
    private static int seedO;
    private static long stringKeyA18;
    private static int stringIndex4;
    private static int longTableIndexA;
    private static int stringIndex5;
    private static long allowedFlags;
    private static int stringIndex7;
    private static int encryptedStringCount;
    private static int stringIndex0;
    private static long retryDelayMillis;
    private static int deniedResult;
    private static int stringIndex11;
    private static long stringKey1;
    private static int stringIndexA19;
    private static long keyByteT;
    private static long stringKey6;
    private static long firstCounterIndex;
    private static long stringKeyA4;
    private static long stringKeyB17;
    private static int defaultAddressFlags;
    private static int stringIndex10;
    private static int sixthIndex;
    private static int secondListEnabled;
    private static long stringKey8;
    private static long stringKeyA3;
    private static long decryptionKey;
    private static long timeSeedB;
    private static int intTableIndexH;
    private static int pairCount1;
    private static int stringIndex9;
    private static int intTableIndexI;
    private static int trueResult;
    private static int intTableIndexB;
    private static int intSeedN;
    private static long stringKeyB10;
    private static long stringKey2;
    private static long stringKeyB4;
    private static int intTableIndexC;
    private static int intSeedI;
    private static long seedJ;
    private static int stringIndexB19;
    private static long longTableIndexB;
    private static int intervalMillis;
    private static int stringIndex17;
    private static int resetValue;
    private static long stringKeyB7;
    private static int stringIndex6;
    private static int seedW;
    private static long seventhIndex;
    private static int zeroFlag;
    private static int intSeedF;
    private static int intTableIndexD;
    private static int fourthCounterIndex;
    private static int keyByteU;
    private static long intTableIndexG;
    private static long stringKey19;
    private static int stringIndex8;
    private static long seedG;
    private static int stringIndex18;
    private static int pairCount0;
    private static int encryptedStringSize;
    private static long counterArrayLength;
    private static int lockFlag;
    private static long stringKeyB18;
    private static int seedS;
    private static int fifthIndex;
    private static int stringIndex3;
    private static int eighthIndex;
    private static int ninthIndex;
    private static int pairCount2;
    private static int active;
    private static int longTableSize;
    private static int timeSeedA;
    private static long stringKeyA17;
    private static int stringIndex1;
    private static long stringKeyA11;
    private static long stringKeyB11;
    private static long blockedFlags;
    /**
     * Cache of plain text, filled slot by slot by a(). A null slot means that entry has not been
     * decrypted yet. An index at or past decryptedStringSize makes a() throw
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] decryptedStrings;
    private static long stringKeyB5;
    /**
     * Set at declaration, before the static block runs, and combined with site21Mask by bitwise
     * AND in the constructor.
     */
    private static int seedD = -1 >>> 234 | -1 << -234;
    private static long stringKey0;
    private static int decryptedStringSize;
    private static long stringKeyA10;
    private static long listSizeHint;
    private static long seedP;
    private static long stringCacheSize;
    private static long maskAll;
    private static int limitTable;
    private static long intTableIndexJ;
    private static long intTableIndexE;
    /**
     * Also set at declaration rather than in the static block. The constructor passes it unchanged
     * as the long argument of decodeSite21.
     */
    private static long emptyArrayLength = java.lang.Long.reverse(5932173552880286368L);
    private static int sizeIndex;
    private static long stringKeyA5;
    private static long hostNameDefaultFlags;
    private static long stringKeyA7;
    /**
     * Base64 text of each encrypted entry, written by initEncryptedStrings and read by a() at the
     * same index it uses in decryptedStrings.
     */
    private static String[] encryptedStrings;
    static {
        // Assigns the numeric fields before anything reads them. Each shift pair is a rotation,
        // because Java masks an int shift distance to its low five bits and ~n + 1 equals -n. For
        // example, a shift by 174 uses 174 & 31, which is 14.
        intSeedF = (16384 >>> 174 | 16384 << ~174 + 1) & ~0;
        seedG = java.lang.Long.reverse(8526246938245692064L);
        seedH = java.lang.Long.reverse(2594073385365405696L);
        intSeedI = 1073741824 >>> 157 | 1073741824 << ~157 + 1;
        seedJ = java.lang.Long.reverse(8526246938245692064L);
        timeSeedB = java.lang.Long.reverse(2594073385365405696L);
        zeroFlag = (50331648 >>> 56 | 50331648 << ~56 + 1) & ~0;
        listSizeHint = java.lang.Long.reverse(5932173552880286368L);
        intSeedN = 4096 >>> 202 | 4096 << -202;
        seedO = (-1 >>> 247 | -1 << ~247 + 1) & ~0;
        seedP = java.lang.Long.reverse(5932173552880286368L);
        limitTable = Integer.reverse(-1610612736);
        maskAll = java.lang.Long.reverse(5932173552880286368L);
        seedS = Integer.reverse(1610612736);
        keyByteT = java.lang.Long.reverse(8526246938245692064L);
        intTableIndexE = java.lang.Long.reverse(2594073385365405696L);
        timeSeedA = (0 >>> 190 | 0 << -190) & ~0;
        seedW = Integer.reverse(-536870912);
        allowedFlags = java.lang.Long.reverse(8526246938245692064L);
        hostNameDefaultFlags = java.lang.Long.reverse(2594073385365405696L);
        blockedFlags = java.lang.Long.reverse(1281274093986906112L);
        defaultAddressFlags = Integer.reverse(0);
        intervalMillis = Integer.reverse(Integer.MIN_VALUE);
        resetValue = Integer.reverse(0);
        trueResult = Integer.reverse(268435456);
        deniedResult = (-1 >>> 209 | -1 << -209) & ~0;
        stringCacheSize = java.lang.Long.reverse(5932173552880286368L);
        encryptedStringCount = Integer.reverse(-1879048192);
        seventhIndex = java.lang.Long.reverse(8526246938245692064L);
        intTableIndexJ = java.lang.Long.reverse(2594073385365405696L);
        keyByteU = Integer.reverse(-1);
        ninthIndex = Integer.reverse(1342177280);
        counterArrayLength = java.lang.Long.reverse(8526246938245692064L);
        firstCounterIndex = java.lang.Long.reverse(2594073385365405696L);
        fifthIndex = (524288 >>> 179 | 524288 << -179) & ~0;
        sixthIndex = Integer.reverse(0);
        fourthCounterIndex = Integer.reverse(Integer.MIN_VALUE);
        active = (33554432 >>> 55 | 33554432 << ~55 + 1) & ~0;
        secondListEnabled = -2147483643 >>> 255 | -2147483643 << ~255 + 1;
        intTableIndexG = java.lang.Long.reverse(5932173552880286368L);
        eighthIndex = Integer.reverse(Integer.MIN_VALUE);
        intTableIndexK = Integer.reverse(Integer.MIN_VALUE);
        intTableIndexI = 0 >>> 73 | 0 << ~73 + 1;
        intTableIndexC = Integer.reverse(1073741824);
        intTableIndexH = 0 >>> 231 | 0 << ~231 + 1;
        intTableIndexD = (64 >>> 230 | 64 << -230) & ~0;
        longTableSize = (50331648 >>> 246 | 50331648 << -246) & ~0;
        longTableIndexA = (-1 >>> 238 | -1 << -238) & ~0;
        longTableIndexB = java.lang.Long.reverse(5932173552880286368L);
        intTableIndexB = (1048576 >>> 20 | 1048576 << ~20 + 1) & ~0;
        sizeIndex = Integer.reverse(0);
        stringIndex17 = (208 >>> 196 | 208 << ~196 + 1) & ~0;
        stringKeyA17 = java.lang.Long.reverse(8526246938245692064L);
        stringKeyB17 = java.lang.Long.reverse(2594073385365405696L);
        stringIndex18 = 896 >>> 166 | 896 << ~166 + 1;
        stringKeyA18 = java.lang.Long.reverse(8526246938245692064L);
        stringKeyB18 = java.lang.Long.reverse(2594073385365405696L);
        stringIndexB19 = Integer.reverse(-268435456);
        stringIndexA19 = Integer.reverse(-1);
        stringKey19 = java.lang.Long.reverse(5932173552880286368L);
        retryDelayMillis = java.lang.Long.reverse(640637046993453056L);
        lockFlag = (0 >>> 90 | 0 << -90) & ~0;
        decryptedStringSize = 234881024 >>> 23 | 234881024 << ~23 + 1;
        encryptedStringSize = 28 >>> 128 | 28 << -128;
        stringIndex0 = Integer.reverse(134217728);
        stringKey0 = java.lang.Long.reverse(5932173552880286368L);
        stringIndex1 = (35651584 >>> 21 | 35651584 << -21) & ~0;
        stringKey1 = java.lang.Long.reverse(5932173552880286368L);
        stringIndex2 = (603979776 >>> 185 | 603979776 << ~185 + 1) & ~0;
        stringKey2 = java.lang.Long.reverse(5932173552880286368L);
        stringIndex3 = Integer.reverse(-939524096);
        stringKeyA3 = java.lang.Long.reverse(8526246938245692064L);
        stringKeyB3 = java.lang.Long.reverse(2594073385365405696L);
        pairCount0 = (0 >>> 190 | 0 << -190) & ~0;
        stringIndex4 = Integer.reverse(671088640);
        stringKeyA4 = java.lang.Long.reverse(8526246938245692064L);
        stringKeyB4 = java.lang.Long.reverse(2594073385365405696L);
        stringIndex5 = Integer.reverse(-1476395008);
        stringKeyA5 = java.lang.Long.reverse(8526246938245692064L);
        stringKeyB5 = java.lang.Long.reverse(2594073385365405696L);
        stringIndex6 = 1441792 >>> 176 | 1441792 << -176;
        stringKey6 = java.lang.Long.reverse(5932173552880286368L);
        stringIndex7 = Integer.reverse(-402653184);
        stringKeyA7 = java.lang.Long.reverse(8526246938245692064L);
        stringKeyB7 = java.lang.Long.reverse(2594073385365405696L);
        pairCount1 = Integer.reverse(0);
        stringIndex8 = 192 >>> 163 | 192 << -163;
        stringKey8 = java.lang.Long.reverse(5932173552880286368L);
        stringIndex9 = (1073741830 >>> 254 | 1073741830 << ~254 + 1) & ~0;
        stringKeyA9 = java.lang.Long.reverse(8526246938245692064L);
        stringKeyB9 = java.lang.Long.reverse(2594073385365405696L);
        stringIndex10 = (1703936 >>> 112 | 1703936 << ~112 + 1) & ~0;
        stringKeyA10 = java.lang.Long.reverse(8526246938245692064L);
        stringKeyB10 = java.lang.Long.reverse(2594073385365405696L);
        stringIndex11 = 56623104 >>> 213 | 56623104 << ~213 + 1;
        stringKeyA11 = java.lang.Long.reverse(8526246938245692064L);
        stringKeyB11 = java.lang.Long.reverse(2594073385365405696L);
        pairCount2 = Integer.reverse(0);
        // Both tables are allocated here, before initEncryptedStrings stores into
        // encryptedStrings. Moving these lines below that call would make the first store throw
        // NullPointerException.
        AntibotBukkit.decryptedStrings = new String[AntibotBukkit.decryptedStringSize];
        AntibotBukkit.encryptedStrings = new String[AntibotBukkit.encryptedStringSize];
        // Runs before the profile constructions below, which make the first decodeSite calls of
        // class initialization. A Throwable escaping here aborts initialization of the whole
        // class.
        initEncryptedStrings();
        // fallbackTarget takes decodeSite0 to decodeSite3 in order. Each int comes from a
        // stringIndex field, and each long comes from one stringKey field or from the XOR of an A
        // and a B key. A StringPair2 array of length pairCount0 completes the arguments.
        fallbackTarget = new PlayerProfile2(decodeSite0(stringIndex0, stringKey0), decodeSite1(stringIndex1, stringKey1), decodeSite2(stringIndex2, stringKey2), decodeSite3(stringIndex3, stringKeyA3 ^ stringKeyB3), new com.prisarel.antibot.StringPair2[pairCount0]);
        // zeroOffset has the same shape, using decodeSite4 to decodeSite7 and an array sized by
        // pairCount1. A negative count would make the array creation throw
        // NegativeArraySizeException.
        zeroOffset = new PlayerProfile2(decodeSite4(stringIndex4, stringKeyA4 ^ stringKeyB4), decodeSite5(stringIndex5, stringKeyA5 ^ stringKeyB5), decodeSite6(stringIndex6, stringKey6), decodeSite7(stringIndex7, stringKeyA7 ^ stringKeyB7), new com.prisarel.antibot.StringPair2[pairCount1]);
        // thirdTarget uses decodeSite8 to decodeSite11 and pairCount2. The three targets are
        // final, so this block is their only assignment.
        thirdTarget = new PlayerProfile2(decodeSite8(stringIndex8, stringKey8), decodeSite9(stringIndex9, stringKeyA9 ^ stringKeyB9), decodeSite10(stringIndex10, stringKeyA10 ^ stringKeyB10), decodeSite11(stringIndex11, stringKeyA11 ^ stringKeyB11), new com.prisarel.antibot.StringPair2[pairCount2]);
    }

    /**
     * Builds the call site for a string lookup. The MethodType comes from a descriptor returned by
     * DescriptorDecoder, and the target is a static method of this class whose name is built from
     * a byte array. asType adapts that target to the requested type, so Linkage.site's later type
     * check passes whenever the adaptation succeeds.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor is resolved with this class's loader, so every class it names must be
            // visible to that loader.
            MethodType description = MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 57, 69), AntibotBukkit.class.getClassLoader());
            Class<?> callerClass = AntibotBukkit.class;
            // A MutableCallSite is returned rather than the bare handle because Linkage.site
            // requires a CallSite and the decodeSite methods call getTarget on it.
            return new MutableCallSite(lookup.findStatic(callerClass, new String(new byte[]{97}, StandardCharsets.UTF_8), description).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message joins two
            // decoded fragments with the requested name and type. Linkage.site then wraps this
            // non-Error in BootstrapMethodError, which the decodeSite methods cache as a
            // LinkageError.
            throw new RuntimeException(CipherStringDecoder.decode("", (byte) 57, 70) + name + StringDecoderE2.decode("", (byte) 57, 65) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with two fixed constants, so each site's long
        // argument selects the key. Only the first call for an index decrypts; later calls return
        // the cached text whatever seed they pass. For example, two calls for index 3 with
        // different seeds both return the text from the first call.
        long key = seed ^ 0x24L ^ 0x1fed06c2b32b3d23L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The transformation and algorithm names are built from byte arrays. A lookup
                // failure becomes an unchecked RuntimeException, so those lookup exceptions stay
                // out of the throws clause.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderH.decipher("", (byte) 18, 67));
            }
            // Spreads the 64-bit key over 8 bytes, most significant first: byte i is (key << 8*i)
            // >>> 56, the i-th byte from the top. For a key of 0x0102030405060708, byte 0 is 0x01
            // and byte 3 is 0x04.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The DESKeySpec goes through the SecretKeyFactory, and
            // an 8-byte IvParameterSpec is supplied, so the chosen cipher must accept an IV of
            // that size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8 before it is stored. A
            // corrupt entry throws from the decoder or from doFinal, leaving the slot null so a
            // later call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        // Both paths return from the cache, so every later call for an index sees the first stored
        // result.
        return decryptedStrings[index];
    }

    // Fills the table of encrypted strings used by the call sites.
    private static void initEncryptedStrings() {
        // Runs once during class initialization. It stores decryptionKey in its static field and
        // prepares a cipher with the same byte layout that a() uses, then fills the encrypted
        // table from the decoder classes.
        try {
            decryptionKey = 386929864223672942L;
            // XORs with the same constant that a() uses, without the extra 0x24 term that a()
            // mixes in.
            long key = decryptionKey ^ 0x1fed06c2b32b3d23L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop body runs once, with pass 0.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Slots 0 to 27 are written in this case, so encryptedStringSize must be
                        // at least 28 or a store throws ArrayIndexOutOfBoundsException.
                        encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 56, 69);
                        encryptedStrings[1] = CipherStringDecoder.decrypt("", (byte) 56, 68);
                        encryptedStrings[2] = StringDecoderD2.decrypt("", (byte) 56, 68);
                        encryptedStrings[3] = StringDecoderB2.deobfuscate("", (byte) 56, 70);
                        encryptedStrings[4] = StringDecoderF2.decode("", (byte) 56, 69);
                        encryptedStrings[5] = StringDecoderC.unmask("", (byte) 56, 65);
                        encryptedStrings[6] = CipherStringDecoder.decode("", (byte) 56, 70);
                        encryptedStrings[7] = StringDecoderJ.decipher("", (byte) 56, 67);
                        encryptedStrings[8] = ConfigStringDecoder.unmask("", (byte) 56, 65);
                        encryptedStrings[9] = StringDecoderD.decipher("", (byte) 56, 67);
                        encryptedStrings[10] = StringDecoderE2.deobfuscate("", (byte) 56, 69);
                        encryptedStrings[11] = StringDecoderC3.decrypt("", (byte) 56, 68);
                        encryptedStrings[12] = StringDecoderB4.unmask("", (byte) 56, 65);
                        encryptedStrings[13] = StringDecoderB.unscramble("", (byte) 56, 66);
                        encryptedStrings[14] = StringDecoderA.decrypt("", (byte) 56, 68);
                        encryptedStrings[15] = StringDecoderJ.decode("", (byte) 56, 69);
                        encryptedStrings[16] = StringDecoderF2.unscramble("", (byte) 56, 66);
                        encryptedStrings[17] = CipherStringDecoder.decrypt("", (byte) 56, 68);
                        encryptedStrings[18] = StringDecoderJ.deobfuscate("", (byte) 56, 70);
                        encryptedStrings[19] = StringDecoderC4.decrypt("", (byte) 56, 68);
                        encryptedStrings[20] = StringDecoderC.decipher("", (byte) 56, 67);
                        encryptedStrings[21] = CipherStringDecoder.unscramble("", (byte) 56, 66);
                        encryptedStrings[22] = StringDecoder13.decrypt("", (byte) 56, 68);
                        encryptedStrings[23] = StringDecoder6.deobfuscate("", (byte) 56, 70);
                        encryptedStrings[24] = StringDecoderG.decode("", (byte) 56, 69);
                        encryptedStrings[25] = LiteralDecoderOne.unmask("", (byte) 56, 65);
                        encryptedStrings[26] = ErrorDecoder.decode("", (byte) 56, 69);
                        encryptedStrings[27] = StringDecoderH.decode("", (byte) 56, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder6.decipher("", (byte) 56, 67);
                        encryptedStrings[1] = StringDecoderC4.unscramble("", (byte) 56, 66);
                        encryptedStrings[2] = StringDecoderG.unmask("", (byte) 56, 65);
                        encryptedStrings[3] = StringDecoderG.decipher("", (byte) 56, 67);
                        encryptedStrings[4] = StringDecoder13.decipher("", (byte) 56, 67);
                        encryptedStrings[5] = StringDecoder13.decode("", (byte) 56, 69);
                        encryptedStrings[6] = ConfigStringDecoder.deobfuscate("", (byte) 56, 70);
                        encryptedStrings[7] = StringDecoderB2.decipher("", (byte) 56, 67);
                        encryptedStrings[8] = StringDecoderL.unscramble("", (byte) 56, 66);
                        encryptedStrings[9] = StringDecoderC4.decrypt("", (byte) 56, 68);
                        encryptedStrings[10] = LiteralDecoderOne.decode("", (byte) 56, 69);
                        encryptedStrings[11] = StringDecoderJ.decipher("", (byte) 56, 67);
                        encryptedStrings[12] = StringDecoder6.decode("", (byte) 56, 69);
                        encryptedStrings[13] = StringDecoderG.deobfuscate("", (byte) 56, 70);
                        encryptedStrings[14] = StringDecoderE2.decode("", (byte) 56, 65);
                        encryptedStrings[15] = StringDecoderD2.decipher("", (byte) 56, 67);
                        encryptedStrings[16] = StringDecoderB2.unscramble("", (byte) 56, 66);
                        encryptedStrings[17] = StringDecoderG.unmask("", (byte) 56, 65);
                        encryptedStrings[18] = StringDecoderB4.unmask("", (byte) 56, 65);
                        encryptedStrings[19] = StringDecoderH.decode("", (byte) 56, 69);
                        encryptedStrings[20] = StringDecoderF.unscramble("", (byte) 56, 66);
                        encryptedStrings[21] = ErrorDecoder.unscramble("", (byte) 56, 66);
                        encryptedStrings[22] = StringCipherD.unscramble("", (byte) 56, 66);
                        encryptedStrings[23] = StringDecoderB2.deobfuscate("", (byte) 56, 70);
                        encryptedStrings[24] = StringDecoderE2.deobfuscate("", (byte) 56, 69);
                        encryptedStrings[25] = StringCipherB.decrypt("", (byte) 56, 68);
                        encryptedStrings[26] = ErrorDecoder.decipher("", (byte) 56, 67);
                        encryptedStrings[27] = LiteralDecoderOne.unmask("", (byte) 56, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF2.decipher("", (byte) 56, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder13.decipher("", (byte) 56, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // Any failure, checked or not, is rethrown unchanged through rethrow. Because this
            // runs inside the static initializer, it surfaces from class initialization, wrapped
            // in ExceptionInInitializerError unless it is an Error.
            throw rethrow(ex);
        }
    }

    /**
     * Calls shutdown with timeSeedA only when ServerCompat reports its flag or legacy mode. The
     * parent's onDisable runs afterwards in every case, so that shutdown call always comes before
     * PluginBootstrap's own teardown.
     */
    @Override
    protected void onDisable() {
        if (ServerCompat.isFlagSet() || ServerCompat.isLegacyModeEnabled()) {
            shutdown(timeSeedA);
        }
        super.onDisable();
    }

    /**
     * Registers the listener, edits a YAML file and schedules a settings flush. When
     * ChannelController's settings are enabled, it then checks storage target variants before
     * configuring AddressRules. The steps run in that order on the calling thread, and a failed
     * variant check blocks that thread with a sleep.
     */
    @Override
    public void reset() {
        AntiBotPlugin antiBotPlugin = (AntiBotPlugin) getService();
        // An array of resetValue PluginModule slots is passed with the listener; nothing here
        // fills it, so any slots are null.
        this.registerHandler(new AntibotListener(antiBotPlugin, this), new PluginModule[resetValue]);
        // The file sits two directories above the data folder. With a data folder of
        // /srv/plugins/AntiBot, it would be looked up in /srv under a decoded name. Despite the
        // variable name, it is loaded and saved as a YAML file.
        File antibotFolder = new File(this.getDataFolder().getParentFile().getParentFile(), decodeSite12(trueResult & deniedResult, stringCacheSize));
        // A missing file is left alone: nothing is created, and reset carries on.
        if (antibotFolder.exists()) {
            YamlConfiguration antibotYaml = YamlConfiguration.loadConfiguration(antibotFolder);
            // Writes keyByteU under a decoded key, replacing any value already stored there.
            antibotYaml.set(decodeSite13(encryptedStringCount, seventhIndex ^ intTableIndexJ), keyByteU);
            try {
                antibotYaml.save(antibotFolder);
            } catch (IOException e) {
                // A save failure is logged through ErrorLogger with a decoded message and does not
                // stop reset.
                ErrorLogger.error(decodeSite14(ninthIndex, counterArrayLength ^ firstCounterIndex), e);
            }
        }
        // fifthIndex != 0 turns an int field into the boolean that dispatch takes. The lambda
        // calls getSettings2 on the plugin when it runs, instead of capturing a settings object
        // now.
        onStart().dispatch(fifthIndex != 0, () -> antiBotPlugin.getSettings2().flush());
        // The version check, the variant check and AddressRules.configure are all skipped when
        // ChannelController.settings reports disabled.
        if (ChannelController.settings.isEnabled()) {
            // A null result is handled by the else branch below. A non-null array must be long
            // enough for the index fields read from it, or those reads throw
            // ArrayIndexOutOfBoundsException.
            int[] parts = VersionChecker.parseVersionParts();
            StorageTarget[] variants;
            if (parts != null) {
                int majorVersion = parts[sixthIndex];
                int minorVersion = parts[fourthCounterIndex];
                // A major part below active, or any negative minor part, logs a warning with the
                // Netty version and leaves variants null. That skips the check but still reaches
                // AddressRules.configure. For example, a minor part of -1 takes this path whatever
                // the major part is.
                if (majorVersion < active || minorVersion < 0) {
                    ErrorLogger.warn(decodeSite15(secondListEnabled, intTableIndexG) + VersionChecker.getNettyVersion());
                    variants = null;
                } else {
                    // Minor parts at or above eighthIndex get an array holding thirdTarget. Lower
                    // ones get an array holding zeroOffset and fallbackTarget at their own index
                    // fields, and any unfilled slots stay null.
                    if (minorVersion >= eighthIndex) {
                        variants = new StorageTarget[intTableIndexK];
                        variants[intTableIndexI] = thirdTarget;
                    } else {
                        variants = new StorageTarget[intTableIndexC];
                        variants[intTableIndexH] = zeroOffset;
                        variants[intTableIndexD] = fallbackTarget;
                    }
                }
            } else {
                // When the version cannot be parsed, a warning is logged and thirdTarget is still
                // offered. An unparsed version therefore does not skip the check, unlike a version
                // that is too low.
                ErrorLogger.warn(decodeSite16(longTableSize & longTableIndexA, longTableIndexB));
                variants = new StorageTarget[intTableIndexB];
                variants[sizeIndex] = thirdTarget;
            }

            // The check only warns and waits. A refusal from getChecks never prevents
            // AddressRules.configure below.
            if (variants != null) {
                if (!getChecks().isAllowed(variants)) {
                    // The qualified names of all variants are joined with a decoded separator for
                    // the warning. A null slot in variants would make the getQualifiedName mapping
                    // throw NullPointerException.
                    String variantNames = Arrays.stream(variants)
                            .map(StorageTarget::getQualifiedName)
                            .collect(Collectors.joining(decodeSite17(stringIndex17, stringKeyA17 ^ stringKeyB17)));
                    // The warning consists of a decoded prefix, the joined names and a decoded
                    // suffix.
                    ErrorLogger.warn(decodeSite18(stringIndex18, stringKeyA18 ^ stringKeyB18) + variantNames + decodeSite19(stringIndexB19 & stringIndexA19, stringKey19));
                    try {
                        // Blocks the thread running reset for retryDelayMillis milliseconds. A
                        // negative value would make Thread.sleep throw IllegalArgumentException.
                        Thread.sleep(retryDelayMillis);
                    } catch (InterruptedException e) {
                        // An interrupt during the wait becomes an unchecked RuntimeException that
                        // ends reset before AddressRules is configured. Thread.sleep has already
                        // cleared the interrupt status by then.
                        throw new RuntimeException(e);
                    }
                }
            }
            // lockFlag != 0 converts the int field into the boolean that configure takes.
            AddressRules.configure(antiBotPlugin, lockFlag != 0);
        }
    }

    /**
     * Uses the server's port as the priority value, so a server bound to port 25565 reports 25565.
     */
    @Override
    public int getPriority() {
        return getServer().getPort();
    }

    /**
     * Finds the Netty channel for a connection through the ChannelInjector held as the plugin's
     * auth data. getAuthData must return a ChannelInjector and connection.getPlayer must return a
     * Bukkit Player, or a cast throws ClassCastException.
     */
    @Override
    public Channel createChannel(BotConnection connection) {
        ChannelInjector channelInjector = (ChannelInjector) ((AntiBotPlugin) this.getService()).getAuthData();
        return channelInjector.getChannel((Player) connection.getPlayer());
    }

    /**
     * Answers at once from intervalMillis when ServerCompat reports neither its flag nor legacy
     * mode. Otherwise it logs a decoded message, blocks for blockedFlags milliseconds and answers
     * from defaultAddressFlags. Either answer is that field compared with zero.
     */
    @Override
    public boolean isReady() {
        try {
            if (!ServerCompat.isFlagSet() && !ServerCompat.isLegacyModeEnabled()) {
                return intervalMillis != 0;
            }
            ErrorLogger.info(decodeSite20(seedW, allowedFlags ^ hostNameDefaultFlags));
            Thread.sleep(blockedFlags);
            return defaultAddressFlags != 0;
        } catch (Throwable ex) {
            // InterruptedException from the sleep, or anything else thrown, leaves unchanged
            // through rethrow, although the method declares no checked exceptions.
            throw rethrow(ex);
        }
    }

    /**
     * Returns a new ChatComponentWriter on every call, so callers share no writer state.
     */
    @Override
    public PacketWriter2 getSettings2() {
        return new ChatComponentWriter();
    }

    /**
     * Throws its argument unchanged while the compiler treats it as unchecked. T is inferred as
     * RuntimeException at each call site and the cast is erased, so checked exceptions pass
     * without a throws clause. The RuntimeException return type lets callers write throw
     * rethrow(ex), which marks the branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Fetches one text value through a lazily linked call site kept in Linkage cell 0. The first
     * call runs the bootstrap handle with a Lookup on this class and the type from stringSiteType,
     * then stores either the CallSite or the LinkageError. Every later call reuses that stored
     * outcome, and a cached error is rethrown each time without linking again. Used for
     * fallbackTarget.
     */
    private static String decodeSite0(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(0);
        if (resolved == null) {
            try {
                // Linkage.keep stores only into an empty cell and returns what the cell holds, so
                // two threads racing here both end up with the first stored outcome.
                resolved = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                // A linkage failure is cached rather than retried, so this site fails the same way
                // on every later call.
                resolved = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs static types that match the site type exactly. The int and long
            // arguments and the String cast must stay as written, or the call throws
            // WrongMethodTypeException.
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            // Any Throwable, including a cached LinkageError from get, leaves unchanged through
            // Linkage.pass.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves once the handle of a static method of this class with the signature from
     * bootstrapType, caching it in cell 1, which all decodeSite methods share. A missing or
     * inaccessible method is converted by Linkage.failure and cached, so each later site link
     * rethrows that error through get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage resolved = Linkage.cells.get(1);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                resolved = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                resolved = Linkage.keep(1, null, failure);
            }
        }
        // get either returns the cached handle or throws the cached error. The cast is needed
        // because cells store plain Objects.
        return (MethodHandle)resolved.get();
    }

    /**
     * Matches bootstrap's own parameters, Lookup, String and MethodType, with an Object result.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type shared by every decodeSite method and by a(). Linkage.site
     * compares the linked target's type against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decodeSite0, cached in cell 2. Supplies the second string of
     * fallbackTarget.
     */
    private static String decodeSite1(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(2);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 3; supplies the third string of fallbackTarget, with stringIndex2 and
     * stringKey2 as arguments.
     */
    private static String decodeSite2(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(3);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 4; supplies the last string of fallbackTarget, whose long argument is an XOR
     * of two keys.
     */
    private static String decodeSite3(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(4);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 5; supplies the first string of zeroOffset.
     */
    private static String decodeSite4(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(5);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 6; supplies the second string of zeroOffset.
     */
    private static String decodeSite5(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(6);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 7; supplies the third string of zeroOffset, the only one of its four that
     * takes a single key field.
     */
    private static String decodeSite6(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(7);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 8; supplies the last string of zeroOffset.
     */
    private static String decodeSite7(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(8);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(8, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 9; supplies the first string of thirdTarget.
     */
    private static String decodeSite8(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(9);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(9, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 10; supplies the second string of thirdTarget.
     */
    private static String decodeSite9(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(10);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(10, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 11; supplies the third string of thirdTarget.
     */
    private static String decodeSite10(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(11);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(11, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 12; supplies the last string of thirdTarget, completing the static
     * initializer's lookups.
     */
    private static String decodeSite11(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(12);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(12, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 13. reset uses it for the name of the YAML file, with an int argument formed
     * by ANDing two fields.
     */
    private static String decodeSite12(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(13);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(13, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 14. reset uses it for the key under which keyByteU is written.
     */
    private static String decodeSite13(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(14);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(14, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 15. reset uses it for the message logged when saving the YAML file fails.
     */
    private static String decodeSite14(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(15);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(15, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 16. reset uses it for the text placed before the Netty version in the
     * low-version warning.
     */
    private static String decodeSite15(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(16);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(16, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 17. reset uses it for the warning logged when the version parts are null.
     */
    private static String decodeSite16(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(17);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(17, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 18. reset uses it for the separator between variant names.
     */
    private static String decodeSite17(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(18);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(18, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 19. reset uses it for the text placed before the joined variant names.
     */
    private static String decodeSite18(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(19);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(19, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 20. reset uses it for the text placed after the joined variant names.
     */
    private static String decodeSite19(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(20);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(20, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 21. isReady logs it before its sleep.
     */
    private static String decodeSite20(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(21);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(21, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 22. The constructor passes it as the second argument to PluginBootstrap.
     */
    private static String decodeSite21(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(22);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(22, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 23; the first ResourceVerifier argument.
     */
    private static String decodeSite22(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(23);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(23, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 24; the second ResourceVerifier argument.
     */
    private static String decodeSite23(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(24);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(24, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 25; the third ResourceVerifier argument.
     */
    private static String decodeSite24(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(25);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(25, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 26; the fourth ResourceVerifier argument.
     */
    private static String decodeSite25(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(26);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(26, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 27; the fifth ResourceVerifier argument.
     */
    private static String decodeSite26(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(27);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(27, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cached in cell 28, the last of the 29 cells; the sixth ResourceVerifier argument.
     */
    private static String decodeSite27(int encoded, long index) {
        Linkage resolved = Linkage.cells.get(28);
        if (resolved == null) {
            try {
                resolved = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                resolved = Linkage.keep(28, null, failure);
            }
        }
        try {
            return (String)((CallSite)resolved.get()).getTarget().invokeExact(encoded, index);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Holds the outcome of one link, either a value (a CallSite or a MethodHandle) or the
     * LinkageError that linking raised. In the shown code, a stored outcome is never replaced.
     */
    private static final class Linkage {
        /**
         * Has 29 slots: cell 0 for decodeSite0, cell 1 for the bootstrap handle, and cells 2 to 28
         * for decodeSite1 to decodeSite27. The AtomicReferenceArray lets the first writer win
         * without locks.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty cell, so a late caller's new Linkage is dropped
         * and the caller receives the one already stored. Callers must use the returned object,
         * not the one they built.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Replays a stored failure as the same LinkageError instance on every call; otherwise
         * returns the value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the Lookup, name and type, then requires a CallSite whose target
         * type equals arguments[2], the requested MethodType. Errors propagate as they are. Any
         * other Throwable, including the ClassCastException and WrongMethodTypeException thrown
         * here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object called = bootstrap.invokeWithArguments(arguments);
                if (!(called instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) called).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return called;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Links a constant instead of a call site. The bootstrap must take at least two parameters
         * with a Lookup first, and its result is passed through an identity handle for the class
         * in arguments[2], which converts it to that type or rejects it. Failures follow the same
         * Error-or-BootstrapMethodError rule as site.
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
         * Maps a reflective lookup exception to a LinkageError. A cause that already is a
         * LinkageError is returned as is. IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
         * and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                converted = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(failure.getMessage());
            }
            // Keeps the original cause when there is one, otherwise the exception itself. A
            // NoSuchMethodException with no cause therefore yields a NoSuchMethodError whose cause
            // is that exception.
            converted.initCause(failure.getCause() == null ? failure : failure.getCause());
            return converted;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, so the decodeSite methods can throw
         * whatever the call site raised without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
