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

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class StringVault implements KeyValueStore {

  private static long keyB;
  private static long keyC;
  private static long keyD;
  private static int maskE;
  private static int maskF;
  private static long keyG;
  private static String[] encodedStrings;
  private static String[] decodedStrings;
  private static int tableSize;
  private static int cacheSize;
  private static long keyI;
  private static long keyK;
  private final String name;
  private final String alias;
  private static int maskH;
  private static long keyL;


  private final Object payload;

  private static int maskJ;

  // Looked up by its name "a" from createCallSite; decrypts and caches one entry.
  private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = seed ^ 0x4BL ^ 0x4971ae5a004c4e03L;
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
          cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
          secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception e) {
          throw new RuntimeException(PoolTexts.resolve("", (byte)31, 70));
      }
      byte[] array = new byte[8];
      array[0] = (byte) (key >>> 56);
      for (int i1 = 1; i1 < 8; ++i1) {
          array[i1] = (byte)(key << (i1 * 8) >>> 56);
      }
      DESKeySpec keySpec = new DESKeySpec(array);
      SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }
    return decodedStrings[index];
  }

  private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
      MethodType adjustedType = null;
      try {
          adjustedType = MethodType.fromMethodDescriptorString(EncodedStringsF.decrypt("", (byte)8, 67), StringVault.class.getClassLoader());
          MethodHandle target = caller.findStatic(StringVault.class, new String(new byte[] {97}, StandardCharsets.UTF_8), adjustedType).asType(type);
          MutableCallSite site = new MutableCallSite(target);
          return site;
      } catch (Exception error) {
          throw new RuntimeException(EncodedStringsL.reveal("", (byte)8, 69) + name + StringDecoderI.resolve("", (byte)8, 70) + type.toString(), error);
      }
  }

  private static void initEncodedStrings() {
      try {
          keyC = 2035778666497188161L;
          long key = keyC ^ 0x4971ae5a004c4e03L;
          Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
          SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
          byte[] array = new byte[8];
          array[0] = (byte) (key >>> 56);
          for (int b = 1; b < 8; ++b) {
              array[b] = (byte)(key << (b * 8) >>> 56);
          }
          DESKeySpec desKeySpec = new DESKeySpec(array);
          SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
          cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
          int t = 1;
          for (int i = 0; i < t; ++i) {
              switch (i) {
                  case 0:
                      encodedStrings[0] = PoolTexts.decrypt("", (byte)46, 67);
                      encodedStrings[1] = StringCipherI.decode("", (byte)46, 66);
                      encodedStrings[2] = CredentialTexts.resolve("", (byte)46, 70);
                      encodedStrings[3] = StringDecoderA.decode("", (byte)46, 66);
                      break;
                  case 1:
                      encodedStrings[0] = StringCipherI.resolve("", (byte)46, 70);
                      encodedStrings[1] = StringDecoderI.resolve("", (byte)46, 70);
                      encodedStrings[2] = ChannelIdentifierFactory.decode("", (byte)46, 66);
                      encodedStrings[3] = EncodedStringsC.unmask("", (byte)46, 68);
                      break;
                  case 2:
                      encodedStrings[0] = EncodedStringTable5.decode("", (byte)46, 66);
                      break;
                  case 4:
                      encodedStrings[0] = EncodedStringTable7.decrypt("", (byte)46, 67);
                      break;
              }
          }
      } catch (Throwable error) {
          throw rethrowUnchecked(error);
      }
  }



  @Override
  public <T> T unwrap() {
    return (T) payload;
  }

  @Generated
  public Object getPayload() {
    return this.payload;
  }

  @Override
  @Generated
  public String toString() {
    return decodeSite0(maskA, keyB ^ keyD) + this.getName() + decodeSite1(maskE & maskF, keyG) + this.getAlias() + decodeSite2(maskH, keyI) + this.getPayload() + decodeSite3(maskJ, keyK ^ keyL);
  }
  private static int maskA = Integer.reverse(0);

  static {
  keyB = Long.reverse(-9042023525638929864L);
  keyD = Long.reverse(-3314649325744685056L);
  maskE = Integer.reverse(Integer.MIN_VALUE);
  maskF = -1 >>> 160 | -1 << -160;
  keyG = Long.reverse(5801840846174224952L);
  maskH = 4096 >>> 107 | 4096 << ~107 + 1;
  keyI = Long.reverse(5801840846174224952L);
  maskJ = Integer.reverse(-1073741824);
  keyK = Long.reverse(-9042023525638929864L);
  keyL = Long.reverse(-3314649325744685056L);
  tableSize = (268435456 >>> 218 | 268435456 << ~218 + 1) & ~0;
  cacheSize = Integer.reverse(536870912);
  decodedStrings = new String[tableSize];
  encodedStrings = new String[cacheSize];
  initEncodedStrings();
}

private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
  throw (T) error;
}

// Links the call site in cell 0 on first use and invokes it.
private static String decodeSite0(int encryptedIdx, long keyCode) {
  final AtomicReferenceArray<LinkageCell> cellLedger = LinkageCell.cells;
    LinkageCell cellRef = cellLedger.get(0);
    if(cellRef == null) {
        try {
  cellRef = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        }catch(LinkageError ce) {
          cellRef = LinkageCell.keep(0, null, ce);
       }
    }

    try {
     return (String) ((CallSite)cellRef.get()).getTarget().invokeExact(encryptedIdx, keyCode);
    }catch(Throwable pt) {
      throw LinkageCell.pass(pt);
    }

}
private static MethodHandle bootstrapHandle () {
   final AtomicReferenceArray<LinkageCell> ledger = LinkageCell.cells;
   LinkageCell cellRef = ledger.get(1);
   if(cellRef == null) {
      try {
        cellRef = LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringVault.class, "", bootstrapType()), null);
      } catch(ReflectiveOperationException re) {
          cellRef = LinkageCell.keep(1,null,LinkageCell.failure(re));
      } catch(LinkageError le) {
        cellRef = LinkageCell.keep(1,null, le);
      }

  }
  return (MethodHandle) cellRef.get();
}

private static MethodType bootstrapType() {
  Class<?>[] types = { MethodHandles.Lookup.class, String.class, MethodType.class};
  return MethodType.methodType(Object.class, types);
}

private static MethodType decodeType() {
  Class<?>[] types = { int.class, long.class};
  return MethodType.methodType(String.class, types);
}

private static String decodeSite1(int encryptedIdx, long keyCode) {
  final AtomicReferenceArray<LinkageCell> cellLedger = LinkageCell.cells;
    LinkageCell cellRef = cellLedger.get(2);
    if(cellRef == null) {
        try {
  cellRef = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        }catch(LinkageError ce) {
          cellRef = LinkageCell.keep(2, null, ce);
       }
    }

    try {
     return (String) ((CallSite)cellRef.get()).getTarget().invokeExact(encryptedIdx, keyCode);
    }catch(Throwable pt) {
      throw LinkageCell.pass(pt);
    }

}

private static String decodeSite2(int encryptedIdx, long keyCode) {
  final AtomicReferenceArray<LinkageCell> cellLedger = LinkageCell.cells;
    LinkageCell cellRef = cellLedger.get(3);
    if(cellRef == null) {
        try {
  cellRef = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        }catch(LinkageError ce) {
          cellRef = LinkageCell.keep(3, null, ce);
       }
    }

    try {
     return (String) ((CallSite)cellRef.get()).getTarget().invokeExact(encryptedIdx, keyCode);
    }catch(Throwable pt) {
      throw LinkageCell.pass(pt);
    }

}

private static String decodeSite3(int encryptedIdx, long keyCode) {
  final AtomicReferenceArray<LinkageCell> cellLedger = LinkageCell.cells;
    LinkageCell cellRef = cellLedger.get(4);
    if(cellRef == null) {
        try {
  cellRef = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
        }catch(LinkageError ce) {
          cellRef = LinkageCell.keep(4, null, ce);
       }
    }

    try {
     return (String) ((CallSite)cellRef.get()).getTarget().invokeExact(encryptedIdx, keyCode);
    }catch(Throwable pt) {
      throw LinkageCell.pass(pt);
    }

}

// Holds a linked value or the linkage error for each call-site slot.
private static final class LinkageCell {
  static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);

      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
        this.value = value;
        this.error=error;

      }

      static LinkageCell keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell,null, new LinkageCell(value, error));
        return cells.get(cell);
      }

      Object get() {
        if(this.error !=null)throw error;
        return this.value;
      }

      static  <T extends Throwable> RuntimeException pass(Throwable error)throws T{
        throw (T)error;
      }

      static LinkageError failure(ReflectiveOperationException re) {
        if(re.getCause() instanceof LinkageError) {
          return (LinkageError)re.getCause();
        }
      LinkageError error = new IncompatibleClassChangeError(re.getMessage());
      if(re instanceof IllegalAccessException) {
        error = new IllegalAccessError(re.getMessage());
      }
      if(re instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(re.getMessage());
      }
      if(re instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(re.getMessage());
      }
      error.initCause(re.getCause()==null? re: re.getCause());
      return error;
      }
      static Object constant(MethodHandle bootstrap, final Object ...token) {
      try {
        if((bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class )) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)token[2]).invoke(bootstrap.invokeWithArguments(token));

      }catch(Error e) {
        throw e;
      }catch(Throwable le) {
        throw  new BootstrapMethodError(le);
      }

      }
      static Object site(MethodHandle bootstrap, final Object ...token) {
      try {
        Object made = bootstrap.invokeWithArguments(token);
        if(!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if(!((CallSite)made).getTarget().type().equals(token[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }catch(Error e) {
        throw e;
      }catch(Throwable le) {
        throw  new BootstrapMethodError(le);
      }


      }

    }
}
