/*
 * Models a packet that carries one captcha result code as a single int, read from and written to
 * data streams, with its text pieces produced by static decode helpers. Those helpers each link a
 * call site lazily in a shared slot table, `CallSiteCell.cells`, and the call site targets `a`,
 * which decrypts an entry of `encryptedStrings3` with a DES key derived from its long argument and
 * caches it in `decryptedStrings`. The static initializer sets every seed, mask and flag constant,
 * then sizes both string arrays before `initStrings` fills the encrypted table. Equality and
 * hashing depend only on `code`, so two packets with the same code behave the same.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ErrorMessages2;
import com.prisarel.antibot.ErrorMessages3;
import com.prisarel.antibot.StringCipherM;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.AddressStrings;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderSeven;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.StringDecoderN;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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

public class CaptchaCode2 extends Packet {

  private static int descriptionSeedB = Integer.reverse(0);
  private static int stringCountF;
  private static int flagFalseOne;
  private static int descriptionSeedC;
  private static long keyMaskD;
  private static int stringCountE;
  private static int flagTrueOne;
  private static int levelTrue;
  private static int levelFalse;
  private static long keyMaskA;
  private static String[] encryptedStrings3;
  private static int levelBase;
  private static int flagFalseTwo;
  private static int flagNegativeDefault;
  private static int level;
  private static long cipherKeySeed;
  private static int descriptionSeedA;
  private static long keyMaskF;
  /**
   * Lazily filled cache, index for index parallel to `encryptedStrings3`; both arrays get their
   * length from the same expression in the static initializer, so any index valid for one is valid
   * for the other.
   */
  private static String[] decryptedStrings;
  private static long keyMaskE;
  private static long keyMaskC;
  private static long keyMaskB;
  private static int flagTrueTwo;
  private static int flagTrueThree;

  /**
   * The only per-instance state: `getValue`, `getCode`, `getValueFor`, `hashCode`, `equals` and
   * the stream form all derive from this value.
   */
  public final int code;


  public CaptchaCode2(int code) {
    this.code = code;
  }

  /**
   * Maps the boolean onto one of two fixed codes from the static initializer, so solved and
   * unsolved packets differ only in `code`.
   */
  public CaptchaCode2(boolean isCaptchaSolved) {
    this(isCaptchaSolved ? levelTrue : levelFalse);
  }

  @Override
  public int getType() {
    // The type is a class-wide constant, so every instance reports the same one whatever its code.
    return level;
  }

  @Override
  public String getSuffix() {
    // The decoded prefix is followed by the decimal form of the code, so the suffix changes per
    // instance only through `code`.
    return decodeSuffix(descriptionSeedC, keyMaskE ^ keyMaskD) + this.getValue();
  }

  public int getValue() {
    return this.code;
  }

  @Override
  public int getValueFor(int answer) {
    return this.getValue();
  }

  public String describe2() {
    // `keyMaskF` and `keyMaskE` come from the same literal, as do `keyMaskB` and `keyMaskD`, so
    // this passes the same key as `getSuffix` and differs only in the seed index.
    return decodeDescribe(descriptionSeedA, keyMaskF ^ keyMaskB);
  }

  @Override
  public String getText() {
    return decodeText(levelBase, keyMaskC);
  }

  @Override
  public boolean isFlagged() {
    // The answer depends only on whether the code is zero; the low bit of the chosen constant is
    // the boolean result.
    return this.getValue() != 0 ?
      (flagTrueThree & 1) != 0 : (flagNegativeDefault & 1) != 0;
  }

  @Override
  public boolean isValid(boolean valid) {
    return this.getValue() != 0 ?
      (flagTrueOne & 1) != 0 : (flagFalseOne & 1) != 0;
  }

  @Override
  public int getCode() {
    return this.getValue();
  }

  @Override
  public int hashCode() {
    // Matches `equals`, which compares only `code`, so equal packets hash alike.
    return this.code;
  }

  @Override
  public boolean equals(Object other) {
    // Identity or an equal code picks `flagTrueTwo`, and anything else, including null and other
    // packet types, picks `flagFalseTwo`; the low bit of that constant is the result.
    return this == other ||
      ((other instanceof CaptchaCode2) && ((CaptchaCode2) other).code == this.code) ?
      (flagTrueTwo & 1) != 0 : (flagFalseTwo & 1) != 0;
  }

  // fills the table of encrypted strings
  private static void initStrings() {
    try {
      cipherKeySeed = -5887129031617799846L;

      {
        // The same constant is XORed into the key in `a`, so both places derive their DES keys the
        // same way.
        long key = cipherKeySeed ^ 0x3E_5D_E4_59_8A_C8_17_89L;

        Cipher c;
        SecretKeyFactory secretKeyFactory;
        c = Cipher.getInstance("");
        secretKeyFactory = SecretKeyFactory.getInstance("");

        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
          // Takes byte i counting from the most significant end: for key 0x0102030405060708, i = 0
          // gives 0x01 and i = 7 gives 0x08, a big-endian split into the 8 bytes DESKeySpec needs.
          bytes[i] = (byte) ((key << (8 * i)) >>> 56);
        }
        c.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(
          new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

        String data = "";
        for (int i = 0; i < 1; i++) {
          switch (i) {
            case 1: {
              encryptedStrings3[0] = StringDecoderC2.A(data, (byte) 0x7C, 65);
              encryptedStrings3[1] = StringDecoderSeven.C(data, (byte) 0x7C, 67);
              encryptedStrings3[2] = ConfigStringDecoder.B(data, (byte) 0x7C, 66);
              encryptedStrings3[3] = StringDecoder3.A(data, (byte) 0x7C, 65);
              continue;
            }
            case 2: {
              encryptedStrings3[0] = StringDecoderA.C(data, (byte) 0x7C, 67);
              continue;
            }
            case 4: {
              encryptedStrings3[0] = StringCipherE.A(data, (byte) 0x7C, 65);
              continue;
            }
            case 0: {
              encryptedStrings3[0] = StringDecoderD.C(data, (byte) 0x7C, 67);
              encryptedStrings3[1] = AddressStrings.E(data, (byte) 0x7C, 69);
              encryptedStrings3[2] = StringDecoderA.E(data, (byte) 0x7C, 69);
              encryptedStrings3[3] = StringCipherM.C(data, (byte) 0x7C, 67);
            }
          }
        }
      }
    } catch (Throwable undeclared) {
      // Rethrows any failure unchanged, checked ones included, so class initialization fails with
      // the real cause.
      throw rethrow(undeclared);
    }
  }

  static {
    {
      keyMaskA = Long.reverse(-8_892_337_868_808_310_155L);
      levelTrue = (134217728 >>> 91 | 134217728 << ~91 + 1) & ~0;
      levelFalse = Integer.reverse(0);
      descriptionSeedC = Integer.reverse(-2147483648);
      keyMaskE = Long.reverse(6527987255308268149L);
      keyMaskD = Long.reverse(-2449958197289549824L);
      descriptionSeedA = Integer.reverse(1073741824);
      keyMaskF = Long.reverse(6527987255308268149L);
      keyMaskB = Long.reverse(-2449958197289549824L);
      levelBase = 393216 >>> 113 | 393216 << -113;
      keyMaskC = Long.reverse(-8892337868808310155L);
      level = (100663296 >>> 153 | 100663296 << -153) & ~0;
      flagTrueThree = Integer.reverse(-2147483648);
      flagNegativeDefault = ~(~0 << 0) >>> 183 | ~(~0 << 0) << ~(183) + 1;
      flagTrueOne = 1024 >>> 74 | 1024 << ~74 + 1;
      flagFalseOne = ~(~0 << 0) >>> 162 | ~(~0 << 0) << ~(162) + 1;
      flagTrueTwo = (536870912 >>> 125 | 536870912 << ~125 + 1) & ~0;
      flagFalseTwo = ~(~0 << 0) >>> 172 | ~(~0 << 0) << ~(172) + 1;
      stringCountE = Integer.reverse(536870912);
      stringCountF = Integer.reverse(536870912);
      // Both arrays must exist before `initStrings` runs, because it stores into
      // `encryptedStrings3` and `a` reads and fills `decryptedStrings` by index.
      decryptedStrings = new String[stringCountE];
      encryptedStrings3 = new String[stringCountF];
    }

    initStrings();
  }


  public static Packet read(DataInputStream in) {
    try {
      // Reads four bytes as a big-endian int, the same form `write2` produces, so a write then a
      // read gives back the same code.
      return new CaptchaCode2(in.readInt());
    } catch (IOException ex) {
      // A read failure does not propagate; it yields a different packet whose text is a decoded
      // prefix plus the exception message.
      return new NbtCaptcha2(
        CaptchaCode2.decodeRead(
          descriptionSeedB,
          keyMaskA) +
          ex.getMessage());
    }
  }

  @Override
  public void write2(DataOutputStream out) throws IOException {
    out.writeInt(this.code);
  }

  /**
   * The standard bootstrap signature (Lookup, String, MethodType) with an Object result, matching
   * `bootstrap` so `bootstrapHandle` can find it.
   */
  private static MethodType bmt() {
    return MethodType.methodType(Object.class,
      MethodHandles.Lookup.class, String.class,
      MethodType.class);
  }

  // decrypts the string at the given index once and caches it; looked up by name in bootstrap
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
    InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Undoes the mixing applied by callers before the key bytes are taken, using the same constant
    // as `initStrings`.
    key = (key ^ 0x7B ^ 0x3E_5D_E4_59_8A_C8_17_89L);
    // Decrypts each index at most once per successful call; later calls with that index return the
    // cached string and ignore the key.
    if (decryptedStrings[index] == null) {
      Cipher c;
      SecretKeyFactory secretKeyFactory;
      try {
        c = Cipher.getInstance("");
        secretKeyFactory = SecretKeyFactory.getInstance("");
      } catch (Exception ex) {
        throw new RuntimeException(StringCipherM.C("", (byte) 101, 67));
      }

      byte[] bytes = new byte[8];
      // Same big-endian byte split as in `initStrings`, with byte 0 written directly instead of
      // shifted by zero.
      bytes[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        bytes[i] = (byte) ((key << (i * 8)) >>> 56);
      }
      c.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(
        new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
      // The stored entry is Base64 text; its decoded bytes are decrypted and the plaintext read as
      // UTF-8.
      decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(
        encryptedStrings3[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  private static MethodType tmt() {
    // The (int, long) to String type that every decode helper calls with `invokeExact`, so it must
    // match `a` exactly.
    return MethodType.methodType(String.class,
      new Class<?>[]{int.class, long.class});
  }

  /**
   * Generic erasure makes the cast unchecked, so any Throwable leaves without a throws clause; the
   * return type lets callers write `throw rethrow(t)` so the compiler sees the branch end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
    try {
      // `asType` adapts `a` to the type the call site asked for, which `CallSiteCell.site` then
      // checks.
      return new MutableCallSite(caller.findStatic(CaptchaCode2.class, "a",
        MethodType.fromMethodDescriptorString(
          ErrorMessages2.E("", (byte) 51, 69), CaptchaCode2.class.getClassLoader()))
        .asType(type));
    } catch (Exception e) {
      // Wraps any lookup or adaptation failure with the requested name and type for diagnosis.
      throw new RuntimeException(StringDecoderN.A("", (byte) 51, 65) + name
        + ErrorMessages3.D("", (byte) 51, 68)
        + type.toString(), e);
    }
  }

  private static final class CallSiteCell {

    /**
     * Five slots, one per linked item: 0 for `decodeRead`, 1 for the bootstrap handle, 2 for
     * `decodeText`, 3 for `decodeDescribe`, 4 for `decodeSuffix`.
     */
    final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(5);
    final Object value;

    /**
     * Set instead of `value` when linking failed, so the failure is rethrown on each use rather
     * than linking again.
     */
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static CallSiteCell keep(int site, Object value, LinkageError error) {
      CallSiteCell cell = new CallSiteCell(value, error);
      // Only the first cell stored in a slot wins; losers re-read the slot, so all threads share
      // one result even when several link at once.
      CallSiteCell.cells.compareAndSet(site, null, cell);
      cell = CallSiteCell.cells.get(site);
      return cell;
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() >= 2 &&
          handle.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object site(MethodHandle handle, Object... args) {
      try {
        Object site = handle.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        } else {
          // Rejects a call site whose target type differs from the requested type, which
          // `invokeExact` in the decode helpers depends on.
          if (!((CallSite) site).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }

          return site;
        }
      } catch (Error e) {
        // Errors pass through unchanged; any other throwable becomes a BootstrapMethodError, as
        // the JVM does for a failing bootstrap.
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError already inside the exception is reused as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      // Maps the reflective exception to the matching linkage error, falling back to
      // IncompatibleClassChangeError for other kinds.
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // Keeps the underlying cause when present, otherwise the exception itself, so the trace
      // reaches the original failure.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      // Same unchecked rethrow as `rethrow`, so invocation errors from a call site reach the
      // caller unchanged.
      throw (T) e;
    }
  }

  private static String decodeRead(int param1, long param2) {
    // Links on first use through slot 0; if linking throws a LinkageError, that error is stored
    // and thrown on this and every later call.
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", tmt()), null);
      } catch (LinkageError e) {
        cell = CallSiteCell.keep(0, null, e);
      }
    }

    try {
      // The arguments and the String cast match `tmt()` exactly, as `invokeExact` requires.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        // Looks up a static method with the bootstrap signature from `bmt()`; reflective failures
        // become LinkageErrors so the slot stores one error type.
        cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CaptchaCode2.class, "",
          CaptchaCode2.bmt()), null);
      } catch (ReflectiveOperationException e2) {
        cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e2));
      } catch (LinkageError e) {
        cell = CallSiteCell.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static String decodeSuffix(int param1, long param2) {
    // Uses slot 4, linked and called the same way as `decodeRead`.
    CallSiteCell cell = CallSiteCell.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", tmt()), null);
      } catch (LinkageError e) {
        cell = CallSiteCell.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static String decodeText(int param1, long param2) {
    // Uses slot 2, linked and called the same way as `decodeRead`.
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", tmt()), null);
      } catch (LinkageError e) {
        cell = CallSiteCell.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  private static String decodeDescribe(int param1, long param2) {
    // Uses slot 3, linked and called the same way as `decodeRead`.
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", tmt()), null);
      } catch (LinkageError e) {
        cell = CallSiteCell.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(param1, param2);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }
}
