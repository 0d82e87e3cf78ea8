/*
 * Serializes a Bukkit Location to a DataOutputStream as the world name, x, y and z doubles, and
 * yaw and pitch floats, and reads the same sequence back, returning null when the named world is
 * not loaded. The message thrown for a Location without a world comes from siteString. siteString
 * links a MutableCallSite through the bootstrap method c to the static method a, which decrypts a
 * Base64 entry placed in encodedStrings by the static initializer and caches the text in
 * decodedStrings. CallSiteLinkage holds the linked call site and the bootstrap handle, or the
 * LinkageError from linking them, in two atomic slots, so linking is attempted once.
 */
package com.prisarel.antibot;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class LocationSerializer {

    // Bootstrap method; looked up by its name "c" in bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        // The target is found through the caller's lookup, using a descriptor produced by
        // TextDecoder. It is then adapted with asType to the requested methodType, so
        // CallSiteLinkage.site sees a target type equal to it.
        try {
            return new MutableCallSite(lookup.findStatic(LocationSerializer.class,
			new String(new byte[]{97},StandardCharsets.UTF_8),
			MethodType.fromMethodDescriptorString(TextDecoder.decodeText("\u0514\u0536\u0538\u0518\u053c\u055b\u0553\u0569\u0555\u0524\u0562\u0558\u0566\u0560\u0529\u054e\u0570\u056f\u0567\u056d\u0567\u053c", (byte) 48, 70),
			LocationSerializer.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException carrying the requested
            // name and type. It is not an Error, so CallSiteLinkage.site wraps it in
            // BootstrapMethodError.
            throw new RuntimeException(TextDecoder.decodeMessage("\u04a8\u04b5\u04b4\u0477\u04b7\u04b3\u04ae\u04b7\u04c2\u04b1\u047e\u04b1\u04bf\u04c6\u04bc\u04b6\u04c4\u04ca\u0486\u07f3\u0819\u0823\u0815\u0821\u07f1\u0801\u0802\u049a", (byte) 48, 68) + methodName + SymbolDecoder.decode("\u0119", (byte) 48, 66) + methodType.toString(), e);
        }
    }

    // String decoder; resolved by its name "a" from the bootstrap method c.
    private static String a(int arrayIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants to form the key material. The cache is keyed only
        // by arrayIndex, so a later call with a different seed still gets the text stored first.
        long l = seed ^ 0x19L ^ 0xbe5fcd9020f26e6eL;
        if (decodedStrings[arrayIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (8 + 60), (byte) (33 + 36), (byte) (36 + 47), (byte) (37 + 10), (byte) (65 + 2), (byte) (41 + 25), (byte) (20 + 47), 47, (byte) (7 + 73), (byte) (9 + 66), (byte) (39 + 28), (byte) (55 + 28), (byte) (50 + 3), (byte) (3 + 77), (byte) (39 + 58), (byte) (95 + 5), 100, (byte) (95 + 10), (byte) (49 + 61), (byte) (73 + 30)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (62 + 6), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u0793\u07b9\u07c3\u07b5\u07c1\u0791\u07a1\u07a2", (byte) 16, 68));
            }

            byte[] keyBytes = new byte[8];
            // The key bytes are l in big-endian order. Byte 0 is bits 63 to 56; for index 1,
            // shifting left by 8 and then right by 56 yields bits 55 to 48, and so on down to
            // index 7, which gives bits 7 to 0.
            keyBytes[0] = (byte) ((int) (l >>> 56));

            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) ((int) (l << index * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // The entry must be Base64 text, since it goes through Base64.getDecoder(). The
            // decrypted bytes are read as UTF-8, and cipher failures surface as the declared
            // exceptions.
            decodedStrings[arrayIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[arrayIndex])), StandardCharsets.UTF_8);
        }

        return decodedStrings[arrayIndex];
    }

    /**
     * Reads the fields in exactly the order writeLocation writes them, so any other layout
     * misreads every later field. The end of the stream throws EOFException from a read.
     */
    @CheckReturnValue
    @Nullable
    public Location readLocation(DataInputStream dataInputStream) {
        try {
            String worldName = dataInputStream.readUTF();
            double x = dataInputStream.readDouble();
            double y = dataInputStream.readDouble();
            double z = dataInputStream.readDouble();
            float yaw = dataInputStream.readFloat();
            float pitch = dataInputStream.readFloat();
            World world = Bukkit.getServer().getWorld(worldName);
            return world != null ? new Location(world, x, y, z, yaw, pitch) : null;
        } catch (Throwable thrown) {
            // rethrow lets checked exceptions such as IOException leave without a throws clause or
            // a wrapper.
            throw rethrow(thrown);
        }
    }

    /**
     * Writes a 2-byte length plus the modified UTF-8 name, then 3 × 8 bytes of coordinates and 2 ×
     * 4 bytes of angles. For a world named "world" that is 2 + 5 + 24 + 8 = 39 bytes.
     */
    public void writeLocation(Location location, DataOutputStream dataOutputStream) {
        try {
            World world = location.getWorld();
            // Only the world name is stored, so a Location without a world cannot be written. The
            // index passed is seedA & seedB, which is 0 & -1 = 0.
            if (world == null) {
                throw new IllegalArgumentException(siteString(LocationSerializer.seedA & LocationSerializer.seedB, LocationSerializer.siteKey));
            }

            dataOutputStream.writeUTF(world.getName());
            dataOutputStream.writeDouble(location.getX());
            dataOutputStream.writeDouble(location.getY());
            dataOutputStream.writeDouble(location.getZ());
            dataOutputStream.writeFloat(location.getYaw());
            dataOutputStream.writeFloat(location.getPitch());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

   private static int seedA = Integer.reverse(0) ;
   
   private static long siteKey =  Long.reverse(3552558208735563422L) ;
   
   /**
    * Rotating the all-ones int by any distance leaves every bit set, so seedB is -1.
    */
   private static int seedB = (0xFFFFFFFF >>> 148 | 0xFFFFFFFF << -148) & 0xFFFFFFFF;
   
   private static long cipherKey;
   
   /**
    * cacheSize and stringCount size decodedStrings and encodedStrings. Both are 1, so any index
    * other than 0 throws ArrayIndexOutOfBoundsException in a.
    */
   private static int cacheSize = 1;
   
   private static int stringCount = 1;
   
   private static String[] decodedStrings = new String[cacheSize];
   
   private static String[] encodedStrings = new String[stringCount];

   static {
      // Static initializers run in textual order, so the arrays above already exist here. Moving
      // this block above them would make loadStrings write into a null encodedStrings.
      loadStrings();
   }

   /**
    * A failure here leaves class initialization through rethrow, so the JVM raises
    * ExceptionInInitializerError and the class cannot be used afterwards.
    */
   private static void loadStrings() {
      try {
         cipherKey = 8751384519256093333L;
         long l = cipherKey ^ 0xbe5fcd9020f26e6eL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(11 + 57), (byte)(47 + 22), (byte)(17 + 66), (byte)(45 + 2), (byte)(28 + 39), (byte)(22 + 44), (byte)(23 + 44), (byte)(41 + 6), (byte)(75 + 5), 75, (byte)(65 + 2), (byte)(9 + 74), (byte)(42 + 11), (byte)(19 + 61), (byte)(84 + 13), (byte)(56 + 44), (byte)(36 + 64), (byte)(69 + 36), (byte)(25 + 85), 103}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(93-25), (byte)(93 - 24), (byte)(38 + 45)}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(l >>> 56));

         int entry;
         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(l << index * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
         byte count = 1;

         // count is 1, so only entry 0 runs, and encodedStrings[0] takes the value from case 0.
         for(entry = 0; entry < count; ++entry) {
            switch(entry) {
            case 0:
               encodedStrings[0] = LiteralDecoder.decode("\u04a0\u04cf\u04be\u04ce\u04eb\u04dd\u04b1\u04ae\u04e4\u04e0\u04b6\u04f5\u04ce\u04e6\u04fc\u04de\u04bd\u04ee\u04d5\u04ba\u04c1\u04f1\u04c8\u04c9", (byte) 64, 67);
               break;
            case 1:
               encodedStrings[0] = ConstantDecoder.decode("\u04a0\u04cf\u04be\u04ce\u04eb\u04dd\u04b1\u04ae\u04e4\u04e0\u04b5\u04ab\u04b1\u04ce\u04b4\u04f7\u04b7\u04f1\u04b8\u04f0\u04d3\u04f2\u04f2\u04e0\u04cf\u04d3\u04c7\u04fa\u04e0\u04c4\u04e3\u0504", (byte) 64, 67);
               break;
            case 2:
               encodedStrings[0] = ResourceDecoder.decode("\u0154\u0166\u0147\u0145\u0157\u016d\u013c\u013f\u013c\u017b\u016c\u0140\u0141\u0176\u0145\u0140\u017e\u0176\u014a\u018c\u0158\u014c\u0156\u0159\u0160\u0151\u0165\u0190\u014f\u0192\u0177\u018a", (byte) 64, 66);
               break;
            case 3:
            default:
               break;
            case 4:
               encodedStrings[0] = TextDecoder.decodeText("\u0555\u054b\u0560\u0573\u0559\u0573\u0552\u0549\u0574\u0548\u055a\u0548\u055a\u057e\u0582\u057f\u054d\u0585\u0582\u0548\u0580\u0578\u054f\u0550", (byte) 64, 70);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Links call-site slot 0 on first use and invokes its target with (index, seed). A LinkageError
    * from linking is stored in the slot, so this call and every later one rethrow it instead of
    * retrying.
    */
   private static String siteString(int index, long seed) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            // The name argument reaches c only as text for its failure message. siteType must
            // match a's (int, long) to String signature, because site compares the target type
            // with it.
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's static types to equal the handle type. The int and long
         // arguments and the String cast match siteType; any other argument or return type throws
         // WrongMethodTypeException.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable error) {
         // Exceptions thrown by the target, including a's checked ones, pass out unchanged.
         throw CallSiteLinkage.pass(error);
      }
   }

   /**
    * Slot 1 holds the handle for c. Reflective lookup failures are turned into the matching
    * LinkageError by failure and are cached like slot 0's errors.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LocationSerializer.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException reflectiveError) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveError));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   /**
    * Must equal c's parameter and return types, since findStatic matches the type exactly.
    */
   private static MethodType bootstrapType() {
      Class[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, params);
   }

   private static MethodType siteType() {
      Class[] params = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, params);
   }

   /**
    * The cast to T is not checked at run time, so any Throwable is thrown as it is. The
    * RuntimeException return type only lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result when threads race. The returned entry is
         // whatever the slot holds, which may be another thread's entry rather than the one just
         // built.
         cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(slot);
      }

      /**
       * A cached error is thrown on every access.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args must be the lookup, the name and the MethodType, in that order, since args[2] is
       * compared with the target type.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object linked = bootstrap.invokeWithArguments(args);
            if (!(linked instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)linked).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return linked;
            }
         } catch (Error err) {
            // Errors, including BootstrapMethodError, pass through unchanged; other throwables are
            // wrapped in a new BootstrapMethodError.
            throw err;
         } catch (Throwable thr) {
            throw new BootstrapMethodError(thr);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error err) {
            throw err;
         } catch (Throwable thr) {
            throw new BootstrapMethodError(thr);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as is. Otherwise, for example, a
       * NoSuchMethodException from findStatic becomes NoSuchMethodError with the same message, and
       * any other reflective error becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               mapped = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               mapped = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               mapped = new NoSuchFieldError(error.getMessage());
            }

            ((LinkageError)mapped).initCause(error.getCause() == null ? error : error.getCause());
            // The cause set on the mapped error is the reflective exception's own cause, or the
            // exception itself when it has none.
            return (LinkageError)mapped;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }
}
