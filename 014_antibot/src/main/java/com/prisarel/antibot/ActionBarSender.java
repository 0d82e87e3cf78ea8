/*
 * Sends text to a player's action bar through the Spigot chat API, and its constructor first
 * checks by reflection that the needed Player and Player.Spigot methods exist. The method names it
 * checks are held as Base64 ciphertext in a two-slot table that the static initializer fills. a
 * decrypts one slot with a DES key derived from a long and caches the plain text. firstMethodName
 * and secondMethodName reach a through MutableCallSites that the bootstrap c links on first use,
 * and CallSiteCell stores each linked site, the bootstrap handle, or the error raised while
 * linking. The static block must finish before any lookup, because it sizes and fills both tables.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ActionBarSender implements PlayerMessenger {

  @Override
  public void send(Player player, String message) {
    // fromLegacyText turns legacy colour-coded text into components, and ACTION_BAR shows them
    // above the hotbar rather than in the chat window.
    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
  }

  // Bootstrap that links a call site to the static method "a" of this class.
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // The handle's type is parsed from a descriptor with this class's loader and then adapted by
      // asType to the type the caller asks for, here (int, long) returning String from siteType;
      // CallSiteCell.site rejects the site if its target type differs.
      return new MutableCallSite(
          lookup.findStatic(
              ActionBarSender.class,
              new String(new byte[] { 97 }, StandardCharsets.UTF_8),
              MethodType.fromMethodDescriptorString(
                  DescriptorDecoder.decode(
                      "\u04f1\u0513\u0515\u04f5\u0519\u0538\u0530\u0546\u0532\u0501\u053f\u0535\u0543\u053d\u0506\u052b\u054d\u054c\u0544\u054a\u0544\u0519",
                      (byte) 13,
                      70),
                  ActionBarSender.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      // Any lookup or parsing failure becomes an unchecked RuntimeException whose message ends
      // with the requested name and type.
      throw new RuntimeException(
          MessageDecoder.decode(
              "\u00fc\u0109\u0108\u00cb\u010b\u0107\u0102\u010b\u0116\u0105\u00d2\u0105\u0113\u011a\u0110\u010a\u0118\u011e\u00da\u0452\u046c\u0467\u0474\u046e\u0478\u0474\u045c\u045a\u047d\u0474\u044a\u045b\u0461\u00f4",
              (byte) 13, 65)
              + name
              + SeparatorDecoder.decode("\u00d3", (byte) 13, 65)
              + type.toString(),
          e);
    }
  }

  // Sets the seed key and fills the table of encrypted strings.
  private static void initStrings() {
    try {
      seedKey = -2636007191932775987L;
      // The seed is xored with a fixed mask to give the 64-bit value the eight DES key bytes are
      // cut from; a applies the same mask.
      long derivedKey = seedKey ^ 0x6326b5d46b2ce93eL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (31 + 37), (byte) (27 + 42),
          (byte) (32 + 51), 47, (byte) (45 + 22), (byte) (43 + 23), (byte) (6 + 61), (byte) (16 + 31),
          (byte) (11 + 69), (byte) (15 + 60), (byte) (5 + 62), (byte) (19 + 64), (byte) (20 + 33),
          (byte) (50 + 30), (byte) (60 + 37), (byte) (13 + 87), (byte) (8 + 92), (byte) (71 + 34), 110,
          (byte) (80 + 23) }, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (61 + 7),
          (byte) (14 + 55), 83 }, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // Bytes are taken most significant first: for i = 1 the left shift by 8 drops the top byte
      // and >>> 56 keeps the next one, so keyBytes holds derivedKey in big-endian order.
      keyBytes[0] = (byte) (derivedKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With entryCount 1 the loop runs once with i = 0, so case 0 fills both slots of the
      // two-entry table.
      int entryCount = 1;
      for (int i = 0; i < entryCount; i++) {
        switch (i) {
          case 0:
            // Slots 0 and 1 match the indexes the constructor passes, methodIndex 0 and sendIndex
            // 1; a Base64-decodes and decrypts them later.
            encodedStrings[0] = TextDecoder.decode(
                "\u00f3\u00ed\u00db\u0117\u00de\u0115\u00dc\u0115\u00f3\u00e7\u0124\u00ef",
                (byte) 20, 65);
            encodedStrings[1] = LiteralDecoder.decode(
                "\u0542\u0514\u051a\u0516\u0507\u0527\u054c\u0549\u050b\u0543\u052b\u0542\u0556\u0525\u0542\u0522\u052a\u052b\u0545\u052a\u0556\u054c\u0523\u0524",
                (byte) 20, 69);
            break;
          case 1:
            encodedStrings[0] = ConstantDecoder.decode(
                "\u0503\u0529\u054c\u051a\u0515\u0524\u0546\u054e\u0526\u0540\u0530\u054a\u051d\u0529\u054c\u0517\u052b\u0522\u0552\u055b\u053b\u0526\u0523\u0524",
                (byte) 20, 69);
            encodedStrings[1] = SymbolDecoder.decode(
                "\u0463\u0435\u043b\u0437\u0428\u0448\u046d\u046a\u042c\u0464\u044e\u0435\u0436\u046f\u0445\u044f\u0477\u046e\u046a\u0472\u045b\u046d\u0444\u0445",
                (byte) 20, 67);
            break;
          case 2:
            encodedStrings[0] = EntryDecoder.decode(
                "\u00f0\u00d9\u0118\u00ed\u0111\u00fc\u00f2\u00fe\u00f6\u00f6\u00e9\u012b\u0118\u0109\u0101\u012b\u00fc\u011c\u012e\u00eb\u012d\u0133\u00fa\u00fb",
                (byte) 20, 66);
            break;
          case 4:
            encodedStrings[0] = CharDecoder.decode(
                "\u046b\u045c\u0426\u0427\u0420\u043a\u0471\u043a\u0446\u0429\u044e\u046b\u0436\u046c\u0457\u0461\u0444\u043a\u047b\u044c\u0438\u046d\u0444\u0445",
                (byte) 20, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Checked exceptions from the crypto setup leave without being declared; thrown during class
      // initialization, they reach the first user of the class as an ExceptionInInitializerError.
      throw rethrow(thrown);
    }
  }

  /**
   * The cast to T erases to Throwable, so the throwable is rethrown unchanged while callers see a
   * RuntimeException return type and can write throw rethrow(...) to end the path.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Links cell 0 on first use and then calls the site's target with exactly (int, long), casting
   * the result to String, because invokeExact needs the exact site type; a LinkageError from
   * linking is stored and rethrown on every later call.
   */
  private static String firstMethodName(int index, long key) {
    CallSiteCell linked = CallSiteCell.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle for c; a reflective failure is turned into the matching
    // LinkageError and stored, so later calls rethrow it instead of looking again.
    CallSiteCell linked = CallSiteCell.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(1,
            MethodHandles.lookup().findStatic(ActionBarSender.class, "c", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Must match c's parameters (Lookup, String, MethodType) and Object return, or findStatic
    // fails.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType siteType() {
    // Type of both call sites and, after asType, of a's handle: table index and key in, string
    // out.
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same as firstMethodName but with cell 2 and its own site name, so the two sites are linked and
   * cached apart.
   */
  private static String secondMethodName(int index, long key) {
    CallSiteCell linked = CallSiteCell.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteCell.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteCell.pass(thrown);
    }
  }

  /**
   * seedKey is set by initStrings; decodedStrings caches plain text by index and encodedStrings
   * holds the ciphertext, both created with size 2 in the static block.
   */
  private static long seedKey;
  private static String[] decodedStrings;
  private static String[] encodedStrings;

  // Checks through reflection that the needed Player and Player.Spigot methods exist.
  public ActionBarSender() throws NoSuchMethodException {
    // noArgCount is 0, so this looks for a public method with no parameters; NoSuchMethodException
    // leaves the constructor, so no instance is made when a method is missing.
    Player.class.getMethod(
        firstMethodName(methodIndex, spigotKey),
        new Class[noArgCount]);
    // sendIndex is 1: 32768 >>> 15 gives 1, and the left shift by 17 (-111 mod 32) pushes the bit
    // past 32 bits, giving 0.
    String sendMethod = secondMethodName(sendIndex, sendMessageKey);
    Class<?>[] parameterTypes = new Class[paramCount];
    parameterTypes[firstParamIndex] = ChatMessageType.class;
    // An empty array is made only for its class, BaseComponent[], the array type that send passes.
    parameterTypes[secondParamIndex] = Array.newInstance(BaseComponent.class, componentLength).getClass();
    Player.Spigot.class.getMethod(sendMethod, parameterTypes);
  }

  /**
   * spigotKey and sendMessageKey hold the same value, so both names decrypt with one key.
   */
  private static long spigotKey = Long.reverse(3281750611613243099L);
  private static int noArgCount;
  private static int sendIndex = 32768 >>> 111 | 32768 << ~111 + 1;
  private static long sendMessageKey = Long.reverse(3281750611613243099L);
  private static int methodIndex = Integer.reverse(0);
  /**
   * Shift distances are taken mod 32: 16 >>> 3 is 2 and 16 << 29 overflows to 0, so paramCount is
   * 2; firstParamIndex works out to 0 and secondParamIndex to 1 the same way.
   */
  private static int paramCount = (16 >>> 67 | 16 << -67) & ~0;
  private static int firstParamIndex = (0 >>> 111 | 0 << -111) & ~0;
  private static int secondParamIndex = 16384 >>> 78 | 16384 << ~78 + 1;
  private static int componentLength;
  /**
   * Both cache sizes are 2: 2^30 >>> 29 gives 2, and Integer.reverse moves bit 30 to bit 1.
   */
  private static int decodedCacheSize = (1073741824 >>> 61 | 1073741824 << ~61 + 1) & ~0;
  private static int encodedCacheSize = Integer.reverse(1073741824);

  // Decrypts the string at the given index once and caches the result.
  private static String a(int index, long key) throws
      InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException,
      BadPaddingException,
      IllegalBlockSizeException {
    // Besides the mask used in initStrings this xors in 0x79, so the caller's key must already
    // carry that factor for the DES key to come out the same.
    long derivedKey = key ^ 0x79L ^ 0x6326b5d46b2ce93eL;
    // A null slot means not yet decrypted; later calls return the cached string, and an index of 2
    // or more throws ArrayIndexOutOfBoundsException.
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher =
            Cipher.getInstance(
                new String(
                    new byte[] { (byte) (48 + 20), (byte) (6 + 63), (byte) (49 + 34), (byte) (36 + 11), 67,
                        (byte) (54 + 12), (byte) (22 + 45), (byte) (12 + 35), (byte) (46 + 34), (byte) (48 + 27),
                        (byte) (9 + 58), 83, (byte) (29 + 24), (byte) (26 + 54), (byte) (86 + 11),
                        (byte) (67 + 33), (byte) (86 + 14), (byte) (28 + 77), (byte) (30 + 80), (byte) (82 + 21) },
                    StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (43 + 40) },
            StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to create the cipher or key factory is reported unchecked, without the original
        // exception as cause.
        throw new RuntimeException(
            StringDecoder.decode(
                "\u047e\u048b\u048a\u044d\u048d\u0489\u0484\u048d\u0498\u0487\u0454\u0487\u0495\u049c\u0492\u048c\u049a\u04a0\u045c\u07d4\u07ee\u07e9\u07f6\u07f0\u07fa\u07f6\u07de\u07dc\u07ff\u07f6\u07cc\u07dd\u07e3",
                (byte) 34, 68));
      }
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (derivedKey >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));
      // The slot's text is Base64-decoded, decrypted, and read as UTF-8 before being cached.
      decodedStrings[index] = new String(cipher
          .doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  static {
    // Field initializers above run in source order before this block, so both cache sizes are
    // already 2 when the arrays are made; initStrings comes last because it writes into
    // encodedStrings.
    noArgCount = 0 >>> 240 | 0 << ~240 + 1;
    componentLength = Integer.reverse(0);
    decodedStrings = new String[decodedCacheSize];
    encodedStrings = new String[encodedCacheSize];
    initStrings();
  }

  // Holds a lazily linked value or the error raised while linking it, one per slot.
  private static final class CallSiteCell {

    /**
     * Three slots: 0 and 2 hold the two call sites, 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps only the first stored cell; a thread that loses the race returns the
      // winner's cell, so all callers share one value or error.
      cells.compareAndSet(cell, null, new CallSiteCell(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is rethrown as the same object on every call.
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are the lookup, site name and site type, so arguments[2] is the type the
        // target must equal.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
        // result through an identity handle of the class in arguments[2], which casts it to that
        // type.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned unchanged; otherwise the default
      // IncompatibleClassChangeError is replaced by the error matching the exception's type, with
      // the original cause, or the exception itself, as its cause.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      } else {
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
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * Same unchecked rethrow as rethrow, used for failures from invoking a call site target.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
