/*
 * Builds a fixed-size pool of captcha entries on worker threads. Each task renders a random digit
 * string in one of three fonts, draws it onto a PixelCanvas and wraps the canvas snapshot in a
 * ProtocolPacket. The packet is encoded once for each PacketContext at or above BASELINE, and once
 * more written straight into a buffer, and the result is stored as a HeartbeatTracker. nextCaptcha
 * hands the stored entries out in turn, and a shared pending counter makes the task that fills the
 * last slot log a summary and shut the pool down. Font names and log texts come from linkString
 * helpers: each links a CallSite once through bootstrap to the static method a, which DES-decrypts
 * Base64 table entries and caches the results.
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

public class CaptchaGenerator {

    /**
     * Shared cursor for nextCaptcha. getAndIncrement gives each concurrent caller its own slot
     * number without locking.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();
    /**
     * Slots are filled by worker tasks after the constructor has returned. A slot stays null until
     * its task stores an entry, so readers can meet null entries while generation is still
     * running.
     */
    private final HeartbeatTracker[] captchas;
    /**
     * Set only by the task that brings pending to zero. isFinished reads it.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Number of slots still to be filled. It starts at size, and each worker task decrements it
     * once, right after storing its entry.
     */
    private final AtomicInteger pending;

    /**
     * The result is the low bit of one of two static ints, not the flag itself. When finished is
     * false and pending is still at least the slot count (no entry stored yet), the low bit of
     * defaultIndex is returned. In every other case the low bit of fontSizeFactor is returned.
     */
    public boolean isFinished() {
        boolean finished = this.finished.get();
        return !finished && captchas.length <= pending.get()
                ? (defaultIndex & 1) != 0
                : (fontSizeFactor & 1) != 0;
    }

    public HeartbeatTracker nextCaptcha() {
        // The cursor keeps growing past the array end until the check below resets it. Each call
        // therefore first gets a distinct raw index.
        int i = nextIndex.getAndIncrement();
        // Wrap-around: with four slots, successive calls get 0, 1, 2 and 3, and the fifth call
        // resets the cursor and uses firstCaptchaIndex.
        if (i >= captchas.length) {
            nextIndex.set(i = firstCaptchaIndex);
        }

        HeartbeatTracker captcha = captchas[i];
        // A null slot means its worker has not stored an entry yet. The cursor then jumps to
        // startIndex and that slot is returned instead, and it may itself still be null while
        // generation runs.
        if (captcha == null) {
            int first;
            nextIndex.set(first = startIndex);
            captcha = captchas[first];
        }
        return captcha;
    }

    /**
     * The constructor first renders one test string in every font on the calling thread, which
     * surfaces font or rendering failures as CaptchaGenerationException. It then queues one task
     * per slot and can return before any slot is filled. byteCount belongs to the caller and is
     * only ever added to: it collects the size of every buffer made, plus two fixed amounts per
     * entry.
     */
    public CaptchaGenerator(
            AntiBotPlugin plugin,
            Random random,
            AntiBotConstants2 encoder,
            AtomicLong byteCount,
            int size
    )
            throws CaptchaGenerationException {
        // The array length equals size, so a negative size throws here, before any thread pool
        // exists.
        this.captchas = new HeartbeatTracker[size];

        // fontCount and eOffset get their values from their field initialisers, and the other font
        // indices from the static block. All of them are set once class initialisation has
        // finished, which is before any constructor runs.
        Font[] fonts = new Font[fontCount];
        // The name comes from linkString, which links its call site on first use and calls through
        // it afterwards. The other two fonts use linkString0 and linkString1, each with its own
        // cache cell.
        fonts[eOffset] =
                new Font(linkString(fontNameSeed, fontNameSeedLong), fontNameIndex, firstFontStyle);
        fonts[secondFontIndex] = new Font(linkString0(firstFontSize & fontNameMaskHigh, seedK),
                zeroB, fontStyleB);
        fonts[thirdFontIndex] = new Font(linkString1(fourthFontIndex & fontNameMask, seedO),
                fontStyleSeed, fontSizeSeed);

        // Passed to randomLength, so it sets how many digits each captcha string has.
        int digits = captchaLength;

        // The worker pool is sized to the processor count, so at most that many captchas render at
        // the same moment.
        int cores = Runtime.getRuntime().availableProcessors();

        ExecutorService executorService = Executors.newFixedThreadPool(cores);
        // The single TagIo, the Random and the ReportFormatter are shared by the trial render and
        // by every worker task.
        TagIo tagIo = new TagIo(random);
        ReportFormatter reportFormatter = new ReportFormatter();

        // pending must be set before any task is queued, because the tasks decrement it through
        // this field.
        this.pending = new AtomicInteger(size);
        // Trial render: the same test string is drawn once in each font before any work is queued.
        // A bad font therefore fails the constructor instead of failing silently inside a worker
        // thread.
        try {
            String test = Integer.toString(randomLength(random, digits));
            Font[] fontsCopy = fonts;
            int length = fontsCopy.length;

            for (int index = zeroFontIndex; index < length; index++) {
                Font font = fontsCopy[index];
                renderText(tagIo, random, test, font);
            }
        } catch (Throwable e) {
            // The pool is released before rethrowing, so no executor is left behind by a failed
            // constructor.
            executorService.shutdown();
            throw new CaptchaGenerationException(e);
        }

        // The runnable only queues tasks, and each queued task fills exactly one slot. Where it
        // runs is decided after its definition, by the platform type.
        Runnable runnable = () -> {
            // Tasks are queued for indices from fontNameSeedOrNone up to size - 1. The bound must
            // stay within captchas, which has size slots.
            for (int i = fontNameSeedOrNone; i < size; i++) {
                // A per-iteration final copy is needed because the lambda cannot capture the loop
                // variable, which keeps changing.
                final int index = i;
                executorService.execute(
                        () -> {
                            // A fresh digit string for this slot. It is both drawn into the image
                            // and stored in the HeartbeatTracker below.
                            String captchaString =
                                    Integer.toString(
                                            randomLength(random, digits));

                            // The font is picked uniformly from the three built above, using the
                            // shared Random.
                            Font font = fonts[random.nextInt(fonts.length)];
                            BufferedImage image = renderText(tagIo, random, captchaString, font);

                            // The rendered image is placed on a new canvas at loopStart and
                            // randomBase, and the canvas snapshot becomes the packet payload.
                            PixelCanvas canvas = new PixelCanvas();
                            canvas.drawImage(loopStart, randomBase, image);

                            // Every buffer this task creates comes from this allocator, both the
                            // per-context encodings and the direct buffer.
                            ByteBufAllocator alloc = AntiBotStateReader.getAllocator();
                            ProtocolPacket mapPacket =
                                    new ProtocolPacket(drawSourceY, (byte) seedOffset, canvas.snapshot());

                            // Two fixed amounts are added for every entry before the buffer sizes.
                            // The second one grows with digits, so a longer captcha string counts
                            // more.
                            byteCount.accumulateAndGet(seedL, Long::sum);
                            byteCount.accumulateAndGet(
                                    seedN + digits + sizeOffset, Long::sum);

                            // bufs is indexed by ordinal, so its length matches values(). Slots
                            // for contexts below BASELINE stay null.
                            PacketContext[] versions = PacketContext.values();
                            ByteBuf[] bufs = new ByteBuf[versions.length];

                            for (int position = loopStartAlt; position < versions.length; position++) {
                                PacketContext ctx = versions[position];
                                // Contexts older than BASELINE get no encoding. The loop skips
                                // them rather than stopping, so newer contexts later in the order
                                // are still handled.
                                if (!ctx.isAtLeast(PacketContext.BASELINE)) {
                                    continue;
                                }

                                // The same packet is encoded separately for each remaining
                                // context, and each buffer's written length is added to byteCount.
                                ByteBuf buf = encoder.encode(alloc, ctx, mapPacket);
                                bufs[ctx.ordinal()] = buf;
                                byteCount.accumulateAndGet(buf.writerIndex(), Long::sum);
                            }

                            // A second form of the packet, written by ProtocolPacket.write itself
                            // instead of by the encoder. Its size is counted the same way.
                            ByteBuf softBuf = alloc.ioBuffer();
                            mapPacket.write(softBuf);
                            byteCount.accumulateAndGet(softBuf.writerIndex(), Long::sum);

                            // The entry is stored before pending is decremented. The task that
                            // sees zero therefore runs only after its own slot is filled.
                            this.captchas[index] = new HeartbeatTracker(captchaString, bufs, softBuf);

                            // Only the task that takes the counter from one to zero logs the
                            // summary, sets finished and shuts the pool down. shutdown lets tasks
                            // already queued run to completion.
                            if (pending.decrementAndGet() == 0) {
                                // The log line joins texts from linkString2 through linkString7
                                // with the formatted byte total, the slot count, the number of
                                // PacketContext values, the core count and the ReportFormatter
                                // summary.
                                Logger2.info(
                                        linkString2(seedJ, seedM)
                                                + SizeFormatter.formatBytes(byteCount.get())
                                                + linkString3(backgroundWidth, seedP_unused)
                                                + CountFormatter.format(size)
                                                + linkString4(backgroundHeight, seedG ^ seedQ)
                                                + PacketContext.values().length
                                                + linkString5(fontStyleFlag, seedF ^ seedE)
                                                + cores
                                                + linkString6(seedR, seedI)
                                                + reportFormatter.summary()
                                                + linkString7(logBaseUnused, seedH ^ seedJ_unused2),
                                        new Object[zeroArgCount]);
                                // finished becomes true only if finishedFlagValue is nonzero.
                                this.finished.set(finishedFlagValue != 0);
                                executorService.shutdown();
                            }
                        });
            }
        };

        // On platforms of type BotCheckSettings.ASYNC, the tasks are queued from the plugin
        // scheduler. On other platforms they are queued on the constructing thread. Either way,
        // the rendering itself runs on the worker pool.
        if (plugin.getPlatform().getType()
                == BotCheckSettings.ASYNC) {
            plugin.getScheduler(asyncFlag != 0)
                    .execute(runnable);
        } else {
            runnable.run();
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is mixed with a fixed small value and then with the per-class constant.
        // The same constant is used by initEncryptedStrings, so the two derive keys the same way.
        byte[] seed = new byte[8];
        key = key ^ 0b0001_1010L;
        long uniquePerJar = 0xB1F1F4EBCA058A34L;
        key ^= uniquePerJar;
        // A cached entry is returned without any cipher setup. Once an index has been stored,
        // later calls get that string whatever key they pass.
        if (decryptedCache[index] != null) {
            return decryptedCache[index];
        }
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            // A new Cipher and SecretKeyFactory are made on every uncached call. Failing to obtain
            // either becomes a RuntimeException whose message comes from StringDecoder08.
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder08.decrypt("", (byte) 30, 66));
        }

        // The key is split big-endian into eight bytes: byte i is bits 63-8i down to 56-8i. For
        // example, key 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
        seed[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; ++i) {
            seed[i] = (byte) (key << i * 8 >>> 56);
        }

        // DESKeySpec takes the eight seed bytes, and the IV is a new eight-byte array passed to
        // the cipher in decrypt mode.
        DESKeySpec keySpec = new DESKeySpec(seed);
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), iv);
        // The table entry is Base64 text. The decoded bytes are decrypted, read as UTF-8 and then
        // cached for this index.
        byte[] raw = Base64.getDecoder().decode(encryptedStrings[index]);
        decryptedCache[index] = new String(cipher.doFinal(raw), StandardCharsets.UTF_8);
        return decryptedCache[index];
    }

    /**
     * Runs once, from the static block, after both string arrays have been created. It fills
     * encryptedStrings from the helper decoders, each called with an empty string, the same byte
     * and its own int.
     */
    private static void initEncryptedStrings() {
        long uniquePerJar = 0xB1F1F4EBCA058A34L;
        byte[] seed = new byte[8];
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            // keySeed is stored in its static field and mixed with the per-class constant, in the
            // same way a mixes its argument.
            keySeed = 6444967923251353316L;
            long key = keySeed ^ uniquePerJar;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Same big-endian byte split as in a, applied to the mixed key.
            seed[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                seed[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(seed);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(desKeySpec), ivParameterSpec);

            // The loop index picks a switch case, and a case writes its entries into the shared
            // table.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        // Entries 0 to 8 are filled here, each from its own helper and int
                        // argument.
                        encryptedStrings[0] = StringDecoderF.unscramble("", (byte) 26, 68);
                        encryptedStrings[1] = StringDecoderF2.decode("", (byte) 26, 65);
                        encryptedStrings[2] = StringDecryptorE.unmask("", (byte) 26, 67);
                        encryptedStrings[3] = StringDecoderH2.restore("", (byte) 26, 70);
                        encryptedStrings[4] = StringDecoderA.reveal("", (byte) 26, 69);
                        encryptedStrings[5] = DescriptorDecoder.decode("", (byte) 26, 65);
                        encryptedStrings[6] = StringDecoderB2.restore("", (byte) 26, 70);
                        encryptedStrings[7] = StringDecryptorE.unmask("", (byte) 26, 67);
                        encryptedStrings[8] = StringDecoder13.unscramble("", (byte) 26, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderF2.unmask("", (byte) 26, 67);
                        encryptedStrings[1] = ByteStringDecoder.decode("", (byte) 26, 65);
                        encryptedStrings[2] = StringDecoderB2.reveal("", (byte) 26, 69);
                        encryptedStrings[3] = StringDecoderE3.unmask("", (byte) 26, 67);
                        encryptedStrings[4] = StringDecoderF3.reveal("", (byte) 26, 69);
                        encryptedStrings[5] = StringDecryptorE.unmask("", (byte) 26, 67);
                        encryptedStrings[6] = StringDecoderE.reveal("", (byte) 26, 69);
                        encryptedStrings[7] = ByteStringDecoder.unscramble("", (byte) 26, 68);
                        encryptedStrings[8] = DescriptorDecoder.reveal("", (byte) 26, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderC2.decode("", (byte) 26, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderF.unmask("", (byte) 26, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or unchecked, is thrown unchanged through rethrow, so class
            // initialisation fails with the original throwable.
            throw rethrow(thrown);
        }
    }

    // Picks a random number with the given count of digits
    private int randomLength(Random random, int captchaLength) {
        // The result is a random int below a bound, plus an offset. The bound is encryptedCapacity
        // raised to captchaLength, minus logOffset raised to captchaLength - fontSizeOffset, minus
        // 2, truncated to int. The offset is logBase raised to captchaLength - sizeSpan, added in
        // double and truncated again. Random.nextInt throws IllegalArgumentException when the
        // truncated bound is zero or negative.
        return (int)
                (random.nextInt(
                                     (int)
                                             (Math.pow(encryptedCapacity, captchaLength)
                                                     - 1.0
                                                     - Math.pow(logOffset, captchaLength - fontSizeOffset)
                                                     - 1.0))
                             + Math.pow(logBase, captchaLength - sizeSpan));
    }

    /**
     * Returns a new image of fixed size and type. A white rectangle is cleared on it, and the text
     * is rendered by tagIo in a colour drawn from MapColorPalette and copied on top.
     */
    private BufferedImage renderText(TagIo tagIo, Random random, String text, Font font) {
        int minY = fontSize;
        int minX = fontSpacing;

        BufferedImage image = new BufferedImage(imageWidth, imageHeight, imageType);
        Graphics2D graphics = image.createGraphics();

        // Background image
        graphics.setBackground(Color.WHITE);
        // clearRect takes x, y, width and height in that order. Only that rectangle is painted
        // with the white background.
        graphics.clearRect(drawOffsetX, clearY, clearHeight, clearWidth);

        Color color = MapColorPalette.randomColor(random);

        // The text is rendered into its own image and copied in at that image's size. Anything
        // beyond the target image's edges is clipped.
        BufferedImage renderedImage = tagIo.render(font, color, text);
        graphics.drawImage(
                renderedImage,
                drawOffsetY,
                drawOffsetYAlt,
                renderedImage.getWidth(),
                renderedImage.getHeight(),
                null);

        // dispose frees the Graphics2D. The returned image stays fully usable.
        graphics.dispose();
        return image;
    }

    /**
     * Bootstrap for the string call sites. It finds the static method a on this class, using a
     * method type parsed from a descriptor with this class's loader, and adapts it to the
     * requested type. The result is wrapped in a MutableCallSite. Any lookup or adaptation failure
     * becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(CaptchaGenerator.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(StringDecoderA.decode("", (byte) 53, 65),
                                            CaptchaGenerator.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.unscramble("", (byte) 53, 68) + name + StringDecoderA.decrypt("", (byte) 53, 66) + type.toString(), e);
        }
    }

    /**
     * The unchecked generic cast lets a checked throwable escape undeclared. The RuntimeException
     * return type only allows the throw rethrow(t) form at call sites; the method never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Write-once cache in ten cells. Each cell holds either a linked value or the LinkageError
     * raised while linking it. Cell 1 holds the bootstrap handle, and cells 0 and 2 to 9 each hold
     * the CallSite of one linkString helper.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only installs into an empty cell. When two threads link at once, the
            // first stored result wins and both callers get it back.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A recorded failure is thrown again on every use. Linking is never retried for that cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type. The result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType the caller passed, which is stringSiteType for every
                // helper here.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result is passed through an identity handle on the class in args[2];
         * errors are treated as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                Object value;
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                value = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that already is one is returned as
         * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The new error was built from a message only, so its cause is still unset and
            // initCause can run. The cause is the original cause if there is one, else the
            // exception itself.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow. The throwable from invokeExact reaches callers
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Links cell 0 on first use, storing either the CallSite from site or the LinkageError raised.
     * Later calls reuse the cell. The target is then called with the two arguments, and the
     * resulting string names the first font.
     */
    private static String linkString(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // The String cast and the int and long arguments give this call the exact type
            // (int,long)String that stringSiteType fixes. A different cast or argument type would
            // throw WrongMethodTypeException at run time.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            // Anything the target throws, including checked exceptions from a, propagates
            // unwrapped.
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap. Reflective failures are turned into LinkageErrors
     * through failure, so every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(CaptchaGenerator.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(
                        1,
                        null,
                        CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the signature of bootstrap exactly, because findStatic needs the exact type.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have. site checks each linked target against it.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkString with cell 2. Supplies the second font's name.
     */
    private static String linkString0(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern with cell 3. Supplies the third font's name.
     */
    private static String linkString1(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern with cell 4. Supplies the first text of the summary log line.
     */
    private static String linkString2(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern with cell 5. Supplies the text between the byte total and the slot count.
     */
    private static String linkString3(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern with cell 6. Supplies the text before the PacketContext count.
     */
    private static String linkString4(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        6,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern with cell 7. Supplies the text before the core count.
     */
    private static String linkString5(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        7,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern with cell 8. Supplies the text before the ReportFormatter summary.
     */
    private static String linkString6(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        8,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same pattern with cell 9. Supplies the closing text of the summary line.
     */
    private static String linkString7(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        9,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    static {
        // Each int setting here is either a right rotation, written x >>> n | x << -n or with ~n +
        // 1 (which equals -n, so ~34 + 1 is -34), or an Integer.reverse of a constant. Shift
        // distances count modulo 32, and & ~0 keeps every bit.
        fontNameSeed = 0 >>> 255 | 0 << -255;
        fontNameSeedLong = Long.reverse(9180856566633762458L);

        fontNameIndex = 0 >>> 146 | 0 << -146;
        firstFontStyle = 1677721600 >>> 153 | 1677721600 << -153;
        secondFontIndex = (536870912 >>> 29 | 536870912 << -29) & ~0;
        firstFontSize = 512 >>> 105 | 512 << -105;

        fontNameMaskHigh = Integer.reverse(-1);
        seedK = Long.reverse(9180856566633762458L);
        zeroB = Integer.reverse(0);
        fontStyleB = Integer.reverse(1275068416);
        thirdFontIndex = Integer.reverse(1073741824);
        fourthFontIndex = Integer.reverse(1073741824);

        fontNameMask = -1 >>> 224 | -1 << ~224 + 1;
        seedO = Long.reverse(9180856566633762458L);
        fontStyleSeed = Integer.reverse(Integer.MIN_VALUE);
        fontSizeSeed = 3276800 >>> 16 | 3276800 << -16;
        captchaLength = (20 >>> 34 | 20 << ~34 + 1) & ~0;
        zeroFontIndex = 0 >>> 171 | 0 << ~171 + 1;

        asyncFlag = Integer.reverse(0);
        fontSize = Integer.reverse(16777216);
        fontSpacing = Integer.reverse(16777216);
        imageWidth = (2 >>> 218 | 2 << -218) & ~0;
        imageHeight = Integer.reverse(16777216);
        imageType = Integer.reverse(-1610612736);

        drawOffsetX = Integer.reverse(0);
        clearY = Integer.reverse(0);
        clearHeight = 128 >>> 192 | 128 << -192;
        clearWidth = 64 >>> 95 | 64 << -95;
        drawOffsetY = Integer.reverse(-1610612736);
        drawOffsetYAlt = 2560 >>> 9 | 2560 << -9;
        fontSizeFactor = Integer.reverse(Integer.MIN_VALUE);
        defaultIndex = 0 >>> 78 | 0 << -78;
        firstCaptchaIndex = 0 >>> 189 | 0 << -189;
        startIndex = Integer.reverse(0);
        // Double settings come from a reversed long bit pattern. encryptedCapacity, logOffset and
        // logBase are built from the same pattern and so hold equal values.
        encryptedCapacity = Double.longBitsToDouble(Long.reverse(9218L));
        logOffset = Double.longBitsToDouble(Long.reverse(9218L));
        fontSizeOffset = 32 >>> 69 | 32 << -69;
        logBase = Double.longBitsToDouble(Long.reverse(9218L));
        sizeSpan = (2 >>> 225 | 2 << -225) & ~0;
        fontNameSeedOrNone = 0 >>> 79 | 0 << ~79 + 1;
        loopStart = (0 >>> 250 | 0 << ~250 + 1) & ~0;
        randomBase = (0 >>> 67 | 0 << ~67 + 1) & ~0;

        drawSourceY = Integer.reverse(0);
        seedOffset = Integer.reverse(0);
        seedL = Long.reverse(1152921504606846976L);
        seedN = 512 >>> 102 | 512 << -102;
        sizeOffset = Integer.reverse(536870912);
        loopStartAlt = Integer.reverse(0);
        seedJ = Integer.reverse(-1073741824);
        seedM = Long.reverse(9180856566633762458L);
        backgroundWidth = Integer.reverse(536870912);
        seedP_unused = Long.reverse(9180856566633762458L);

        backgroundHeight = Integer.reverse(-1610612736);
        seedG = Long.reverse(2839788291296104090L);
        seedQ = Long.reverse(6341068275337658368L);
        fontStyleFlag = Integer.reverse(1610612736);
        seedF = Long.reverse(2839788291296104090L);
        seedE = Long.reverse(6341068275337658368L);
        seedR = Integer.reverse(-536870912);
        seedI = Long.reverse(9180856566633762458L);
        logBaseUnused = (4194304 >>> 19 | 4194304 << ~19 + 1) & ~0;
        seedH = Long.reverse(2839788291296104090L);
        seedJ_unused2 = Long.reverse(6341068275337658368L);
        zeroArgCount = Integer.reverse(0);
        finishedFlagValue = Integer.reverse(Integer.MIN_VALUE);

        // The two table sizes must be computed before the arrays, and both arrays must exist
        // before initEncryptedStrings writes into them. These lines therefore stay last in the
        // block, in this order.
        totalStrings = (603979776 >>> 26 | 603979776 << ~26 + 1) & ~0;
        stringTableSize = 1073741826 >>> 254 | 1073741826 << ~254 + 1;

        decryptedCache = new String[CaptchaGenerator.totalStrings];
        encryptedStrings = new String[CaptchaGenerator.stringTableSize];
        initEncryptedStrings();
    }

    /**
     * Base64 ciphertexts read by a, indexed like its first argument. Filled once during class
     * initialisation.
     */
    private static String[] encryptedStrings;
    /**
     * Written by initEncryptedStrings when it derives its key.
     */
    private static long keySeed;

    private static int defaultIndex;
    /**
     * Holds a's result per index. An entry is null until that index is first decrypted.
     */
    private static String[] decryptedCache;
    private static int captchaLength;
    private static int finishedFlagValue;
    private static int imageWidth;
    private static int clearHeight;
    private static int clearWidth;
    private static int imageHeight;
    private static int imageType;
    private static int fontSpacing;
    private static int drawOffsetYAlt;
    private static int drawOffsetY;
    private static int fontSizeFactor;
    private static int firstCaptchaIndex;
    private static int drawOffsetX;
    private static int clearY;
    private static int totalStrings;
    /**
     * This initialiser appears after the static block in the text, so it runs after that block.
     * fontCount is only read in the constructor, once class initialisation is complete.
     */
    private static int fontCount = (48 >>> 196 | 48 << -196) & ~0;
    /**
     * Like fontCount, set by its own initialiser after the static block. It is only used as the
     * first font's slot in the constructor.
     */
    private static int eOffset = 0 >>> 131 | 0 << ~131 + 1;
    private static int fontSize;

    private static double logOffset;
    private static int stringTableSize;
    private static int fontSizeSeed;
    private static int fontStyleFlag;
    private static int zeroFontIndex;
    private static int firstFontStyle;
    private static int fontNameIndex;
    private static long fontNameSeedLong;
    private static int fontNameSeed;
    private static int sizeOffset;
    private static int seedOffset;
    private static long seedL;
    private static int seedN;
    private static int loopStartAlt;
    private static int seedJ;
    private static long seedM;
    private static int loopStart;
    private static int backgroundWidth;
    private static long seedP_unused;
    private static int randomBase;
    private static int secondFontIndex;
    private static double logBase;
    private static int zeroArgCount;
    private static long seedE;
    private static int firstFontSize;
    private static int startIndex;
    private static int asyncFlag;
    private static int fontNameMaskHigh;
    private static int fontNameMask;
    private static long seedG;
    private static int fontNameSeedOrNone;
    private static int thirdFontIndex;
    private static int fourthFontIndex;
    private static int logBaseUnused;
    private static int fontSizeOffset;
    private static long seedF;
    private static long seedI;
    private static int sizeSpan;
    private static int zeroB;
    private static int fontStyleB;
    private static int fontStyleSeed;
    private static long seedQ;
    private static int seedR;
    private static long seedH;
    private static int drawSourceY;
    private static long seedJ_unused2;
    private static int backgroundHeight;
    private static long seedK;
    private static long seedO;
    private static double encryptedCapacity;

}
