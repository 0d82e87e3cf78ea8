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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class EncryptedStringTable implements Marker4 {
   private final int size;
   private static long siteKey;
   private static String[] encryptedStrings = null;
   private static long siteKeyMask;
   private static String[] decryptedStrings = null;
   private static int decryptedCount;
   private static int encryptedCount;
   private final int index;
   private static int siteIndex = Integer.reverse(0);
   private static long cipherSeed;
   private final BooleanCallback resolver;
   private final FallbackPacketSelector delegate;

   static {
      siteKey = Long.reverse(-8621198997678053181L);
      siteKeyMask = Long.reverse(-6917529027641081856L);
      decryptedCount = (64 >>> 134 | 64 << -134) & -1;
      encryptedCount = Integer.reverse(-2147483648);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      loadEncryptedStrings();
   }

   @Generated
   public BooleanCallback getResolver() {
      return this.resolver;
   }

   private static void loadEncryptedStrings() {
      try {
         cipherSeed = -4389797210156770799L;
         long keyMaterial = cipherSeed ^ 0xb5acebf696e7ae3L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         // The DES key is the eight bytes of the seed, most significant first.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyMaterial >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(keyMaterial << position * 8 >>> 56));
         }

         SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(2, key, new IvParameterSpec(new byte[8]));
         int count = 1;

         for(int slot = 0; slot < count; ++slot) {
            switch (slot) {
               case 0:
                  encryptedStrings[0] = CipherTextDecoder.decode(
                     "\u04ff\u0512\u0543\u0506\u0501\u0524\u053e\u0541\u0507\u053f\u054f\u052c\u054e\u050f\u0522\u0551\u0544\u0549\u0538\u0541\u0538\u051b\u0557\u053d\u051c\u0534\u054e\u055c\u0532\u051a\u0516\u055f\u051f\u0526\u0542\u0535\u053c\u0553\u0526\u055e\u0536\u0539\u0562\u055a\u0571\u056a\u053f\u056b\u053e\u056f\u0553\u0539\u0543\u0573\u0537\u0556\u0536\u0547\u056d\u0570\u0550\u0578\u0582\u0542",
                     (byte)17,
                     70
                  );
                  break;
               case 1:
                  encryptedStrings[0] = SecondaryCipherTextDecoder.decode(
                     "\u00d3\u00e6\u0117\u00da\u00d5\u00f8\u0112\u0115\u00db\u0113\u0123\u0100\u0122\u00e3\u00f6\u0125\u0118\u011d\u010c\u0115\u010c\u00ef\u012b\u0111\u00f0\u0108\u0122\u0130\u0106\u00ee\u00ea\u0133\u00f3\u00fa\u0116\u0109\u0110\u0127\u00fa\u0132\u010a\u010d\u0136\u012e\u0145\u013e\u0113\u013f\u0112\u0143\u0127\u010d\u0117\u0143\u0125\u0142\u014f\u0143\u0135\u011d\u012b\u0112\u0157\u014b",
                     (byte)17,
                     65
                  );
                  break;
               case 2:
                  encryptedStrings[0] = TertiaryCipherTextDecoder.decode(
                     "\u0525\u0504\u0526\u0531\u0548\u0529\u052a\u054a\u051a\u0520\u0523\u0503\u0532\u051d\u053f\u052c\u0537\u0540\u050f\u052f\u052f\u0551\u0530\u053a\u051a\u0536\u052b\u054f\u054e\u051c\u055e\u054f",
                     (byte)17,
                     69
                  );
                  break;
               case 4:
                  encryptedStrings[0] = QuaternaryCipherTextDecoder.decode("\u00e3\u010f\u00ef\u00f3\u00d6\u0111\u0119\u0112\u00ee\u00df\u00f0\u00e9", (byte)17, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Found by the bootstrap method c through its name and descriptor, so the name must stay.
   private static String a(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long keyMaterial = seed ^ 5L ^ 0xb5acebf696e7ae3L;
      if (decryptedStrings[slot] == null) {
         Cipher cipher = null;
         SecretKeyFactory keyFactory = null;

         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(
               CipherSetupMessageDecoder.decode(
                  "\u01b2\u01bf\u01be\u0181\u01c1\u01bd\u01b8\u01c1\u01cc\u01bb\u0188\u01bb\u01c9\u01d0\u01c6\u01c0\u01ce\u01d4\u0190\u051a\u051f\u050d\u051d\u0525\u0526\u0526\u052a\u0526",
                  (byte)104,
                  66
               )
            );
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyMaterial >>> 56));

         for(int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(keyMaterial << position * 8 >>> 56));
         }

         SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         cipher.init(2, key, new IvParameterSpec(new byte[8]));
         decryptedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[slot];
   }

   // Bootstrap method for linkSite, found by name in linkHandle.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
               EncryptedStringTable.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u052d\u054f\u0551\u0531\u0555\u0574\u056c\u0582\u056e\u053d\u057b\u0571\u057f\u0579\u0542\u0567\u0589\u0588\u0580\u0586\u0580\u0555", (byte)73, 70), EncryptedStringTable.class.getClassLoader())
            )
            .asType(type)
         );
      } catch (Exception e) {
         throw new RuntimeException(BootstrapMessageDecoder.decode("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08d0\u08d5\u08c3\u08d3\u08db\u08dc\u08dc\u08e0\u08dc\u055b", (byte)73, 69) + name + SeparatorDecoder.decode("\u014b", (byte)73, 66) + type.toString(), e);
      }
   }

   public Frame resolve(ProtocolVersion version) {
      Frame frame = this.delegate.select(version);
      if (frame == null) {
         throw new IllegalArgumentException(linkSite(siteIndex, siteKey ^ siteKeyMask));
      } else {
         return frame;
      }
   }

   @Generated
   public int getIndex() {
      return this.index;
   }

   @Generated
   public EncryptedStringTable(FallbackPacketSelector delegate, BooleanCallback resolver, int index, int size) {
      this.delegate = delegate;
      this.resolver = resolver;
      this.index = index;
      this.size = size;
   }

   @Generated
   public int getSize() {
      return this.size;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkSite(int slot, long key) {
      BootstrapCell cell = BootstrapCell.cells.get(0);
      if (cell == null) {
         try {
            cell = BootstrapCell.keep(0, BootstrapCell.site(linkHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), (LinkageError)null);
         } catch (LinkageError error) {
            cell = BootstrapCell.keep(0, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw BootstrapCell.pass(thrown);
      }
   }

   private static MethodHandle linkHandle() {
      BootstrapCell cell = BootstrapCell.cells.get(1);
      if (cell == null) {
         try {
            cell = BootstrapCell.keep(
               1, MethodHandles.lookup().findStatic(EncryptedStringTable.class, "c", bootstrapType0()), (LinkageError)null
            );
         } catch (ReflectiveOperationException error) {
            cell = BootstrapCell.keep(1, (Object)null, BootstrapCell.failure(error));
         } catch (LinkageError error) {
            cell = BootstrapCell.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType0() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static final class BootstrapCell {
      static final AtomicReferenceArray<EncryptedStringTable.BootstrapCell> cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;

      BootstrapCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static EncryptedStringTable.BootstrapCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (EncryptedStringTable.BootstrapCell)null, new EncryptedStringTable.BootstrapCell(value, error));
         return cells.get(cell);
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
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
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
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((Throwable)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
