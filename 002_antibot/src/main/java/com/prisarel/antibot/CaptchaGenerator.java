/*
 * Builds a pool of pre-rendered numeric captchas and hands them out in rotation. The constructor
 * test-renders one image per font, then submits one job per cache slot to a fixed thread pool;
 * each job draws random digits onto a white canvas, copies it into a MapCanvas, wraps the snapshot
 * in a Packet, encodes it once per enabled PacketBufferType and stores the buffers with the answer
 * text in a ByteBufComposer. The job that brings pendingCount to zero logs a size and timing
 * summary, sets the ready flag and shuts the pool down. Numbers are unscrambled in the static
 * block. Font names and log text come from an encrypted table reached through lazily linked call
 * sites held in CallSiteCache.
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
import java.lang.invoke.MethodHandles.Lookup;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaGenerator {
    /**
     * Length of the font array built in the constructor. This initializer runs before the static
     * block because it comes first in the text, and it is written as a rotation: Java masks int
     * shift distances to five bits, so the paired left and right shifts by opposite amounts rotate
     * the value.
     */
    private static int fontCount = 6144 >>> 43 | 6144 << -43;
    private static int fontNameA;
    private static long fontNameSeed;
    private static int seedD;
    private static int maskF;
    private static int fontSizeA;
    private static int seedH;
    private static int sizeI;
    private static long zeroJ;
    private static long shiftK;
    private static int maskL;
    private static int seedM;
    private static int fontIndexC;
    private static int seedO;
    private static long shiftP;
    private static long maskQ;
    private static int seedR;
    private static int seedS;
    private static int digitBound;
    private static int noClassArgCount;
    private static int maskV;
    private static int maskW;
    private static int seedX;
    private static int imageWidth;
    private static int zeroMask;
    private static int imageType;
    private static int clearX;
    private static int clearY;
    private static int clearWidth;
    private static int clearHeight;
    private static int drawX;
    private static int drawY;
    private static int readyFlagFalse;
    private static int readyFlagTrue;
    private static int startIndex;
    private static int fallbackIndex;
    private static double fontSizeBase;
    private static double fontSizeScale;
    private static int maskAn;
    private static double fontSizeOffset;
    private static int zeroAp;
    private static int maskAq;
    private static int seedAr;
    private static int seedAs;
    private static int handlerArgCount;
    private static int zeroAu;
    private static long shiftAv;
    private static int zeroAw;
    private static int bufferSizeAx;
    private static int seedAy;
    private static int seedAz;
    private static long maskBa;
    private static int seedBb;
    private static int handlerNameIndex;
    private static long seedBd;
    private static int seedBe;
    private static long maskBf;
    private static long seedBg;
    private static int seedBh;
    private static long stringTableSize;
    private static int tableSizeBj;
    private static long shiftBk;
    private static int maskBl;
    private static long seedBm;
    private static long shiftBn;
    private static int seedBo;
    private static int seedBp;
    private static int decryptedLength;
    private static int encryptedLength;

    /**
     * Read, masked with seedD, only when building the first font name.
     */
    private static int cipherKey;
    /**
     * Assigned inside initEncryptedStrings rather than in the static block, so it holds its value
     * only once that method has run.
     */
    private static long cipherSeed;
    /**
     * Lazy cache of decrypted text, indexed in parallel with encryptedStrings; a null slot means
     * that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    // Constants are kept in scrambled form and unscrambled when the class loads
    static 
    {
        // Every constant below is either a bit reversal of a literal or a rotation written as
        // paired shifts. A trailing "& ~0" keeps every bit, so it does not change the result.
        fontNameA = (0 >>> 39 | 0 << -39);
        cipherKey = Integer.reverse(0);
        seedD = Integer.reverse(-1);
        fontNameSeed = Long.reverse(-7454933785291751590L);
        maskF = (0 >>> 103 | 0 << -103) & ~0;
        fontSizeA = (25600 >>> 105 | 25600 << -105) & ~0;
        seedH = Integer.reverse(Integer.MIN_VALUE);
        sizeI = Integer.reverse(Integer.MIN_VALUE);
        zeroJ = Long.reverse(-3707938895319498918L);
        shiftK = Long.reverse(6052837899185946624L);
        maskL = Integer.reverse(0);
        seedM = Integer.reverse(1275068416);

        fontIndexC = Integer.reverse(1073741824);
        seedO = Integer.reverse(1073741824);
        shiftP = Long.reverse(-3707938895319498918L);
        maskQ = Long.reverse(6052837899185946624L);
        seedR = (268435456 >>> 188 | 268435456 << -188) & ~0;
        seedS = Integer.reverse(1275068416);
        digitBound = (167772160 << -57 | 167772160 >>> 57);
        noClassArgCount = Integer.reverse(0);
        maskV = Integer.reverse(0);
        maskW = Integer.reverse(16777216);
        seedX = (4194304 >>> 239 | 4194304 << -239);
        imageWidth = Integer.reverse(16777216);
        zeroMask = Integer.reverse(16777216);

        imageType = (-1610612736 >>> 61 | -1610612736 << -61) & ~0;
        clearX = Integer.reverse(0);
        clearY = (0 >>> 214 | 0 << -214);
        clearWidth = Integer.reverse(16777216);
        clearHeight = (1 >>> 185 | 1 << -185);
        drawX = Integer.reverse(-1610612736);
        drawY = (5120 >>> 202 | 5120 << -202);
        readyFlagFalse = (67108864 << -154 | 67108864 >>> 154);
        readyFlagTrue = (0 >>> 177 | 0 << -177);

        startIndex = Integer.reverse(0);
        fallbackIndex = (0 >>> 46 | 0 << -46);

        fontSizeBase = Double.longBitsToDouble(Long.reverse(9218L));
        fontSizeScale = Double.longBitsToDouble(Long.reverse(9218L));
        maskAn = (32768 >>> 239 | 32768 << -239);
        fontSizeOffset = Double.longBitsToDouble(Long.reverse(9218L));

        zeroAp = Integer.reverse(Integer.MIN_VALUE);
        maskAq = Integer.reverse(0);
        seedAr = (0 >>> 146 | 0 << -146);
        seedAs = (0 >>> 244 | 0 << -244);

        handlerArgCount = Integer.reverse(0);
        zeroAu = (0 >>> 212 | 0 << -212);
        shiftAv = Long.reverse(1152921504606846976L);
        zeroAw = Integer.reverse(268435456);
        bufferSizeAx = (16 >>> 98 | 16 << -98);
        seedAy = Integer.reverse(0);

        seedAz = (6291456 >>> 53 | 6291456 << -53);
        maskBa = Long.reverse(-7454933785291751590L);
        seedBb = Integer.reverse(536870912);
        handlerNameIndex = Integer.reverse(-1);
        seedBd = Long.reverse(-7454933785291751590L);
        seedBe = (40 >>> 227 | 40 << -227);
        maskBf = Long.reverse(-3707938895319498918L);
        seedBg = Long.reverse(6052837899185946624L);
        seedBh = (12288 >>> 235 | 12288 << -235);
        stringTableSize = Long.reverse(-7454933785291751590L);
        tableSizeBj = (1835008 >>> 146 | 1835008 << -146);
        shiftBk = Long.reverse(-7454933785291751590L);
        maskBl = Integer.reverse(268435456);
        seedBm = Long.reverse(-3707938895319498918L);
        shiftBn = Long.reverse(6052837899185946624L);
        seedBo = (0 >>> 163 | 0 << -163);
        seedBp = (64 >>> 198 | 64 << -198);

        // Both table lengths must be set before the arrays are allocated, and the arrays must
        // exist before initEncryptedStrings writes into them. That is why this pair comes last and
        // the call comes after it.
        decryptedLength = 73728 >>> 141 | 73728 << -141;
        encryptedLength = -2147483644 >>> 63 | -2147483644 << ~63 + 1;
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        initEncryptedStrings();
    }

   /**
    * Set only by the job that finishes the last cache slot. It stays false while any slot is still
    * being rendered.
    */
   private final AtomicBoolean ready = new AtomicBoolean();
   /**
    * Counts cache slots not yet filled. It starts at count and is decremented once by each
    * finished job; reaching zero is the completion signal.
    */
   private final AtomicInteger pendingCount;
   /**
    * Shared round-robin cursor over captchaCache, advanced by every nextCaptcha call.
    */
   private final AtomicInteger cacheIndex = new AtomicInteger();
   /**
    * Written by pool threads, one slot per job. Until a slot's job finishes, the slot stays null.
    */
   private final ByteBufComposer[] captchaCache;
   /**
    * Returns the next cached captcha in rotation. getAndIncrement hands each caller its own index.
    * When the index runs past the end, the cursor is reset to startIndex. If the chosen slot has
    * not been filled yet, it falls back to the slot at fallbackIndex. The result can still be null
    * if that slot is empty too.
    */
   public ByteBufComposer nextCaptcha() {
      int index = this.cacheIndex.getAndIncrement();
      if (index >= this.captchaCache.length) {
         this.cacheIndex.set(index = startIndex);
      }

      ByteBufComposer captcha = this.captchaCache[index];
      if (captcha == null) {
         this.cacheIndex.set(index = fallbackIndex);
         captcha = this.captchaCache[index];
      }

      return captcha;
   }

   private int randomNumber(Random random, int digits) {
      // The bound passed to nextInt is the first power minus the second power minus two. nextInt
      // throws IllegalArgumentException unless this bound comes out positive, so digits must be
      // large enough for the given constants. The result lies from minimum up to, but not
      // including, minimum plus that bound.
      int randomPart = random.nextInt((int)(Math.pow((double)fontSizeBase, (double)digits) - 1.0D - Math.pow((double)fontSizeScale, (double)(digits - maskAn)) - 1.0D));
      double minimum = Math.pow((double)fontSizeOffset, (double)(digits - zeroAp));
      return (int)(randomPart + minimum);
   }

   /**
    * Returns a fresh canvas sized by imageWidth and zeroMask, not the renderer's image. clearRect
    * fills the given area with the background colour set just before it, and the renderer's output
    * is then drawn onto it at its own size at drawX, drawY.
    */
   private BufferedImage renderCaptcha(CaptchaRenderer renderer, Random random, String text, Font font) {
      int canvasWidth = maskW;
      int canvasHeight = seedX;
      BufferedImage image = new BufferedImage(imageWidth, zeroMask, imageType);
      Graphics2D graphics = image.createGraphics();
      graphics.setBackground(Color.WHITE);
      graphics.clearRect(clearX, clearY, clearWidth, clearHeight);
      // The text colour is picked per image from the shared Random, so two calls with the same
      // text can differ in colour.
      BufferedImage captchaImage = renderer.createCaptcha(font, DataBlock.randomColor(random), text);
      graphics.drawImage(captchaImage, drawX, drawY, captchaImage.getWidth(), captchaImage.getHeight(), null);
      // Frees the Graphics2D's resources. The image itself stays usable after this.
      graphics.dispose();
      return image;
   }

   public boolean isReady() {
      // Picks between two scrambled flag constants by their low bit. The readyFlagTrue bit is
      // returned only while the ready flag is unset and pendingCount is still at least the cache
      // length, that is, before any job has finished. In every other state the readyFlagFalse bit
      // is returned.
      return !this.ready.get() && this.captchaCache.length <= this.pendingCount.get() ? (readyFlagTrue & 1) != 0 : (readyFlagFalse & 1) != 0;
   }

   /**
    * Returns after at most queueing the render jobs, so the cache fills in the background. Callers
    * must expect null slots in nextCaptcha, or poll isReady, until the last job finishes.
    */
   public CaptchaGenerator(final ChangeListener listener, final Random random, final PacketRegistry2 registry, final AtomicLong totalBytes, int count) throws CaptchaGenerationException {
      this.captchaCache = new ByteBufComposer[count];
      // Only the three slots assigned below get a Font. Each name is decrypted through its own
      // linked call site the first time it is needed.
      Font[] fonts = new Font[fontCount];
      fonts[fontNameA] = new Font(linkedString0(cipherKey & seedD, fontNameSeed), maskF, fontSizeA);
      fonts[seedH] = new Font(linkedString1(sizeI, zeroJ ^ shiftK), maskL, seedM);
      fonts[fontIndexC] = new Font(linkedString2(seedO, shiftP ^ maskQ), seedR, seedS);
      final Font[] fontList = fonts;
      // A local copy shadows the static field so the lambdas below capture a plain
      // effectively-final value.
      final int digitBound = CaptchaGenerator.digitBound;
      int availableProcessors = Runtime.getRuntime().availableProcessors();
      // One worker per available processor. Each worker is given a render job, and the pool is
      // shut down either on a preview failure or by the last job.
      final ExecutorService service = Executors.newFixedThreadPool(availableProcessors);
      final CaptchaRenderer renderer = new CaptchaRenderer(random);
      final ElapsedTimer timer = new ElapsedTimer();
      // Set before any job is queued, because each job decrements it and the last one tests for
      // zero.
      this.pendingCount = new AtomicInteger(count);

      // Test-render one captcha per font before filling the pool
      try {
         // One shared answer text is enough here, since the preview images are thrown away. This
         // pass only proves that each font can be rendered.
         String previewText = Integer.toString(this.randomNumber(random, digitBound));
         Font[] previewFonts = fontList;
         int fontTotal = previewFonts.length;

         // The preview loop starts at noClassArgCount and walks every entry of the font array, so
         // any font that cannot be rendered fails here.
         for(int fontIndex = noClassArgCount; fontIndex < fontTotal; ++fontIndex) {
            Font font = previewFonts[fontIndex];
            this.renderCaptcha(renderer, random, previewText, font);
         }
      } catch (Throwable error) {
         // The pool has no jobs yet, but its threads would keep running if it were not shut down
         // before the checked exception is thrown.
         service.shutdown();
         throw new CaptchaGenerationException(error);
      }

      // Queues one job per cache slot. The loop itself does no rendering, so it finishes quickly
      // whether it runs inline or on the listener's executor.
      Runnable task = () -> {
         for(int index = maskAq; index < count; ++index) {
            // Each job needs its own slot number, and a lambda can only capture an
            // effectively-final copy of the loop index.
            final int slot = index;
            service.execute(() -> {
               // The Random is shared by every worker. java.util.Random is safe for concurrent
               // use, though threads contend on its seed.
               String captchaText = Integer.toString(this.randomNumber(random, digitBound));
               // Unlike the preview pass, each cached captcha picks one font at random from the
               // whole array.
               BufferedImage captchaImage = this.renderCaptcha(renderer, random, captchaText, fontList[random.nextInt(fontList.length)]);
               MapCanvas canvas = new MapCanvas();
               // The rendered image is copied into a MapCanvas, and the Packet carries that
               // canvas's snapshot rather than the BufferedImage.
               canvas.drawImage(seedAr, seedAs, captchaImage);

               ByteBufAllocator allocator = AntiBotVersionCheck.getBufAllocator();
               final Packet packet = new Packet(handlerArgCount, (byte)zeroAu, canvas.snapshot());
               // These two adds put fixed amounts into the running total on top of the measured
               // buffer sizes, so the logged size is partly an estimate.
               totalBytes.accumulateAndGet(shiftAv, Long::sum);
               totalBytes.accumulateAndGet(zeroAw + digitBound + bufferSizeAx, Long::sum);
               PacketBufferType[] types = PacketBufferType.values();
               ByteBuf[] encodedBuffers = new ByteBuf[types.length];
               PacketBufferType[] typeList = types;
               int typeCount = typeList.length;

               // Buffers are stored by each type's ordinal, so the array lines up with
               // PacketBufferType.values(). Types without the ENABLED flag leave their entry null.
               for (int typeIndex = seedAy; typeIndex < typeCount; ++typeIndex) {
                  PacketBufferType type = typeList[typeIndex];
                  if (type.hasFlag(PacketBufferType.ENABLED)) {
                     ByteBuf encoded = registry.encode(allocator, type, packet);
                     encodedBuffers[type.ordinal()] = encoded;
                     totalBytes.accumulateAndGet((long) encoded.writerIndex(), Long::sum);
                  }
               }

               // Holds the packet's info bytes next to the encoded variants. Its writerIndex after
               // writeInfo is the byte count added to the total.
               ByteBuf infoBuffer = allocator.ioBuffer();
               packet.writeInfo(infoBuffer);
               totalBytes.accumulateAndGet((long) infoBuffer.writerIndex(), Long::sum);
               // The slot is filled only after every buffer is built, so readers see either null
               // or a complete ByteBufComposer.
               this.captchaCache[slot] = new ByteBufComposer(captchaText, encodedBuffers, infoBuffer);
               // Exactly one job sees the count reach zero. That job alone logs the summary, marks
               // the generator ready and shuts the pool down.
               if (this.pendingCount.decrementAndGet() == 0) {
                  // The summary joins decrypted labels with the total bytes, the captcha count,
                  // the number of buffer types, the worker count and the elapsed time from the
                  // timer started before any job ran.
                  AppLogger.log(linkedString3(seedAz, maskBa) + SizeFormatter.formatBytes(totalBytes.get()) + linkedString4(seedBb & handlerNameIndex, seedBd) + CountFormatter.format(count) + linkedString5(seedBe, maskBf ^ seedBg) + PacketBufferType.values().length + linkedString6(seedBh, stringTableSize) + availableProcessors + linkedString7(tableSizeBj, shiftBk) + timer.formatSeconds() + linkedString8(maskBl, seedBm ^ shiftBn), new Object[seedBo]);
                  this.ready.set(seedBp != 0);
                  // shutdown only stops the pool from taking new jobs. Every job has already
                  // finished, because this one completed the last slot.
                  service.shutdown();
               }
            });
         }
      };
      // In ASYNC mode the queueing loop is handed to the listener's executor. Otherwise it runs on
      // the calling thread before the constructor returns.
      if (listener.getScheduler().getMode() == Severity.ASYNC) {
         listener.setAsync(maskV != 0).execute(task);
      } else {
         task.run();
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Generic erasure turns this cast into a no-op, so any Throwable, checked or not, is thrown
      // without a throws clause. The RuntimeException return type lets callers write "throw
      // rethrow(e)" so the compiler sees the branch end.
      throw (T) thrown;
   }

   /**
    * Fills encryptedStrings with text produced by the helper decoders, each given a string and two
    * numeric arguments. Any failure, checked or not, is rethrown unchanged through rethrow, so
    * class initialization fails with the original exception.
    */
   private static void initEncryptedStrings() 
   {
      try 
      {
    	 cipherSeed = 6556684679276351795L;
         // Key material is the stored seed XORed with a fixed mask. a() applies the same mask to
         // its own key argument.
         long keySeed = cipherSeed ^ 0x2836f4c84d675df9L;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];

         // Packs the long into eight bytes, most significant first. Shifting left by eight times
         // the byte index drops the higher bytes, and the unsigned shift right by 56 keeps the
         // next byte down.
         keyBytes[0] = (byte)(int)(keySeed >>> 56);
         for(int byteIndex = 1; byteIndex < 8; ++byteIndex) 
         {
            keyBytes[byteIndex] = (byte)(int)(keySeed << byteIndex * 8 >>> 56);
         }

         // DESKeySpec reads the first eight bytes of the array as the key.
         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         // An all-zero eight-byte initialization vector; a() uses the same kind.
         IvParameterSpec iv = new IvParameterSpec(new byte[8]);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, iv);
         int tableCount = 1;

         // With tableCount at one, the loop runs once with table 0, so the case 0 branch fills
         // slots 0 through 8.
         for(int table = 0; table < tableCount; ++table) 
         {
            switch (table) 
            {
            case 0:
               encryptedStrings[0] = MessageTextDecoder.decodeA(new String(new byte[] {}, StandardCharsets.UTF_8),
                   		(byte) 19, 65);
               encryptedStrings[1] = HexStringDecoder.decodeC(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 67);
               encryptedStrings[2] = StringDecoderH.decodeD(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 68);
               encryptedStrings[3] = ArrayStringDecoder.decodeB(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 66);
               encryptedStrings[4] = StringDecoderD.decodeF(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 70);
               encryptedStrings[5] = CommandTextDecoder.decodeC(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 67);
               encryptedStrings[6] = Base64StringDecoder.decodeE(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 69);
               encryptedStrings[7] = ArrayStringDecoder.decodeC(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 67);
               encryptedStrings[8] = StringDecoderD.decodeF(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 70);
               break;
            case 1:
               encryptedStrings[0] = AlternateStringDecoder.decodeB(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 66);
               encryptedStrings[1] = ArrayStringDecoder.decodeB(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 66);
               encryptedStrings[2] = StringDecoderD.decodeE(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 69);
               encryptedStrings[3] = ReserveStringDecoder.decodeC(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 67);
               encryptedStrings[4] = ArrayStringDecoder.decodeD(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 68);
               encryptedStrings[5] = StringDecoderH.decodeA(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 65);
               encryptedStrings[6] = SpareStringDecoder.decodeE(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 69);
               encryptedStrings[7] = StringDecoderH.decodeD(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 68);
               encryptedStrings[8] = BackupStringDecoder.decodeF(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 70);
               break;
            case 2:
               encryptedStrings[0] = StringDecoderA2.decodeF(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 70);
               break;
            case 4:
               encryptedStrings[0] = StringDecoderG2.decodeC(new String(new byte[] {}, StandardCharsets.UTF_8),
            		   (byte) 19, 67);
               break;
            default:
               break;
            }
         }
      } 
      catch (Throwable error) 
      {
         throw rethrow(error);
      }
   }

   // Decrypts the string at the given index once and caches it
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException 
   {
      // The key is derived from the caller's value on every call, but it is used only on the first
      // call for a given index; after that, the cached text is returned whatever key is passed.
      long keySeed = key ^ 42L;
      keySeed ^= 0x2836f4c84d675df9L;
      // Lookup and key setup happen only on a cache miss. Later calls for the same index return
      // the stored text without any cipher work.
      if (decryptedStrings[index] == null) 
      {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try 
         {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         } 
         catch (Exception error) 
         {
            // Failure to obtain the cipher or key factory is turned into an unchecked exception
            // with a decoded message. Key and padding errors further down propagate as the checked
            // exceptions this method declares.
            throw new RuntimeException(CommandTextDecoder.decodeA(new String(new byte[] {}, StandardCharsets.UTF_8)
            		, (byte) 6, 65));
         }

         byte[] keyBytes = new byte[8];

         keyBytes[0] = (byte)(int)(keySeed >>> 56);
         for(int byteIndex = 1; byteIndex < 8; ++byteIndex) 
         {
            keyBytes[byteIndex] = (byte)(int)(keySeed << byteIndex * 8 >>> 56);
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         SecretKey secretKey = keyFactory.generateSecret(keySpec);
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         // The stored table entry is Base64 text. It is decoded to bytes, decrypted, and the
         // plaintext is read as UTF-8 before caching.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   // Links a string call site to the decryption method above
   private static Object bootstrap(Lookup lookup, String name, MethodType type) 
   {
      try {
         Class<?> ownerClass = CaptchaGenerator.class;
         // Looks up a static method of this class by the name and descriptor built here, resolving
         // descriptor types with this class's loader.
         MethodHandle target = lookup.findStatic(ownerClass, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decodeB(new String(new byte[]{}, StandardCharsets.UTF_8)
        		 , (byte) 45, 66), ownerClass.getClassLoader()));
         // asType adapts the target to the exact type requested at the call site, which
         // CallSiteCache.site then checks. A mismatch fails here and is reported with the name and
         // type.
         return new MutableCallSite(target.asType(type));
      } catch (Exception error) {
         throw new RuntimeException(StringDecoderB2.decodeE(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 45, 69) + name + StringDecoderA.decodeD(new String(new byte[]{}, StandardCharsets.UTF_8), (byte) 45, 68) + type.toString(), error);
      }
   }

   /**
    * Cell 0 of CallSiteCache holds this call site. The first call builds it through
    * bootstrapHandle and CallSiteCache.site; later calls reuse it. A LinkageError from linking is
    * cached as well, so every later call rethrows that same error instead of retrying.
    */
   private static String linkedString0(int first, long second) 
   {
	      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(0);
	      if (linked == null) {
	         try {
	            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError)null);
	         } catch (LinkageError error) {
	            linked = CallSiteCache.keep(0, (Object)null, error);
	         }
	      }

	      try {
	         // invokeExact needs the call's static types to match the site's type exactly: an int,
	         // a long and a String result, as in stringSiteType. The cast to String is required
	         // for that match.
	         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
	      } catch (Throwable thrown) {
	         throw CallSiteCache.pass(thrown);
	      }
   }

   /**
    * Cell 1 caches the handle to the bootstrap method, shared by all nine string call sites. A
    * failed lookup is stored as a LinkageError, so every later call throws it from get().
    */
   private static MethodHandle bootstrapHandle()
   {
	      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(1);
	      if (linked == null) {
	         try {
	            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CaptchaGenerator.class, new String(new byte[]{}, StandardCharsets.UTF_8), bootstrapType()), (LinkageError)null);
	         } catch (ReflectiveOperationException error) {
	            // A reflective lookup failure is turned into the matching LinkageError subclass
	            // before it is cached.
	            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
	         } catch (LinkageError error) {
	            linked = CallSiteCache.keep(1, (Object)null, error);
	         }
	      }

	      return (MethodHandle)linked.get();
   }

   /**
    * Type of the bootstrap method: a Lookup, a name and a MethodType, returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Type shared by every string call site: an int and a long in, a String out. site() compares
    * each built call site's target against it.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as linkedString0, using cell 2.
    */
   private static String linkedString1(int first, long second) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same scheme as linkedString0, using cell 3.
    */
   private static String linkedString2(int first, long second) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same scheme as linkedString0, using cell 4; its result is part of the log summary.
    */
   private static String linkedString3(int first, long second) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same scheme as linkedString0, using cell 5.
    */
   private static String linkedString4(int first, long second) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same scheme as linkedString0, using cell 6.
    */
   private static String linkedString5(int first, long second) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same scheme as linkedString0, using cell 7.
    */
   private static String linkedString6(int first, long second) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same scheme as linkedString0, using cell 8.
    */
   private static String linkedString7(int first, long second) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same scheme as linkedString0, using cell 9, the last of the ten cells.
    */
   private static String linkedString8(int first, long second) {
      CallSiteCache linked = (CallSiteCache)CallSiteCache.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(9, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Holds the result of one linking attempt: a value or the LinkageError it failed with, never
    * meant to carry both. Instances live in a shared ten-cell array indexed by call site.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(10);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs an entry only into an empty cell. Reading the cell back afterwards
       * means every racing thread ends up using whichever entry was stored first.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new CallSiteCache(value, error));
         return (CallSiteCache)cells.get(cell);
      }

      /**
       * Rethrows a cached linking failure on each use, so a site that failed to link fails the
       * same way on every call.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The third argument must be the requested MethodType. Errors pass through unchanged; any
       * other throwable from the bootstrap is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only bootstrap methods taking at least two parameters, the first a Lookup. The
       * identity handle for the class in the third argument casts the bootstrap result to that
       * type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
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

      /**
       * An existing LinkageError cause is returned as is. Otherwise the exception type selects the
       * error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
       * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
