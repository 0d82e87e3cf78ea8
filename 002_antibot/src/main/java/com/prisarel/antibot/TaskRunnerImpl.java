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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;

public class TaskRunnerImpl implements PluginListener {
  private static int tabRealSeed;
  
  private static int prefixedExtendedIndex;
  
  private static int commandVariantCount;
  
  private static int blockedDefault;
  
  private static int extendedAliasSuffix;
  
  private static long chatSplitKey;
  
  private static int blockedPrefixedExtendedIndex;
  
  private static int encryptedLength;
  
  private static int charSeparator;
  
  private static int prefixedAliasIndex;
  
  private static int tabDefault;
  
  private static int sinkCount;
  
  private static int plainAliasSuffix = Integer.reverse(-973078528);
  
  private static long tabKey;
  
  private static int extendedAliasIndex;
  
  private static int blockedExtendedPrefix;
  
  private static int prefixedExtendedSuffix;
  
  private static int tabPlainValue;
  
  private static int zeroCharIndex;
  
  private static int decryptedLength;
  
  private final Set<String> commandAliases;
  
  private static int prefixedAliasSuffix;
  
  private static int prefixedExtendedSeparator;
  
  private static int blockedPlainIndex;
  
  private static int tabIndex1;
  
  private static int blockedPrefixedIndex;
  
  private static int classNameSeed;
  
  private static int blockedPrefixedPrefix;
  
  private static int blockedPrefixedExtendedPrefix;
  
  private static int blockedExtendedIndex;
  
  private static long classNameKey;
  
  private static int cancelFlag;
  
  private static int plainAliasIndex;
  
  private static long classNameKeyMask;
  
  private static int chatSplitSeed;
  
  private static int chatSplitMask;
  
  private static int tabIndex;
  
  private final Set<String> blockedCommands;
  
  private static String[] encryptedStrings;
  
  private static int blockedPlainPrefix;
  
  private static int blockedVariantCount;
  
  private static int prefixedAliasSeparator;
  
  private static String[] decryptedStrings;
  
  private static long cipherSeed;
  
  private static int classFinderArgCount;
  
  // Constants are stored in obfuscated form and computed once here.
  static {
    extendedAliasSuffix = Integer.reverse(-973078528);
    prefixedAliasSeparator = Integer.reverse(1543503872);
    prefixedAliasSuffix = (202752 >>> 11 | 202752 << ~11 + 1) & ~0;
    prefixedExtendedSeparator = Integer.reverse(1543503872);
    prefixedExtendedSuffix = (198 >>> 129 | 198 << -129) & ~0;
    commandVariantCount = Integer.reverse(536870912);
    plainAliasIndex = 0 >>> 105 | 0 << ~105 + 1;
    extendedAliasIndex = Integer.reverse(Integer.MIN_VALUE);
    prefixedAliasIndex = 64 >>> 165 | 64 << ~165 + 1;
    prefixedExtendedIndex = -1073741824 >>> 30 | -1073741824 << -30;
    blockedVariantCount = Integer.reverse(536870912);
    blockedPlainIndex = (0 >>> 88 | 0 << -88) & ~0;
    blockedPlainPrefix = Integer.reverse(-201326592);
    blockedExtendedIndex = 524288 >>> 51 | 524288 << ~51 + 1;
    blockedExtendedPrefix = (6160384 >>> 17 | 6160384 << ~17 + 1) & ~0;
    blockedPrefixedIndex = Integer.reverse(1073741824);
    blockedPrefixedPrefix = (788529152 >>> 56 | 788529152 << ~56 + 1) & ~0;
    blockedPrefixedExtendedIndex = Integer.reverse(-1073741824);
    blockedPrefixedExtendedPrefix = Integer.reverse(-201326592);
    classNameSeed = (0 >>> 33 | 0 << ~33 + 1) & ~0;
    classNameKey = Long.reverse(-6737812401296955943L);
    classNameKeyMask = Long.reverse(-1585267068834414592L);
    classFinderArgCount = (0 >>> 205 | 0 << -205) & ~0;
    sinkCount = (0 >>> 238 | 0 << ~238 + 1) & ~0;
    cancelFlag = Integer.reverse(0);
    zeroCharIndex = Integer.reverse(0);
    charSeparator = (-536870907 >>> 125 | -536870907 << ~125 + 1) & ~0;
    chatSplitSeed = Integer.reverse(Integer.MIN_VALUE);
    chatSplitMask = (-1 >>> 205 | -1 << ~205 + 1) & ~0;
    chatSplitKey = Long.reverse(5223748208999081433L);
    tabIndex = Integer.reverse(0);
    blockedDefault = 0 >>> 153 | 0 << -153;
    tabRealSeed = (1048576 >>> 179 | 1048576 << ~179 + 1) & ~0;
    tabPlainValue = Integer.reverse(-1);
    tabKey = Long.reverse(5223748208999081433L);
    tabIndex1 = (0 >>> 47 | 0 << -47) & ~0;
    tabDefault = 0 >>> 61 | 0 << -61;
    decryptedLength = Integer.reverse(-1073741824);
    encryptedLength = Integer.reverse(-1073741824);
    decryptedStrings = new String[decryptedLength];
    encryptedStrings = new String[encryptedLength];
    initStrings();
  }
  
  private boolean isBlockedCommand(String paramString) {
    if (!paramString.isEmpty() && paramString.charAt(zeroCharIndex) == charSeparator) {
      String[] arrayOfString = paramString.split(decodeSiteA(chatSplitSeed & chatSplitMask, chatSplitKey));
      if (arrayOfString.length > 0) {
        String str = arrayOfString[tabIndex].toLowerCase(Locale.ENGLISH);
        return (blockedCommands.contains(str));
      } 
    } 
    return blockedDefault != 0;
  }
  
  @EventHandler(priority = 127)
  public void onChat(ChatEvent paramChatEvent) {
    if (isBlockedCommand(paramChatEvent.getMessage()))
      paramChatEvent.setCancelled(cancelFlag != 0); 
  }
  
  // Decrypts the string at the given index once and caches it; looked up by name from bootstrap.
  private static String a(int paramInt, long paramLong) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long l = paramLong ^ 0x57L ^ 0x1f5f611bcab72c32L;
    if (decryptedStrings[paramInt] == null) {
      Cipher cipher;
      SecretKeyFactory secretKeyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(StringDecoderH.decode("", (byte) 8, 68));
      } 
      byte[] arrayOfByte = new byte[8];
      arrayOfByte[0] = (byte)(int)(l >>> 56L);
      for (byte b = 1; b < 8; b++)
        arrayOfByte[b] = (byte)(int)(l << b * 8 >>> 56L); 
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
      decryptedStrings[paramInt] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[paramInt])), StandardCharsets.UTF_8);
    } 
    return decryptedStrings[paramInt];
  }
  
  @EventHandler(priority = -32)
  public void onTabComplete(TabCompleteEvent paramTabCompleteEvent) {
    if (paramTabCompleteEvent.isCancelled())
      return; 
    paramTabCompleteEvent.getSuggestions().removeIf(paramString -> {
          String[] arrayOfString = paramString.split(decodeSiteB(tabRealSeed & tabPlainValue, tabKey));
          if (arrayOfString.length > 0) {
            String str = arrayOfString[tabIndex1].toLowerCase(Locale.ENGLISH);
            return blockedCommands.contains(str);
          } 
          return tabDefault != 0;
        });
  }
  
  private static Object bootstrap(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
    try {
      MethodHandle methodHandle = paramLookup.findStatic(TaskRunnerImpl.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.decode("", (byte) 23, 69), TaskRunnerImpl.class.getClassLoader()));
      return new MutableCallSite(methodHandle.asType(paramMethodType));
    } catch (Exception exception) {
      throw new RuntimeException(ErrorStrings.decode("", (byte) 23, 68) + paramString + DescriptorDecoder.decode("", (byte) 23, 68) + paramMethodType.toString(), exception);
    } 
  }
  
  public TaskRunnerImpl(BungeeAntiBotBootstrap paramBungeeAntiBotBootstrap) {
    String str1 = paramBungeeAntiBotBootstrap.getName2().toLowerCase(Locale.ENGLISH);
    String str2 = paramBungeeAntiBotBootstrap.getScheduler().getContext().getIdentifier().toLowerCase(Locale.ENGLISH);
    String str3 = str1 + (char)plainAliasSuffix;
    String str4 = str1 + str2 + (char)extendedAliasSuffix;
    String str5 = str1 + (char)prefixedAliasSeparator + str1 + (char)prefixedAliasSuffix;
    String str6 = str1 + (char)prefixedExtendedSeparator + str1 + str2 + (char)prefixedExtendedSuffix;
    String[] arrayOfString1 = new String[commandVariantCount];
    arrayOfString1[plainAliasIndex] = str3;
    arrayOfString1[extendedAliasIndex] = str4;
    arrayOfString1[prefixedAliasIndex] = str5;
    arrayOfString1[prefixedExtendedIndex] = str6;
    this.commandAliases = WrappedSet.of(arrayOfString1);
    String[] arrayOfString2 = new String[blockedVariantCount];
    arrayOfString2[blockedPlainIndex] = (char)blockedPlainPrefix + str3;
    arrayOfString2[blockedExtendedIndex] = (char)blockedExtendedPrefix + str4;
    arrayOfString2[blockedPrefixedIndex] = (char)blockedPrefixedPrefix + str5;
    arrayOfString2[blockedPrefixedExtendedIndex] = (char)blockedPrefixedExtendedPrefix + str6;
    this.blockedCommands = WrappedSet.of(arrayOfString2);
  }
  
  @Override
  public void accept(Object paramObject) {
    PluginListener.super.accept(paramObject);
    if (ClassFinder.hasClass(decodeSiteC(classNameSeed, classNameKey ^ classNameKeyMask), new String[classFinderArgCount]))
      ((BungeeAntiBotBootstrap)paramObject).register(new CommandFilterListener(this.commandAliases), new Sink[sinkCount]); 
  }
  
  // Fills the table of encrypted strings that a(int, long) decrypts.
  private static void initStrings() {
    try {
      cipherSeed = -7231480745122955707L;
      long l = cipherSeed ^ 0x1f5f611bcab72c32L;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] arrayOfByte = new byte[8];
      arrayOfByte[0] = (byte)(int)(l >>> 56L);
      for (int i = 1; i < 8; i++)
        arrayOfByte[i] = (byte)(int)(l << i * 8 >>> 56L); 
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
      int count = 1;
      for (int index = 0; index < count; index++) {
        switch (index) {
          case 0:
            encryptedStrings[0] = EncodedStringTable.decode("", (byte) 16, 67);
            encryptedStrings[1] = EncodedStringStore.decode("", (byte) 16, 69);
            encryptedStrings[2] = EncodedStringBank.decode("", (byte) 16, 68);
            break;
          case 1:
            encryptedStrings[0] = EncodedStringHolder.decode("", (byte) 16, 66);
            encryptedStrings[1] = EncodedStringSource.decode("", (byte) 16, 65);
            encryptedStrings[2] = EncodedStringCache.decode("", (byte) 16, 69);
            break;
          case 2:
            encryptedStrings[0] = EncodedStringVault.decode("", (byte) 16, 69);
            break;
          case 4:
            encryptedStrings[0] = EncodedStringPool.decode("", (byte) 16, 67);
            break;
          default:
            break;
        } 
      } 
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    } 
  }
  
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
    throw (T)paramThrowable;
  }
  
  private static String decodeSiteA(int paramInt, long paramLong) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TaskRunnerImpl.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      } 
    } 
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodType decodeType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }
  
  private static String decodeSiteB(int paramInt, long paramLong) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  private static String decodeSiteC(int paramInt, long paramLong) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      } 
    } 
    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(paramInt, paramLong);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    } 
  }
  
  // Lazily linked call sites and method handles, cached per cell together with any linkage failure.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
    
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
      if (error != null)
        throw error; 
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      } 
    }
    
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage()); 
      error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return error;
    }
    
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
