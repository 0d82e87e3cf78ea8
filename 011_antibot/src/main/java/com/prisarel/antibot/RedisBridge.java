package com.prisarel.antibot;

import com.prisarel.antibot.lib.jedis.DefaultJedisClientConfig;
import com.prisarel.antibot.lib.jedis.HostAndPort;
import com.prisarel.antibot.lib.jedis.JedisClientConfig;
import com.prisarel.antibot.lib.jedis.JedisCluster;
import com.prisarel.antibot.lib.jedis.JedisPooled;
import com.prisarel.antibot.lib.jedis.UnifiedJedis;

import java.io.Closeable;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class RedisBridge implements Closeable {
   private static int timeoutMillis = Integer.reverse(199229440);
   private static int separatorIndex = 0 >>> 177 | 0 << ~177 + 1;
   private static long separatorKeyPart = Long.reverse(8454678738238257952L);
   private static long separatorKeyMask = Long.reverse(2017612633061982208L);
   private static int hostPartIndex = (0 >>> 194 | 0 << ~194 + 1) & ~0;
   private static int hostOnlyLength = Integer.reverse(Integer.MIN_VALUE);
   private static int portPartIndex = Integer.reverse(Integer.MIN_VALUE);
   private static int defaultPort = 204128 >>> 37 | 204128 << ~37 + 1;
   private static int subscribeMessageIndex = Integer.reverse(Integer.MIN_VALUE);
   private static int indexMask = -1 >>> 107 | -1 << ~107 + 1;
   private static long subscribeMessageKey = Long.reverse(7589987609783122720L);
   private static int asyncFlag = 4096 >>> 236 | 4096 << ~236 + 1;
   private static int unsubscribeMessageIndex = 8388608 >>> 22 | 8388608 << ~22 + 1;
   private static long unsubscribeMessageKey = Long.reverse(7589987609783122720L);
   private static int closedFlag = 16 >>> 4 | 16 << ~4 + 1;
   private static int decryptedCount = 50331648 >>> 184 | 50331648 << ~184 + 1;
   private static int encryptedCount = (24576 >>> 173 | 24576 << ~173 + 1) & ~0;
   private static String[] decryptedStrings = new String[decryptedCount];
   private static String[] encryptedStrings = new String[encryptedCount];
   private static long keySeed;
   private final Addon<?> addon;
   private final Map<String, RedisChannelSubscriber> subscribers = new HashMap();
   final UnifiedJedis jedis;
   private boolean closed;

   static {
      loadEncryptedStrings();
   }

   public void subscribe(String channel, Consumer<String> handler) {
      if (this.closed) {
         throw new IllegalStateException(invokeSubscribeSite(subscribeMessageIndex & indexMask, subscribeMessageKey));
      } else {
         synchronized(this.subscribers) {
            RedisChannelSubscriber subscriber = new RedisChannelSubscriber(this, channel, handler);
            this.subscribers.put(channel, subscriber);
            this.addon.getSettings().runTask(asyncFlag != 0, subscriber);
         }
      }
   }

   public static RedisBridge createPooled(Addon<?> addon, String address, String username, String password, boolean ssl) {
      JedisClientConfig config = createConfig(username, password, ssl);
      return new RedisBridge(addon, (UnifiedJedis)(new JedisPooled(parseHostAndPort(address), config)));
   }

   @Generated
   private RedisBridge(Addon<?> addon, UnifiedJedis jedis) {
      this.addon = addon;
      this.jedis = jedis;
   }

   public static RedisBridge createCluster(Addon<?> addon, List<String> addresses, String username, String password, boolean ssl) {
      Set<HostAndPort> hosts = (Set)addresses.stream().map(RedisBridge::parseHostAndPort).collect(Collectors.toSet());
      JedisClientConfig config = createConfig(username, password, ssl);
      return new RedisBridge(addon, (UnifiedJedis)(new JedisCluster(hosts, config)));
   }

   public void publish(String channel, String content) {
      this.jedis.publish(channel, content);
   }

   public void unsubscribe(String channel) {
      if (this.closed) {
         throw new IllegalStateException(invokeUnsubscribeSite(unsubscribeMessageIndex, unsubscribeMessageKey));
      } else {
         synchronized(this.subscribers) {
            RedisChannelSubscriber subscriber = (RedisChannelSubscriber)this.subscribers.remove(channel);
            if (subscriber != null) {
               subscriber.close();
            }

         }
      }
   }

   private static JedisClientConfig createConfig(String username, String password, boolean ssl) {
      return DefaultJedisClientConfig.builder().user(username).password(password).ssl(ssl).timeoutMillis(timeoutMillis).build();
   }

   private static HostAndPort parseHostAndPort(String address) {
      String[] parts = address.split(invokeSeparatorSite(separatorIndex, separatorKeyPart ^ separatorKeyMask));
      String host = parts[hostPartIndex];
      int port = parts.length > hostOnlyLength ? Integer.parseInt(parts[portPartIndex]) : defaultPort;
      return new HostAndPort(host, port);
   }

   @Override
   public void close() {
      this.closed = closedFlag != 0;
      synchronized(this.subscribers) {
         this.subscribers.values().forEach(RedisChannelSubscriber::close);
      }

      this.jedis.close();
   }

   // Decrypts the string at the given slot once and caches it; resolved by name from the call site bootstrap.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long mixedKey = key ^ 0x38L ^ 0xCCF5497B824FDACFL;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ErrorTexts.decode("", (byte)121, 67));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(mixedKey >>> 56));

         for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
            keyBytes[byteIndex] = (byte)((int)(mixedKey << byteIndex * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String bsmName, MethodType bsmType) {
      try {
         return new MutableCallSite(lookup.findStatic(RedisBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorTexts.decode("", (byte)70, 70), RedisBridge.class.getClassLoader())).asType(bsmType));
      } catch (Exception e) {
         throw new RuntimeException(ErrorTexts.decode("", (byte)70, 67) + bsmName + SeparatorTexts.decode("", (byte)70, 68) + bsmType.toString(), e);
      }
   }

   private static void loadEncryptedStrings() {
      try {
         keySeed = 350362958463806126L;
         long key = keySeed ^ 0xCCF5497B824FDACFL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int limit = 1;

         for(int index = 0; index < limit; ++index) {
            switch (index) {
               case 0:
                  encryptedStrings[0] = PrimaryTexts.decode("", (byte)108, 69);
                  encryptedStrings[1] = SecondaryTexts.decode("", (byte)108, 67);
                  encryptedStrings[2] = TertiaryTexts.decode("", (byte)108, 70);
                  break;
               case 1:
                  encryptedStrings[0] = AlternatePrimaryTexts.decode("", (byte)108, 69);
                  encryptedStrings[1] = AlternateSecondaryTexts.decode("", (byte)108, 68);
                  encryptedStrings[2] = AlternateTertiaryTexts.decode("", (byte)108, 69);
                  break;
               case 2:
                  encryptedStrings[0] = FallbackTexts.decode("", (byte)108, 67);
                  break;
               case 4:
                  encryptedStrings[0] = ReserveTexts.decode("", (byte)108, 70);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }

   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   private static String invokeSubscribeSite(int index, long key) {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(0);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(1);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(RedisBridge.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
         } catch (LinkageError error) {
            linked = LinkageCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType siteType() {
      Class[] params = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, params);
   }

   private static String invokeSeparatorSite(int index, long key) {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(2);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   private static String invokeUnsubscribeSite(int index, long key) {
      LinkageCell linked = (LinkageCell)LinkageCell.cells.get(3);
      if (linked == null) {
         try {
            linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = LinkageCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   // Holds a lazily linked call site or bootstrap handle, or the linkage error it failed with.
   private static final class LinkageCell {
      static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static LinkageCell keep(int index, Object value, LinkageError cause) {
         cells.compareAndSet(index, null, new LinkageCell(value, cause));
         return (LinkageCell)cells.get(index);
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            LinkageError errorRef = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               errorRef = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               errorRef = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               errorRef = new NoSuchFieldError(cause.getMessage());
            }

            ((LinkageError)errorRef).initCause(cause.getCause() == null ? cause : cause.getCause());
            return (LinkageError)errorRef;
         }
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle factory, Object... args) {
         try {
            Object instance = factory.invokeWithArguments(args);
            if (!(instance instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)instance).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return instance;
            }
         } catch (Error var3) {
            throw var3;
         } catch (Throwable var4) {
            throw new BootstrapMethodError(var4);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error var3) {
            throw var3;
         } catch (Throwable var4) {
            throw new BootstrapMethodError(var4);
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
