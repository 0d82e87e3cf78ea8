/*
 * Wires a set of Netty handlers into one connection's pipeline, and takes every handler name and
 * log text from an encrypted string table. addHandlers is the entry point. It checks the pipeline,
 * picks a guard handler by attack mode and has addPipelineHandlers insert and replace handlers
 * around named existing ones; in attack mode it then rebuilds the HAProxy decoder at the head of
 * the pipeline. Each name comes from one of linkedString0 to linkedString20. On first use, each
 * links through the bootstrap c to the lazy decryptor a and caches that link in a CallSiteCache
 * cell. The static block has to finish first, because it sizes both tables, fills the encrypted
 * one and then decrypts the three public prefixes.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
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

/**
 * Each instance only holds the five collaborators it places into pipelines. All table, key and
 * link state is static and shared by every instance.
 */
public class ProxyGuard {

    /**
     * Decrypted at the end of the static block from table entry 20. ERROR_PREFIX comes from entry
     * 19 and DEBUG_PREFIX from entry 18.
     */
    public static final String LOG_PREFIX;
    public static final String ERROR_PREFIX;
    public static final String DEBUG_PREFIX;

    /**
     * The same antiBotHandler instance goes into every pipeline this guard sets up, and Netty
     * accepts that only for a handler marked sharable. The other four fields are handed to the
     * decoders built fresh for each channel.
     */
    private final PacketByteCounterHandler antiBotHandler;
    private final ConnectionGuard guard;
    private final ConnectionStats proxyConfig;
    private final ChannelFilterHolder channelFilter;
    private final CompoundTag pipelineHook;

    /**
     * command and handlerKey are the index and key for the reference-handler check in addHandlers.
     * Integer.reverse(0) is 0, so that check asks for table entry 0.
     */
    private static int command = Integer.reverse(0);
    private static long handlerKey = Long.reverse(3616501447869418283L);
    /**
     * Every static field from here down is assigned once, during class initialization, and then
     * only read. Each is used as a table index, a lookup key, an array size, an array slot or a
     * flag.
     */
    private static int cipherSeed;
    private static int firstFontNameKey;
    /**
     * Set to 1 by the static block, so the HAProxy handler array in addHandlers holds exactly one
     * handler.
     */
    private static int HANDLER_ARRAY_SIZE;
    /**
     * Set to 0 by the static block: the slot of the single decoder in that one-element array.
     */
    private static int firstFontSize;
    private static int commandMapKey;
    private static long commandMapKeyLow;
    private static long inputOffset;
    private static int pipelineIndex;
    private static int encryptedTableSize2;
    private static long aliasSeparatorIndex;
    private static long aliasSeparatorKeyA;
    private static int aliasSeparatorKeyB;
    private static int aliasPrefixIndex;
    private static int aliasPrefixKeyA;
    private static long aliasPrefixKeyB;
    private static int codeSeedBits;
    private static int loopStart;
    private static int asyncFlag;
    private static long ctorParamCount;
    private static int commandNameIndex;
    private static int imageWidth;
    private static long ctorArgCount;
    private static int imageType;
    private static long clearX;
    private static long clearY;
    private static int clearWidth;
    private static long clearHeight;
    private static int drawX;
    private static long drawY;
    private static long readyWhenPending;
    private static int encryptedTableSize;
    private static int wrapIndex;
    private static long resetIndex;
    private static int codeBaseA;
    private static long codeBaseB;
    private static long codeExpOffsetA;
    private static int codeBaseC;
    private static long codeExpOffsetB;
    private static long runnableLoopStart;
    private static int imageKeyA;
    private static long imageKeyB;
    private static long bufferSizeA;
    private static int bufferSizeB2;
    private static long sumSeedA;
    private static long sumSeedB;
    private static int sumSeedC;
    private static int bufferLoopStart;
    private static long messageKeyA;
    private static long keyMixA;
    private static int messageMaskA;
    private static long messageKeyC;
    private static int messageMaskB;
    private static int messageKeyB;
    private static long keyMixB;
    private static int messageOffsetA;
    private static long messageKeyF;
    private static long messageKeyG;
    private static int messageOffsetB;
    private static int messageKeyH;
    private static int messageOffsetC;
    private static int messageKeyI;
    private static long readyFlagValue;
    private static int encryptedCount;
    private static long encryptedStringCount;
    private static long errorPrefixKeyMask;
    private static int logPrefixIndex;
    private static long logPrefixKey;
    private static long logPrefixKeyMask;
    private static long allOnesMask;
    /**
     * Lazily filled cache of plain strings, 21 slots long. A null slot means that entry has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text for each entry, 21 slots, written by initStringTable before any lookup can run.
     */
    private static String[] encryptedStrings;

    /**
     * Returns false when the reference handler named by entry 0 is absent, because cipherSeed is
     * 0. Returns true when ChannelUtils says to skip the channel, because firstFontNameKey is 1.
     * Otherwise it returns true, even when the setup below throws, because codeSeedBits is 1.
     */
    public boolean addHandlers(Channel channel, SocketAddress socketAddress) {
        ChannelPipeline pipeline = channel.pipeline();

        // Every later insertion is placed relative to named handlers, so a pipeline without this
        // one is left exactly as it was.
        if (pipeline.get(linkedString3(command, handlerKey)) == null) {
            return cipherSeed != 0;
        }

        if (ChannelUtils.shouldSkip(channel)) {
            return firstFontNameKey != 0;
        }

        try {
            // Attack mode is read once, so the choice of guard handler and the HAProxy step below
            // always agree, even if the mode changes in between.
            boolean attackMode = AntiBotFilter.isAttackMode();
            if (attackMode) {
                // ChannelAddressHandler is passed where a ConnectionGuardHandler is expected, so
                // it is that type or a subtype. It gets the same placement as the normal guard.
                addPipelineHandlers(pipeline, new ChannelAddressHandler(channel));
            } else {
                addPipelineHandlers(pipeline, new ConnectionGuardHandler(channel));
            }

            if (attackMode) {
                // Remove any existing HAProxy decoder
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    // remove(Class) takes out only the first handler of that type. A fresh decoder
                    // is added back below, but only under the listed conditions.
                    pipeline.remove(HAProxyMessageDecoder.class);
                }

                boolean log = AntiBotFilter.isVerboseLogging();
                // A new decoder goes in when verbose logging is on, when the remote address is not
                // an InetSocketAddress (so no IP can be checked), or when the IP passes
                // isAllowedAddress. The cast runs only after the instanceof test succeeds. In
                // every other attack-mode case the channel ends up with no HAProxy decoder.
                if (log || !(socketAddress instanceof InetSocketAddress) || AntiBotFilter.isAllowedAddress(((InetSocketAddress) socketAddress).getAddress())) {
                    // HANDLER_ARRAY_SIZE is 32 rotated right by 229, which is 229 mod 32 = 5,
                    // giving 1. firstFontSize is 0, so this is a one-element array. addFirst with
                    // an array lets Netty generate the handler's name.
                    ChannelHandler[] handlers = new ChannelHandler[ProxyGuard.HANDLER_ARRAY_SIZE];
                    handlers[firstFontSize] = new HAProxyMessageDecoder();
                    pipeline.addFirst(handlers);
                }
            }
        } catch (Throwable e) {
            // Any failure in the setup lands here, including Netty rejecting an absent reference
            // name or a duplicate name. The handlers already inserted stay in place, the pipeline
            // is dumped to the log, and the method still returns true.
            StringBuilder pipelineDebug = new StringBuilder();
            // Entry 1 (commandMapKey is 2^28 rotated right by 28, giving 1) is a format pattern
            // that takes a single argument.
            String debugPattern = linkedString4(commandMapKey, commandMapKeyLow ^ inputOffset);
            // pipelineIndex is 0, so handlers are numbered from 0 in the order toMap yields them.
            int i = ProxyGuard.pipelineIndex;
            for (String handler : pipeline.toMap().keySet()) {
                // Entry 2 goes before each handler. formatArgs has aliasSeparatorKeyB = 1 slot,
                // and aliasPrefixIndex = 0 fills it. With three handlers the text runs: separator,
                // pattern formatted with 0, name; then the same with 1 and with 2.
                pipelineDebug.append(linkedString5(encryptedTableSize2, aliasSeparatorIndex ^ aliasSeparatorKeyA));
                Object[] formatArgs = new Object[aliasSeparatorKeyB];
                formatArgs[aliasPrefixIndex] = i++;
                pipelineDebug.append(String.format(debugPattern, formatArgs)).append(handler);
            }
            // Entry 3 (aliasPrefixKeyA, the reverse of 0xC0000000, is 3) heads the dump, and the
            // caught throwable goes to Logger3.error with it.
            Logger3.error(linkedString6(aliasPrefixKeyA, aliasPrefixKeyB) + pipelineDebug, e);
        }

        // codeSeedBits is 32 rotated right by 69, which is 5 places, giving 1, so a completed
        // setup reports true.
        return codeSeedBits != 0;
    }

    /**
     * Uses table entries 4 to 17 as handler names. In Netty, addBefore, addAfter and replace throw
     * when their reference name is absent or the new name is already taken. A throw here stops the
     * remaining steps, and addHandlers catches it.
     */
    private void addPipelineHandlers(ChannelPipeline pipeline, ConnectionGuardHandler proxyHandler) {
        // Each addBefore puts its handler directly in front of its reference, so handlers added
        // before one reference keep call order, with the last one nearest to it. The reference and
        // name pairs are entries 4/5, 6/7 and 8/9. For example, loopStart & asyncFlag is 4 & -1 =
        // 4.
        pipeline.addBefore(linkedString11(loopStart & asyncFlag, ctorParamCount), linkedString12(commandNameIndex & imageWidth, ctorArgCount), antiBotHandler)
                .addBefore(linkedString9(imageType, clearX ^ clearY), linkedString10(clearWidth, clearHeight), proxyHandler)
                .addBefore(linkedString7(drawX, drawY ^ readyWhenPending), linkedString8(encryptedTableSize & wrapIndex, resetIndex), EncryptedStringHandler.instance);

        // The reference is entry 11 when a handler named by entry 10 exists, otherwise entry 12.
        // The decoder is named by entry 13. Its flag sumSeedC != 0 is false, since sumSeedC
        // rotates from 0.
        pipeline.addBefore(pipeline.get(linkedString13(codeBaseA, codeBaseB ^ codeExpOffsetA)) != null ? linkedString14(codeBaseC, codeExpOffsetB ^ runnableLoopStart) : linkedString15(imageKeyA, imageKeyB ^ bufferSizeA), linkedString16(bufferSizeB2, sumSeedA ^ sumSeedB),
                new PacketFilterDecoder(proxyHandler, channelFilter, sumSeedC != 0, null));

        // replace puts a new FrameDecoder2 at the position of the handler named by entry 14, under
        // the name from entry 15. The old handler leaves the pipeline.
        pipeline.replace(linkedString17(bufferLoopStart, messageKeyA ^ keyMixA), linkedString18(messageMaskA, messageKeyC), new FrameDecoder2(proxyHandler, guard, proxyConfig));

        // ProtocolHandler goes directly after entry 16 (messageMaskB & messageKeyB is 16 & -1),
        // under entry 17. Its last argument is false because messageOffsetB is 0. All handlers
        // built in this method share the one proxyHandler made for this channel.
        pipeline.addAfter(linkedString19(messageMaskB & messageKeyB, keyMixB), linkedString20(messageOffsetA, messageKeyF ^ messageKeyG),
                new ProtocolHandler(proxyHandler, guard, proxyConfig, channelFilter, pipelineHook, messageOffsetB != 0));
    }

    // Bit-rotated and bit-reversed constants that feed the string lookups
    static {
    	// 0, which makes addHandlers return false when its reference handler is absent.
    	cipherSeed = Integer.reverse(0);
    	// In x >>> n | x << -n the shift counts are taken mod 32, which makes it a rotate right by
    	// n; ~n+1 equals -n, and & ~0 changes nothing. Here 147 mod 32 is 19, 524288 is 2^19, and
    	// the right shift gives 1 while the left shift by 13 overflows to 0, so the value is 1.
    	firstFontNameKey = (524288 >>>  147 | 524288  << -147) & ~ 0;
    	HANDLER_ARRAY_SIZE = 32 >>>  229 | 32  << ~229+1;
    	firstFontSize = Integer.reverse(0);
    	commandMapKey = (268435456 >>>  28 | 268435456  << -28) & ~ 0;
    	commandMapKeyLow = Long.reverse(4192962200172841771L);
    	inputOffset = Long.reverse(576460752303423488L);
    	pipelineIndex = 0 >>>  111 | 0  << ~111+1;
    	// Reversing 2^30 moves its bit to position 1, giving 2, the index of the separator entry.
    	encryptedTableSize2 = Integer.reverse(1073741824);
    	aliasSeparatorIndex = Long.reverse(4192962200172841771L);
    	aliasSeparatorKeyA = Long.reverse(576460752303423488L);
    	aliasSeparatorKeyB = 16384 >>>  110 | 16384  << ~110+1;
    	aliasPrefixIndex = (0 >>>  49 | 0  << -49) & ~ 0;
    	aliasPrefixKeyA = Integer.reverse(-1073741824);
    	aliasPrefixKeyB = Long.reverse(3616501447869418283L);
    	codeSeedBits = 32 >>>  69 | 32  << ~69+1;
    	// Reversing 2^29 gives 4. asyncFlag stays -1 under any rotation, so ANDing with it keeps
    	// 4.
    	loopStart = Integer.reverse(536870912);
    	asyncFlag = -1 >>>  101 | -1  << -101;
    	ctorParamCount = Long.reverse(3616501447869418283L);
    	// 0x80000002 rotated right by 31 is rotated left by 1, giving 5, and ANDing with
    	// imageWidth (-1) keeps it.
    	commandNameIndex = -2147483646 >>>  31 | -2147483646  << ~31+1;
    	imageWidth = -1 >>>  151 | -1  << -151;
    	ctorArgCount = Long.reverse(3616501447869418283L);
    	// Reversing 0x60000000 gives 6. clearWidth below is 224 rotated right by 5, giving 7, and
    	// drawX is 8.
    	imageType = Integer.reverse(1610612736);
    	clearX = Long.reverse(4192962200172841771L);
    	clearY = Long.reverse(576460752303423488L);
    	clearWidth = 224 >>>  5 | 224  << -5;
    	clearHeight = Long.reverse(3616501447869418283L);
    	drawX = Integer.reverse(268435456);
    	drawY = Long.reverse(4192962200172841771L);
    	readyWhenPending = Long.reverse(576460752303423488L);
    	// 36 rotated right by 194 mod 32 = 2 gives 9, and wrapIndex is -1, so the AND keeps 9.
    	encryptedTableSize = (36 >>>  194 | 36  << ~194+1) & ~ 0;
    	wrapIndex = (-1 >>>  63 | -1  << -63) & ~ 0;
    	resetIndex = Long.reverse(3616501447869418283L);
    	// The reverses here give 10, then 11 for codeBaseC, 12 for imageKeyA, 13 for bufferSizeB2
    	// and 14 for bufferLoopStart.
    	codeBaseA = Integer.reverse(1342177280);
    	codeBaseB = Long.reverse(4192962200172841771L);
    	codeExpOffsetA = Long.reverse(576460752303423488L);
    	codeBaseC = Integer.reverse(-805306368);
    	codeExpOffsetB = Long.reverse(4192962200172841771L);
    	runnableLoopStart = Long.reverse(576460752303423488L);
    	imageKeyA = Integer.reverse(805306368);
    	imageKeyB = Long.reverse(4192962200172841771L);
    	bufferSizeA = Long.reverse(576460752303423488L);
    	bufferSizeB2 = Integer.reverse(-1342177280);
    	sumSeedA = Long.reverse(4192962200172841771L);
    	sumSeedB = Long.reverse(576460752303423488L);
    	sumSeedC = 0 >>>  231 | 0  << ~231+1;
    	bufferLoopStart = Integer.reverse(1879048192);
    	messageKeyA = Long.reverse(4192962200172841771L);
    	keyMixA = Long.reverse(576460752303423488L);
    	// 30720 is 15 * 2^11, and 235 mod 32 is 11, so this gives 15. messageMaskB gives 16 and
    	// messageOffsetA (544 rotated right by 5) gives 17.
    	messageMaskA = (30720 >>>  235 | 30720  << -235) & ~ 0;
    	messageKeyC = Long.reverse(3616501447869418283L);
    	messageMaskB = 1073741824 >>>  250 | 1073741824  << -250;
    	messageKeyB = Integer.reverse(-1);
    	keyMixB = Long.reverse(3616501447869418283L);
    	messageOffsetA = (544 >>>  133 | 544  << ~133+1) & ~ 0;
    	messageKeyF = Long.reverse(4192962200172841771L);
    	messageKeyG = Long.reverse(576460752303423488L);
    	messageOffsetB = (0 >>>  194 | 0  << ~194+1) & ~ 0;
    	// 0x54000000 rotated right by 26 gives 21. messageOffsetC (21 * 2^22 rotated right by 22)
    	// is also 21, so both tables get 21 slots.
    	messageKeyH = (1409286144 >>>  122 | 1409286144  << ~122+1) & ~ 0;
    	messageOffsetC = (88080384 >>>  54 | 88080384  << -54) & ~ 0;
    	// 18 for DEBUG_PREFIX. encryptedCount gives 19 and logPrefixIndex gives 20. Across the
    	// class, each index from 0 to 20 goes to exactly one lookup.
    	messageKeyI = 1207959552 >>>  122 | 1207959552  << -122;
    	readyFlagValue = Long.reverse(3616501447869418283L);
    	encryptedCount = (318767104 >>>  24 | 318767104  << -24) & ~ 0;
    	encryptedStringCount = Long.reverse(4192962200172841771L);
    	errorPrefixKeyMask = Long.reverse(576460752303423488L);
    	logPrefixIndex = Integer.reverse(671088640);
    	logPrefixKey = Long.reverse(4192962200172841771L);
    	logPrefixKeyMask = Long.reverse(576460752303423488L);
    	// Both tables have to exist before initStringTable writes encryptedStrings and before the
    	// prefix lookups reach a, which reads both arrays.
    	decryptedStrings = new String[messageKeyH];
    	encryptedStrings = new String[messageOffsetC];
    	// Must run before the three lookups below, or a would Base64-decode null slots.
    	initStringTable();
    	// The first lookup of the class also links the bootstrap in cell 1, so any linking error
    	// surfaces here, during class initialization.
    	DEBUG_PREFIX = linkedString0(messageKeyI, readyFlagValue);
    	ERROR_PREFIX = linkedString1(encryptedCount, encryptedStringCount ^ errorPrefixKeyMask);
    	LOG_PREFIX = linkedString2(logPrefixIndex, logPrefixKey ^ logPrefixKeyMask);
    }

	/**
	 * Derives an eight-byte key from two XORed constants and initializes a decrypt-mode cipher
	 * with it. It then fills encryptedStrings slots 0 to 20 through the table-0 branch. Any
	 * Throwable, checked or not, leaves through rethrow unchanged, which makes class
	 * initialization of ProxyGuard fail.
	 */
	private static void initStringTable() {
		try {
			allOnesMask = -3111266578698204068L;
			long key = allOnesMask ^ 0xf2aa8bcfe509be6bL;
			Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (30 + 38), 69, (byte) (11 + 72),
					(byte) (37 + 10), (byte) (28 + 39), (byte) (54 + 12), (byte) (44 + 23), (byte) (45 + 2),
					(byte) (2 + 78), (byte) (65 + 10), (byte) (61 + 6), 83, (byte) (11 + 42), (byte) (44 + 36),
					(byte) (14 + 83), (byte) (95 + 5), (byte) (34 + 66), (byte) (53 + 52), (byte) (99 + 11),
					(byte) (8 + 95) }, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (10 + 59),
					(byte) (23 + 60) }, StandardCharsets.UTF_8));
			// The bytes are taken most significant first, so a key of 0x0102030405060708 would
			// give the bytes 01 through 08 in that order.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the eight bytes built above, and the
			// IV is a new eight-byte array.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// Only table 0 is loaded; the other cases never run
			int tableCount = 1;
			for (int table = 0; table < tableCount; table++) {
				switch (table) {
					case 0:
						// Each slot gets its Base64 text from a helper decoder, which is given a
						// masked string, a byte and an int. a later decodes that text and decrypts
						// it.
						encryptedStrings[0] = CaptionText.unmask("\u0464\u0452\u048e\u0483\u046f\u0469\u0491\u0461\u0494\u0451\u047b\u0460",
								(byte) 33, 68);
						encryptedStrings[1] = DescriptorStrings.unscramble("\u046d\u047f\u0470\u0494\u0473\u048c\u0470\u044f\u0492\u0463\u0467\u0460",
								(byte) 33, 67);
						encryptedStrings[2] = MessageBundleEight.reveal("\u0549\u052c\u0525\u050f\u052b\u0514\u052f\u0546\u0518\u055c\u054e\u0525",
								(byte) 33, 69);
						encryptedStrings[3] = ProtocolStrings.decode("\u0104\u010e\u011d\u00fa\u0110\u0130\u0111\u0134\u00fd\u00fb\u0139\u0132\u00fc\u0105\u0135\u0141\u011b\u0134\u0134\u012b\u014e\u0148\u0146\u012c\u013a\u0144\u011e\u0156\u0154\u011f\u0136\u0134\u0128\u014f\u0145\u013c\u015a\u0130\u013d\u0118\u014d\u015a\u0136\u015d\u015d\u013f\u0123\u0168\u0161\u0136\u0141\u0127\u0143\u0147\u0134\u0135",
								(byte) 33, 65);
						encryptedStrings[4] = EncodedTextH.decrypt("\u010d\u00fb\u0137\u012c\u0118\u0112\u013a\u010a\u013d\u00fa\u0124\u0109",
								(byte) 33, 66);
						encryptedStrings[5] = AlertText.restore("\u0536\u0521\u0515\u0556\u0512\u0537\u0532\u0528\u055a\u0560\u054a\u0531\u051b\u0544\u0521\u0517\u053e\u0537\u0553\u0546\u0536\u0533\u0530\u0531",
								(byte) 33, 70);
						encryptedStrings[6] = MessageBundleSeven.decode("\u010d\u00fb\u0137\u012c\u0118\u0112\u013a\u010a\u013d\u00fa\u0124\u0109",
								(byte) 33, 65);
						encryptedStrings[7] = EncodedTextL.unmask("\u0471\u045c\u0450\u0491\u044d\u0472\u046d\u0463\u0495\u049b\u0487\u0464\u0467\u045d\u0496\u045e\u046b\u0490\u048e\u049b\u0457\u046e\u046b\u046c",
								(byte) 33, 68);
						encryptedStrings[8] = EncodedTextO.unmask("\u0464\u0452\u048e\u0483\u046f\u0469\u0491\u0461\u0494\u0451\u047b\u0460",
								(byte) 33, 68);
						encryptedStrings[9] = CipherMessages.decrypt("\u011a\u0105\u00f9\u013a\u00f6\u011b\u0116\u010c\u013e\u0144\u012e\u0126\u0126\u0130\u0100\u012a\u0124\u0122\u0103\u0148\u012f\u0127\u0114\u0115",
								(byte) 33, 66);
						encryptedStrings[10] = MessageBundleSeven.decode("\u0129\u00f5\u0108\u0125\u012c\u0118\u011c\u00f3\u0143\u0122\u010d\u00fb\u0131\u0135\u0126\u0114\u013c\u0141\u010a\u011f\u0142\u0117\u0114\u0115",
								(byte) 33, 65);
						encryptedStrings[11] = EncodedTextP.unmask("\u0480\u044c\u045f\u047c\u0483\u046f\u0473\u044a\u049a\u0479\u0464\u0452\u0488\u048c\u047d\u046b\u0493\u0498\u0461\u0476\u0499\u046e\u046b\u046c",
								(byte) 33, 68);
						encryptedStrings[12] = CaptionText.decode("\u010d\u00fb\u0137\u012c\u0118\u0112\u013a\u010a\u013d\u00fa\u0124\u0109",
								(byte) 33, 65);
						encryptedStrings[13] = DetailText.restore("\u0536\u0521\u0515\u0556\u0512\u0537\u0532\u0528\u055a\u0560\u054d\u054b\u055a\u0542\u053d\u051e\u055d\u0567\u055d\u0533\u0552\u053b\u0565\u052d\u0567\u0545\u0527\u0542\u054b\u052f\u0574\u0553",
								(byte) 33, 70);
						encryptedStrings[14] = EncodedTextI.reveal("\u0546\u0540\u0552\u0549\u0536\u0537\u054b\u0536\u051a\u0540\u0548\u052f\u0552\u0552\u0554\u0544\u0534\u0524\u0547\u053b\u055c\u0533\u0530\u0531",
								(byte) 33, 69);
						encryptedStrings[15] = EncodedTextL.decode("\u012a\u0124\u0136\u012d\u011a\u011b\u012f\u011a\u00fe\u0124\u012c\u0113\u0136\u0136\u0138\u0128\u0118\u0108\u012b\u011f\u0140\u0117\u0114\u0115",
								(byte) 33, 65);
						encryptedStrings[16] = EncodedTextH.restore("\u0546\u0540\u0552\u0549\u0536\u0537\u054b\u0536\u051a\u0540\u0548\u052f\u0552\u0552\u0554\u0544\u0534\u0524\u0547\u053b\u055c\u0533\u0530\u0531",
								(byte) 33, 70);
						encryptedStrings[17] = EncodedTextF.decrypt("\u011a\u0105\u00f9\u013a\u00f6\u011b\u0116\u010c\u013e\u0144\u012f\u0131\u0110\u013a\u0143\u0124\u0122\u0114\u013e\u0141\u011f\u012b\u010d\u0122\u0151\u014e\u011c\u012b\u0120\u012c\u0128\u0119",
								(byte) 33, 66);
						encryptedStrings[18] = StringDecrypterC.unmask("\u0480\u044c\u045f\u047c\u0483\u046f\u0473\u044a\u049a\u0479\u0464\u0452\u0488\u048c\u047d\u046b\u0493\u0498\u0461\u0476\u0499\u046e\u046b\u046c",
								(byte) 33, 68);
						encryptedStrings[19] = EncodedTextP.decrypt("\u010d\u00fb\u0137\u012c\u0118\u0112\u013a\u010a\u013d\u00fa\u0124\u0109",
								(byte) 33, 66);
						encryptedStrings[20] = DescriptorStrings.reveal("\u0546\u0540\u0552\u0549\u0536\u0537\u054b\u0536\u051a\u0540\u0548\u052f\u0552\u0552\u0554\u0544\u0534\u0524\u0547\u053b\u055c\u0533\u0530\u0531",
								(byte) 33, 69);
						// All 21 slots are now set, so any index the lookups use finds text.
						break;
					case 1:
						encryptedStrings[0] = EncodedTextP.reveal("\u052a\u050f\u054c\u0525\u0535\u0532\u0514\u0513\u055b\u0529\u0551\u055c\u053d\u0564\u0557\u0536\u0526\u053a\u0550\u0548\u055f\u0533\u0530\u0531",
								(byte) 33, 69);
						encryptedStrings[1] = DescriptorStrings.unscramble("\u045c\u045f\u044a\u044a\u048c\u0477\u0465\u0454\u0470\u0485\u0455\u0490\u0467\u047f\u045e\u0497\u048e\u0460\u0481\u0463\u0486\u0494\u046b\u046c",
								(byte) 33, 67);
						encryptedStrings[2] = MessageBundleEight.decrypt("\u0115\u0115\u013b\u012f\u0135\u010e\u0117\u011d\u012f\u0132\u00fb\u0109",
								(byte) 33, 66);
						encryptedStrings[3] = EncodedTextA.reveal("\u0520\u052a\u0539\u0516\u052c\u054c\u052d\u0550\u0519\u0517\u0555\u054e\u0518\u0521\u0551\u055d\u0537\u0550\u0550\u0547\u056a\u0564\u0562\u0548\u0556\u0560\u053a\u0572\u0570\u053b\u0552\u0550\u0544\u056b\u0561\u0558\u0576\u054c\u0559\u0534\u0569\u0576\u0552\u0554\u0580\u056f\u055c\u057e\u0564\u0580\u0556\u055d\u0568\u053d\u057a\u0576\u057e\u057c\u056d\u057d\u057b\u0563\u058c\u054f",
								(byte) 33, 69);
						encryptedStrings[4] = MessageBundleEight.unscramble("\u045f\u048b\u048b\u0474\u0460\u0485\u0450\u0487\u0461\u047b\u0459\u0476\u049c\u049d\u047b\u049a\u0492\u0471\u0482\u0483\u049f\u046e\u046b\u046c",
								(byte) 33, 67);
						encryptedStrings[5] = StringUnscrambler.reveal("\u0536\u0521\u0515\u0556\u0512\u0537\u0532\u0528\u055a\u0560\u054b\u0513\u053b\u053f\u0537\u0534\u0541\u0533\u0534\u0540\u0544\u054c\u056a\u056e\u054b\u056a\u0549\u053f\u052a\u0544\u0547\u056a",
								(byte) 33, 69);
						encryptedStrings[6] = ButtonText.decode("\u0139\u0111\u00f9\u010f\u0138\u0131\u0130\u0140\u0133\u0114\u00fe\u0119\u0133\u0141\u013a\u013a\u0139\u013c\u010c\u011c\u0123\u013d\u0114\u0115",
								(byte) 33, 65);
						encryptedStrings[7] = ProtocolStrings.unscramble("\u0471\u045c\u0450\u0491\u044d\u0472\u046d\u0463\u0495\u049b\u0486\u0493\u0497\u0475\u0451\u0481\u048d\u047b\u046b\u0492\u0495\u0483\u049a\u047f\u04a0\u049f\u04a7\u04a1\u0480\u048c\u04ae\u04a2",
								(byte) 33, 67);
						encryptedStrings[8] = EncodedTextE.reveal("\u0528\u050e\u0525\u0527\u055a\u0514\u052e\u050f\u054d\u0554\u0512\u053e\u0533\u0539\u055e\u052f\u0553\u052f\u0554\u0564\u053f\u0543\u0530\u0531",
								(byte) 33, 69);
						encryptedStrings[9] = MessageBundleEight.unscramble("\u0471\u045c\u0450\u0491\u044d\u0472\u046d\u0463\u0495\u049b\u0488\u0490\u0467\u048a\u049d\u0476\u048c\u0458\u0494\u0491\u0496\u0480\u0471\u049a\u0483\u0493\u0487\u046a\u0463\u04a0\u04a3\u0499",
								(byte) 33, 67);
						encryptedStrings[10] = EncodedTextJ.decrypt("\u0129\u00f5\u0108\u0125\u012c\u0118\u011c\u00f3\u0143\u0122\u010e\u0111\u0111\u0135\u0122\u0138\u011e\u0147\u011e\u0148\u013c\u011c\u0129\u010e\u0150\u014c\u0133\u0111\u014e\u013f\u0128\u010b",
								(byte) 33, 66);
						encryptedStrings[11] = CaptionText.decode("\u0129\u00f5\u0108\u0125\u012c\u0118\u011c\u00f3\u0143\u0122\u010e\u0101\u0103\u011a\u013c\u0128\u013c\u0129\u0139\u0138\u0144\u0127\u014a\u012d\u0147\u013d\u0125\u0121\u0120\u0149\u0139\u0157",
								(byte) 33, 65);
						encryptedStrings[12] = TextDecoder.decode("\u0138\u010f\u0105\u0125\u011a\u011a\u012f\u00fd\u00fa\u0120\u00f6\u0136\u011d\u013d\u0148\u011c\u0135\u0136\u0119\u011b\u012e\u014d\u0114\u0115",
								(byte) 33, 65);
						encryptedStrings[13] = ButtonStrings.restore("\u0536\u0521\u0515\u0556\u0512\u0537\u0532\u0528\u055a\u0560\u054d\u054b\u055a\u0542\u053d\u051e\u055d\u0567\u055d\u0533\u0552\u053e\u0565\u056e\u0562\u0566\u054b\u0527\u054b\u0553\u0531\u0547\u0567\u0547\u0552\u0552\u0550\u0551\u0571\u0535\u0552\u0577\u0558\u0545",
								(byte) 33, 70);
						encryptedStrings[14] = StringDecrypterC.unscramble("\u0481\u047b\u048d\u0484\u0471\u0472\u0486\u0471\u0455\u047b\u0483\u0492\u0453\u049e\u049c\u04a0\u045a\u04a3\u046c\u047d\u049a\u047e\u046b\u046c",
								(byte) 33, 67);
						encryptedStrings[15] = MessageBundleEight.decode("\u012a\u0124\u0136\u012d\u011a\u011b\u012f\u011a\u00fe\u0124\u012c\u0120\u0101\u0104\u0125\u0114\u0113\u0119\u012d\u010d\u0140\u014d\u0114\u0115",
								(byte) 33, 65);
						encryptedStrings[16] = EncodedTextF.decode("\u012a\u0124\u0136\u012d\u011a\u011b\u012f\u011a\u00fe\u0124\u012c\u0143\u0138\u0103\u0143\u0139\u0109\u0116\u011f\u0141\u0116\u0117\u0114\u0115",
								(byte) 33, 65);
						encryptedStrings[17] = EncodedTextD.unscramble("\u0471\u045c\u0450\u0491\u044d\u0472\u046d\u0463\u0495\u049b\u0486\u0488\u0467\u0491\u049a\u047b\u0479\u046b\u0495\u0498\u0476\u0481\u045d\u04a4\u0464\u047f\u047a\u046b\u0463\u049f\u0478\u0479\u04b2\u048f\u04a5\u049f\u04a2\u0492\u0470\u0484\u0479\u048d\u04ad\u0480",
								(byte) 33, 67);
						encryptedStrings[18] = EncodedTextE.unscramble("\u0480\u044c\u045f\u047c\u0483\u046f\u0473\u044a\u049a\u0479\u0464\u046e\u047e\u045a\u049b\u049c\u0471\u047d\u0483\u045e\u04a1\u047e\u046b\u046c",
								(byte) 33, 67);
						encryptedStrings[19] = StringUnscrambler.unmask("\u048f\u0466\u045c\u047c\u0471\u0471\u0486\u0454\u0451\u0477\u0451\u0496\u0498\u0455\u0477\u047d\u045a\u045a\u046d\u045d\u0479\u04a4\u046b\u046c",
								(byte) 33, 68);
						encryptedStrings[20] = TextDecoder.decrypt("\u012a\u0124\u0136\u012d\u011a\u011b\u012f\u011a\u00fe\u0124\u0125\u0137\u0147\u0135\u011e\u0139\u0103\u0117\u0117\u0121\u0143\u0117\u0114\u0115",
								(byte) 33, 66);
						break;
					case 2:
						encryptedStrings[0] = MessageBundleSeven.unscramble("\u048c\u0461\u045b\u046d\u0494\u0491\u0467\u0474\u049a\u0469\u0465\u049d\u0454\u045e\u0496\u045a\u047f\u0477\u045c\u0491\u0478\u046e\u046b\u046c",
								(byte) 33, 67);
						break;
					case 4:
						encryptedStrings[0] = EncodedTextI.decrypt("\u013b\u010f\u0112\u012e\u0110\u0107\u0133\u0131\u0135\u0121\u0131\u013f\u0115\u0126\u0124\u0149\u0126\u0115\u0118\u0119\u0109\u0143\u013a\u010f\u014f\u012d\u0141\u013d\u0123\u0121\u0153\u0145",
								(byte) 33, 66);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			// Passes the original throwable up without wrapping it, so the static block fails with
			// that cause.
			throw rethrow(thrown);
		}
	}

    /**
     * Stores the five references as given, with no checks. They are used only when addHandlers
     * wires a channel.
     */
    public ProxyGuard(PacketByteCounterHandler antiBotHandler, ConnectionGuard guard,
                      ConnectionStats proxyConfig, ChannelFilterHolder channelFilter, CompoundTag pipelineHook) {
        this.antiBotHandler = antiBotHandler;
        this.guard = guard;
        this.proxyConfig = proxyConfig;
        this.channelFilter = channelFilter;
        this.pipelineHook = pipelineHook;
    }

    // Bootstrap for the string call sites; resolved by name in bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // findStatic looks up a static method of ProxyGuard whose name comes from a one-byte
            // array and whose descriptor is decoded with this class's loader. asType adapts it to
            // the requested type, (int,long)String for every lookup here. The name argument is
            // used only in the error message below.
            return new MutableCallSite(lookup.findStatic(ProxyGuard.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedTextD.decrypt("\u00db\u00fd\u00ff\u00df\u0103\u0122\u011a\u0130\u011c\u00eb\u0129\u011f\u012d\u0127\u00f0\u0115\u0137\u0136\u012e\u0134\u012e\u0103",
                    (byte) 26, 66), ProxyGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message includes
            // the requested name and type, with the cause kept.
            throw new RuntimeException(CipherMessages.decrypt("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u0469\u0480\u048d\u046f\u0472\u0474\u048a\u0494\u0476\u048e\u010a",
                    (byte) 26, 66) + name + ProtocolStrings.reveal("\u0510", (byte) 26, 69)
                    + type.toString(), e);
        }
    }

	/**
	 * Keeps the MethodHandle for c in cell 1, so it is found by reflection only once. Later calls
	 * return it or rethrow the stored error.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				// findStatic needs c's exact type, which bootstrapType supplies. If two threads
				// race here, keep keeps the first handle.
				linked = CallSiteCache.keep(1,
						MethodHandles.lookup().findStatic(ProxyGuard.class, "c", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				// A reflective failure is converted into a matching LinkageError and stored, so
				// every later lookup throws that same error.
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(1, null, error);
			}
		}
		// get throws the stored LinkageError if linking failed. Otherwise it returns the handle.
		return (MethodHandle) linked.get();
	}

	// Decrypts and caches a string table entry; resolved by name from c()
	private static String a(int index, long key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// Each caller's key is XORed with 0x10 and with the constant initStringTable uses. A key
		// that does not match the entry's encryption makes doFinal fail or return the wrong text.
		long keyBits = key ^ 0x10L ^ 0xf2aa8bcfe509be6bL;
		// An index outside 0 to 20 throws ArrayIndexOutOfBoundsException here. Nothing locks the
		// slot, so two threads arriving together may both decrypt; each stores an equal string.
		if (decryptedStrings[index] == null) {
			final Cipher cipher;
			final SecretKeyFactory secretKeyFactory;
			try {
				// A new Cipher is made for each miss, because Cipher objects keep state between
				// calls and are not safe to share across threads.
				cipher = Cipher.getInstance(new String(new byte[] { (byte) (19 + 49), (byte) (10 + 59), 83,
						(byte) (14 + 33), (byte) (22 + 45), (byte) (50 + 16), 67, (byte) (19 + 28), (byte) (40 + 40),
						(byte) (26 + 49), (byte) (27 + 40), (byte) (36 + 47), (byte) (4 + 49), (byte) (22 + 58),
						(byte) (12 + 85), (byte) (74 + 26), (byte) (4 + 96), (byte) (97 + 8), (byte) (47 + 63),
						(byte) (44 + 59) }, StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte) (50 + 19), 83 },
						StandardCharsets.UTF_8));
			} catch (Exception e) {
				// If either algorithm is unavailable, this becomes an unchecked RuntimeException
				// with a fixed message.
				throw new RuntimeException(ButtonStrings.decode("\u0130\u013d\u013c\u00ff\u013f\u013b\u0136\u013f\u014a\u0139\u0106\u0139\u0147\u014e\u0144\u013e\u014c\u0152\u010e\u0483\u049a\u04a7\u0489\u048c\u048e\u04a4\u04ae\u0490\u04a8",
						(byte) 39, 65));
			}
			// Same most-significant-first byte order as in initStringTable.
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (keyBits >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
			}
			cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// Malformed Base64 makes the decoder throw IllegalArgumentException. Bad padding or
			// block size throws the declared crypto exceptions, which pass through the
			// linkedString methods unchanged.
			decryptedStrings[index] = new String(
					cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
					StandardCharsets.UTF_8);
		}
		// Later calls with the same index return the cached string and do no crypto.
		return decryptedStrings[index];
	}

	/**
	 * The cast to T is erased, so a checked throwable leaves without being declared. The
	 * RuntimeException return type lets callers write throw rethrow(x), so the compiler sees that
	 * path end; the method itself never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

    /**
     * Cell 0; serves DEBUG_PREFIX with index 18. The first call makes and stores the call site,
     * and later calls only read the cell.
     */
    private static String linkedString0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // site passes (lookup, name, type) to c and checks the call site it returns. A
                // LinkageError is stored, so the failure repeats on every call.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target's type to be exactly (int,long)String, which site has
            // already checked. The target is read on every call, because a MutableCallSite can be
            // retargeted.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever a threw, including its checked crypto exceptions, without
            // wrapping.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Matches c's parameters (Lookup, String, MethodType) and its Object return; findStatic needs
     * this exact shape.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Matches a's signature, and site compares each call site's target against it.
     */
    private static MethodType stringType() {
        Class<?>[] types = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Cell 2; serves ERROR_PREFIX with index 19. Same linking and call path as linkedString0.
     */
    private static String linkedString1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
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
     * Cell 3; serves LOG_PREFIX with index 20.
     */
    private static String linkedString2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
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
     * Cell 4; serves the reference-handler check in addHandlers with index 0.
     */
    private static String linkedString3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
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
     * Cell 5; returns entry 1, the numbering pattern in the pipeline dump.
     */
    private static String linkedString4(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 6; returns entry 2, the text put before each handler in the dump.
     */
    private static String linkedString5(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 7; returns entry 3, the head of the logged error.
     */
    private static String linkedString6(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 8; entry 8, the reference for the EncryptedStringHandler insertion.
     */
    private static String linkedString7(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 9; entry 9, the name given to EncryptedStringHandler.
     */
    private static String linkedString8(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 10; entry 6, the reference for inserting the guard handler.
     */
    private static String linkedString9(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 11; entry 7, the guard handler's name.
     */
    private static String linkedString10(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 12; entry 4, the reference for inserting antiBotHandler.
     */
    private static String linkedString11(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 13; entry 5, antiBotHandler's name.
     */
    private static String linkedString12(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 14; entry 10, the handler whose presence picks the reference for PacketFilterDecoder.
     */
    private static String linkedString13(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 15; entry 11, the reference used when entry 10's handler exists.
     */
    private static String linkedString14(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 16; entry 12, the reference used otherwise.
     */
    private static String linkedString15(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 17; entry 13, PacketFilterDecoder's name.
     */
    private static String linkedString16(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 18; entry 14, the handler that FrameDecoder2 replaces.
     */
    private static String linkedString17(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 19; entry 15, FrameDecoder2's name.
     */
    private static String linkedString18(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 20; entry 16, the handler that ProtocolHandler follows.
     */
    private static String linkedString19(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(20, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 21; entry 17, ProtocolHandler's name. This is the last of the 22 cells.
     */
    private static String linkedString20(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(21, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds the result of one linking step: a value or a LinkageError, never replaced once stored.
     * Cell 1 holds the bootstrap handle. Cell 0 and cells 2 to 21 hold the call sites of
     * linkedString0 and of linkedString1 to linkedString20 (linkedStringN uses cell N+1 for N of 1
     * or more).
     */
    private static final class CallSiteCache {
        /**
         * 22 cells, one for each linking step in ProxyGuard. An index outside 0 to 21 would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<ProxyGuard.CallSiteCache> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell, and the re-read returns whatever is
         * stored. Racing threads therefore all use the first entry, and a stored error stays in
         * place for good.
         */
        static ProxyGuard.CallSiteCache keep(int cell, Object value, LinkageError error) {
            ProxyGuard.CallSiteCache.cells.compareAndSet(cell, null, new ProxyGuard.CallSiteCache(value, error));
            return ProxyGuard.CallSiteCache.cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so one failed link makes every later use of
         * that cell fail the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The arguments are expected as (lookup, name, type). The bootstrap's result must be a
         * CallSite whose target type equals arguments[2]; otherwise invokeExact in the caller
         * would fail later with a less clear error.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return identity.invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned itself. IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    IllegalAccessError accessError = new IllegalAccessError(thrown.getMessage());
                    // The new error's cause is the exception's own cause if it has one, otherwise
                    // the exception itself.
                    accessError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                    return accessError;
                } else {
                    if (thrown instanceof NoSuchMethodException) {
                        error = new NoSuchMethodError(thrown.getMessage());
                    }

                    if (thrown instanceof NoSuchFieldException) {
                        error = new NoSuchFieldError(thrown.getMessage());
                    }

                    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                    return error;
                }
            }
        }

        /**
         * Same erased-cast rethrow as ProxyGuard.rethrow: it throws the given throwable unchanged
         * and never returns, so callers write throw pass(x).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
