/*
 * Builds a fixed set of map-packet captchas in the background and hands them out one after
 * another. The constructor makes three fonts, test-renders a sample with each, then submits one
 * task per slot to a thread pool sized to the processor count. Each task renders a random number
 * into an image, draws it onto a MapCanvas, encodes a MapDataPacket for each ProtocolVersion from
 * BASELINE up, and stores the result in its slot. The counters pending and done track progress for
 * isAvailable, while next() walks the slots with a shared cursor. Font names and log labels come
 * from an encrypted table that method a decrypts lazily, reached through call sites cached in
 * CallSiteCache.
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

public class PartList {
    private static int packedInt102;
    private static long packedInt53;
    private static int packedLong26;
    private static int packedInt25;
    private static long packedInt83;
    private static int packedInt88;
    private static long packedInt24;
    private static int packedInt26;
    /**
     * Number of slots whose task has not yet finished; it starts at the slot count and the task
     * that brings it to zero does the final logging and pool shutdown.
     */
    private final AtomicInteger pending;
    private static int packedInt64;
    private static double packedInt91;
    private static int packedLong58;
    private static int packedInt22;
    private static int packedLong40;
    private static int processorsLabelIndex;
    private static int messageIndexMask;
    private static int imageWidth;
    private static int exponentOffset;
    private static long firstFontNameKey;
    private static int drawY;
    private static int fontLoopStart;
    private static int secondFontSlot;
    private static int packetFlag;
    private static int wrapIndex;
    private static int drawX;
    private static long totalKeyMask;
    private static int secondFontSize;
    private static int captchaLength;
    private static long generatorLabelMask;
    /**
     * Set once by the last generation task, so isAvailable can tell a finished run from one still
     * in progress.
     */
    private final AtomicBoolean done = new AtomicBoolean();
    private static int packedInt135;
    private static int packedIntB;
    private static int packedInt30;
    private static long packedInt126;
    /**
     * One entry per requested captcha, filled by pool threads at the index each task was given;
     * entries stay null until their task stores them.
     */
    private final PrefixedBuffer[] captchas;
    private static int packedInt01;
    private static int packedInt35;
    private static int packedInt36;
    private static int packedInt65;
    private static double packedInt73;
    private static long packedLong90;
    private static int packedInt52;
    private static int packedInt137;
    private static int packedInt99;
    private static int packedLong55;
    private static int packedLong76;
    private static long packedInt88Long;
    private static long packedInt109Long;
    private static int packedLong29;
    /**
     * Field initializers run in textual order before the static block, so this value is ready when
     * the constructor uses it as the font array length; it must exceed every font slot index
     * written there.
     */
    private static int xorKeyUnused = (-1073741824 >>> 222 | -1073741824 << -222) & ~0;
    /**
     * Cursor for next(), shared by all callers; getAndIncrement hands each call a distinct index
     * until it is reset.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();
    private static int packedLong73;
    private static long packedLong20;
    private static int packedInt06;
    private static int packedLong36;
    private static int packedInt21Alt;
    private static long packedLong49;
    private static int packedInt134;
    private static int packedLong71;
    private static long packedInt92;
    private static int packedLong53;
    private static long packedInt117;
    private static int packedInt110;
    private static double packedInt120;
    private static int packedInt67;
    private static int packedLong42;
    private static int packedInt32;
    private static int packedInt94;
    private static long xorKeyB;
    private static int packedInt14;
    private static int packedInt139;
    private static int packedLong33;
    private static int packedLong67;
    /**
     * Base64 ciphertexts filled by initStrings and read by method a at the same index that caches
     * the plaintext in decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static long packedLong03;
    private static int packedLong97;
    private static int packedInt131;

    static {
        // Each value here is either a bit reversal or a rotate right written as x >>> n | x << -n,
        // where ~n + 1 equals -n and Java takes int shift counts mod 32; for example rotating
        // 0x80000001 right by 1 gives 0xC0000000, and the trailing & ~0 leaves the value
        // unchanged.
        packedIntB = Integer.reverse(0);
        packedInt36 = 0 >>> 73 | 0 << -73;
        firstFontNameKey = Long.reverse(8089574202153257041L);
        xorKeyB = Long.reverse(144115188075855872L);
        packedLong73 = 0 >>> 15 | 0 << ~15 + 1;
        packedInt25 = Integer.reverse(1275068416);
        secondFontSlot = 8388608 >>> 55 | 8388608 << -55;
        packedLong97 = Integer.reverse(Integer.MIN_VALUE);
        packedInt35 = Integer.reverse(-1);
        packedLong90 = Long.reverse(8233689390229112913L);
        packedInt139 = Integer.reverse(0);
        secondFontSize = Integer.reverse(1275068416);
        packedLong29 = Integer.reverse(1073741824);
        packedInt65 = 4194304 >>> 149 | 4194304 << ~149 + 1;
        packedInt83 = Long.reverse(8233689390229112913L);
        packedInt102 = Integer.reverse(Integer.MIN_VALUE);
        packedLong58 = Integer.reverse(1275068416);
        captchaLength = Integer.reverse(-1610612736);
        fontLoopStart = (0 >>> 215 | 0 << -215) & ~0;
        packedLong33 = Integer.reverse(0);
        packedLong67 = 262144 >>> 139 | 262144 << -139;
        packedInt67 = 1024 >>> 195 | 1024 << ~195 + 1;
        imageWidth = Integer.reverse(16777216);
        packedInt94 = 524288 >>> 76 | 524288 << -76;
        packedInt22 = Integer.reverse(-1610612736);
        packedInt135 = Integer.reverse(0);
        packedInt88 = 0 >>> 143 | 0 << ~143 + 1;
        packedInt26 = Integer.reverse(16777216);
        packedLong40 = 4096 >>> 101 | 4096 << -101;
        drawX = (81920 >>> 46 | 81920 << -46) & ~0;
        drawY = 1073741825 >>> 94 | 1073741825 << ~94 + 1;
        packedInt110 = 1 >>> 128 | 1 << -128;
        packedInt99 = (0 >>> 99 | 0 << -99) & ~0;
        wrapIndex = 0 >>> 253 | 0 << -253;
        packedLong76 = (0 >>> 0 | 0 << -0) & ~0;
        packedInt120 = Double.longBitsToDouble(Long.reverse(9218L));
        packedInt91 = Double.longBitsToDouble(Long.reverse(9218L));
        packedLong42 = Integer.reverse(Integer.MIN_VALUE);
        packedInt73 = Double.longBitsToDouble(Long.reverse(9218L));
        exponentOffset = Integer.reverse(Integer.MIN_VALUE);
        packedInt01 = Integer.reverse(0);
        packedInt32 = Integer.reverse(0);
        packedLong53 = 0 >>> 46 | 0 << -46;
        packedInt134 = (0 >>> 68 | 0 << -68) & ~0;
        packetFlag = (0 >>> 24 | 0 << ~24 + 1) & ~0;
        packedInt92 = Long.reverse(1152921504606846976L);
        packedInt30 = Integer.reverse(268435456);
        packedLong55 = (536870912 >>> 91 | 536870912 << -91) & ~0;
        packedInt21Alt = Integer.reverse(0);
        packedInt14 = 98304 >>> 15 | 98304 << ~15 + 1;
        messageIndexMask = (-1 >>> 64 | -1 << ~64 + 1) & ~0;
        packedLong20 = Long.reverse(8233689390229112913L);
        packedLong36 = Integer.reverse(536870912);
        packedInt53 = Long.reverse(8089574202153257041L);
        totalKeyMask = Long.reverse(144115188075855872L);
        packedInt52 = 320 >>> 134 | 320 << ~134 + 1;
        packedLong71 = Integer.reverse(-1);
        packedInt88Long = Long.reverse(8233689390229112913L);
        processorsLabelIndex = Integer.reverse(1610612736);
        packedInt109Long = Long.reverse(8089574202153257041L);
        packedInt24 = Long.reverse(144115188075855872L);
        packedLong26 = Integer.reverse(-536870912);
        packedInt126 = Long.reverse(8089574202153257041L);
        generatorLabelMask = Long.reverse(144115188075855872L);
        packedInt64 = 262144 >>> 15 | 262144 << -15;
        packedInt117 = Long.reverse(8089574202153257041L);
        packedLong03 = Long.reverse(144115188075855872L);
        packedInt137 = 16 >>> 4 | 16 << -4;
        packedInt06 = Integer.reverse(-1879048192);
        packedInt131 = Integer.reverse(-1879048192);
        // Both tables must exist before initStrings runs, since it writes encryptedStrings entries
        // 0 through 8 and method a indexes decryptedStrings with the same numbers.
        decryptedStrings = new String[packedInt06];
        encryptedStrings = new String[packedInt131];
        initStrings();
    }

    public PartList(AntiBotCore core, Random random, PacketEncoder encoder, AtomicLong totalBytes, int count)
            throws CaptchaGenerationException {
        // Sized to the caller's count, which fixes how many tasks are submitted and the range
        // next() cycles through.
        captchas = new PrefixedBuffer[count];
        Font[] fonts = new Font[xorKeyUnused];
        // Each font name is decrypted through its own decryptString method, whose int and long
        // arguments pick the table entry and build the key inside method a.
        fonts[packedIntB] = new Font(decryptString0(packedInt36, firstFontNameKey ^ xorKeyB), packedLong73, packedInt25);
        fonts[secondFontSlot] = new Font(decryptString1(packedLong97 & packedInt35, packedLong90), packedInt139,
                secondFontSize);
        fonts[packedLong29] = new Font(decryptString2(packedInt65, packedInt83), packedInt102, packedLong58);
        int digits = captchaLength;
        // The same processor count is reported in the completion log line.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        ExecutorService service = Executors.newFixedThreadPool(availableProcessors);
        CaptchaRenderer renderer = new CaptchaRenderer(random);
        Stopwatch stopwatch = new Stopwatch();
        // Must be set before any task is submitted, because each task decrements it and the one
        // reaching zero shuts the pool down.
        this.pending = new AtomicInteger(count);
        try {
            // Render once with every font so a broken font fails here instead of in the workers
            String sample = Integer.toString(randomNumber(random, digits));
            int fontCount = fonts.length;
            // Any Throwable from these renders reaches the catch below, so a bad font aborts
            // construction before any slot task is queued.
            for (int index = fontLoopStart; index < fontCount; index++) {
                createImage(renderer, random, sample, fonts[index]);
            }
        } catch (Throwable e) {
            // Nothing has been submitted yet, so shutting the pool here leaves no work behind
            // before the failure is wrapped and thrown.
            service.shutdown();
            throw new CaptchaGenerationException(e);
        }
        // Submits one task per slot; it runs either inline or on the platform scheduler, so the
        // constructor can return before any slot is filled.
        Runnable runnable = () -> {
            int index = packedInt01;
            while (true) {
                if (index >= count) {
                    return;
                }
                // Copied into an effectively final local because the lambda below cannot capture
                // the loop variable that is incremented afterwards.
                final int slot = index;
                service.execute(() -> {
                    // The code text is stored with the buffers so callers can compare an answer to
                    // the number that was drawn.
                    String code = Integer.toString(randomNumber(random, digits));
                    // Picks one of the fonts at random per captcha; the shared Random is used by
                    // every pool thread at once.
                    BufferedImage image = createImage(renderer, random, code,
                            fonts[random.nextInt(fonts.length)]);
                    MapCanvas canvas = new MapCanvas();
                    // The canvas turns the image into map data, which becomes the payload of the
                    // packet built next.
                    canvas.draw(packedInt32, packedLong53, image);
                    ByteBufAllocator allocator = BufferAllocators.allocator();
                    MapDataPacket packet = new MapDataPacket(packedInt134, (byte) packetFlag, canvas.getData());
                    // The byte total adds a fixed amount per captcha, an amount that grows with
                    // the digit count, and then the actual writer index of every buffer produced
                    // below.
                    totalBytes.accumulateAndGet(packedInt92, Long::sum);
                    totalBytes.accumulateAndGet(packedInt30 + digits + packedLong55, Long::sum);
                    ProtocolVersion[] versions = ProtocolVersion.values();
                    ByteBuf[] buffers = new ByteBuf[versions.length];
                    int versionCount = versions.length;
                    // Walks every protocol version so the buffers array can be indexed directly by
                    // ordinal, since values() returns constants in ordinal order.
                    for (int versionIndex = packedInt21Alt; versionIndex < versionCount; versionIndex++) {
                        ProtocolVersion version = versions[versionIndex];
                        // Versions older than BASELINE are not encoded, so their entries in
                        // buffers stay null and readers of PrefixedBuffer must allow for that.
                        if (version.isAtLeast(ProtocolVersion.BASELINE)) {
                            ByteBuf buffer = encoder.encode(allocator, version, packet);
                            buffers[version.ordinal()] = buffer;
                            totalBytes.accumulateAndGet(buffer.writerIndex(), Long::sum);
                        }
                    }
                    // A separate buffer written by the packet itself, independent of the
                    // per-version encoder, is kept alongside the encoded ones.
                    ByteBuf buffer = allocator.ioBuffer();
                    packet.write(buffer);
                    totalBytes.accumulateAndGet(buffer.writerIndex(), Long::sum);
                    // Each task writes only its own slot, so no two tasks ever store into the same
                    // index.
                    captchas[slot] = new PrefixedBuffer(code, buffers, buffer);
                    // Only the task that finishes last sees zero here, since pending counts
                    // completions; it logs size, slot count, version count, processor count and
                    // elapsed time.
                    if (this.pending.decrementAndGet() == 0) {
                        Console.info(decryptString3(packedInt14 & messageIndexMask, packedLong20)
                                + ByteSizes.format(totalBytes.get()) + decryptString4(packedLong36, packedInt53 ^ totalKeyMask)
                                + Numbers.format(count) + decryptString5(packedInt52 & packedLong71, packedInt88Long)
                                + ProtocolVersion.values().length + decryptString6(processorsLabelIndex, packedInt109Long ^ packedInt24)
                                + availableProcessors + decryptString7(packedLong26, packedInt126 ^ generatorLabelMask)
                                + stopwatch.elapsed() + decryptString8(packedInt64, packedInt117 ^ packedLong03));
                        // The flag value comes from a static constant tested against zero rather
                        // than a literal.
                        done.set(packedInt137 != 0);
                        // By the time pending reaches zero every task has been submitted and has
                        // run, so shutdown cannot reject further work.
                        service.shutdown();
                    }
                });
                index++;
            }
        };
        // On a SCHEDULED platform the submission loop is handed to the core scheduler with a flag
        // taken from a static constant; otherwise it runs on the calling thread.
        if (core.getPlatform().getType() == PlatformType.SCHEDULED) {
            core.getScheduler().runTask(packedLong33 != 0, runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Fills encryptedStrings during class initialization; any failure is rethrown unchecked and so
     * surfaces from the static block as the class fails to initialize.
     */
    private static void initStrings() {
        try {
            packedLong49 = -8497657004778601970L;
            // The same XOR constant is used in method a, so keys built here and there come from
            // the same derivation.
            long key = packedLong49 ^ 0xE9AEB62976504EFEL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Splits the long into eight big-endian bytes: byte 0 takes the top 8 bits and byte i
            // shifts its 8 bits to the top before taking them, so 0x0102030405060708 yields 01, 02
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            // The IV is eight zero bytes, the same in method a, so decryption depends only on the
            // key.
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // With a bound of 1 the body runs once with index 0, which writes entries 0 through 8,
            // so the table length must be at least nine.
            for (int index = 0; index < 1; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoderE.unscramble("", (byte) 34, 67);
                        encryptedStrings[1] = DescriptorDecoder.unpack("", (byte) 34, 70);
                        encryptedStrings[2] = StringDecoderC2.decode("", (byte) 34, 65);
                        encryptedStrings[3] = DescriptorDecoder.reveal("", (byte) 34, 68);
                        encryptedStrings[4] = StringDecoderC.restore("", (byte) 34, 69);
                        encryptedStrings[5] = DescriptorDecryptor.unpack("", (byte) 34, 70);
                        encryptedStrings[6] = StringTableA.restore("", (byte) 34, 69);
                        encryptedStrings[7] = StringDecoderC2.unpack("", (byte) 34, 70);
                        encryptedStrings[8] = DescriptorText.unmask("", (byte) 34, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE.unmask("", (byte) 34, 66);
                        encryptedStrings[1] = DescriptorDecryptor.reveal("", (byte) 34, 68);
                        encryptedStrings[2] = ReflectionUtil.unpack("", (byte) 34, 70);
                        encryptedStrings[3] = EncodedStrings01.unpack("", (byte) 34, 70);
                        encryptedStrings[4] = StringDecoderA.restore("", (byte) 34, 69);
                        encryptedStrings[5] = StringDecryptorP.reveal("", (byte) 34, 68);
                        encryptedStrings[6] = StringDecoderC2.decode("", (byte) 34, 65);
                        encryptedStrings[7] = StringDecoderE.restore("", (byte) 34, 69);
                        encryptedStrings[8] = CipherStringDecoderE.decode("", (byte) 34, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderH.reveal("", (byte) 34, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderG.decode("", (byte) 34, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Passes the original throwable on without wrapping it and without the method having
            // to declare checked exceptions.
            throw rethrow(throwable);
        }
    }

    // Looked up by this name from bootstrap(), so it must keep it
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's mask is XORed with two constants to get the 64-bit key, so each caller must
        // pass exactly the mask paired with its index.
        long key = mask ^ 0x40L ^ 0xE9AEB62976504EFEL;
        // Plaintext is cached per index, so only the first call for an index pays for cipher setup
        // and decryption.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Provider lookup failures become an unchecked exception whose message comes from
                // another decoder.
                throw new RuntimeException(StringDecoderI2.restore("", (byte) 97, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Decodes the Base64 text, decrypts it and reads the bytes as UTF-8; a bad key or
            // ciphertext throws BadPaddingException or IllegalBlockSizeException out of this
            // method.
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        // Later calls with the same index return this cached string regardless of the mask they
        // pass.
        return decryptedStrings[index];
    }

    /**
     * Allocated in the static block before initStrings runs, with one entry per encrypted string.
     */
    private static String[] decryptedStrings;

    /**
     * Links a decryptString call: it finds a static method of this class by name and descriptor,
     * adapts it with asType to the requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PartList.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ReflectionUtil.restore("", (byte) 91, 69),
                            PartList.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message joins decoded text with the requested name and type, and keeps the
            // lookup failure as the cause.
            throw new RuntimeException(BootstrapText.unpack("", (byte) 91, 70) + name
                    + StringDecoderC2.unmask("", (byte) 91, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Returns captchas in turn; once the cursor passes the end it restarts at wrapIndex, and an
     * empty slot redirects to the slot at packedLong76.
     */
    public PrefixedBuffer next() {
        int index = nextIndex.getAndIncrement();
        if (index >= captchas.length) {
            // Resets the shared cursor and uses the reset value for this call, so the call that
            // overflows still gets a slot.
            nextIndex.set(index = wrapIndex);
        }
        PrefixedBuffer captcha = captchas[index];
        // Happens while background tasks are still filling slots; if the fallback slot is still
        // empty too, null is returned.
        if (captcha == null) {
            // Slot not generated yet, fall back to the first one
            int first;
            nextIndex.set(first = packedLong76);
            captcha = captchas[first];
        }
        return captcha;
    }

    /**
     * Renders the code with the given font in a random color and paints it onto a white image
     * whose size and type come from static constants.
     */
    private BufferedImage createImage(CaptchaRenderer renderer, Random random, String code, Font font) {
        int width = packedLong67;
        int height = packedInt67;
        BufferedImage image = new BufferedImage(imageWidth, packedInt94, packedInt22);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        // Clears to the background color set on the line above, so the image starts white before
        // the text is drawn.
        graphics.clearRect(packedInt135, packedInt88, packedInt26, packedLong40);
        BufferedImage text = renderer.render(font, Colors.random(random), code);
        // The text image is drawn at its own width and height, so text larger than the canvas is
        // cut off at the edges.
        graphics.drawImage(text, drawX, drawY, text.getWidth(), text.getHeight(), null);
        graphics.dispose();
        return image;
    }

    /**
     * Draws from nextInt with a bound built from powers of the same base and adds another power as
     * an offset; nextInt throws IllegalArgumentException if that bound is not positive, and the
     * sum is truncated to int.
     */
    private int randomNumber(Random random, int digits) {
        return (int) (random.nextInt((int) (Math.pow(packedInt120, digits) - 1.0
                - Math.pow(packedInt91, digits - packedLong42) - 1.0)) + Math.pow(packedInt73, digits - exponentOffset));
    }

    public boolean isAvailable() {
        // The && binds tighter than ?:, so the first bit is tested only while done is false and no
        // task has yet lowered pending below the slot count; otherwise the low bit of packedInt110
        // decides.
        return !done.get() && captchas.length <= pending.get() ? (packedInt99 & 1) != 0 : (packedInt110 & 1) != 0;
    }

    /**
     * The type argument is inferred as an unchecked type, so a checked throwable passes through
     * undeclared; the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0; the first call links a call site through bootstrapHandle and caches either it
     * or the LinkageError, and every later call reuses that cell.
     */
    private static String decryptString0(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        // Two threads may both link here; keep lets the first stored result win and returns it to
        // both.
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()),
                        null);
            } catch (LinkageError error) {
                // A cached error makes every later call on this cell throw the same LinkageError
                // instead of trying again.
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, so the argument types and
            // the String cast must match decryptType.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw without wrapping, in the same way as rethrow.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap method once and caches it in cell 1, which all decryptString methods
     * share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(PartList.class,
                                "",
                                bootstrapType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            } catch (ReflectiveOperationException exception) {
                // Reflective failures are turned into a LinkageError so they can be cached and
                // rethrown like other linkage failures.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches bootstrap's signature: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Matches method a, taking an int index and a long mask and returning String.
     */
    private static MethodType decryptType() {
        Class<?>[] types = new Class<?>[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking and invocation as decryptString0, using cell 2; each method needs its own cell
     * so their call sites do not overwrite one another.
     */
    private static String decryptString1(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3.
     */
    private static String decryptString2(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4; used for the first label in the completion log.
     */
    private static String decryptString3(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 5.
     */
    private static String decryptString4(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 6.
     */
    private static String decryptString5(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 7.
     */
    private static String decryptString6(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 8.
     */
    private static String decryptString7(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 9, the last index the cells array holds.
     */
    private static String decryptString8(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()),
                        null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a failure is remembered
     * and rethrown just as a success is reused.
     */
    private static final class CallSiteCache {
        /**
         * Ten cells: index 1 holds the bootstrap handle and indices 0 and 2 to 9 hold the call
         * sites of the decryptString methods.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race the first result stays and
         * the caller gets whatever the cell holds, not necessarily its own replacement.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            CallSiteCache replacement = new CallSiteCache(value, error);
            cells.compareAndSet(index, null, replacement);
            return cells.get(index);
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, invokes it, then passes the
         * result through an identity handle of the class in arguments[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                boolean lookupFirst = bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class;
                if (!lookupFirst) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes the bootstrap and accepts the result only if it is a CallSite; Errors pass
         * through, other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target's type must equal the requested type in arguments[2] exactly, or
                // WrongMethodTypeException is thrown and then wrapped.
                if (((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    return callSite;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Uses the exception's own cause if it already is a LinkageError; otherwise picks the
         * matching error type, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                failure = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the original cause when there is one, else the reflective exception
            // itself, so the stack trace leads back to the lookup failure.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        /**
         * Throws the stored error on every call, so a cell that failed once keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Same undeclared rethrow as the outer rethrow, used after a call site's target has
         * thrown.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
