package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class IpAddress implements AddressHasher {

    private final byte[] address;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {

    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        PacketIO.writeBytes(buf, address);
    }

    @Override
    public InetAddress getInetAddress() throws UnknownHostException {
        return InetAddress.getByAddress(address);
    }

    @Override
    public byte[] getBytes() {
        return address;
    }

    @Override
    @Generated
    public String toString() {
        return invokeDecrypt(saltIndexA, saltKey ^ saltMask) + Arrays.toString(this.getAddress())
                + invokeDecrypt2(saltIndexB, tailSeed);
    }

    private static long saltKey = Long.reverse(2097803154736389520L);

    private static long saltMask = Long.reverse(4755801206503243776L);

    private static int saltIndexA = (0 >>> 8 | (0 << ~8 + 1)) & ~0;

    private static long tailSeed = Long.reverse(6853604361239633296L);

    private static int saltIndexB = Integer.reverse(Integer.MIN_VALUE);

    @Generated
    public byte[] getAddress() {
        return address;
    }

    @Generated
    IpAddress(byte[] address) {
        this.address = address;
    }

    private static long desSeed;

    private static String invokeDecrypt(int saltA, long saltB) {
       CallSiteLinker linked = CallSiteLinker.cells.get(0);
       if (linked == null) {
          try {
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             Object site = CallSiteLinker.site(bootstrapHandle(), lookup, "", decryptType());
             linked = CallSiteLinker.keep(0, site, null);
          } catch (LinkageError error) {
             linked = CallSiteLinker.keep(0, null, error);
          }
       }

       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(saltA, saltB);
       } catch (Throwable thrown) {
          throw CallSiteLinker.pass(thrown);
       }
    }

    private static void initStrings() {
       try {
          desSeed = 700735679787120824L;
          long key = desSeed ^ 0x6f99dd6670320a16L;

          Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
          SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

          byte[] keyBytes = new byte[8];
          keyBytes[0] = (byte)((int)(key >>> 56));

          for(int i = 1; i < 8; ++i) {
             keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
          }

          cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

          int count = 1;

          for (int step = 0; step < count; step++) {
             switch (step) {
                case 0:
                   encodedStrings[0] = StringCipherB2.decode("", (byte)30, 66);
                   encodedStrings[1] = StringCipherC2.decode("", (byte)30, 70);
                   break;
                case 1:
                   encodedStrings[0] = ErrorTextDecoder.decode("", (byte)30, 69);
                   encodedStrings[1] = MessageDecoder.decode("", (byte)30, 67);
                   break;
                case 2:
                   encodedStrings[0] = DescriptorDecoder.decode("", (byte)30, 65);
                   break;
                case 4:
                   encodedStrings[0] = StringDecryptorD.decode("", (byte)30, 67);
                   break;
                default:
                   break;
             }
          }
       } catch (Throwable thrown) {
          throw rethrow(thrown);
       }
    }

    // Links a call site to the static string decryptor "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
       try {
          MethodType realType = MethodType.fromMethodDescriptorString(ChatTextDecoder.decode("", (byte)63, 66), IpAddress.class.getClassLoader());
          MethodHandle handle = lookup.findStatic(IpAddress.class, new String(new byte[]{97}, StandardCharsets.UTF_8), realType).asType(type);
          return new MutableCallSite(handle);
       } catch (Exception e) {
          throw new RuntimeException(ErrorMessageDecoder1.decode("", (byte)63, 70) + name + StringDecryptorL.decode("", (byte)63, 68) + type.toString(), e);
       }
    }

    private static MethodHandle bootstrapHandle() {
       CallSiteLinker linked = CallSiteLinker.cells.get(1);
       if (linked == null) {
          try {
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             MethodHandle handle = lookup.findStatic(IpAddress.class, "", bootstrapType());
             linked = CallSiteLinker.keep(1, handle, null);
          } catch (ReflectiveOperationException error) {
             linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
          } catch (LinkageError error) {
             linked = CallSiteLinker.keep(1, null, error);
          }
       }

       return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
       return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
       return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
       throw (T) ex;
    }

    private static String invokeDecrypt2(int saltA, long saltB) {
       CallSiteLinker linked = CallSiteLinker.cells.get(2);
       if (linked == null) {
          try {
             MethodHandles.Lookup lookup = MethodHandles.lookup();
             Object site = CallSiteLinker.site(bootstrapHandle(), lookup, "", decryptType());
             linked = CallSiteLinker.keep(2, site, null);
          } catch (LinkageError error) {
             linked = CallSiteLinker.keep(2, null, error);
          }
       }

       try {
          return (String)((CallSite)linked.get()).getTarget().invokeExact(saltA, saltB);
       } catch (Throwable thrown) {
          throw CallSiteLinker.pass(thrown);
       }
    }

    private static int cacheSize = 65536 >>> 175 | (65536 << ~175 + 1);
    private static int encodedCount = 1 >>> 95 | (1 << ~95 + 1);
    private static String[] decodedCache = new String[cacheSize];
    private static String[] encodedStrings = new String[encodedCount];

    static {
        initStrings();
    }

    // Decrypts and caches the string at the given index.
    private static String a(int index, long saltB) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
       long key = saltB ^ 66L ^ 0x6f99dd6670320a16L;
       if (decodedCache[index] == null) {
          Cipher cipher;
          SecretKeyFactory skf;
          try {
             cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
             skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
          } catch (Exception e) {
             throw new RuntimeException(MessageCipher.decode("", (byte)109, 70));
          }

          byte[] keyBytes = new byte[8];
          keyBytes[0] = (byte)((int)(key >>> 56));

          for(int i = 1; i < 8; ++i) {
             keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
          }

          cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
          decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
       }

       return decodedCache[index];
    }

    private static final class CallSiteLinker {
       static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
       final Object value;
       final LinkageError error;

       static Object site(MethodHandle target, Object... args) {
          try {
             Object result = target.invokeWithArguments(args);
             if (!(result instanceof CallSite)) {
                throw new ClassCastException();
             } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
             } else {
                return result;
             }
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }

       static Object constant(MethodHandle target, Object... args) {
          try {
             if (target.type().parameterCount() >= 2 && target.type().parameterType(0) == MethodHandles.Lookup.class) {
                Object value = target.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>)args[2]).invoke(value);
             } else {
                throw new BootstrapMethodError();
             }
          } catch (Error error) {
             throw error;
          } catch (Throwable thrown) {
             throw new BootstrapMethodError(thrown);
          }
       }

       CallSiteLinker(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
       }

       static CallSiteLinker keep(int index, Object value, LinkageError error) {
          cells.compareAndSet(index, null, new CallSiteLinker(value, error));
          return cells.get(index);
       }

       static LinkageError failure(ReflectiveOperationException ex) {
          if (ex.getCause() instanceof LinkageError) {
             return (LinkageError)ex.getCause();
          } else {
             LinkageError failure = new IncompatibleClassChangeError(ex.getMessage());
             if (ex instanceof IllegalAccessException) {
                failure = new IllegalAccessError(ex.getMessage());
             }

             if (ex instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(ex.getMessage());
             }

             if (ex instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(ex.getMessage());
             }

             failure.initCause(ex.getCause() == null ? ex : ex.getCause());
             return failure;
          }
       }

       Object get() {
          if (this.error != null) {
             throw this.error;
          } else {
             return this.value;
          }
       }

       static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
          throw (T) t;
       }
    }
}
