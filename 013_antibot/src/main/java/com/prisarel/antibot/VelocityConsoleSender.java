/*
 * Adapts a Velocity console command source to the plugin's CommandSender2 interface. Permission
 * checks, messages and commands pass through to the wrapped source and proxy, and message text is
 * parsed from legacy section-sign format with hex colors into Adventure components first. getName
 * gets its string through a lazily built MutableCallSite whose target is a(int, long): invokeSite
 * links the site once through bootstrap and stores it in an IndyLinkage cell, and a decrypts a
 * Base64 DES ciphertext that the static initializer stored through initStrings, then caches the
 * plaintext. The static initializer depends on the field initializers above it having already run.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class VelocityConsoleSender implements CommandSender2 {

    private static final LegacyComponentSerializer serializer = LegacyComponentSerializer.legacySection()
            .toBuilder().hexColors()
            .build();

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap().
    private static String a(int string, long timestamp) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long, after these two XORs, supplies the eight key bytes.
        timestamp ^= 0x31;
        timestamp ^= 0x4D485513386B3E15L;
        // A null slot means the string has not been decrypted yet; later calls return the cached
        // plaintext without touching the cipher.
        if (decryptedStrings[string] == null) {
            Cipher instanceCC = null;
            SecretKeyFactory instanceCC2 = null;
            try {
                instanceCC = (Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8)));
                instanceCC2 = (SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8)));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception, so
                // callers of a see no checked exception from this step.
                throw new RuntimeException(MessageCatalogR.decode("", (byte) 98, 70));
            }
            // Splits the long big-endian: shifting left by 8k and then unsigned right by 56
            // isolates byte k, e.g. 0x0102030405060708 gives 0x01 at k=0 and 0x02 at k=1.
            final byte[] timestampCC = new byte[8];
            timestampCC[0] = (byte) (timestamp >>> 56);
            for (int k = 1; k < 8; k++) {
                timestampCC[k] = (byte) (timestamp << k * 8 >>> 56);
            }
            final var kgCC = new DESKeySpec(timestampCC);
            final var pCC = new IvParameterSpec(new byte[8]);
            instanceCC.init(Cipher.DECRYPT_MODE, instanceCC2.generateSecret(kgCC), pCC);
            // The Base64 text is decoded, decrypted, read as UTF-8 and cached in the same slot
            // index.
            decryptedStrings[string] = new String(instanceCC.doFinal(Base64.getDecoder().decode(encryptedStrings[string])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[string];
    }

    private static void initStrings() {
        try {
            timestamp = -6125324162324828083L;

            long seed = timestamp ^ 0x4D485513386B3E15L;
            Cipher instance5 = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory instance6 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] timest = new byte[8];
            timest[0] = (byte) (seed >>> 56);
            for (int k = 1; k < 8; k++) {
                timest[k] = (byte) (seed << k * 8 >>> 56);
            }
            final var keyGenerator = new DESKeySpec(timest);
            final var ParameterSpec = new IvParameterSpec(new byte[8]);
            instance5.init(Cipher.DECRYPT_MODE, instance6.generateSecret(keyGenerator), ParameterSpec);
            // j only takes the value 0, so the loop stores one ciphertext in slot 0.
            for (int j = 0; j < 1; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = MessageCatalogS.decode("", (byte) 126, 66);
                        break;

                    case 4:
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 126, 67);
                        break;

                    case 1:
                        encryptedStrings[0] = MessageCatalogA.decode("", (byte) 126, 65);
                        break;

                    case 2:
                        encryptedStrings[0] = MessageCatalogE.decode("", (byte) 126, 69);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, propagates unwrapped and fails class initialization.
            throw rethrowUnchecked(t);
        }
    }

    private final ProxyServer proxy;
    private final ConsoleCommandSource source;

    /**
     * Private, so instances come only from create.
     */
    private VelocityConsoleSender(ProxyServer proxy, ConsoleCommandSource source) {
        this.proxy = proxy;
        this.source = source;
    }

    public static VelocityConsoleSender create(ProxyServer proxy, ConsoleCommandSource source) {
        return new VelocityConsoleSender(proxy, source);
    }

    @Override
    public boolean hasPermission(String permission) {
        return source.hasPermission(permission);
    }

    /**
     * The cast is unchecked; a wrong T surfaces as a ClassCastException where the caller uses the
     * result.
     */
    @Override
    public <T> T getSender() {
        return (T) source;
    }

    @Override
    public void sendMessage(String message) {
        source.sendMessage(serializer.deserialize(message));

    }

    @Override
    public void executeCommand(String command) {
        // Strips a leading '/' before dispatching.
        if (command.length() >= minLength && command.charAt(charIndex) == prefixChar) {
            command = command.substring(substringStart);
        }
        // Dispatch is asynchronous, and the returned future is discarded, so success or failure is
        // not reported to the caller.
        proxy.getCommandManager().executeImmediatelyAsync(source, command);
    }

    @Override
    public String getName() {
        // xorMask is 0, so the AND with mask gives 0, which selects the single cache slot.
        return invokeSite(xorMask & mask, key);
    }

    /**
     * Reversing Integer.MIN_VALUE moves its top bit to bit 0, giving 1, so the substring drops
     * exactly one character.
     */
    private static int substringStart = Integer.reverse(Integer.MIN_VALUE);
    private static int prefixChar = Integer.reverse(-201326592);
    /**
     * Java uses only the low five bits of an int shift distance: 160 & 31 and -160 & 31 are both
     * 0, so the result is 2 | 2 = 2, and a command made only of the prefix character is dispatched
     * unchanged.
     */
    private static int minLength = (2 >>> 160 | 2 << ~160 + 1) & ~0;
    private static int charIndex = Integer.reverse(0) & ~0;
    /**
     * Slot i caches the plaintext of encryptedStrings slot i.
     */
    private static final String[] decryptedStrings;
    private static final String[] encryptedStrings;
    private static long timestamp;

    // Bootstrap for the string call site; binds it to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            // asType adapts the found method to the call-site type t and throws if the two types
            // are incompatible.
            return new MutableCallSite(l.findStatic(VelocityConsoleSender.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderEleven.decode("", (byte) 57, 69), VelocityConsoleSender.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            // The message includes the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(StringDecoderTwo.decode("", (byte) 57, 68) + n + MessageCatalogV.decode("", (byte) 57, 66) + t.toString(), e);
        }
    }

    /**
     * Shift distances 124 & 31 = 28 and -124 & 31 = 4 give 0xF | 0xFFFFFFF0, so every bit is set.
     */
    private static int mask = -1 >>> 124 | -1 << ~124 + 1;
    private static int xorMask = Integer.reverse(0);
    /**
     * Passed to a as its long argument, the source of the DES key.
     */
    private static long key = Long.reverse(4471864754043780949L);

    /**
     * Both reverse to 1: one cache slot and one ciphertext slot.
     */
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    private static int bundleSize = Integer.reverse(Integer.MIN_VALUE);

    static {
        // Static initialization follows textual order, so cacheSize and bundleSize already hold 1
        // here; placing this block above them would size both arrays at 0.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[bundleSize];
        // initStrings writes encryptedStrings[0], so the arrays must exist first.
        initStrings();
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked throwables escape
     * undeclared; the method never returns normally, and its return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeSite(int val, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup, an empty name and the (int, long) to String
                // type.
                linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so each later call rethrows the same error
                // without retrying.
                linked = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact (int, long) to String match, which site already verified
            // against this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(val, key);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The bootstrap method handle is cached in cell 1 after the first lookup.
                linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityConsoleSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError before caching.
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }


  private static MethodType decryptType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }
  private static final class IndyLinkage {

    /**
     * Cell 0 holds the linked call site and cell 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;

    IndyLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static IndyLinkage keep(int index, Object value, LinkageError error) {
      // compareAndSet writes only into an empty cell, so in a race the first stored result,
      // success or failure, wins and is returned to both threads.
      cells.compareAndSet(index, null, new IndyLinkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object...staticArgs) {
      try {
        Object result = bootstrap.invokeWithArguments(staticArgs);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        // staticArgs[2] is the expected MethodType; the site's target must match it exactly.
        if (!((CallSite)result).getTarget().type().equals(staticArgs[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object...staticArgs) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=
            MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        var type = (Class<?>)staticArgs[2];
        // identity(type).invoke casts the bootstrap result to the class given as staticArgs[2].
        return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(staticArgs));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A cause that is already a LinkageError is returned as is.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError result;
      // IncompatibleClassChangeError is the default; e.g. a NoSuchMethodException becomes a
      // NoSuchMethodError with the same message, whose cause is the exception itself when it has
      // none.
      result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * Rethrows the fault unwrapped, like rethrowUnchecked.
     */
    static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {

      throw (T)fault;
    }

  }

}
