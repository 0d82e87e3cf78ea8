/*
 * Builds a fixed-size pool of captcha payloads, each pairing a random number string with a map
 * image of that number, encoded once for each qualifying protocol version plus once as a raw
 * buffer. The constructor renders the number in every font on the calling thread as a warm-up,
 * then submits one task per slot to a fixed thread pool. Each task fills its own slot of entries
 * and decrements remaining; the task that reaches zero logs a summary, sets finished and shuts the
 * pool down. nextPayload hands out entries round-robin while isReady reports progress. Static text
 * comes from a DES-decrypted cache reached through lazily linked call sites.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.generator.exception.CaptchaGenerationException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

// Pre-renders a pool of captcha map packets on a worker pool
public class CaptchaGenerator {

    /**
     * Length of the font array built in the constructor; the warm-up loop and the random font pick
     * both span the whole array, so every slot they can reach needs a font.
     */
    private static int fontCount = 98304 >>> 47 | 98304 << ~47 + 1;
    /**
     * Three groups of six settings, one per font: its array slot, the index and the two key halves
     * (XORed together before the call) passed to that font's name decoder, the AWT style and the
     * point size.
     */
    private static int fontIndex0;
    private static int fontNameOffset0;
    private static long fontNameMask0;
    private static long fontNameSeed0;
    private static int fontStyle0;
    private static int fontSize0;
    private static int fontIndex1;
    private static int fontNameOffset1;
    private static long fontNameMask1;
    private static long fontNameSeed1;
    private static int fontStyle1;
    private static int fontSize1;
    private static int fontIndex2;
    private static int fontNameOffset2;
    private static long fontNameMask2;
    private static long fontNameSeed2;
    private static int fontStyle2;
    private static int fontSize2;

    /**
     * Digit count handed to randomValue for every captcha number; also added to the per-entry byte
     * tally.
     */
    private static int digitLength;
    /**
     * Starting index of the warm-up loop over the font array.
     */
    private static int firstFontIndex;

    private static int paddingWidth;
    private static int paddingHeight;
    /**
     * Size and image type of the canvas in renderCaptcha, followed by the rectangle cleared to
     * white and the offset at which the rendered text is drawn.
     */
    private static int imageWidth;
    private static int imageHeight;
    private static int imageType;
    private static int clearX;
    private static int clearY;
    private static int clearWidth;
    private static int clearHeight;
    private static int drawX;
    private static int drawY;

    /**
     * Added with bonusBase and the digit count to bytesGenerated once per finished entry.
     */
    private static int bonusOffset;

    /**
     * Only the low bit is read, by isReady, once the pool is finished or at least one entry is
     * done.
     */
    private static int readyFlag;

    /**
     * First two arguments of every ResponsePacket built by the worker tasks; the mode is narrowed
     * to a byte.
     */
    private static int encodeOffset;
    private static int encodeMode;
    /**
     * Fixed amount added to bytesGenerated for each entry, before the encoded buffer sizes are
     * counted.
     */
    private static long countBonus;
    private static int bonusBase;

    /**
     * Nonzero selects true as the argument to plugin.getScheduler when submission goes through the
     * scheduler.
     */
    private static int parallelFlag;
    /**
     * First entry index the submitting loop hands to the pool; indices below it get no task.
     */
    private static int workerStart;

    /**
     * Only the low bit is read, by isReady, while no entry has finished yet.
     */
    private static int pendingFlag;

    /**
     * Set at the start of initializeArrays and XORed with a fixed mask there to form the DES key.
     */
    private static long cipherKey;
    /**
     * Lazily filled cache of decrypted text, sized by entryCount; a slot stays null until a()
     * first decrypts it.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext read by a(), sized by stringCount and filled by initializeArrays.
     */
    private static String[] encryptedStrings;

    static {
        // Assigns every static constant before initializeArrays runs, since that method and the
        // string arrays depend on them.
        fontIndex0 = (0 >>> 197 | 0 << ~197 + 1) & ~0;
        fontNameOffset0 = (0 >>> 109 | 0 << -109) & ~0;
        fontNameMask0 = Long.reverse(-2551718164712242849L);
        fontNameSeed0 = Long.reverse(-5764607523034234880L);
        fontStyle0 = 0 >>> 32 | 0 << -32;
        fontSize0 = 3200 >>> 230 | 3200 << -230;
        fontIndex1 = (8192 >>> 109 | 8192 << ~109 + 1) & ~0;
        fontNameOffset1 = 64 >>> 70 | 64 << ~70 + 1;
        fontNameMask1 = Long.reverse(-2551718164712242849L);
        fontNameSeed1 = Long.reverse(-5764607523034234880L);
        fontStyle1 = (0 >>> 253 | 0 << ~253 + 1) & ~0;
        fontSize1 = Integer.reverse(1275068416);
        fontIndex2 = Integer.reverse(1073741824);
        fontNameOffset2 = (256 >>> 167 | 256 << ~167 + 1) & ~0;
        fontNameMask2 = Long.reverse(-2551718164712242849L);
        fontNameSeed2 = Long.reverse(-5764607523034234880L);
        fontStyle2 = (32 >>> 133 | 32 << ~133 + 1) & ~0;
        fontSize2 = Integer.reverse(1275068416);
        digitLength = (335544320 >>> 122 | 335544320 << -122) & ~0;
        firstFontIndex = Integer.reverse(0);
        parallelFlag = 0 >>> 121 | 0 << ~121 + 1;
        paddingWidth = Integer.reverse(16777216);
        paddingHeight = (8 >>> 124 | 8 << -124) & ~0;
        imageWidth = Integer.reverse(16777216);
        imageHeight = Integer.reverse(16777216);
        imageType = 10 >>> 65 | 10 << ~65 + 1;
        clearX = Integer.reverse(0);
        clearY = Integer.reverse(0);
        clearWidth = Integer.reverse(16777216);
        clearHeight = (262144 >>> 75 | 262144 << ~75 + 1) & ~0;
        drawX = 2560 >>> 41 | 2560 << -41;
        drawY = Integer.reverse(-1610612736);
        readyFlag = (4096 >>> 140 | 4096 << -140) & ~0;
        pendingFlag = 0 >>> 18 | 0 << ~18 + 1;
        wrapIndex = (0 >>> 146 | 0 << -146) & ~0;
        fallbackIndex = (0 >>> 151 | 0 << ~151 + 1) & ~0;
        base = Double.longBitsToDouble(Long.reverse(9218L));
        factor = Double.longBitsToDouble(Long.reverse(9218L));
        exponent = 4 >>> 162 | 4 << ~162 + 1;
        sizeBase = Double.longBitsToDouble(Long.reverse(9218L));
        sizeOffset = 4194304 >>> 86 | 4194304 << ~86 + 1;
        workerStart = Integer.reverse(0);
        writeX = Integer.reverse(0);
        writeY = 0 >>> 242 | 0 << -242;
        encodeOffset = Integer.reverse(0);
        encodeMode = Integer.reverse(0);
        countBonus = Long.reverse(1152921504606846976L);
        bonusBase = 2 >>> 94 | 2 << -94;
        bonusOffset = 256 >>> 198 | 256 << -198;
        enumStart = Integer.reverse(0);
        statusIndex = Integer.reverse(-1073741824);
        statusSeedC = Long.reverse(-2551718164712242849L);
        statusSeedB = Long.reverse(-5764607523034234880L);
        countIndex = Integer.reverse(536870912);
        statusSeedA = Long.reverse(7824575376749379935L);
        sizeIndex = (80 >>> 68 | 80 << ~68 + 1) & ~0;
        sizeMask = Integer.reverse(-1);
        sizeSeed = Long.reverse(7824575376749379935L);
        totalIndex = Integer.reverse(1610612736);
        totalSeed = Long.reverse(7824575376749379935L);
        cpuIndex = Integer.reverse(-536870912);
        cpuMaskA = -1 >>> 170 | -1 << ~170 + 1;
        cpuMask = Long.reverse(7824575376749379935L);
        doneIndex = Integer.reverse(268435456);
        doneSeed = Long.reverse(7824575376749379935L);
        emptyArgCount = Integer.reverse(0);
        doneValue = (1 >>> 224 | 1 << ~224 + 1) & ~0;
        entryCount = Integer.reverse(-1879048192);
        stringCount = 144 >>> 164 | 144 << -164;
        // Both arrays are sized from counts assigned just above; the qualified
        // CaptchaGenerator.entryCount form is what lets this read a field declared later in the
        // class.
        decryptedStrings = new String[CaptchaGenerator.entryCount];
        encryptedStrings = new String[CaptchaGenerator.stringCount];
        initializeArrays();
    }

    /**
     * Derives an 8-byte DES key from cipherKey, sets up a cipher for decryption, then fills
     * encryptedStrings from helper classes, one block of assignments per round.
     */
    private static void initializeArrays() {
        try {
            cipherKey = -395658629579118277L;
            // Same mask as in a(), which XORs its seed with 0xd as well before the mask.
            long currentKey = cipherKey ^ 0x77ac817a8a99d575L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian: byte j keeps bits 63-8j down to 56-8j, so a key of
            // 0x0102030405060708 gives the bytes 1, 2, ... 8.
            keyBytes[0] = (byte) (currentKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (currentKey << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                case 0:
                    // Round 0 fills the first nine slots of encryptedStrings.
                    encryptedStrings[0] = PrimaryFontStrings.unpack("", (byte) 77, 68);
                    encryptedStrings[1] = SecondaryFontStrings.unmask("", (byte) 77, 69);
                    encryptedStrings[2] = TertiaryFontStrings.restore("", (byte) 77, 70);
                    encryptedStrings[3] = SummaryHeaderStrings.unpack("", (byte) 77, 68);
                    encryptedStrings[4] = SummaryCountStrings.decode("", (byte) 77, 66);
                    encryptedStrings[5] = SummaryVersionStrings.decrypt("", (byte) 77, 67);
                    encryptedStrings[6] = SummaryThreadStrings.decode("", (byte) 77, 66);
                    encryptedStrings[7] = SummaryTimeStrings.unmask("", (byte) 77, 69);
                    encryptedStrings[8] = SummaryFooterStrings.resolve("", (byte) 77, 65);
                    break;
                case 1:
                    encryptedStrings[0] = ErrorMessageDecoder.restore("", (byte) 77, 70);
                    encryptedStrings[1] = SecondaryFontStrings.restore("", (byte) 77, 70);
                    encryptedStrings[2] = ChannelStringsB.decode("", (byte) 77, 66);
                    encryptedStrings[3] = SummaryCountStrings.decrypt("", (byte) 77, 67);
                    encryptedStrings[4] = ReserveStrings.decode("", (byte) 77, 66);
                    encryptedStrings[5] = BackupStrings.restore("", (byte) 77, 70);
                    encryptedStrings[6] = FallbackStrings.unpack("", (byte) 77, 68);
                    encryptedStrings[7] = AlternateStrings.decrypt("", (byte) 77, 67);
                    encryptedStrings[8] = ExtraStrings.decrypt("", (byte) 77, 67);
                    break;
                case 2:
                    encryptedStrings[0] = FallbackStrings.decode("", (byte) 77, 66);
                    break;
                case 4:
                    encryptedStrings[0] = LegacyStrings.restore("", (byte) 77, 70);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            // Passes the original throwable on unwrapped, checked ones included.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites; links them to the static method a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String bootstrapName, MethodType mt) {
        // The found handle is adapted to the requested type and wrapped in a MutableCallSite;
        // CallSiteLinkage.site then checks that the target type equals the type asked for.
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaGenerator.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SummaryFooterStrings.unmask("", (byte) 59, 69),
                            CaptchaGenerator.class.getClassLoader()))
                    .asType(mt));
        } catch (Exception e) {
            // The failure message carries the requested name and type so a broken link can be
            // traced to its caller.
            throw new RuntimeException(ChannelStringsB.restore("", (byte) 59, 70)
                    + bootstrapName
                    + ChannelStringsC.decode("", (byte) 59, 66)
                    + mt.toString(), e);
        }
    }

    /**
     * remaining starts at entries.length and only falls, so remaining >= entries.length means no
     * task has completed; with 4 entries and remaining 4 this returns pendingFlag's low bit, after
     * the first completion (remaining 3) readyFlag's low bit, and the same once finished is set.
     */
    public boolean isReady() {
        return !this.finished.get() && this.entries.length <= this.remaining.get()
                ? (pendingFlag & 1) != 0
                : (readyFlag & 1) != 0;
    }

    /**
     * Clears a white canvas, lets charResolver render the number in the given font with a value
     * from ImagePixels.random, and copies that image onto the canvas at drawX, drawY at its own
     * size.
     */
    private BufferedImage renderCaptcha(NbtTagHandler charResolver, Random rng, String number, Font font) {
        int padX = paddingWidth;
        int padY = paddingHeight;
        BufferedImage img = new BufferedImage(imageWidth, imageHeight, imageType);
        Graphics2D gIo = img.createGraphics();
        // clearRect fills with the background colour, so this must be set before the clear.
        gIo.setBackground(Color.WHITE);
        gIo.clearRect(clearX, clearY, clearWidth, clearHeight);
        BufferedImage bufferedImage = charResolver.renderText(font, ImagePixels.random(rng), number);
        gIo.drawImage(
                bufferedImage, drawX, drawY, bufferedImage.getWidth(), bufferedImage.getHeight(),
                null);
        // Releases the graphics context; the image itself stays usable and is returned.
        gIo.dispose();
        return img;
    }

    // Cycles through the generated payloads, starting over past the end or at a missing entry
    public PacketPayload nextPayload() {
        // getAndIncrement gives concurrent callers distinct indices without a lock.
        int index = this.nextIndex.getAndIncrement();
        // With 3 entries, indices 0, 1 and 2 are served in turn and the call that draws 3 resets
        // the cursor to wrapIndex and serves that slot.
        if (index >= this.entries.length) {
            this.nextIndex.set(index = wrapIndex);
        }
        PacketPayload payload = this.entries[index];
        // A slot is null until its worker task stores it, so callers before completion are sent to
        // fallbackIndex; that slot may also still be null, in which case null is returned.
        if (payload == null) {
            int fallback;
            this.nextIndex.set(fallback = fallbackIndex);
            payload = this.entries[fallback];
        }
        return payload;
    }

    // Decrypts and caches a string table entry; looked up by name from c()
    private static String a(int index, long seedKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Same key derivation as initializeArrays but with the extra 0xd folded into the seed.
        long currentKey = seedKey ^ 0xdL ^ 0x77ac817a8a99d575L;
        // Only the first request for an index decrypts; later ones return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decrypt("", (byte) 28, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (currentKey >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (currentKey << j * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the plaintext as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * count fixes the pool size; bytesGenerated is shared and accumulates the estimated size of
     * everything generated, and voxelCache encodes the per-version packets.
     */
    public CaptchaGenerator(AntiBotPlugin plugin, Random rng, CallSiteCache voxelCache, AtomicLong bytesGenerated, int count)
            throws CaptchaGenerationException {
        this.nextIndex = new AtomicInteger();
        this.finished = new AtomicBoolean();
        this.entries = new PacketPayload[count];
        // Only three slots are assigned below, so fontCount must match them for the loops over
        // this array.
        Font[] fonts = new Font[fontCount];

        fonts[fontIndex0] = new Font(
                decodeString0(fontNameOffset0, fontNameMask0 ^ fontNameSeed0), fontStyle0, fontSize0);
        fonts[fontIndex1] = new Font(
                decodeString1(CaptchaGenerator.fontNameOffset1, fontNameMask1 ^ fontNameSeed1), fontStyle1,
                fontSize1);
        fonts[fontIndex2] = new Font(
                decodeString2(fontNameOffset2, fontNameMask2 ^ fontNameSeed2), fontStyle2,
                fontSize2);
        // Locals copied for capture by the worker lambdas, which need effectively final values.
        Font[] fonts2 = fonts;
        int length = digitLength;
        // Sets the pool size and is reported in the completion summary.
        int threads = Runtime.getRuntime().availableProcessors();
        ExecutorService threadPool = Executors.newFixedThreadPool(threads);
        // A single renderer and the shared rng are used by all worker tasks at once.
        NbtTagHandler chatAdapter = new NbtTagHandler(rng);
        StopWatch stopWatch2 = new StopWatch();
        // Set before any task is submitted, so the countdown and isReady see the full count from
        // the start.
        this.remaining = new AtomicInteger(count);
        try {
            // Warm-up: renders one number in every font on this thread and discards the images, so
            // a bad font fails here as CaptchaGenerationException, after shutting the pool down,
            // before any task is queued.
            String number = Integer.toString(this.randomValue(rng, length));
            Font[] array2 = fonts2;
            for (int i = array2.length, j = firstFontIndex; j < i; ++j) {
                Font font = array2[j];
                this.renderCaptcha(chatAdapter, rng, number, font);
            }
        } catch (Throwable t) {
            threadPool.shutdown();
            throw new CaptchaGenerationException(t);
        }
        // Queues one task per index; submission may run on the plugin scheduler, but rendering
        // itself runs on pool threads, so entries fill in after the constructor returns.
        Runnable runnable = () -> {
            int i = workerStart;
            while (i < count) {
                // Copies the counter into a final local so each task keeps its own slot index.
                final int idx = i++;
                threadPool.execute(() -> {
                    String captcha = Integer.toString(randomValue(rng, length));
                    // Each entry picks its font at random, independently of the warm-up.
                    Font font = fonts2[rng.nextInt(fonts2.length)];
                    BufferedImage captcha2 = this.renderCaptcha(chatAdapter, rng, captcha, font);
                    MapCanvas mapi = new MapCanvas();
                    mapi.draw(writeX, writeY, captcha2);
                    ByteBufAllocator alloc = BotDetector.getAllocator();
                    ResponsePacket mapPacket = new ResponsePacket(encodeOffset, (byte) encodeMode, mapi.getData());
                    // Per-entry fixed overhead is counted first, then the size of every encoded
                    // buffer below.
                    bytesGenerated.accumulateAndGet(countBonus, Long::sum);
                    bytesGenerated.accumulateAndGet(bonusBase + length + bonusOffset, Long::sum);
                    ProtocolVersion[] getSupportedVersions = ProtocolVersion.values();
                    ByteBuf[] buffers = new ByteBuf[getSupportedVersions.length];
                    int length2 = getSupportedVersions.length;
                    // Only versions at least MINIMUM get an encoded buffer; the others stay null
                    // in the array, which is indexed by enum ordinal so a version's own ordinal
                    // finds its buffer.
                    for (int j = enumStart; j < length2; j++) {
                        ProtocolVersion v = getSupportedVersions[j];
                        if (v.isAtLeast(ProtocolVersion.MINIMUM)) {
                            ByteBuf mapBuffer = voxelCache.encodePacket(alloc, v, mapPacket);
                            buffers[v.ordinal()] = mapBuffer;
                            bytesGenerated.accumulateAndGet(mapBuffer.writerIndex(), Long::sum);
                        }
                    }
                    // An extra buffer holds the packet as written by its own writeTo, independent
                    // of protocol version.
                    ByteBuf mapBuffer2 = alloc.ioBuffer();
                    mapPacket.writeTo(mapBuffer2);
                    bytesGenerated.accumulateAndGet(mapBuffer2.writerIndex(), Long::sum);
                    // The slot is stored before the decrement, so by the time the count reaches
                    // zero every task has stored its entry.
                    this.entries[idx] = new PacketPayload(captcha, buffers, mapBuffer2);
                    // Only the task that takes remaining to zero logs the summary of bytes, entry
                    // count, version count, thread count and elapsed time, then marks the pool
                    // finished and shuts it down.
                    if (this.remaining.decrementAndGet() == 0) {
                        Logger2
                                .log(decodeString3(statusIndex, statusSeedC ^ statusSeedB)
                                        + SizeFormatter.formatBytes(bytesGenerated.get())
                                        + decodeString4(countIndex, statusSeedA)
                                        + TextFormatter.formatLong(count)
                                        + decodeString5(sizeIndex & sizeMask, sizeSeed)
                                        + ProtocolVersion.values().length + decodeString6(totalIndex, totalSeed)
                                        + threads + decodeString7(cpuIndex & cpuMaskA,
                                                cpuMask)
                                        + stopWatch2.formatSeconds() + decodeString8(doneIndex, doneSeed),
                                        new Object[emptyArgCount]);
                        // Any nonzero doneValue marks the generator finished, which isReady checks
                        // first.
                        this.finished.set(doneValue != 0);
                        threadPool.shutdown();
                    }
                });
            }
        };
        // On the SCHEDULED platform type the submitting loop runs on the plugin scheduler;
        // otherwise it runs inline on the constructor's thread.
        if (plugin.getPlatform().getType() == DefaultsHolder.SCHEDULED) {
            plugin.getScheduler(parallelFlag != 0).execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Returns nextInt(bound) plus an offset, with bound = base^length - 1 - factor^(length -
     * exponent) - 1 and offset = sizeBase^(length - sizeOffset); with illustrative inputs base =
     * factor = sizeBase = 2, exponent = sizeOffset = 1 and length 4, bound is 16-1-8-1 = 6 and
     * results run from 8 to 13; a bound at or below zero makes nextInt throw
     * IllegalArgumentException.
     */
    private int randomValue(Random rng, int length) {
        return (int) (rng.nextInt((int) (Math.pow(base, length) - 1.0 - Math.pow(factor, length - exponent) - 1.0))
                + Math.pow(sizeBase, length - sizeOffset));
    }

    /**
     * T is inferred as an unchecked type, so any throwable escapes without wrapping; the declared
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links a call site in cell 0 on first use and invokes it with (index, seedKey); a
     * LinkageError while linking is stored in the cell, so later calls rethrow that same error
     * instead of retrying. Used for the first font's name.
     */
    private static String decodeString0(int index, long seedKey) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(0);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                entry = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(index, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up the bootstrap method of this class with the (Lookup, String, MethodType) Object
     * signature and caches it in cell 1; reflective failures are turned into LinkageErrors so they
     * are cached the same way.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(1);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(CaptchaGenerator.class,
                                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException linkageFailure) {
                entry = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkageFailure));
            } catch (LinkageError linkageFailure) {
                entry = CallSiteLinkage.keep(1, null, linkageFailure);
            }
        }
        return (MethodHandle) entry.get();
    }

    /**
     * Matches the parameter list of the bootstrap method c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] bootstrapParameters = {
                MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(Object.class, bootstrapParameters);
    }

    /**
     * (int, long) String, the exact type invokeExact requires in the decodeString methods; site
     * also checks the linked target against it.
     */
    private static MethodType stringCallType() {
        Class<?>[] stringCallParameters = {
                Integer.TYPE, Long.TYPE
        };
        return MethodType.methodType(String.class, stringCallParameters);
    }

    /**
     * Same linking as decodeString0, cached in cell 2; decodes the second font's name.
     */
    private static String decodeString1(int index, long seedKey) {
        CallSiteLinkage entry = CallSiteLinkage.cells.get(2);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                entry = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget()
                    .invokeExact(index, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; decodes the third font's name.
     */
    private static String decodeString2(int index, long seedKey) {
        CallSiteLinkage callEntry = CallSiteLinkage.cells.get(3);
        if (callEntry == null) {
            try {
                callEntry = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                callEntry = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callEntry.get()).getTarget()
                    .invokeExact(index, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; first piece of the completion summary, placed before the byte total.
     */
    private static String decodeString3(int index, long seedKey) {
        CallSiteLinkage callEntry = CallSiteLinkage.cells.get(4);
        if (callEntry == null) {
            try {
                callEntry = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                callEntry = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callEntry.get()).getTarget()
                    .invokeExact(index, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; summary piece that precedes the entry count.
     */
    private static String decodeString4(int index, long seedKey) {
        CallSiteLinkage callEntry = CallSiteLinkage.cells.get(5);
        if (callEntry == null) {
            try {
                callEntry = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                callEntry = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callEntry.get()).getTarget()
                    .invokeExact(index, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; summary piece that precedes the protocol version count.
     */
    private static String decodeString5(int index, long seedKey) {
        CallSiteLinkage callEntry = CallSiteLinkage.cells.get(6);
        if (callEntry == null) {
            try {
                callEntry = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                callEntry = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callEntry.get()).getTarget()
                    .invokeExact(index, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; summary piece that precedes the thread count.
     */
    private static String decodeString6(int index, long seedKey) {
        CallSiteLinkage callEntry = CallSiteLinkage.cells.get(7);
        if (callEntry == null) {
            try {
                callEntry = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                callEntry = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callEntry.get()).getTarget()
                    .invokeExact(index, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; summary piece that precedes the elapsed time.
     */
    private static String decodeString7(int index, long seedKey) {
        CallSiteLinkage callEntry = CallSiteLinkage.cells.get(8);
        if (callEntry == null) {
            try {
                callEntry = CallSiteLinkage.keep(8, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                callEntry = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callEntry.get()).getTarget()
                    .invokeExact(index, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; closing piece of the summary.
     */
    private static String decodeString8(int index, long seedKey) {
        CallSiteLinkage callEntry = CallSiteLinkage.cells.get(9);
        if (callEntry == null) {
            try {
                callEntry = CallSiteLinkage.keep(9, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError failure) {
                callEntry = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) callEntry.get()).getTarget()
                    .invokeExact(index, seedKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Per-cell holder of either a linked value or the LinkageError raised while linking; ten cells
     * cover the bootstrap handle and the nine decode call sites.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored holder, and the re-read makes racing threads
            // all use that same one.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link rethrows its stored error on every use.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals the requested type in args[2]; Errors pass through and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (linked instanceof CallSite) {
                    if (!((CallSite) linked).getTarget().type().equals(args[2]))
                        throw new WrongMethodTypeException();
                } else
                    throw new ClassCastException();
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through the identity handle of the class in args[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception kind picks
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
         * IncompatibleClassChangeError, with the original or its cause attached.
         */
        static LinkageError failure(ReflectiveOperationException reflectionFailure) {
            if (reflectionFailure.getCause() instanceof LinkageError)
                return (LinkageError) reflectionFailure.getCause();
            LinkageError result = new IncompatibleClassChangeError(reflectionFailure.getMessage());
            if (reflectionFailure instanceof IllegalAccessException)
                result = new IllegalAccessError(reflectionFailure.getMessage());
            if (reflectionFailure instanceof NoSuchMethodException)
                result = new NoSuchMethodError(reflectionFailure.getMessage());
            if (reflectionFailure instanceof NoSuchFieldException)
                result = new NoSuchFieldError(reflectionFailure.getMessage());
            result.initCause(
                    reflectionFailure.getCause() == null ? reflectionFailure : reflectionFailure.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrow, kept inside the holder class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Slot served when a requested one is still empty, and the slot the cursor resets to past the
     * end.
     */
    private static int fallbackIndex;
    private static int wrapIndex;
    /**
     * Inputs to the bound and offset formula in randomValue.
     */
    private static double base;
    private static double factor;
    private static int exponent;
    /**
     * Lengths of decryptedStrings and encryptedStrings.
     */
    private static int entryCount;
    private static int stringCount;
    private static double sizeBase;
    private static int sizeOffset;
    /**
     * First ProtocolVersion index visited when encoding per-version buffers.
     */
    private static int enumStart;
    /**
     * Index and key parts passed to decodeString3 to decodeString8 for the summary pieces; some
     * indices are masked before the call.
     */
    private static int statusIndex;
    private static long statusSeedC;
    private static long statusSeedB;
    private static int countIndex;
    private static long statusSeedA;
    private static int sizeIndex;
    private static int sizeMask;
    private static long sizeSeed;
    private static int totalIndex;
    private static long totalSeed;
    private static int cpuIndex;
    private static int cpuMaskA;
    private static long cpuMask;
    private static int doneIndex;
    private static long doneSeed;
    /**
     * Length of the argument array passed to the summary log call.
     */
    private static int emptyArgCount;
    private static int doneValue;
    /**
     * Point at which the rendered captcha is drawn onto the map canvas.
     */
    private static int writeX;
    private static int writeY;
    /**
     * Shared round-robin cursor for nextPayload.
     */
    private final AtomicInteger nextIndex;
    /**
     * One slot per captcha, written once by its worker task.
     */
    private final PacketPayload[] entries;
    /**
     * Tasks still outstanding; reaching zero triggers the summary and shutdown.
     */
    private final AtomicInteger remaining;
    /**
     * Set once by the task that completes the pool.
     */
    private final AtomicBoolean finished;

}
