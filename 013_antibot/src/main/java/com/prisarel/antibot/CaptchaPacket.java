/*
 * Builds the packet sent in the CAPTCHA protocol state and writes its fields to a Netty buffer in
 * a layout chosen by checks on the ChunkType passed to write. The short constructor fills most
 * fields from static constants set once in the static initializer, and the rest from an
 * AntiBotGuardState. Some text values come from Base64 ciphertexts that initStrings stores in
 * arrays; each is decrypted on first use by a static method and cached. The decryption is reached
 * through MutableCallSite objects created by the bootstrap method c and kept in the four
 * CallSiteLinker cells.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CompoundTag;
import io.netty.buffer.ByteBuf;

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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every instance field is final and is set only by the full constructor, so a packet's content is
 * fixed once it is built; the static fields are set once, during class initialization.
 */
public class CaptchaPacket implements Packet {
   private static long key;
   private final boolean solved;
   private final CompoundTag primaryOption;
   private static int seedInt;
   private final CompoundTag secondaryOption;
   private final int mode;
   private static int flagQ;
   private final Set<String> allowedAnswers;
   private final boolean retryable;
   private static int keyFlagC;
   private static int keyFlagA = Integer.reverse(0);
   private final CompoundTag optionG;
   private static int index;
   private final int subMode;
   private final long token;
   private final CompoundTag optionA;
   private final CompoundTag optionB;
   private static long longKeyB;
   private final int maxAttempts;
   private static int flagS;
   private static int decryptCount;
   private static int flagP;
   private final CompoundTag optionE;
   private final CompoundTag optionF;
   private static long longParamB;
   private static long seedLong;
   private static int stringCount;
   private static int arraySize;
   private static int countW;
   private final boolean hasCaptchaId;
   private final CompoundTag optionC;
   private final int id;
   private static int intParamC;
   private final int attempts;
   private final String message;
   private static long longParamA;
   private static int flagR;
   private final int timeLimit;
   private static int intParamA;
   private static int intParamD;
   private final CompoundTag optionD;
   private static int stringKeyFlag = Integer.reverse(0);
   private final boolean required;
   private static long longKeyA;
   private static int flagO;
   private static int stringSeed;
   private static int flagU;
   private final int difficulty;
   private static int intParamB;
   private final boolean showHint;
   private static int countV;
   private static long seedMask;
   private static int flagT;
   /**
    * Base64 ciphertexts filled by initStrings; cache holds the decrypted text at the same index,
    * filled the first time that index is asked for.
    */
   private static String[] arrays;
   private static String[] cache;
   private final boolean verified;
   private final String answer;
   static {
      // Integer.reverse(0) gives 0, and each x >>> n | x << -n pair below is a rotation, because
      // int shift distances use only their low five bits.
      keyFlagC = Integer.reverse(0);
      // Rotates 512 right by 9 (233 mod 32): 512 >>> 9 gives 1 and 512 << 23 overflows to 0, so
      // arraySize is 1, the length of the default answer array.
      arraySize = 512 >>> 233 | 512 << ~233 + 1;
      index = Integer.reverse(0);
      stringSeed = Integer.reverse(0);
      // Call sites pass only the XOR of this pair as their mask argument; longParamA/B and
      // seedLong/seedMask repeat the same two values for the other two sites.
      longKeyA = Long.reverse(9087587353956665478L);
      longKeyB = Long.reverse(8502796096475496448L);
      intParamA = Integer.reverse(0);
      intParamB = 0 >>> 13 | 0 << ~13 + 1 & ~0;
      // 32768 is 2^15; rotated right by 15 (111 mod 32) it becomes 1, the cache index passed by
      // callSite1 for the message.
      intParamC = 32768 >>> 111 | 32768 << -111;
      longParamA = Long.reverse(9087587353956665478L);
      longParamB = Long.reverse(8502796096475496448L);
      intParamD = Integer.reverse(0);
      // 2^30 rotated right by 30 and, next line, 2^28 rotated right by 28 both give 1, so showHint
      // and required start true.
      flagO = 1073741824 >>> 222 | 1073741824 << ~222 + 1;
      flagP = 268435456 >>> 124 | 268435456 << -124;
      flagQ = Integer.reverse(0);
      flagR = 0 >>> 106 | 0 << ~106 + 1;
      // Reversing the lone top bit moves it to bit 0, giving 1, so verified starts true.
      flagS = Integer.reverse(Integer.MIN_VALUE);
      // & binds tighter than |, and every operand is 0, so flagT is 0 and write sends false for
      // it.
      flagT = 0 >>> 47 | 0 << ~47 + 1 & ~0;
      flagU = 0 >>> 81 | 0 << ~81 + 1 & ~0;
      countV = Integer.reverse(0);
      countW = Integer.reverse(0);
      // Reversing 2^30 gives 2, the cache index writeTag passes to callSite2.
      seedInt = Integer.reverse(1073741824);
      seedLong = Long.reverse(9087587353956665478L);
      seedMask = Long.reverse(8502796096475496448L);
      // Reversing 0xC0000000 gives 3, so cache and arrays get three slots, matching the indices 0,
      // 1 and 2 used by the three call sites.
      stringCount = Integer.reverse(-1073741824);
      decryptCount = Integer.reverse(-1073741824);
      // Both arrays must exist before initStrings runs, because it writes into arrays; without
      // them class initialization would fail.
      cache = new String[stringCount];
      arrays = new String[decryptCount];

      // Any exception here is rethrown unchecked, so a failure makes the class itself fail to
      // initialize.
      initStrings();
   }
   /**
    * Traced from the static values: hasCaptchaId false, mode, subMode, token, maxAttempts,
    * timeLimit and difficulty 0, showHint true, required true, retryable false, solved false,
    * verified true.
    */
   public CaptchaPacket(int id, AntiBotGuardState antiBotGuardState) {
      // Arguments are positional: the guard state's name becomes answer and its index becomes
      // attempts; optionA and optionB come from optionFor(CAPTCHA_ID) and
      // optionFor(SECONDARY_TAG), and the seven serialize results fill optionC, optionD,
      // secondaryOption, optionE, primaryOption, optionF and optionG in that order.
      this(
              id,
              keyFlagA != 0,
              stringKeyFlag,
              keyFlagC,
              SetView.of(defaultAnswers()),
              antiBotGuardState.getName(),
              antiBotGuardState.getIndex(),
              0L,
              intParamA,
              intParamB,
              callSite1(intParamC, longParamA ^ longParamB),
              intParamD,
              flagO != 0,
              flagP != 0,
              flagQ != 0,
              flagR != 0,
              flagS != 0,
              antiBotGuardState.optionFor(ChunkType.CAPTCHA_ID),
              antiBotGuardState.optionFor(ChunkType.SECONDARY_TAG),
              antiBotGuardState.serialize(ChunkType.COMPACT_TAG),
              antiBotGuardState.serialize(ChunkType.CAPTCHA_ID),
              antiBotGuardState.serialize(ChunkType.SECONDARY_TAG),
              antiBotGuardState.serialize(ChunkType.EXACT_TAG),
              antiBotGuardState.serialize(ChunkType.PRIMARY_TAG),
              antiBotGuardState.serialize(ChunkType.ALTERNATE_TAG),
              antiBotGuardState.serialize(ChunkType.EXTENDED_TAG)
      );
   }

   /**
    * Returns an array of arraySize (1) slots whose one entry is the decrypted string at cache
    * index 0.
    */
   private static String[] defaultAnswers() {
      String[] answers = new String[arraySize];
      // index and stringSeed are both 0, so slot 0 receives the decrypted string 0.
      answers[index] = callSite0(stringSeed, longKeyA ^ longKeyB);
      return answers;
   }

   /**
    * Runs once from the static initializer and fills arrays with the ciphertexts later read by the
    * decrypting method.
    */
   private static void initStrings() {
      try {
         // masked is built with the same XOR constant that the decrypting method applies to its
         // mask argument.
         key = 6994890146904127614L;
         long masked = key ^ 0x2fcd4872c47001a0L;

         Cipher cipher = Cipher.getInstance(new String(
                         new byte[]{
                                 68,
                                 (byte) (38 + 31),
                                 (byte) (13 + 70),
                                 (byte) (25 + 22),
                                 67,
                                 (byte) (64 + 2),
                                 (byte) (63 + 4),
                                 (byte) (8 + 39),
                                 (byte) (4 + 76),
                                 (byte) (21 + 54),
                                 (byte) (33 + 34),
                                 (byte) (75 + 8),
                                 (byte) (41 + 12),
                                 (byte) (31 + 49),
                                 (byte) (90 + 7),
                                 (byte) (88 + 12),
                                 (byte) (19 + 81),
                                 (byte) (48 + 57),
                                 (byte) (29 + 81),
                                 (byte) (69 + 34)
                         },
                         StandardCharsets.UTF_8
                 )
         );
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(
                 new String(new byte[]{68, 69, (byte) (32 + 51)}, StandardCharsets.UTF_8)
         );
         // Splits the long into 8 big-endian bytes: shifting left by j*8 and then right by 56
         // keeps byte j, so j = 1 keeps bits 55 to 48.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (masked >>> 56));

         int j;
         for(j = 1; j < 8; ++j) {
            keyBytes[j] = (byte) ((int) (masked << j * 8 >>> 56));
         }

         SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         // j is reused as the loop bound; at 1 the loop runs once with k = 0, and that branch
         // fills arrays[0] to arrays[2].
         j = 1;

         for(int k = 0; k < j; ++k) {
            switch(k) {
            case 0:
               // Each decoder result is stored as a Base64 string; the decrypting method later
               // Base64-decodes and decrypts the entry at the same index.
               arrays[0] = MessageCatalogT.decode("\u0559\u054c\u0560\u0580\u056c\u055a\u056c\u0564\u057f\u055d\u0583\u055a\u056a\u0548\u0582\u054b\u0586\u0548\u0580\u0560\u056d\u0549\u0563\u0561\u0568\u0597\u0584\u0564\u0575\u057c\u0568\u0588", (byte) 73, 69);
               arrays[1] = StringDecoderTwo.decode("\u0165\u0159\u0148\u0158\u016b\u0178\u0147\u0164\u0173\u0164\u0153\u0159", (byte) 73, 65);
               arrays[2] = ExceptionMessages.decode("\u054e\u0573\u0572\u0582\u0534\u0542\u0574\u0537\u0545\u0574\u0558\u054d", (byte) 73, 69);
               break;
            case 1:
               arrays[0] = StringDecoderEleven.decode("\u0165\u0158\u016c\u018c\u0178\u0166\u0178\u0170\u018b\u0169\u018f\u0166\u0176\u0154\u018e\u0157\u0192\u0154\u018c\u016c\u0179\u015f\u0178\u015e\u019d\u018e\u0192\u017e\u019d\u0162\u01a9\u01a7", (byte) 73, 66);
               arrays[1] = StringDecoderA.decode("\u0537\u0551\u0560\u0559\u057e\u056c\u0584\u0563\u0565\u0575\u0586\u054d", (byte) 73, 69);
               arrays[2] = MessageCatalogC.decode("\u04d6\u0506\u04f9\u04fa\u04f7\u04cc\u04df\u04fe\u050f\u04e8\u0505\u04d8", (byte) 73, 67);
               break;
            case 2:
               arrays[0] = MessageCatalogQ.decode("\u0557\u057d\u054f\u053d\u0575\u0543\u0573\u0570\u055b\u0560\u0576\u054d", (byte) 73, 70);
               break;
            case 4:
               arrays[0] = MessageCatalogO.decode("\u04bb\u04e0\u04e5\u050d\u0507\u04dd\u04cc\u04f1\u04f9\u04d0\u04cb\u050a\u04c7\u050b\u0509\u04ea\u04e1\u04d1\u04fa\u04fb\u04e6\u050c\u04e3\u04e4", (byte) 73, 67);
               break;
            default:
               break;
            }
         }
      } catch (Throwable undeclared) {
          // rethrow lets checked exceptions leave a static initializer without being declared or
          // wrapped.
          throw rethrow(undeclared);
      }
   }

   // Decrypts the string at the given index once and caches it; looked up by name from the call site bootstrap.
   private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Callers pass the XOR of two long constants; XORing again with 110 and the shared constant
      // yields the 64 bits that become the DES key.
      long unmasked = mask ^ 110L ^ 0x2fcd4872c47001a0L;
      // Decrypts only when the slot is empty, so later calls for the same index return the stored
      // string.
      if (cache[index] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (2 + 66), (byte) (7 + 62), (byte) (55 + 28), (byte) (41 + 6), (byte) (58 + 9), (byte) (43 + 23), (byte) (37 + 30), (byte) (43 + 4), (byte) (36 + 44), (byte) (12 + 63), (byte) (0 + 67), (byte) (66 + 17), (byte) (0 ^ 0x35), (byte) (51 + 29), (byte) (16 + 81), (byte) (11 + 89), (byte) (42 + 58), (byte) (82 + 23), (byte) (74 + 36), (byte) (69 + 34)}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (28 + 40), (byte) (6 + 63), (byte) (71 + 12)}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException.
            throw new RuntimeException(StringDecoder08.decode("\u012e\u013b\u013a\u00fd\u013d\u0139\u0134\u013d\u0148\u0137\u0104\u0137\u0145\u014c\u0142\u013c\u014a\u0150\u010c\u049b\u0490\u0494\u04a1\u04a5\u0499\u04a5\u04a0\u049a\u04af", (byte) 38, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (unmasked >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) ((int) (unmasked << i * 8 >>> 56));
         }

         SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded, decrypted and read as UTF-8; an index of 3 or more
         // would be out of bounds for both arrays.
         cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(arrays[index])), StandardCharsets.UTF_8);
      }

      return cache[index];
   }

   /**
    * The third argument to writeNbt is the decrypted string at cache index 2.
    */
   private void writeTag(ByteBuf byteBuf, CompoundTag compoundTag) {
      PacketBuffers.writeNbt(byteBuf, compoundTag, callSite2(seedInt, seedLong ^ seedMask));
   }

   @Override
   public ProtocolState getPacketType() {
      return ProtocolState.CAPTCHA;
   }

   /**
    * Stores each argument as given, with no checks; null values are accepted here and only matter
    * when write reads them.
    */
   public CaptchaPacket(int id, boolean hasCaptchaId, int mode, int subMode, Set<String> allowedAnswers, String answer, int attempts, long token, int maxAttempts, int timeLimit, String message, int difficulty, boolean showHint, boolean required, boolean retryable, boolean solved, boolean verified, CompoundTag optionA, CompoundTag optionB, CompoundTag optionC, CompoundTag optionD, CompoundTag secondaryOption, CompoundTag optionE, CompoundTag primaryOption, CompoundTag optionF, CompoundTag optionG) {
      this.id = id;
      this.hasCaptchaId = hasCaptchaId;
      this.mode = mode;
      this.subMode = subMode;
      this.allowedAnswers = allowedAnswers;
      this.answer = answer;
      this.attempts = attempts;
      this.token = token;
      this.maxAttempts = maxAttempts;
      this.timeLimit = timeLimit;
      this.message = message;
      this.difficulty = difficulty;
      this.showHint = showHint;
      this.required = required;
      this.retryable = retryable;
      this.solved = solved;
      this.verified = verified;
      this.optionA = optionA;
      this.optionB = optionB;
      this.optionC = optionC;
      this.optionD = optionD;
      this.secondaryOption = secondaryOption;
      this.optionE = optionE;
      this.primaryOption = primaryOption;
      this.optionF = optionF;
      this.optionG = optionG;
   }

   @Override
   public void write(ByteBuf byteBuf, ChunkType chunkType) {
      byteBuf.writeInt(this.id);
      if (chunkType.isEnabled(ChunkType.CAPTCHA_ID)) {
         byteBuf.writeBoolean(this.hasCaptchaId);
      }

      if (chunkType.isSet(ChunkType.MODE)) {
         byteBuf.writeByte(this.mode);
      }

      // When ANSWERS is enabled, the answer count goes out as a VarInt followed by one string per
      // entry, in the set's iteration order.
      if (chunkType.isEnabled(ChunkType.ANSWERS)) {
         if (chunkType.isSet(ChunkType.MODE)) {
            byteBuf.writeByte(this.subMode);
         }

         PacketBuffers.writeVarInt(byteBuf, this.allowedAnswers.size());
         for (String allowedAnswer : this.allowedAnswers) {
            PacketBuffers.writeString(byteBuf, allowedAnswer);
         }

         // The first matching test picks the tag; EXACT_TAG and SECONDARY_TAG use identity
         // comparison with ==, and when none match optionC, the COMPACT_TAG serialization, is
         // written.
         if (chunkType.isSet(ChunkType.MODE)) {
            if (chunkType.isEnabled(ChunkType.EXTENDED_TAG)) {
               this.writeTag(byteBuf, this.optionG);
            } else if (chunkType.isEnabled(ChunkType.ALTERNATE_TAG)) {
               this.writeTag(byteBuf, this.optionF);
            } else if (chunkType.isEnabled(ChunkType.PRIMARY_TAG)) {
               this.writeTag(byteBuf, this.primaryOption);
            } else if (chunkType == ChunkType.EXACT_TAG) {
               this.writeTag(byteBuf, this.optionE);
            } else if (chunkType == ChunkType.SECONDARY_TAG) {
               this.writeTag(byteBuf, this.secondaryOption);
            } else if (chunkType.isEnabled(ChunkType.CAPTCHA_ID)) {
               this.writeTag(byteBuf, this.optionD);
            } else {
               this.writeTag(byteBuf, this.optionC);
            }
         }

         // Writes either the answer string or one of the two optionFor tags, and then the answer
         // string once more.
         if (chunkType.isSet(ChunkType.MODE)) {
            if (chunkType.isEnabled(ChunkType.EXACT_TAG) || chunkType.isUnset(ChunkType.COMPACT_TAG)) {
               PacketBuffers.writeString(byteBuf, this.answer);
            } else if (chunkType == ChunkType.SECONDARY_TAG) {
               this.writeTag(byteBuf, this.optionB);
            } else {
               this.writeTag(byteBuf, this.optionA);
            }

            PacketBuffers.writeString(byteBuf, this.answer);
         }
      } else if (chunkType.hasFlag(ChunkType.INT_ATTEMPTS)) {
         byteBuf.writeInt(this.attempts);
      } else {
         byteBuf.writeByte(this.attempts);
      }

      // The token goes out here only when TOKEN and MODE both pass.
      if (chunkType.isEnabled(ChunkType.TOKEN) && chunkType.isSet(ChunkType.MODE)) {
         byteBuf.writeLong(this.token);
      }

      if (chunkType.isSet(ChunkType.MAX_ATTEMPTS)) {
         byteBuf.writeByte(this.maxAttempts);
      }

      // timeLimit is a VarInt when CAPTCHA_ID is enabled; otherwise writeByte keeps only its low 8
      // bits.
      if (chunkType.isEnabled(ChunkType.CAPTCHA_ID)) {
         PacketBuffers.writeVarInt(byteBuf, this.timeLimit);
      } else {
         byteBuf.writeByte(this.timeLimit);
      }

      if (chunkType.isSet(ChunkType.ANSWERS)) {
         PacketBuffers.writeString(byteBuf, this.message);
      }

      if (chunkType.isEnabled(ChunkType.MAX_ATTEMPTS)) {
         PacketBuffers.writeVarInt(byteBuf, this.difficulty);
      }

      if (chunkType.isEnabled(ChunkType.DIFFICULTY)) {
         PacketBuffers.writeVarInt(byteBuf, this.difficulty);
      }

      if (chunkType.isEnabled(ChunkType.SHOW_HINT)) {
         byteBuf.writeBoolean(this.showHint);
      }

      if (chunkType.isEnabled(ChunkType.TOKEN)) {
         byteBuf.writeBoolean(this.required);
      }

      // The MODE block repeats retryable, attempts or answer, answer, token, mode and subMode in
      // that fixed order.
      if (chunkType.isEnabled(ChunkType.MODE)) {
         byteBuf.writeBoolean(this.retryable);
         if (chunkType.isEnabled(ChunkType.VARINT_ATTEMPTS)) {
            PacketBuffers.writeVarInt(byteBuf, this.attempts);
         } else {
            PacketBuffers.writeString(byteBuf, this.answer);
         }

         PacketBuffers.writeString(byteBuf, this.answer);
         byteBuf.writeLong(this.token);
         byteBuf.writeByte(this.mode);
         byteBuf.writeByte(this.subMode);
      }

      if (chunkType.isEnabled(ChunkType.ANSWERS)) {
         byteBuf.writeBoolean(this.solved);
         byteBuf.writeBoolean(this.verified);
      }

      // The trailing values come from static fields: flagT and countW are 0, so both booleans are
      // false, and flagU and countV write a VarInt of 0.
      if (chunkType.isEnabled(ChunkType.EXACT_TAG)) {
         byteBuf.writeBoolean(flagT != 0);
      }

      if (chunkType.isEnabled(ChunkType.EXTENDED_TAG)) {
         PacketBuffers.writeVarInt(byteBuf, flagU);
      }

      if (chunkType.isEnabled(ChunkType.EXTRA_COUNT)) {
         PacketBuffers.writeVarInt(byteBuf, countV);
      }

      if (chunkType.isEnabled(ChunkType.VARINT_ATTEMPTS)) {
         byteBuf.writeBoolean(countW != 0);
      }

   }

   // Bootstrap for the string call sites; looked up by name.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
      try {
         // asType adapts the found handle to the requested (int, long) to String type;
         // CallSiteLinker.site then checks that the result matches.
         return new MutableCallSite(lookup.findStatic(CaptchaPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogA.decode("\u00d7\u00f9\u00fb\u00db\u00ff\u011e\u0116\u012c\u0118\u00e7\u0125\u011b\u0129\u0123\u00ec\u0111\u0133\u0132\u012a\u0130\u012a\u00ff", (byte) 24, 66), CaptchaPacket.class.getClassLoader())).asType(methodType));
      } catch (Exception exception) {
         // The exception message has the call site name and the method type appended.
         throw new RuntimeException(MessageCatalogJ.decode("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u047f\u0474\u0478\u0485\u0489\u047d\u0489\u0484\u047e\u0493\u0106", (byte) 24, 65) + name + MessageCatalogP.decode("\u050e", (byte) 24, 69) + methodType.toString(), exception);
      }
   }

   /**
    * The unchecked cast to T lets a checked Throwable be thrown without a throws clause; the
    * return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
      throw (T) thr;
   }

   /**
    * Returns the decrypted string at index i; cell 0 holds the linked site or the linkage error,
    * so linking is attempted once.
    */
   private static String callSite0(int i, long j) {
      CallSiteLinker linker = CallSiteLinker.cells.get(0);
      if (linker == null) {
         try {
            // A LinkageError during linking is stored in the cell, and every later call rethrows
            // it from get.
            linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String type, which site has already checked
         // against stringSiteType.
         return (String)((CallSite)linker.get()).getTarget().invokeExact(i, j);
      } catch (Throwable thr) {
         throw CallSiteLinker.pass(thr);
      }
   }

   /**
    * Cell 1 caches the handle to c, shared by all three call sites.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linker = CallSiteLinker.cells.get(1);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CaptchaPacket.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into matching LinkageError subclasses so they can be
            // cached the same way.
            linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linker.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as callSite0 but uses cell 2; the constructor uses it for the message.
    */
   private static String callSite1(int i, long j) {
      CallSiteLinker linker = CallSiteLinker.cells.get(2);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(i, j);
      } catch (Throwable thr) {
         throw CallSiteLinker.pass(thr);
      }
   }

   /**
    * Same pattern in cell 3; writeTag calls it on every tag write, and after the first call the
    * string comes from cache.
    */
   private static String callSite2(int i, long j) {
      CallSiteLinker linker = CallSiteLinker.cells.get(3);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linker.get()).getTarget().invokeExact(i, j);
      } catch (Throwable thr) {
         throw CallSiteLinker.pass(thr);
      }
   }

   /**
    * One cell per linked value, holding either the value or the LinkageError raised while
    * producing it.
    */
   private static final class CallSiteLinker {
      /**
       * Cells 0, 2 and 3 hold call sites; cell 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first value stored, so racing threads all return the same linker
       * even if each built one.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on each read instead of the value.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      /**
       * args is lookup, name and type; the result must be a CallSite whose target type equals
       * args[2].
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return site;
         } catch (Error error) {
            throw error;
         } catch (Throwable thr) {
            throw new BootstrapMethodError(thr);
         }
      }

      /**
       * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters, then casts its result through identity of the class in args[2].
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            MethodType type = bootstrap.type();
            if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable thr) {
            throw new BootstrapMethodError(thr);
         }
      }

      /**
       * Reuses a LinkageError cause if there is one; otherwise the exception type picks the error
       * class, with later checks replacing the default IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         }

         LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
         if (error instanceof IllegalAccessException) {
            linkage = new IllegalAccessError(error.getMessage());
         }

         if (error instanceof NoSuchMethodException) {
            linkage = new NoSuchMethodError(error.getMessage());
         }

         if (error instanceof NoSuchFieldException) {
            linkage = new NoSuchFieldError(error.getMessage());
         }

         // The new error's cause is the original cause when present, else the reflective exception
         // itself.
         linkage.initCause(error.getCause() == null ? error : error.getCause());
         return linkage;
      }

      /**
       * Same unchecked-throw trick as rethrow, used to rethrow whatever the call-site target
       * throws.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
         throw (T)thr;
      }
   }
}
