/*
 * Builds a fixed pool of captcha entries, each holding a random numeric code and that code drawn
 * as an image, then hands them out in turn. The constructor first renders one warm-up image per
 * font on the calling thread, then queues one job per slot on a thread pool sized to the processor
 * count, either at once or through the connection gate. Each job draws the image into a
 * PixelCanvas, wraps it in an EncodedPacket, encodes it once per protocol direction at or above
 * the minimum plus once as a bare body, and adds the byte counts to the shared memory counter. The
 * job that drops the remaining count to zero logs a summary, sets the done flag and shuts the pool
 * down; nextCaptcha and isComplete read the array and counters that the jobs fill. Text pieces are
 * read through lazily linked call sites that decrypt table entries once and cache them.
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
   private static double rangeBase;
   /**
    * One entry per slot, written by worker jobs in whatever order they finish, so a slot stays
    * null until its job is done.
    */
   private final FramedBuffers[] captchas;
   private static int imageType;
   private static int generateStart;
   private static int codeOverheadAfter;
   private static int encryptedStringCount;
   private static int afterCountIndex;
   private static int firstFontSize;
   private static long afterSizeKey;
   private static int secondFontSize;
   /**
    * Starts at the slot count and drops by one per finished job; isComplete compares it with the
    * array length.
    */
   private final AtomicInteger remaining;
   private static int notReadyBits;
   private static int firstFontNameMask;
   private static int afterDirectionsIndex;
   private static long afterTimeKey;
   private static int secondFontStyle;
   private static int offsetExponentShift;
   private static long afterThreadsKey;
   private static int directionStart;
   private static int afterTimeIndex;
   private static long afterCountKey;
   private static long logPrefixKey;
   private static int lowerExponentShift;
   private static int readyBits;
   private static int decryptedCacheSize;
   private static int doneValue;
   private static long stringSeed;
   private static double lowerBase;
   private static int imageWidth;
   private static int afterSizeMask;
   private static int afterCountMask;
   private static long entryOverhead;
   /**
    * Base64 ciphertexts filled by initStrings; a(int, long) decrypts entry i into
    * decryptedStrings[i].
    */
   private static String[] encryptedStrings;
   private static int clearWidth;
   private static int frameWidth;
   private static long afterDirectionsKey;
   private static int textY;
   private static int afterThreadsIndex;
   private static int logPrefixIndex;
   private static int firstFontSlot;
   private static int clearX;
   private static int resetIndex;
   private static long afterDirectionsKeyMask;
   private static int thirdFontSlot;
   private static int thirdFontNameIndex;
   private static int thirdFontStyle;
   private static int textX;
   private static double offsetBase;
   /**
    * Length of the font array built in the constructor; the three font slot indices must lie below
    * it.
    */
   private static int fontCount = Integer.reverse(-1073741824);
   private static int imageHeight;
   private static long firstFontNameKey;
   private static int firstFontStyle;
   private static int packetId;
   private static int frameHeight;
   /**
    * Set by the last job to finish, after the summary is logged; read by isComplete.
    */
   private final AtomicBoolean doneFlag = new AtomicBoolean();
   private static int codeOverheadBefore;
   private static int canvasY;
   private static int clearHeight;
   /**
    * Shared read position for nextCaptcha; it only grows between resets, so concurrent callers get
    * different slots until it wraps.
    */
   private final AtomicInteger cursor = new AtomicInteger();
   private static int thirdFontSize;
   private static long secondFontNameKey;
   private static int canvasX;
   private static int secondFontNameIndex;
   private static int firstFontNameIndex;
   private static int codeDigits;
   private static int afterSizeIndex;
   private static int clearY;
   private static int packetScale;
   private static int deferredFlag;
   private static int resetCursor;
   private static int secondFontSlot;
   private static int fontWarmupStart;
   /**
    * Lazy cache of decrypted text, indexed like encryptedStrings; a null entry means not decrypted
    * yet.
    */
   private static String[] decryptedStrings;
   private static int thirdFontNameMask;
   private static long thirdFontNameKey;
   private static long logPrefixKeyMask;

   static {
      // Each value comes from a fixed bit expression: x >>> n | x << -n (or << ~n + 1, which
      // equals -n) is a right rotation by n mod 32, and & ~0 leaves the value unchanged.
      firstFontSlot = Integer.reverse(0);
      firstFontNameIndex = (0 >>> 16 | 0 << -16) & ~0;
      firstFontNameMask = Integer.reverse(-1);
      firstFontNameKey = Long.reverse(9220856138185462776L);
      firstFontStyle = Integer.reverse(0);
      firstFontSize = 838860800 >>> 120 | 838860800 << -120;
      secondFontSlot = Integer.reverse(Integer.MIN_VALUE);
      secondFontNameIndex = (4194304 >>> 246 | 4194304 << ~246 + 1) & ~0;
      secondFontNameKey = Long.reverse(9220856138185462776L);
      secondFontStyle = Integer.reverse(0);
      secondFontSize = 1638400 >>> 143 | 1638400 << ~143 + 1;
      thirdFontSlot = Integer.reverse(1073741824);
      thirdFontNameIndex = (8 >>> 194 | 8 << ~194 + 1) & ~0;
      thirdFontNameMask = (-1 >>> 30 | -1 << ~30 + 1) & ~0;
      thirdFontNameKey = Long.reverse(9220856138185462776L);
      thirdFontStyle = Integer.reverse(Integer.MIN_VALUE);
      thirdFontSize = Integer.reverse(1275068416);
      codeDigits = Integer.reverse(-1610612736);
      fontWarmupStart = Integer.reverse(0);
      deferredFlag = Integer.reverse(0);
      frameWidth = 8 >>> 60 | 8 << ~60 + 1;
      frameHeight = Integer.reverse(16777216);
      imageWidth = 268435456 >>> 181 | 268435456 << -181;
      imageHeight = Integer.reverse(16777216);
      imageType = Integer.reverse(-1610612736);
      clearX = Integer.reverse(0);
      clearY = (0 >>> 241 | 0 << -241) & ~0;
      clearWidth = (1073741824 >>> 183 | 1073741824 << -183) & ~0;
      clearHeight = Integer.reverse(16777216);
      textX = (2621440 >>> 83 | 2621440 << ~83 + 1) & ~0;
      textY = (320 >>> 70 | 320 << -70) & ~0;
      readyBits = (268435456 >>> 156 | 268435456 << ~156 + 1) & ~0;
      notReadyBits = (0 >>> 153 | 0 << -153) & ~0;
      resetCursor = (0 >>> 176 | 0 << -176) & ~0;
      resetIndex = Integer.reverse(0);
      // The double is rebuilt from a reversed 64-bit pattern, so it is fixed at class load like
      // the integer constants.
      rangeBase = Double.longBitsToDouble(Long.reverse(9218L));
      lowerBase = Double.longBitsToDouble(Long.reverse(9218L));
      lowerExponentShift = Integer.reverse(Integer.MIN_VALUE);
      offsetBase = Double.longBitsToDouble(Long.reverse(9218L));
      offsetExponentShift = Integer.reverse(Integer.MIN_VALUE);
      generateStart = 0 >>> 40 | 0 << -40;
      canvasX = Integer.reverse(0);
      canvasY = (0 >>> 182 | 0 << -182) & ~0;
      packetId = Integer.reverse(0);
      packetScale = Integer.reverse(0);
      entryOverhead = Long.reverse(1152921504606846976L);
      codeOverheadBefore = (256 >>> 5 | 256 << -5) & ~0;
      codeOverheadAfter = Integer.reverse(536870912);
      directionStart = Integer.reverse(0);
      logPrefixIndex = Integer.reverse(-1073741824);
      logPrefixKey = Long.reverse(-7352390490537962504L);
      logPrefixKeyMask = Long.reverse(-1873497444986126336L);
      afterSizeIndex = 8192 >>> 75 | 8192 << ~75 + 1;
      afterSizeMask = Integer.reverse(-1);
      afterSizeKey = Long.reverse(9220856138185462776L);
      afterCountIndex = (671088640 >>> 155 | 671088640 << ~155 + 1) & ~0;
      afterCountMask = Integer.reverse(-1);
      afterCountKey = Long.reverse(9220856138185462776L);
      afterDirectionsIndex = Integer.reverse(1610612736);
      afterDirectionsKey = Long.reverse(-7352390490537962504L);
      afterDirectionsKeyMask = Long.reverse(-1873497444986126336L);
      afterThreadsIndex = (458752 >>> 48 | 458752 << ~48 + 1) & ~0;
      afterThreadsKey = Long.reverse(9220856138185462776L);
      afterTimeIndex = (32 >>> 194 | 32 << -194) & ~0;
      afterTimeKey = Long.reverse(9220856138185462776L);
      doneValue = Integer.reverse(Integer.MIN_VALUE);
      decryptedCacheSize = Integer.reverse(-1879048192);
      encryptedStringCount = Integer.reverse(-1879048192);
      // Both arrays must exist before initStrings runs, because it writes straight into
      // encryptedStrings; the cache needs at least as many slots as any index later passed to
      // a(int, long).
      decryptedStrings = new String[decryptedCacheSize];
      encryptedStrings = new String[encryptedStringCount];
      initStrings();
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Two XORs fold into one mask, so callers pass keys already mixed to cancel it; the 64-bit
      // result is the DES key material.
      key ^= 103L;
      key ^= 0xb86917cbc40dddc7L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to get the cipher or key factory becomes an unchecked error, so the
            // checked exceptions in the signature come only from key setup and decryption.
            throw new RuntimeException(StringDecoderB3.decodeSecond("", (byte)37, 66));
         }
         // Splits the key big-endian: byte 0 is the top 8 bits and byte j is (key << 8j) >>> 56,
         // so 0x0102030405060708 gives bytes 01, 02 up to 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);
         for (int j = 1; j < 8; ++j) {
            keyBytes[j] = (byte)(key << j * 8 >>> 56);
         }
         // Decrypts with a DES key from those eight bytes and an eight-byte zero IV.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored text, decrypts it, reads the plaintext as UTF-8 and caches
         // it, so later calls with the same index skip the cipher.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   /**
    * Returns before the images are ready: only the warm-up renders run here, and the slot jobs
    * finish later on the pool, or run after the gate releases the deferred task.
    */
   public CaptchaGenerator(ConnectionGate gate, Random random, PacketRegistry2 registry, AtomicLong memory, int count) throws CaptchaGenerationException {
      this.captchas = new FramedBuffers[count];
      Font[] fonts = new Font[fontCount];
      // The font names are read through linked call sites, and index and mask are ANDed first, so
      // index and key must match an entry decrypted in initStrings.
      fonts[firstFontSlot] = new Font(linkedString0(firstFontNameIndex & firstFontNameMask, firstFontNameKey), firstFontStyle, firstFontSize);
      fonts[secondFontSlot] = new Font(linkedString1(secondFontNameIndex, secondFontNameKey), secondFontStyle, secondFontSize);
      fonts[thirdFontSlot] = new Font(linkedString2(thirdFontNameIndex & thirdFontNameMask, thirdFontNameKey), thirdFontStyle, thirdFontSize);
      Font[] fontChoices = fonts;
      int digits = codeDigits;
      int processors = Runtime.getRuntime().availableProcessors();
      // The pool is sized to the processor count, and that same number appears in the completion
      // log.
      ExecutorService executor = Executors.newFixedThreadPool(processors);
      TextRenderer renderer = new TextRenderer(random);
      // The timer starts before the warm-up, so the logged time covers warm-up and all slot jobs.
      ElapsedTimer timer = new ElapsedTimer();
      this.remaining = new AtomicInteger(count);

      try {
         // Renders one code with every font on this thread, so a broken font or renderer fails the
         // constructor with a CaptchaGenerationException instead of failing later inside a pool
         // thread.
         String warmupCode = Integer.toString(this.randomCode(random, digits));
         Font[] warmupFonts = fontChoices;
         int fontTotal = fontChoices.length;

         for (int index = fontWarmupStart; index < fontTotal; ++index) {
            Font font = warmupFonts[index];
            this.renderCaptcha(renderer, random, warmupCode, font);
         }
      } catch (Throwable e) {
         // Shuts the new pool down before throwing, since no job has been queued yet and the pool
         // would otherwise sit idle.
         executor.shutdown();
         throw new CaptchaGenerationException(e);
      }

      Runnable task = () -> {
         for (int slot = generateStart; slot < count; ++slot) {
            // Copies the loop counter into an effectively final local so each job lambda captures
            // its own slot index.
            int target = slot;
            executor.execute(() -> {
               String code = Integer.toString(this.randomCode(random, digits));
               // Picks a random font for each entry, so the pool mixes all fonts set up above.
               BufferedImage image = this.renderCaptcha(renderer, random, code, fontChoices[random.nextInt(fontChoices.length)]);
               PixelCanvas canvas = new PixelCanvas();
               canvas.drawImage(canvasX, canvasY, image);
               ByteBufAllocator allocator = VersionChecker.getAllocator();
               // The packet carries a snapshot of the canvas, not the live canvas.
               EncodedPacket packet = new EncodedPacket(packetId, (byte)packetScale, canvas.snapshot());
               // The memory counter is shared by all jobs; accumulateAndGet with Long::sum is an
               // atomic add, so parallel jobs never lose an update.
               memory.accumulateAndGet(entryOverhead, Long::sum);
               // Adds a fixed amount per code plus one per digit on top of the per-entry amount.
               memory.accumulateAndGet(codeOverheadBefore + digits + codeOverheadAfter, Long::sum);
               ProtocolDirection[] directions = ProtocolDirection.values();
               ByteBuf[] buffers = new ByteBuf[directions.length];
               ProtocolDirection[] candidates = directions;
               int directionTotal = candidates.length;

               ByteBuf buf;
               for (int index = directionStart; index < directionTotal; ++index) {
                  ProtocolDirection direction = candidates[index];
                  // Only directions at or above MINIMUM get an encoding; the rest stay null in
                  // buffers, which is indexed by ordinal, so readers of an entry must expect null
                  // there.
                  if (direction.isAtLeast(ProtocolDirection.MINIMUM)) {
                     buf = registry.encodePacket(allocator, direction, packet);
                     buffers[direction.ordinal()] = buf;
                     // Counts the bytes written so far as that buffer's memory cost.
                     memory.accumulateAndGet(buf.writerIndex(), Long::sum);
                  }
               }

               buf = allocator.ioBuffer();
               // A separate buffer holds only the packet body, with no per-direction encoding, and
               // its size is counted too.
               packet.writeBody(buf);
               memory.accumulateAndGet(buf.writerIndex(), Long::sum);
               this.captchas[target] = new FramedBuffers(code, buffers, buf);
               // Only one job can see zero here, the one whose decrement finishes last in time,
               // whatever its slot number, so the summary is logged once.
               if (this.remaining.decrementAndGet() == 0) {
                  // The line interleaves nine linked text pieces with the total bytes, the slot
                  // count, the number of directions, the thread count and the elapsed time.
                  ConsoleLogger.log(
                     linkedString3(logPrefixIndex, logPrefixKey ^ logPrefixKeyMask)
                           + SizeFormatter.formatBytes(memory.get())
                           + linkedString4(afterSizeIndex & afterSizeMask, afterSizeKey)
                           + TextFormatter.format2(count)
                           + linkedString5(afterCountIndex & afterCountMask, afterCountKey)
                           + ProtocolDirection.values().length
                           + linkedString6(afterDirectionsIndex, afterDirectionsKey ^ afterDirectionsKeyMask)
                           + processors
                           + linkedString7(afterThreadsIndex, afterThreadsKey)
                           + timer.formatSeconds()
                           + linkedString8(afterTimeIndex, afterTimeKey)
                  );
                  // Set after logging, so isComplete cannot see the flag before the summary is
                  // printed.
                  this.doneFlag.set(doneValue != 0);
                  // shutdown does not wait for jobs, so calling it from inside the last job is
                  // fine; the pool threads then exit.
                  executor.shutdown();
               }
            });
         }
      };
      // In the deferred gate state the task goes to the gate's options with a flag from the static
      // constant; otherwise it runs now, and it only queues jobs.
      if (gate.getState().getLevel() == GateLevel.DEFERRED) {
         gate.getOptions().runOrDefer(deferredFlag != 0, task);
      } else {
         task.run();
      }
   }

   /**
    * Clears a canvas of fixed size and type to white, has the renderer draw the code with the
    * given font and a value from CaptchaBase.nextValue(random), then copies that text image in at
    * a fixed offset at its own size.
    */
   private BufferedImage renderCaptcha(TextRenderer renderer, Random random, String code, Font font) {
      int width = frameWidth;
      int height = frameHeight;
      BufferedImage image = new BufferedImage(imageWidth, imageHeight, imageType);
      Graphics2D graphics = image.createGraphics();
      graphics.setBackground(Color.WHITE);
      graphics.clearRect(clearX, clearY, clearWidth, clearHeight);
      BufferedImage text = renderer.render(font, CaptchaBase.nextValue(random), code);
      graphics.drawImage(text, textX, textY, text.getWidth(), text.getHeight(), null);
      // Frees the graphics context's resources; the image stays usable after dispose.
      graphics.dispose();
      return image;
   }

   /**
    * Before all slots are filled this can return null, when both the cursor slot and the fallback
    * slot are still empty.
    */
   public FramedBuffers nextCaptcha() {
      int index = this.cursor.getAndIncrement();
      // Once the cursor passes the end, this caller moves it back to the reset position; with
      // length 3, calls get slots 0, 1, 2, then the fourth call resets.
      if (index >= this.captchas.length) {
         this.cursor.set(resetCursor);
         index = resetCursor;
      }

      FramedBuffers captcha = this.captchas[index];
      // A slot whose job has not finished yet also sends the cursor back, so early callers reuse
      // whichever slot sits at the fallback index.
      if (captcha == null) {
         this.cursor.set(resetIndex);
         index = resetIndex;
         captcha = this.captchas[index];
      }

      return captcha;
   }

   private static void initStrings() {
      try {
         // The fixed seed XORed with the same mask as in a(int, long) gives the key used to set up
         // the cipher here.
         stringSeed = 2290750621708513177L;
         long key = stringSeed ^ 0xb86917cbc40dddc7L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)(key << index * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count at 1 the loop runs once, so case 0 fills slots 0 to 8 of encryptedStrings,
         // which must hold at least nine entries.
         int count = 1;

         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0:
                  encryptedStrings[0] = StringDecoderE.decodeFourth("", (byte)118, 68);
                  encryptedStrings[1] = StringDecoderF3.decodeThird("", (byte)118, 67);
                  encryptedStrings[2] = StringDecoderD2.decodeFourth("", (byte)118, 68);
                  encryptedStrings[3] = StringDecoderD3.decodeFifth("", (byte)118, 69);
                  encryptedStrings[4] = StringDecoderJ.decodeSecond("", (byte)118, 66);
                  encryptedStrings[5] = StringDecoderC4.decodeSixth("", (byte)118, 70);
                  encryptedStrings[6] = StringDecoder13.decodeFifth("", (byte)118, 69);
                  encryptedStrings[7] = StringDecoderC4.decodeFifth("", (byte)118, 69);
                  encryptedStrings[8] = DescriptorDecoder2.decodeSixth("", (byte)118, 70);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderE2.decodeFifth("", (byte)118, 69);
                  encryptedStrings[1] = ConfigStringDecoder.decodeSecond("", (byte)118, 66);
                  encryptedStrings[2] = StringDecoderE.decodeThird("", (byte)118, 67);
                  encryptedStrings[3] = ConfigStringDecoder.decodeFifth("", (byte)118, 69);
                  encryptedStrings[4] = StringDecoderB2.decodeThird("", (byte)118, 67);
                  encryptedStrings[5] = DescriptorDecoder2.decodeFirst("", (byte)118, 65);
                  encryptedStrings[6] = StringDecoderF.decodeSecond("", (byte)118, 66);
                  encryptedStrings[7] = StringDecoderC.decodeFirst("", (byte)118, 65);
                  encryptedStrings[8] = DescriptorDecoder2.decodeThird("", (byte)118, 67);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder14.decodeSecond("", (byte)118, 66);
                  break;
               case 4:
                  encryptedStrings[0] = ConfigStringDecoder.decodeFourth("", (byte)118, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, is thrown unchanged and fails class loading; rethrow only
         // serves to skip a checked wrapper.
         throw rethrow(thrown);
      }
   }

   public boolean isComplete() {
      // The first branch is taken only while the done flag is clear and remaining is still at
      // least the array length, that is before any slot is finished; otherwise the result is the
      // low bit of readyBits.
      return !this.doneFlag.get() && !(this.captchas.length > this.remaining.get())
         ? (notReadyBits & 1) != 0
         : (readyBits & 1) != 0;
   }

   // Bootstrap method that links the string call sites to a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds a static method of this class by a built name and descriptor and adapts it with
         // asType to the type asked for, so a site of type (int, long) String calls that method
         // directly.
         return new MutableCallSite(lookup.findStatic(CaptchaGenerator.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoderJ.decodeFifth("", (byte)89, 69),
                     CaptchaGenerator.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Linking failures report the requested name and type and keep the original exception as
         // the cause.
         throw new RuntimeException(LinkErrorDecoder.decodeFourth("", (byte)89, 68) + name
               + StringDecoderD3.decodeFirst("", (byte)89, 65) + type.toString(), e);
      }
   }

   private int randomCode(Random random, int digits) {
      // With n = R^d - 1 - L^(d-s) - 1 and offset O^(d-t), the result is nextInt(n) + offset cut
      // to int; for R = L = O = 2, d = 3, s = t = 1, n is 2, so the code is 4 or 5; n must be
      // positive or nextInt throws.
      return (int)(random.nextInt((int)(Math.pow(rangeBase, digits) - 1.0 - Math.pow(lowerBase, digits - lowerExponentShift) - 1.0)) + Math.pow(offsetBase, digits - offsetExponentShift));
   }

   /**
    * The unchecked cast lets a checked Throwable leave without a throws clause, and the
    * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
    * branch end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable wrapped) throws T {
      throw (T) wrapped;
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap method handle, which all the string sites share.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            // The name comes from a byte array and the type from bootstrapType, which must match
            // the bootstrap method's signature.
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaGenerator.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures turn into the matching LinkageError and are stored, so every
            // later call throws that same error.
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      // get() throws the stored error, if any, instead of returning.
      return (MethodHandle)linked.get();
   }

   private static MethodType stringCallType() {
      // Matches the (int, long) String shape of a(int, long); invokeExact in the linked methods
      // needs this exact type.
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkedString0(int index, long key) {
      // Cell 0 caches this site; the first caller builds it through the bootstrap handle, and keep
      // makes sure all threads end up with the same cell value.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            // A linkage failure is cached too, so a broken site fails fast on every call.
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's static types to match the site's target type exactly,
         // which is why the result is cast to String and the arguments are a plain int and long.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Errors from the target, such as a failed decryption, pass through unchanged.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString1(int index, long key) {
      // Same linking as linkedString0, but cached in cell 2, because cell 1 holds the bootstrap
      // handle.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString2(int index, long key) {
      // Same scheme with cell 3.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString3(int index, long key) {
      // Same scheme with cell 4; used for the first piece of the completion log.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString4(int index, long key) {
      // Same scheme with cell 5.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString5(int index, long key) {
      // Same scheme with cell 6.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString6(int index, long key) {
      // Same scheme with cell 7.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString7(int index, long key) {
      // Same scheme with cell 8.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString8(int index, long key) {
      // Same scheme with cell 9, the last of the ten cells.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodType bootstrapType() {
      // The standard call-site bootstrap shape (Lookup, String, MethodType) returning Object,
      // matching bootstrap above.
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and method handles, one cell each.
   private static final class CallSiteLinkage {
      /**
       * Ten cells: 0 and 2 to 9 hold linked call sites and 1 holds the bootstrap handle; each cell
       * is set once and never cleared.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
      /**
       * Exactly one of value and error is used: get() throws the error if present, otherwise it
       * returns the value.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet only writes into an empty cell, so when threads race the first result
         // wins; reading back returns that winner, even to a thread whose own result was dropped.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // Calls the bootstrap with (lookup, name, type), and arguments[2] is the requested
            // MethodType used in the check below.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               // The target type must equal the requested type exactly, or later invokeExact calls
               // would fail; a mismatch is reported as WrongMethodTypeException, wrapped below.
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            }
         } catch (Error error) {
            // Errors pass through as they are, and any other Throwable becomes a
            // BootstrapMethodError, so callers only have to catch LinkageError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap taking a Lookup first and at least two parameters; the
            // result goes through an identity handle for the class in arguments[2], which casts it
            // to that class.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         // A LinkageError cause is reused as it is; otherwise the exception type picks the error:
         // access to IllegalAccessError, missing method to NoSuchMethodError, missing field to
         // NoSuchFieldError, any other to IncompatibleClassChangeError.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself, so the reflective detail is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as in the outer class: the value is thrown unchanged, and the
         // return type only lets callers write throw pass(t).
         throw (T) thrown;
      }
   }
}
