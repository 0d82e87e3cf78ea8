/*
 * Checks that a list of resources reachable through a class loader match expected hashes. When a
 * resource is missing or does not match, it logs a block of messages, pauses, and then sets a flag
 * exposed through a getter. verify passes the parent of the given MemClassLoader to verifyEntry,
 * which builds an array of alternating resource paths and expected hashes and hands it to
 * verifyResources. Every literal path fragment and message comes from a stringSite method, which
 * links a call site through bootstrap to method a; a decrypts one entry of encodedStrings and
 * caches it in decryptedCache. The static initializer must finish before any of this, because it
 * computes every table index, key and slot constant and fills encodedStrings.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.InputStream;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Cleanup;
import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Instances carry the path prefix and the five plugin strings used as expected hashes, while the
 * string tables, constants and call-site cells are static and shared by all instances.
 */
public class ResourceVerifier {

    /**
     * Base64 ciphertexts indexed by the int passed to a, written once by initStrings and only read
     * afterwards.
     */
    private static String[] encodedStrings;
    /**
     * Plaintext per index, null until a first decrypts that entry, so its length must exceed every
     * index any string site passes.
     */
    private static String[] decryptedCache;
    /**
     * Prepended to every relative path in verifyResources, and it goes through the same character
     * replacement as the rest of the path.
     */
    private final String pathPrefix;
    /**
     * verifyEntry places this and the next three fields in the hash slots of the pair array, so
     * each is compared against a resource's contents rather than used as a path.
     */
    private final String pluginName;
    private final String pluginVersion;
    private final String pluginAuthor;
    private final String pluginWebsite;
    private final String pluginLicense;

    /**
     * Starts false, and verify only assigns it inside the failure branch, from enabledValue.
     */
    @Getter
    private boolean verified;

    /**
     * No argument is checked; a null pathPrefix would be concatenated as the text "null" into
     * every lookup path.
     */
    public ResourceVerifier(String pathPrefix, String pluginName, String pluginVersion, String pluginAuthor, String pluginWebsite, String pluginLicense) {
        this.pathPrefix = pathPrefix;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.pluginAuthor = pluginAuthor;
        this.pluginWebsite = pluginWebsite;
        this.pluginLicense = pluginLicense;
    }

    // Entries come in pairs: a relative resource path followed by its expected hash.
    @SneakyThrows
    private String verifyResources(ClassLoader classLoader, String... hashes) {
        // The loop below reads a second entry for every path, so an array whose length is not a
        // multiple of pairSize is rejected up front with a decrypted message.
        if (hashes.length % pairSize != 0) throw new IllegalArgumentException(stringSite0(shiftCount & maskFour, errorFlag));
        // Advancing by two keeps i on the path entry of each pair, with the expected hash read at
        // offset stepBase.
        for (int i = startIndex; i < hashes.length; i += 2) {
            String relativePath = hashes[i];
            // The path is built as prefix, a decrypted separator and the relative path, then every
            // separatorChar is replaced by replaceChar, and only then is a decrypted suffix
            // appended, so the suffix is never altered by the replacement.
            String path = (pathPrefix + stringSite1(prefixSlot, suffixSlot) + relativePath).replace((char) separatorChar, (char) replaceChar) + stringSite2(maxRetries, xorKeyLow ^ xorKeyHigh);
            String expectedHash = hashes[i + stepBase];
            // Lombok closes the stream when this loop body's scope ends, including the early
            // returns below, so each resource is released before the next is opened.
            @Cleanup InputStream in = classLoader.getResourceAsStream(path);
            // A missing resource ends the check at once with a message naming the relative path;
            // later pairs are not examined.
            if (in == null) {
                return (stringSite3(bitOrB, missingMessageSlot) + relativePath + stringSite4(maskTwo & fullMask, suffixLength));
            }
            // A false match returns a message ending with i divided by divisorCount, which
            // identifies the failing pair without naming its path.
            if (!Codec2.expiryDuration.matches(in, expectedHash)) {
                return (stringSite5(delayStep, keyMix ^ keyMixHigh) + (i / divisorCount));
            }
        }
        // Null is the only success value; verify treats any non-null string as a failure reason.
        return null;
    }

    // Decrypts and caches one entry of the string table; the string sites are linked to this method by name.
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with two constants, and each string site passes a seed that
        // is itself the XOR of two static longs, so the DES key depends on both.
        long key = seed ^ 18L ^ 0x4c900c767b1e9ea8L;
        // Each index is decrypted at most once per successful call; concurrent first callers may
        // both decrypt, but they store the same deterministic text.
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            // A new Cipher and SecretKeyFactory are created on every cache miss, and a failure to
            // obtain either is rethrown as a RuntimeException with a decrypted message.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderTen.decodeData("", (byte) 9, 70));
            }
            // Unpacks the long big-endian: for key 0x0102030405060708L the bytes come out as 1, 2,
            // 3, 4, 5, 6, 7, 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                // Shifting left by i*8 discards the higher bytes, and the unsigned shift by 56
                // then keeps only byte i in the low bits.
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // DESKeySpec takes the first eight bytes of the array as the key material.
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE, and the fixed eight-byte IV makes decryption depend
            // only on the key and the ciphertext.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            byte[] decoded = Base64.getDecoder().decode(encodedStrings[idx]);
            // A wrong key normally surfaces here as BadPaddingException, which a declares instead
            // of catching.
            byte[] decrypted = cipher.doFinal(decoded);
            decryptedCache[idx] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    /**
     * Builds a key the same way as a, from a fixed seed, then fills the encoded table; it must run
     * after encodedStrings is allocated in the static initializer.
     */
    @SneakyThrows
    private static void initStrings() {
        long seed = -5851239651153769339L;
        long key = seed ^ 0x4c900c767b1e9ea8L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < keyBytes.length; i++) {
            keyBytes[i] = (byte) (key << (i * 8) >>> 56);
        }
        SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
        cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
        for (int set = 0; set < 1; set++) {
            switch (set) {
                case 0:
                    // Case 0 writes indexes 0 through 17, so encodedCount must be at least 18 or
                    // these writes throw ArrayIndexOutOfBoundsException from the static
                    // initializer.
                    encodedStrings[0] = MessageStringsR.decodeEntry("", (byte) 68, 68);
                    encodedStrings[1] = MessageStringsH.decodeText("", (byte) 68, 66);
                    encodedStrings[2] = CipherStringsOne.decodeEntry("", (byte) 68, 68);
                    encodedStrings[3] = DecoderSix.decodeText("", (byte) 68, 66);
                    encodedStrings[4] = DecoderSeven.decodeText("", (byte) 68, 66);
                    encodedStrings[5] = EncodedStrings09.decodeValue("", (byte) 68, 67);
                    encodedStrings[6] = DecoderSeven.decodeEntry("", (byte) 68, 68);
                    encodedStrings[7] = MessageStringsR.decodeText("", (byte) 68, 66);
                    encodedStrings[8] = DecoderTwo.decode("", (byte) 68, 65);
                    encodedStrings[9] = DecoderTen.decodeData("", (byte) 68, 70);
                    encodedStrings[10] = NineHolder.decodeChunk("", (byte) 68, 69);
                    encodedStrings[11] = CipherStringsSix.decodeData("", (byte) 68, 70);
                    encodedStrings[12] = MessageStringsJ.decodeText("", (byte) 68, 66);
                    encodedStrings[13] = NineHolder.decodeValue("", (byte) 68, 67);
                    encodedStrings[14] = DecoderThree.decodeEntry("", (byte) 68, 68);
                    encodedStrings[15] = BootstrapMessageText.decodeChunk("", (byte) 68, 69);
                    encodedStrings[16] = DecoderEight.decodeChunk("", (byte) 68, 69);
                    encodedStrings[17] = MessageStringsJ.decodeValue("", (byte) 68, 67);
                    break;
                case 1:
                    encodedStrings[0] = CipherStringsTwo.decodeText("", (byte) 68, 66);
                    encodedStrings[1] = MessageStringsJ.decodeValue("", (byte) 68, 67);
                    encodedStrings[2] = EncodedStrings04.decodeData("", (byte) 68, 70);
                    encodedStrings[3] = DecoderThree.decodeText("", (byte) 68, 66);
                    encodedStrings[4] = BootstrapMessageText.decodeChunk("", (byte) 68, 69);
                    encodedStrings[5] = EncodedStrings12.decodeText("", (byte) 68, 66);
                    encodedStrings[6] = DecoderSix.decodeData("", (byte) 68, 70);
                    encodedStrings[7] = Decoder.decodeText("", (byte) 68, 66);
                    encodedStrings[8] = DecoderSeven.decodeText("", (byte) 68, 66);
                    encodedStrings[9] = DecoderNine.decodeEntry("", (byte) 68, 68);
                    encodedStrings[10] = DecoderTwo.decodeEntry("", (byte) 68, 68);
                    encodedStrings[11] = CipherStringsEight.decodeText("", (byte) 68, 66);
                    encodedStrings[12] = EncodedStrings05.decodeText("", (byte) 68, 66);
                    encodedStrings[13] = CipherStringsTen.decode("", (byte) 68, 65);
                    encodedStrings[14] = MessageStringsR.decodeEntry("", (byte) 68, 68);
                    encodedStrings[15] = EncodedStrings09.decodeText("", (byte) 68, 66);
                    encodedStrings[16] = DescriptorDecoder.decodeChunk("", (byte) 68, 69);
                    encodedStrings[17] = CipherStringsFour.decodeEntry("", (byte) 68, 68);
                    break;
                case 2:
                    encodedStrings[0] = DecoderOne.decodeEntry("", (byte) 68, 68);
                    break;
                case 4:
                    encodedStrings[0] = DecoderThree.decodeChunk("", (byte) 68, 69);
                    break;
            }
        }
    }

    /**
     * Produces the pair array consumed by verifyResources, so each slot constant must be distinct
     * and below arraySize, and path slots must sit where the loop expects paths.
     */
    private String verifyEntry(String owner, ClassLoader classLoader) {
        // Slots not assigned below stay null, and verifyResources would read them like any other
        // entry.
        String[] hashes = new String[arraySize];
        hashes[headerSlot] = stringSite6(headerStringSlot, keyMixA ^ urlSeed);
        hashes[nameSlot] = pluginName;
        hashes[versionSlot] = stringSite7(urlSlot, seedKeyE ^ seedKeyC);
        hashes[pathSlot] = pluginVersion;
        hashes[tokenSlot] = stringSite8(hashSlot, keySeedHigh ^ keySeedB);
        hashes[authorSlot] = pluginAuthor;
        // The owner is passed inside an explicit Object array, which String.format takes as its
        // varargs, so the template's first placeholder receives owner.
        hashes[versionSlotTwo] = String.format(stringSite9(formatSlot, seedKeyD ^ seedKeyB), new Object[] {owner});
        hashes[websiteSlot] = pluginWebsite;
        // A second owner-dependent path, built the same way with a different decrypted template
        // and seed pair.
        hashes[siteNameSlot] = String.format(stringSite10(bitOrD & maskThree, keyMixB), new Object[] {owner});
        hashes[tokenSlotTwo] = pluginLicense;
        // Passes the result straight through: null for success, otherwise the first failure
        // message.
        return verifyResources(classLoader, hashes);
    }

	// Links a string site to the static decryption method of this class.
	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		try {
			// The handle is found by name and by a descriptor decoded at link time, then adapted
			// with asType to the (int,long)String type every string site invokes exactly.
			return new MutableCallSite(caller.findStatic(ResourceVerifier.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings14.decode("", (byte) 28, 65), ResourceVerifier.class.getClassLoader())).asType(type));
		} catch (Exception ex) {
			// Any lookup or adaptation failure becomes a RuntimeException whose message carries
			// the requested name and type, with the original as its cause.
			throw new RuntimeException(CipherStringsFive.decodeChunk("", (byte) 28, 69) + name + CipherStringsTen.decodeEntry("", (byte) 28, 68) + type.toString(), ex);
		}
	}

    /**
     * Resources are looked up through the parent of the supplied loader, not the in-memory loader
     * itself; a null parent would fail with NullPointerException at the first getResourceAsStream.
     */
    public void verify(String owner, MemClassLoader classLoader) {
      String result = verifyEntry(owner, classLoader.getParent());
      // Only a non-null reason triggers logging, the pause and the assignment; on success nothing
      // changes.
      if (result != null) {
        AntiBotLogger.log(stringSite11(infoLevel, xorSeedB ^ seedKeyG));
        AntiBotLogger.log(stringSite12(alignment, xorSeedA ^ versionSeed));
        // The third log line embeds the owner and the failure reason between decrypted fragments.
        AntiBotLogger.log(stringSite13(bitOrC & flagMask, sleepSeed) + owner + stringSite14(marker & countA, timeoutSeedA) + result + stringSite15(kindSlot, sessionFlag));
        AntiBotLogger.log(stringSite16(bitOrA & maskByte, seedKeyF));
        AntiBotLogger.log(stringSite17(roleFlag & shiftMask, checksumSeed));
        try {
          // Blocks the calling thread for sleepMillis milliseconds before the flag is set.
          Thread.sleep(sleepMillis);
        } catch (InterruptedException ex) {
          // An interrupt escapes verify as a RuntimeException, so verified keeps its previous
          // value in that case.
          throw new RuntimeException(ex);
        } 
        // The flag comes from whether the constant enabledValue is nonzero, not from the check
        // result itself.
        this.verified = (enabledValue != 0);
      } 
    }

    /**
     * Long seeds passed in XOR pairs to the string sites; except for those with declaration
     * initializers, they are all assigned in the static initializer.
     */
    private static long keySeedB;
    /**
     * Field initializers and the static block run in textual order, so this value and those on the
     * other initialized declarations are set before the static block runs.
     */
    private static long xorSeedB = Long.reverse(-6831623516008467595L);
    private static long keySeedHigh;
    private static long checksumSeed;
    private static long keyMix;
    private static long errorFlag;
    private static long seedKeyG = Long.reverse(5188146770730811392L);
    private static long xorKeyLow;
    private static long seedKeyD;
    private static long urlSeed;
    private static long sleepMillis;
    private static long timeoutSeedA;
    private static long seedKeyE;
    private static long versionSeed;
    private static long sleepSeed;
    private static long sessionFlag;
    private static long seedKeyF;
    private static long xorSeedA;
    private static long xorKeyHigh;
    private static long suffixSlot;
    private static long suffixLength;
    private static long keyMixHigh;
    private static long keyMixA;
    private static long seedKeyB;
    private static long missingMessageSlot;
    private static long keyMixB;
    private static long seedKeyC;

    /**
     * The expression x >>> n | x << (~n + 1) is Integer.rotateRight(x, n), since ~n + 1 equals -n
     * and int shift counts use only their low five bits; for example, 16 rotated right by 36 uses
     * a count of 4 and gives 1.
     */
    private static int infoLevel = 0 >>> 8 | 0 << ~8 + 1;
    /**
     * Masking with ~0, which is all ones, leaves the rotated value unchanged.
     */
    private static int alignment = (8 >>> 35 | 8 << ~35 + 1) & ~0;
    /**
     * Int constants used as decryption indexes, array slots, characters and loop controls; every
     * one without an initializer is assigned in the static block before use.
     */
    private static int flagMask;
    private static int bitOrC;
    private static int marker;
    private static int countA;
    private static int kindSlot;
    private static int bitOrA;
    private static int maskByte;
    private static int roleFlag;
    private static int shiftMask;
    private static int enabledValue;
    private static int arraySize;
    private static int headerSlot;
    private static int headerStringSlot;
    private static int nameSlot;
    private static int versionSlot;
    private static int urlSlot;
    private static int pathSlot;
    private static int tokenSlot;
    private static int hashSlot;
    private static int authorSlot;
    private static int stepBase;
    private static int maskTwo;
    private static int replaceChar;
    private static int fullMask;
    private static int pairSize;
    private static int startIndex;
    private static int prefixSlot;
    private static int separatorChar;
    private static int divisorCount;
    private static int delayStep;
    private static int shiftCount;
    private static int maskFour;
    private static int versionSlotTwo;
    private static int formatSlot;
    private static int maxRetries;
    private static int bitOrB;
    private static int siteNameSlot;
    private static int maskThree;
    private static int websiteSlot;
    private static int bitOrD;
    private static int tokenSlotTwo;
    private static int cacheSize;
    private static int encodedCount;

    // Computes the masked constants, allocates the string tables and fills the encoded one.
    static {
        // Long.reverse and Integer.reverse mirror the bit order, so the value used differs from
        // the literal; for instance Integer.reverse(1) is Integer.MIN_VALUE.
        xorSeedA = Long.reverse(-6831623516008467595L);
        versionSeed = Long.reverse(5188146770730811392L);
        bitOrC = Integer.reverse(1073741824);
        flagMask = Integer.reverse(-1);
        sleepSeed = Long.reverse(-1643476745277656203L);
        marker = Integer.reverse(-1073741824);
        countA = Integer.reverse(-1);
        timeoutSeedA = Long.reverse(-1643476745277656203L);
        kindSlot = Integer.reverse(536870912);
        sessionFlag = Long.reverse(-1643476745277656203L);
        bitOrA = Integer.reverse(-1610612736);
        maskByte = (-1 >>> 97 | -1 << -97) & ~0;
        seedKeyF = Long.reverse(-1643476745277656203L);
        roleFlag = Integer.reverse(1610612736);
        // Long-style shift counts such as -108 are also reduced to their low five bits for an int,
        // so this is a rotation like the others.
        shiftMask = -1 >>> 108 | -1 << -108;
        checksumSeed = Long.reverse(-1643476745277656203L);
        sleepMillis = Long.reverse(2562548187973812224L);
        // This result decides what verify stores in verified on failure.
        enabledValue = 262144 >>> 178 | 262144 << ~178 + 1;
        // Sets the pair array length, which must cover every slot constant assigned below.
        arraySize = 1310720 >>> 49 | 1310720 << -49;
        headerSlot = 0 >>> 210 | 0 << -210;
        headerStringSlot = Integer.reverse(-536870912);
        keyMixA = Long.reverse(-6831623516008467595L);
        urlSeed = Long.reverse(5188146770730811392L);
        nameSlot = (67108864 >>> 186 | 67108864 << ~186 + 1) & ~0;
        versionSlot = Integer.reverse(1073741824);
        urlSlot = 32768 >>> 44 | 32768 << ~44 + 1;
        seedKeyE = Long.reverse(-6831623516008467595L);
        seedKeyC = Long.reverse(5188146770730811392L);
        pathSlot = (6144 >>> 75 | 6144 << -75) & ~0;
        tokenSlot = (8192 >>> 203 | 8192 << -203) & ~0;
        hashSlot = (4608 >>> 233 | 4608 << ~233 + 1) & ~0;
        keySeedHigh = Long.reverse(-6831623516008467595L);
        keySeedB = Long.reverse(5188146770730811392L);
        authorSlot = (10485760 >>> 149 | 10485760 << ~149 + 1) & ~0;
        versionSlotTwo = Integer.reverse(1610612736);
        formatSlot = (-1610612736 >>> 188 | -1610612736 << ~188 + 1) & ~0;
        seedKeyD = Long.reverse(-6831623516008467595L);
        seedKeyB = Long.reverse(5188146770730811392L);
        websiteSlot = 28672 >>> 172 | 28672 << ~172 + 1;
        siteNameSlot = Integer.reverse(268435456);
        bitOrD = Integer.reverse(-805306368);
        maskThree = -1 >>> 193 | -1 << -193;
        keyMixB = Long.reverse(-1643476745277656203L);
        tokenSlotTwo = Integer.reverse(-1879048192);
        pairSize = Integer.reverse(1073741824);
        shiftCount = 50331648 >>> 118 | 50331648 << ~118 + 1;
        maskFour = Integer.reverse(-1);
        errorFlag = Long.reverse(-1643476745277656203L);
        startIndex = Integer.reverse(0);
        prefixSlot = Integer.reverse(-1342177280);
        suffixSlot = Long.reverse(-1643476745277656203L);
        separatorChar = (23552 >>> 233 | 23552 << ~233 + 1) & ~0;
        replaceChar = Integer.reverse(-201326592);
        maxRetries = (1835008 >>> 145 | 1835008 << -145) & ~0;
        xorKeyLow = Long.reverse(-6831623516008467595L);
        xorKeyHigh = Long.reverse(5188146770730811392L);
        stepBase = 2048 >>> 139 | 2048 << ~139 + 1;
        bitOrB = Integer.reverse(-268435456);
        missingMessageSlot = Long.reverse(-1643476745277656203L);
        maskTwo = (131072 >>> 45 | 131072 << ~45 + 1) & ~0;
        fullMask = Integer.reverse(-1);
        suffixLength = Long.reverse(-1643476745277656203L);
        delayStep = 17825792 >>> 52 | 17825792 << ~52 + 1;
        keyMix = Long.reverse(-6831623516008467595L);
        keyMixHigh = Long.reverse(5188146770730811392L);
        // verifyResources divides the loop index by this value for its mismatch message, so a zero
        // here would throw ArithmeticException on the first mismatch.
        divisorCount = 524288 >>> 18 | 524288 << -18;
        cacheSize = (2359296 >>> 209 | 2359296 << ~209 + 1) & ~0;
        encodedCount = Integer.reverse(1207959552);
        // Both tables are allocated only after their size constants are computed on the lines
        // above.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // Called last because it writes into encodedStrings, which exists only from the previous
        // line on.
        initStrings();
    }

    /**
     * Each string site reads its own slot in CallSiteCell.cells; if the slot is empty it links
     * once and stores either the call site or the LinkageError, so a failed link is rethrown on
     * every later call rather than retried.
     */
    private static String stringSite0(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(0);
		if (linked == null) try {
			// Linking invokes bootstrap with this class's lookup, an empty name and the
			// (int,long)String type that CallSiteCell.site then checks against the target.
			linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(0, null, error);
		}
		try {
			// invokeExact requires the cast to String and the argument types int and long to match
			// the site's type exactly, or it throws WrongMethodTypeException.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			// Any throwable, checked or not, is rethrown unchanged through pass.
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Cell 1 is reserved for the bootstrap handle, which is why the string sites use cell 0 and
	 * cells 2 to 18.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCell linked = CallSiteCell.cells.get(1);
		if (linked == null) try {
			linked = CallSiteCell.keep(1,
					MethodHandles.lookup().findStatic(ResourceVerifier.class, "",
							bootstrapType()),
					null);
		} catch (ReflectiveOperationException error) {
			// Reflective lookup failures are converted to the matching LinkageError so they can be
			// stored and replayed like linkage errors.
			linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(1, null, error);
		}
		// If a failure was stored, get throws it here instead of returning a handle.
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the parameter list of bootstrap: a lookup, a name and the requested site type,
	 * returning Object.
	 */
	private static MethodType bootstrapType() {
		java.lang.Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * The one type shared by method a and every string site, so the identity check in
	 * CallSiteCell.site passes only for sites adapted to it.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same linking pattern as stringSite0, with its own cell 2.
	 */
	private static String stringSite1(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(2);
		if (linked == null) try {
			linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(2, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 3; each site links and caches independently of the others.
	 */
	private static String stringSite2(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(3);
		if (linked == null) try {
			linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(3, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 4, used for the missing-resource message.
	 */
	private static String stringSite3(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(4);
		if (linked == null) try {
			linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(4, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 5.
	 */
	private static String stringSite4(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(5);
		if (linked == null) try {
			linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(5, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 6, used for the mismatch message.
	 */
	private static String stringSite5(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(6);
		if (linked == null) try {
			linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(6, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 7; this and the next four sites supply path entries to verifyEntry.
	 */
	private static String stringSite6(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(7);
		if (linked == null) try {
			linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(7, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String stringSite7(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(8);
		if (linked == null) try {
			linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(8, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String stringSite8(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(9);
		if (linked == null) try {
			linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(9, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String stringSite9(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(10);
		if (linked == null) try {
			linked = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(10, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 11, the second format template that takes owner.
	 */
	private static String stringSite10(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(11);
		if (linked == null) try {
			linked = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(11, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Same pattern, cell 12; this and the following sites supply the log lines in verify.
	 */
	private static String stringSite11(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(12);
		if (linked == null) try {
			linked = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(12, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String stringSite12(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(13);
		if (linked == null) try {
			linked = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(13, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String stringSite13(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(14);
		if (linked == null) try {
			linked = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(14, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String stringSite14(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(15);
		if (linked == null) try {
			linked = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(15, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String stringSite15(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(16);
		if (linked == null) try {
			linked = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(16, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	private static String stringSite16(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(17);
		if (linked == null) try {
			linked = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(17, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Last site, cell 18, which is the highest index the 19-slot array allows.
	 */
	private static String stringSite17(int index, long key) {
		CallSiteCell linked = CallSiteCell.cells.get(18);
		if (linked == null) try {
			linked = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
		} catch (LinkageError error) {
			linked = CallSiteCell.keep(18, null, error);
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteCell.pass(thrown);
		}
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it, so a slot is written once
	 * and never changes afterwards.
	 */
	private static final class CallSiteCell {
		/**
		 * Nineteen slots: cell 0 and cells 2 to 18 for the string sites, and cell 1 for the
		 * bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(19);

		final Object value;

		final LinkageError error;

		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs a cell only into an empty slot, and the slot is then reread, so
		 * racing threads all continue with whichever cell was stored first.
		 */
		static CallSiteCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteCell(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A stored error is thrown on every call, and the same LinkageError instance is
			// rethrown each time.
			if (error != null) throw error;
			return value;
		}

		/**
		 * Applies the invokedynamic linking rules by hand: the bootstrap result must be a CallSite
		 * whose target type equals the requested type in arguments[2].
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				// Errors pass through unchanged, while any other throwable is wrapped in
				// BootstrapMethodError as the JVM does during linking.
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap taking at least a lookup and one more parameter, then passes its
		 * result through an identity handle for the class in arguments[2], which casts or unboxes
		 * it to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError already carried as the cause is returned as it is rather than wrapped
			// again.
			if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
			// Defaults to IncompatibleClassChangeError, then narrows to the access, method or
			// field error matching the exception's subclass.
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			// The cause is the underlying cause when one exists, otherwise the reflective
			// exception itself.
			error.initCause(thrown.getCause() == null ? (Throwable) thrown : thrown.getCause());
			return error;
		}

		/**
		 * Erasure turns the cast to T into a no-op, so any throwable, including a checked one, is
		 * thrown without being declared; the RuntimeException return type lets callers write throw
		 * pass(...) so the compiler treats the branch as ending.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
