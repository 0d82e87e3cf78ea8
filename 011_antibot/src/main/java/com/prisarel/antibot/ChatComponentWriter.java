/*
 * Writes chat messages into Netty buffers as BungeeCord chat components: legacy-formatted text
 * becomes a TextComponent, which is written either as a JSON string or, for directions at or after
 * NBT_CHAT, as an NBT payload built from its JSON tree. Class initialisation finds
 * ComponentSerializer's serialising methods by reflection, using method names that are decrypted
 * on demand from a Base64 table; if either method is missing, it reads the serializer's static
 * Gson field instead. Each name and error text is fetched through a lazily linked call site whose
 * bootstrap c binds it to a, which decrypts one table entry with a DES key derived from the given
 * long and caches the result. loadEncryptedStrings must fill the table before any name is
 * requested, so it runs first in the static block.
 */
package com.prisarel.antibot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * Stateless per call: every instance shares the static methods, Gson fallback and string caches
 * resolved once when the class is initialised.
 */
public class ChatComponentWriter implements PacketChatWriter {

   // Keys handed to the string call sites
   private static final long STRING_KEY = Long.reverse(-8589686574582009990L) ^ Long.reverse(-3891110078048108544L);
   /**
    * MESSAGE_KEY is passed with indices 4 and 6 and STRING_KEY with 0, 1, 2, 3 and 5; each index
    * must keep the key it is paired with here, because a derives the decryption key from it.
    */
   private static final long MESSAGE_KEY = Long.reverse(4813025916472586106L);

   /**
    * Cache kept parallel to encrypted by index; a null slot means that entry has not been
    * decrypted yet, and seven slots cover indices 0 to 6.
    */
   private static String[] decrypted = new String[7];
   private static String[] encrypted = new String[7];
   /**
    * Assigned only inside loadEncryptedStrings, where it is XORed with the same 64-bit constant
    * that a applies to its key.
    */
   private static long tableSeed;

   /**
    * Null when ReflectionUtil finds no method of that name taking a BaseComponent; toJsonTree then
    * uses gson instead.
    */
   private static final Method toJsonTreeMethod;
   private static final Method toJsonStringMethod;
   /**
    * Stays null when both methods are found; it is read only on the branches where a method handle
    * is null.
    */
   private static Gson gson;

   static {
      // Has to come before the lookups below, since a decrypts from encrypted[index]; both arrays
      // are declared above this block, so they are already allocated when it runs.
      loadEncryptedStrings();
      Class<?> SER = ComponentSerializer.class;
      // treeMethodName(2, STRING_KEY) ends up in a(2, STRING_KEY), which decrypts encrypted[2];
      // the string lookup likewise uses entry 3.
      toJsonTreeMethod = ReflectionUtil.findMethodByName(SER, treeMethodName(2, STRING_KEY), new Class[]{BaseComponent.class});
      toJsonStringMethod = ReflectionUtil.findMethodByName(SER, stringMethodName(3, STRING_KEY), new Class[]{BaseComponent.class});
      // Takes the first field of type Gson; it is looked up on every load but only read when a
      // method is missing.
      var gsonField = ReflectionUtil.findFieldByTypeAndIndex(SER, Gson.class, 0);

      // Fall back to the serializer's Gson instance when the methods are missing
      if (toJsonTreeMethod == null || toJsonStringMethod == null) {
         if (gsonField == null) {
            throw new RuntimeException(missingFieldText(6, MESSAGE_KEY));
         }
         try {
            // Static field, so the receiver passed to get is null.
            gson = (Gson) gsonField.get(null);
         } catch (IllegalAccessException e) {
            throw new RuntimeException(accessErrorPrefix(4, MESSAGE_KEY) + SER.getCanonicalName() + accessErrorSuffix(5, STRING_KEY), e);
         }
      }
   }

   private static JsonElement toJsonTree(TextComponent component) {
      try {
         // The choice is made per call from the final field, so a null method always routes to
         // gson.toJsonTree, which is non-null whenever the static block completed with that method
         // missing.
         return toJsonTreeMethod != null ? (JsonElement) ReflectionUtil.invokeStatic(toJsonTreeMethod, new Object[]{component}) : gson.toJsonTree(component);
      } catch (InvocationTargetException | IllegalAccessException e) {
         throw new RuntimeException(treeErrorText(0, STRING_KEY), e);
      }
   }

   private static String toJsonString(TextComponent component) {
      try {
         // A reflective failure is rethrown unchecked with a decrypted message and the original
         // exception as cause.
         return toJsonStringMethod != null ? (String) ReflectionUtil.invokeStatic(toJsonStringMethod, new Object[]{component}) : gson.toJson(component);
      } catch (InvocationTargetException | IllegalAccessException e) {
         throw new RuntimeException(stringErrorText(1, STRING_KEY), e);
      }
   }

   @Override
   public void writeJson(ByteBuf buf, ProtocolDirection direction, String message) {
      // Direction is ignored here; output is always the JSON string form.
      ByteBufWriter.writeString(buf, toJsonString(new TextComponent(TextComponent.fromLegacyText(message))));
   }

   @Override
   public void writeComponent(ByteBuf buf, ProtocolDirection direction, String message) {
      var textComponent = new TextComponent(TextComponent.fromLegacyText(message));
      // Newer directions carry the component as NBT built from the JSON tree; older ones fall
      // through to the JSON string form.
      if (direction.isAtLeast(ProtocolDirection.NBT_CHAT)) {
         ByteBufWriter.writeNbtPacket(buf, JsonStringHolder.fromJson(toJsonTree(textComponent)), null);
      } else {
         ByteBufWriter.writeString(buf, toJsonString(textComponent));
      }
   }

   // Bootstrap for the string call sites; links them to the static method a
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Resolves a static method of this class by name and by a descriptor parsed with this
         // class's loader, adapts it with asType to the type the caller asked for, and wraps it in
         // a MutableCallSite whose target the name methods then invoke.
         return new MutableCallSite(lookup.findStatic(ChatComponentWriter.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorText.decipher("\u0514\u0536\u0538\u0518\u053c\u055b\u0553\u0569\u0555\u0524\u0562\u0558\u0566\u0560\u0529\u054e\u0570\u056f\u0567\u056d\u0567\u053c",
                     (byte) 48, 70), ChatComponentWriter.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // The failure message appends the requested name and type so a broken link can be traced
         // to its call site.
         throw new RuntimeException(BootstrapText.unwrap("\u04a8\u04b5\u04b4\u0477\u04b7\u04b3\u04ae\u04b7\u04c2\u04b1\u047e\u04b1\u04bf\u04c6\u04bc\u04b6\u04c4\u04ca\u0486\u081c\u081d\u0812\u081e\u0815\u0810\u081c\u0815\u0829\u0809\u0808\u07f7\u080c\u0808\u082f\u04a1",
               (byte) 48, 67) + name + DescriptorText.unshift("\u047f", (byte) 48, 68)
               + type.toString(), e);
      }
   }

   // Looked up by name from c; decrypts a table entry once and caches it
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with 0x53 and a fixed constant; for example a(2, STRING_KEY)
      // derives its DES key from STRING_KEY, so passing another key to an index would not
      // reproduce its text.
      long dk = key ^ 0x53L ^ 0x26780f4ede8da7c7L;
      // Decryption happens once per index; later calls return the cached string without touching
      // the cipher.
      if (decrypted[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (61 + 8), (byte) (3 + 80),
                  (byte) (27 + 20), (byte) (39 + 28), 66, (byte) (23 + 44), (byte) (27 + 20), (byte) (53 + 27),
                  (byte) (66 + 9), (byte) (5 + 62), (byte) (42 + 41), (byte) (47 + 6), (byte) (41 + 39),
                  (byte) (3 + 94), (byte) (65 + 35), (byte) (89 + 11), (byte) (60 + 45), 110, (byte) (24 + 79)},
                  StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (48 + 20), 69, 83},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherFailureText.unscramble("\u0104\u0111\u0110\u00d3\u0113\u010f\u010a\u0113\u011e\u010d\u00da\u010d\u011b\u0122\u0118\u0112\u0120\u0126\u00e2\u0478\u0479\u046e\u047a\u0471\u046c\u0478\u0471\u0485\u0465\u0464\u0453\u0468\u0464\u048b",
                  (byte) 17, 66));
         }
         // The eight key bytes are dk in big-endian order: byte 0 is the top byte and byte i is
         // (dk << 8i) >>> 56, so dk = 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (dk >>> 7*8);
         for (int i = 1; i < keyBytes.length; ++i) {
            keyBytes[i] = (byte) (dk << i*8 >>> 7*8);
         }
         // A fixed all-zero IV means the same key and ciphertext always yield the same text.
         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64 text; it is decoded to bytes, decrypted, and read as UTF-8.
         decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
      }
      return decrypted[index];
   }

   private static void loadEncryptedStrings() {
      try {
         // The seed, XORed with the constant also used in a, gives the key for the cipher
         // initialised below.
         tableSeed = 6842965029364618001L;
         long idk = tableSeed ^ 0x26780f4ede8da7c7L;

         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (26 + 43), 83,
               (byte) (20 + 27), (byte) (30 + 37), (byte) (29 + 37), (byte) (63 + 4), (byte) (33 + 14), 80,
               (byte) (12 + 63), (byte) (22 + 45), (byte) (65 + 18), (byte) (45 + 8), (byte) (77 + 3),
               (byte) (44 + 53), (byte) (36 + 64), (byte) (16 + 84), (byte) (84 + 21), (byte) (14 + 96),
               (byte) (61 + 42)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (57 + 11), 69, 83},
               StandardCharsets.UTF_8));

         // Same big-endian packing as in a: byte i is bits 56-8i through 63-8i of idk.
         byte[] idsk = new byte[8];
         idsk[0] = (byte) (idk >>> 7*8);
         for (int i = 1; i < idsk.length; ++i) {
            idsk[i] = (byte) (idk << i*8 >>> 7*8);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(idsk)), new IvParameterSpec(new byte[8]));

         // Only the first entry set is filled in
         for (int i = 0; i < 1; ++i) {
            switch (i) {
               case 0:
                  // Each entry is unmasked by a helper before storing, and the stored form must be
                  // Base64, since a decodes it with Base64.getDecoder before decrypting.
                  encrypted[0] = MaskedText.decode("\u0582\u055c\u056f\u0563\u0564\u056c\u054d\u0598\u0578\u0585\u055a\u0558\u0558\u058e\u0592\u0599\u0593\u0581\u059a\u0573\u056c\u059c\u057f\u0561\u05a9\u0597\u057c\u059d\u0586\u05ab\u0589\u059c\u0586\u0583\u05b1\u0585\u05b0\u0584\u0581\u0580\u05a4\u0599\u0592\u05b2\u05ac\u05a7\u0576\u05a0\u057a\u05af\u058d\u05a4\u05b6\u058e\u0598\u0585\u0580\u05b5\u05bb\u0597\u05ab\u0596\u058d\u0587\u0590\u05a5\u05cc\u05cf\u0586\u05d0\u05af\u05b5\u05c9\u05a2\u05b6\u059f",
                        (byte) 91, 69);
                  encrypted[1] = PackedText.decipher("\u0582\u055c\u056f\u0563\u0564\u056c\u054d\u0598\u0578\u0585\u055a\u0558\u0558\u058e\u0592\u0599\u0593\u0581\u059a\u0573\u056c\u059c\u057f\u0561\u05a9\u0597\u057c\u059d\u0586\u05ab\u0589\u059c\u0586\u0583\u05b1\u0585\u05b0\u0584\u0581\u0580\u05a4\u0599\u0593\u0586\u0594\u0587\u05b2\u05b6\u05c0\u05b2\u0574\u0593\u058d\u05b7\u05b7\u0591\u0585\u059a\u05bf\u0581\u059a\u05ba\u05b6\u05a2\u05cb\u0591\u05b1\u05ab\u05cb\u05a8\u05b0\u05ab\u0593\u05ab\u05cf\u05ca\u05d3\u05d4\u05dd\u05b5\u05d5\u05bf\u05cb\u05bd\u05e3\u05d3\u05aa\u05ab",
                        (byte) 91, 70);
                  encrypted[2] = SealedText.unwrap("\u0509\u0532\u053f\u053d\u052e\u0516\u0519\u0502\u0505\u0543\u0537\u050e",
                        (byte) 91, 67);
                  encrypted[3] = ShiftedText.decipher("\u0579\u058f\u0561\u056b\u0564\u0570\u0569\u0567\u0580\u0552\u058e\u0575\u059c\u0597\u0568\u058f\u0560\u057d\u0597\u05a3\u0582\u05a3\u056a\u056b",
                        (byte) 91, 70);
                  encrypted[4] = PackedText.unscramble("\u016d\u017d\u0166\u0179\u019c\u0189\u0170\u0173\u01a0\u0198\u01af\u0197\u0187\u0199\u0199\u019d\u0174\u0188\u0179\u018f\u0174\u01b8\u01ae\u017c\u01b5\u01a8\u0191\u01a6\u0184\u01cb\u01b7\u0183\u01af\u01a5\u019f\u018a\u01a2\u01c4\u01a1\u01af\u01d2\u01c7\u01d2\u01ab\u01d2\u01b0\u01b6\u0199\u01be\u01ce\u01bf\u01d0\u01d2\u01e1\u01a8\u01a9",
                        (byte) 91, 66);
                  encrypted[5] = WrappedText.decode("\u0561\u057a\u058d\u0562\u054d\u0596\u0552\u0568\u0567\u0597\u0576\u055f",
                        (byte) 91, 69);
                  encrypted[6] = HiddenText.decipher("\u0560\u0589\u0561\u057d\u0574\u0571\u058b\u0576\u0568\u059a\u0552\u0590\u0559\u0573\u0574\u0597\u055f\u0557\u0581\u056f\u0556\u0575\u0598\u0580\u059a\u05a8\u057a\u0599\u05a1\u0569\u057a\u05a6\u0584\u057a\u0591\u059f\u056b\u05a4\u05a2\u059f\u0599\u05a9\u05a2\u05a9\u058e\u05be\u05b0\u058d\u05b4\u0596\u0581\u057f\u0580\u0590\u0584\u0592\u05be\u05b5\u0589\u05a9\u05bc\u05c7\u05bc\u05aa",
                        (byte) 91, 70);
                  break;
               case 1:
                  encrypted[0] = CodedText.decode("\u0582\u055c\u056f\u0563\u0564\u056c\u054d\u0598\u0578\u0585\u055a\u0558\u0558\u058e\u0592\u0599\u0593\u0581\u059a\u0573\u056c\u059c\u057f\u0561\u05a9\u0597\u057c\u059d\u0586\u05ab\u0589\u059c\u0586\u0583\u05b1\u0585\u05b0\u0584\u0581\u0580\u05a4\u0599\u0592\u05b2\u05ac\u05a7\u0576\u05a0\u057a\u05af\u058d\u05a4\u05b6\u058e\u0598\u0585\u0580\u05b5\u05bb\u0597\u05ab\u0596\u058d\u0587\u058a\u058b\u05cf\u05b3\u05a6\u05a7\u05b5\u05b2\u05b8\u05c3\u05cd\u05ab\u059c\u05a7\u05ab\u05bb\u0598\u05dd\u05dd\u05d1\u05c3\u05e3\u05aa\u05ab",
                        (byte) 91, 69);
                  encrypted[1] = EncodedText.unscramble("\u01a0\u017a\u018d\u0181\u0182\u018a\u016b\u01b6\u0196\u01a3\u0178\u0176\u0176\u01ac\u01b0\u01b7\u01b1\u019f\u01b8\u0191\u018a\u01ba\u019d\u017f\u01c7\u01b5\u019a\u01bb\u01a4\u01c9\u01a7\u01ba\u01a4\u01a1\u01cf\u01a3\u01ce\u01a2\u019f\u019e\u01c2\u01b7\u01b1\u01a4\u01b2\u01a5\u01d0\u01d4\u01de\u01d0\u0192\u01b1\u01ab\u01d5\u01d5\u01af\u01a3\u01b8\u01dd\u019f\u01b8\u01d8\u01d4\u01c0\u01e9\u01af\u01cf\u01c9\u01e9\u01c6\u01ce\u01c9\u01b1\u01c9\u01eb\u01ef\u01b4\u01d9\u01c7\u01c6\u01fb\u01cf\u0200\u01b8\u01fe\u0201\u01c8\u01c9",
                        (byte) 91, 66);
                  encrypted[2] = GuardedText.unwrap("\u052a\u04fa\u04fb\u04fd\u050d\u0534\u04fb\u0500\u0502\u0537\u051f\u0519\u0545\u051c\u053b\u051e\u052b\u051f\u0523\u0550\u053b\u052c\u0519\u051a",
                        (byte) 91, 67);
                  encrypted[3] = LockedText.decode("\u0579\u058f\u0561\u056b\u0564\u0570\u0569\u0567\u0580\u0552\u058e\u0567\u058e\u056e\u0555\u0588\u0589\u0578\u0597\u057c\u0576\u0593\u056a\u056b",
                        (byte) 91, 69);
                  encrypted[4] = VeiledText.unmask("\u016d\u017d\u0166\u0179\u019c\u0189\u0170\u0173\u01a0\u0198\u01af\u0197\u0187\u0199\u0199\u019d\u0174\u0188\u0179\u018f\u0174\u01b8\u01ae\u017c\u01b5\u01a8\u0191\u01a6\u0184\u01cb\u01b7\u0183\u01af\u01a5\u019f\u018a\u01a2\u01c4\u01a1\u01af\u01d2\u01c7\u01d3\u01cf\u018c\u01d3\u0197\u01bd\u01c9\u019f\u01ad\u01a9\u01da\u01ab\u01a8\u01a9",
                        (byte) 91, 65);
                  encrypted[5] = ScrambledText.decode("\u0569\u0580\u055c\u055b\u0586\u0588\u0561\u0598\u0595\u0564\u056f\u058b\u0587\u0585\u0555\u056d\u0556\u0559\u0592\u058e\u055c\u057d\u056a\u056b",
                        (byte) 91, 69);
                  encrypted[6] = SealedText.decode("\u0560\u0589\u0561\u057d\u0574\u0571\u058b\u0576\u0568\u059a\u0552\u0590\u0559\u0573\u0574\u0597\u055f\u0557\u0581\u056f\u0556\u0575\u0598\u0580\u059a\u05a8\u057a\u0599\u05a1\u0569\u057a\u05a6\u0584\u057a\u0591\u059f\u056b\u05a4\u05a2\u059f\u0599\u05a9\u05a2\u05a9\u058e\u05be\u05b0\u058d\u05b4\u0596\u0581\u057f\u0580\u0599\u05b2\u0585\u05bd\u057b\u0588\u05a2\u058a\u0586\u0596\u0598\u0588\u05d2\u05d1\u05cf\u058e\u05c0\u05b1\u05b8\u0592\u05c1\u0591\u059f",
                        (byte) 91, 69);
                  break;
               case 2:
                  encrypted[0] = GuardedText.decipher("\u0567\u058f\u056e\u0584\u0594\u0560\u0552\u0554\u0572\u054b\u0594\u055f",
                        (byte) 91, 70);
                  break;
               case 4:
                  encrypted[0] = LockedText.unmask("\u0196\u0169\u018f\u018f\u01a3\u01ab\u01a9\u0183\u01b1\u016f\u0194\u017d",
                        (byte) 91, 65);
                  break;
            }
         }
      } catch (Throwable e) {
         // Any failure, checked or not, is rethrown as is; from the static initialiser a non-Error
         // surfaces as ExceptionInInitializerError and the class cannot load.
         throw sneakyThrow(e);
      }
   }

   /**
    * The unchecked cast to T lets a checked Throwable escape without a throws clause; the
    * RuntimeException return type only lets callers write throw sneakyThrow(e), and the method
    * never returns normally.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String treeMethodName(int index, long key) {
      // Cell 0 is created on first use; after that the stored call site, or the stored linkage
      // error, is reused on every call.
      CallSiteCell c0 = CallSiteCell.cells.get(0);
      if (c0 == null) {
         try {
            // Links a call site with the shared bootstrap handle, this class's lookup, a site name
            // and the (int, long) to String type that a has.
            c0 = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError e) {
            c0 = CallSiteCell.keep(0, null, e);
         }
      }
      try {
         // invokeExact needs the call's shape to match the target exactly: the String cast with
         // int and long arguments gives (int, long) String, and changing either would raise
         // WrongMethodTypeException.
         return (String) ((CallSite) c0.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         // Rethrows whatever the decryption threw, including its checked crypto exceptions,
         // unchanged.
         throw CallSiteCell.pass(t);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the MethodHandle for c, shared by all seven name methods; a failed lookup is
      // stored as a LinkageError and thrown on every later request.
      CallSiteCell c0 = CallSiteCell.cells.get(1);
      if (c0 == null) {
         try {
            c0 = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ChatComponentWriter.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            c0 = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
         } catch (LinkageError e) {
            c0 = CallSiteCell.keep(1, null, e);
         }
      }
      return (MethodHandle) c0.get();
   }

   private static MethodType bootstrapType() {
      // Matches c's parameters: a lookup, a site name and the requested method type.
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decryptType() {
      // Must equal a's signature; CallSiteCell.site rejects any call site whose target type
      // differs from this.
      return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
   }

   private static String stringMethodName(int index, long key) {
      // Each name method has its own cell, 0 and 2 to 7, so their call sites are linked and cached
      // independently.
      CallSiteCell c0 = CallSiteCell.cells.get(2);
      if (c0 == null) {
         try {
            c0 = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
         } catch (LinkageError e) {
            c0 = CallSiteCell.keep(2, null, e);
         }
      }
      try {
         return (String) ((CallSite) c0.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   private static String missingFieldText(int index, long key) {
      CallSiteCell c0 = CallSiteCell.cells.get(3);
      if (c0 == null) {
         try {
            // Used only for the static block's message when neither a serializing method nor the
            // Gson field is found.
            c0 = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
         } catch (LinkageError e) {
            c0 = CallSiteCell.keep(3, null, e);
         }
      }
      try {
         return (String) ((CallSite) c0.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   private static String accessErrorPrefix(int index, long key) {
      CallSiteCell c0 = CallSiteCell.cells.get(4);
      if (c0 == null) {
         try {
            // Prefix and suffix frame the serializer's canonical name in the message thrown when
            // the Gson field cannot be read.
            c0 = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
         } catch (LinkageError e) {
            c0 = CallSiteCell.keep(4, null, e);
         }
      }
      try {
         return (String) ((CallSite) c0.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   private static String accessErrorSuffix(int index, long key) {
      CallSiteCell c0 = CallSiteCell.cells.get(5);
      if (c0 == null) {
         try {
            c0 = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
         } catch (LinkageError e) {
            c0 = CallSiteCell.keep(5, null, e);
         }
      }
      try {
         return (String) ((CallSite) c0.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   private static String treeErrorText(int index, long key) {
      CallSiteCell c0 = CallSiteCell.cells.get(6);
      if (c0 == null) {
         try {
            // Linked separately from cell 0 even though it passes the same site name, so each cell
            // keeps its own call site.
            c0 = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError e) {
            c0 = CallSiteCell.keep(6, null, e);
         }
      }
      try {
         return (String) ((CallSite) c0.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   private static String stringErrorText(int index, long key) {
      CallSiteCell c0 = CallSiteCell.cells.get(7);
      if (c0 == null) {
         try {
            c0 = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError e) {
            c0 = CallSiteCell.keep(7, null, e);
         }
      }
      try {
         return (String) ((CallSite) c0.get()).getTarget().invokeExact(index, key);
      } catch (Throwable t) {
         throw CallSiteCell.pass(t);
      }
   }

   private static final class CallSiteCell {
      /**
       * Eight slots: cell 1 holds the bootstrap handle and cells 0 and 2 to 7 hold one call site
       * each; an empty slot means not linked yet.
       */
      static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(8);
      final Object value;
      /**
       * Exactly one of value and error is meaningful: a cell stores either a linked result or the
       * failure met while linking.
       */
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCell keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first stored cell win; a thread that loses returns the
         // winner's cell, so every caller sees the same result.
         cells.compareAndSet(cell, null, new CallSiteCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // A cached failure is rethrown on each use, so a site that failed to link fails the
            // same way on every call.
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            // The args are lookup, name and type, passed in that order to the bootstrap method c.
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) throw new ClassCastException();
            // args[2] is the requested type; a target of any other type is rejected here.
            if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return site;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            // Errors pass through as they are; anything else, including the ClassCastException
            // above, is wrapped in BootstrapMethodError.
            throw new BootstrapMethodError(t);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // Requires a bootstrap whose first parameter is a Lookup and that takes at least two
            // parameters.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // The bootstrap's result is passed through an identity handle for the class in
            // args[2], which converts it to that type or fails.
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         // A reflective exception that already wraps a LinkageError yields that error directly.
         if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
         LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
         // The later checks override the default, so NoSuchMethodException becomes
         // NoSuchMethodError, IllegalAccessException becomes IllegalAccessError,
         // NoSuchFieldException becomes NoSuchFieldError, and any other case stays
         // IncompatibleClassChangeError.
         if (e instanceof IllegalAccessException) failure = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException) failure = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException) failure = new NoSuchFieldError(e.getMessage());
         // The new error's cause is the underlying cause when there is one, otherwise the
         // reflective exception itself.
         failure.initCause(e.getCause() == null ? e : e.getCause());
         return failure;
      }

      /**
       * Same unchecked-rethrow pattern as sneakyThrow; the return type only lets callers write
       * throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }
}
