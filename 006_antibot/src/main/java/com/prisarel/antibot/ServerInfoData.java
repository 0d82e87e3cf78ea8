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

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.Getter;
import lombok.SneakyThrows;

@AllArgsConstructor
@Getter
public class ServerInfoData {

  private final String prefix;
  private final String label;
  private final String value;
  private final ProxyConstants mode;
  private final boolean enabled;

  private static long prefixKey = Long.reverse(-6781067309762183935L);

  private static int prefixCode = Integer.reverse(0);

  private static int labelCode;

  private static long labelKey;

  private static int valueCode;

  private static long valueKey;

  private static int modeCode = Integer.reverse(-2147483648);

  private static long modeKey;

  private static int decodedCount;

  private static int stringCount;

  private static int enabledCode;

  private static long keyHigh;

  private static long keyLow;

  private static long stringKey;

  private static long suffixKey;

  private static int shiftFactor;

  private static int mask;

  private static int levelCode;

  private static String[] encodedStrings;

  private static String[] decodedStrings;

  // Decrypts one of the encoded strings; resolved by the name "a" from the call site bootstrap
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    key ^= 0x6CL ^ 0xBB6190282B69D3DFL;
    if (decodedStrings[index] != null) return decodedStrings[index];
    Cipher cipher;
    SecretKeyFactory secretKeyFactory;
    try {
      cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    } catch (Exception e) { throw new RuntimeException(DecoderTen.resolveValue("", (byte) 118, 66)); }
    byte[] keyBytes = new byte[8];
    keyBytes[0] = (byte) (int) (key >>> 56);
    for (int j = 1; j < 8; j++) {
      keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);
    }
    cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
    decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    return decodedStrings[index];
  }

  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup
          .findStatic(ServerInfoData.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType
          .fromMethodDescriptorString(EncodedStrings04.resolveValue("", (byte) 119, 66), ServerInfoData.class
              .getClassLoader())).asType(type));
    } catch (Exception e) { throw new RuntimeException(DecoderEight.resolveMessage("", (byte) 119, 69) + name + CipherStringsEight.resolvePart("", (byte) 119, 70) + type.toString(), e); }
  }

  static {
    keyHigh = Long.reverse(-7501643250141463295L);
    keyLow = Long.reverse(3891110078048108544L);
    shiftFactor = 4096 >>> 203 | 4096 << ~203 + 1;
    labelKey = Long.reverse(-6781067309762183935L);
    labelCode = (100663296 >>> 249 | 100663296 << -249) & ~0;
    valueCode = Integer.reverse(-1);
    suffixKey = Long.reverse(-6781067309762183935L);
    levelCode = Integer.reverse(536870912);
    stringKey = Long.reverse(-7501643250141463295L);
    valueKey = Long.reverse(3891110078048108544L);
    mask = (-2147483646 >>> 95 | -2147483646 << -95) & ~0;
    enabledCode = Integer.reverse(-1);
    modeKey = Long.reverse(-6781067309762183935L);
    decodedCount = Integer.reverse(1610612736);
    stringCount = (48 >>> 163 | 48 << -163) & ~0;
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[stringCount];
    loadEncodedStrings();
  }

  private static long initKey;

  @SneakyThrows
  private static void loadEncodedStrings() { initKey = -9169828184207448087L;
    long l1 = initKey ^ 0xBB6190282B69D3DFL;
    Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    byte[] keyBytes = new byte[8];
    keyBytes[0] = (byte) (int) (l1 >>> 56);
    for (int j = 1; j < 8; j++) {
      keyBytes[j] = (byte) (int) (l1 << j * 8 >>> 56);
    }
    cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
    for (int j = 0; j < 1; j++)
      switch (j) {
        case 0:
          encodedStrings[0] = EncodedStrings01.resolveData("", (byte) 117, 68);
          encodedStrings[1] = EncodedStrings09.resolveValue("", (byte) 117, 66);
          encodedStrings[2] = DecoderSeven.resolveMessage("", (byte) 117, 69);
          encodedStrings[3] = DecoderSix.resolveValue("", (byte) 117, 66);
          encodedStrings[4] = DecoderSix.resolveContent("", (byte) 117, 67);
          encodedStrings[5] = DecoderTen.resolveText("", (byte) 117, 65);
          break;
        case 1:
          encodedStrings[0] = EncodedStrings09.resolveData("", (byte) 117, 68);
          encodedStrings[1] = DecoderNine.resolveContent("", (byte) 117, 67);
          encodedStrings[2] = DecoderEight.resolveData("", (byte) 117, 68);
          encodedStrings[3] = CipherStringsEight.resolveText("", (byte) 117, 65);
          encodedStrings[4] = DecoderSix.resolveData("", (byte) 117, 68);
          encodedStrings[5] = CipherStringsEight.resolveMessage("", (byte) 117, 69);
          break;
        case 2:
          encodedStrings[0] = DecoderThree.resolveData("", (byte) 117, 68);
          break;
        case 4:
          encodedStrings[0] = EncodedStrings05.resolveContent("", (byte) 117, 67);
          break;
      }
  }

  @Override
  @Generated
  public String toString() {
    return linkString0(prefixCode, prefixKey) + getPrefix() + linkString1(modeCode, keyHigh ^ keyLow) + getLabel() + linkString2(shiftFactor, labelKey) + getValue() + linkString3(labelCode & valueCode, suffixKey) + getMode() + linkString4(levelCode, stringKey ^ valueKey) + isEnabled() + linkString5(mask & enabledCode, modeKey);
  }

  private static String linkString0(int code, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null)
       try {
          cell = CallSiteCell.store(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
       } catch (LinkageError e) {
          cell = CallSiteCell.store(0, null, e);
       }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
    } catch (Throwable t) {
      throw CallSiteCell.rethrowAs(t);
    }
  }

  private static MethodHandle bootstrapHandle()  {
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null)
       try {
          cell = CallSiteCell.store(1, MethodHandles.lookup().
                  findStatic(ServerInfoData.class, "", bootstrapType()), null);
       } catch (ReflectiveOperationException e) {
          cell = CallSiteCell.store(1, null, CallSiteCell.toLinkageError(e));
       } catch (LinkageError e) {
          cell = CallSiteCell.store(1, null, e);
       }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringType() {
    final Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String linkString1(int code, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null)
       try {
          cell = CallSiteCell.store(2, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
       } catch (LinkageError e) {
          cell = CallSiteCell.store(2, null, e);
       }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
    } catch (Throwable t) {
      throw CallSiteCell.rethrowAs(t);
    }
  }

  private static String linkString2(int code, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null)
       try {
          cell = CallSiteCell.store(3, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
       } catch (LinkageError e) {
          cell = CallSiteCell.store(3, null, e);
       }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
    } catch (Throwable t) {
      throw CallSiteCell.rethrowAs(t);
    }
  }

  private static String linkString3(int code, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(4);
    if (cell == null)
       try {
          cell = CallSiteCell.store(4, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
       } catch (LinkageError e) {
          cell = CallSiteCell.store(4, null, e);
       }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
    } catch (Throwable t) {
      throw CallSiteCell.rethrowAs(t);
    }
  }

  private static String linkString4(int code, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(5);
    if (cell == null)
       try {
          cell = CallSiteCell.store(5, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
       } catch (LinkageError e) {
          cell = CallSiteCell.store(5, null, e);
       }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
    } catch (Throwable t) {
      throw CallSiteCell.rethrowAs(t);
    }
  }

  private static String linkString5(int code, long key) {
    CallSiteCell cell = CallSiteCell.cells.get(6);
    if (cell == null)
       try {
          cell = CallSiteCell.store(6, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
       } catch (LinkageError e) {
          cell = CallSiteCell.store(6, null, e);
       }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(code, key);
    } catch (Throwable t) {
      throw CallSiteCell.rethrowAs(t);
    }
  }

  // Caches a linked call site, or the linkage error, per slot
  private static final class CallSiteCell {
    final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError er;

    private CallSiteCell(Object value, LinkageError er) {
      this.value = value;
      this.er = er;
    }

    static CallSiteCell store(int cell, Object callSite, LinkageError er) {
      cells.compareAndSet(cell, null,
              new CallSiteCell(callSite, er));
      return cells.get(cell);
    }

    Object get() {
      if (er != null) throw er;
      return value;
    }

    static Object link(MethodHandle bootstrap, Object... args) {
      try {
        final Object ret = bootstrap.invokeWithArguments(args);
        if (!(ret instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) ret).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return ret;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object linkConstant(MethodHandle bootstrap, Object... args) {
      try {
        if (!(bootstrap.type().parameterCount() >= 2
                && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity(((Class<?>) args[2])).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();
      LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(e.getMessage());
      linkageError.initCause(e.getCause() != null ? e.getCause() : e);
      return linkageError;
    }

    static <T extends Throwable> RuntimeException rethrowAs(Throwable t) throws T {
      throw (T) t;
    }
  }
}
