/*
 * Builds a fixed-size set of number captchas once and then hands them out in turn. The constructor
 * first renders one image with each font so that a font or rendering failure shows up before any
 * work is scheduled. It then submits one job per captcha to a thread pool sized to the processor
 * count. Each job renders a five-digit number, turns it into MapData, encodes one buffer per
 * PacketType from MINIMUM upward plus a raw header buffer, and stores the result in its own slot.
 * Font names and log text come from accessors that lazily link a call site through Linkage and
 * decrypt text in a(), caching it per index.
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
 * Instances are read by nextCaptcha and isComplete while pool threads are still filling the
 * captchas array, so callers can start drawing captchas before generation ends.
 */
public class CaptchaGenerator {

    /**
     * Passed as the key argument to the string accessors and mixed again inside a() before
     * becoming a decryption key; the two constants are used by different accessors.
     */
    private static final long PRIMARY_KEY = Long.reverse(-397862777899278557L) ^ Long.reverse(-7926335344172072960L);
    private static final long SECONDARY_KEY = Long.reverse(7528472566272794403L);

    /**
     * Decrypted text, one slot per accessor index 0 to 8; a slot stays null until a() first
     * decrypts it.
     */
    private static String[] cache;
    /**
     * Base64 ciphertext for each index, filled once by loadStrings and read by a(); its size must
     * match cache and the highest index an accessor passes.
     */
    private static String[] encoded;
    /**
     * Only read inside loadStrings, where it is combined with a constant into that method's key.
     */
    private static long keySeed;

    /**
     * Read position for nextCaptcha; it is incremented on every call and reset to 0 on
     * wrap-around, so concurrent callers may briefly see values past the end.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();
    /**
     * Slot i is written only by the pool job for index i; unfilled slots stay null until that job
     * stores its BufferPair.
     */
    private final BufferPair[] captchas;
    /**
     * Set only by the job that brings remaining to zero.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Counts jobs not yet stored; it starts at captchaCount and each job decrements it once after
     * writing its slot.
     */
    private final AtomicInteger remaining;

    static {
        // Both arrays must exist before loadStrings runs, because it writes straight into encoded.
        cache = new String[9];
        encoded = new String[9];
        loadStrings();
    }

    // Bootstrap for the string call sites: links them to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up the target by name and descriptor, then adapts it with asType to the type the
        // call site asked for, so invokeExact in the accessors matches exactly.
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaGenerator.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherTable.resolve("",
                    (byte) 100, 69), CaptchaGenerator.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested site name and type
            // appended, keeping the original exception as cause.
            throw new RuntimeException(KeyRing.restore("",
                    (byte) 100, 70) + name
                    + CipherTable.expand("", (byte) 100, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Returns a number with digitCount digits; only the constructor's value of 5 is used here.
     */
    private int randomNumber(Random rand, int digitCount) {
        // Worked for digitCount 5: the bound is 99999 - 10000 - 1 = 89998, so nextInt gives 0 to
        // 89997 and adding 10000 gives 10000 to 99997.
        return (int) (rand.nextInt((int) (Math.pow(10, digitCount) - 1 - Math.pow(10, digitCount - 1) - 1)) + Math.pow(10, digitCount - 1));
    }

    /**
     * genBytes is shared with the caller and only ever added to, so it can total sizes across
     * several generators; the constructor returns before the pool jobs finish.
     */
    public CaptchaGenerator(AntiBotPlugin antiBotPlugin, Random rand, ChunkEncoder chunkEncoder, AtomicLong genBytes, int captchaCount) throws CaptchaGenerationException {
        captchas = new BufferPair[captchaCount];

        // The font names are fetched through the string accessors; the third font uses style 1,
        // Font.BOLD, and the others plain, all at size 50.
        Font[] fonts = {
                new Font(firstFontName(0, PRIMARY_KEY), 0, 50),
                new Font(secondFontName(1, PRIMARY_KEY), 0, 50),
                new Font(thirdFontName(2, PRIMARY_KEY), 1, 50)
        };

        int digitCount = 5;

        // Used both to size the pool and in the final log line.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        ExecutorService executorService = Executors.newFixedThreadPool(availableProcessors);
        StringTag stringTag = new StringTag(rand);
        ElapsedTimer timer = new ElapsedTimer();
        // Set before the warm-up render so isComplete sees a consistent count even if the
        // constructor throws.
        remaining = new AtomicInteger(captchaCount);
        // Warm-up: one number rendered with every font on the calling thread; the images are
        // thrown away and only failures matter.
        try {
            String number = Integer.toString(randomNumber(rand, digitCount));
            for (Font font : fonts) {
                renderImage(stringTag, rand, number, font);
            }
        } catch (Throwable e) {
            // The pool has no tasks yet, so shutting it down here is enough to let its threads end
            // before the failure is rethrown as CaptchaGenerationException.
            executorService.shutdown();
            throw new CaptchaGenerationException(e);
        }

        // Submitting is wrapped in a Runnable so the platform can decide which thread queues the
        // jobs; index is copied into a final local so each job writes its own slot.
        Runnable task = () -> {
            for (int i = 0; i < captchaCount; ++i) {
                int index = i;
                executorService.execute(() -> {
                    // Each job draws a fresh number and a random font from the shared Random; the
                    // number text is kept with the buffers for checking answers.
                    String number = Integer.toString(randomNumber(rand, digitCount));
                    BufferedImage captchaImage = renderImage(stringTag, rand, number, fonts[rand.nextInt(fonts.length)]);

                    PixelCanvas pixelCanvas = new PixelCanvas();
                    pixelCanvas.drawImage(0, 0, captchaImage);

                    // Every buffer in this job comes from the allocator BotVerifier supplies, and
                    // each is stored in the BufferPair rather than released here.
                    ByteBufAllocator byteBufAllocator = BotVerifier.getAllocator();
                    MapData mapData = new MapData(0, (byte) 0, pixelCanvas.createView());
                    // Adds fixed amounts to the running byte total for each captcha before the
                    // encoded sizes: 8, then 8 + digitCount + 4, which is 17 for five digits.
                    genBytes.accumulateAndGet(8, Long::sum);
                    genBytes.accumulateAndGet(8 + digitCount + 4, Long::sum);
                    // byteBufs is indexed by ordinal, so entries for packet types below MINIMUM
                    // stay null.
                    PacketType[] ptCache = PacketType.values();
                    ByteBuf byteBufs[] = new ByteBuf[ptCache.length];
                    for (PacketType pt : ptCache) {
                        // Only packet types at or above MINIMUM get an encoded buffer; each
                        // buffer's writerIndex, its written length, is added to genBytes.
                        if (pt.isAtLeast(PacketType.MINIMUM)) {
                            ByteBuf byteBuf = chunkEncoder.encode(byteBufAllocator, pt, mapData);
                            byteBufs[pt.ordinal()] = byteBuf;
                            genBytes.accumulateAndGet(byteBuf.writerIndex(), Long::sum);
                        }
                    }

                    // Holds the MapData header alone, written once per captcha, and its length is
                    // counted like the encoded buffers.
                    ByteBuf rawPacket = byteBufAllocator.ioBuffer();
                    mapData.writeHeader(rawPacket);
                    genBytes.accumulateAndGet(rawPacket.writerIndex(), Long::sum);

                    // The slot is written before the decrement, so whichever job sees zero knows
                    // every slot has been stored.
                    captchas[index] = new BufferPair(number, byteBufs, rawPacket);
                    int r = remaining.decrementAndGet();
                    // Exactly one job reaches zero; it logs total bytes, captcha count, PacketType
                    // count, processor count and elapsed time, assembled from the message
                    // accessors.
                    if (r == 0) {
                        Logger2.info(messageStart(3, SECONDARY_KEY) + ByteFormatter.formatBytes(genBytes.get()) + messageAfterBytes(4, PRIMARY_KEY) + TextFormatter.formatLong(captchaCount) + messageAfterCount(5, SECONDARY_KEY) + PacketType.values().length + messageAfterVersions(6, PRIMARY_KEY) + availableProcessors + messageAfterThreads(7, PRIMARY_KEY) + timer.formatDefault() + messageEnd(8, SECONDARY_KEY));
                        finished.set(true);
                        // Already-queued jobs have all run by now, so shutdown only lets the idle
                        // threads end.
                        executorService.shutdown();
                    }
                });
            }
        };

        // On a DEFERRED platform the submitting loop runs as a scheduler task; otherwise it runs
        // now on the constructing thread.
        if (antiBotPlugin.getPlatform().getType() == ActionType.DEFERRED) {
            antiBotPlugin.getScheduler().runTask(false, task);
        } else {
            task.run();
        }
    }

    /**
     * Fills encoded for every accessor index; any failure is rethrown unchanged through
     * sneakyThrow, which fails class initialization.
     */
    private static void loadStrings() {
        try {
            keySeed = -4253245594597761441L;
            // Key bytes are the eight bytes of this long, highest first; the same layout is
            // rebuilt in a().
            long key = keySeed ^ 0x97f7d7ac3c5db89aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Byte i is taken by shifting it to the top and then down by 56 bits; for i = 1, the
            // left shift by 8 drops the highest byte and the next one ends up in the low 8 bits.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1 only case 0 executes, so that branch alone decides what encoded
            // holds.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encoded[0] = TextVault.resolve("",
                                (byte) 68, 69);
                        encoded[1] = StringStore.unwrap("",
                                (byte) 68, 67);
                        encoded[2] = SecretBox.unwrap("",
                                (byte) 68, 67);
                        encoded[3] = CodeBook.unmask("",
                                (byte) 68, 68);
                        encoded[4] = WordList.decode("",
                                (byte) 68, 66);
                        encoded[5] = Glossary.decode("",
                                (byte) 68, 66);
                        encoded[6] = Lexicon.expand("",
                                (byte) 68, 65);
                        encoded[7] = Phrasebook.resolve("",
                                (byte) 68, 69);
                        encoded[8] = StringStore.unwrap("",
                                (byte) 68, 67);
                        break;
                    case 1:
                        encoded[0] = CipherBook.resolve("",
                                (byte) 68, 69);
                        encoded[1] = Lexicon.decode("",
                                (byte) 68, 66);
                        encoded[2] = Scrambler.restore("",
                                (byte) 68, 70);
                        encoded[3] = WordList.unmask("",
                                (byte) 68, 68);
                        encoded[4] = Obscurer.unmask("",
                                (byte) 68, 68);
                        encoded[5] = Masker.unmask("",
                                (byte) 68, 68);
                        encoded[6] = Sealer.decode("",
                                (byte) 68, 66);
                        encoded[7] = WordList.unmask("",
                                (byte) 68, 68);
                        encoded[8] = Vault.decode("",
                                (byte) 68, 66);
                        break;
                    case 2:
                        encoded[0] = Locker.resolve("",
                                (byte) 68, 69);
                        break;
                    case 4:
                        encoded[0] = Masker.unwrap("",
                                (byte) 68, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * True once generation has finished or at least one job has stored its captcha, because
     * remaining then drops below the array length.
     */
    public boolean isComplete() {
        return finished.get() || captchas.length > remaining.get();
    }

    // Decrypts and caches the string at the given index; linked by name from the call sites
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The accessor's key is combined with two constants; the result is split into eight bytes
        // the same way as in loadStrings.
        long mixedKey = key ^ 0x49L ^ 0x97f7d7ac3c5db89aL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // text.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Vault.decode("",
                        (byte) 63, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted with a zero IV, and read as UTF-8; a
            // bad key or corrupt entry raises one of the declared checked exceptions.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Produces a 128x128 three-byte BGR image with a white background and the rendered number at
     * offset (5, 5), drawn at its own size and clipped if larger than the image.
     */
    private BufferedImage renderImage(StringTag stringTag, Random random, String s, Font font) {
        int width = 128;
        int height = 128;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics2D = image.createGraphics();
        graphics2D.setBackground(Color.WHITE);
        graphics2D.clearRect(0, 0, width, height);

        // Text colour is drawn from CaptchaBase's palette with the given Random, so each captcha
        // may differ in colour.
        BufferedImage numberImage = stringTag.render(font, CaptchaBase.randomPaletteColor(random), s);
        graphics2D.drawImage(numberImage, 5, 5,
                numberImage.getWidth(), numberImage.getHeight(),
                null);

        // Disposing releases the Graphics2D; the image itself is kept and returned.
        graphics2D.dispose();
        return image;
    }

    /**
     * Returns the next generated captcha, starting over at the first one when the end is reached
     * or the next one is not generated yet.
     */
    public BufferPair nextCaptcha() {
        // getAndIncrement hands each concurrent caller a different index until the end is passed.
        int index = nextIndex.getAndIncrement();
        // Past the end, reading starts over at slot 0 and the counter is reset so the next caller
        // gets 1.
        if (index >= captchas.length) {
            index = 0;
            nextIndex.set(index);
        }
        BufferPair bufferPair = captchas[index];
        // A slot not yet filled sends the reader back to slot 0; if slot 0 is not filled either,
        // null is returned.
        if (bufferPair == null) {
            index = 0;
            nextIndex.set(index);
            bufferPair = captchas[index];
        }
        return bufferPair;
    }

    /**
     * Rethrows any Throwable, checked or not, without wrapping; the RuntimeException return type
     * only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its call site once in cell 0 and then invokes it with index and key, expecting a
     * String; the other string accessors follow the same steps with their own cell.
     */
    private static String firstFontName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Call-site creation failures are stored in the cell as the LinkageError, so every
                // later call rethrows the same error instead of retrying.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the site type to be exactly (int, long) to String, which
            // Linkage.site checks when the site is made.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws is passed on unwrapped through Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the method handle used to create every call site, looked up with
     * bootstrapType's signature and shared by all accessors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CaptchaGenerator.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so the cell keeps
                // a single error type.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The signature is (MethodHandles.Lookup, String, MethodType) returning Object, which matches
     * bootstrap above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every string accessor's call site must have this exact type; Linkage.site compares against
     * it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2, with the same linking and invocation as firstFontName.
     */
    private static String secondFontName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String thirdFontName(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; its text opens the log line written when generation ends.
     */
    private static String messageStart(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; its text follows the byte total in the log line.
     */
    private static String messageAfterBytes(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; its text follows the captcha count.
     */
    private static String messageAfterCount(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; its text follows the PacketType count.
     */
    private static String messageAfterVersions(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; its text follows the processor count.
     */
    private static String messageAfterThreads(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; its text follows the elapsed time and closes the log line.
     */
    private static String messageEnd(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        /**
         * Ten cells: cell 1 for the handle, the others for one call site per accessor.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result, so when two threads link the same cell both
         * end up using the winner's value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every read, so a failed link stays failed for the life of
         * the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, the name and the site type; a result that is not a
         * CallSite, or whose target type differs from arguments[2], is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is reused as is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError.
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
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the accessors so the target's own
         * exceptions reach their callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
