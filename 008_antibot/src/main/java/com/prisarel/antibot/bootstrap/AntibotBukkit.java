/*
 * Bukkit-side startup for the anti-bot core: it passes the loader and a resolved string to the
 * shared bootstrap, and it supplies the Bukkit pieces the core asks for, such as Netty channels,
 * the server port, a session and a text converter. On close it registers a chat listener, rewrites
 * one value in a YAML file two folders above the data folder, and picks the guard paths to
 * validate from the parsed server version. Each text it uses comes from a per-string helper that
 * links a call site once, keeps it in an atomic cell and invokes its (int, long) to String target.
 * The static initializer must set the numeric fields and run initStrings before the three
 * GuardEntry paths are built, because those are built from helper results in the same block.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.VersionChecker;
import com.prisarel.antibot.TextDecoder;
import com.prisarel.antibot.ConsoleLogger;
import com.prisarel.antibot.LiteralDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.LabelDecoder;
import com.prisarel.antibot.PlayerSender;
import com.prisarel.antibot.ChatFilterListener;
import com.prisarel.antibot.TokenDecoder;
import com.prisarel.antibot.PhraseDecoder;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringPacketFactory;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.PathProvider;
import com.prisarel.antibot.LegacyTextConverter;
import com.prisarel.antibot.CaptionDecoder;
import com.prisarel.antibot.NettyChannelInjector;
import com.prisarel.antibot.ConnectionHandle;
import com.prisarel.antibot.SymbolDecoder;
import com.prisarel.antibot.GuardEntry;
import com.prisarel.antibot.WordDecoder;
import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.NoticeDecoder;
import com.prisarel.antibot.BotPunisher;
import com.prisarel.antibot.NameDecoder;
import com.prisarel.antibot.KeyDecoder;
import com.prisarel.antibot.PromptDecoder;
import com.prisarel.antibot.StringDecryptor;
import com.prisarel.antibot.JoinGuard;
import com.prisarel.antibot.EntryDecoder;
import com.prisarel.antibot.TextDecryptor;
import com.prisarel.antibot.LineDecoder;
import com.prisarel.antibot.ValueDecoder;
import com.prisarel.antibot.FieldDecoder;
import com.prisarel.antibot.ReplacedText;
import com.prisarel.antibot.TitleDecoder;
import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.AsyncSender;
import com.prisarel.antibot.MessageSink;
import com.prisarel.antibot.AntiBotBootstrap;
import com.prisarel.antibot.ChunkDecoder;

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
import java.util.concurrent.atomic.AtomicReferenceArray;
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

public class AntibotBukkit extends AntiBotBootstrap implements NetworkBridge {

    /**
     * All of these numeric fields are assigned once, in the static initializer, except the two
     * initialized at their declarations. As the calls below use them, the int ones act as string
     * indices, array slots, counts or flags, and the long ones act as keys, masks or sleep delays.
     */
    public static long connectNoticeKey;
    public static long legacyThirdKey;
    public static int configPathMask;
    public static int separatorIndex;
    public static long unsupportedVersionMask;
    public static int configPathIndex;
    public static long modernSecondKey;
    public static int modernThirdMask;
    public static int directResult;
    public static int fallbackFirstIndex;
    public static long fallbackThirdKey;
    public static long fallbackFourthKey;
    public static int fallbackThirdMask;
    public static int connectNoticeIndex;
    /**
     * This is the second entry of the two-path set chosen in close when the parsed minor version
     * is below minimumMinor.
     */
    public static final PathProvider legacyFallbackPath;
    public static int modernFirstMask;
    public static long fallbackSecondMask;
    public static int olderSecondSlot;
    public static int minimumMajor;
    public static int missingVersionIndex;
    /**
     * This is the only entry of the one-path set chosen in close when the parsed minor version is
     * at least minimumMinor.
     */
    public static final PathProvider modernPath;
    public static int fallbackSecondIndex;
    public static long separatorKey;
    /**
     * This array holds Base64 text, with one slot per string index. initStrings writes it and a()
     * reads it back.
     */
    public static String[] encodedStrings;
    public static int sinkCount;
    public static int missingPathsSuffixIndex;
    public static int unsupportedVersionIndex;
    public static long modernFirstKey;
    public static int configFileIndex;
    public static int delayedResult;
    public static int minimumMinor;
    public static int fallbackFourthIndex;
    public static int minorSlot;
    public static long missingVersionKey;
    /**
     * This field is initialized at its declaration, which runs before the static block because it
     * comes earlier in the text. Reversing 0 gives 0.
     */
    public static int superArgumentIndex = Integer.reverse(0);
    public static long superArgumentKey;
    /**
     * Integer.reverse(-1) is -1, so ANDing an index with this mask leaves the index unchanged.
     */
    public static int superArgumentMask = Integer.reverse(-1);
    public static int legacyFirstIndex;
    public static long legacyFirstKey;
    public static long legacyThirdMask;
    public static int modernFirstIndex;
    public static long fallbackFourthMask;
    public static long saveErrorKey;
    public static int olderPathCount;
    public static long fallbackSecondKey;
    public static int olderFirstSlot;
    public static long legacySecondKey;
    public static long configFileKey;
    /**
     * This is the first entry of the two-path set chosen in close when the parsed minor version is
     * below minimumMinor.
     */
    public static final PathProvider legacyPath;
    public static int configValue;
    public static int legacyFourthIndex;
    public static long missingPathsPrefixKey;
    public static int fallbackThirdIndex;
    public static int legacySecondMask;
    public static long missingPathsDelay;
    public static long connectDelay;
    public static int modernSecondMask;
    public static int legacyFirstMask;
    public static int newerPathSlot;
    public static long missingPathsSuffixKey;
    public static int shutdownCode;
    public static int modernThirdIndex;
    public static int legacySecondIndex;
    public static long cipherKey;
    public static long unsupportedVersionKey;
    public static int modernReplacementCount;
    public static int decryptedCount;
    public static int legacyThirdIndex;
    public static int joinGuardFlag;
    public static int saveErrorMask;
    /**
     * This is a lazy cache parallel to encodedStrings. A slot stays null until a() first decrypts
     * that index.
     */
    public static String[] decryptedStrings;
    public static int encodedCount;
    public static int fallbackReplacementCount;
    public static long fallbackFirstKey;
    public static long configPathKey;
    public static int majorSlot;
    public static long modernFourthKey;
    public static long modernThirdKey;
    public static int newerPathCount;
    public static int saveErrorIndex;
    public static int missingVersionMask;
    public static int missingPathsPrefixIndex;
    public static long legacyFourthKey;
    public static long modernFourthMask;
    public static int asyncFlag;
    public static int missingPathsSuffixMask;
    public static int modernSecondIndex;
    public static int legacyReplacementCount;
    public static int modernFourthIndex;

    // Numeric constants used as string indices, keys, flags and array sizes
    static {
        // Long.reverse only mirrors the bit order of the constant. The resulting keys mean
        // something only to the target that the helpers invoke.
        superArgumentKey = Long.reverse(4527315853894295098L);
        // The pattern x >>> n | x << ~n + 1 is a right rotation of x by n mod 32, because ~n + 1
        // equals -n and Java masks int shift counts to five bits. Rotating 0 gives 0, so
        // shutdownCode is 0.
        shutdownCode = 0 >>> 130 | 0 << ~130 + 1;
        // Reversing Integer.MIN_VALUE moves the top bit to bit 0, so connectNoticeIndex is 1.
        connectNoticeIndex = Integer.reverse(Integer.MIN_VALUE);
        connectNoticeKey = Long.reverse(4527315853894295098L);
        connectDelay = Long.reverse(1281274093986906112L);
        // delayedResult evaluates to 0 and directResult to 1. As a result, isConnected returns
        // false on the delayed path and true on the direct path.
        delayedResult = 0 >>> 100 | 0 << ~100 + 1;
        directResult = Integer.reverse(Integer.MIN_VALUE);
        // sinkCount is 0, so close registers its listener with an empty MessageSink array.
        sinkCount = 0 >>> 134 | 0 << ~134 + 1;
        configFileIndex = Integer.reverse(1073741824);
        configFileKey = Long.reverse(4527315853894295098L);
        // 32 & 31 is 0, so neither shift moves the value and configPathIndex is 3.
        configPathIndex = 3 >>> 32 | 3 << ~32 + 1;
        configPathMask = Integer.reverse(-1);
        configPathKey = Long.reverse(4527315853894295098L);
        // Rotating -1 (all bits set) by any amount gives -1, and this is the value close writes
        // into the config file.
        configValue = -1 >>> 248 | -1 << -248;
        saveErrorIndex = Integer.reverse(536870912);
        saveErrorMask = Integer.reverse(-1);
        saveErrorKey = Long.reverse(4527315853894295098L);
        // 4 is rotated right by 34 & 31 = 2, which gives 1, so the asyncFlag != 0 test in close is
        // true.
        asyncFlag = 4 >>> 34 | 4 << -34;
        // These two slots pick element 0 (major) and element 1 (minor) from the array returned by
        // VersionChecker.parseVersionNumbers.
        majorSlot = Integer.reverse(0);
        minorSlot = Integer.reverse(Integer.MIN_VALUE);
        minimumMajor = Integer.reverse(536870912);
        unsupportedVersionIndex = Integer.reverse(-1610612736);
        unsupportedVersionKey = Long.reverse(-7146014380250030534L);
        unsupportedVersionMask = Long.reverse(-6773413839565225984L);
        // 2 is rotated right by 129 & 31 = 1, which gives 1. The trailing & ~0 ANDs with all ones
        // and changes nothing.
        minimumMinor = (2 >>> 129 | 2 << ~129 + 1) & ~0;
        // 512 is rotated right by 137 & 31 = 9, which gives 1. With newerPathSlot at 0, the
        // one-path array is filled exactly.
        newerPathCount = 512 >>> 137 | 512 << -137;
        newerPathSlot = Integer.reverse(0);
        // 2^29 is rotated right by 188 & 31 = 28, which gives 2. The two-path array is filled
        // through slots olderFirstSlot (0) and olderSecondSlot (1, the reverse of MIN_VALUE).
        olderPathCount = (536870912 >>> 188 | 536870912 << ~188 + 1) & ~0;
        olderFirstSlot = (0 >>> 16 | 0 << -16) & ~0;
        olderSecondSlot = Integer.reverse(Integer.MIN_VALUE);
        missingVersionIndex = Integer.reverse(1610612736);
        missingVersionMask = Integer.reverse(-1);
        missingVersionKey = Long.reverse(4527315853894295098L);
        separatorIndex = (28 >>> 226 | 28 << ~226 + 1) & ~0;
        separatorKey = Long.reverse(4527315853894295098L);
        missingPathsPrefixIndex = Integer.reverse(268435456);
        missingPathsPrefixKey = Long.reverse(4527315853894295098L);
        missingPathsSuffixIndex = 288 >>> 229 | 288 << ~229 + 1;
        missingPathsSuffixMask = (-1 >>> 84 | -1 << -84) & ~0;
        missingPathsSuffixKey = Long.reverse(4527315853894295098L);
        missingPathsDelay = Long.reverse(640637046993453056L);
        // joinGuardFlag is 0, so close passes false to JoinGuard.refreshState.
        joinGuardFlag = Integer.reverse(0);
        // 0x16000000 rotated right by 24 gives 22, and encodedCount, the reverse of 0x68000000, is
        // also 22. Both tables therefore hold exactly the indices 0 to 21 that initStrings writes.
        decryptedCount = (369098752 >>> 88 | 369098752 << ~88 + 1) & ~0;
        encodedCount = Integer.reverse(1744830464);
        fallbackFirstIndex = 20 >>> 97 | 20 << ~97 + 1;
        fallbackFirstKey = Long.reverse(4527315853894295098L);
        fallbackSecondIndex = (22 >>> 33 | 22 << -33) & ~0;
        fallbackSecondKey = Long.reverse(-7146014380250030534L);
        fallbackSecondMask = Long.reverse(-6773413839565225984L);
        fallbackThirdIndex = Integer.reverse(805306368);
        fallbackThirdMask = -1 >>> 73 | -1 << -73;
        fallbackThirdKey = Long.reverse(4527315853894295098L);
        fallbackFourthIndex = (109051904 >>> 119 | 109051904 << -119) & ~0;
        fallbackFourthKey = Long.reverse(-7146014380250030534L);
        fallbackFourthMask = Long.reverse(-6773413839565225984L);
        // All three replacement counts are 0, so each GuardEntry gets an empty ReplacedText array.
        fallbackReplacementCount = (0 >>> 226 | 0 << ~226 + 1) & ~0;
        legacyFirstIndex = Integer.reverse(1879048192);
        legacyFirstMask = Integer.reverse(-1);
        legacyFirstKey = Long.reverse(4527315853894295098L);
        legacySecondIndex = (240 >>> 4 | 240 << -4) & ~0;
        legacySecondMask = -1 >>> 206 | -1 << -206;
        legacySecondKey = Long.reverse(4527315853894295098L);
        legacyThirdIndex = Integer.reverse(134217728);
        legacyThirdKey = Long.reverse(-7146014380250030534L);
        legacyThirdMask = Long.reverse(-6773413839565225984L);
        legacyFourthIndex = Integer.reverse(-2013265920);
        legacyFourthKey = Long.reverse(4527315853894295098L);
        legacyReplacementCount = Integer.reverse(0);
        modernFirstIndex = Integer.reverse(1207959552);
        modernFirstMask = Integer.reverse(-1);
        modernFirstKey = Long.reverse(4527315853894295098L);
        modernSecondIndex = Integer.reverse(-939524096);
        modernSecondMask = Integer.reverse(-1);
        modernSecondKey = Long.reverse(4527315853894295098L);
        modernThirdIndex = (80 >>> 98 | 80 << -98) & ~0;
        modernThirdMask = Integer.reverse(-1);
        modernThirdKey = Long.reverse(4527315853894295098L);
        modernFourthIndex = Integer.reverse(-1476395008);
        modernFourthKey = Long.reverse(-7146014380250030534L);
        modernFourthMask = Long.reverse(-6773413839565225984L);
        modernReplacementCount = Integer.reverse(0);
        // Both arrays must exist before initStrings writes into encodedStrings and before any
        // string index is resolved.
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        // This call has to come before the GuardEntry constructions below, so the encoded table is
        // filled before any helper resolves a string.
        initStrings();
        // Each GuardEntry argument is a helper call given an index and a key. Some indices are
        // ANDed with an all-ones mask that keeps them as they are, and some keys are XORed with a
        // mask before the call.
        legacyFallbackPath = new GuardEntry(fallbackFirstString(fallbackFirstIndex, fallbackFirstKey),
                fallbackSecondString(fallbackSecondIndex, fallbackSecondKey ^ fallbackSecondMask),
                fallbackThirdString(fallbackThirdIndex & fallbackThirdMask, fallbackThirdKey),
                fallbackFourthString(fallbackFourthIndex, fallbackFourthKey ^ fallbackFourthMask),
                new ReplacedText[fallbackReplacementCount]);
        legacyPath = new GuardEntry(legacyFirstString(legacyFirstIndex & legacyFirstMask, legacyFirstKey),
                legacySecondString(legacySecondIndex & legacySecondMask, legacySecondKey),
                legacyThirdString(legacyThirdIndex, legacyThirdKey ^ legacyThirdMask),
                legacyFourthString(legacyFourthIndex, legacyFourthKey),
                new ReplacedText[legacyReplacementCount]);
        modernPath = new GuardEntry(modernFirstString(modernFirstIndex & modernFirstMask, modernFirstKey),
                modernSecondString(modernSecondIndex & modernSecondMask, modernSecondKey),
                modernThirdString(modernThirdIndex & modernThirdMask, modernThirdKey),
                modernFourthString(modernFourthIndex, modernFourthKey ^ modernFourthMask),
                new ReplacedText[modernReplacementCount]);
    }

    /**
     * This method sets cipherKey, builds a decrypt-mode cipher from a key derived from it, and
     * fills encodedStrings slot by slot with the results of static decoder calls. Any failure is
     * rethrown unchanged.
     */
    public static void initStrings()  {
	try {
	    cipherKey = 6663280785249938233L;
	    // The seed is mixed with the same fixed constant that a() XORs into its per-index key.
	    long l = cipherKey ^ 0x756ce4fb162a31bbL;
	    Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
	    SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
	    byte[] k = new byte[8];
	    // The key bytes are the eight bytes of l in big-endian order. Byte i is taken by shifting
	    // left by 8*i and then right by 56. For example, l = 0x0102030405060708 gives the bytes 01
	    // through 08.
	    k[0] = (byte) (l >>> 56);
	    for (int i = 1; i < 8; i++) {
		k[i] = (byte) (l << 8 * i >>> 56);
	    }
	    // The mode value 2 is Cipher.DECRYPT_MODE. DESKeySpec uses the first eight bytes of k as
	    // the key material.
	    c.init(2, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
	    // Only the first pass runs
	    int rounds = 1;
	    for (int round = 0; round < rounds; round++) {
		switch (round) {
		    case 0:
			// Every slot gets the result of a decoder call with the same empty input, a byte
			// argument and a selector number. The written indices 0 to 21 fit the 22-slot array.
			encodedStrings[0] = StringDecryptor.decodeValue("", (byte) 71,70);
			encodedStrings[1] = TextDecryptor.decodeValue("", (byte) 71,70);
			encodedStrings[2] = StringCipher.decode("", (byte) 71,65);
			encodedStrings[3] = ErrorStrings.decode("", (byte) 71,65);
			encodedStrings[4] = LabelDecoder.decodeConstant("", (byte) 71,68);
			encodedStrings[5] = KeyDecoder.decodeValue("", (byte) 71,70);
			encodedStrings[6] = FieldDecoder.decodeConstant("", (byte) 71,68);
			encodedStrings[7] = FieldDecoder.decodeLiteral("", (byte) 71,67);
			encodedStrings[8] = ErrorMessages.decodeLiteral("", (byte) 71,67);
			encodedStrings[9] = ValueDecoder.decodeLiteral("", (byte) 71,67);
			encodedStrings[10] = CaptionDecoder.decodeValue("", (byte) 71,70);
			encodedStrings[11] = PhraseDecoder.decodeText("", (byte) 71,66);
			encodedStrings[12] = MessageDecoder.decodeValue("", (byte) 71,70);
			encodedStrings[13] = WordDecoder.decodeMessage("", (byte) 71,69);
			encodedStrings[14] = LiteralDecoder.decode("", (byte) 71,65);
			encodedStrings[15] = StringCipher.decodeLiteral("", (byte) 71,67);
			encodedStrings[16] = ValueDecoder.decodeConstant("", (byte) 71,68);
			encodedStrings[17] = FieldDecoder.decodeLiteral("", (byte) 71,67);
			encodedStrings[18] = ValueDecoder.decodeValue("", (byte) 71,70);
			encodedStrings[19] = DescriptorDecoder.decodeMessage("", (byte) 71,69);
			encodedStrings[20] = KeyDecoder.decodeMessage("", (byte) 71,69);
			encodedStrings[21] = PhraseDecoder.decodeMessage("", (byte) 71,69);
			break;
		    // The later cases write other decoder results into the same slots: all 22 for case 1,
		    // and only slot 0 for cases 2 and 4.
		    case 1:
			encodedStrings[0] = ChunkDecoder.decodeMessage("", (byte) 71,69);
			encodedStrings[1] = LineDecoder.decodeLiteral("", (byte) 71,67);
			encodedStrings[2] = DescriptorDecoder.decodeLiteral("", (byte) 71,67);
			encodedStrings[3] = LabelDecoder.decodeConstant("", (byte) 71,68);
			encodedStrings[4] = ErrorMessages.decodeLiteral("", (byte) 71,67);
			encodedStrings[5] = ChunkDecoder.decodeLiteral("", (byte) 71,67);
			encodedStrings[6] = ErrorMessages.decodeConstant("", (byte) 71,68);
			encodedStrings[7] = CaptionDecoder.decode("", (byte) 71,65);
			encodedStrings[8] = SymbolDecoder.decode("", (byte) 71,65);
			encodedStrings[9] = TokenDecoder.decodeLiteral("", (byte) 71,67);
			encodedStrings[10] = ChunkDecoder.decodeValue("", (byte) 71,70);
			encodedStrings[11] = ValueDecoder.decodeValue("", (byte) 71,70);
			encodedStrings[12] = NameDecoder.decodeConstant("", (byte) 71,68);
			encodedStrings[13] = MessageDecoder.decodeConstant("", (byte) 71,68);
			encodedStrings[14] = PromptDecoder.decodeLiteral("", (byte) 71,67);
			encodedStrings[15] = DescriptorDecoder.decode("", (byte) 71,65);
			encodedStrings[16] = ErrorMessages.decodeText("", (byte) 71,66);
			encodedStrings[17] = TitleDecoder.decodeValue("", (byte) 71,70);
			encodedStrings[18] = FieldDecoder.decodeConstant("", (byte) 71,68);
			encodedStrings[19] = MessageDecoder.decodeMessage("", (byte) 71,69);
			encodedStrings[20] = TextDecoder.decodeMessage("", (byte) 71,69);
			encodedStrings[21] = CaptionDecoder.decodeText("", (byte) 71,66);
			break;
		    case 2:
			encodedStrings[0] = EntryDecoder.decodeText("", (byte) 71,66);
			break;
		    case 4:
			encodedStrings[0] = NoticeDecoder.decodeMessage("", (byte) 71,69);
			break;
		    default:
			break;
		}
	    }
	} catch (Throwable x) {
	    // Errors and checked exceptions both leave the method unchanged. When this runs from the
	    // static initializer, the failure stops class initialization.
	    throw sneakyThrow(x);
	}
    }

    // Looked up by name from the call site bootstrap
    private static String a(int va, long id) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
	// The decryption key depends on the id passed in, so two different ids give two different keys
	// for the same mixing constants.
	long l = id ^ 0x45L ^ 0x756ce4fb162a31bbL;
	// Only the first request for an index builds a cipher and decrypts. Every later request
	// returns the cached string without touching encodedStrings again.
	if (decryptedStrings[va] == null) {
	    Cipher c;
	    SecretKeyFactory f;
	    try {
		c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
		f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
	    } catch (Exception e) {
		// A failed cipher or factory lookup becomes a RuntimeException with a decoded message, and
		// the original exception is not attached.
		throw new RuntimeException(ErrorTextDecoder.decodeConstant("", (byte) 107,68));
	    }
	    byte[] k = new byte[8];
	    // The key bytes are built the same big-endian way as in initStrings, but from the per-call
	    // value l.
	    k[0] = (byte) (l >>> 56);
	    for (int i = 1; i < 8; i++) {
		k[i] = (byte) (l << 8 * i >>> 56);
	    }
	    c.init(2, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
	    // The stored text is Base64-decoded, deciphered and read as UTF-8. A wrong key or bad
	    // padding surfaces as one of the checked exceptions this method declares.
	    decryptedStrings[va] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[va])), StandardCharsets.UTF_8);
	}
	return decryptedStrings[va];
    }

    public AntibotBukkit(BukkitLoader loader) {
        // The static initializer has already run when this executes, so the helper can resolve the
        // superclass argument here. The core is set only after the superclass constructor returns.
        super(loader, superArgumentString(superArgumentIndex & superArgumentMask, superArgumentKey));
        setCore(new AntiBotPlugin(this));
    }

    @Override
    protected void onStart() {
	// When AsyncSender reports running or stopped, shutdown(shutdownCode) is requested with code
	// 0, and this method then still goes on to super.onStart().
	if (AsyncSender.isRunning() || AsyncSender.isStopped()) {
	    shutdown(shutdownCode);
	}
	super.onStart();
    }

    @Override
    public StringPacketFactory getConnectionHandler() {
        // Each call returns a fresh converter, so nothing is shared between callers.
        return new LegacyTextConverter();
    }

    @Override
    public Channel openChannel(PlayerSender proxiedPlayer) {
        // This relies on the plugin being an AntiBotPlugin, its session being a
        // NettyChannelInjector and the player handle being a Bukkit Player. Otherwise a
        // ClassCastException is thrown.
        AntiBotPlugin core = (AntiBotPlugin) getPlugin();
        return ((NettyChannelInjector) core.getSession()).getPlayerChannel((Player) proxiedPlayer.getHandle());
    }

    @Override
    public void close() {
        AntiBotPlugin plugin = (AntiBotPlugin) getPlugin();
        // The listener is registered with an empty sink array of length sinkCount (0).
        registerListener(new ChatFilterListener(plugin, this), new MessageSink[sinkCount]);
        // The file is resolved two levels above this plugin's data folder, with its name resolved
        // through a helper.
        File file = new File(getDataFolder().getParentFile().getParentFile(), configFileString(configFileIndex, configFileKey));
        // When the file is absent, nothing is created and the YAML step is skipped.
        if (file.exists()) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            // Only the one resolved path is overwritten, with configValue (-1). Other keys are
            // kept as loaded.
            cfg.set(configPathString(configPathIndex & configPathMask, configPathKey), configValue);
            try {
                cfg.save(file);
            } catch (IOException e) {
                // A save failure is only logged, and close carries on with the refresh and version
                // checks.
                ConsoleLogger.error(saveErrorString(saveErrorIndex & saveErrorMask, saveErrorKey), e);
            }
        }

        // asyncFlag is 1, so true is passed to execute. The lambda captures the same plugin
        // instance cast above.
        getDataAccessImpl().execute(asyncFlag != 0, () -> refreshListener(plugin));

        // The version check, path validation and JoinGuard refresh all run only while BotPunisher
        // is enabled.
        if (BotPunisher.INSTANCE.isEnabled()) {
            // A null result means no version could be parsed. That case logs the missing-version
            // warning and validates nothing.
            int[] dataVersion = VersionChecker.parseVersionNumbers();
            PathProvider[] protectorPaths;
            if (dataVersion != null) {
                int majorVersion = dataVersion[majorSlot];
                int minorVersion = dataVersion[minorSlot];
                // Suppose the version is {M, m} with M at least minimumMajor. Then m = 0 takes the
                // two-path branch, because minimumMinor is 1, and m = 2 takes the one-path branch.
                // A negative m, or an M below minimumMajor, logs the unsupported warning with the
                // version text appended.
                if (majorVersion >= minimumMajor && minorVersion >= 0) {
                    PathProvider[] selectedPaths;
                    if (minorVersion >= minimumMinor) {
                        selectedPaths = new PathProvider[newerPathCount];
                        selectedPaths[newerPathSlot] = modernPath;
                    } else {
                        selectedPaths = new PathProvider[olderPathCount];
                        selectedPaths[olderFirstSlot] = legacyPath;
                        selectedPaths[olderSecondSlot] = legacyFallbackPath;
                    }
                    protectorPaths = selectedPaths;
                } else {
                    ConsoleLogger.warn(unsupportedVersionString(unsupportedVersionIndex, unsupportedVersionKey ^ unsupportedVersionMask) + VersionChecker.getVersion());
                    protectorPaths = null;
                }
            } else {
                ConsoleLogger.warn(missingVersionString(missingVersionIndex & missingVersionMask, missingVersionKey));
                protectorPaths = null;
            }
            // When protectorPaths is null, validation is skipped. Only an invalid set triggers the
            // warning and the pause.
            if (protectorPaths != null && !getValidator().isValid(protectorPaths)) {
                // The full path of each PathProvider is joined with the resolved separator to list
                // them in the warning.
                String filesStr = Arrays.stream(protectorPaths).map(PathProvider::getFullPath).collect(Collectors.joining(separatorString(separatorIndex, separatorKey)));
                ConsoleLogger.warn(missingPathsPrefixString(missingPathsPrefixIndex, missingPathsPrefixKey) + filesStr + missingPathsSuffixString(missingPathsSuffixIndex & missingPathsSuffixMask, missingPathsSuffixKey));
                try {
                    // This blocks the calling thread for missingPathsDelay milliseconds. An
                    // interrupt becomes a RuntimeException, which ends close before
                    // JoinGuard.refreshState runs.
                    Thread.sleep(missingPathsDelay);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // joinGuardFlag is 0, so the refresh is always requested with false.
            JoinGuard.refreshState(plugin, joinGuardFlag != 0);
        }
    }

    @Nullable
    @Override
    public ConnectionHandle getSession() {
        // A new injector is built on every call, wrapping the current plugin.
        return new NettyChannelInjector((AntiBotPlugin) getPlugin());
    }

    public static void refreshListener(AntiBotPlugin plugin) {
        // This method is static and public, so the async task in close can call it with only the
        // captured plugin.
        plugin.getListener().refresh();
    }

    @Override
    public int getServerPort() {
        return getServer().getPort();
    }

    @Override
    public boolean isConnected() {
	try {
	    // This is the same AsyncSender test as in onStart. On that path a notice is logged, the
	    // thread sleeps connectDelay milliseconds, and the method returns false; otherwise it
	    // returns true at once.
	    if (AsyncSender.isRunning() || AsyncSender.isStopped()) {
		ConsoleLogger.info(connectNoticeString(connectNoticeIndex, connectNoticeKey));
		Thread.sleep(connectDelay);
		return delayedResult != 0;
	    }
	    return directResult != 0;
	} catch (Throwable x) {
	    // InterruptedException from the sleep leaves the method unwrapped, even though the method
	    // declares no checked exceptions.
	    throw sneakyThrow(x);
	}
    }

    /**
     * This call-site bootstrap finds a static method of this class by name and a decoded
     * descriptor, adapts it to the requested type with asType, and wraps it in a MutableCallSite.
     * A failure becomes a RuntimeException whose message includes the requested name and type,
     * with the cause kept.
     */
    public static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
	try {
	    return new MutableCallSite(lookup.findStatic(AntibotBukkit.class, new String(new byte[]{97}, StandardCharsets.UTF_8), 
		    MethodType.fromMethodDescriptorString(KeyDecoder.decodeConstant("", (byte) 46,68), AntibotBukkit.class.getClassLoader()))
		    .asType(type));
	} catch (Exception e) {
	    throw new RuntimeException(PromptDecoder.decode("", (byte) 46,65) + name + TextDecoder.decodeMessage("", (byte) 46,69) + type.toString(), e);
	}
    }

    /**
     * T is inferred as RuntimeException at each call site, so any Throwable can be thrown without
     * a declaration. Callers write throw sneakyThrow(x) so the compiler treats the path as ending,
     * although the method itself never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable x) throws T {
	throw (T) x;
    }

    // Each helper links its own call site once and returns the resolved string
    private static String fallbackFirstString(int index, long key) {
       // The helper uses cell 0 and supplies the first field of legacyFallbackPath.
       CallSiteLink linked = CallSiteLink.cells.get(0);
       if (linked == null) {
          try {
             // bind receives the shared bootstrap handle and, as call arguments, a lookup, a name
             // and the expected (int, long) to String type, which it checks against the call
             // site's target.
             linked = CallSiteLink.keep(0, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             // A linkage failure is stored in the cell, so every later call rethrows the same
             // error instead of linking again.
             linked = CallSiteLink.keep(0, null, error);
          }
       }
       try {
          // invokeExact needs the exact (int, long) to String shape, which bind enforced when the
          // site was linked.
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          // Exceptions thrown by the target propagate unchanged rather than being wrapped.
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The bootstrap handle is cached in cell 1 and shared by every string helper, so the lookup
     * happens at most once.
     */
    private static MethodHandle bootstrapHandle() {
       CallSiteLink linked = CallSiteLink.cells.get(1);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", bootstrapType()), null);
          } catch (ReflectiveOperationException error) {
             // A reflective lookup failure is turned into the matching LinkageError and cached
             // like any other linkage error.
             linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(1, null, error);
          }
       }
       // If cell 1 holds an error, get throws it here, so every helper fails the same way.
       return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
       // This is the (Lookup, String, MethodType) to Object shape of the bootstrap method above.
       Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
       return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringCallType() {
       // Every string helper's call site must have exactly this target type.
       Class<?>[] parameters = new Class<?>[]{int.class, long.class};
       return MethodType.methodType(String.class, parameters);
    }

    /**
     * The helper uses cell 2 and supplies the second field of legacyFallbackPath, with a key XORed
     * with fallbackSecondMask.
     */
    private static String fallbackSecondString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(2);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(2, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(2, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 3 and supplies the third field of legacyFallbackPath.
     */
    private static String fallbackThirdString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(3);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(3, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(3, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 4 and supplies the fourth field of legacyFallbackPath.
     */
    private static String fallbackFourthString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(4);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(4, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(4, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 5 and supplies the first field of legacyPath.
     */
    private static String legacyFirstString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(5);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(5, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(5, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 6 and supplies the second field of legacyPath.
     */
    private static String legacySecondString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(6);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(6, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(6, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 7 and supplies the third field of legacyPath.
     */
    private static String legacyThirdString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(7);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(7, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(7, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 8 and supplies the fourth field of legacyPath.
     */
    private static String legacyFourthString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(8);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(8, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(8, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 9 and supplies the first field of modernPath.
     */
    private static String modernFirstString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(9);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(9, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(9, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 10 and supplies the second field of modernPath.
     */
    private static String modernSecondString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(10);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(10, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(10, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 11 and supplies the third field of modernPath.
     */
    private static String modernThirdString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(11);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(11, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(11, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 12 and supplies the fourth field of modernPath.
     */
    private static String modernFourthString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(12);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(12, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(12, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 13 and supplies the name of the YAML file that close edits.
     */
    private static String configFileString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(13);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(13, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(13, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 14 and supplies the key that close sets to configValue.
     */
    private static String configPathString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(14);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(14, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(14, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 15 and supplies the message logged when the YAML save fails.
     */
    private static String saveErrorString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(15);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(15, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(15, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 16 and supplies the prefix of the unsupported-version warning.
     */
    private static String unsupportedVersionString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(16);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(16, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(16, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 17 and supplies the warning logged when no version could be parsed.
     */
    private static String missingVersionString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(17);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(17, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(17, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 18 and supplies the separator placed between path names in the warning.
     */
    private static String separatorString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(18);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(18, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(18, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 19 and supplies the text placed before the joined path list.
     */
    private static String missingPathsPrefixString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(19);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(19, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(19, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 20 and supplies the text placed after the joined path list.
     */
    private static String missingPathsSuffixString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(20);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(20, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(20, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 21 and supplies the string passed to the superclass constructor.
     */
    private static String superArgumentString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(21);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(21, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(21, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    /**
     * The helper uses cell 22 and supplies the notice logged before isConnected sleeps.
     */
    private static String connectNoticeString(int index, long key) {
       CallSiteLink linked = CallSiteLink.cells.get(22);
       if (linked == null) {
          try {
             linked = CallSiteLink.keep(22, CallSiteLink.bind(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
          } catch (LinkageError error) {
             linked = CallSiteLink.keep(22, null, error);
          }
       }
       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
       } catch (Throwable throwable) {
          throw CallSiteLink.rethrow(throwable);
       }
    }

    private static final class CallSiteLink {
       /**
        * There are 23 cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 22 hold one
        * call site per string helper, so each index is used by exactly one method.
        */
       static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(23);
       final Object value;
       final LinkageError error;

       /**
        * A link stores either a value with a null error or a null value with an error.
        */
       CallSiteLink(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
       }

       static CallSiteLink keep(int cell, Object value, LinkageError error) {
          // compareAndSet lets only the first link stored in a cell win. A thread that loses the
          // race gets the winner's link back, so all callers share one call site or one error.
          cells.compareAndSet(cell, null, new CallSiteLink(value, error));
          return cells.get(cell);
       }

       Object get() {
          // A stored failure is rethrown on every access, not only the first.
          if (this.error != null) {
             throw this.error;
          }
          return this.value;
       }

       /**
        * The arguments are the lookup, the name and the expected MethodType, in that order, so
        * arguments[2] is the type the call site's target must match.
        */
       static Object bind(MethodHandle bootstrap, Object... arguments) {
          try {
             Object made = bootstrap.invokeWithArguments(arguments);
             if (!(made instanceof CallSite)) {
                throw new ClassCastException();
             }
             // The target type must equal the requested type exactly, because the helpers call it
             // with invokeExact.
             if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
        * This variant first requires a bootstrap with at least two parameters whose first is a
        * Lookup. It then passes the bootstrap's result through an identity handle for the class in
        * arguments[2], which casts the result to that class.
        */
       static Object bindConstant(MethodHandle bootstrap, Object... arguments) {
          try {
             if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
             }
             return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error error) {
             throw error;
          } catch (Throwable throwable) {
             throw new BootstrapMethodError(throwable);
          }
       }

       /**
        * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
        * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
        * anything else maps to IncompatibleClassChangeError.
        */
       static LinkageError failure(ReflectiveOperationException error) {
          if (error.getCause() instanceof LinkageError) {
             return (LinkageError)error.getCause();
          }
          LinkageError out = new IncompatibleClassChangeError(error.getMessage());
          if (error instanceof IllegalAccessException) {
             out = new IllegalAccessError(error.getMessage());
          }
          if (error instanceof NoSuchMethodException) {
             out = new NoSuchMethodError(error.getMessage());
          }
          if (error instanceof NoSuchFieldException) {
             out = new NoSuchFieldError(error.getMessage());
          }
          // The new error's cause is set to the original cause when one exists, and otherwise to
          // the reflective exception itself.
          out.initCause(error.getCause() == null ? error : error.getCause());
          return out;
       }

       /**
        * This uses the same unchecked-rethrow trick as sneakyThrow, so exceptions from a call-site
        * target leave a helper without being wrapped.
        */
       static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
          throw (T) throwable;
       }
    }
}
