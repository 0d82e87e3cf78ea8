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

public class CipherStrings2 implements PacketHeader {
    private static int zeroFlags = Integer.reverse(0);
    
    private static long zeroB = Long.reverse(2921882383158140728L);
    
    private final String value;
    
    private static long fieldKey = Long.reverse(-9223372036854775808L);
    
    private static int sizeMask ;
    
    private static int mask = Integer.reverse(-1);
    
    private static long salt = Long.reverse(-6301489653696635080L);
    
    private static String[] encrypted;
    
    private static long seed;
    
    private static String[] decodedStrings;
    
    private static int tableSize;
    
    private static int encryptedCount;
    
    private static Object bootstrap(MethodHandles.Lookup callerLookup, String methodName, MethodType targetType) {
        try {
          MethodType callType = MethodType.fromMethodDescriptorString(EncodedStringsE.reveal("", (byte) 80, 69), CipherStrings2.class.getClassLoader());
          String methodNameB = new String(new byte[] { 97 }, StandardCharsets.UTF_8);
          MethodHandle handle = callerLookup.findStatic(CipherStrings2.class, methodNameB, callType);
          return new MutableCallSite(handle.asType(targetType));
        } catch (Exception e) {
          throw new RuntimeException(StringCipherB.restore("", (byte)80, 70) + methodName + 
              PoolTexts.decrypt("", (byte)80, 66) + 
              targetType.toString(), e);
        } 
    }
    
    static {
        sizeMask = (4194304 >>> 86 | 4194304 << ~86 + 1) & ~0;
        tableSize = (1024 >>> 105 | 1024 << -105) & ~0;
        encryptedCount = (16384 >>> 237 | 16384 << ~237 + 1) & ~0;
        decodedStrings = new String[tableSize];
        encrypted = new String[encryptedCount];
        initTables();
    }
    
    @Generated
    CipherStrings2(String value) {
        this.value = value;
    }
    
    private static void initTables() {
        seed = 2088326416947556628L;
        long key = seed ^ 0xAD4B20BE70CCD3D6L;
        try {
          Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
          SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
          byte[] keyBytes = new byte[8];
          for (int i = 0; i < 8; i++)
            keyBytes[i] = (byte)(int)(key << i * 8 >>> 56); 
          SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
          cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
          // Only the first case runs; the table holds the encrypted entries read by a(int, long).
          int count = 1;
          for (int i = 0; i < count; i++) {
            switch (i) {
              case 0:
                encrypted[0] = CallbackScanner.restore("", (byte)52, 70);
                encrypted[1] = StringCipherQ.restore("", (byte)52, 70);
                break;
              case 1:
                encrypted[0] = CipherStringsSupport.decrypt("", (byte)52, 66);
                encrypted[1] = EncodedStringI.decode("", (byte)52, 65);
                break;
              case 2:
                encrypted[0] = DecodingStrategyResult.decrypt("", (byte)52, 66);
                break;
              case 4:
                encrypted[0] = EncodedStringsI.unmask("", (byte)52, 68);
                break;
              default:
                break;
            } 
          }
        } catch (Throwable e) {
          throw rethrow(e);
        } 
    }
    
    @Override
    @Generated
    public String toString() {
        String decodeFirstResult = decodeFirst(zeroFlags, zeroB ^ fieldKey);
        String decryptedValue = this.value;
        int n = sizeMask, m = mask;
        long s = salt;
        String decodeSecondResult = decodeSecond(n & m, s);
        return decodeFirstResult + decryptedValue + decodeSecondResult;
    }
    
    @Override
    public String getValue() {
        return this.value;
    }
    
    // Looked up by name from the bootstrap method.
    private static String a(int index, long decryptedIndex) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        decryptedIndex = decryptedIndex ^ 0x01L ^ 0xAD4B20BE70CCD3D6L;
        if (decodedStrings[index] == null) {
          Cipher cipher;
          SecretKeyFactory secretKeyFactory;
          try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
          } catch (Exception exception) {
            throw new RuntimeException(EncodedStringsE.decode("", (byte)11, 65));
          } 
          byte[] keyBytes = new byte[8];
          for (int i = 0; i < 8; i++)
            keyBytes[i] = (byte)(int)(decryptedIndex << i * 8 >>> 56); 
          SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
          cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
          byte[] result = cipher.doFinal(Base64.getDecoder().decode(encrypted[index]));
          decodedStrings[index] = new String(result, StandardCharsets.UTF_8);
        } 
        return decodedStrings[index];
    }
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
    private static String decodeFirst(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
          try {
            linked = Linkage.keep(0, Linkage.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
          }
        }
        try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        } 
    }
    
    private static MethodHandle lookupHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
          try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CipherStrings2.class, "", bootstrapType()), null);
          } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
          } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
          }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        Class<?>[] bootstrapTypeArray = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, bootstrapTypeArray);
    }
    
    private static MethodType decodeType() {
        Class<?>[] decodeTypeArray = {int.class, long.class};
        MethodType decodeThat = MethodType.methodType(String.class, decodeTypeArray);
        return decodeThat;
    }
    
    private static String decodeSecond(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
          try {
            linked = Linkage.keep(2, Linkage.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
          } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
          }
        }
        try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        } 
    }
    
    // Lazily linked call sites and handles, each cached once in its cell.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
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
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
