/*
 * Adapts a Velocity console command source to the CommandBridge interface, sending commands to the
 * proxy's command manager, turning legacy section-sign text with hex colors into components, and
 * forwarding permission checks. The static initializer sets the numeric fields, sizes both string
 * arrays, fills the encrypted strings and builds the serializer last. getName gets its value
 * through a method-handle call site: invokeDecryptString links the site once through the bootstrap
 * handle and caches it in CallSiteLinkage. The site's target, a(int, long), derives a DES key from
 * its long argument, decrypts the Base64 entry for the given id and caches the plaintext per id.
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

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Lombok generates a private constructor over the two final instance fields, so instances are made
 * only through create.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ProxyCommandSender implements CommandBridge {

    /**
     * Built once in the static initializer and shared by every instance; sendMessage depends on it
     * being set.
     */
    private static final LegacyComponentSerializer serializer;

    private final ProxyServer proxy;
    private final ConsoleCommandSource sender;

    // Looked up by name "a" from the call-site bootstrap below
    private static String a(int stringId, long keyPart2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two constants, and the resulting 64 bits become the
        // eight DES key bytes below.
        long k = keyPart2 ^ 114L ^ 0x93cb03b6a457d256L;

        // Plaintext is cached per id, so the cipher work runs only while the slot is null; two
        // threads arriving together may each decrypt and write the same slot.
        if (decryptedCache[stringId] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or the key factory is wrapped in an unchecked
                // RuntimeException.
                throw new RuntimeException(KeyedTextDecoder.decode("", (byte) 3, 70));
            }
            // The key is split big-endian: shifting left by 8*i and then unsigned right by 56
            // isolates byte i, for example bits 48 to 55 when i is 1.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((k << (i * 8)) >>> 56);
            }
            // An all-zero eight-byte IV, one DES block wide, is used.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; an id outside the
            // array bounds throws before any of this runs.
            decryptedCache[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])),
                    StandardCharsets.UTF_8);
        }

        return decryptedCache[stringId];
    }

    private static int commandPrefix;

    public static ProxyCommandSender create(ProxyServer proxy, ConsoleCommandSource sender) {
        return new ProxyCommandSender(proxy, sender);
    }

    private static int bootstrapCount;

    @Override
    public <T> T getSender() {
        // The cast is unchecked, so the caller chooses T and a wrong choice fails as a
        // ClassCastException where the result is used.
        return (T) sender;
    }

    @Override
    public String getName() {
        // The XOR of the two static key parts is passed as the long that a mixes into its key.
        return invokeDecryptString(callSiteIndex, keyPartA ^ keyPartB);
    }

    // Bootstrap that links a call site to a(int, long)
    private static Object linkDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The found static method is adapted to the requested type with asType and wrapped in a
        // MutableCallSite; any failure becomes a RuntimeException that carries the requested name
        // and type.
        try {
            return new MutableCallSite(lookup.findStatic(ProxyCommandSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder8.decode("", (byte) 69, 67),
                            ProxyCommandSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("", (byte) 69, 67) + name
                    + TextDecoder.decode("", (byte) 69, 68) + type.toString(), e);
        }
    }

    private static int prefixLength;

    private static int minCommandLength = Integer.reverse(1073741824);

    private static long cipherKey;

    private static int callSiteIndex;

    private static int cacheSize;

    private static long keyPartB;

    private static String[] decryptedCache;

    private static String[] encryptedStrings;

    private static int firstCharIndex = 0 >>> 201 | 0 << ~201 + 1;

    private static long keyPartA;

    /**
     * Called from the static block only after encryptedStrings is allocated, because it writes
     * into slot 0.
     */
    private static void initStrings() {
        try {
            cipherKey = -8669700811795459684L;
            // The key is XORed with the same constant that a uses before its bytes are split out.
            long key = cipherKey ^ 0x93cb03b6a457d256L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int switchKey = 1;

            // The loop index selects one case per pass, and each case writes slot 0.
            for (int i = 0; i < switchKey; i++) {
                switch (i) {

                    case 0:
                        encryptedStrings[0] = EncodedStringDecoder.decode("",
                                (byte) 77, 70);
                        break;

                    case 1:
                        encryptedStrings[0] = StringDecoder8.decodeText("",
                                (byte) 77, 65);
                        break;

                    case 2:
                        encryptedStrings[0] = ChannelStringsE.decode("",
                                (byte) 77, 70);
                        break;

                    case 4:
                        encryptedStrings[0] = StringDecoder7.decode("",
                                (byte) 77, 70);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Checked throwables escape undeclared; when thrown from the static initializer, a
            // non-Error reaches callers as an ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    @Override
    public void executeCommand(String command) {
        // The short-circuit && evaluates the length test before charAt reads the character.
        if (command.length() >= minCommandLength && command.charAt(firstCharIndex) == commandPrefix) {
            command = command.substring(prefixLength);
        }
        // The returned future is discarded, so a failing command is not reported back to the
        // caller here.
        proxy.getCommandManager().executeImmediatelyAsync(sender, command);
    }

    /**
     * Generic erasure lets any throwable be thrown without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
    }

    private static String invokeDecryptString(int stringId, long keyPart2) {
      // Cell 0 holds the linked call site; the first caller links it, and keep makes exactly one
      // result win a race.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
        // A LinkageError is stored, so later calls rethrow that same error instead of linking
        // again.
        try { linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); }
        catch (LinkageError error) { linked = CallSiteLinkage.keep(0, null, error); }
      }
      // invokeExact needs a target of exactly (int, long)String, which site checks against
      // decryptType before the site is cached.
      try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, keyPart2); }
      catch (Throwable throwable) { throw CallSiteLinkage.pass(throwable); }
    }

    private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle, and failure turns reflective exceptions into the
      // matching LinkageError.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
        try { linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyCommandSender.class, "", bootstrapType()), null); }
        catch (ReflectiveOperationException error) { linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error)); }
        catch (LinkageError error) { linked = CallSiteLinkage.keep(1, null, error); }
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

    private static final class CallSiteLinkage {
      /**
       * Slot 0 holds the call site and slot 1 the bootstrap handle; each slot is set at most once.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
        // compareAndSet from null keeps the first stored result, even an error, and every caller
        // returns the winning entry.
        cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
        return cells.get(index);
      }

      Object get() {
        // A stored error is rethrown on every access.
        if (this.error != null) {
          throw this.error;
        }
        return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          Object made = bootstrap.invokeWithArguments(arguments);
          // The arguments are lookup, name and type, so arguments[2] is the requested MethodType
          // that the target must equal.
          if (!(made instanceof CallSite)) { throw new ClassCastException(); }
          if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
          return made;
        } catch (Error error) { throw error; }
        catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          // The bootstrap must take at least two parameters with a Lookup first; its result goes
          // through identity on arguments[2], which casts it to that class.
          if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error error) { throw error; }
        catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
      }

      static LinkageError failure(ReflectiveOperationException failure) {
        // An existing LinkageError cause is returned as is; otherwise later instanceof checks
        // replace the default IncompatibleClassChangeError, and the cause is the underlying cause
        // or the exception itself.
        if (failure.getCause() instanceof LinkageError) { return (LinkageError) failure.getCause(); }
        LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
        if (failure instanceof IllegalAccessException) { error = new IllegalAccessError(failure.getMessage()); }
        if (failure instanceof NoSuchMethodException) { error = new NoSuchMethodError(failure.getMessage()); }
        if (failure instanceof NoSuchFieldException) { error = new NoSuchFieldError(failure.getMessage()); }
        error.initCause(failure.getCause() == null ? failure : failure.getCause());
        return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }

    static {
        // Order matters: the numeric fields are set before the arrays they size, and the arrays
        // exist before initStrings writes one and a reads the other.
        commandPrefix = (-268435454 >>> 220 | -268435454 << -220) & ~0;
        prefixLength = (8388608 >>> 23 | 8388608 << ~23 + 1) & ~0;
        callSiteIndex = Integer.reverse(0);
        keyPartA = Long.reverse(4145598838139319777L);
        keyPartB = Long.reverse(5620492334958379008L);
        cacheSize = (134217728 >>> 123 | 134217728 << -123) & ~0;
        bootstrapCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[bootstrapCount];
        initStrings();
        // Legacy section-sign format with hex color support, built after the string setup.
        serializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    @Override
    public void sendMessage(String message) {
        // Legacy-formatted text is parsed into a component before it is sent to the console.
        sender.sendMessage(serializer.deserialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Delegates directly to the wrapped source's permission check.
        return sender.hasPermission(permission);
    }
}
