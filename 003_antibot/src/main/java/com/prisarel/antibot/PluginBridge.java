/*
 * Adapts the plugin to the ConnectionController interface. Most instance methods either delegate
 * to the AntiBotPlugin2 instance or build a listener, scheduler, adapter or config object around
 * it and its server. Texts used in log messages, in a class-availability check and in the
 * description check are stored as Base64 ciphertext in encryptedStrings, which $initStrings fills
 * from the static initializer. Each text helper near the end links one call site per slot through
 * the bootstrap method d and CallSiteCache, then invokes it with an int slot index and a long key.
 * The target method a decrypts that slot with a DES key and caches the plaintext in
 * decryptedStrings, so it must find encryptedStrings already filled.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Lombok generates a constructor taking the one final instance field, plugin; the static fields
 * take no part in it.
 */
@RequiredArgsConstructor
final class PluginBridge implements ConnectionController {

  /**
   * Int operands passed as slot indexes to the text helpers. Each is computed in the static block
   * with Integer.reverse or a pair of shifts, and some are ANDed with a mask at the call.
   */
  private static int intZero, intKeyA, intKeyE, intKeyF, intMaskA, intFlagD, intKeyC, intMaskB;
  private static int intKeyK, intCountB, intFlagA, intKeyJ, intKeyB, intOffsetA, intFlagB, intKeyI;
  private static int intKeyD, intKeyG, intKeyH, intMaskC, intCountA, intFlagC;
  /**
   * Zero stays zero under any shift, and & ~0 keeps every bit, so this is 0. It is set by its
   * initializer, which runs before the static block because it appears earlier in the class.
   */
  private static int intKeyL = (0 >>> 117 | 0 << -117) & ~0;
  private static int decryptedStringCount, encryptedStringCount;
  /**
   * Long key operands for the text helpers, which pass either one of them or the XOR of two of
   * them on to a.
   */
  private static long longKeyC, longKeyF, longKeyE, longKeyQ, longKeyG, longKeyM, longKeyO, longKeyA;
  private static long longKeyI, longKeyB, longKeyK, longKeyD, longKeyP, longKeyJ, longKeyL;
  /**
   * Set at declaration rather than in the static block. getState passes longKeyN ^ longKeyH as its
   * key.
   */
  private static long longKeyN = Long.reverse(3515366102922234388L);
  private static long longKeyH = Long.reverse(-8358680908399640576L);
  /**
   * Seed for the key material in $initStrings, which assigns it before use.
   */
  private static long desKey;
  /**
   * Parallel arrays indexed by slot. encryptedStrings holds Base64 ciphertext, and
   * decryptedStrings holds the plaintext that a fills lazily.
   */
  private static String[] decryptedStrings, encryptedStrings;

  static {
    // Integer.reverse mirrors the 32-bit pattern, so reverse(0) is 0. This value becomes the
    // length of the empty String array passed to isClassAvailable.
    intZero = Integer.reverse(0);
    // Because ~n + 1 equals -n, the form x >>> n | x << ~n + 1 rotates x right by n mod 32. Here
    // 2^30 rotated right by 30 gives 1.
    intKeyA = 1073741824 >>> 30 | 1073741824 << ~30 + 1;
    longKeyC = Long.reverse(3515366102922234388L);
    longKeyF = Long.reverse(-8358680908399640576L);
    intKeyE = Integer.reverse(1073741824);
    longKeyE = Long.reverse(3515366102922234388L);
    longKeyQ = Long.reverse(-8358680908399640576L);
    // The reversal of 0xC0000000 is 3, and intMaskA leaves it unchanged, so reset's error text
    // comes from slot 3.
    intKeyF = Integer.reverse(-1073741824);
    // Integer.reverse(-1) is still -1, with all bits set, so ANDing with it leaves an index
    // unchanged. The same holds for intMaskB, intKeyD and intMaskC.
    intMaskA = Integer.reverse(-1);
    longKeyG = Long.reverse(-4843314805477406188L);
    // Reversal of 0 is 0. This is the starting flags value in isAllowed.
    intFlagD = Integer.reverse(0);
    // 133 mod 32 is 5, so 128 >>> 5 gives 4. The left shift by 27 pushes all of 128's bits out,
    // leaving 4.
    intKeyC = 128 >>> 133 | 128 << ~133 + 1;
    intMaskB = -1 >>> 162 | -1 << -162;
    longKeyM = Long.reverse(-4843314805477406188L);
    intKeyK = Integer.reverse(-1610612736);
    longKeyO = Long.reverse(3515366102922234388L);
    longKeyA = Long.reverse(-8358680908399640576L);
    intCountB = Integer.reverse(0);
    // Integer.MIN_VALUE has only the top bit set, so its reversal is 1. intFlagA and intFlagB
    // therefore both set the low bit that isAllowed tests.
    intFlagA = Integer.reverse(Integer.MIN_VALUE);
    intKeyJ = Integer.reverse(1610612736);
    longKeyI = Long.reverse(3515366102922234388L);
    longKeyB = Long.reverse(-8358680908399640576L);
    intKeyB = 896 >>> 71 | 896 << ~71 + 1;
    longKeyK = Long.reverse(3515366102922234388L);
    longKeyD = Long.reverse(-8358680908399640576L);
    intOffsetA = 0 >>> 200 | 0 << -200;
    intFlagB = Integer.reverse(Integer.MIN_VALUE);
    intKeyI = 16777216 >>> 53 | 16777216 << -53;
    intKeyD = Integer.reverse(-1);
    longKeyP = Long.reverse(-4843314805477406188L);
    intKeyG = Integer.reverse(-1879048192);
    longKeyJ = Long.reverse(-4843314805477406188L);
    intKeyH = 1280 >>> 71 | 1280 << ~71 + 1;
    intMaskC = Integer.reverse(-1);
    longKeyL = Long.reverse(-4843314805477406188L);
    intCountA = Integer.reverse(0);
    // 97 mod 32 is 1, so 2 rotated right by 1 gives 1. Each mismatch branch in isAllowed therefore
    // stores a value with bit 0 set.
    intFlagC = 2 >>> 97 | 2 << -97;
    // 166 mod 32 is 6, and 704 >>> 6 is 11. The left shift by 26 pushes 704's set bits (6, 7 and
    // 9) out of the int, and & ~0 changes nothing, so the result is 11.
    decryptedStringCount = (704 >>> 166 | 704 << ~166 + 1) & ~0;
    // -805306368 is 0xD0000000, and its reversal is 0xB, which is 11. Both arrays get 11 slots,
    // matching indexes 0 to 10.
    encryptedStringCount = Integer.reverse(-805306368);
    // Both arrays must exist before $initStrings writes into encryptedStrings and before any
    // helper reaches a.
    decryptedStrings = new String[decryptedStringCount];
    encryptedStrings = new String[encryptedStringCount];
    // On success this fills every slot of encryptedStrings. A failure aborts class initialization.
    $initStrings();
  }

  // Decrypts and caches the string at the given index; resolved by name from the bootstrap method d
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key is XORed with 0x31 and then with the 64-bit constant shared with $initStrings. The
    // key only matters on the first call for a given index, because later calls return the cached
    // plaintext.
    long keyMaterial = key ^ 0x31L ^ 0xD1D129DB8C33815AL;
    // A null slot means not yet decrypted. A filled slot is returned without creating any cipher
    // objects.
    if (decryptedStrings[index] == null) {
      Cipher desCipher;
      SecretKeyFactory keyFactory;
      try {
        // The Cipher and SecretKeyFactory are looked up by names built from byte arrays on every
        // uncached call. If either lookup fails, the failure becomes a RuntimeException with a
        // decoded message.
        desCipher = Cipher.getInstance(new String(new byte[]{68, 58 + 11, 4 + 79, 6 + 41, 28 + 39, 43 + 23, 38 + 29, 9 + 38, 78 + 2, 40 + 35, 44 + 23, 83, 50 + 3, 63 + 17, 3 + 94, 83 + 17, 81 + 19, 86 + 19, 83 + 27, 72 + 31}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 4 + 65, 83}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(ExceptionMessageDecoder.decode("\u00fa\u0107\u0106\u00c9\u0109\u0105\u0100\u0109\u0114\u0103\u00d0\u0103\u0111\u0118\u010e\u0108\u0116\u011c\u00d8\u0473\u0473\u043f\u0464\u0463\u0458\u0462\u0469\u0466\u0473", (byte) 12, 65));
      }
      // The key bytes are the big-endian bytes of keyMaterial: byte 0 is bits 63 to 56. For i = 1,
      // the left shift by 8 moves bits 55 to 48 to the top, and >>> 56 then extracts them.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (keyMaterial >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) ((keyMaterial << i * 8) >>> 56);
      }
      // DESKeySpec takes the first 8 bytes of the array as the DES key.
      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      // Mode 2 is Cipher.DECRYPT_MODE, and a new 8-byte IV array is supplied on each call.
      desCipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
      // The stored text is Base64-decoded, decrypted and read as UTF-8 before it is cached. A
      // wrong key or corrupt data surfaces from doFinal as BadPaddingException or
      // IllegalBlockSizeException.
      decryptedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  // Bootstrap method for the string call sites; resolved by name from bootstrapHandle
  private static Object d(MethodHandles.Lookup lk, String s, MethodType mt) {
    try {
      // Finds a static method of this class by a name and a descriptor built at run time. asType
      // adapts it to the requested mt, so the site's target type equals mt, which
      // CallSiteCache.site requires.
      MethodHandle m = lk.findStatic(PluginBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.unmask("\u00bd\u00df\u00e1\u00c1\u00e5\u0104\u00fc\u0112\u00fe\u00cd\u010b\u0101\u010f\u0109\u00d2\u00f7\u0119\u0118\u0110\u0116\u0110\u00e5", (byte) 11, 66), PluginBridge.class.getClassLoader()));
      return new MutableCallSite(m.asType(mt));
    } catch (Exception e) {
      // Any lookup failure is wrapped with a message containing the requested name s and type mt.
      // s is used only in this message.
      throw new RuntimeException(BootstrapErrorDecoder.unmask("\u00f8\u0105\u0104\u00c7\u0107\u0103\u00fe\u0107\u0112\u0101\u00ce\u0101\u010f\u0116\u010c\u0106\u0114\u011a\u00d6\u0471\u0471\u043d\u0462\u0461\u0456\u0460\u0467\u0464\u0471\u00ec", (byte) 11, 66) + s + StringDecoderB.decode("\u00cf", (byte) 11, 65) + mt.toString(), e);
    }
  }

  private final AntiBotPlugin2 plugin;

  @Override
  public void reset() {
    try {
      // The calls inside this branch discard their results. Calling a static method or values()
      // still initializes each named class, so these run only for those side effects.
      if (ServerVersion.getCurrent().isAtLeast(ServerVersion.baselineVersion)) {
        ServerVersion.getCurrent();
        ConnectionVerifier.getInstance();
        MessageSender.getInstance();
        PluginRegistry.getInstance();
        CheckType.values();
        PlayerReflection.doNothing();
      }
      // The scheduler is set whether or not the version check passed.
      BukkitCompat.setScheduler(plugin);
    } catch (Throwable t) {
      // Any Throwable, Errors included, is wrapped, with message text taken from slot 3.
      throw new RuntimeException(resetErrorText(intKeyF & intMaskA, longKeyG), t);
    }
  }

  @Override
  public void open() {
    plugin.onRestart();
  }

  @Override
  public ConnectionSettings getState() {
    // && short-circuits, so the class-availability lookup with the decrypted text and an empty
    // array runs only on servers at least minimumVersion.
    if (ServerVersion.getCurrent().isAtLeast(ServerVersion.minimumVersion) &&
      ReflectionHelper.isClassAvailable(stateCheckText(intKeyL, longKeyN ^ longKeyH), new String[intZero])) {
      // Each call builds a new listener; nothing is cached between calls.
      return new JoinQuitListener(plugin, plugin.getServer());
    } else {
      return new PlayerSessionListener(plugin, plugin.getServer());
    }
  }

  @Override
  public void close() {
    plugin.onShutdown();
  }

  @Override
  public DataFileSource[] getListeners() {
    return this.plugin.getModules();
  }

  @Override
  public void shutdown() {
    plugin.onStop();
  }

  @Override
  public PluginStatistics getStatistics() {
    return new PluginChannelManager(plugin);
  }

  @Override
  public TaskScheduler setVerbose(boolean verbose) {
    // Both schedulers get the same plugin.getDatabase() value and verbose flag. Only
    // BukkitCompat.supportsAsync() decides which class is built.
    return BukkitCompat.supportsAsync() ?
      new PlayerTaskScheduler(plugin.getDatabase(), verbose) :
      new BukkitTaskScheduler(plugin.getDatabase(), verbose);
  }

  // Returns true when the plugin description differs from the expected name, author or website
  @Override
  public boolean isAllowed(String pluginName) {
    // flags starts at 0, and each failing check overwrites it with 1. The result is true if any
    // check fails. For example, if the name matches but the author is absent, flags becomes 1 and
    // the method returns true.
    int flags = intFlagD;
    PluginDescriptionFile description = plugin.getDatabase().getDescription();

    // The comparison uses the pluginName argument, but the log line prints
    // plugin.getDatabase().getName().
    if (!description.getName().equals(pluginName)) {
      // intCountB is reverse(0), which is 0, so Logger2 gets an empty argument array. The same
      // holds for intOffsetA and intCountA below.
      Logger2.log(nameMismatchPrefix(intKeyC & intMaskB, longKeyM) + plugin.getDatabase().getName() + nameMismatchSuffix(intKeyK, longKeyO ^ longKeyA), new Object[intCountB]);
      flags = intFlagA;
    }

    // The authors list must contain the decrypted expected text exactly, so an empty list counts
    // as a mismatch.
    if (!description.getAuthors().contains(expectedAuthorText(intKeyJ, longKeyI ^ longKeyB))) {
      Logger2.log(authorMismatchText(intKeyB, longKeyK ^ longKeyD), new Object[intOffsetA]);
      flags = intFlagB;
    }

    // A null website is accepted. Only a non-null website that differs from the expected text
    // counts as a mismatch.
    if (description.getWebsite() != null && !description.getWebsite().equals(expectedWebsiteText(intKeyI & intKeyD, longKeyP))) {
      Logger2.log(websiteMismatchPrefix(intKeyG, longKeyJ) + description.getWebsite() + websiteMismatchSuffix(intKeyH & intMaskC, longKeyL), new Object[intCountA]);
      flags = intFlagC;
    }

    // Only bit 0 is tested, and every mismatch flag computed above is 1.
    return (flags & 1) != 0;
  }

  @Override
  public UserRegistry getProfile() {
    Server server = plugin.getServer();
    // The console sender is wrapped together with the server through ConsoleSenderAdapter.of
    // before being handed to the adapter.
    return new BukkitServerAdapter(plugin, server, ConsoleSenderAdapter.of(server, server.getConsoleSender()));
  }

  @Override
  public void refresh() {
    plugin.onStartup();
  }

  @Override
  public ProtectionConfig getHandler() {
    Server server = plugin.getServer();
    // The third argument is prefix text, then the Bukkit version, then separator text, then the
    // server version. Both texts come from the decrypted cache after the first call.
    return new ProtectionConfig(server.getName(), server.getVersion(),
      versionPrefixText(intKeyA, longKeyC ^ longKeyF) + server.getBukkitVersion() + versionSeparatorText(intKeyE, longKeyE ^ longKeyQ) + server.getVersion(),
      DefaultsHolder.defaultValue, PluginRegistry.getInstance().getPatch());
  }

  @Override
  public ConnectionSettings getConfig() {
    return new CommandBlocker(plugin);
  }

  private static void $initStrings() {
    try {
      desKey = 2904967127576908556L;
      // Uses the same XOR constant and the same big-endian byte extraction as a, though without
      // a's extra 0x31 XOR.
      long keyMaterial = desKey ^ 0xD1D129DB8C33815AL;
      Cipher desCipher = Cipher.getInstance(new String(new byte[]{54 + 14, 5 + 64, 77 + 6, 26 + 21, 36 + 31, 11 + 55, 24 + 43, 32 + 15, 16 + 64, 2 + 73, 67, 52 + 31, 32 + 21, 80, 26 + 71, 92 + 8, 81 + 19, 67 + 38, 88 + 22, 99 + 4}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{49 + 19, 59 + 10, 83}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (keyMaterial >>> 56);
      for (int index = 1; index < 8; index++) {
        keyBytes[index] = (byte) ((keyMaterial << index * 8) >>> 56);
      }
      DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
      // Mode 2 is Cipher.DECRYPT_MODE.
      desCipher.init(2, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
      int i = 1;
      for (int pass = 0; pass < i; ++pass) {
        switch (pass) {
          case 0:
            // Case 0 assigns all eleven slots from decoder helpers whose results are the Base64
            // ciphertext that a later decodes.
            encryptedStrings[0] = StringDecoderB.unmask("\u0165\u0134\u0147\u0123\u0151\u0140\u015a\u013c\u0159\u016c\u014f\u0159\u0128\u0168\u015d\u012f\u0165\u0160\u0146\u014c\u0140\u0135\u0174\u0136\u016a\u0168\u0167\u013d\u014c\u0180\u0179\u0172\u0144\u0162\u015e\u0168\u013f\u0162\u0185\u015d\u018d\u0147\u016f\u0163\u0148\u015e\u016c\u0145\u0195\u016a\u0188\u014e\u018e\u0182\u016b\u0189\u0194\u0173\u0154\u0176\u0189\u016f\u019a\u0191\u0170\u019f\u0181\u0183\u0199\u015b\u019d\u0166\u017e\u018c\u01a3\u0165\u0182\u016f\u017b\u018a\u0166\u0173\u01a9\u01ab\u01ab\u01a7\u017e\u017f", (byte) 54, 66);
            encryptedStrings[1] = StringDecoder22.unmask("\u0163\u0132\u012e\u015a\u0134\u0156\u0157\u0162\u015d\u015f\u0156\u0169\u015f\u015b\u013c\u0172\u012b\u0150\u014d\u0134\u0173\u0141\u013e\u013f", (byte) 54, 66);
            encryptedStrings[2] = AddressFilter.unscramble("\u04a7\u04b0\u04a1\u049f\u048a\u04c1\u048f\u04ca\u04d1\u0498\u04db\u04d6\u04b3\u04d3\u04ab\u04b3\u04d2\u04be\u04bd\u04a1\u04bd\u04e3\u04aa\u04ab", (byte) 54, 67);
            encryptedStrings[3] = ChannelStringsC.unscramble("\u049e\u0490\u0491\u04d2\u0493\u04ae\u04d5\u04b3\u04a6\u04c1\u04d8\u04b7\u04a6\u049b\u04c8\u04d7\u04cc\u049d\u04b7\u049a\u04d9\u04c0\u0498\u04a0\u04b9\u04b9\u04aa\u04d4\u04c0\u04dc\u04e5\u04ae\u04e3\u04e5\u04e4\u04d0\u04b3\u04b4\u04e1\u04d2\u04ea\u04d5\u04b9\u04f3\u04d6\u04cf\u04fc\u04bf\u04e9\u04ed\u04ba\u04cc\u04c0\u04cd\u04ca\u04cb", (byte) 54, 67);
            encryptedStrings[4] = ExceptionMessageDecoder.unscramble("\u049e\u0490\u0491\u04d2\u0493\u04ae\u04d5\u04b3\u04a6\u04c1\u04db\u04d5\u04d8\u04a5\u04d8\u04ab\u049e\u04d1\u04c1\u04de\u04cd\u04d9\u04b8\u04bf\u04e5\u04a0\u04b7\u04a7\u04a4\u04e5\u04bc\u04c4\u04dd\u04ec\u04ef\u04aa\u04bc\u04c6\u04b6\u04e2\u04ea\u04c7\u04b4\u04db\u04b7\u04f9\u04cc\u04b1\u04ce\u04be\u04d3\u04cb\u04de\u04f3\u0503\u04c5\u0504\u04d5\u04c1\u04ec\u04dc\u0501\u04e4\u04f0\u04cc\u04c3\u04f2\u04f0\u050f\u0507\u04cc\u04ef\u0502\u04d6\u04eb\u04d5\u050e\u0519\u04eb\u04d8\u0510\u050b\u0510\u04f1\u0510\u04fd\u04ea\u04eb", (byte) 54, 67);
            encryptedStrings[5] = ConfigTextLookup.reveal("\u0554\u0563\u0524\u054b\u0541\u0562\u054e\u0543\u0531\u0532\u0567\u053a", (byte) 54, 69);
            encryptedStrings[6] = StringDecoder.decode("\u011f\u0130\u012f\u0156\u015a\u0125\u0141\u0156\u0124\u015e\u0164\u0133", (byte) 54, 65);
            encryptedStrings[7] = KeyedTextDecoder.unshift("\u049e\u0490\u0491\u04d2\u0493\u04ae\u04d5\u04b3\u04a6\u04c1\u04db\u04d5\u04d8\u04a5\u04d8\u04ab\u049e\u04d1\u04c1\u04de\u04cd\u04d9\u04b8\u04bf\u04e5\u04a0\u04b7\u04a7\u04a4\u04e5\u04bc\u04c4\u04dd\u04ec\u04ef\u04aa\u04bc\u04c6\u04b6\u04e2\u04ea\u04c7\u04b1\u04d0\u04ec\u04ca\u04f4\u04bd\u04b6\u04c1\u04f1\u04c3\u04d7\u04f6\u04d3\u04d2\u04e4\u04e3\u04ff\u04e1\u04fe\u0500\u04e4\u04e1\u04fa\u04c7\u04d1\u0514\u0504\u04df\u04f7\u04ed\u0508\u04f6\u04f0\u04d8\u04e9\u0505\u04eb\u051a\u051e\u04f9\u050c\u051d\u0523\u050d\u04dc\u0503\u04e4\u04f9\u04e2\u04f3\u04e9\u04f5\u051b\u0520", (byte) 54, 68);
            encryptedStrings[8] = ChannelStringsC.decode("\u012c\u011e\u0152\u0148\u0127\u0169\u0157\u0147\u0155\u0161\u0137\u014b\u0161\u0146\u014f\u016c\u0126\u0140\u0170\u0130\u0175\u0162\u0154\u0134\u0175\u013b\u015e\u016f\u0174\u015b\u0139\u016b", (byte) 54, 65);
            encryptedStrings[9] = ChannelStringsE.unshift("\u049e\u0490\u0491\u04d2\u0493\u04ae\u04d5\u04b3\u04a6\u04c1\u04db\u04d5\u04d8\u04a5\u04d8\u04ab\u049e\u04d1\u04c1\u04de\u04cd\u04d9\u04b8\u04bf\u04e5\u04a0\u04b7\u04a7\u04a4\u04e5\u04bc\u04c4\u04dd\u04ec\u04ef\u04aa\u04bc\u04c6\u04b6\u04e2\u04ea\u04c7\u04b2\u04f9\u04d0\u04d1\u04f9\u04cc\u04bd\u04df\u04d9\u04be\u0500\u04df\u04ef\u04f7\u0502\u04fd\u050b\u04fc\u0503\u050b\u04c5\u04eb\u04db\u04f9\u04e2\u04db\u0512\u04ed\u0503\u04ea\u04e9\u0506\u04d3\u04fb\u0518\u04d5\u04f0\u0516\u04f7\u0516\u04f2\u04da\u04f9\u0524\u0502\u0512\u0505\u0527\u0519\u04e2\u0500\u0516\u0527\u0530\u0510\u0502\u04e8\u04ed\u04ea\u0520\u04f3\u0507\u0524\u0501\u04f1\u0518\u0527\u0506\u0536\u052b\u0519\u04f3\u050e\u04f5\u0500\u051d\u050a\u050b", (byte) 54, 68);
            encryptedStrings[10] = KeyedTextDecoder.decode("\u014d\u015c\u011d\u0144\u013a\u015b\u0147\u013c\u012a\u012b\u0160\u0133", (byte) 54, 65);
            break;
          case 1:
            encryptedStrings[0] = ConfigTextLookup.decode("\u0165\u0134\u0147\u0123\u0151\u0140\u015a\u013c\u0159\u016c\u014f\u0159\u0128\u0168\u015d\u012f\u0165\u0160\u0146\u014c\u0140\u0135\u0174\u0136\u016a\u0168\u0167\u013d\u014c\u0180\u0179\u0172\u0144\u0162\u015e\u0168\u013f\u0162\u0185\u015d\u018d\u0147\u016f\u0163\u0148\u015e\u016c\u0145\u0195\u016a\u0188\u014e\u018e\u0182\u016b\u0189\u0194\u0173\u0154\u0176\u0189\u016f\u019a\u0191\u0170\u019f\u0181\u0183\u0199\u015b\u019d\u0166\u017e\u018c\u01a3\u0185\u016a\u016c\u0169\u019b\u0186\u01b3\u01ae\u01a4\u018f\u01b7\u017e\u017f", (byte) 54, 65);
            encryptedStrings[1] = ConfigTextLookup.unscramble("\u04cf\u049e\u049a\u04c6\u04a0\u04c2\u04c3\u04ce\u04c9\u04cb\u04ba\u04b2\u04bd\u04a8\u04ae\u04b7\u04cd\u04ad\u04b0\u04b2\u04d3\u04ad\u04aa\u04ab", (byte) 54, 67);
            encryptedStrings[2] = ChannelStringsE.unshift("\u04a7\u04b0\u04a1\u049f\u048a\u04c1\u048f\u04ca\u04d1\u0498\u04db\u04d4\u04b9\u04d5\u049c\u04c9\u04af\u04db\u04db\u04c2\u04d5\u04e3\u04aa\u04ab", (byte) 54, 68);
            encryptedStrings[3] = ChannelStringsH.unshift("\u049e\u0490\u0491\u04d2\u0493\u04ae\u04d5\u04b3\u04a6\u04c1\u04d8\u04b7\u04a6\u049b\u04c8\u04d7\u04cc\u049d\u04b7\u049a\u04d9\u04c0\u0498\u04a0\u04b9\u04b9\u04aa\u04d4\u04c0\u04dc\u04e5\u04ae\u04e3\u04e5\u04e4\u04d0\u04b3\u04b4\u04e1\u04d2\u04ea\u04d5\u04ba\u04c4\u04fb\u04bc\u04de\u04ff\u04fa\u04b3\u04db\u04f7\u04e5\u04f3\u04ca\u04cb", (byte) 54, 68);
            encryptedStrings[4] = StringDecoderA.decode("\u0132\u0124\u0125\u0166\u0127\u0142\u0169\u0147\u013a\u0155\u016f\u0169\u016c\u0139\u016c\u013f\u0132\u0165\u0155\u0172\u0161\u016d\u014c\u0153\u0179\u0134\u014b\u013b\u0138\u0179\u0150\u0158\u0171\u0180\u0183\u013e\u0150\u015a\u014a\u0176\u017e\u015b\u0148\u016f\u014b\u018d\u0160\u0145\u0162\u0152\u0167\u015f\u0172\u0187\u0197\u0159\u0198\u0169\u0155\u0180\u0170\u0195\u0178\u0184\u0160\u0157\u0186\u0184\u01a3\u019b\u0160\u0183\u0196\u016a\u0181\u0185\u01aa\u019d\u0188\u01a4\u01a0\u016c\u017f\u01a3\u01ae\u0191\u017e\u017f", (byte) 54, 65);
            encryptedStrings[5] = ChannelStringsB.unmask("\u014d\u0156\u014e\u0162\u0144\u0162\u0126\u013d\u014d\u012b\u0158\u0133", (byte) 54, 66);
            encryptedStrings[6] = ReflectionUtil.unshift("\u048f\u04d1\u04c9\u04bb\u048a\u049f\u04a1\u04b7\u04d1\u0496\u04af\u04b6\u04d0\u04ab\u04d7\u04cd\u04cc\u04e0\u049f\u04bd\u049d\u04bd\u04aa\u04ab", (byte) 54, 68);
            encryptedStrings[7] = AddressFilter.unscramble("\u049e\u0490\u0491\u04d2\u0493\u04ae\u04d5\u04b3\u04a6\u04c1\u04db\u04d5\u04d8\u04a5\u04d8\u04ab\u049e\u04d1\u04c1\u04de\u04cd\u04d9\u04b8\u04bf\u04e5\u04a0\u04b7\u04a7\u04a4\u04e5\u04bc\u04c4\u04dd\u04ec\u04ef\u04aa\u04bc\u04c6\u04b6\u04e2\u04ea\u04c7\u04b1\u04d0\u04ec\u04ca\u04f4\u04bd\u04b6\u04c1\u04f1\u04c3\u04d7\u04f6\u04d3\u04d2\u04e4\u04e3\u04ff\u04e1\u04fe\u0500\u04e4\u04e1\u04fa\u04c7\u04d1\u0514\u0504\u04df\u04f7\u04ed\u0508\u04f6\u04f0\u04d8\u04e9\u0505\u04eb\u051a\u051e\u04f9\u050c\u051d\u0523\u0506\u0502\u04e3\u0518\u0524\u04ea\u050a\u0501\u050d\u0517\u04fe", (byte) 54, 67);
            encryptedStrings[8] = StringDecoderC.decode("\u012c\u011e\u0152\u0148\u0127\u0169\u0157\u0147\u0155\u0161\u0137\u014b\u0161\u0146\u014f\u016c\u0126\u0140\u0170\u0130\u0175\u0159\u016a\u016b\u0174\u0171\u0171\u0137\u0161\u014e\u013f\u0177\u0185\u015b\u0158\u017f\u0167\u013f\u013c\u016a\u015c\u0143\u0149\u0153", (byte) 54, 65);
            encryptedStrings[9] = ChannelStringsH.unscramble("\u049e\u0490\u0491\u04d2\u0493\u04ae\u04d5\u04b3\u04a6\u04c1\u04db\u04d5\u04d8\u04a5\u04d8\u04ab\u049e\u04d1\u04c1\u04de\u04cd\u04d9\u04b8\u04bf\u04e5\u04a0\u04b7\u04a7\u04a4\u04e5\u04bc\u04c4\u04dd\u04ec\u04ef\u04aa\u04bc\u04c6\u04b6\u04e2\u04ea\u04c7\u04b2\u04f9\u04d0\u04d1\u04f9\u04cc\u04bd\u04df\u04d9\u04be\u0500\u04df\u04ef\u04f7\u0502\u04fd\u050b\u04fc\u0503\u050b\u04c5\u04eb\u04db\u04f9\u04e2\u04db\u0512\u04ed\u0503\u04ea\u04e9\u0506\u04d3\u04fb\u0518\u04d5\u04f0\u0516\u04f7\u0516\u04f2\u04da\u04f9\u0524\u0502\u0512\u0505\u0527\u0519\u04e2\u0500\u0516\u0527\u0530\u0510\u0502\u04e8\u04ed\u04ea\u0520\u04f3\u0507\u0524\u0501\u04f3\u0503\u0538\u051b\u0513\u0535\u0520\u052e\u052b\u04fd\u04fe\u050d\u050a\u050b", (byte) 54, 67);
            encryptedStrings[10] = KeyedTextDecoder.unmask("\u0116\u0117\u0136\u0163\u0167\u0145\u0137\u0166\u0163\u013d\u014a\u0133", (byte) 54, 66);
            break;
          case 2:
            encryptedStrings[0] = ChallengeStore.unmask("\u011e\u011f\u0157\u011d\u015c\u0146\u015e\u0162\u0156\u0149\u016c\u0133", (byte) 54, 66);
            break;
          case 4:
            encryptedStrings[0] = ChannelStringsC.unshift("\u0498\u04a2\u049a\u04b4\u048d\u04c9\u04af\u04b6\u04d4\u0494\u04d8\u049f", (byte) 54, 68);
            break;
        }
      }
    } catch (Throwable throwable) {
      // Any Throwable, checked or not, is rethrown unchanged. Because this runs during static
      // initialization, a non-Error reaches callers wrapped in ExceptionInInitializerError.
      rethrowUnchecked(throwable);
    }
  }

  /**
   * T is erased, so the cast does nothing at run time, and the original throwable escapes without
   * being declared. The RuntimeException return type only lets callers write throw, since the
   * method never returns normally.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable throwable) throws T {
    throw (T) throwable;
  }

  private static String resetErrorText(int index, long key) {
    // Uses slot 0 of CallSiteCache.cells. The first call links a site through the bootstrap
    // handle, and callers that race here end up with one stored entry.
    CallSiteCache linked = CallSiteCache.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾀", stringSiteType()), null);
      } catch (LinkageError error) {
        // A LinkageError from linking is stored, so every later call rethrows that same error from
        // get() instead of linking again.
        linked = CallSiteCache.keep(0, null, error);
      }
    }
    // invokeExact requires the call's descriptor, (int, long) returning String, to match the site
    // type exactly. The (String) cast and the primitive arguments provide that, and changing
    // either throws WrongMethodTypeException. Exceptions from a pass through unchanged via
    // CallSiteCache.pass.
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to d, which all eleven text helpers share.
    CallSiteCache linked = CallSiteCache.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PluginBridge.class, "d", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A ReflectiveOperationException cannot be stored directly, so failure first maps it to a
        // LinkageError.
        linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    // Must match d's signature, (Lookup, String, MethodType) returning Object; otherwise
    // findStatic fails.
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringSiteType() {
    // The type every string site must have. site() compares the bootstrap's result against it, and
    // the helpers' invokeExact calls must match it.
    Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
    return MethodType.methodType(String.class, parameters);
  }

  private static String stateCheckText(int index, long key) {
    // Same linking pattern as resetErrorText, with its own slot 2. Each helper owns exactly one
    // slot in cells.
    CallSiteCache linked = CallSiteCache.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾀", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(2, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static String nameMismatchPrefix(int index, long key) {
    // Slot 3 holds the site for the prefix of the name-mismatch log line.
    CallSiteCache linked = CallSiteCache.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾀", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(3, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static String nameMismatchSuffix(int index, long key) {
    // Slot 4 holds the suffix site for the same log line.
    CallSiteCache linked = CallSiteCache.cells.get(4);
    if (linked == null) {
      try {
        // The name argument differs between helpers, but d uses it only in its error message, so
        // every site targets the same method.
        linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾃", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(4, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static String expectedAuthorText(int index, long key) {
    // Slot 5 holds the site for the author text that getAuthors() must contain.
    CallSiteCache linked = CallSiteCache.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾆", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(5, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static String authorMismatchText(int index, long key) {
    // Slot 6 holds the site for the author-mismatch log text.
    CallSiteCache linked = CallSiteCache.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾉", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(6, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static String expectedWebsiteText(int index, long key) {
    // Slot 7 holds the site for the website text compared in isAllowed.
    CallSiteCache linked = CallSiteCache.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾌", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(7, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static String websiteMismatchPrefix(int index, long key) {
    // Slots 8 and 9 hold the sites for the text around the actual website in the mismatch log.
    CallSiteCache linked = CallSiteCache.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾏", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(8, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static String websiteMismatchSuffix(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾒", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(9, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static String versionPrefixText(int index, long key) {
    // Slots 10 and 11 hold the sites for the prefix and separator texts used by getHandler.
    CallSiteCache linked = CallSiteCache.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾀", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(10, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  private static String versionSeparatorText(int index, long key) {
    CallSiteCache linked = CallSiteCache.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "㾃", stringSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCache.keep(11, null, error);
      }
    }
    try { return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); }
  }

  /**
   * Holds either a linked value or the LinkageError raised while linking it, so each slot's
   * outcome is decided once.
   */
  private static final class CallSiteCache {

    /**
     * Twelve slots: 0 and 2 to 11 for the text helpers' call sites, and 1 for the bootstrap
     * handle.
     */
    static final AtomicReferenceArray<PluginBridge.CallSiteCache> cells = new AtomicReferenceArray<PluginBridge.CallSiteCache>(12);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static PluginBridge.CallSiteCache keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null keeps the first entry stored. A losing caller's entry is
      // discarded, and it returns the winner's, so all threads see one outcome.
      cells.compareAndSet(cell, null, new PluginBridge.CallSiteCache(value, error));
      return (PluginBridge.CallSiteCache)cells.get(cell);
    }

    Object get() {
      // A stored error is rethrown on every access, so a failed slot never yields a value.
      if(this.error != null) {
         throw this.error;
      } else {
         return this.value;
      }
    }

    /**
     * The helpers pass (lookup, name, type), so arguments[2] is the requested MethodType.
     */
    static Object site(MethodHandle bootstrap, Object ... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        // Rejects a bootstrap result that is not a CallSite or whose target type differs from the
        // requested type.
        if(!(made instanceof CallSite)) {
           throw new ClassCastException();
        } else if(((CallSite)made).getTarget().type().equals(arguments[2])) {
           return made;
        } else {
           throw new WrongMethodTypeException();
        }
      } catch (Error error) {
         throw error;
      } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object ... arguments) {
      try {
        if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
           return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
      // Reuses an existing LinkageError cause. Otherwise it picks the Error subtype matching the
      // exception class, defaulting to IncompatibleClassChangeError.
      if(thrown.getCause() instanceof LinkageError) {
         return (LinkageError)thrown.getCause();
      } else {
         Object error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return (LinkageError)error;
      }
    }

    /**
     * The same erased-cast rethrow as rethrowUnchecked. It lets the helpers rethrow a's checked
     * exceptions without declaring them.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
