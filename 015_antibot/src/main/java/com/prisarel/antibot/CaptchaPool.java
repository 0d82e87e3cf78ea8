/*
 * Pre-renders a fixed number of numeric captcha images and keeps, for each one, its answer text,
 * its packet encoded once per flag, and a raw packet buffer, then hands them out in turn. The
 * constructor first renders once with every font, then queues one rendering task per slot on a
 * thread pool sized to the processor count. Each task writes only its own slot and adds its byte
 * counts to a shared counter; the last task to finish logs a summary, sets the done flag and shuts
 * the pool down. Font names and log text come from a static string table that is decrypted on
 * first use through lazily linked call sites.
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

public class CaptchaPool {

    /**
     * Base64 ciphertexts and the matching plaintext cache, both indexed 0 to 8, the same indices
     * that decodeSite0 to decodeSite8 pass in.
     */
    private static String[] encryptedStrings;
    private static String[] decodedStrings;
    private static long keySeed;
    /**
     * One slot per requested captcha; a slot stays null until its task has stored it, so readers
     * may see gaps while generation runs.
     */
    private final Captcha[] captchas;
    /**
     * Starts at the requested amount and is decremented once per finished task; the task that
     * brings it to zero does the final reporting.
     */
    private final AtomicInteger remaining;
    /**
     * Index of the next slot nextCaptcha hands out; it is reset to 0 when it runs past the end or
     * hits an empty slot.
     */
    private final AtomicInteger cursor = new AtomicInteger();
    private final AtomicBoolean done = new AtomicBoolean();

    static {
        // Both arrays must exist before main() writes into encryptedStrings during class
        // initialization.
        decodedStrings = new String[9];
        encryptedStrings = new String[9];
        main();
    }

    /**
     * Returns nextInt(bound) plus 10^(digitCount-1). For digitCount 5 the bound is 100000 - 1 -
     * 10000 - 1 = 89998, so the result lies in 10000..99997 and always has five digits. The bound
     * must be positive or nextInt throws.
     */
    private int randomNumber(Random random, int digitCount) {
        return (int) (random.nextInt((int) (Math.pow(10.0, digitCount) - 1.0 - Math.pow(10.0, digitCount - 1) - 1.0))
                + Math.pow(10.0, digitCount - 1));
    }

    // True once generation has finished or at least one captcha has been stored.
    public boolean isGenerating() {
        // With an amount of 0, remaining is 0 and no task ever runs to set done, so this stays
        // false.
        return done.get() || captchas.length > remaining.get();
    }

    /**
     * Paints the renderer's output at offset (5, 5) and at its own size onto a fresh 128×128 white
     * BGR canvas; anything past the canvas edge is clipped. The graphics context is disposed
     * before returning.
     */
    private BufferedImage renderCaptcha(CaptchaImageRenderer imageRenderer, Random random, String number, Font font) {
        int width = 128;
        int height = 128;
        BufferedImage buffered = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = buffered.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        // The text colour is drawn from the same Random on every call, so each captcha can differ
        // in colour.
        BufferedImage image = imageRenderer.render(font, ImageRasterizer.randomColor(random), number);
        graphics.drawImage(image, 5, 5, image.getWidth(), image.getHeight(), null);
        graphics.dispose();
        return buffered;
    }

    /**
     * Only the font warm-up can throw CaptchaGenerationException. A failure inside a rendering
     * task never reaches the caller, and the constructor returns before the slots are filled.
     */
    public CaptchaPool(GuardSession session, Random random, BootstrapHolder bootstrap, AtomicLong totalBytes, int amount) throws CaptchaGenerationException {
        this.captchas = new Captcha[amount];
        Font[] fonts = new Font[3];
        // All three fonts are size 50, and only the third is bold. Their names come from string
        // indices 0, 1 and 2.
        fonts[0] = new Font(decodeSite0(0, Long.reverse(-3383223359929838255L)), Font.PLAIN, 50);
        fonts[1] = new Font(decodeSite1(1, Long.reverse(-3383223359929838255L)), Font.PLAIN, 50);
        fonts[2] = new Font(decodeSite2(2, Long.reverse(-3383223359929838255L)), Font.BOLD, 50);
        int digitCount = 5;
        int cores = Runtime.getRuntime().availableProcessors();
        // One thread per available processor; the same count is later shown in the summary.
        ExecutorService pool = Executors.newFixedThreadPool(cores);
        CaptchaImageRenderer renderer = new CaptchaImageRenderer(random);
        Stopwatch stopwatch = new Stopwatch();
        // Set before any task is queued, so that every decrement counts down from the full amount.
        this.remaining = new AtomicInteger(amount);
        // Render once with every font so that a broken font fails before generation starts.
        try {
            String number = Integer.toString(randomNumber(random, digitCount));
            for (Font font : fonts) {
                renderCaptcha(renderer, random, number, font);
            }
        } catch (Throwable e) {
            pool.shutdown();
            throw new CaptchaGenerationException(e);
        }
        // Queues one task per slot. The rendering itself happens on the pool, whichever thread
        // runs this loop.
        Runnable onFinish = () -> {
            for (int generated = 0; generated < amount; generated++) {
                // The loop variable is copied because the lambda can only capture an effectively
                // final value. Each task writes only this index, so no two tasks share a slot.
                final int finalGenerated = generated;
                pool.execute(() -> {
                    String number = Integer.toString(randomNumber(random, digitCount));
                    // Each captcha gets its own number and a font picked at random from the three.
                    BufferedImage image = renderCaptcha(renderer, random, number, fonts[random.nextInt(fonts.length)]);
                    // The image is drawn at the canvas origin, and the canvas's map data becomes
                    // the payload of the packet.
                    AbstractValue canvas = new AbstractValue();
                    canvas.drawImage(0, 0, image);
                    ByteBufAllocator allocator = AntiBotGuard.getAllocator();
                    ProtocolPacket packet = new ProtocolPacket(0, (byte) 0, canvas.toMapData());
                    // These two fixed additions add 8 and then 8 + 5 + 4 = 17 when digitCount is
                    // 5, so 25 bytes per captcha are counted besides the buffer sizes.
                    totalBytes.accumulateAndGet(8L, Long::sum);
                    totalBytes.accumulateAndGet(8 + digitCount + 4, Long::sum);
                    PacketFlag[] flags = PacketFlag.values();
                    // Indexed by flag ordinal and sized for every flag; entries for flags below
                    // MINIMUM stay null.
                    ByteBuf[] buffers = new ByteBuf[flags.length];
                    for (PacketFlag flag : flags) {
                        if (flag.isAtLeast(PacketFlag.MINIMUM)) {
                            ByteBuf buffer = bootstrap.encode(allocator, flag, packet);
                            buffers[flag.ordinal()] = buffer;
                            totalBytes.accumulateAndGet(buffer.writerIndex(), Long::sum);
                        }
                    }
                    // The unencoded packet is also kept, and its size is counted too.
                    ByteBuf content = allocator.ioBuffer();
                    packet.write(content);
                    totalBytes.accumulateAndGet(content.writerIndex(), Long::sum);
                    captchas[finalGenerated] = new Captcha(number, buffers, content);
                    // decrementAndGet returns zero in exactly one task, so the summary, setting
                    // done and the pool shutdown happen only once. done is set before shutdown,
                    // and every slot has already been stored by then.
                    if (remaining.decrementAndGet() == 0) {
                        ErrorReporter.report(decodeSite3(3, Long.reverse(-7994909378357226159L) ^ 2L)
                                + SizeFormatter.format(totalBytes.get()) + decodeSite4(4, Long.reverse(-3383223359929838255L))
                                + TextFormatter2.formatLong(amount) + decodeSite5(5, Long.reverse(-7994909378357226159L) ^ 2L)
                                + PacketFlag.values().length + decodeSite6(6, Long.reverse(-3383223359929838255L))
                                + cores + decodeSite7(7, Long.reverse(-3383223359929838255L))
                                + stopwatch.formatSeconds() + decodeSite8(8, Long.reverse(-3383223359929838255L)),
                                new Object[0]);
                        done.set(true);
                        pool.shutdown();
                    }
                });
            }
        };
        // When the session's state is ACTIVE, the queuing loop is handed to the executor returned
        // by setAsync(false). Otherwise it runs on the calling thread.
        if (session.getState().getStatus() == CheckState.ACTIVE) {
            session.setAsync(false).execute(onFinish);
        } else {
            onFinish.run();
        }
    }

    /**
     * Hands out slots in turn. For a length of 3, a cursor value of 3 resets to 0 and slot 0 is
     * returned. If the chosen slot is still null, the cursor resets and slot 0 is returned, which
     * can itself be null while generation is still running.
     */
    public Captcha nextCaptcha() {
        int next = this.cursor.getAndIncrement();
        if (next >= this.captchas.length) {
            this.cursor.set(next = 0);
        }
        Captcha captcha = this.captchas[next];
        if (captcha == null) {
            this.cursor.set(0);
            captcha = this.captchas[0];
        }
        return captcha;
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed as key ^ 2 ^ the constant before use. A plaintext is decrypted only
        // when its cache entry is still null.
        long mixed = key ^ 2L ^ 0x6f9aa4655e06239bL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception.
                throw new RuntimeException(AlderStrings.decodeFoxtrot("", (byte) 118, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);
            // Packs the 64-bit value into eight key bytes, most significant first. For i = 1,
            // shifting left by 8 and then unsigned right by 56 leaves the second-highest byte.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV array is eight bytes long, the DES block size.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding runs before decryption, and the plaintext bytes are read as UTF-8
            // before being cached at the index.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Runs during class initialization. It sets keySeed, derives a DES key from it in the same way
     * as the decrypting method, and fills encryptedStrings.
     */
    private static void main() {
        try {
            keySeed = -8455462263136571255L;
            long key = keySeed ^ 0x6f9aa4655e06239bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // rounds is 1, so the loop runs once with round 0, and that case fills all nine
            // entries.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = BirchStrings.decodeAlpha("", (byte) 15, 65);
                        encryptedStrings[1] = BirchStrings.decodeAlpha("", (byte) 15, 65);
                        encryptedStrings[2] = CedarStrings.decodeEcho("", (byte) 15, 69);
                        encryptedStrings[3] = ElmStrings.decodeDelta("", (byte) 15, 68);
                        encryptedStrings[4] = FirStrings.decodeEcho("", (byte) 15, 69);
                        encryptedStrings[5] = HazelStrings.decodeBravo("", (byte) 15, 66);
                        encryptedStrings[6] = JuniperStrings.decodeFoxtrot("", (byte) 15, 70);
                        encryptedStrings[7] = AlderStrings.decodeCharlie("", (byte) 15, 67);
                        encryptedStrings[8] = LarchStrings.decodeEcho("", (byte) 15, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = MapleStrings.decodeEcho("", (byte) 15, 69);
                        encryptedStrings[1] = OakStrings.decodeEcho("", (byte) 15, 69);
                        encryptedStrings[2] = PineStrings.decodeDelta("", (byte) 15, 68);
                        encryptedStrings[3] = OakStrings.decodeBravo("", (byte) 15, 66);
                        encryptedStrings[4] = RowanStrings.decodeAlpha("", (byte) 15, 65);
                        encryptedStrings[5] = SpruceStrings.decodeEcho("", (byte) 15, 69);
                        encryptedStrings[6] = WillowStrings.decodeFoxtrot("", (byte) 15, 70);
                        encryptedStrings[7] = YewStrings.decodeDelta("", (byte) 15, 68);
                        encryptedStrings[8] = WillowStrings.decodeBravo("", (byte) 15, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = AspenStrings.decodeAlpha("", (byte) 15, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = YewStrings.decodeEcho("", (byte) 15, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged, so it surfaces from class initialization and the
            // class cannot be used.
            throw rethrow(thrown);
        }
    }

    /**
     * Looks up a static method of this class by name, with a type parsed from a descriptor string
     * using this class's loader. The handle is adapted to the requested type and wrapped in a
     * MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(CaptchaPool.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(JuniperStrings.decodeBravo("", (byte) 110, 66),
                            CaptchaPool.class.getClassLoader()))
                    .asType(invokedType));
        } catch (Exception e) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(LindenStrings.decodeEcho("", (byte) 110, 69) + invokedName
                    + YewStrings.decodeAlpha("", (byte) 110, 65) + invokedType.toString(), e);
        }
    }

    /**
     * Generic erasure lets a checked Throwable escape without being declared. The RuntimeException
     * return type lets callers write "throw rethrow(...)", but the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 caches either the linked call site or the LinkageError from linking. Later calls
     * reuse it instead of linking again, so a linking failure is rethrown on every call.
     */
    private static String decodeSite0(int i, long l) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(0);
        if (cs == null) {
            try {
                // Linking goes through bootstrapHandle, and the requested type is decodeType. The
                // name passed in is empty, and the bootstrap uses the name only in its failure
                // message.
                cs = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int, long) String, hence the
            // String cast. site() has already checked that the target has this type.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(i, l);
        } catch (Throwable err) {
            // Whatever the target throws is passed on unchanged.
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Slot 1 caches the bootstrap method handle, or the LinkageError that looking it up produced.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(1);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaPool.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                // A reflective lookup failure is turned into the matching LinkageError so it can
                // be cached like a linking error.
                cs = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) cs.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name and type in, Object out: the parameter shape of bootstrap above.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        // The (int, long) String shape shared by every decodeSite method and their call-site
        // targets.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same as decodeSite0, cached in slot 2.
     */
    private static String decodeSite1(int i, long l) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(2);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(i, l);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as decodeSite0, cached in slot 3.
     */
    private static String decodeSite2(int i, long l) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(3);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(i, l);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as decodeSite0, cached in slot 4.
     */
    private static String decodeSite3(int i, long l) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(4);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(i, l);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as decodeSite0, cached in slot 5.
     */
    private static String decodeSite4(int i, long l) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(5);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(i, l);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as decodeSite0, cached in slot 6.
     */
    private static String decodeSite5(int i, long l) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(6);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(i, l);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as decodeSite0, cached in slot 7.
     */
    private static String decodeSite6(int i, long l) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(7);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(7, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(i, l);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as decodeSite0, cached in slot 8.
     */
    private static String decodeSite7(int i, long l) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(8);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(8, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(i, l);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Same as decodeSite0, cached in slot 9, the last of the ten cells.
     */
    private static String decodeSite8(int i, long l) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(9);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(9, null, err);
            }
        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(i, l);
        } catch (Throwable err) {
            throw CallSiteLinkage.pass(err);
        }
    }

    /**
     * Write-once holder for a linked value or a linking error. Ten cells are used: slot 0 and
     * slots 2 to 9 by the decode sites, and slot 1 by the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the entry only if the slot is still empty. Reading the slot back
         * means that when two threads race, both get the winner's entry.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again each time, so a failed link never turns into a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]. Errors pass through, and any other throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
         * passed through the identity handle of the class in args[2], so the value is checked
         * against that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error,
         * with IncompatibleClassChangeError as the fallback. The cause is set to the original
         * cause when there is one, else to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(err.getMessage());
            }
            mapped.initCause(err.getCause() == null ? err : err.getCause());
            return mapped;
        }

        /**
         * Same erasure trick as rethrow, so cached or target errors escape without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
