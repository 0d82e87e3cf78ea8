/*
 * Sends action-bar text through the Spigot chat API and produces method names at run time. Static
 * initialization sizes two string tables and fills the encrypted one. a() decrypts an entry the
 * first time it is asked for, using a key derived from the caller's long, and caches the
 * plaintext. firstMethodName and secondMethodName get their names through call sites that the
 * bootstrap c creates lazily and that are stored in Linkage cells. The constructor uses those
 * names to confirm through reflection that Player and Player.Spigot have the methods it needs.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Sends messages to the player's action bar.
 */
public class ActionBarSender implements MessageSender {
  private static long keySeed;
  private static long firstKeyMask;
  private static int typeSlot;
  private static int indexMask;
  private static String[] decrypted;
  private static int componentSlot;
  private static long secondSiteKey;
  private static int emptyLength;
  private static int dataSize;
  private static long firstSiteKey;
  private static int secondSiteIndex;
  private static int parameterCount;
  private static String[] encrypted;
  private static int noParameterCount;
  private static int cacheSize;
  private static int firstSiteIndex = 0 >>> 231 | 0 << ~231 + 1;

  static {
    firstSiteKey = Long.reverse(-2644041717451669390L);
    firstKeyMask = Long.reverse(-2449958197289549824L);
    noParameterCount = 0 >>> 228 | 0 << ~228 + 1;
    // Int shift distances are taken modulo 32, so 2^22 >>> 22 is 1 and 2^22 << 10 overflows to 0;
    // the second call site therefore uses index 1.
    secondSiteIndex = 4194304 >>> 182 | 4194304 << ~182 + 1;
    // Integer.reverse(-1) is -1, so masking with it leaves any index unchanged.
    indexMask = Integer.reverse(-1);
    secondSiteKey = Long.reverse(382377232141303922L);
    // Integer.reverse of 2^30 is 2, one for each parameter slot filled in the constructor;
    // typeSlot and componentSlot come out as 0 and 1.
    parameterCount = Integer.reverse(1073741824);
    typeSlot = Integer.reverse(0);
    componentSlot = (16 >>> 36 | 16 << ~36 + 1) & ~0;
    emptyLength = 0 >>> 161 | 0 << -161;
    // Both table sizes evaluate to 2; for example, 2^17 >>> 16 gives 2 while the left shift by 16
    // overflows to 0.
    cacheSize = (131072 >>> 48 | 131072 << -48) & ~0;
    dataSize = (8388608 >>> 118 | 8388608 << -118) & ~0;
    decrypted = new String[cacheSize];
    encrypted = new String[dataSize];
    // loadStrings writes into encrypted, so it must run after both arrays are allocated.
    loadStrings();
  }

  // Decrypts the string at the given index once and caches it.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The caller's key is folded with two fixed constants, and the resulting 64 bits become the
    // key bytes below; a different caller key gives a different cipher key.
    long mixedKey = key ^ 0x7bL ^ 0x9f3fb05ef59c94aaL;
    // Only a missing entry triggers decryption, and later calls with the same index return the
    // cached string whatever key they pass; an index outside 0 to 1 throws
    // ArrayIndexOutOfBoundsException here.
    if (decrypted[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {(byte) (37 + 31), (byte) (64 + 5), (byte) (37 + 46),
            (byte) (23 + 24), (byte) (26 + 41), (byte) (2 + 64), (byte) (17 + 50), 47, 80, (byte) (64 + 11),
            (byte) (16 + 51), (byte) (18 + 65), (byte) (31 + 22), (byte) (16 + 64), (byte) (91 + 6),
            (byte) (97 + 3), (byte) (26 + 74), (byte) (19 + 86), (byte) (103 + 7), (byte) (38 + 65)},
            StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (6 + 62), 69, 83},
            StandardCharsets.UTF_8));
      } catch (Exception exception) {
        // A failure to look up the cipher or the key factory becomes an unchecked exception, while
        // the checked exceptions from key generation and decryption propagate through the throws
        // clause.
        throw new RuntimeException(CryptoErrorText.decode("\u0508\u0515\u0514\u04d7\u0517\u0513\u050e\u0517\u0522\u0511\u04de\u0511\u051f\u0526\u051c\u0516\u0524\u052a\u04e6\u086d\u0877\u0877\u087e\u0850\u0884\u0861\u0874\u0878\u0879\u0878\u0857\u0875\u0865\u087c",
            (byte) 80, 68));
      }

      byte[] data = new byte[8];
      data[0] = (byte) ((mixedKey >>> 56) & 0xFF);
      for (int position = 1; position < 8; position++) {
        // Bytes are taken most significant first: for position 1 the value is shifted left by 8
        // and then right by 56, which isolates bits 55 to 48.
        data[position] = (byte) ((mixedKey << (position * 8) >>> 56) & 0xFF);
      }
      SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(data));
      // The IV is all zero, so the result depends only on the derived key and the stored text.
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      // Table entries are Base64 text, which is decoded before decryption, and the plaintext is
      // read as UTF-8.
      decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
    }
    return decrypted[index];
  }

  // Fails early when the server lacks the methods this sender relies on.
  public ActionBarSender() throws NoSuchMethodException {
    // noParameterCount is 0, so this asks for a public method with no arguments; if it is missing,
    // getMethod throws NoSuchMethodException and construction fails.
    Player.class.getMethod(firstMethodName(firstSiteIndex, firstSiteKey ^ firstKeyMask), new Class<?>[noParameterCount]);
    Class<?> spigotClass = Player.Spigot.class;
    String methodName = secondMethodName(secondSiteIndex & indexMask, secondSiteKey);
    Class<?>[] parameterTypes = new Class<?>[parameterCount];
    parameterTypes[typeSlot] = ChatMessageType.class;
    // A zero-length array is created only to get the BaseComponent[] class for the second
    // parameter.
    parameterTypes[componentSlot] = Array.newInstance(BaseComponent.class, emptyLength).getClass();
    // The lookup matches a method taking ChatMessageType and then BaseComponent[], the same shape
    // that send calls.
    spigotClass.getMethod(methodName, parameterTypes);
  }

  @Override
  public void send(Player player, String text) {
    // fromLegacyText turns section-sign color codes into components before they are sent.
    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(text));
  }

  // Bootstrap that binds a call site to the string decrypter.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Finds a static method of this class, named by bytes and typed by a descriptor decoded at
      // run time, adapts it with asType to the type the call site requests, and wraps it in a
      // MutableCallSite.
      return new MutableCallSite(lookup.findStatic(ActionBarSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(GuiTexts.decode("\u0159\u017b\u017d\u015d\u0181\u01a0\u0198\u01ae\u019a\u0169\u01a7\u019d\u01ab\u01a5\u016e\u0193\u01b5\u01b4\u01ac\u01b2\u01ac\u0181", (byte) 89, 66),
              ActionBarSender.class.getClassLoader())).asType(type));
    } catch (Exception exception) {
      // Any lookup or type failure becomes a RuntimeException whose message includes the requested
      // name and type, with the original exception as its cause.
      throw new RuntimeException(ConfigStringD.decode("\u0194\u01a1\u01a0\u0163\u01a3\u019f\u019a\u01a3\u01ae\u019d\u016a\u019d\u01ab\u01b2\u01a8\u01a2\u01b0\u01b6\u0172\u04f9\u0503\u0503\u050a\u04dc\u0510\u04ed\u0500\u0504\u0505\u0504\u04e3\u0501\u04f1\u0508\u018d", (byte) 89, 66) + name + StringDecoderC.decode("\u054f", (byte) 89, 69) + type.toString(), exception);
    }
  }

  // Fills the table of encrypted strings.
  private static void loadStrings() {
    try {
      keySeed = 5621442074774500059L;
      // The seed is mixed with the same constant that a() applies to its key.
      long mixedKey = keySeed ^ 0x9f3fb05ef59c94aaL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {68, (byte) (67 + 2), (byte) (42 + 41),
          (byte) (23 + 24), (byte) (20 + 47), 66, (byte) (60 + 7), (byte) (37 + 10), (byte) (2 + 78),
          (byte) (46 + 29), (byte) (46 + 21), (byte) (56 + 27), (byte) (36 + 17), (byte) (31 + 49),
          (byte) (12 + 85), (byte) (91 + 9), (byte) (36 + 64), (byte) (58 + 47), (byte) (24 + 86),
          (byte) (24 + 79)}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (26 + 42), 69, 83},
          StandardCharsets.UTF_8));

      byte[] key_bytes = new byte[8];
      key_bytes[0] = (byte) ((mixedKey >>> 56) & 0xFF);

      for (int i = 1; i < 8; i++) {
        key_bytes[i] = (byte) ((mixedKey << (i * 8) >>> 56) & 0xFF);
      }

      cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key_bytes)), new IvParameterSpec(new byte[8]));
      int count = 1;
      for (int slot = 0; slot < count; slot++) {
        switch (slot) {
          case 0:
            // Slot 0 fills both table entries with Base64 text built by the decoder helpers, and
            // a() later decrypts them on demand.
            encrypted[0] = PayloadDecoder.decode("\u0410\u03f1\u03f0\u042a\u03f0\u0403\u0405\u040f\u0426\u03f3\u0407\u0400",
                (byte) 1, 67);
            encrypted[1] = BlobDecoder.decode("\u00d0\u00d3\u00d2\u00da\u00f7\u00cb\u00d0\u00cb\u00e2\u00bc\u00c0\u00e3\u00e4\u00c0\u00e7\u00d6\u00d3\u00d4\u00ec\u00c6\u0103\u00d7\u00d4\u00d5",
                (byte) 1, 66);
            break;
          case 1:
            encrypted[0] = ChunkDecoder.decode("\u00e8\u00d2\u00e4\u00c8\u00f8\u00d3\u00d5\u00fa\u00d5\u00de\u00de\u00f8\u00e2\u0104\u00fa\u00dc\u00ff\u00ca\u00fd\u00c7\u00c0\u00fd\u00d4\u00d5",
                (byte) 1, 66);
            encrypted[1] = SegmentDecoder.decode("\u0407\u040a\u0409\u0411\u042e\u0402\u0407\u0402\u0419\u03f3\u03f9\u0419\u03fc\u041f\u03f8\u041f\u0419\u03f9\u040c\u0445\u0433\u0444\u040b\u040c",
                (byte) 1, 68);
            break;
          case 2:
            encrypted[0] = FragmentDecoder.decode("\u00ec\u00eb\u00b6\u00ed\u00b9\u00f3\u00d5\u00ca\u00b8\u00b5\u00fe\u00c9",
                (byte) 1, 65);
            break;
          case 4:
            encrypted[0] = BlobDecoder.decode("\u00b2\u00c3\u00cc\u00e6\u00fd\u00d0\u00d9\u00d1\u00d2\u00f0\u00bb\u00ef\u00fb\u00d8\u00c6\u00d8\u00c2\u00e9\u00f6\u0107\u0103\u00fd\u00d4\u00d5",
                (byte) 1, 66);
            break;
          default:
            break;
        }
      }
    } catch (Throwable throwable) {
      // Throwables are rethrown unchanged, so a non-Error failure here reaches callers as an
      // ExceptionInInitializerError when the class initializes.
      throw rethrow(throwable);
    }
  }

  /**
   * The cast to T is erased, so any Throwable, checked or not, escapes without being declared; the
   * RuntimeException return type only lets callers write throw at the call site.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static String firstMethodName(int index, long key) {
    // Cell 0 holds the first call site, and a null cell means it has not been linked yet.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // If two threads race, the compare-and-set in keep makes both use whichever Linkage was
        // stored first.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
      } catch (LinkageError error) {
        // A linking failure is cached as well, so every later call rethrows the same error instead
        // of trying again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static types to be exactly (int, long) returning String, matching
      // decoderType; the String cast and the argument types supply them.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the handle to c, which both name call sites share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(ActionBarSender.class, "c", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // Reflective exceptions are converted to the matching LinkageError so that the cell can
        // store them.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // These parameters mirror c's signature; findStatic fails if they differ.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decoderType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String secondMethodName(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // Works like firstMethodName but uses cell 2 and a different site name, so each site links
        // and caches on its own.
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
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

  /**
   * Lazily linked call sites and handles, or the error their linking raised.
   */
  private static final class Linkage {
    /**
     * Cells 0 and 2 hold the two call sites and cell 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet succeeds only while the cell is empty, so the first stored value wins, and
      // the re-read returns it even to a thread that lost the race.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are the lookup, the site name and the expected MethodType, in the order c
        // declares them.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Comparing with arguments[2] rejects a call site whose target type differs from the
        // requested type.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        // Errors pass through unchanged; anything else is wrapped in BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters, the first a Lookup, before it is
        // invoked.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The result goes through an identity handle for the class in arguments[2], which casts it
        // to that class or throws.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as it is instead of being wrapped.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // Later checks override earlier ones, so the most specific subclass wins, and anything
      // unmatched stays an IncompatibleClassChangeError.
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
      // The cause is set to the reflective exception's own cause when it has one, and otherwise to
      // the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
