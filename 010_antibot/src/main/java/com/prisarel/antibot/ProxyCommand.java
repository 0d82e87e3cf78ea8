/*
 * Registers a proxy command under a ClassRef's name and aliases and forwards each invocation and
 * completion request to it, with the source, a username and whether the source is a player. For
 * non-player sources the username comes from an encrypted string table. A call site is linked
 * lazily through a bootstrap handle, and its target decrypts one table entry with a key derived
 * from a long, caching the plaintext. Each link is kept in a Linkage cell as either a value or the
 * LinkageError raised, so a failed link is rethrown later rather than retried.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ProxyCommand implements TaskLifecycle, SimpleCommand {

   private final ProxyServer proxy;
   private final ClassRef<?> command;

   @Override
   public void end() {
      // Uses the same name that begin registered under.
      this.proxy.getCommandManager().unregister(this.command.getName());
   }

   @Override
   public void begin() {
      CommandManager manager = this.proxy.getCommandManager();
      // The primary name comes from getName and the aliases from getNames. Registering this object
      // with the meta routes both execute and suggest here.
      CommandMeta meta = manager.metaBuilder(this.command.getName()).aliases(this.command.getNames().toArray(new String[]{})).build();
      manager.register(meta, this);
   }

   @Override
   public void execute(Invocation invocation) {
      CommandSource source = invocation.source();
      boolean player = source instanceof Player;
      // A player is named by its username. Any other source, such as the console, gets table entry
      // nonPlayerNameIndex, which is decrypted on first use.
      String username = player ? ((Player) source).getUsername() : resolveSourceName(nonPlayerNameIndex, nonPlayerNameKey);
      this.command.dispatch(source, username, player, invocation.alias(), invocation.arguments());
   }

   @Override
   public List<String> suggest(Invocation invocation) {
      CommandSource source = invocation.source();
      boolean player = source instanceof Player;
      // Uses the second table entry. Its key is stored split between suggestNameKey and
      // suggestNameKeyMask and is recombined with XOR here, so both fields must change together.
      String username = player ? ((Player) source).getUsername() : resolveSourceNameAlt(suggestNameIndex, suggestNameKey ^ suggestNameKeyMask);
      // A result that is not a List fails here with ClassCastException; element types are not
      // checked.
      List<String> completions = (List<String>) this.command.dispatchForResult(source, username, player, invocation.alias(), invocation.arguments());
      // A null result becomes an empty list, so the proxy never receives null completions.
      return completions != null ? completions : Collections.emptyList();
   }

   // Encrypted string table; entries are decrypted lazily by a(int, long).
   private static long seed = -7846633225558712089L;
   /**
    * Base64 ciphertexts filled by the static block and indexed by the stringId passed to a.
    */
   private static String[] encodedStrings;
   /**
    * Plaintext cache parallel to encodedStrings; a null slot means the entry has not been
    * decrypted yet.
    */
   private static String[] decodedStrings;

   private static int decodedCount = Integer.reverse(1073741824);
   /**
    * The static block writes encodedStrings[0] and [1], so this count must stay at least two.
    */
   private static int encodedCount = (67108864 >>> 185 | 67108864 << -185) & ~0;

   static {
      decodedStrings = new String[decodedCount];

      encodedStrings = new String[encodedCount];

      {
         try {

            long key = seed ^ 0xde3dd85960baa22bL;

            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] desKey = new byte[8];

            // Splits the long into eight big-endian bytes. Shifting left by i*8 and then unsigned
            // right by 56 keeps byte i counted from the top, so 0x0102030405060708 yields 01, 02
            // up to 08.
            desKey[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
               desKey[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));

            // With i fixed at 1 the body runs once, for stringId 0, which fills encodedStrings[0]
            // and [1].
            for (int i = 1, stringId = 0; stringId < i; stringId++) {
               switch (stringId) {
                  case 0: {
                     encodedStrings[0] = ByteStringDecoder.decode("", (byte) 29, 67);
                     encodedStrings[1] = DescriptorDecoder2.decode("", (byte) 29, 68);

                     break;
                  }

                  case 1: {
                     encodedStrings[0] = LookupMessages.decode("", (byte) 29, 67);
                     encodedStrings[1] = MessageDecoder.decode("", (byte) 29, 69);

                     break;
                  }

                  case 2: {
                     encodedStrings[0] = DebugTextDecoder.decode("", (byte) 29, 66);

                     break;
                  }

                  case 4: {
                     encodedStrings[0] = CipherErrorMessages.decode("", (byte) 29, 68);

                     break;
                  }
               }
            }
         } catch (Throwable throwable) {
            // The throwable is rethrown unchanged. If it is not an Error, the JVM reports it as
            // ExceptionInInitializerError and the class cannot be used.
            throw sneakyThrow(throwable);
         }
      }
   }

   private static int nonPlayerNameIndex = 0;
   /**
    * Key for entry 0; a further mixes it with 5 and the fixed constant.
    */
   private static long nonPlayerNameKey = Long.reverse(5117729415661672649L);
   private static int suggestNameIndex = 1;
   private static long suggestNameKey = Long.reverse(-1799799611979409207L);
   private static long suggestNameKeyMask = Long.reverse(-6917529027641081856L);

   // Looked up by this name from the call-site bootstrap.
   private static String a(int stringId, long keyFactory) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

      // The key depends only on the argument and not on seed, so each entry can be decrypted under
      // its own key.
      long key = keyFactory ^ 5 ^ 0xde3dd85960baa22bL;

      // Decryption runs only on the first request; later calls return the cached plaintext without
      // using the cipher.
      if (decodedStrings[stringId] == null) {

         final Cipher cipher;

         final SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherSetupMessages.decode("", (byte) 77, 68));
         }

         byte[] desKey = new byte[8];
         desKey[0] = (byte) (key >>> 56);

         for (int i = 1; i < 8; i++) {
            desKey[i] = (byte) (key << i * 8 >>> 56);
         }

         cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));

         // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. A mismatched
         // key usually surfaces as BadPaddingException, which this method declares.
         decodedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringId])), StandardCharsets.UTF_8);
      }

      return decodedStrings[stringId];
   }

   // Bootstrap for the string call sites: binds them to a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Resolves a static method of this class from a one-byte name and a decoded descriptor,
         // adapts it with asType to the type the call site requests, and wraps it in a
         // MutableCallSite.
         return new MutableCallSite(lookup.findStatic(ProxyCommand.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 81, 67),
                     ProxyCommand.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message names the call site and its type, and the cause is kept.
         throw new RuntimeException(LinkFailureMessages.decode("", (byte) 81, 70) + name
               + LinkFailureSeparators.decode("", (byte) 81, 70) + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      // Erasure makes the cast a no-op, so the original throwable, even a checked one, propagates
      // without wrapping. The RuntimeException return type only lets callers write throw.
      throw (T) t;
   }

   /**
    * One lazily filled slot per link: 0 for resolveSourceName's call site, 1 for the bootstrap
    * handle, 2 for resolveSourceNameAlt's call site.
    */
   private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

   private static String resolveSourceName(int index, long key) {
     Linkage linked = cells.get(0);
     if (linked == null) {
       try {
         // The bootstrap receives this class's lookup, a name and the (int, long) to String type
         // that invokeExact below relies on.
         linked = Linkage.keep(0, Linkage.site(resolveBootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
       } catch (LinkageError error) {
         linked = Linkage.keep(0, null, error);
       }
     }
     try {
       // invokeExact needs exactly int, long and the String cast; changing any of them fails with
       // WrongMethodTypeException. Errors, including a stored LinkageError, propagate unchanged
       // through pass.
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
     } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
     }
   }

   private static MethodHandle resolveBootstrapHandle() {
     Linkage linked = cells.get(1);
     if (linked == null) {
       try {
         // Looked up with bootstrapType, which is (Lookup, String, MethodType) to Object, matching
         // bootstrap's signature.
         linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ProxyCommand.class, "", bootstrapType()), null);
       } catch (ReflectiveOperationException error) {
         // Reflective failures are turned into LinkageError subtypes so they can be stored in the
         // cell and rethrown later.
         linked = Linkage.keep(1, null, Linkage.failure(error));
       } catch (LinkageError error) {
         linked = Linkage.keep(1, null, error);
       }
     }
     return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
     Class<?>[] parameters = new Class<?>[] {
       MethodHandles.Lookup.class,
       String.class,
       MethodType.class
     };
     return MethodType.methodType(Object.class, parameters);
   }

   // Holds a lazily linked value or the error raised while linking it.
   private final static class Linkage {
     final Object value;
     final LinkageError error;
     Linkage(Object v, LinkageError e) { value = v; error = e; }

     static Linkage keep(int i, Object t, LinkageError e) {
       // Only the first result is stored. A thread that loses the race returns the winner's entry,
       // so all callers see one link.
       cells.compareAndSet(i, null, new Linkage(t, e));
       return cells.get(i);
     }

     Object get() {
       // A stored failure is rethrown on every access, so linking is never retried.
       if (error != null) throw error;
       return value;
     }

     static Object site(MethodHandle bootstrap, Object... arguments) {
       try {
         Object r = bootstrap.invokeWithArguments(arguments);
         // Rejects a result that is not a CallSite or whose target type differs from arguments[2],
         // the requested MethodType. Errors pass through, and any other throwable is wrapped in
         // BootstrapMethodError.
         if (!(r instanceof CallSite)) throw new ClassCastException();
         if (!((CallSite) r).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
         return r;
       } catch (Error e) { throw e; }
         catch (Throwable t) { throw new BootstrapMethodError(t); }
     }

     static Object constant(MethodHandle bootstrap, Object... arguments) {
       try {
         MethodType t = bootstrap.type();
         if (t.parameterCount() < 2 || t.parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
         return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
       } catch (Error e) { throw e; }
         catch (Throwable t) { throw new BootstrapMethodError(t); }
     }

     static LinkageError failure(ReflectiveOperationException thrown) {
       // A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
       // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       // NoSuchFieldError, and anything else to IncompatibleClassChangeError.
       if (thrown.getCause() instanceof LinkageError) {
         return (LinkageError) thrown.getCause();
       }
       LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
       if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
       if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
       if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
       // The cause is the exception's own cause when present, otherwise the exception itself.
       error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
       return error;
     }

     static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
  }
  private static MethodType stringDecodeType() {
     Class<?>[] octets = { int.class, long.class };
    // The (int, long) to String shape shared by a and by both name resolvers.
    return MethodType.methodType(String.class, octets);
  }

  private static String resolveSourceNameAlt(int index, long key) {
    // Same steps as resolveSourceName but with cell 2, so the suggest path links and caches its
    // own call site.
    Linkage linked = cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(resolveBootstrapHandle(), MethodHandles.lookup(), "", stringDecodeType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }
}
