package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class BungeeSender implements BotConnection {

   private static long cipherSalt;
   private static String[] decodedStrings;
   private static String[] encryptedStrings;
   static final Map<ProxiedPlayer, BungeeSender> sessions;
   private final UUID uniqueId = UUID.randomUUID();
   private final ProxyServer proxy;
   final ProxiedPlayer player;
   private PacketSender state;

   static {
      decodedStrings = new String[9];
      encryptedStrings = new String[9];
      initCiphers();
      sessions = new ConcurrentHashMap<>();
   }

   @Override
   public boolean isConnected() {
      return this.player.isConnected();
   }

   @Override
   public void sendMessage(Object message) {
      if (message instanceof String) {
         this.player.sendMessage(
            TextComponent.fromLegacyText(ChatColors.expandMatches((String)message, (553690497 >>> 02 | 553690497 << 30) != 0))
         );
      } else if (message instanceof TextComponent) {
         TextComponent text = (TextComponent)message;
         this.player.sendMessage(text);
      } else {
         throw new IllegalArgumentException(
            decodeText0(0, Long.reverse(6184733960362045108L))
               + message
               + decodeText1(1, Long.reverse(6184733960362045108L))
               + message.getClass().getCanonicalName()
         );
      }
   }

   @Override
   public void sendTitle(String title, String subTitle, int fadeIn, int stay, int fadeOut) {
      this.player
         .sendTitle(
            this.proxy
               .createTitle()
               .title(
                  TextComponent.fromLegacyText(ChatColors.expandMatches(title, (2147239936 >>> 135 | 2147239936 << 121) != 0))
               )
               .subTitle(
                  TextComponent.fromLegacyText(ChatColors.expandMatches(subTitle, true))
               )
               .fadeIn(fadeIn)
               .fadeOut(fadeOut)
               .stay(stay)
         );
   }

   @Override
   public void sendPluginMessage(ProjectDirectory<?> source, ChannelMode mode, Object channel, byte[] message) {
      if (!(channel instanceof String)) {
         throw new IllegalArgumentException(
            decodeText2(2, Long.reverse(2437739070389792436L) ^ Long.reverse(8358680908399640576L))
         );
      } else if (this.player.isConnected()) {
         switch(ChannelModeSwitchMap.$SwitchMap$com$prisarel$antibot$ChannelMode[mode.ordinal()]) {
            case 1:
               this.player.sendData((String)channel, message);
               break;
            case 2:
               Server server = this.player.getServer();
               if (server != null) {
                  server.sendData((String)channel, message);
               }
               break;
            default:
               throw new IllegalArgumentException(
                  decodeText3(3, Long.reverse(2437739070389792436L) ^ Long.reverse(8358680908399640576L)) + mode
               );
         }
      }
   }

   @Override
   public <T> T unwrap() {
      return (T)this.player;
   }

   private static synchronized BungeeSender lookup(ProxyServer proxy, ProxiedPlayer player) {
      BungeeSender connection = sessions.get(player);
      if (connection == null) {
         connection = create(proxy, player);
      }

      return connection;
   }

   @Override
   public int hashCode() {
      return Objects.hash(new Object[]{this.uniqueId, this.player});
   }

   private static void initCiphers() {
      try {
         cipherSalt = 3275583175692725124L;
         long _CIPHER_STRING_CACHE_INDEX = cipherSalt ^ 0xfe6e40e718b281d5L;
         Cipher _CIPHER_STRING_CIPHER = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory _CIPHER_STRING_FACTORY = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] _CIPHER_STRING_KEY_BYTES = new byte[8];
         _CIPHER_STRING_KEY_BYTES[0] = (byte)((int)(_CIPHER_STRING_CACHE_INDEX >>> 56));

         for(int _CIPHER_STRING_I = 1; _CIPHER_STRING_I < _CIPHER_STRING_KEY_BYTES.length; ++_CIPHER_STRING_I) {
            _CIPHER_STRING_KEY_BYTES[_CIPHER_STRING_I] = (byte)((int)(_CIPHER_STRING_CACHE_INDEX << _CIPHER_STRING_I * 8 >>> 56));
         }

         _CIPHER_STRING_CIPHER.init(
            2,
            _CIPHER_STRING_FACTORY.generateSecret(new DESKeySpec(_CIPHER_STRING_KEY_BYTES)),
            new IvParameterSpec(new byte[8])
         );

         int _SPLIT_STRING_INDEX = 0;

         for(int _SPLIT_STRING_LIMIT = 1; _SPLIT_STRING_INDEX < _SPLIT_STRING_LIMIT; ++_SPLIT_STRING_INDEX) {
            switch(_SPLIT_STRING_INDEX) {
               case 0:
                  encryptedStrings[0] = TextPieces.takePart("", (byte)109, 69);
                  encryptedStrings[1] = TextFragments.getPart("", (byte)109, 68);
                  encryptedStrings[2] = TextSegments.pickPart("", (byte)109, 70);
                  encryptedStrings[3] = TextFragments.pickPart("", (byte)109, 70);
                  encryptedStrings[4] = TextChunks.loadPart("", (byte)109, 67);
                  encryptedStrings[5] = TextSlices.fetchPart("", (byte)109, 66);
                  encryptedStrings[6] = TextFragments.fetchPart("", (byte)109, 66);
                  encryptedStrings[7] = TextShards.pickPart("", (byte)109, 70);
                  encryptedStrings[8] = TextParts.takePart("", (byte)109, 69);
                  break;
               case 1:
                  encryptedStrings[0] = TextBits.takePart("", (byte)109, 69);
                  encryptedStrings[1] = TextBlocks.fetchPart("", (byte)109, 66);
                  encryptedStrings[2] = TextUnits.readPart("", (byte)109, 65);
                  encryptedStrings[3] = TextPieces.pickPart("", (byte)109, 70);
                  encryptedStrings[4] = TextPieces.getPart("", (byte)109, 68);
                  encryptedStrings[5] = TextSections.pickPart("", (byte)109, 70);
                  encryptedStrings[6] = TextTokens.getPart("", (byte)109, 68);
                  encryptedStrings[7] = TextElements.readPart("", (byte)109, 65);
                  encryptedStrings[8] = TextShards.pickPart("", (byte)109, 70);
                  break;
               case 2:
                  encryptedStrings[0] = TextItems.takePart("", (byte)109, 69);
                  break;
               default:
                  break;
               case 4:
                  encryptedStrings[0] = TextTokens.takePart("", (byte)109, 69);
            }
         }

      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public String toString() {
      return decodeText4(4, Long.reverse(2437739070389792436L) ^ Long.reverse(8358680908399640576L))
         + this.uniqueId
         + decodeText5(5, Long.reverse(6184733960362045108L))
         + this.player
         + '}';
   }

   @Override
   public PacketSender getSettings() {
      if (this.state == null) {
         this.state = new PacketForwarder(this);
      }

      return this.state;
   }

   @Override
   public boolean hasPermission(String permission) {
      return this.player.hasPermission(permission);
   }

   // Bootstrap of the string call sites; binds them to the static decoder a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
                  BungeeSender.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(TextRecords.readPart("", (byte)13, 65), BungeeSender.class.getClassLoader())
               )
               .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(
            TextEntries.takePart("", (byte)13, 69) + name + TextSections.fetchPart("", (byte)13, 66) + type.toString(), e
         );
      }
   }

   @Override
   public String getName() {
      return this.player.getName();
   }

   @Override
   public int getPing() {
      return this.player.getPing();
   }

   @Override
   public String getDisplayName() {
      return this.player.getDisplayName();
   }

   // Decrypts the table entry at the given index once and caches the result.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long derivedKey = key ^ 0x2eL ^ 0xfe6e40e718b281d5L;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory factory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(TextSegments.getPart("", (byte)51, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   @Override
   public void resetTitle() {
      this.player.sendTitle(this.proxy.createTitle().reset());
   }

   @Override
   public void setDisplayName(String displayName) {
      this.player.setDisplayName(displayName);
   }

   public static BungeeSender of(ProxyServer proxy, Object player) {
      if (player instanceof String) {
         ProxiedPlayer proxiedPlayer = proxy.getPlayer(((String)player).toLowerCase(Locale.ENGLISH));
         if (proxiedPlayer == null) {
            return null;
         }

         return lookup(proxy, proxiedPlayer);
      } else if (player instanceof ProxiedPlayer) {
         return lookup(proxy, (ProxiedPlayer)player);
      } else {
         throw new IllegalArgumentException(
            decodeText6(6, Long.reverse(2437739070389792436L) ^ Long.reverse(8358680908399640576L))
               + player
               + decodeText7(7, Long.reverse(2437739070389792436L) ^ Long.reverse(8358680908399640576L))
               + (player != null ? player.getClass().getCanonicalName() : decodeText8(8, Long.reverse(6184733960362045108L)))
         );
      }
   }

   @Override
   public void sendActionBar(String message) {
      this.player.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColors.expandMatches(message, true)));
   }

   @Override
   public CompletableFuture<Void> disconnect(String reason) {
      CompletableFuture<Void> future = new CompletableFuture<>();
      this.player.disconnect(TextComponent.fromLegacyText(ChatColors.expandMatches(reason, true)));
      future.complete(null);
      return future;
   }

   @Override
   public boolean equals(Object obj) {
      boolean result;
      compare: {
         if (obj != null && this.getClass() == obj.getClass()) {
            BungeeSender that = (BungeeSender)obj;
            if (Objects.equals(this.uniqueId, that.uniqueId) && Objects.equals(this.player, that.player)) {
               result = (5 & 1) != 0;
               break compare;
            }
         }

         result = (0 & 1) != 0;
      }

      return result;
   }

   @Override
   public void setName(String name) {
      if (name.length() >= 2 && name.charAt(0) == '/') {
         name = name.substring(1);
      }

      this.proxy.getPluginManager().dispatchCommand(this.player, name);
   }

   @Generated
   private BungeeSender(ProxiedPlayer player, ProxyServer proxy) {
      this.player = player;
      this.proxy = proxy;
   }

   static BungeeSender create(ProxyServer proxy, ProxiedPlayer player) {
      return new BungeeSender(player, proxy);
   }

   @Override
   public InetSocketAddress getAddress() {
      try {
         return (InetSocketAddress)this.player.getSocketAddress();
      } catch (NoSuchMethodError e) {
         // Fallback for proxies without getSocketAddress()
         return this.player.getAddress();
      }
   }

   @Override
   public String getLocale() {
      return this.player.getLocale().toLanguageTag();
   }

   @Override
   public UUID getUniqueId() {
      return this.player.getUniqueId();
   }

   @Override
   public void chat(String message) {
      this.player.chat(message);
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String decodeText0(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BungeeSender.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeText1(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeText2(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeText3(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeText4(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeText5(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeText6(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeText7(int index, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String decodeText8(int index, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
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

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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
         throw (T)thrown;
      }
   }
}
