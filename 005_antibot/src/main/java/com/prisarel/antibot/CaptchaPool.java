/*
 * Builds a fixed-size pool of map-image captchas on a thread pool and hands them out round-robin.
 * The constructor first draws a test image in every font, so a rendering failure surfaces as
 * CaptchaGenerationException before any task starts. It then queues one task per slot; each task
 * renders a five-digit number, encodes it once per supported packet type and stores the result in
 * its slot. The last task to finish logs a summary, marks the pool done and shuts the executor
 * down, while nextCaptcha and isReady can be called at any time during generation. Log texts are
 * decoded lazily from encrypted static strings.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.generator.exception.CaptchaGenerationException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Slots fill in whatever order the worker threads finish, so readers must tolerate empty slots
 * until generation completes.
 */
public class CaptchaPool {

    /**
     * One slot per captcha; a slot stays null until its task has stored a PacketBuilder.
     */
    private final PacketBuilder[] captchas;
    /**
     * Index of the next slot to hand out; it may briefly run past the array end before nextCaptcha
     * wraps it.
     */
    private final AtomicInteger cursor = new AtomicInteger();
    /**
     * Set only by the task that brings pendingCount to zero.
     */
    private final AtomicBoolean done = new AtomicBoolean();
    /**
     * Number of slots not yet filled; it starts at size and each task decrements it once.
     */
    private final AtomicInteger pendingCount;

    /**
     * totalSize is shared with the caller and only ever added to, so one counter can sum several
     * pools.
     */
    public CaptchaPool(AntiBotPlugin plugin, Random random, AntiBotPacketCodec codec, AtomicLong totalSize, int size) throws CaptchaGenerationException {
        captchas = new PacketBuilder[size];
        // Three fonts at size 50; style 1 is Font.BOLD and 0 is plain, and each task picks one of
        // them at random.
        Font[] fonts = new Font[]{
                new Font(lookupString(0, STRING_KEY), 0, 50),
                new Font(lookupString(1, STRING_KEY), 0, 50),
                new Font(lookupString(2, STRING_KEY), 1, 50)
        };
        int digits = 5;
        int processors = Runtime.getRuntime().availableProcessors();
        // One worker per available processor; the task that finishes last shuts it down.
        ExecutorService executor = Executors.newFixedThreadPool(processors);
        TextCaptchaRenderer textRenderer = new TextCaptchaRenderer(random);
        Stopwatch stopwatch = new Stopwatch();
        pendingCount = new AtomicInteger(size);
        try {
            // Renders one sample in each font on the calling thread, so a bad font or renderer
            // fails here, where the executor can still be shut down and the error wrapped.
            String generatedText = Integer.toString(randomNumber(random, digits));
            for (Font font : fonts) {
                drawCaptchaText(textRenderer, random, generatedText, font);
            }
        } catch (Throwable t) {
            executor.shutdown();
            throw new CaptchaGenerationException(t);
        }

        // Only queues the tasks, so where it runs decides which thread does the submitting, not
        // which thread renders.
        Runnable runnable = () -> {
            for (int i = 0; i < captchas.length; i++) {
                int captchaID = i;
                executor.execute(() -> {
                    String generatedText = Integer.toString(randomNumber(random, digits));
                    // The Random, renderer and fonts are shared by all worker tasks.
                    BufferedImage image = drawCaptchaText(textRenderer, random, generatedText, fonts[random.nextInt(fonts.length)]);
                    MapCanvas canvas = new MapCanvas();
                    canvas.drawImage(0, 0, image);
                    ByteBufAllocator allocator = VersionChecker.getAllocator();
                    PacketFrame frame = new PacketFrame(0, (byte) 0, canvas.toFrame());
                    // Adds fixed per-captcha overheads to the size estimate: 8, then 8 + digits +
                    // 4, which is 17 for five digits.
                    totalSize.accumulateAndGet(8, Long::sum);
                    totalSize.accumulateAndGet(8 + digits + 4, Long::sum);
                    PacketType[] packetTypes = PacketType.values();
                    ByteBuf[] payloads = new ByteBuf[packetTypes.length];
                    for (PacketType packetType : packetTypes) {
                        // Only packet types that support BASELINE get a payload; the other
                        // ordinals stay null in the array.
                        if (packetType.supports(PacketType.BASELINE)) {
                            ByteBuf payload = codec.encodeFrame(allocator, packetType, frame);
                            // The array is indexed by ordinal, so a caller can look a payload up
                            // directly by its PacketType.
                            payloads[packetType.ordinal()] = payload;
                            totalSize.accumulateAndGet(payload.writerIndex(), Long::sum);
                        }
                    }
                    // Besides the per-type payloads, the frame is also encoded once into a
                    // separate buffer that is stored with them.
                    ByteBuf payloadMeta = allocator.ioBuffer();
                    frame.encode(payloadMeta);
                    totalSize.accumulateAndGet(payloadMeta.writerIndex(), Long::sum);
                    // Each task writes only its own index, so no two tasks ever write the same
                    // slot.
                    captchas[captchaID] = new PacketBuilder(generatedText, payloads, payloadMeta);
                    // decrementAndGet returns zero for exactly one task, so the summary is logged
                    // and the executor shut down once.
                    if (pendingCount.decrementAndGet() == 0) {
                        Logger.log(lookupString(3, STRING_KEY) + ByteSizeFormatter.formatBytes(totalSize.get()) + lookupString(4, STRING_KEY) + MessageFormatter.formatLong(size) + lookupString(5, STRING_KEY) + PacketType.values().length + lookupString(6, STRING_KEY) + processors + lookupString(7, STRING_KEY) + stopwatch.formatSeconds() + lookupString(8, STRING_KEY), new Object[0]);
                        done.set(true);
                        executor.shutdown();
                    }
                });
            }
        };

        // With a SCHEDULED owner, submission goes through the plugin scheduler; otherwise the
        // constructor submits all tasks before it returns.
        if (plugin.getOwner().getKind() == ActionKind.SCHEDULED) {
            plugin.getScheduler(false).execute(runnable);
        } else {
            runnable.run();
        }
    }

    private int randomNumber(Random random, int digits) {
        // Range trace for digits = 5: the bound is 100000 − 1 − 10000 − 1 = 89998, so nextInt
        // gives 0..89997, and adding 10000 yields 10000..99997, always five digits.
        return (int) (random.nextInt((int) (Math.pow(10.0, digits) - 1.0 - Math.pow(10.0, (digits - 1)) - 1.0)) + Math.pow(10.0, (digits - 1)));
    }

    /**
     * Returns a 128 by 128 BGR image with a white background and the rendered text in a random
     * palette colour.
     */
    private BufferedImage drawCaptchaText(TextCaptchaRenderer renderer, Random random, String generatedText, Font font) {
        final int textMarginX = 128;
        final int textMarginY = 128;
        final int textX = 128;
        final int textY = 128;
        BufferedImage bufferedImage = new BufferedImage(textX, textY, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics2D = bufferedImage.createGraphics();
        graphics2D.setBackground(Color.WHITE);
        graphics2D.clearRect(0, 0, textMarginX, textMarginY);
        BufferedImage textImage = renderer.renderText(font, ColorPalette.randomColor(random), generatedText);
        // The text is placed 5 pixels in from the top-left at its own size, so any part wider than
        // the canvas is clipped.
        graphics2D.drawImage(textImage, 5, 5, textImage.getWidth(), textImage.getHeight(), null);
        graphics2D.dispose();
        return bufferedImage;
    }

    /**
     * Hands out slots round-robin across threads; once the cursor passes the end, it is reset to
     * zero.
     */
    public PacketBuilder nextCaptcha() {
        int current = cursor.getAndIncrement();
        if (current >= captchas.length) {
            current = 0;
            cursor.set(0);
        }
        PacketBuilder next = captchas[current];
        // A slot not yet generated falls back to slot 0, which is itself null until its own task
        // has finished, so this can return null before isReady is true.
        if (next == null) {
            current = 0;
            cursor.set(current);
            next = captchas[current];
        }
        return next;
    }

    public boolean isReady() {
        // False only while the pool is not done and pendingCount still equals size, that is,
        // before any task has stored a captcha. After the first decrement, for example size 10 and
        // pending 9, it returns true.
        return !done.get() && captchas.length <= pendingCount.get() ? false : true;
    }

    // -----------------------------------------------------------------------
    //  String decryption helpers
    // -----------------------------------------------------------------------

    // Key handed to the string decryptor; a() removes the 0x1a mask again
    private static final long STRING_KEY = -7666092488034388811L ^ 0x1aL;

    // --- Static fields (populated by <clinit>) ---
    private static long cipherSeed;
    /**
     * Cache for decoded strings, filled one index at a time by a().
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    // --- Static init ---
    static {
        // Runs before any constructor, because lookupString reads the encrypted array these lines
        // fill.
        cipherSeed = -7666092488034388811L;
        decryptedStrings = new String[9];
        encryptedStrings = new String[9];
        initEncryptedStrings();
    }

    // --- String decryption bootstrap ---
    private static void initEncryptedStrings() {
        try {
            // The DES key is this long split into 8 bytes, most significant byte first.
            long k = cipherSeed ^ 0x46ebfbf1b8e891f8L;
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] kb = new byte[8];
            kb[0] = (byte)(k >>> 56);
            // For byte i, the shift left drops the higher bytes and the unsigned shift right by 56
            // keeps byte i alone.
            for (int i = 1; i < 8; i++) kb[i] = (byte)((k << (i * 8)) >>> 56);
            // DES in decrypt mode with an all-zero 8-byte IV.
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder4.decode("", (byte)41, 66);
                        encryptedStrings[1] = StringDecoderNine.decode("", (byte)41, 66);
                        encryptedStrings[2] = StringDecryptor3.unscramble("", (byte)41, 67);
                        encryptedStrings[3] = StringDecoderE.decipher("", (byte)41, 69);
                        encryptedStrings[4] = StringDecoderH.reveal("", (byte)41, 70);
                        encryptedStrings[5] = StringDecoderG.reveal("", (byte)41, 70);
                        encryptedStrings[6] = StringDecoderE.decode("", (byte)41, 66);
                        encryptedStrings[7] = CipherErrorMessages.decipher("", (byte)41, 69);
                        encryptedStrings[8] = StringDecoder152.unmask("", (byte)41, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder15.unwrap("", (byte)41, 65);
                        encryptedStrings[1] = ErrorStrings.unwrap("", (byte)41, 65);
                        encryptedStrings[2] = StringDecoder15.unwrap("", (byte)41, 65);
                        encryptedStrings[3] = StringDecoder06.decipher("", (byte)41, 69);
                        encryptedStrings[4] = StringDecoderG.unmask("", (byte)41, 68);
                        encryptedStrings[5] = StringDecoderH.unmask("", (byte)41, 68);
                        encryptedStrings[6] = ErrorMessages.decipher("", (byte)41, 69);
                        encryptedStrings[7] = StringDecoderD.decode("", (byte)41, 66);
                        encryptedStrings[8] = StringDecoderK.unscramble("", (byte)41, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder03.unscramble("", (byte)41, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorMessages.decipher("", (byte)41, 69);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Decodes index i from Base64, decrypts it and caches the result, so each string is decrypted
     * at most once. Since STRING_KEY already carries the 0x1a mask, the XOR here restores
     * cipherSeed and the key matches the one built in initEncryptedStrings.
     */
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = seed ^ 0x1aL ^ 0x46ebfbf1b8e891f8L;
        if (decryptedStrings[i] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderK.unmask("", (byte)105, 68));
            }
            byte[] kb = new byte[8];
            kb[0] = (byte)(k >>> 56);
            for (int j = 1; j < 8; j++) kb[j] = (byte)((k << (j * 8)) >>> 56);
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
            // The check on decryptedStrings and this write are not synchronized, so two threads
            // may both decrypt one index and store the same text.
            decryptedStrings[i] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    // Calls the decryptor and passes its exceptions on unchecked
    private static String lookupString(int i, long seed) {
        // Lets static initialisers and lambdas call the decryptor without declaring its checked
        // exceptions.
        try {
            return a(i, seed);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Throws any Throwable, checked or not, unchanged; because erasure removes the cast, the
     * declared RuntimeException return exists only so callers can write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // --- Bootstrap linking call sites to the string decryptor ---
    private static Object bootstrap(MethodHandles.Lookup lk, String name, MethodType type) {
        try {
            // An invokedynamic bootstrap: it finds a static method of this class by name and
            // descriptor, adapts it to the call-site type and wraps it in a MutableCallSite;
            // failures name the requested call site and type.
            return new MutableCallSite(lk.findStatic(CaptchaPool.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder26.decode("", (byte)38, 66), CaptchaPool.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decipher("", (byte)38, 69) + name + StringDecoderE.unmask("", (byte)38, 68) + type.toString(), e);
        }
    }

}
