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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ConnectionInfo2 {
   private final String username;
   private final String password;
   private final String token;
   private final Properties properties;
   private static long keyA;
   private final String host;
   private static int lengthA = Integer.rotateLeft(0, 47) & -1;
   private final int port;
   private static int decryptedSize;
   private static int lengthB = Integer.rotateLeft(2, 192) & -1;
   private static String[] encryptedStrings;
   private static int indexA;
   private static int lengthC = Integer.rotateRight(16384, 44);
   private static String[] decryptedCache;
   private static int indexB;
   private static int indexC;
   private static int encryptedSize;
   private static int maxPort;
   private static long desKey;
   private static long keyB;
   private static long keyC;
   private static long keyD;
   private static long keyE;
   private static long keyF;
   private static long keyG = Long.reverse(7638104968020361216L);
   private static long keyH;
   private static long keyI;
   private static long keyJ;
   private static long keyK;
   private static int maskA = Integer.rotateRight(24576, 237);
   private static long hostTag = Long.reverse(1497575050629898075L);
   private static int maskB = Integer.rotateRight(786432, 17);
   private static int maskC = Integer.rotateLeft(-1, 173);
   private static int maskD = Integer.rotateRight(2621440, 115);
   private static int maskE = Integer.reverse(-2147483648);
   private static int maskF;

   public static ConnectionInfo2 parse(String value, String username, String password, String token, Properties properties, int defaultPort) {
      String[] parts = value.split(ConnectionInfo2.linkCall0(maskD, keyE));
      int port;
      String host;
      try {
         if (parts.length > maskF) {
            port = Integer.parseInt(parts[indexA]);
         } else {
            port = defaultPort;
         }
         host = parts.length > 0 ? parts[indexB] : value;
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException(ConnectionInfo2.linkCall1(maskB, keyK ^ keyF) + parts[indexC]);
      }

      return create(host, port, username, password, token, properties);
   }

   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         // binds the call site to the static method named "a"
         return new MutableCallSite(caller.findStatic(ConnectionInfo2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChallengeStore.F("", (byte)53, 70), ConnectionInfo2.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(EncodedStringDecoder.F("", (byte)53, 70) + name + CipherTextDecoder.D("", (byte)53, 68) + type.toString(), e);
      }
   }

   private static void initEncryptedStrings() {
      desKey = -2667799285207264472L;
      long decryptKey = desKey ^ 0xd12ee8f72419f584L;

      try {
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(decryptKey >>> 56));

         int i;
         for(i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(decryptKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         i = 1;

         for(int v = 0; v < i; ++v) {
            switch (v) {
               case 0:
                  encryptedStrings[0] = ChannelStringsH.C("", (byte)26, 67);
                  encryptedStrings[1] = ChannelStringsF.F("", (byte)26, 70);
                  encryptedStrings[2] = ChannelStringsA.A("", (byte)26, 65);
                  encryptedStrings[3] = ChannelStringsA.D("", (byte)26, 68);
                  encryptedStrings[4] = ChannelStringsD.E("", (byte)26, 69);
                  encryptedStrings[5] = StringDecoder8.F("", (byte)26, 70);
                  encryptedStrings[6] = CipherTextDecoder.E("", (byte)26, 69);
                  break;
               case 1:
                  encryptedStrings[0] = AddressFilter.D("", (byte)26, 68);
                  encryptedStrings[1] = ChannelStringsG.C("", (byte)26, 67);
                  encryptedStrings[2] = ChannelStringsF.C("", (byte)26, 67);
                  encryptedStrings[3] = MethodTypeDecoder.C("", (byte)26, 67);
                  encryptedStrings[4] = StringTableDecoder.C("", (byte)26, 67);
                  encryptedStrings[5] = MessageSender.B("", (byte)26, 66);
                  encryptedStrings[6] = ReflectionUtil.F("", (byte)26, 70);
                  break;
               case 2:
                  encryptedStrings[0] = ChannelStringsA.A("", (byte)26, 65);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderA.F("", (byte)26, 70);
                  break;
               default:
                  break;
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static ConnectionInfo2 create(String host, int port, String username, String password, String token, Properties properties) {
      return new ConnectionInfo2(host, port, username, password, token, properties);
   }

   @Generated
   public String getHost() {
      return this.host;
   }

   @Generated
   public int getPort() {
      return this.port;
   }

   @Generated
   public String getUsername() {
      return this.username;
   }

   @Generated
   public String getPassword() {
      return this.password;
   }

   @Generated
   public String getToken() {
      return this.token;
   }

   @Generated
   public Properties getProperties() {
      return this.properties;
   }

   private ConnectionInfo2(String host, int port, String username, String password, String token, Properties properties) {
      if (host != null && !host.isEmpty()) {
         if (port > 0 && port <= maxPort) {
            if (username != null && !username.isEmpty()) {
               if (password == null) {
                  throw new IllegalArgumentException(linkCall2(maskA & maskC, keyB));
               } else if (token == null) {
                  throw new IllegalArgumentException(linkCall3(lengthC, keyI ^ keyJ));
               } else {
                  this.host = host;
                  this.port = port;
                  this.username = username;
                  this.password = password;
                  this.token = token;
                  this.properties = properties;
               }
            } else {
               throw new IllegalArgumentException(linkCall4(lengthB, keyH ^ keyA));
            }
         } else {
            throw new IllegalArgumentException(linkCall5(maskE, keyC ^ keyG) + port);
         }
      } else {
         throw new IllegalArgumentException(linkCall6(lengthA, hostTag ^ keyD));
      }
   }

   // Looked up by name from the bootstrap method; decrypts the string at the given index once and caches it.
   private static String a(int key, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      k ^= 0x56L ^ 0xd12ee8f72419f584L;
      if (decryptedCache[key] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderC3.B("", (byte)114, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(k >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(k << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedCache[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[key])), StandardCharsets.UTF_8);
      }

      return decryptedCache[key];
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
   }

   private static String linkCall0(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionInfo2.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType linkType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkCall1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkCall2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkCall3(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkCall4(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkCall5(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkCall6(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   static {
      keyD = Long.reverse(7638104968020361216L);
      indexB = Integer.reverse(0);
      maxPort = Integer.rotateRight(16776960, 104) & -1;
      keyC = Long.reverse(1497575050629898075L);
      indexC = Integer.reverse(-2147483648);
      keyA = Long.reverse(7638104968020361216L);
      encryptedSize = Integer.rotateRight(939524096, 27) & -1;
      encryptedStrings = new String[encryptedSize];
      keyE = Long.reverse(9135680018650259291L);
      decryptedSize = Integer.reverse(-536870912);
      keyI = Long.reverse(1497575050629898075L);
      decryptedCache = new String[decryptedSize];
      keyB = Long.reverse(9135680018650259291L);
      indexA = Integer.reverse(-2147483648);
      keyH = Long.reverse(1497575050629898075L);
      keyJ = Long.reverse(7638104968020361216L);
      keyK = Long.reverse(1497575050629898075L);
      keyF = Long.reverse(7638104968020361216L);
      maskF = Integer.reverse(-2147483648);
      initEncryptedStrings();
   }

   // Holds the result of linking each call site, or the error raised while linking it.
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arg) {
         try {
            Object made = bootstrap.invokeWithArguments(arg);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arg[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... arg) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arg[2]).invoke(bootstrap.invokeWithArguments(arg));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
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

            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
