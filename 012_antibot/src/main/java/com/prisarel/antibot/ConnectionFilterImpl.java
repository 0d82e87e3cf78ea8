/*
 * Filters player connections: joins create a session, sessions on channels without a particular
 * attribute are flagged, a verification code may be issued, the domain key is marked, and
 * permission-gated notices are scheduled. Commands and chat messages update the session, and quits
 * hand a summary CheckEntry to a tracker. Text sent to players is stored as Base64 ciphertext,
 * which method a decrypts with DES and caches. The line methods reach a through call sites that
 * are linked on first use and kept in Linkage cells, with c as their bootstrap. The static
 * initializer must finish first, because it sizes both string tables and fills encryptedStrings.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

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
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor that takes only the final field services. Every instance
 * therefore needs the plugin at creation, while all the static state below is shared by every
 * instance.
 */
@RequiredArgsConstructor
public class ConnectionFilterImpl implements ConnectionFilter {

  // Decrypts the string at the given index once and caches it; linked by name from c.
  private static String a(int index, long xorKey)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    // The caller's key is XORed with two fixed values to form the 64-bit key material used below.
    // It is only used when the slot is still empty, so after the first call for an index the key
    // argument no longer affects the result.
    long key = xorKey ^ 0x51L ^ 0x650695b3bb333c79L;
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory factory;
      try {
        // A new Cipher and SecretKeyFactory are obtained on each cache miss and held in locals, so
        // no cipher state carries over between indices.
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // A failure to obtain either object surfaces as an unchecked RuntimeException whose
        // message comes from StringCipherF.
        throw new RuntimeException(StringCipherF.decodeThird("", (byte) 48, 67));
      }

      // Splits the long into eight bytes, most significant first. For example, key
      // 0x0102030405060708 gives bytes 01, 02, … 08. Byte i is moved to the top with << 8*i and
      // then down to the lowest byte with >>> 56.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << (8 * i) >>> 56);
      }

      // Decrypts with a DES key built from those bytes and an 8-byte IV of zeros, so the same
      // ciphertext and key always produce the same text.
      cipher.init(
          Cipher.DECRYPT_MODE,
          factory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));

      // The stored ciphertext is Base64 text. It is decoded to bytes, decrypted, read as UTF-8 and
      // cached in the slot with the same index.
      decryptedStrings[index] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
              StandardCharsets.UTF_8);
    }

    return decryptedStrings[index];
  }

  /**
   * Plaintext cache indexed like encryptedStrings; a slot stays null until a is first called for
   * that index.
   */
  private static String[] decryptedStrings;
  /**
   * Base64 ciphertext per index, written once by initEncryptedStrings during class initialisation.
   */
  private static String[] encryptedStrings;

  /**
   * Set by initEncryptedStrings; a builds its key from its own argument, not from this field.
   */
  private static long cipherKey;

  /**
   * These constants are computed through bit operations. For an int, x >>> n | x << -n rotates x
   * right by n, because Java uses only the low five bits of a shift distance. For example, 0x10
   * >>> 36 | 0x10 << -36 shifts by 4 and 28 and gives 1. A trailing & ~0 changes nothing.
   */
  private static int firstTrackedMode = 2048 >>> 203 | 2048 << -203;
  /**
   * The second of the two modes that onJoin compares with ClientActions.CURRENT.getMode() before
   * issuing a code.
   */
  private static int secondTrackedMode;
  /**
   * Bound passed to CodeGenerator.generate when onJoin issues a verification code.
   */
  private static int codeBound;
  /**
   * For the disconnect text, index and mask are combined with & at the call, and the key is passed
   * as stored.
   */
  private static int disconnectIndex;
  private static int disconnectIndexMask;
  private static long disconnectKey;
  /**
   * Turned into a boolean with != 0 and passed to DomainKey.setVerified on each join that reaches
   * that step.
   */
  private static int domainVerifiedFlag;
  private static int permissionIndex;
  private static long permissionKey;
  /**
   * Turned into a boolean to pick the scheduler through getScheduler; the paired delay is counted
   * in seconds.
   */
  private static int readyNoticeAsync;
  private static long readyNoticeDelay;
  private static int windowNoticeAsync;
  private static long windowNoticeDelay;
  /**
   * Turned into the boolean argument of the CheckEntry built in onQuit.
   */
  private static int checkEntryFlag;
  /**
   * Lengths of the four ResultRecord arrays in a CheckEntry; each array is created holding only
   * nulls.
   */
  private static int firstResultCount;
  private static int secondResultCount;
  private static int thirdResultCount;
  private static int fourthResultCount;
  /**
   * Limit on the length of a command that onCommand records. A command of exactly this length is
   * still recorded, because the test is strictly greater.
   */
  private static int maxCommandLength;
  /**
   * Value that the scheduled window notice writes into the ThrottleWindow through setEnabled.
   */
  private static int windowEnabledFlag;
  /**
   * Size of the WINDOW_NOTICE argument array and the slot for each formatted value. Each slot must
   * be below the count, or the store throws ArrayIndexOutOfBoundsException. Two equal slots would
   * let the later value overwrite the earlier one.
   */
  private static int windowNoticeArgCount;
  private static int windowNoticeNameSlot;
  private static int windowNoticeLimitSlot;
  private static int windowNoticeCountSlot;
  private static int windowNoticeFlagsSlot;
  private static int windowNoticeAritySlot;
  /**
   * The session mode for which the captcha lines and the closing line are not sent.
   */
  private static int skippedMode;
  /**
   * Index, key and optional mask for each line of the window notice. At each call the mask is
   * applied with & to the index or ^ to the key before the line method runs.
   */
  private static int webFirstIndex;
  private static long webFirstKey;
  private static long webFirstKeyMask;
  private static int webSecondIndex;
  private static long webSecondKey;
  private static long webSecondKeyMask;
  private static int webThirdIndex;
  private static int webThirdIndexMask;
  private static long webThirdKey;
  private static int webFourthIndex;
  private static int webFourthIndexMask;
  private static long webFourthKey;
  private static int webFifthIndex;
  private static long webFifthKey;
  private static long webFifthKeyMask;
  private static int mapsFirstIndex;
  private static int mapsFirstIndexMask;
  private static long mapsFirstKey;
  private static int mapsSecondIndex;
  private static int mapsSecondIndexMask;
  private static long mapsSecondKey;
  private static int mapsThirdIndex;
  private static long mapsThirdKey;
  private static long mapsThirdKeyMask;
  private static int mapsFourthIndex;
  private static long mapsFourthKey;
  private static long mapsFourthKeyMask;
  private static int mapsFifthIndex;
  private static long mapsFifthKey;
  private static long mapsFifthKeyMask;
  private static int mathFirstIndex;
  private static int mathFirstIndexMask;
  private static long mathFirstKey;
  private static int mathSecondIndex;
  private static int mathSecondIndexMask;
  private static long mathSecondKey;
  private static int mathThirdIndex;
  private static long mathThirdKey;
  private static int mathFourthIndex;
  private static long mathFourthKey;
  private static long mathFourthKeyMask;
  private static int mathFifthIndex;
  private static long mathFifthKey;
  private static int fallbackFirstIndex;
  private static long fallbackFirstKey;
  private static long fallbackFirstKeyMask;
  private static int fallbackSecondIndex;
  private static long fallbackSecondKey;
  private static long fallbackSecondKeyMask;
  private static int fallbackThirdIndex;
  private static long fallbackThirdKey;
  private static long fallbackThirdKeyMask;
  private static int fallbackFourthIndex;
  private static int fallbackFourthIndexMask;
  private static long fallbackFourthKey;
  private static int fallbackFifthIndex;
  private static long fallbackFifthKey;
  private static long fallbackFifthKeyMask;
  /**
   * Index, key and mask for the closing line, combined with ^ on the key at the call.
   */
  private static int closingIndex;
  private static long closingKey;
  private static long closingKeyMask;
  /**
   * Size of the READY_NOTICE argument array and the slots for the name and the formatted address.
   */
  private static int readyNoticeArgCount;
  private static int readyNoticeNameSlot;
  private static int readyNoticeAddressSlot;
  /**
   * Both counts come from the same expression, so the two string arrays have equal length and
   * share indices.
   */
  private static int decryptedCount;
  private static int encryptedCount;

  static {
    // Integer.reverse and Long.reverse mirror the bit order. The rotate forms follow the rule
    // noted at firstTrackedMode, and ~n + 1 equals -n in two's complement, so << ~185 + 1 shifts
    // the same as << -185.
    secondTrackedMode = (134217728 >>> 218 | 134217728 << -218) & ~0;
    codeBound = Integer.reverse(-256);
    disconnectIndex = Integer.reverse(0);
    disconnectIndexMask = (-1 >>> 19 | -1 << -19) & ~0;
    disconnectKey = Long.reverse(8482736700166964940L);
    domainVerifiedFlag = Integer.reverse(Integer.MIN_VALUE);
    permissionIndex = Integer.reverse(Integer.MIN_VALUE);
    permissionKey = Long.reverse(8482736700166964940L);
    readyNoticeAsync = Integer.reverse(Integer.MIN_VALUE);
    readyNoticeDelay = Long.reverse(-6917529027641081856L);
    windowNoticeAsync = Integer.reverse(Integer.MIN_VALUE);
    windowNoticeDelay = Long.reverse(-6917529027641081856L);
    checkEntryFlag = (64 >>> 166 | 64 << -166) & ~0;
    firstResultCount = Integer.reverse(0);
    secondResultCount = (0 >>> 26 | 0 << ~26 + 1) & ~0;
    thirdResultCount = (0 >>> 106 | 0 << -106) & ~0;
    fourthResultCount = (0 >>> 217 | 0 << -217) & ~0;
    maxCommandLength = Integer.reverse(8388608);
    windowEnabledFlag = Integer.reverse(Integer.MIN_VALUE);
    windowNoticeArgCount = Integer.reverse(-1610612736);
    windowNoticeNameSlot = Integer.reverse(0);
    windowNoticeLimitSlot = (33554432 >>> 185 | 33554432 << ~185 + 1) & ~0;
    windowNoticeCountSlot = 4 >>> 193 | 4 << ~193 + 1;
    windowNoticeFlagsSlot = Integer.reverse(-1073741824);
    windowNoticeAritySlot = Integer.reverse(536870912);
    skippedMode = Integer.reverse(-1879048192);
    webFirstIndex = Integer.reverse(1073741824);
    webFirstKey = Long.reverse(-20059396308531508L);
    webFirstKeyMask = Long.reverse(-8502796096475496448L);
    webSecondIndex = Integer.reverse(-1073741824);
    webSecondKey = Long.reverse(-20059396308531508L);
    webSecondKeyMask = Long.reverse(-8502796096475496448L);
    webThirdIndex = Integer.reverse(536870912);
    webThirdIndexMask = Integer.reverse(-1);
    webThirdKey = Long.reverse(8482736700166964940L);
    webFourthIndex = 20 >>> 34 | 20 << ~34 + 1;
    webFourthIndexMask = Integer.reverse(-1);
    webFourthKey = Long.reverse(8482736700166964940L);
    webFifthIndex = Integer.reverse(1610612736);
    webFifthKey = Long.reverse(-20059396308531508L);
    webFifthKeyMask = Long.reverse(-8502796096475496448L);
    mapsFirstIndex = -1073741823 >>> 62 | -1073741823 << ~62 + 1;
    mapsFirstIndexMask = -1 >>> 134 | -1 << ~134 + 1;
    mapsFirstKey = Long.reverse(8482736700166964940L);
    mapsSecondIndex = Integer.reverse(268435456);
    mapsSecondIndexMask = -1 >>> 107 | -1 << -107;
    mapsSecondKey = Long.reverse(8482736700166964940L);
    mapsThirdIndex = (294912 >>> 239 | 294912 << ~239 + 1) & ~0;
    mapsThirdKey = Long.reverse(-20059396308531508L);
    mapsThirdKeyMask = Long.reverse(-8502796096475496448L);
    mapsFourthIndex = Integer.reverse(1342177280);
    mapsFourthKey = Long.reverse(-20059396308531508L);
    mapsFourthKeyMask = Long.reverse(-8502796096475496448L);
    mapsFifthIndex = 2816 >>> 136 | 2816 << ~136 + 1;
    mapsFifthKey = Long.reverse(-20059396308531508L);
    mapsFifthKeyMask = Long.reverse(-8502796096475496448L);
    mathFirstIndex = Integer.reverse(805306368);
    mathFirstIndexMask = (-1 >>> 67 | -1 << ~67 + 1) & ~0;
    mathFirstKey = Long.reverse(8482736700166964940L);
    mathSecondIndex = Integer.reverse(-1342177280);
    mathSecondIndexMask = Integer.reverse(-1);
    mathSecondKey = Long.reverse(8482736700166964940L);
    mathThirdIndex = Integer.reverse(1879048192);
    mathThirdKey = Long.reverse(8482736700166964940L);
    mathFourthIndex = 1920 >>> 71 | 1920 << -71;
    mathFourthKey = Long.reverse(-20059396308531508L);
    mathFourthKeyMask = Long.reverse(-8502796096475496448L);
    mathFifthIndex = Integer.reverse(134217728);
    mathFifthKey = Long.reverse(8482736700166964940L);
    fallbackFirstIndex = (34 >>> 1 | 34 << -1) & ~0;
    fallbackFirstKey = Long.reverse(-20059396308531508L);
    fallbackFirstKeyMask = Long.reverse(-8502796096475496448L);
    fallbackSecondIndex = Integer.reverse(1207959552);
    fallbackSecondKey = Long.reverse(-20059396308531508L);
    fallbackSecondKeyMask = Long.reverse(-8502796096475496448L);
    fallbackThirdIndex = Integer.reverse(-939524096);
    fallbackThirdKey = Long.reverse(-20059396308531508L);
    fallbackThirdKeyMask = Long.reverse(-8502796096475496448L);
    fallbackFourthIndex = (20 >>> 224 | 20 << ~224 + 1) & ~0;
    fallbackFourthIndexMask = (-1 >>> 24 | -1 << ~24 + 1) & ~0;
    fallbackFourthKey = Long.reverse(8482736700166964940L);
    fallbackFifthIndex = 88080384 >>> 22 | 88080384 << ~22 + 1;
    fallbackFifthKey = Long.reverse(-20059396308531508L);
    fallbackFifthKeyMask = Long.reverse(-8502796096475496448L);
    closingIndex = 369098752 >>> 216 | 369098752 << ~216 + 1;
    closingKey = Long.reverse(-20059396308531508L);
    closingKeyMask = Long.reverse(-8502796096475496448L);
    readyNoticeArgCount = (Integer.MIN_VALUE >>> 222 | Integer.MIN_VALUE << ~222 + 1) & ~0;
    readyNoticeNameSlot = 0 >>> 182 | 0 << ~182 + 1;
    readyNoticeAddressSlot = Integer.reverse(Integer.MIN_VALUE);
    decryptedCount = Integer.reverse(-402653184);
    encryptedCount = Integer.reverse(-402653184);
    // The arrays must exist before initEncryptedStrings writes into encryptedStrings. Swapping
    // these steps would throw NullPointerException during class initialisation.
    decryptedStrings = new String[decryptedCount];
    encryptedStrings = new String[encryptedCount];
    // Runs last, after every other static field has been assigned.
    initEncryptedStrings();
  }

  /**
   * Fills encryptedStrings during class initialisation. Any throwable, checked or not, leaves
   * through rethrow, which makes initialisation of the class fail.
   */
  private static void initEncryptedStrings() {
    try {
      // The stored cipherKey is XORed with the same constant that a uses, and the result is split
      // into bytes the same way a splits its key.
      cipherKey = 3702232790880558591L;
      long key = cipherKey ^ 0x650695b3bb333c79L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory factory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (key << (8 * i) >>> 56);
      }

      cipher.init(
          Cipher.DECRYPT_MODE,
          factory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));

      int passes = 1;
      for (int index = 0; index < passes; index++) {
        switch (index) {
          // Fills slots 0 to 22 with one decoder call each. Every call passes 75 as the byte, and
          // the selector follows the method name: 65 for decodeFirst up to 70 for decodeSixth.
          case 0:
            encryptedStrings[0] = ConstantDecoder.decodeFirst("", (byte) 75, 65);
            encryptedStrings[1] = ConstantDecoder.decodeFifth("", (byte) 75, 69);
            encryptedStrings[2] = StringCipherG.decodeSecond("", (byte) 75, 66);
            encryptedStrings[3] = StringCipherC.decodeThird("", (byte) 75, 67);
            encryptedStrings[4] = StringCipherF.decodeFirst("", (byte) 75, 65);
            encryptedStrings[5] = ConstantDecoder.decodeThird("", (byte) 75, 67);
            encryptedStrings[6] = ConstantDecoder.decodeFirst("", (byte) 75, 65);
            encryptedStrings[7] = DescriptorDecoder.decodeFirst("", (byte) 75, 65);
            encryptedStrings[8] = StringCipherA2.decodeSixth("", (byte) 75, 70);
            encryptedStrings[9] = MessageCipher.decodeFifth("", (byte) 75, 69);
            encryptedStrings[10] = StringCipherC2.decodeSecond("", (byte) 75, 66);
            encryptedStrings[11] = StringCipherC2.decodeSixth("", (byte) 75, 70);
            encryptedStrings[12] = StringCipherD.decodeThird("", (byte) 75, 67);
            encryptedStrings[13] = MessageCipher.decodeSecond("", (byte) 75, 66);
            encryptedStrings[14] = StringCipherC.decodeSecond("", (byte) 75, 66);
            encryptedStrings[15] = StringDecryptorD.decodeFourth("", (byte) 75, 68);
            encryptedStrings[16] = StringCipherC.decodeFifth("", (byte) 75, 69);
            encryptedStrings[17] = StringCipherG2.decodeThird("", (byte) 75, 67);
            encryptedStrings[18] = StringCipherC2.decodeThird("", (byte) 75, 67);
            encryptedStrings[19] = StringCipherB2.decodeFourth("", (byte) 75, 68);
            encryptedStrings[20] = StringCipherC2.decodeSixth("", (byte) 75, 70);
            encryptedStrings[21] = StringCipherB2.decodeThird("", (byte) 75, 67);
            encryptedStrings[22] = MethodDescriptorDecoder.decodeSixth("", (byte) 75, 70);
            break;
          case 1:
            encryptedStrings[0] = StringDecoderI.decodeFourth("", (byte) 75, 68);
            encryptedStrings[1] = StringCipherB.decodeSixth("", (byte) 75, 70);
            encryptedStrings[2] = ErrorTextDecoder.decodeFirst("", (byte) 75, 65);
            encryptedStrings[3] = StringCipherA2.decodeSecond("", (byte) 75, 66);
            encryptedStrings[4] = MethodDescriptorDecoder.decodeSecond("", (byte) 75, 66);
            encryptedStrings[5] = DescriptorDecoder.decodeFirst("", (byte) 75, 65);
            encryptedStrings[6] = StringCipherB.decodeFifth("", (byte) 75, 69);
            encryptedStrings[7] = StringCipherC2.decodeFirst("", (byte) 75, 65);
            encryptedStrings[8] = StringCipherA.decodeFourth("", (byte) 75, 68);
            encryptedStrings[9] = MessageCipher.decodeSecond("", (byte) 75, 66);
            encryptedStrings[10] = ErrorMessageDecoder1.decodeFifth("", (byte) 75, 69);
            encryptedStrings[11] = StringDecoderG.decodeSixth("", (byte) 75, 70);
            encryptedStrings[12] = ErrorMessageDecoder1.decodeFourth("", (byte) 75, 68);
            encryptedStrings[13] = StringDecryptorL.decodeSecond("", (byte) 75, 66);
            encryptedStrings[14] = ErrorMessageDecoder2.decodeSixth("", (byte) 75, 70);
            encryptedStrings[15] = StringCipherG.decodeFourth("", (byte) 75, 68);
            encryptedStrings[16] = StringCipherC.decodeFourth("", (byte) 75, 68);
            encryptedStrings[17] = StringDecoderG.decodeFirst("", (byte) 75, 65);
            encryptedStrings[18] = StringDecryptorD.decodeSecond("", (byte) 75, 66);
            encryptedStrings[19] = StringCipherB3.decodeFourth("", (byte) 75, 68);
            encryptedStrings[20] = MenuTextDecoder.decodeSixth("", (byte) 75, 70);
            encryptedStrings[21] = ButtonTextDecoder.decodeSixth("", (byte) 75, 70);
            encryptedStrings[22] = ChatTextDecoder.decodeFifth("", (byte) 75, 69);
            break;
          case 2:
            encryptedStrings[0] = ErrorMessageDecoder2.decodeFourth("", (byte) 75, 68);
            break;
          case 4:
            encryptedStrings[0] = StringCipherG2.decodeFirst("", (byte) 75, 65);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // rethrow lets a checked exception leave without a throws clause. Writing throw here tells
      // the compiler that control ends, since rethrow never returns normally.
      throw rethrow(thrown);
    }
  }

  // Bootstrap of the string call sites: links each site to the decryption method a.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // The target is found with findStatic on this class and adapted with asType to the type the
      // site requests. A MutableCallSite allows the target to be replaced later.
      return new MutableCallSite(
          lookup
              .findStatic(
                  ConnectionFilterImpl.class,
                  new String(new byte[] {97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      StringCipherB2.decodeSixth("", (byte) 82, 70),
                      ConnectionFilterImpl.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      // Failures in lookup or adaptation become a RuntimeException that names the site and its
      // type and keeps the original exception as its cause.
      throw new RuntimeException(
          ChatTextDecoder.decodeFifth("", (byte) 82, 69)
              + name
              + LinkageTextDecoder.decodeThird("", (byte) 82, 67)
              + type.toString(),
          e);
    }
  }

  /**
   * Plugin services used by every callback, set once through the Lombok constructor.
   */
  private final AntiBotPlugin services;

  @Override
  public void onQuit(PlayerSession player) {
    // The message service is told about the quit before the session is looked up, even when no
    // session exists.
    services.getMessageService().handleQuit(player);

    Session session = services.getProfile2().removeSession(player);
    if (session != null) {
      Integer verdict = session.getVerdict();
      // A missing session, a missing verdict or a null tracker each ends the method without
      // submitting anything.
      if (verdict == null) {
        return;
      }

      EncryptedMessages tracker = services.getMotionTracker().getTracker();
      if (tracker != null) {
        // Counter and timings are read with get() here, which captures their values at quit time.
        // The four result arrays hold only nulls, at the lengths set by the count fields.
        CheckEntry entry =
            new CheckEntry(
                verdict,
                session.getLabel(),
                session.getHost(),
                checkEntryFlag != 0,
                session.getScore(),
                session.getPenalty(),
                new ResultRecord[firstResultCount],
                new ResultRecord[secondResultCount],
                new ResultRecord[thirdResultCount],
                new ResultRecord[fourthResultCount],
                session.getCounter().get(),
                session.getTimings().get());
        // The entry is wrapped in a DataPacketHolder and handed to the submitter; this method
        // neither waits for nor inspects the outcome.
        tracker.getSubmitter().submit(new DataPacketHolder(entry));
      }
    }
  }

  @Override
  public void onJoin(PlayerSession player) {
    // The join message is sent only when the license file is present; the session is created
    // either way.
    if (services.isLicenseFilePresent()) {
      services.getMessageService().handleJoin(player);
    }

    // The domain key for the player's host address is fetched first because createSession needs
    // it.
    DomainKey domainKey = services.getProfile2().getDomainKey(player.getHostAddress2());
    Session session = services.getProfile2().createSession(player, domainKey);

    Channel channel = services.getBootstrapContext().channelOf(player);
    // A channel without a value under proxyAttributeKey gets its session flagged, and the method
    // returns. That skips the code, domain marking and every notice. onCommand and onMessage
    // ignore flagged sessions later.
    if (channel.attr(ChannelAttributes.proxyAttributeKey).get() == null) {
      session.flag();
      return;
    }

    int mitigationMode = ClientActions.CURRENT.getMode();
    // A code is issued only when the current mode equals one of the two tracked modes and a
    // tracker exists.
    if (mitigationMode == firstTrackedMode || mitigationMode == secondTrackedMode) {
      EncryptedMessages messages = services.getMotionTracker().getTracker();
      if (messages != null) {
        // The code is generated before registration so the packet can carry it, and it is
        // confirmed on the session only once the submitter reports success.
        int code = CodeGenerator.generate(codeBound);
        DataPacket packet = new DataPacket(code, session.getLabel(), session.getHost());
        try {
          // Registration binds the channel to the session. A NoSuchElementException disconnects
          // the player with the decrypted message and returns, so no packet is sent and the domain
          // key stays unmarked.
          services.getDataStoreHolder().register(channel, session);
        } catch (NoSuchElementException e) {
          player.disconnect(disconnectMessage(disconnectIndex & disconnectIndexMask, disconnectKey));
          return;
        }
        // The callback may run after onJoin has returned; a failed submission leaves the code
        // unconfirmed.
        messages.getSubmitter().submitWithCallback(packet, success -> {
            if (success) {
                session.confirmCode(code);
            }
        });

      }
    }

    // Reached on each join that passed the channel check and, when attempted, registration,
    // whether or not a code was sent.
    domainKey.markSeen();
    domainKey.setVerified(domainVerifiedFlag != 0);

    SettingsStore config = services.getSettingsStore();
    // Notices go only to holders of the permission whose name is decrypted at this call; the ready
    // state of the config selects which notice.
    if (player.hasPermission(noticePermission(permissionIndex, permissionKey))) {
      if (config.getConfig().isReady()) {
        // Runs after readyNoticeDelay seconds on the scheduler chosen by the flag.
        services
            .getScheduler(readyNoticeAsync != 0)
            .schedule(
                () -> {
                  // The player may leave during the delay, so online status is checked again when
                  // the task runs.
                  if (!player.isOnline()) {
                    return;
                  }

                  // Readiness is read again from the store, because the config may change during
                  // the delay.
                  Config innerConfig = config.getConfig();
                  if (!innerConfig.isReady()) {
                    return;
                  }

                  String name = innerConfig.getName();
                  // The store's address is formatted with ByteSizeFormatter in the locale of the
                  // messages.
                  String whitelister = ByteSizeFormatter.formatBytes(
                          config.getAddress(), ListenerMessages.getLocale());
                  // Values go to the positions given by the slot fields; READY_NOTICE renders them
                  // into lines, and each line is sent with player.log.
                  Object[] args = new Object[readyNoticeArgCount];
                  args[readyNoticeNameSlot] = name;
                  args[readyNoticeAddressSlot] = whitelister;
                  ListenerMessages.READY_NOTICE
                      .render(args)
                      .forEach(player::log);
                },
                readyNoticeDelay,
                TimeUnit.SECONDS);
      } else {
        ThrottleWindow settings = services.getSettingsStore().getWindow();
        // A notice follows only when a window exists and is currently disabled.
        if (settings != null && !settings.isEnabled()) {
          // lastSettings, returned by cloneSelf, is checked again and supplies every value shown,
          // while settings itself only receives setEnabled in the task.
          ThrottleWindow lastSettings = settings.cloneSelf();
          if (!lastSettings.isEnabled()) {
            services
                .getScheduler(windowNoticeAsync != 0)
                .schedule(
                    () -> {
                      // The player may have left during windowNoticeDelay; the task then does
                      // nothing, not even setEnabled.
                      if (!player.isOnline()) {
                        return;
                      }

                      // The enabled flag is written before rendering, so it is set even if
                      // formatting or rendering throws.
                      settings.setEnabled(windowEnabledFlag != 0);

                      String name = lastSettings.getContext().getName();
                      // Limit and count are formatted as byte sizes, flags as a long number and
                      // arity through StateSerializer, each into its own slot of args.
                      String plan =
                          ByteSizeFormatter.formatBytes(
                              lastSettings.getLimit(), ListenerMessages.getLocale());
                      String blockedCommands =
                          ByteSizeFormatter.formatBytes(
                              lastSettings.getCount(), ListenerMessages.getLocale());
                      String nicknames =
                          NumberFormatter.formatLong(lastSettings.getFlags());
                      String duration = StateSerializer.format(lastSettings.getArity());
                      Object[] args = new Object[windowNoticeArgCount];
                      args[windowNoticeNameSlot] = name;
                      args[windowNoticeLimitSlot] = plan;
                      args[windowNoticeCountSlot] = blockedCommands;
                      args[windowNoticeFlagsSlot] = nicknames;
                      args[windowNoticeAritySlot] = duration;
                      ListenerMessages.WINDOW_NOTICE
                          .render(args)
                          .forEach(player::log);

                      // When the session mode equals skippedMode, the captcha lines and the
                      // closing line are skipped. Otherwise the captcha type picks one of four
                      // groups of five lines, and any type not listed gets the fallback group.
                      if (services.getSession().getMode() != skippedMode) {
                        switch (ListenerMessages.getCaptchaType()) {
                          case WEB_CAPTCHA:
                            // Each line's index and key are recombined here, with & on the index
                            // or ^ on the key, before the call site decrypts the text.
                            player.log(webFirstLine(webFirstIndex, webFirstKey ^ webFirstKeyMask));
                            player.log(webSecondLine(webSecondIndex, webSecondKey ^ webSecondKeyMask));
                            player.log(webThirdLine(webThirdIndex & webThirdIndexMask, webThirdKey));
                            player.log(webFourthLine(webFourthIndex & webFourthIndexMask, webFourthKey));
                            player.log(webFifthLine(webFifthIndex, webFifthKey ^ webFifthKeyMask));
                            break;
                          case MAPS_CAPTCHA:
                            player.log(mapsFirstLine(mapsFirstIndex & mapsFirstIndexMask, mapsFirstKey));
                            player.log(mapsSecondLine(mapsSecondIndex & mapsSecondIndexMask, mapsSecondKey));
                            player.log(mapsThirdLine(mapsThirdIndex, mapsThirdKey ^ mapsThirdKeyMask));
                            player.log(mapsFourthLine(mapsFourthIndex, mapsFourthKey ^ mapsFourthKeyMask));
                            player.log(mapsFifthLine(mapsFifthIndex, mapsFifthKey ^ mapsFifthKeyMask));
                            break;
                          case MATH_CAPTCHA:
                            player.log(mathFirstLine(mathFirstIndex & mathFirstIndexMask, mathFirstKey));
                            player.log(mathSecondLine(mathSecondIndex & mathSecondIndexMask, mathSecondKey));
                            player.log(mathThirdLine(mathThirdIndex, mathThirdKey));
                            player.log(mathFourthLine(mathFourthIndex, mathFourthKey ^ mathFourthKeyMask));
                            player.log(mathFifthLine(mathFifthIndex, mathFifthKey));
                            break;
                          default:
                            player.log(fallbackFirstLine(fallbackFirstIndex, fallbackFirstKey ^ fallbackFirstKeyMask));
                            player.log(fallbackSecondLine(fallbackSecondIndex, fallbackSecondKey ^ fallbackSecondKeyMask));
                            player.log(fallbackThirdLine(fallbackThirdIndex, fallbackThirdKey ^ fallbackThirdKeyMask));
                            player.log(fallbackFourthLine(fallbackFourthIndex & fallbackFourthIndexMask, fallbackFourthKey));
                            player.log(fallbackFifthLine(fallbackFifthIndex, fallbackFifthKey ^ fallbackFifthKeyMask));
                            break;
                        }
                          // Sent after whichever group ran, still inside the mode check.
                          player.log(closingLine(closingIndex, closingKey ^ closingKeyMask));
                      }
                    },
                    windowNoticeDelay,
                    TimeUnit.SECONDS);
          }
        }
      }
    }
  }

  @Override
  @Nullable
  public NullableString onCommand(PlayerSession player, String command, boolean whitelisted) {
    Session session = services.getProfile2().findSession(player);
    // Only a known, unflagged session with a non-empty command is recorded; null and empty
    // commands are rejected before the length is read.
    if (session == null || session.isFlagged() || command == null || command.isEmpty()) {
      return null;
    }

    // Overlong commands are dropped without notice. For example, with a limit of 100 a
    // 101-character command returns here unrecorded.
    if (command.length() > maxCommandLength) {
      return null;
    }

    session.recordCommand(command, whitelisted);
    // Every path returns null, so this filter never supplies a replacement for the command.
    return null;
  }

  @Override
  public void onMessage(PlayerSession player, String message, int codeB) {
    Session session = services.getProfile2().findSession(player);
    // Only the presence of a session and its flag decide whether activate runs.
    if (session == null || session.isFlagged()) {
      return;
    }

    session.activate();
  }

  /**
   * The cast to T is erased, so the throwable is rethrown as it is and the compiler does not
   * require it to be declared. The method never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String disconnectMessage(int index, long key) {
    // Cell 0 holds the call site for this text: the first call links it through bootstrapHandle,
    // and later calls reuse it. A LinkageError is stored in the cell, so every later call throws
    // that same error rather than retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact type (int, long)String, hence the String cast and the int and
      // long arguments. Linkage.pass rethrows whatever the target throws, unchanged.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the bootstrap handle shared by all line methods. Reflective failures are turned
   * into linkage errors by Linkage.failure and cached like any other error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(ConnectionFilterImpl.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // A cached error is thrown here on each call, through get.
    return (MethodHandle) linked.get();
  }

  /**
   * (Lookup, String, MethodType)Object, which matches the parameters of c and the three arguments
   * that Linkage.site passes.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * (int, long)String, the type of a and of every line method; Linkage.site rejects a site whose
   * target has any other type.
   */
  private static MethodType decryptType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String noticePermission(int index, long key) {
    // Same linking and caching as disconnectMessage, using cell 2 for the permission name.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String webFirstLine(int index, long key) {
    // Cells 3 to 7 hold the web captcha lines, one per method, each linked and cached as in
    // disconnectMessage.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String webSecondLine(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String webThirdLine(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String webFourthLine(int index, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String webFifthLine(int index, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String mapsFirstLine(int index, long key) {
    // Cells 8 to 12 hold the maps captcha lines, following the same pattern.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String mapsSecondLine(int index, long key) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

  private static String mapsThirdLine(int index, long key) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String mapsFourthLine(int index, long key) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String mapsFifthLine(int index, long key) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String mathFirstLine(int index, long key) {
    // Cells 13 to 17 hold the math captcha lines, following the same pattern.
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String mathSecondLine(int index, long key) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String mathThirdLine(int index, long key) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String mathFourthLine(int index, long key) {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String mathFifthLine(int index, long key) {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String fallbackFirstLine(int index, long key) {
    // Cells 18 to 22 hold the fallback lines used for any other captcha type.
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String fallbackSecondLine(int index, long key) {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String fallbackThirdLine(int index, long key) {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String fallbackFourthLine(int index, long key) {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String fallbackFifthLine(int index, long key) {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static String closingLine(int index, long key) {
    // Cell 23, the last of the 24, holds the closing line.
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Holds each lazily linked call site, or the error its linking raised.
  private static final class Linkage {
    /**
     * Cells 0 to 23: cell 1 holds the bootstrap handle and each other cell one text. Using index
     * 24 or above throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(24);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty cell. When threads race, the first Linkage stored
     * wins, and every caller gets that one back from cells.get, even if its own attempt differed.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error takes precedence over the value and is rethrown as the same instance on
      // each call.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with lookup, name and type, and accepts only a CallSite whose target
     * type equals the requested type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the MethodType, because every caller here passes decryptType() in that
        // position.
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
        // Requires a bootstrap whose first parameter is Lookup and which takes at least two
        // parameters. Its result is then passed through MethodHandles.identity for the class in
        // arguments[2], which converts it to that type.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException each get their own error type, and anything
      // else gets IncompatibleClassChangeError.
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
      // The cause is the exception's own cause, or the exception itself when it has none, so the
      // original failure stays reachable.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The same unchecked rethrow as rethrow in the enclosing class; it lets a throwable from
     * invokeExact leave the line methods unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
