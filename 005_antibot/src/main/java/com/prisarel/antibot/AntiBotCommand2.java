package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class AntiBotCommand2 implements PlayerSession, SimpleCommand {
   private static long keyPartA = Long.reverse(8569379639624434027L);
   private static int index0;
   private static int encodedCount = Integer.reverse(1073741824);
   private static String[] encodedStrings;
   private static long desKey;
   private static int decodedCount = Integer.reverse(1073741824);
   private static String[] decodedStrings;
   private static long keyPartB = Long.reverse(-2738188573441261568L);
   private static int aliasCount = 0 >>> 142 | 0 << ~142 + 1;
   private static int indexBase = (1073741824 >>> 190 | 1073741824 << -190) & ~0;
   private static int indexMask = Integer.reverse(-1);
   private static long keyPartC = Long.reverse(-5986254356037009045L);
   private final ClassKey<?> handler;
   private final ProxyServer proxy;

   public void execute(Invocation invocation) {
      this.runCommand(invocation);
   }

   public void runCommand(Invocation invocation) {
      CommandSource sender = invocation.source();
      boolean isPlayer = sender instanceof Player;
      String senderName = isPlayer?((Player)sender).getUsername():decodeSiteA(index0, keyPartA ^ keyPartB);
      this.handler.runCheck(sender, senderName, isPlayer, invocation.alias(), invocation.arguments());
   }

   @Override
   public void onStart() {
      CommandManager commandManager = this.proxy.getCommandManager();
      commandManager.register(commandManager.metaBuilder(this.handler.getCheckName()).aliases((String[])this.handler.getEntries().toArray(new String[aliasCount])).build(), this);
   }

   @Override
   public void onStop() {
      this.proxy.getCommandManager().unregister(this.handler.getCheckName());
   }

   @Generated
   public AntiBotCommand2(ProxyServer proxyServer, ClassKey<?> command) {
      this.proxy = proxyServer;
      this.handler = command;
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(AntiBotCommand2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptor13.F("", (byte)116, 70), AntiBotCommand2.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(DecoderTen.D("", (byte)116, 68) + name + DecoderFive.E("", (byte)116, 69) + type.toString(), e);
      }
   }

   private static void initStrings() {
      try {
         desKey = -2989859446975285394L;
         long key = desKey ^ 0x52d16797a3d9d51fL;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int step = 0;
         int stepCount = 1;

         label116:
         while(true) {
            while(true) {
               if (step >= stepCount) {
                  break label116;
               }

               switch(step) {
               case 0:
                  encodedStrings[0] = StringCipherGamma.C("", (byte)18, 67);
                  encodedStrings[1] = StringDecoderSix.E("", (byte)18, 69);
                  break;
               case 1:
                  encodedStrings[0] = StringDecryptor3.D("", (byte)18, 68);
                  encodedStrings[1] = ErrorMessageDecoder.B("", (byte)18, 66);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoderSix.F("", (byte)18, 70);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  encodedStrings[0] = DescriptorDecoder.B("", (byte)18, 66);
                  break;
               }

               ++step;
            }
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // The name is looked up by the call-site bootstrap, so it has to stay "a".
   private static String a(int index, long encryptedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = encryptedKey ^ 91L ^ 0x52d16797a3d9d51fL;
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecryptor3.B("", (byte)113, 66));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   public List suggest(Invocation invocation) {
      return this.suggestArguments(invocation);
   }

   public List<String> suggestArguments(Invocation invocation) {
      CommandSource sender = invocation.source();
      boolean isPlayer = sender instanceof Player;
      String senderName = isPlayer?((Player)sender).getUsername():decodeSiteB(indexBase & indexMask, keyPartC);
      List suggestions = this.handler.checkAndCollect(sender, senderName, isPlayer, invocation.alias(), invocation.arguments());
      return suggestions != null?suggestions:Collections.emptyList();
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String decodeSiteA(int index, long key) {
      CallSiteCell cell;
      if ((cell = (CallSiteCell)CallSiteCell.cells.get(0)) == null) {
         try {
            cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteCell cell;
      if ((cell = (CallSiteCell)CallSiteCell.cells.get(1)) == null) {
         try {
            cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AntiBotCommand2.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            cell = CallSiteCell.keep(1, (Object)null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decodeType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decodeSiteB(int index, long key) {
      CallSiteCell cell;
      if ((cell = (CallSiteCell)CallSiteCell.cells.get(2)) == null) {
         try {
            cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            cell = CallSiteCell.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   static {
      index0 = Integer.reverse(0);
      encodedStrings = new String[encodedCount];
      decodedStrings = new String[decodedCount];
      initStrings();
   }

   private static final class CallSiteCell {
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (CallSiteCell)null, new CallSiteCell(value, error));
         return (CallSiteCell)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            if ((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite) {
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }

               return made;
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
