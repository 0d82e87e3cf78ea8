package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class KeyValueStore {

  private static String[] stringCache;
  private static String[] encryptedStrings;
  private static long stringSeed;

  private static final long KEY_PART = Long.reverse(-4023963809640364507L);
  private static final long KEY_MASK = Long.reverse(-7782220156096217088L);
  private static final long STRING_KEY = Long.reverse(6640560107972970021L);

  private final String name;
  private final File file;
  private final Map<String, byte[]> entries = new HashMap<>();

  static {
    stringCache = new String[11];
    encryptedStrings = new String[11];
    initStrings();
  }

  public KeyValueStore(String name, File file) {
    this.name = name;
    this.file = file;
    this.load();
  }

  public synchronized void load() {
    try {
      this.entries.clear();
      if (this.file.exists()) {
        try (BufferedInputStream bis = ResourceLocator.openInputStream(this.file, new OpenOption[0]);
            DataInputStream in = new DataInputStream(bis)) {
          int dataVersion = in.readInt();
          if (dataVersion > 0) {
            throw new UnsupportedOperationException(loadErrorStart(2, KEY_PART ^ KEY_MASK) + this.file + loadErrorMiddle(3, STRING_KEY) + dataVersion + loadErrorEnd(4, KEY_PART ^ KEY_MASK) + 0);
          }
          int count = in.readInt();
          for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            this.entries.put(key, value);
          }
        }
      } else {
        File legacyDbFile = new File(this.file.getParentFile(), this.name.toLowerCase(Locale.ENGLISH) + legacyFileSuffix(5, KEY_PART ^ KEY_MASK));
        if (legacyDbFile.exists()) {
          FileCache oki = new FileCache(legacyDbFile);
          for (String key : oki.keys(legacyKeysArgument(6, STRING_KEY))) {
            if (key != null && !key.isEmpty()) {
              String base64 = oki.readValue(key);
              if (base64 == null) continue;
              if (!base64.isEmpty()) {
                base64 = StringCrypto.decodeString(base64);
              }
              this.entries.put(key.replace(':', '.'), base64.getBytes(StandardCharsets.UTF_8));
            }
          }
          this.save();
          if (!legacyDbFile.delete()) {
            legacyDbFile.deleteOnExit();
          }
        }
      }
    } catch (IOException e) {
      ErrorReporter.report(loadFailureStart(7, STRING_KEY) + this.file + loadFailureEnd(8, STRING_KEY), e, new Object[0]);
    }
  }

  public synchronized void save() {
    try {
      ResourceLocator.createFileIfAbsent(this.file);
      try (BufferedOutputStream bos = ResourceLocator.openOutputStream(this.file, new OpenOption[0]);
          DataOutputStream out = new DataOutputStream(bos)) {
        out.writeInt(0);
        out.writeInt(this.entries.size());
        for (Map.Entry<String, byte[]> entry : this.entries.entrySet()) {
          out.writeUTF(entry.getKey());
          byte[] value = entry.getValue();
          out.writeInt(value.length);
          out.write(value);
        }
        out.flush();
      }
    } catch (IOException e) {
      throw new RuntimeException(saveFailureStart(9, STRING_KEY) + this.file + saveFailureEnd(10, STRING_KEY), e);
    }
  }

  @Nullable
  public synchronized byte[] getBytes(String key) {
    return this.entries.get(key);
  }

  public synchronized KeyValueStore putBytes(String key, byte[] value) {
    if (value == null) {
      throw new IllegalArgumentException(putBytesError(1, STRING_KEY));
    }
    this.entries.put(key, value);
    return this;
  }

  public synchronized Byte getByte(String key, @Nullable Byte defaultValue) {
    byte[] array = this.getBytes(key);
    return array != null && array.length > 0 ? Byte.valueOf(array[0]) : defaultValue;
  }

  @Nullable
  public synchronized Byte getByteOrNull(String key) {
    return this.getByte(key, null);
  }

  public synchronized KeyValueStore putByte(String key, byte value) {
    byte[] array = new byte[1];
    array[0] = value;
    return this.putBytes(key, array);
  }

  @Nullable
  public synchronized String getString(String key, String defaultValue) {
    byte[] array = this.getBytes(key);
    return array != null ? new String(array, StandardCharsets.UTF_8) : defaultValue;
  }

  @Nullable
  public synchronized String getStringOrNull(String key) {
    return this.getString(key, null);
  }

  public synchronized KeyValueStore putString(String key, String value) {
    if (value == null) {
      throw new IllegalArgumentException(putStringError(0, KEY_PART ^ KEY_MASK));
    }
    return this.putBytes(key, value.getBytes(StandardCharsets.UTF_8));
  }

  public synchronized boolean getBoolean(String key) {
    return this.getBooleanOr(key, false);
  }

  public synchronized boolean getBooleanOr(String key, boolean defaultValue) {
    Byte bool = this.getByteOrNull(key);
    if (bool != null) {
      return bool == 1 ? (0x00000001 & 1) != 0 : (0x00000000 & 1) != 0;
    }
    return defaultValue;
  }

  public synchronized KeyValueStore putBoolean(String key, boolean value) {
    return this.putByte(key, (byte) (value ? 1 : '\u0000'));
  }

  public synchronized KeyValueStore putConfigured(String key, Consumer<BinaryWriter> bw) {
    return this.putBytes(key, StreamUtils.writeData(bw));
  }

  public synchronized boolean contains(String key) {
    return this.entries.containsKey(key);
  }

  public synchronized KeyValueStore remove(String key) {
    this.entries.remove(key);
    return this;
  }

  /**
   * Bootstrap for the string call sites; looked up by the name "c" and links them to the static method "a".
   */
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(KeyValueStore.class, "a",
          MethodType.fromMethodDescriptorString(TextDecoder.decodeString("\u0103\u0125\u0127\u0107\u012b\u014a\u0142\u0158\u0144\u0113\u0151\u0147\u0155\u014f\u0118\u013d\u015f\u015e\u0156\u015c\u0156\u012b",
              (byte) 46, 66), KeyValueStore.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      throw new RuntimeException(MessageDecoder.decodeLiteral("\u04a2\u04af\u04ae\u0471\u04b1\u04ad\u04a8\u04b1\u04bc\u04ab\u0478\u04ab\u04b9\u04c0\u04b6\u04b0\u04be\u04c4\u0480\u07fa\u07fb\u0806\u081a\u0811\u0815\u080f\u0816\u081d\u0813\u0496",
          (byte) 46, 68) + name + CharDecoder.decodeString("\u0115", (byte) 46, 66)
          + type.toString(), e);
    }
  }

  /**
   * Decrypts and caches the string at the given index; looked up by name from {@link #c}.
   */
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long mixedKey = key ^ 0x29L ^ 0x1fb139997b436df8L;
    if (stringCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        keyFactory = SecretKeyFactory.getInstance("DES");
      } catch (Exception e) {
        throw new RuntimeException(LiteralDecoder.decodeLiteral("\u04d5\u04e2\u04e1\u04a4\u04e4\u04e0\u04db\u04e4\u04ef\u04de\u04ab\u04de\u04ec\u04f3\u04e9\u04e3\u04f1\u04f7\u04b3\u082d\u082e\u0839\u084d\u0844\u0848\u0842\u0849\u0850\u0846",
            (byte) 63, 68));
      }
      // Expand the 64-bit key into the DES key bytes, most significant byte first.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (mixedKey >>> 56);
      for (int shift = 1; shift < 8; shift++) {
        keyBytes[shift] = (byte) (mixedKey << shift * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return stringCache[index];
  }

  private static void initStrings() {
    try {
      stringSeed = -6601192298594167789L;
      long key = stringSeed ^ 0x1fb139997b436df8L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int shift = 1; shift < 8; shift++) {
        keyBytes[shift] = (byte) (key << shift * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int rounds = 1;
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            encryptedStrings[0] = StringDecoder.decodeChars("\u0484\u045f\u048a\u0487\u0472\u045d\u0464\u046a\u0469\u0473\u0492\u0469\u048a\u046a\u0458\u0494\u0486\u048f\u04a0\u0499\u0483\u049d\u0479\u048d\u0464\u0460\u0462\u045f\u0483\u0496\u0479\u04a7",
                (byte) 32, 67);
            encryptedStrings[1] = SymbolDecoder.decodeString("\u012e\u0109\u0134\u0131\u011c\u0107\u010e\u0114\u0113\u011d\u013c\u0113\u0134\u0114\u0102\u013e\u0130\u0139\u014a\u0143\u012d\u0147\u0123\u0137\u010e\u010a\u010c\u0109\u012d\u0140\u0123\u0151",
                (byte) 32, 66);
            encryptedStrings[2] = TokenDecoder.decodeLiteral("\u047e\u0483\u0482\u0464\u044e\u048f\u0453\u044b\u0470\u0496\u0485\u0488\u048c\u048c\u0492\u0499\u0487\u049d\u0460\u0497\u048a\u046b\u0468\u0469",
                (byte) 32, 68);
            encryptedStrings[3] = PhraseDecoder.decodeValue("\u0525\u0548\u0543\u0548\u0515\u0544\u0548\u0551\u0558\u053b\u0558\u0553\u0541\u052e\u054b\u0521\u053c\u051f\u0548\u0534\u0569\u0554\u0542\u0535\u0568\u0561\u0549\u053a\u053a\u0552\u052c\u0548\u0576\u0554\u0571\u0530\u0531\u0577\u0567\u0555\u0558\u056f\u054c\u0575\u0533\u0570\u0556\u0544\u056e\u0578\u053e\u0564\u0546\u0540\u058c\u0582\u054a\u0587\u0565\u0583\u054c\u054d\u0565\u0571",
                (byte) 32, 69);
            encryptedStrings[4] = WordDecoder.decodeString("\u0116\u010f\u012e\u0128\u0126\u0114\u00f4\u012c\u0119\u011b\u0134\u0107",
                (byte) 32, 66);
            encryptedStrings[5] = TextDecoder.decodeConstant("\u0523\u0532\u0516\u0512\u0523\u0546\u054a\u0533\u0538\u0536\u0516\u0524",
                (byte) 32, 70);
            encryptedStrings[6] = LabelDecoder.decodeText("\u0125\u0129\u00f9\u00f6\u013c\u011a\u0117\u0114\u0119\u011d\u0138\u0107",
                (byte) 32, 65);
            encryptedStrings[7] = ConstantDecoder.decodeChars("\u047e\u0483\u0482\u0464\u044e\u048f\u0453\u044b\u0470\u0496\u0485\u0468\u047a\u047b\u0469\u0474\u0473\u0496\u0480\u049e\u04a0\u047b\u0468\u0469",
                (byte) 32, 67);
            encryptedStrings[8] = SequenceDecoder.decodeString("\u0103\u0121\u0132\u011a\u00f5\u00fd\u00fb\u0112\u012b\u010f\u012c\u0107",
                (byte) 32, 66);
            encryptedStrings[9] = ConstantDecoder.decodeValue("\u0545\u054a\u0549\u052b\u0515\u0556\u051a\u0512\u0537\u055d\u0549\u052a\u0552\u0514\u0533\u0531\u054e\u0523\u0559\u0551\u053d\u0558\u052f\u0530",
                (byte) 32, 69);
            encryptedStrings[10] = GlyphDecoder.decodeValue("\u0520\u053e\u054f\u0537\u0512\u051a\u0518\u052f\u0548\u052c\u0549\u0524",
                (byte) 32, 69);
            break;
          case 1:
            encryptedStrings[0] = StringDecoder.decodeChars("\u0484\u045f\u048a\u0487\u0472\u045d\u0464\u046a\u0469\u0473\u0492\u0469\u048a\u046a\u0458\u0494\u0486\u048f\u04a0\u0499\u0483\u049b\u047b\u047b\u0472\u0474\u0497\u04a6\u0464\u049a\u0483\u0496\u0488\u0486\u0490\u046f\u046a\u049b\u048e\u048b\u04b7\u049f\u0494\u047d",
                (byte) 32, 67);
            encryptedStrings[1] = GlyphDecoder.decodeText("\u012e\u0109\u0134\u0131\u011c\u0107\u010e\u0114\u0113\u011d\u013c\u0113\u0134\u0114\u0102\u013e\u0130\u0139\u014a\u0143\u012d\u0140\u010d\u012b\u0127\u0123\u0126\u011e\u0113\u0120\u011e\u0113\u0126\u0124\u0134\u014d\u0154\u0127\u0126\u014c\u0160\u0157\u0160\u0127",
                (byte) 32, 65);
            encryptedStrings[2] = ValueDecoder.decodeText("\u0128\u012d\u012c\u010e\u00f8\u0139\u00fd\u00f5\u011a\u0140\u012c\u013e\u010f\u013f\u013e\u0140\u0112\u0101\u0129\u0133\u011b\u011a\u0142\u0107\u0102\u0149\u0120\u0148\u0144\u011e\u014c\u0123",
                (byte) 32, 65);
            encryptedStrings[3] = SequenceDecoder.decodeChars("\u045e\u0481\u047c\u0481\u044e\u047d\u0481\u048a\u0491\u0474\u0491\u048c\u047a\u0467\u0484\u045a\u0475\u0458\u0481\u046d\u04a2\u048d\u047b\u046e\u04a1\u049a\u0482\u0473\u0473\u048b\u0465\u0481\u04af\u048d\u04aa\u0469\u046a\u04b0\u04a0\u048e\u0491\u04a8\u0485\u04ae\u046c\u04a9\u048f\u047d\u04a7\u04b1\u0477\u049d\u047f\u0479\u04a1\u0490\u04b2\u04bf\u047e\u04c0\u0494\u048b\u04b8\u04ab\u04bb\u04c6\u04aa\u04ba\u04b0\u04a8\u04c4\u04a3\u04d7\u04ac\u048f\u049d",
                (byte) 32, 67);
            encryptedStrings[4] = EntryDecoder.decodeLiteral("\u0444\u0470\u044a\u0487\u0490\u0480\u0487\u047e\u048f\u046b\u0453\u045d",
                (byte) 32, 68);
            encryptedStrings[5] = EntryDecoder.decodeValue("\u050f\u0529\u0510\u0559\u0555\u0550\u0527\u0551\u0553\u054a\u051a\u0524",
                (byte) 32, 69);
            encryptedStrings[6] = TextDecoder.decodeValue("\u050c\u0546\u054d\u0529\u0551\u054b\u0557\u051c\u052d\u0535\u0533\u0524",
                (byte) 32, 69);
            encryptedStrings[7] = NameDecoder.decodeText("\u0128\u012d\u012c\u010e\u00f8\u0139\u00fd\u00f5\u011a\u0140\u012d\u0115\u013e\u012f\u0113\u0115\u0123\u0109\u0136\u0140\u0108\u0120\u0146\u014d\u011c\u0107\u013d\u0133\u0126\u014e\u0153\u0141",
                (byte) 32, 65);
            encryptedStrings[8] = FieldDecoder.decodeLiteral("\u046f\u0485\u0468\u0449\u048f\u0472\u048d\u046e\u0464\u0486\u0462\u0476\u0479\u046b\u045b\u049d\u0499\u0490\u045a\u047d\u0490\u0491\u0468\u0469",
                (byte) 32, 68);
            encryptedStrings[9] = ChunkDecoder.decodeString("\u0128\u012d\u012c\u010e\u00f8\u0139\u00fd\u00f5\u011a\u0140\u012d\u0130\u0144\u011b\u0112\u013c\u0115\u0135\u0137\u013d\u013c\u012a\u013a\u0128\u0124\u0109\u010b\u012a\u0149\u010e\u0141\u0152",
                (byte) 32, 66);
            encryptedStrings[10] = LabelDecoder.decodeChars("\u0465\u047f\u0463\u0469\u044a\u0453\u0463\u046f\u0460\u046b\u0486\u0468\u0451\u047a\u048e\u045a\u049b\u0492\u046f\u0498\u048e\u047b\u0468\u0469",
                (byte) 32, 67);
            break;
          case 2:
            encryptedStrings[0] = LiteralDecoder.decodeChars("\u048b\u048e\u0480\u0491\u047e\u0490\u046c\u0484\u046a\u0468\u048a\u0497\u0452\u048b\u048a\u0469\u047e\u048b\u0493\u0470\u0454\u0476\u0470\u0481\u0478\u0490\u0463\u0483\u04ab\u04a6\u0474\u047f",
                (byte) 32, 67);
            break;
          case 4:
            encryptedStrings[0] = RecordDecoder.decodeChars("\u048b\u0458\u047a\u047d\u0464\u044d\u0450\u0464\u047f\u0467\u0474\u045d",
                (byte) 32, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String loadErrorStart(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(KeyValueStore.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
      } catch (LinkageError e) {
        cell = LinkageCell.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType stringMethodType() {
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
  }

  private static String loadErrorMiddle(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String loadErrorEnd(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String legacyFileSuffix(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(4);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String legacyKeysArgument(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(5);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String loadFailureStart(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(6);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String loadFailureEnd(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(7);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(7, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String saveFailureStart(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(8);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(8, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String saveFailureEnd(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(9);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(9, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String putStringError(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(10);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(10, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static String putBytesError(int index, long key) {
    LinkageCell cell = LinkageCell.cells.get(11);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringMethodType()), null);
      } catch (LinkageError e) {
        cell = LinkageCell.keep(11, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw LinkageCell.pass(t);
    }
  }

  private static final class LinkageCell {

    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(12);

    private final Object value;
    private final LinkageError error;

    private LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object candidate = bootstrap.invokeWithArguments(args);
        if (!(candidate instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) candidate).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return candidate;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError out = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        out = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        out = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        out = new NoSuchFieldError(error.getMessage());
      }
      out.initCause(error.getCause() == null ? error : error.getCause());
      return out;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
