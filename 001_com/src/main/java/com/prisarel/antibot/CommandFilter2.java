package com.prisarel.antibot;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.command.PlayerAvailableCommandsEvent;
import com.velocitypowered.api.event.player.TabCompleteEvent;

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

public class CommandFilter2 implements VelocityRegistrar {
 
 public CommandFilter2(VelocityAntiBotBootstrap plugin) {
  String pluginId = plugin.getIdentifier().toLowerCase(Locale.ENGLISH);
  String proxyPlatform 
   = plugin.getExecutor().getPlatform().getName().toLowerCase(Locale.ENGLISH);
  
  // <id>c, <id><platform>c, <id>:<id>c, <id>:<id><platform>c
  rootNames = ReadOnlySet.of(new String[] {
   pluginId + (char) captchas,
   pluginId + proxyPlatform + (char) 99,
   pluginId + (char) 58 + pluginId + (char) 99,
   pluginId + (char) 58 + pluginId + proxyPlatform + (char) 99
  });
  
  // the same names with a leading '/'
  argNames = ReadOnlySet.of(new String[] {
   (char) 47 + pluginId + (char) captchas,
   (char) 47 + pluginId + proxyPlatform + (char) 99,
   (char) 47 + pluginId + (char) 58 + pluginId + (char) 99,
   (char) 47 + pluginId + (char) 58 + pluginId + proxyPlatform + (char) 99
  });
 }
 
 private final Set<String> rootNames;
 
 @Subscribe(order = PostOrder.EARLY)
 public void onAvailableCommands(PlayerAvailableCommandsEvent event) {
  event.getRootNode().getChildren().removeIf(node -> {
   String name = node.getName().toLowerCase(Locale.ENGLISH);
   return rootNames.contains(name);
  });
 }
 
 private boolean isListed(String command) {
  if(!command.trim().isEmpty()) {
   
   String[] split = command.split(commandDelimiter(0, commandKey));
   if(split.length > 0) {
    
    String root = split[0];
    
    String normalized = root.toLowerCase(Locale.ENGLISH);
    return argNames.contains(normalized);
   }
  }
  
  return false;
 }
 
 private final Set<String> argNames;
 
 @Subscribe(order = PostOrder.EARLY) 
 public void onTabComplete(TabCompleteEvent event) {
  event.getSuggestions().removeIf(suggestion -> {
   if(suggestion.trim().isEmpty()) {
    return false;
   }
   
   String[] split = suggestion.split(suggestionDelimiter(1, suggestionKey));
   if(split.length > 0) {
    
    String root = split[0];
    
    String normalized = root.toLowerCase(Locale.ENGLISH);
    return argNames.contains(normalized);
   }
   
   return false;
  });
 }
 
 @Subscribe(order = PostOrder.LAST)
 public void onCommandExecute(CommandExecuteEvent event) {
  if(isListed(event.getCommand())) {
   event.setResult(CommandExecuteEvent.CommandResult.allowed());
  }
 }
 
 private static String[] decryptCache = new String[2];
 private static String[] decryptMode = new String[2];
 private static long mixKey;
 
 // Looked up by the name "a" from bootstrap(); decrypts and caches table entry `index`
 private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, 
  InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
  long k = key ^ 0x51L ^ 0xDB77007DED22E2C6L; 
  if(decryptCache[index] == null) {
   
   Cipher cipher;
   SecretKeyFactory keyFactory;
   try {
    cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
   } catch(Exception e) {
    throw new RuntimeException(u3bfu3b3u3bau3bdu3c7u3bfu3b6u3b8u3c2u3bd.E("", (byte) 49, 69));
   }
   
   byte[] keyBytes = new byte[8];
   keyBytes[0] = (byte) (k >>> 56);
   for(int i = 1; i < 8; i++) {
    keyBytes[i] = (byte) ((k << i * Byte.SIZE) >>> 56);
   }
   cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[Byte.SIZE]));
   decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptMode[index])), StandardCharsets.UTF_8);
  }
  return decryptCache[index];
 }
 
 // fills the encrypted table read by a(int, long)
 private static void initStrings() {
  try {
   mixKey = -2654914992502947436L; 
   long key = mixKey ^ 0xDB77007DED22E2C6L; 
   Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
   SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
   
   byte[] keyBytes = new byte[8];
   keyBytes[0] = (byte) (key >>> 56);
   for(int i = 1; i < 8; i++) {
    keyBytes[i] = (byte) ((key << i * Byte.SIZE) >>> 56);
   }
   cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[Byte.SIZE]));

   for(int i = 0; i < 1; i++) {
    switch(i) {
    case 0:
     decryptMode[0] = u3c5u394u3c4u3c6u3a8u3c5u3c7u3bc.B("", (byte) 45, 66);
     decryptMode[1] = u3a9u3a3u3b2u3c0u3a9u3c0u3a8u3b3u3b9u3beu3b8u3c6u3b7u3b1u3c7.A("", (byte) 45, 65);
     break;
    case 1: 
     decryptMode[0] = u3b7u3b6u3bfu3c5u3bdu3b6u3a0u3a9u3b9u3b2u3b5u3bdu39bu39bu3b6.C("", (byte) 45, 67);
     decryptMode[1] = u3c5u394u3c4u3c6u3a8u3c5u3c7u3bc.D("", (byte) 45, 68);
     break;
    case 2: 
     decryptMode[0] = u3c5u394u3c4u3c6u3a8u3c5u3c7u3bc.A("", (byte) 45, 65);
     break;
    case 4: 
     decryptMode[0] = u3b5u3beu3c8u3b6u3b3u3bbu3c5u3c8u3b5u3b5u3a0u3c7u3beu3c9.A("", (byte) 45, 65);
     break;
    }
   }
  } catch(Throwable throwable) {
   throw rethrow(throwable);
  } 
 }
 
 // Call-site bootstrap: binds the string lookups to a(int, long)
 private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
  try {
   return new MutableCallSite(lookup.findStatic(CommandFilter2.class,
     new String(new byte[]{97}, StandardCharsets.UTF_8),
     MethodType.fromMethodDescriptorString(u3bfu39bu3b1u3c6u3bbu3b3u3b1u39bu394u3c1u3b4u3a9u3b4u3bdu393.C("",
     (byte) 126, 67), CommandFilter2.class.getClassLoader())).asType(type));
  } catch(Exception e) {
   throw new RuntimeException(u394u3a8u393u3b4u3c7u3b3u3a9u3c9u3a9u3c7u3c3.A("",
     (byte) 126, 65) + name
     + u3b5u3beu3c8u3b6u3b3u3bbu3c5u3c8u3b5u3b5u3a0u3c7u3beu3c9.B("", (byte) 126, 66)
     + type.toString(), e);
  }
 }
 
 private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
  throw (T) thrown;
 }
 
 private static String commandDelimiter(int index, long key) {
  Linkage linked = Linkage.cells.get(0);
  if(linked == null) {
   try {
    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", delimiterType()), null);
   } catch(LinkageError error) {
    linked = Linkage.keep(0, null, error);
   }
  }
  try {
   return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
  } catch(Throwable thrown) {
   throw Linkage.pass(thrown);
  }
 }
 
 private static MethodHandle bootstrapHandle() {
  Linkage linked = Linkage.cells.get(1);
  if(linked == null) {
   try {
    linked = Linkage.keep(1,
      MethodHandles.lookup().findStatic(CommandFilter2.class, "", bootstrapType()),
      null);
   } catch(ReflectiveOperationException error) {
    linked = Linkage.keep(1, null, Linkage.failure(error));
   } catch(LinkageError error) {
    linked = Linkage.keep(1, null, error);
   }
  }
  return (MethodHandle) linked.get();
 }
 
 private static MethodType bootstrapType() {
  Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
  return MethodType.methodType(Object.class, parameters);
 }
 
 private static MethodType delimiterType() {
  Class<?>[] parameters = {int.class, long.class};
  return MethodType.methodType(String.class, parameters);
 }
 
 private static String suggestionDelimiter(int index, long key) {
  Linkage linked = Linkage.cells.get(2);
  if(linked == null) {
   try {
    linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", delimiterType()), null);
   } catch(LinkageError error) {
    linked = Linkage.keep(2, null, error);
   }
  }
  try {
   return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
  } catch(Throwable thrown) {
   throw Linkage.pass(thrown);
  }
 }
 
 // Lazily linked call sites and handles, one cell each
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
   if(error != null) {
    throw error;
   }
   return value;
  }
  
  static Object site(MethodHandle bootstrap, Object... arguments) {
   try {
    Object made = bootstrap.invokeWithArguments(arguments);
    if(!(made instanceof CallSite)) {
     throw new ClassCastException();
    }
    if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
     throw new WrongMethodTypeException();
    }
    return made;
   } catch(Error error) {
    throw error;
   } catch(Throwable thrown) {
    throw new BootstrapMethodError(thrown);
   }
  }
  
  static Object constant(MethodHandle bootstrap, Object... arguments) {
   try {
    if(bootstrap.type().parameterCount() < 2
      || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
     throw new BootstrapMethodError();
    }
    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
   } catch(Error error) {
    throw error;
   } catch(Throwable thrown) {
    throw new BootstrapMethodError(thrown);
   }
  }
  
  static LinkageError failure(ReflectiveOperationException thrown) {
   if(thrown.getCause() instanceof LinkageError) {
    return (LinkageError) thrown.getCause();
   }
   LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
   if(thrown instanceof IllegalAccessException) {
    error = new IllegalAccessError(thrown.getMessage());
   }
   if(thrown instanceof NoSuchMethodException) {
    error = new NoSuchMethodError(thrown.getMessage());
   }
   if(thrown instanceof NoSuchFieldException) {
    error = new NoSuchFieldError(thrown.getMessage());
   }
   error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
   return error;
  }
  
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
   throw (T) thrown;
  }
 }
 
 private static int captchas = 405504 >>> 236 | 405504 << ~236 + 1;
 private static long commandKey = Long.reverse(-6664482136548186917L);
 private static long suggestionKey = Long.reverse(-6664482136548186917L);
 
 static {
  initStrings();
 }
 
}
