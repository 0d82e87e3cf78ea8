/*
 * Builds a fixed pool of captcha layers ahead of time and hands them out in turn through next().
 * The constructor creates the fonts and renders warm-up images on the calling thread. It then
 * queues one task per layer on a fixed thread pool, either directly or through the session's
 * scheduler when that scheduler is in async mode. Each task draws random numeric text, encodes it
 * into per-part packets and a body buffer, stores the CaptchaLayer in its own slot of the shared
 * layers array, and adds its byte counts to the shared totalBytes counter; the task that brings
 * remaining to zero logs a summary, sets ready and shuts the pool down. Numeric settings are
 * static fields computed when the class loads, and font names and log text come through lazily
 * linked call sites kept in CallLinkage that lead to the static method a, which decrypts a table
 * entry once and caches it.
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

/**
 * Instances own one pool of layers and the counters that track it; every static int, long and
 * double field below is a setting read by the methods and is assigned only in the static
 * initializer.
 */
public class ListTag {
    private static int decodedTableSize;
    private static int clearX;
    private static long decodedCache;
    private static long summarySizeKey;
    private static int textTrailerBytes;
    private static long summaryPrefixKey;
    private static int drawY;
    private static int secondFontSlot;
    private static int summaryPartsIndex;
    private static int thirdFontNameIndex;
    private static int keyHighPart;
    private static int firstFontSlot;
    private static long summaryTimeKey;
    private static int clearY;
    private static int emptyResult;
    private static int imageType;
    private static int secondFontNameMask;
    /**
     * Sized to the requested count up front but filled by worker tasks as they finish, so a slot
     * stays null until its task has stored its layer, which is why next() checks for null.
     */
    private final CaptchaLayer[] layers;
    private static long summaryCountMask;
    private static int summaryThreadsIndex;
    private static int encodedSize;
    /**
     * Starts at the requested count and is decremented once per stored layer, so it reaches zero
     * exactly once, in the last task to finish.
     */
    private final AtomicInteger remaining;
    private static int availableResult;
    private static int renderWidth;
    private static long summaryThreadsKey;
    private static int encodedCount;
    private static long thirdFontNameMask;
    private static int zeroIndex;
    private static int textHeaderBytes;
    private static int thirdFontSize;
    private static int logArgCount;
    private static int lowerBoundShift;
    private static int cachedLinks;
    private static long summaryCountKey;
    private static int clearWidth;
    private static int summaryCountIndex;
    private static int secondFontSize;
    private static long secondFontNameKey;
    /**
     * Parallel to decodedTable by index: this array holds the Base64 ciphertext, and decodedTable
     * holds the decrypted text once an entry has been asked for.
     */
    private static String[] encodedStrings;
    private static int bufferX;
    private static int imageHeight;
    private static int stringCacheSize;
    private static int drawX;
    private static int bufferY;
    private static String[] decodedTable;
    private static int clearHeight;
    private static long thirdFontNameKey;
    private static int thirdFontStyle;
    /**
     * Written only by the task that finishes the last layer; hasFlag reads it together with
     * remaining.
     */
    private final AtomicBoolean ready;
    private static int firstPartIndex;
    private static double digitBase;
    private static int imageWidth;
    private static int offsetShift;
    private static double offsetBase;
    private static long firstFontNameMask;
    private static int firstLayerIndex;
    private static int readyFlag;
    private static int encodedTableSize;
    private static int firstFontNameIndex;
    private static double lowerBoundBase;
    private static long summaryPrefixMask;
    private static int summaryTimeIndex;
    private static int writerFlags;
    private static long summaryPartsKey;
    private static long headerBytes;
    private static int cacheSize;
    private static int thirdFontSlot;
    private static int secondFontStyle;
    private static int keyMidPart;
    private static int asyncFlag;
    private static int writerId;
    /**
     * Shared cursor for next(); getAndIncrement gives concurrent callers distinct slots until the
     * cursor passes the end of the array.
     */
    private final AtomicInteger indexCounter;
    private static int summarySizeIndex;
    private static int keyLowPart;
    private static int summaryPrefixIndex;
    private static long firstFontNameKey;

    // Constants are kept in an encoded form and decoded when the class loads.
    static {
        // Each assignment here derives one constant from a literal by rotating or bit-reversing
        // it, and the methods read only these fields, so changing a literal changes behaviour
        // everywhere its field is used.
        ListTag.zeroIndex = 100663296 >>> 57 | 100663296 << ~57 + 1;
        ListTag.firstFontSlot = 0 >>> 147 | 0 << ~147 + 1;
        ListTag.firstFontNameIndex = Integer.reverse(0);
        ListTag.firstFontNameKey = Long.reverse(856058153216343731L);
        ListTag.firstFontNameMask = Long.reverse(-4323455642275676160L);
        ListTag.cachedLinks = (0 >>> 162 | 0 << -162) & ~0;
        ListTag.keyLowPart = (6553600 >>> 49 | 6553600 << ~49 + 1) & ~0;
        ListTag.secondFontSlot = Integer.reverse(Integer.MIN_VALUE);
        ListTag.keyMidPart = 67108864 >>> 186 | 67108864 << -186;
        ListTag.secondFontNameMask = (-1 >>> 38 | -1 << ~38 + 1) & ~0;
        ListTag.secondFontNameKey = Long.reverse(-3467397489059332429L);
        ListTag.secondFontStyle = 0 >>> 68 | 0 << ~68 + 1;
        ListTag.secondFontSize = Integer.reverse(1275068416);
        ListTag.thirdFontSlot = (1048576 >>> 211 | 1048576 << ~211 + 1) & ~0;
        ListTag.thirdFontNameIndex = Integer.reverse(1073741824);
        ListTag.thirdFontNameKey = Long.reverse(856058153216343731L);
        ListTag.thirdFontNameMask = Long.reverse(-4323455642275676160L);
        ListTag.thirdFontStyle = Integer.reverse(Integer.MIN_VALUE);
        ListTag.thirdFontSize = (419430400 >>> 183 | 419430400 << ~183 + 1) & ~0;
        ListTag.keyHighPart = Integer.reverse(-1610612736);
        ListTag.cacheSize = (0 >>> 39 | 0 << -39) & ~0;
        ListTag.asyncFlag = Integer.reverse(0);
        ListTag.renderWidth = (128 >>> 96 | 128 << -96) & ~0;
        ListTag.encodedSize = Integer.reverse(16777216);
        ListTag.imageWidth = (4194304 >>> 111 | 4194304 << -111) & ~0;
        ListTag.imageHeight = (131072 >>> 170 | 131072 << -170) & ~0;
        ListTag.imageType = (5 >>> 224 | 5 << ~224 + 1) & ~0;
        ListTag.clearX = 0 >>> 52 | 0 << ~52 + 1;
        ListTag.clearY = (0 >>> 192 | 0 << ~192 + 1) & ~0;
        ListTag.clearWidth = Integer.reverse(16777216);
        ListTag.clearHeight = 16384 >>> 231 | 16384 << ~231 + 1;
        ListTag.drawX = 5242880 >>> 180 | 5242880 << ~180 + 1;
        ListTag.drawY = Integer.reverse(-1610612736);
        ListTag.availableResult = Integer.reverse(Integer.MIN_VALUE);
        ListTag.emptyResult = (0 >>> 92 | 0 << -92) & ~0;
        ListTag.stringCacheSize = 0 >>> 50 | 0 << -50;
        ListTag.encodedCount = Integer.reverse(0);
        ListTag.digitBase = Double.longBitsToDouble(Long.reverse(9218L));
        ListTag.lowerBoundBase = Double.longBitsToDouble(Long.reverse(9218L));
        ListTag.lowerBoundShift = (1024 >>> 106 | 1024 << -106) & ~0;
        ListTag.offsetBase = Double.longBitsToDouble(Long.reverse(9218L));
        ListTag.offsetShift = Integer.reverse(Integer.MIN_VALUE);
        ListTag.firstLayerIndex = (0 >>> 222 | 0 << ~222 + 1) & ~0;
        ListTag.bufferX = Integer.reverse(0);
        ListTag.bufferY = 0 >>> 131 | 0 << ~131 + 1;
        ListTag.writerId = Integer.reverse(0);
        ListTag.writerFlags = Integer.reverse(0);
        ListTag.headerBytes = Long.reverse(1152921504606846976L);
        ListTag.textHeaderBytes = 128 >>> 196 | 128 << -196;
        ListTag.textTrailerBytes = 16 >>> 130 | 16 << -130;
        ListTag.firstPartIndex = Integer.reverse(0);
        ListTag.summaryPrefixIndex = Integer.reverse(-1073741824);
        ListTag.summaryPrefixKey = Long.reverse(856058153216343731L);
        ListTag.summaryPrefixMask = Long.reverse(-4323455642275676160L);
        ListTag.summarySizeIndex = 33554432 >>> 87 | 33554432 << ~87 + 1;
        ListTag.summarySizeKey = Long.reverse(-3467397489059332429L);
        ListTag.summaryCountIndex = Integer.reverse(-1610612736);
        ListTag.summaryCountKey = Long.reverse(856058153216343731L);
        ListTag.summaryCountMask = Long.reverse(-4323455642275676160L);
        ListTag.summaryPartsIndex = Integer.reverse(1610612736);
        ListTag.summaryPartsKey = Long.reverse(-3467397489059332429L);
        ListTag.summaryThreadsIndex = (29360128 >>> 54 | 29360128 << -54) & ~0;
        ListTag.summaryThreadsKey = Long.reverse(-3467397489059332429L);
        ListTag.summaryTimeIndex = Integer.reverse(268435456);
        ListTag.summaryTimeKey = Long.reverse(-3467397489059332429L);
        ListTag.logArgCount = Integer.reverse(0);
        ListTag.readyFlag = Integer.reverse(Integer.MIN_VALUE);
        ListTag.decodedTableSize = 1073741826 >>> 30 | 1073741826 << ~30 + 1;
        ListTag.encodedTableSize = 576 >>> 102 | 576 << -102;
        // Both sizes must already be assigned when the arrays are created; decodedTable starts
        // with every entry null, which a() reads as not yet decrypted.
        ListTag.decodedTable = new String[ListTag.decodedTableSize];
        ListTag.encodedStrings = new String[ListTag.encodedTableSize];
        // Must run after the arrays exist because it writes into encodedStrings, and a failure
        // inside it fails the class initialization.
        initEncodedStrings();
    }

    /**
     * Hands out layers in turn: the slot is taken atomically, and once it runs past the end the
     * cursor is reset to the stringCacheSize slot and that slot is returned. With 3 layers and the
     * cursor at 3, slot 3 fails the bound check, so the cursor is set to the reset slot and that
     * layer is used.
     */
    public CaptchaLayer next() {
        int slot = this.indexCounter.getAndIncrement();
        if (slot >= this.layers.length) {
            this.indexCounter.set(slot = ListTag.stringCacheSize);
        }
        CaptchaLayer layer = this.layers[slot];
        // A null slot means its task has not stored a layer yet, so the cursor falls back to the
        // encodedCount slot and that layer is returned instead.
        if (layer == null) {
            this.indexCounter.set(slot = ListTag.encodedCount);
            layer = this.layers[slot];
        }
        return layer;
    }

    /**
     * Returns nextInt(bound) + offset, with bound = digitBase^exponent − 1 −
     * lowerBoundBase^(exponent − lowerBoundShift) − 1 and offset = offsetBase^(exponent −
     * offsetShift). For example, with every base 2, exponent 5 and both shifts 1, the bound is 32
     * − 1 − 16 − 1 = 14 and the offset is 16, so results fall in 16..29. The bound must be
     * positive, or nextInt throws IllegalArgumentException.
     */
    private int randomValue(final Random random, final int exponent) {
        return (int)(random.nextInt((int)(Math.pow(ListTag.digitBase, exponent) - 1.0 - Math.pow(ListTag.lowerBoundBase, exponent - ListTag.lowerBoundShift) - 1.0)) + Math.pow(ListTag.offsetBase, exponent - ListTag.offsetShift));
    }

    // Looked up by name from the bootstrap method, so the name must stay.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with a fixed constant and a character code; the result only takes
        // effect when this index has not been decrypted yet.
        final long i = key ^ '#' ^ 0x5E6D7A30E62DA0BFL;
        // The cache check makes decryption happen once per index; every later call returns the
        // stored string.
        if (ListTag.decodedTable[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(StringCipherB.decode("", (byte) 0, 68));
            }
            // Splits the 64-bit value into 8 big-endian bytes: byte 0 is the top 8 bits, and for j
            // = 1 the shift left by 8 then right by 56 isolates the second-highest byte, and so
            // on.
            final byte[] secretKeyBytes = new byte[8];
            secretKeyBytes[0] = (byte)(i >>> 56);
            for (int j = 1; j < 8; ++j) {
                secretKeyBytes[j] = (byte)(i << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the 8 key bytes are wrapped in a DESKeySpec and
            // turned into a key through the factory.
            cipher.init(2, factory.generateSecret(new DESKeySpec(secretKeyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text, so it is decoded to bytes, decrypted, and the
            // plaintext is read as UTF-8 before being cached.
            ListTag.decodedTable[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ListTag.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return ListTag.decodedTable[index];
    }

    /**
     * Returns a new image of the fixed size and type whose cleared area is white, with the
     * renderer's own image of the text drawn onto it at (drawX, drawY) at its natural size;
     * dispose releases the graphics context after drawing.
     */
    private BufferedImage renderImage(final CaptchaTextRenderer renderer, final Random random, final String text, final Font font) {
        final int width = ListTag.renderWidth;
        final int height = ListTag.encodedSize;
        final BufferedImage image = new BufferedImage(ListTag.imageWidth, ListTag.imageHeight, ListTag.imageType);
        final Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(ListTag.clearX, ListTag.clearY, ListTag.clearWidth, ListTag.clearHeight);
        final BufferedImage capcha = renderer.render(font, CaptchaRandomSource.from(random), text);
        graphics.drawImage(capcha, ListTag.drawX, ListTag.drawY, capcha.getWidth(), capcha.getHeight(), null);
        graphics.dispose();
        return image;
    }

    /**
     * Builds the call site behind each decodeStringN link: it looks up the decoding method as a
     * static handle, adapts it with asType to the requested type, and wraps it in a
     * MutableCallSite. Any lookup failure is rethrown with the requested name and type in the
     * message.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ListTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherI.decrypt("", (byte) 31, 69), ListTag.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(EncodedStringsA.decode("", (byte) 31, 68) + name + DescriptorStrings.decrypt("", (byte) 31, 69) + type.toString(), ex);
        }
    }

    /**
     * Fills encodedStrings with Base64 ciphertext from the helper decoders. With stepCount 1 the
     * loop body runs once, for step 0, so the case 0 assignments fill entries 0 to 8.
     */
    private static void initEncodedStrings() {
        try {
            ListTag.decodedCache = -3639311421169563696L;
            final long key = ListTag.decodedCache ^ 0x5E6D7A30E62DA0BFL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] buf = new byte[8];
            buf[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                buf[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(buf)), new IvParameterSpec(new byte[8]));
            final int stepCount = 1;
            for (int step = 0; step < stepCount; ++step) {
                switch (step) {
                    case 0: {
                        ListTag.encodedStrings[0] = EncodedStringTable3.decode("", (byte) 11, 68);
                        ListTag.encodedStrings[1] = StringCipherB.decrypt("", (byte) 11, 69);
                        ListTag.encodedStrings[2] = EncodedStringsK.decipher("", (byte) 11, 67);
                        ListTag.encodedStrings[3] = ChannelIdentifierFactory.unscramble("", (byte) 11, 70);
                        ListTag.encodedStrings[4] = EncodedStringTable4.decrypt("", (byte) 11, 69);
                        ListTag.encodedStrings[5] = EncodedStringTable4.decode("", (byte) 11, 68);
                        ListTag.encodedStrings[6] = DescriptorDecoder2.unpack("", (byte) 11, 66);
                        ListTag.encodedStrings[7] = StringDecoderA.decrypt("", (byte) 11, 69);
                        ListTag.encodedStrings[8] = ConnectionTexts.decipher("", (byte) 11, 67);
                        continue;
                    }
                    case 1: {
                        ListTag.encodedStrings[0] = DescriptorDecoder3.unpack("", (byte) 11, 66);
                        ListTag.encodedStrings[1] = EncodedStringTable2.decode("", (byte) 11, 68);
                        ListTag.encodedStrings[2] = EncodedStringsE.decode("", (byte) 11, 68);
                        ListTag.encodedStrings[3] = DescriptorStrings.decrypt("", (byte) 11, 69);
                        ListTag.encodedStrings[4] = StringCipherI.resolve("", (byte) 11, 65);
                        ListTag.encodedStrings[5] = EncodedStringTable13.resolve("", (byte) 11, 65);
                        ListTag.encodedStrings[6] = EncodedStringsE.resolve("", (byte) 11, 65);
                        ListTag.encodedStrings[7] = EncodedStringTable2.unpack("", (byte) 11, 66);
                        ListTag.encodedStrings[8] = EncodedStringsA.decipher("", (byte) 11, 67);
                        continue;
                    }
                    case 2: {
                        ListTag.encodedStrings[0] = EncodedStringsK.unscramble("", (byte) 11, 70);
                        continue;
                    }
                    case 4: {
                        ListTag.encodedStrings[0] = EncodedStringTable3.resolve("", (byte) 11, 65);
                        continue;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // rethrowUnchecked lets checked crypto exceptions leave the static initializer without
            // being declared; it never returns, and the throw keyword is only there so the code
            // compiles.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Picks the low bit of one of two constants. For a pool of 5, before any task stores a layer
     * remaining is still 5, which is at least layers.length, so emptyResult decides; after one
     * layer is stored remaining is 4 and availableResult decides, as it also does once ready is
     * set.
     */
    public boolean hasFlag() {
        return (!this.ready.get() && this.layers.length <= this.remaining.get()) ? ((ListTag.emptyResult & 0x1) != 0x0) : ((ListTag.availableResult & 0x1) != 0x0);
    }

    /**
     * Returns once the layer tasks have been queued or handed to the scheduler, so layers may
     * still be null when the caller first uses the object; it throws only if the warm-up rendering
     * fails.
     */
    public ListTag(final AntiBotPlugin session, final Random random, final AntiBotConstants2 captchaLayerEncoder, final AtomicLong totalBytes, final int count) throws CaptchaGenerationException {
        this.indexCounter = new AtomicInteger();
        this.ready = new AtomicBoolean();
        this.layers = new CaptchaLayer[count];
        // Three slots are filled, each with a font whose name is decrypted through its own
        // decodeString link.
        final Font[] fonts = new Font[ListTag.zeroIndex];
        fonts[ListTag.firstFontSlot] = new Font(decodeString0(ListTag.firstFontNameIndex, ListTag.firstFontNameKey ^ ListTag.firstFontNameMask), ListTag.cachedLinks, ListTag.keyLowPart);
        fonts[ListTag.secondFontSlot] = new Font(decodeString1(ListTag.keyMidPart & ListTag.secondFontNameMask, ListTag.secondFontNameKey), ListTag.secondFontStyle, ListTag.secondFontSize);
        fonts[ListTag.thirdFontSlot] = new Font(decodeString2(ListTag.thirdFontNameIndex, ListTag.thirdFontNameKey ^ ListTag.thirdFontNameMask), ListTag.thirdFontStyle, ListTag.thirdFontSize);
        final Font[] fonts2 = fonts;
        // Serves as the exponent for randomValue and is also added to the estimated byte total for
        // each layer.
        final int key = ListTag.keyHighPart;
        final int availableProcessors = Runtime.getRuntime().availableProcessors();
        // One thread per available processor; the pool is shut down either here on a warm-up
        // failure or by the last layer task.
        final ExecutorService service = Executors.newFixedThreadPool(availableProcessors);
        final CaptchaTextRenderer renderer = new CaptchaTextRenderer(random);
        final CaptchaCounter recordFormatter = new CaptchaCounter();
        this.remaining = new AtomicInteger(count);
        try {
            // Renders one throwaway image per font on the calling thread, so a broken font or
            // renderer fails the constructor before any task is queued; the images are discarded.
            final String text = Integer.toString(this.randomValue(random, key));
            Font[] array;
            for (int length = (array = fonts2).length, i = ListTag.cacheSize; i < length; ++i) {
                final Font font = array[i];
                this.renderImage(renderer, random, text, font);
            }
        }
        catch (Throwable t) {
            // The pool has no tasks yet at this point, so shutting it down releases its threads
            // before the failure is reported as CaptchaGenerationException.
            service.shutdown();
            throw new CaptchaGenerationException(t);
        }
        final Runnable runnable = () -> {
            // Queues count independent tasks, one per layer index; the loop itself does no
            // rendering.
            for (int i = ListTag.firstLayerIndex; i < count; ++i) {
                final int finalI = i;
                service.execute(() -> {
                    // random and renderer are shared by all pool threads; each task draws its own
                    // text and picks a font at random from the array.
                    final String captchaText = Integer.toString(this.randomValue(random, key));
                    final BufferedImage image = this.renderImage(renderer, random, captchaText, fonts2[random.nextInt(fonts2.length)]);
                    final CaptchaImageBuffer buffer = new CaptchaImageBuffer();
                    // The rendered image is copied into a CaptchaImageBuffer, and the writer
                    // receives that buffer's snapshot.
                    buffer.drawImage(ListTag.bufferX, ListTag.bufferY, image);
                    final ByteBufAllocator allocator = BotDetectionState.getAllocator();
                    final CaptchaPartWriter writer = new CaptchaPartWriter(ListTag.writerId, (byte)ListTag.writerFlags, buffer.snapshot());
                    // Adds estimated sizes for the header and the text, made of fixed parts plus
                    // key; the measured packet and body sizes are added further down.
                    totalBytes.accumulateAndGet(ListTag.headerBytes, Long::sum);
                    totalBytes.accumulateAndGet(ListTag.textHeaderBytes + key + ListTag.textTrailerBytes, Long::sum);
                    final CaptchaPart[] partKeys;
                    // packets is indexed by ordinal, so parts for which
                    // includes(CaptchaPart.VALUE) is false keep a null entry.
                    final int mask = (partKeys = CaptchaPart.values()).length;
                    final ByteBuf[] packets = new ByteBuf[mask];
                    for (int s = ListTag.firstPartIndex; s < mask; ++s) {
                        final CaptchaPart captchaPart = partKeys[s];
                        if (captchaPart.includes(CaptchaPart.VALUE)) {
                            final ByteBuf packet = captchaLayerEncoder.encodePacket(allocator, captchaPart, writer);
                            packets[captchaPart.ordinal()] = packet;
                            totalBytes.accumulateAndGet(packet.writerIndex(), Long::sum);
                        }
                    }
                    // writerIndex after writeBody equals the bytes written into the fresh buffer,
                    // which is the amount added to totalBytes.
                    final ByteBuf body = allocator.ioBuffer();
                    writer.writeBody(body);
                    totalBytes.accumulateAndGet(body.writerIndex(), Long::sum);
                    // Each task writes only its own index finalI, so no two tasks share a slot.
                    this.layers[finalI] = new CaptchaLayer(captchaText, packets, body);
                    // decrementAndGet returns zero for exactly one task. With count 3 the
                    // finishing tasks see 2, 1 and then 0, and only that third one logs, sets
                    // ready and shuts the pool down, after every layer is already stored.
                    if (this.remaining.decrementAndGet() == 0) {
                        // The summary joins decrypted text pieces with the total size, layer
                        // count, number of parts, thread count and the elapsed time from
                        // recordFormatter, with an argument array of logArgCount entries.
                        ErrorLogger.log(decodeString3(ListTag.summaryPrefixIndex, ListTag.summaryPrefixKey ^ ListTag.summaryPrefixMask) + MessageFormatter.formatSize(totalBytes.get()) + decodeString4(ListTag.summarySizeIndex, ListTag.summarySizeKey) + NumberFormatter.formatLong(count) + decodeString5(ListTag.summaryCountIndex, ListTag.summaryCountKey ^ ListTag.summaryCountMask) + CaptchaPart.values().length + decodeString6(ListTag.summaryPartsIndex, ListTag.summaryPartsKey) + availableProcessors + decodeString7(ListTag.summaryThreadsIndex, ListTag.summaryThreadsKey) + recordFormatter.toSecondsString() + decodeString8(ListTag.summaryTimeIndex, ListTag.summaryTimeKey), new Object[ListTag.logArgCount]);
                        this.ready.set(ListTag.readyFlag != 0);
                        service.shutdown();
                    }
                });
            }
        };
        // In async mode the loop that queues the tasks runs through the session's executor;
        // otherwise it runs on the calling thread, which still only queues tasks.
        if (session.getScheduler().getMode() == ActionMode.ASYNC) {
            session.setAsync(ListTag.asyncFlag != 0).execute(runnable);
        }
        else {
            runnable.run();
        }
    }

    /**
     * Casts to the inferred type parameter so a checked exception can be thrown without being
     * declared; it always throws, and the RuntimeException return type only lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * Links cell 0 on first use: it builds a call site through the bootstrap handle for the (int,
     * long) to String type and stores it, or stores the LinkageError so every later call rethrows
     * it. invokeExact needs the exact types, so the String cast and the int and long arguments
     * must match decodeType.
     */
    private static String decodeString0(final int index, final long key) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the handle to the bootstrap method; a reflective lookup failure is turned into
     * the matching LinkageError and cached, so it is not retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ListTag.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(e));
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Must match the bootstrap signature of (Lookup, String, MethodType) returning Object, or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Each decodeStringN call site is checked against this type, and invokeExact relies on it too.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Uses cell 2 and yields the second font's name; its index comes from keyMidPart masked with
     * secondFontNameMask.
     */
    private static String decodeString1(final int index, final long key) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses cell 3 and yields the third font's name; the key passed in is thirdFontNameKey XOR
     * thirdFontNameMask.
     */
    private static String decodeString2(final int index, final long key) {
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses cell 4 and yields the opening text of the summary log, placed before the formatted
     * total size.
     */
    private static String decodeString3(final int index, final long key) {
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses cell 5 and yields the text placed between the total size and the layer count.
     */
    private static String decodeString4(final int index, final long key) {
        CallLinkage linked = CallLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses cell 6 and yields the text placed between the layer count and the number of parts.
     */
    private static String decodeString5(final int index, final long key) {
        CallLinkage linked = CallLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses cell 7 and yields the text placed between the number of parts and the thread count.
     */
    private static String decodeString6(final int index, final long key) {
        CallLinkage linked = CallLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses cell 8 and yields the text placed between the thread count and the elapsed time.
     */
    private static String decodeString7(final int index, final long key) {
        CallLinkage linked = CallLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses cell 9 and yields the closing text of the summary, placed after the elapsed time.
     */
    private static String decodeString8(final int index, final long key) {
        CallLinkage linked = CallLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; the ten cells cover
     * decodeString0 in cell 0, the bootstrap handle in cell 1 and decodeString1 to decodeString8
     * in cells 2 to 9.
     */
    private static final class CallLinkage
    {
        static final AtomicReferenceArray<CallLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet means the first stored result wins. If two threads link cell 4 at once,
         * both build a site but only one is kept, and both read back and use that one.
         */
        static CallLinkage keep(final int index, final Object value, final LinkageError error) {
            CallLinkage.cells.compareAndSet(index, null, new CallLinkage(value, error));
            return CallLinkage.cells.get(index);
        }
        
        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time without a new attempt.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals args[2]. Errors pass through unchanged and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a bootstrap whose first parameter is Lookup and that takes at least two
         * parameters. The result is passed through an identity handle for the class in args[2], so
         * invoke casts it to that class, and a mismatch ends up as BootstrapMethodError.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks the error,
         * with IncompatibleClassChangeError as the default. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }
        
        /**
         * Throws the given throwable unchanged without declaring it, so checked exceptions from
         * invokeExact leave the decodeString methods as they are.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            // One cell per link point; a null cell means that point has not been linked yet.
            cells = new AtomicReferenceArray<CallLinkage>(10);
        }
    }
}
