/*
 * Builds a pool of prerendered captcha frames, where each frame pairs a random numeric code with
 * that code's image drawn into a map canvas and encoded once per protocol feature that supports
 * map metadata. The constructor prepares the fonts and renders once with each of them, then queues
 * one rendering job per frame slot on a fixed thread pool, either through the configured scheduler
 * or on the calling thread. Workers store frames by index and count down `remaining`; the worker
 * that brings it to zero logs a summary, sets `finished` and shuts the pool down. `nextFrame`
 * hands out stored frames round-robin while generation may still be running. The static helpers
 * link method-handle call sites that return the font names and log text, and decrypt cached
 * strings.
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
 * Mutable state lives in atomics and in `frames`, so one instance can be read by many threads
 * while pool workers are still filling it.
 */
public class CaptchaGenerator {

    /**
     * One slot per requested frame. A slot stays null until its worker stores a frame, so every
     * reader must handle null, as `nextFrame` does.
     */
    private final PacketFrame[] frames;
    private final AtomicBoolean finished = new AtomicBoolean();
    /**
     * Counts the jobs that have not yet stored a frame. Only the worker whose decrement lands
     * exactly on zero runs the completion block, so the summary log and pool shutdown happen once
     * even with many threads.
     */
    private final AtomicInteger remaining;
    /**
     * Read cursor for `nextFrame`. Because it uses getAndIncrement, concurrent callers receive
     * distinct slots until the cursor wraps.
     */
    private final AtomicInteger nextIndex = new AtomicInteger();

    /**
     * Failures while preparing fonts or during the warm-up render surface as
     * CaptchaGenerationException. Failures inside pool jobs do not reach the caller, and the
     * constructor returns before the frames are ready.
     */
    public CaptchaGenerator(AntiBotConfig config, Random random, AntiBotTables tables, AtomicLong usedBytes, int size) throws CaptchaGenerationException {
        this.frames = new PacketFrame[size];

        // The array is sized by `fontCount` and filled at the three slot indexes, so `fontCount`
        // must exceed every slot index or these assignments throw ArrayIndexOutOfBoundsException.
        Font[] fontList = new Font[fontCount];
        fontList[fontSlot0] = new Font(stringSite0(site0KeyA & site0KeyB, site0Seed), fontStyleA, fontSizeA);
        fontList[fontSlot1] = new Font(stringSite1(site1Index, site1SeedA ^ site1SeedB), fontStyleB, fontSizeB);
        fontList[fontSlot2] = new Font(stringSite2(site2Index, site2Seed), fontStyleC, fontSizeC);
        // Copied into an effectively final local so the nested worker lambdas capture one fixed
        // value.
        int captchaLength = CaptchaGenerator.captchaLength;
        // The pool gets one thread per available processor, and the same count is printed in the
        // summary log.
        int partCount = Runtime.getRuntime().availableProcessors();
        ExecutorService pool = Executors.newFixedThreadPool(partCount);
        // One renderer and one Random instance are shared by every pool thread.
        FontRenderer fontRenderer = new FontRenderer(random);
        CaptchaSettings captchaSettings = new CaptchaSettings();
        this.remaining = new AtomicInteger(size);

        // Rendering once with each font before any job is queued makes a bad font or renderer fail
        // here, inside the constructor's try block, instead of failing silently on pool threads
        // later.
        try {
            // render once with every font
            {
                String code = Integer.toString(randomNumber(random, captchaLength));
                for (int i = loopStart; i < fontList.length; i++) {
                    renderImage(fontRenderer, random, code, fontList[i]);
                }
            }
        } catch (Throwable t) {
            // No job has been submitted yet, so shutting down here leaves no executor behind when
            // the constructor throws.
            pool.shutdown();
            throw new CaptchaGenerationException(t);
        }

        // The task only submits jobs and returns, so whichever thread runs it is not held up by
        // rendering. One job is queued per index from `taskStart` up to `size`.
        Runnable task = () -> {
            for (int i = taskStart; i < size; i++) {
                // The loop variable is copied into an effectively final local because the lambda
                // cannot capture `i`.
                int index = i;
                pool.execute(() -> {
                    String code = Integer.toString(randomNumber(random, captchaLength));
                    Font font = fontList[random.nextInt(fontList.length)]; // pick a random font

                    BufferedImage image = renderImage(fontRenderer, random, code, font);
                    MapCanvas canvas = new MapCanvas();
                    // The rendered image is placed at the canvas offsets. The snapshot taken next
                    // is what gets encoded, so the canvas is not shared across jobs.
                    canvas.drawImage(canvasX, canvasY, image);

                    ByteBufAllocator allocator = VersionDetector.getAllocator();
                    // The packet is built once per frame and then encoded separately for each
                    // protocol feature below.
                    ConfigPacket mapMeta = new ConfigPacket(
                            writerSeed,
                            (byte) writerTag,
                            canvas.snapshot()
                    );
                    // `usedBytes` is a running estimate shared by all jobs. Each frame adds a
                    // fixed amount, an amount that grows with `captchaLength`, every encoded
                    // buffer's writerIndex and the header's writerIndex. The total appears in the
                    // summary log.
                    usedBytes.accumulateAndGet(counterA, Long::sum);
                    usedBytes.accumulateAndGet(counterOffset + captchaLength + counterScale, Long::sum);

                    ProtocolFeature[] protocolSupports = ProtocolFeature.values();
                    // Buffers are indexed by ordinal. Entries for features that do not support
                    // MAP_META stay null, so code reading a PacketFrame has to check each entry.
                    ByteBuf[] buffers = new ByteBuf[protocolSupports.length];
                    // Features whose ordinal is below `partLoopStart` are skipped and keep a null
                    // buffer.
                    for (int featureIndex = partLoopStart; featureIndex < protocolSupports.length; featureIndex++) {
                        ProtocolFeature ProtocolSupport = protocolSupports[featureIndex];
                        if (ProtocolSupport.supports(ProtocolFeature.MAP_META)) {
                            ByteBuf part = tables.encode(allocator, ProtocolSupport, mapMeta);
                            buffers[ProtocolSupport.ordinal()] = part;
                            usedBytes.accumulateAndGet(part.writerIndex(), Long::sum);
                        }
                    }

                    // writerIndex after `writeHeader` equals the number of bytes written, which is
                    // why it is added to the byte counter.
                    ByteBuf header = allocator.ioBuffer();
                    mapMeta.writeHeader(header);
                    usedBytes.accumulateAndGet(header.writerIndex(), Long::sum);

                    // The frame is stored before the decrement. As a result, the worker that sees
                    // zero also sees every slot that other workers filled before their own
                    // decrements.
                    frames[index] = new PacketFrame(code, buffers, header);
                    if (remaining.decrementAndGet() == 0) {
                        // The summary joins call-site text with the formatted byte total, the
                        // frame count, the number of protocol features, the thread count and the
                        // captcha settings description.
                        ErrorLogger.log(stringSite3(site3KeyA & site3KeyB, site3Seed)
                                + NumberFormatter.formatBytes(usedBytes.get())
                                + stringSite4(site4Index, site4SeedA ^ site4SeedB) + TextFormatter.formatLong(size)
                                + stringSite5(site5Index, site5SeedA ^ site5SeedB) + ProtocolFeature.values().length
                                + stringSite6(site6KeyA & site6KeyB, site6Seed) + partCount
                                + stringSite7(site7Index, site7SeedA ^ site7SeedB)
                                + captchaSettings.describe() + stringSite8(site8Index, site8SeedA ^ site8SeedB)
                        );
                        // `finished` becomes true exactly when `finishFlag` is nonzero.
                        finished.set(finishFlag != 0);
                        // Every queued job has stored its frame by this point, so shutting down
                        // only lets the idle pool threads end.
                        pool.shutdown();
                    }
                });
            }
        };

        // hand the work to the scheduler while active, otherwise run it right here
        if (config.getDatabase().getState() == DatabaseState.ACTIVE) {
            // `parallelFlag` is turned into the boolean that is passed to the scheduler. In this
            // branch the jobs are queued whenever the scheduler runs the task.
            config.getScheduler().schedule(parallelFlag != 0, task);
        } else {
            // Running inline only queues the jobs, so the constructor still returns before the
            // frames exist.
            task.run();
        }
    }

    // random number with the given count of decimal digits
    private int randomNumber(Random random, int length) {
        // The result is `nextInt(bound)` plus a floor, where the bound is baseA^length − 1 −
        // baseB^(length − exponentOffsetB) − 1 and the floor is baseC^(length − exponentOffsetC).
        // Math.pow gives doubles, and the casts truncate them. Random.nextInt throws
        // IllegalArgumentException when the bound is not positive, so the bases, offsets and
        // `length` must keep the bound above zero.
        return (int)
                ((random.nextInt((int)
                        (Math.pow(baseA, length) - 1
                                - Math.pow(baseB, length - exponentOffsetB) - 1
                        ))
                ) + Math.pow(baseC, length - exponentOffsetC));
    }

    public boolean isReady() {
        // The ternary binds last, so the condition is the whole `&&` expression. While `finished`
        // is false and no job has yet decremented `remaining` below `frames.length`, the result is
        // the low bit of `completeFlag`; in every other state it is the low bit of
        // `incompleteFlag`.
        return !finished.get() && frames.length <= remaining.get() ? (completeFlag & 1) != 0 : (incompleteFlag & 1) != 0;
    }

    /**
     * Produces an image of `imageWidth` by `imageHeight` whose cleared rectangle is white, with
     * the code text drawn on top at the draw offsets.
     */
    private BufferedImage renderImage(FontRenderer fontRenderer, Random random, String code, Font font) {
        int width = spareA;
        int height = spareB;
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, imageType);
        Graphics2D graphics2D = image.createGraphics();
        graphics2D.setBackground(Color.WHITE);
        // clearRect fills with the background colour set just above. That ordering is what makes
        // the cleared area white rather than the image's initial pixels.
        graphics2D.clearRect(clearX, clearY, clearWidth, clearHeight);
        // Each call takes a fresh seed from the shared Random and passes it to the renderer
        // together with the font and code.
        BufferedImage textImage = fontRenderer.render(font, CaptchaBase.nextSeed(random), code);
        // The text image is drawn at its own size with no scaling, and Graphics2D clips anything
        // that falls outside the image bounds.
        graphics2D.drawImage(textImage, drawX, drawY, textImage.getWidth(), textImage.getHeight(), null);
        // Disposing releases the graphics context only; the returned image keeps its pixels.
        graphics2D.dispose();
        return image;
    }

    public PacketFrame nextFrame() {
        // With `frames.length` 5, successive calls on one thread read indexes 0 to 4, and a sixth
        // call gets 5, which triggers the wrap below.
        int i = nextIndex.getAndIncrement();
        if (i >= frames.length) {
            // The reset is a plain set, so the counter restarts at `resetIndex` and that slot is
            // the one returned. `resetIndex` must lie inside the array.
            nextIndex.set(i = resetIndex);
        }

        PacketFrame packetFrame = frames[i];
        // Jobs may finish in any order, so a later slot can be filled while an earlier one is
        // still empty.
        if (packetFrame == null) {
            // this frame is not generated yet, fall back to the first slot
            nextIndex.set(i = fallbackIndex);
            // The fallback slot can itself still be null while generation runs, in which case the
            // caller receives null.
            packetFrame = frames[i];
        }
        return packetFrame;
    }

    /**
     * The signature matches an invokedynamic bootstrap method (lookup, name, type). It finds a
     * static method of this class, adapts it to the requested type and wraps it in a
     * MutableCallSite, so its target can later be replaced.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaGenerator.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decrypt("", (byte) 16, 69),
                            CaptchaGenerator.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original exception kept as the cause.
            throw new RuntimeException(ErrorStrings.unmask("", (byte) 16, 65) + name
                    + MessageStrings.decode("", (byte) 16, 68) + type.toString(), e);
        }
    }

    /**
     * The call site is linked lazily the first time and then cached in cell 0. Later calls reuse
     * the cached site, or rethrow the cached linkage error, without linking again.
     */
    private static String stringSite0(int keyB, long saltB) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // The linkage error is stored instead of thrown, so this call and every later call
                // rethrow that same error from `get` rather than retrying the link.
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static types to match the target type exactly, (int,
            // long) returning String. That is why the result is cast to String and the arguments
            // keep their declared int and long types.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyB, saltB);
        } catch (Throwable throwable) {
            // `pass` rethrows the original throwable unchanged, checked or not, without wrapping
            // it.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method, and every string site reuses it instead of
     * repeating the reflective lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CaptchaGenerator.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // `failure` converts reflective exceptions into the matching LinkageError, so the
                // cell stores only errors that `get` can throw.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This is the bootstrap signature: (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        // `site` compares the linked target's type against this type and rejects any mismatch with
        // WrongMethodTypeException.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Cell 1 is reserved for the bootstrap handle, so string sites 1 through 8 use cells 2 through
     * 9, and with site 0 in cell 0 the ten cells are all used.
     */
    private static String stringSite1(int keyB, long saltB) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyB, saltB);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite2(int keyB, long saltB) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyB, saltB);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * This site and the five after it produce the text pieces of the summary log written by the
     * last worker.
     */
    private static String stringSite3(int keyB, long saltB) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyB, saltB);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite4(int keyB, long saltB) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyB, saltB);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite5(int keyB, long saltB) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyB, saltB);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite6(int keyB, long saltB) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyB, saltB);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite7(int keyB, long saltB) {
        CallSiteCell linked = CallSiteCell.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyB, saltB);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Uses the last cell, index 9, of the ten-slot array.
     */
    private static String stringSite8(int keyB, long saltB) {
        CallSiteCell linked = CallSiteCell.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyB, saltB);
        } catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking. The static array is shared by
     * every call site of the class, one cell per site.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // Only the first writer for a cell succeeds. A thread that loses the race gets the
            // winner's cell back, so all threads end up using one linkage result.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link keeps failing in the
            // same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, in that order, which is why `arguments[2]` is
         * the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // A bootstrap that returns something other than a CallSite, or a site whose target
                // type differs from the requested one, is rejected here.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and start with a Lookup. Its
                // result then goes through an identity handle for the class in `arguments[2]`,
                // which checks and converts the value to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is. Otherwise the later checks override the
            // IncompatibleClassChangeError default, so a NoSuchMethodException becomes a
            // NoSuchMethodError carrying the same message.
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is unchecked and T is inferred as RuntimeException at call sites. The
            // compiler therefore demands no throws clause while the original throwable propagates
            // as it is. The return type only lets callers write `throw`.
            throw (T) throwable;
        }
    }

    // fonts: slot, name site arguments, style and size
    private static int fontSlot0 = Integer.reverse(0);
    private static int site0KeyA = Integer.reverse(0);
    private static int site0KeyB = Integer.reverse(-1);
    private static long site0Seed = Long.reverse(-4583951754963721481L);
    private static int fontStyleA = Integer.reverse(0);
    /**
     * Shift distances are taken modulo 32 for int, so `x >>> n | x << -n` rotates `x` right by
     * `n`, and `& ~0` leaves the value unchanged.
     */
    private static int fontSizeA = (13107200 >>> 146 | 13107200 << -146) & ~0;

    /**
     * `~57 + 1` equals −57, so this is the same rotation pattern written another way.
     */
    private static int fontSlot1 = (33554432 >>> 57 | 33554432 << ~57 + 1) & ~0;
    private static int site1Index = Integer.reverse(Integer.MIN_VALUE);
    private static long site1SeedA = Long.reverse(5071765846118621943L);
    private static long site1SeedB = Long.reverse(-8791026472627208192L);
    private static int fontStyleB = Integer.reverse(0);
    private static int fontSizeB = (6553600 >>> 17 | 6553600 << -17) & ~0;

    private static int fontSlot2 = Integer.reverse(1073741824);
    private static int site2Index = (1 >>> 191 | 1 << -191) & ~0;
    private static long site2Seed = Long.reverse(-4583951754963721481L);
    private static int fontStyleC = (64 >>> 230 | 64 << -230) & ~0;
    private static int fontSizeC = Integer.reverse(1275068416);

    /**
     * Must be larger than the highest font slot index, as the constructor assigns into these slots
     * directly.
     */
    private static int fontCount = Integer.reverse(-1073741824);
    /**
     * Feeds both `randomNumber` and the per-frame byte estimate.
     */
    private static int captchaLength = (2621440 >>> 115 | 2621440 << ~115 + 1) & ~0;

    /**
     * The warm-up render starts at this index, so fonts below it are not exercised before the jobs
     * are queued.
     */
    private static int loopStart = Integer.reverse(0);

    private static int parallelFlag = Integer.reverse(0);

    private static int spareA = (134217728 >>> 20 | 134217728 << ~20 + 1) & ~0;

    private static int spareB = Integer.reverse(16777216);

    // image layout
    private static int imageWidth = 128 >>> 192 | 128 << ~192 + 1;

    private static int imageHeight = Integer.reverse(16777216);

    /**
     * Passed to the BufferedImage constructor as its image type, which throws
     * IllegalArgumentException for a value that is not a known type constant.
     */
    private static int imageType = 81920 >>> 174 | 81920 << ~174 + 1;

    /**
     * Together with the next three fields, this defines the rectangle cleared to white before the
     * text is drawn.
     */
    private static int clearX = 0 >>> 38 | 0 << ~38 + 1;

    private static int clearY = 0 >>> 196 | 0 << -196;

    private static int clearWidth = Integer.reverse(16777216);

    private static int clearHeight = Integer.reverse(16777216);

    /**
     * Together with `drawY`, this is the offset of the text image inside the captcha image.
     */
    private static int drawX = (1280 >>> 168 | 1280 << ~168 + 1) & ~0;

    private static int drawY = 80 >>> 68 | 80 << ~68 + 1;

    /**
     * Only the low bit of this flag and of `completeFlag` matters, since `isReady` masks each with
     * 1.
     */
    private static int incompleteFlag = Integer.reverse(Integer.MIN_VALUE);

    private static int completeFlag = (0 >>> 119 | 0 << ~119 + 1) & ~0;

    /**
     * This and `fallbackIndex` must be valid indexes of `frames`, or `nextFrame` throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int resetIndex = 0 >>> 217 | 0 << -217;

    private static int fallbackIndex = 0 >>> 111 | 0 << ~111 + 1;

    // bases and exponent offsets for the random code
    private static double baseA = Double.longBitsToDouble(Long.reverse(9218L));

    /**
     * longBitsToDouble reinterprets the reversed bit pattern as an IEEE 754 double; the value is
     * not numerically converted.
     */
    private static double baseB = Double.longBitsToDouble(Long.reverse(9218L));

    private static int exponentOffsetB = 16777216 >>> 56 | 16777216 << ~56 + 1;

    private static double baseC = Double.longBitsToDouble(Long.reverse(9218L));

    private static int exponentOffsetC = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Slots below this index never receive a job and stay null.
     */
    private static int taskStart = (0 >>> 131 | 0 << ~131 + 1) & ~0;

    private static int canvasX = Integer.reverse(0);

    private static int canvasY = Integer.reverse(0);

    private static int writerSeed = Integer.reverse(0);

    private static int writerTag = Integer.reverse(0);

    /**
     * Long.reverse mirrors all 64 bits, the long counterpart of the Integer.reverse used for the
     * int fields.
     */
    private static long counterA = Long.reverse(1152921504606846976L);

    private static int counterOffset = (32 >>> 194 | 32 << ~194 + 1) & ~0;

    private static int counterScale = Integer.reverse(536870912);

    private static int partLoopStart = Integer.reverse(0);

    // arguments for the string sites of the summary log line
    private static int site3KeyA = 6 >>> 1 | 6 << -1;
    /**
     * This site takes `site3KeyA & site3KeyB` as its int argument, like sites 0 and 6, while sites
     * 1, 2, 4, 5, 7 and 8 take a plain index field.
     */
    private static int site3KeyB = Integer.reverse(-1);
    private static long site3Seed = Long.reverse(-4583951754963721481L);

    private static int site4Index = Integer.reverse(536870912);
    private static long site4SeedA = Long.reverse(5071765846118621943L);
    /**
     * The long arguments of sites 1, 4, 5, 7 and 8 are the XOR of their two seeds.
     */
    private static long site4SeedB = Long.reverse(-8791026472627208192L);

    private static int site5Index = (10485760 >>> 245 | 10485760 << -245) & ~0;
    private static long site5SeedA = Long.reverse(5071765846118621943L);
    private static long site5SeedB = Long.reverse(-8791026472627208192L);

    private static int site6KeyA = Integer.reverse(1610612736);
    private static int site6KeyB = -1 >>> 45 | -1 << -45;
    private static long site6Seed = Long.reverse(-4583951754963721481L);

    private static int site7Index = Integer.reverse(-536870912);
    private static long site7SeedA = Long.reverse(5071765846118621943L);
    private static long site7SeedB = Long.reverse(-8791026472627208192L);
    private static int site8Index = (64 >>> 131 | 64 << ~131 + 1) & ~0;
    private static long site8SeedA = Long.reverse(5071765846118621943L);
    private static long site8SeedB = Long.reverse(-8791026472627208192L);

    /**
     * Read only by the completing worker, which sets `finished` when this value is nonzero.
     */
    private static int finishFlag = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Sizes the cache of decrypted strings. `a` reads both this cache and the encoded table at the
     * same index, so an index must be below both lengths.
     */
    private static int decodedCount = (576 >>> 102 | 576 << -102) & ~0;

    private static int encodedCount = (1207959552 >>> 91 | 1207959552 << -91) & ~0;

    private static String[] decodedStrings = new String[decodedCount];
    /**
     * Field initializers run in textual order before the static block below, so both arrays
     * already exist when `initStrings` fills the encoded table.
     */
    private static String[] encodedStrings = new String[encodedCount];

    static {
        initStrings();
    }

    /**
     * Works like `CallSiteCell.pass`: the unchecked cast lets any throwable escape without a
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static long desKeySeed;

    private static void initStrings() {
        try {
            desKeySeed = -1204752936596322718L;
            // The eight DES key bytes come from this long, taken most significant byte first.
            long key = desKeySeed ^ 0xbd0a0e1b181aa6ecL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by `i*8` and then unsigned right by 56 isolates byte `i` counted
                // from the top. For a key of 0x0102030405060708 this yields the bytes 01, 02, 03
                // and so on up to 08.
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The IV is eight bytes long, matching the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                case 0:
                    // Each slot of the encoded table receives a Base64 string that `a` decodes on
                    // first use of that index.
                    encodedStrings[0] = TextCipher.unscramble("", (byte) 68, 66);
                    encodedStrings[1] = TextScrambler.decipher("", (byte) 68, 67);
                    encodedStrings[2] = TextMask.reveal("", (byte) 68, 70);
                    encodedStrings[3] = StringMask.decode("", (byte) 68, 68);
                    encodedStrings[4] = ErrorStrings.decipher("", (byte) 68, 67);
                    encodedStrings[5] = StringScrambler.unmask("", (byte) 68, 65);
                    encodedStrings[6] = StringCipher.reveal("", (byte) 68, 70);
                    encodedStrings[7] = StringVault.decrypt("", (byte) 68, 69);
                    encodedStrings[8] = StringCodec.decipher("", (byte) 68, 67);
                    break;
                case 1:
                    encodedStrings[0] = TextCodec.decrypt("", (byte) 68, 69);
                    encodedStrings[1] = TextVault.unscramble("", (byte) 68, 66);
                    encodedStrings[2] = StringCipher.decipher("", (byte) 68, 67);
                    encodedStrings[3] = StringScrambler.reveal("", (byte) 68, 70);
                    encodedStrings[4] = LiteralCodec.reveal("", (byte) 68, 70);
                    encodedStrings[5] = ErrorStrings.decipher("", (byte) 68, 67);
                    encodedStrings[6] = LiteralCipher.reveal("", (byte) 68, 70);
                    encodedStrings[7] = CipherErrorStrings.unmask("", (byte) 68, 65);
                    encodedStrings[8] = LiteralMask.reveal("", (byte) 68, 70);
                    break;
                case 2:
                    encodedStrings[0] = MessageStrings.decode("", (byte) 68, 68);
                    break;
                case 4:
                    encodedStrings[0] = TextScrambler.unscramble("", (byte) 68, 66);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable throwable) {
            // The failure escapes the static initializer unchanged; the JVM then reports any
            // non-Error throwable as ExceptionInInitializerError, and the class becomes unusable.
            throw rethrow(throwable);
        }
    }

    /**
     * The key is derived from `seed` on every call, but the cache is keyed only by `index`. The
     * first successful decryption for an index fixes the text that all later calls return,
     * whatever seed they pass.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x61L ^ 0xbd0a0e1b181aa6ecL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failure to obtain the cipher or key factory is wrapped. Key, padding and
                // block-size failures from the steps below propagate as the checked exceptions
                // declared on the method.
                throw new RuntimeException(CipherErrorStrings.reveal("", (byte) 124, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored Base64 text is decoded to ciphertext, decrypted and read as UTF-8 before
            // it is cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }
}
