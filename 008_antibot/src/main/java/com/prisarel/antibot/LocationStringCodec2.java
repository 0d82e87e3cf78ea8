/*
 * Converts a Bukkit Location to and from a Base64 string by running LocationCodec's serializer
 * over in-memory data streams. Both directions close the inner data stream before the outer byte
 * stream, on success and on failure, and turn an IOException into a RuntimeException whose message
 * comes from a call site linked on first use. The nested CallSiteLinkage caches three linked
 * values by cell: cell 0 for the read-side message, cell 1 for the bootstrap handle, cell 2 for
 * the write-side message. Any error raised while linking is stored and rethrown on every later
 * call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.serializer.item.ItemSerializer;
import com.prisarel.antibot.lib.ncore.bukkit.serializer.location.LocationSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;

public class LocationStringCodec2 {
   private static long streamSlotF;
   private static String[] streamSlotA;
   private static int streamSlotB;
   private static ItemSerializer itemSerializer;
   private static int streamSlotL;
   private static long streamSlotC;
   private static int streamSlotJ;
   private static long streamSlotG;
   private static String[] stringSlots;
   private static int streamSlotD;
   private static long streamSlotM;
   private static LocationSerializer locationSerializer;
   private static int streamSlotI;
   private static int streamSlotP;
   private static int streamSlotE;
   private static long streamSlotN;
   private static int streamSlotO;
   private static int streamSlotH;
   private static int streamSlotK;

   /**
    * Returns null for null input; input that is not valid Base64 throws IllegalArgumentException
    * from the decoder, which the IOException handler below does not catch.
    */
   public static Location deserialize(String encoded) {
      try {
         if (encoded == null) {
            return null;
         }
         byte[] bytes = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
         ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
         Location location;
         try {
            DataInputStream dataStream = new DataInputStream(stream);
            try {
               location = LocationCodec.serializer.deserializeLocation(dataStream);
            } catch (Throwable e) {
               // The singleton list holds only the stream, so get returns it when the slot is 0
               // and throws IndexOutOfBoundsException for any other slot value; whether the stream
               // is closed therefore depends on the slot read from LocationCodec.
               if (Collections.singletonList(dataStream).get(LocationCodec.readInnerErrorSlot) != null) {
                  dataStream.close();
               }
               throw e;
            }
            if (Collections.singletonList(dataStream).get(LocationCodec.readInnerSlot) != null) {
               dataStream.close();
            }
         } catch (Throwable e) {
            if (Collections.singletonList(stream).get(LocationCodec.readOuterErrorSlot) != null) {
               stream.close();
            }
            throw e;
         }
         // Runs only after the inner block has finished, so the data stream is handled before the
         // byte stream it wraps.
         if (Collections.singletonList(stream).get(LocationCodec.readOuterSlot) != null) {
            stream.close();
         }
         return location;
      } catch (IOException e) {
         // The message key is the stored key XORed with its mask, and the pair is passed to the
         // call site linked in cell 0.
         throw new RuntimeException(decryptMessageA(LocationCodec.readErrorId,
               LocationCodec.readErrorKey ^ LocationCodec.readErrorKeyMask), e);
      }
   }

   /**
    * Serializes into a growable byte buffer; the result is the Base64 text of every byte the
    * serializer wrote.
    */
   public static String serialize(Location location) {
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         String encoded;
         try {
            DataOutputStream dataStream = new DataOutputStream(stream);
            try {
               LocationCodec.serializer.serializeLocation(location, dataStream);
               // DataOutputStream writes straight through to the byte buffer, so toByteArray
               // already holds every byte here, before either stream is closed.
               encoded = new String(Base64.getEncoder().encode(stream.toByteArray()), StandardCharsets.UTF_8);
            } catch (Throwable e) {
               if (Collections.singletonList(dataStream).get(LocationCodec.writeInnerErrorSlot) != null) {
                  dataStream.close();
               }
               throw e;
            }
            if (Collections.singletonList(dataStream).get(LocationCodec.writeInnerSlot) != null) {
               dataStream.close();
            }
         } catch (Throwable e) {
            if (Collections.singletonList(stream).get(LocationCodec.writeOuterErrorSlot) != null) {
               stream.close();
            }
            throw e;
         }
         if (Collections.singletonList(stream).get(LocationCodec.writeOuterSlot) != null) {
            stream.close();
         }
         return encoded;
      } catch (IOException e) {
         // Same pattern as the read side, but the message goes through cell 2 with the write-side
         // id, key and mask.
         throw new RuntimeException(decryptMessageB(LocationCodec.writeErrorId,
               LocationCodec.writeErrorKey ^ LocationCodec.writeErrorKeyMask), e);
      }
   }

   // Bootstrap for the string call sites: binds them to the static target in LocationCodec.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The target is a static method of LocationCodec whose name and descriptor are built from
         // encoded data; asType adapts it to the type the caller requested, and MutableCallSite
         // lets the target be swapped later.
         return new MutableCallSite(lookup.findStatic(LocationCodec.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorDecryptor.decrypt("", (byte) 121, 67),
                     LocationCodec.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // The failure message includes the requested name and type, so a lookup error shows which
         // call site failed.
         throw new RuntimeException(MessageDecryptor.decrypt("", (byte) 121, 70) + name
               + SuffixDecryptor.decrypt("", (byte) 121, 68) + type.toString(), e);
      }
   }

   public static LocationSerializer getSerializer() {
      return LocationCodec.serializer;
   }

   private static String decryptMessageA(int index, long key) {
      // Links on first use: if cell 0 is empty, the bootstrap runs with the type (int, long)
      // returning String, and any LinkageError is stored in the cell instead.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact type (int, long) returning String, which the String cast
         // and the int and long arguments match; a checked throwable from the target is rethrown
         // unchanged through pass.
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thr) {
         throw CallSiteLinkage.pass(thr);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the bootstrap handle, shared by both message call sites.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(1,
                  MethodHandles.lookup().findStatic(LocationCodec.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError, so the cell only ever
            // stores a LinkageError.
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linkage.get();
   }

   /**
    * Matches the usual bootstrap signature: Lookup, name and type in, call site out as Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, types);
   }

   private static MethodType decryptType() {
      Class<?>[] types = {int.class, long.class};
      return MethodType.methodType(String.class, types);
   }

   /**
    * The same steps as decryptMessageA, using cell 2.
    */
   private static String decryptMessageB(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thr) {
         throw CallSiteLinkage.pass(thr);
      }
   }

   // Caches the linked call sites and handles, or the error raised while linking them.
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells;
      final Object value;
      final LinkageError error;

      static {
         cells = new AtomicReferenceArray<>(3);
      }

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first value into an empty cell; reading the cell back means
       * threads that link at the same time all use the stored winner.
       */
      static CallSiteLinkage keep(final int cellId, Object value, LinkageError error) {
         cells.compareAndSet(cellId, null, new CallSiteLinkage(value, error));
         return cells.get(cellId);
      }

      /**
       * Rethrows the stored linkage error on every call, so a failed link fails the same way each
       * time rather than being retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Expects the arguments as lookup, name and type; the new call site's target must have
       * exactly arguments[2] as its type. Errors pass through unchanged and any other throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup;
       * arguments[2] is taken as a Class, and an identity handle of that class casts the
       * bootstrap's result to it.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object value = arguments[2];
               return MethodHandles.identity((Class<?>)value).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A cause that is already a LinkageError is returned as is; otherwise the exception picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError as the fallback, and the new error's cause is the original
       * cause or the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            Object linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               linkageError = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               linkageError = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               linkageError = new NoSuchFieldError(exception.getMessage());
            }

            ((LinkageError)linkageError).initCause(exception.getCause() == null ? exception : exception.getCause());
            return (LinkageError)linkageError;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }

   }
}
