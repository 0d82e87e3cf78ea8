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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class StringTable implements ConfigBridge {
  private static int mask = 0 >>> 58 | 0 << -58;

  private static int salt = (-1 >>> 212 | -1 << -212) & ~0;

  private static int decodedLength = Integer.reverse(-2147483648);

  private static int encodedLength = Integer.reverse(-2147483648);

  private static String[] encoded;

  private static String[] decoded;

  private final int offsetX;

  private final int offsetY;

  private static long seed;

  private final ThreeStageRouter provider;

  private final ResourceContext context;

  private static long key;

  static {
    seed = Long.reverse(2803517577853172112L);
    decoded = new String[decodedLength];
    encoded = new String[encodedLength];
    initStrings();
  }

  // Links the call site to the string decryptor on first use, then invokes it.
  private static String decodeSite(int index, long key) {
    String str;
    LinkCell callSiteCell = LinkCell.cells.get(0);
    if (callSiteCell == null)
      try {
        MethodHandle bootstrap = bootstrapHandle();
        Object site = LinkCell.site(bootstrap, MethodHandles.lookup(), "\u3e80", decodeType());
        callSiteCell = LinkCell.keep(0, site, null);
      } catch (LinkageError e) {
        callSiteCell = LinkCell.keep(0, null, e);
      }
    try {
      CallSite site = (CallSite)callSiteCell.get();
      MethodHandle target = site.getTarget();
      str = (String)target.invokeExact(index, key);
    } catch (Throwable e) {
      throw LinkCell.<RuntimeException>pass(e);
    } 
    return str;
  }

  private static void initStrings() {
    try {
      key = 692993197723883329L;
      long ekey = key ^ 0x730C956D220B71A6L;
      Cipher c = Cipher.getInstance(new String(new byte[] { 68, 69, (byte)(25 + 58), (byte)(20 + 27), (byte)(26 + 41), 66, (byte)(62 + 5), (byte)(3 + 44), (byte)(13 + 67), (byte)(55 + 20), (byte)(19 + 48), (byte)(29 + 54), (byte)(18 + 35), (byte)(46 + 34), 97, (byte)(12 + 88), (byte)(65 + 35), (byte)(18 + 87), (byte)(83 + 27), (byte)(70 + 33) }, StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] { (byte)(57 + 11), 69, 83 }, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(ekey >>> 56L);
      for (int i = 1; i < 8; i++) keyBytes[i] = (byte)(ekey << 8 * i >>> 56L); 
      SecretKey key = skf.generateSecret(new DESKeySpec(keyBytes));
      c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
      int sw = 1;
      for (int i = 0; i < sw; i++) {
        switch (i) {
          case 0:
            encoded[0] = StringDecoder.decode("\u01a7\u01a4\u019a\u019c\u0197\u01bd\u01c0\u018a\u01cd\u019a\u01c2\u01b0\u01bf\u018f\u019c\u0187\u01ab\u0197\u01a7\u01d2\u01b0\u01a7\u01d9\u01be\u01db\u019e\u01b5\u01bc\u019e\u01ae\u019b\u01a3\u0198\u01e4\u01b0\u01df\u01b8\u01b4\u01c8\u01da\u01ce\u01c0\u01db\u01ce\u01b2\u01aa\u01ec\u01cc\u01b6\u01d6\u01ea\u01c9\u01cb\u01b5\u01dd\u01f4\u01fc\u01b1\u01b2\u01ee\u01d9\u01cc\u01f7\u01ce", (byte)103, 66);
            break;
          case 1:
            encoded[0] = TextDecoder.decode("\u01a7\u01a4\u019a\u019c\u0197\u01bd\u01c0\u018a\u01cd\u019a\u01c2\u01b0\u01bf\u018f\u019c\u0187\u01ab\u0197\u01a7\u01d2\u01b0\u01a7\u01d9\u01be\u01db\u019e\u01b5\u01bc\u019e\u01ae\u019b\u01a3\u0198\u01e4\u01b0\u01df\u01b8\u01b4\u01c8\u01da\u01ce\u01c0\u01db\u01ce\u01b2\u01aa\u01ec\u01cc\u01b6\u01d6\u01ea\u01c9\u01cb\u01b1\u01b5\u01d2\u01cf\u01cf\u01c9\u01ce\u01f9\u01ed\u01d4\u01be\u01d1\u0200\u01c6\u01f7\u01dc\u01f8\u01ff\u0205\u01db\u01ff\u0202\u01d5", (byte)103, 66);
            break;
          case 2:
            encoded[0] = LiteralDecoder.decode("\u01b6\u0185\u019e\u01bc\u01b9\u01b3\u0188\u01b6\u01cd\u01c9\u01c1\u01a0\u01ba\u01d3\u01a2\u01a0\u01cf\u01a7\u01d4\u01ac\u0192\u01a3\u01a0\u01a1", (byte)103, 66);
            break;
          case 4:
            encoded[0] = SymbolDecoder.unmask("\u01ae\u01b1\u01bb\u01bb\u01cb\u0181\u0197\u0188\u01bf\u019d\u01be\u0195", (byte)103, 65);
            break;
        } 
      } 
    } catch (Throwable e) {
      throw rethrow(e);
    } 
  }

  @Generated
  public int getOffsetY() {
    return this.offsetY;
  }

  public VarIntSerializable resolve(ProtocolVersion version) {
    VarIntSerializable strategy = this.provider.select(version);
    if (strategy == null)
      throw new IllegalArgumentException(decodeSite(mask & salt, seed)); 
    return strategy;
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T)t;
  }

  @Generated
  public StringTable(ThreeStageRouter provider, ResourceContext context, int offsetX, int offsetY) {
    this.provider = provider;
    this.context = context;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  // Bootstrap method, looked up by name, that binds the call site to the static decryptor.
  private static Object c(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
    try {
      return new MutableCallSite(caller.findStatic(StringTable.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextDecoder.unmask("\u015b\u017d\u017f\u015f\u0183\u01a2\u019a\u01b0\u019c\u016b\u01a9\u019f\u01ad\u01a7\u0170\u0195\u01b7\u01b6\u01ae\u01b4\u01ae\u0183", (byte)90, 65), StringTable.class.getClassLoader())).asType(invokedType));
    } catch (Exception e) {
      throw new RuntimeException(MessageDecoder.decode("\u0196\u01a3\u01a2\u0165\u01a5\u01a1\u019c\u01a5\u01b0\u019f\u016c\u019f\u01ad\u01b4\u01aa\u01a4\u01b2\u01b8\u0174\u050d\u0506\u04f0\u04fd\u0508\u04fe\u0501\u04f0\u050e\u0189", (byte)90, 66) + invokedName + GlyphDecoder.unshift("\u0550", (byte)90, 70) + invokedType.toString(), e);
    } 
  }

  // Decrypts the string at the given index once and caches it.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long ekey = key ^ 0x25L ^ 0x730C956D220B71A6L;
    if (decoded[index] == null) {
      Cipher c;
      SecretKeyFactory skf;
      try {
        c = Cipher.getInstance(new String(new byte[] { (byte)(33 + 35), (byte)(15 + 54), (byte)(25 + 58), (byte)(11 + 36), (byte)(50 + 17), (byte)(33 + 33), (byte)(42 + 25), (byte)(38 + 9), 80, (byte)(69 + 6), (byte)(63 + 4), (byte)(17 + 66), 53, (byte)(18 + 62), (byte)(36 + 61), (byte)(9 + 91), (byte)(47 + 53), (byte)(57 + 48), (byte)(49 + 61), (byte)(86 + 17) }, StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte)(80 + 3) }, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(CharDecoder.decode("\u0134\u0141\u0140\u0103\u0143\u013f\u013a\u0143\u014e\u013d\u010a\u013d\u014b\u0152\u0148\u0142\u0150\u0156\u0112\u04ab\u04a4\u048e\u049b\u04a6\u049c\u049f\u048e\u04ac", (byte)41, 66));
      } 
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte)(ekey >>> 56L);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(ekey << 8 * i >>> 56L); 
      SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
      c.init(2, secretKey, new IvParameterSpec(new byte[8]));
      decoded[index] = new String(c.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
    } 
    return decoded[index];
  }

  @Generated
  public int getOffsetX() {
    return this.offsetX;
  }

  @Generated
  public ResourceContext getContext() {
    return this.context;
  }

  private static final class LinkCell {
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(2);
    
    final Object value;
    
    final LinkageError error;

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)result).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }

    LinkCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        MethodHandle converter = MethodHandles.identity((Class)args[2]);
        Object result = bootstrap.invokeWithArguments(args);
        return converter.invoke(result);
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      } 
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }

    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause(); 
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        error = new IllegalAccessError(e.getMessage()); 
      if (e instanceof NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage()); 
      if (e instanceof NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage()); 
      error.initCause((e.getCause() == null) ? e : e.getCause());
      return error;
    }

    static LinkCell keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new LinkCell(value, error));
      return cells.get(i);
    }

    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
  }

  private static MethodHandle bootstrapHandle() {
    LinkCell bootstrapCell = LinkCell.cells.get(1);
    if (bootstrapCell == null)
      try {
        MethodHandle handle = MethodHandles.lookup().findStatic(StringTable.class, "c", bootstrapType());
        bootstrapCell = LinkCell.keep(1, handle, null);
      } catch (ReflectiveOperationException e) {
        bootstrapCell = LinkCell.keep(1, null, LinkCell.failure(e));
      } catch (LinkageError e) {
        bootstrapCell = LinkCell.keep(1, null, e);
      }  
    return (MethodHandle)bootstrapCell.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, params);
  }

  private static MethodType decodeType() {
    Class<?>[] params = { int.class, long.class };
    return MethodType.methodType(String.class, params);
  }
}
