/*
 * NamedTag pairs a name with a payload tag and handles its binary form and its text dump. On
 * output it writes the payload header, then the name, then the payload body; readTag reads back in
 * that same order. readNamedTags and its helpers pull only the requested paths out of a stream and
 * put a placeholder message under any path that is not found. The text fragments these methods use
 * are stored as encrypted entries. Each accessor method binds once, through a cached call site, to
 * the decryptor a, which decrypts an entry on first use and caches it. The static initializer must
 * finish before any accessor runs, because it sizes both string tables and fills the encrypted
 * one.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecryptorE;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecryptorG;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderC5;
import com.prisarel.antibot.StringDecryptorE2;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecoderE3;
import com.prisarel.antibot.StringDecoderH2;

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
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every list-related query is answered by the payload, and asTag returns the payload itself, so
 * callers can reach the wrapped tag without knowing that a name is attached.
 */
public class NamedTag extends NbtTag2 {

   /**
    * ENCODED_STRINGS holds Base64 ciphertexts by index, and DECODED_STRINGS caches each plaintext
    * at the same index once a has decrypted it.
    */
   private static String[] ENCODED_STRINGS;
   private static String[] DECODED_STRINGS;

   /**
    * Set inside initStrings and XORed with a constant to form that method's cipher key.
    */
   private static long CIPHER_SEED;

   /**
    * Both fields are final and are read by hashCode and equals with no null check, so a null name
    * or payload fails there with a NullPointerException.
    */
   public final String name;
   public final NbtTag payload;

   /**
    * Each text lookup passes an ID, which is an index into the string tables, and a key. Some IDs
    * are first ANDed with their MASK, and some keys are first XORed with their SALT. All of these
    * values except ERROR_ID are computed in the static block.
    */
   private static int SEPARATOR_MASK;
   private static long MISSING_SALT;
   private static int CLOSE_ID;
   private static int JOIN_MASK;
   private static long PATH_START_SALT;
   private static long CLOSE_KEY;
   private static int CHILD_ID;
   private static int ENCODED_CAPACITY;
   private static int DECODED_CAPACITY;
   private static int OPEN_ID;
   private static long CHILD_KEY;
   private static int PATH_START_ID;
   private static long MISSING_KEY;
   private static int DISPLAY_ID;
   private static long ERROR_KEY;
   private static long OPEN_SALT;
   private static long DISPLAY_KEY;
   private static long PATH_START_KEY;
   private static int CHILD_MASK;
   /**
    * This is the only ID set in its declaration. Its initializer runs in textual order before the
    * static block, so it is ready when the block runs.
    */
   private static int ERROR_ID = Integer.reverse(0);
   private static long SEPARATOR_KEY;
   private static long LABEL_KEY;
   private static int MISSING_ID;
   private static long LABEL_SALT;
   private static int SEPARATOR_ID;
   private static int JOIN_ID;
   private static int LABEL_ID;
   private static long OPEN_KEY;
   private static long JOIN_KEY;

   // string indexes and keys are stored scrambled
   static {
      // Values come from Long.reverse and Integer.reverse, or from the form x >>> n | x << -n (or
      // ~n + 1, which equals -n). That form rotates x right by n, and Java takes int shift
      // distances mod 32, so a distance such as 140 acts as 140 mod 32.
      ERROR_KEY = Long.reverse(-3613004081956238862L);
      SEPARATOR_ID = Integer.reverse(Integer.MIN_VALUE);
      SEPARATOR_MASK = (-1 >>> 140 | -1 << ~140 + 1) & ~0;
      SEPARATOR_KEY = Long.reverse(-3613004081956238862L);
      PATH_START_ID = Integer.reverse(1073741824);
      PATH_START_KEY = Long.reverse(-7071768595776779790L);
      PATH_START_SALT = Long.reverse(5764607523034234880L);
      JOIN_ID = 6 >>> 225 | 6 << ~225 + 1;
      JOIN_MASK = (-1 >>> 33 | -1 << ~33 + 1) & ~0;
      JOIN_KEY = Long.reverse(-3613004081956238862L);
      MISSING_ID = Integer.reverse(536870912);
      MISSING_KEY = Long.reverse(-7071768595776779790L);
      MISSING_SALT = Long.reverse(5764607523034234880L);
      DISPLAY_ID = 5120 >>> 138 | 5120 << ~138 + 1;
      DISPLAY_KEY = Long.reverse(-3613004081956238862L);
      OPEN_ID = 402653184 >>> 154 | 402653184 << -154;
      OPEN_KEY = Long.reverse(-7071768595776779790L);
      OPEN_SALT = Long.reverse(5764607523034234880L);
      LABEL_ID = (3584 >>> 9 | 3584 << -9) & ~0;
      LABEL_KEY = Long.reverse(-7071768595776779790L);
      LABEL_SALT = Long.reverse(5764607523034234880L);
      CLOSE_ID = (131072 >>> 174 | 131072 << -174) & ~0;
      CLOSE_KEY = Long.reverse(-3613004081956238862L);
      CHILD_ID = Integer.reverse(-1879048192);
      CHILD_MASK = -1 >>> 188 | -1 << ~188 + 1;
      CHILD_KEY = Long.reverse(-3613004081956238862L);
      // Both capacities must be set before the arrays are allocated on the next lines, and the
      // arrays must exist before initStrings stores into ENCODED_STRINGS.
      DECODED_CAPACITY = (20971520 >>> 149 | 20971520 << -149) & ~0;
      ENCODED_CAPACITY = Integer.reverse(1342177280);
      DECODED_STRINGS = new String[DECODED_CAPACITY];
      ENCODED_STRINGS = new String[ENCODED_CAPACITY];
      // This call comes last because it writes into the table allocated just above, and a later
      // reads from that table.
      initStrings();
   }

   /**
    * The name and payload are stored as given, with no validation.
    */
   public NamedTag(String name, NbtTag payload) {
      this.name = name;
      this.payload = payload;
   }

   public String getName() {
      return this.name;
   }

   @Override
   public ListTag getEmptyList() {
      return this.payload.getEmptyList();
   }

   @Override
   public ListTag2 getEmptyTag() {
      return this.payload.getEmptyTag();
   }

   /**
    * Returns the payload, not this NamedTag, so the name is dropped from the result.
    */
   @Override
   public NbtTag2 asTag() {
      return getPayload();
   }

   @Override
   public String getTypeName() {
      return type(DISPLAY_ID, DISPLAY_KEY);
   }

   /**
    * The order is fixed: the payload header, then the name string, then the payload body. readTag
    * reads the id byte and the name before the payload, so changing this order breaks round trips.
    */
   @Override
   public void write(DataOutputStream output) throws IOException {
      getPayload().writeHeader(output);
      TextCaptcha.writeString(output, this.name);
      getPayload().write(output);
   }

   /**
    * Appends the prefix, then appendTo's output, then a line with the prefix, open text, label
    * text, the name and the close text. The payload is then dumped with the prefix lengthened by
    * the child text, so each nesting level indents further.
    */
   @Override
   public void appendWith(StringBuilder builder, String prefix) {
      builder.append(prefix);
      appendTo(builder);
      builder.append(prefix).append(open(OPEN_ID, OPEN_KEY ^ OPEN_SALT)).append(nm(LABEL_ID, LABEL_KEY ^ LABEL_SALT)).append(name).append(close(CLOSE_ID, CLOSE_KEY));
      payload.appendWith(builder, prefix + child(CHILD_ID & CHILD_MASK, CHILD_KEY));
   }

   public NbtTag getPayload() {
      return payload;
   }

   /**
    * An id byte of 0 returns the shared NbtTag2.tagFactory instance and reads nothing more. Any
    * other id reads a name and then a payload of that type. An IOException is not thrown on; it
    * becomes a CaptchaMessage holding the error text plus the exception message, so callers
    * receive a tag either way.
    */
   public static NbtTag2 readTag(DataInputStream input) {
      try {
         byte id = input.readByte();
         if (id == 0) {
            return NbtTag2.tagFactory;
         } else {
            NbtTag name = TextCaptcha.read(input);
            NbtTag value = NbtTag.readTag(id, input);
            return new NamedTag(name.readName(), value);
         }
      } catch (IOException exception) {
         return new CaptchaMessage(err(ERROR_ID, ERROR_KEY) + exception.getMessage());
      }
   }

   /**
    * Each requested path is split with String.split, which treats the separator as a regular
    * expression. Every proper prefix of the path is recorded, but the last part never is. With
    * start text P, join text J and a path of parts a, b, c, the recorded entries are P+a and
    * P+a+J+b. A path with no separator adds nothing to namesAwaitingTags.
    */
   public static Map<String, NbtTag2> readNamedTags(DataInputStream iant, Set<String> namesToRead) {
      Map<String, NbtTag2> namesToTags = new HashMap<>();
      Set<String> namesAwaitingTags = new HashSet<>();

      for(String name : namesToRead) {
         String[] parts = name.split(splt(SEPARATOR_ID & SEPARATOR_MASK, SEPARATOR_KEY));
         String actualName = p1(PATH_START_ID, PATH_START_KEY ^ PATH_START_SALT);

         for(int i = 0; i < parts.length - 1; ++i) {
            // The join text goes only between parts, so the first part follows the start text
            // directly.
            if (i > 0) {
               actualName = actualName + p2(JOIN_ID & JOIN_MASK, JOIN_KEY);
            }

            actualName = actualName + parts[i];
            namesAwaitingTags.add(actualName);
         }
      }

      // Every requested path first gets a missing-value message, so a path absent from the stream
      // still has an entry in the result.
      for(String name : namesToRead) {
         namesToTags.put(name, new CaptchaMessage(line1(MISSING_ID, MISSING_KEY ^ MISSING_SALT)));
      }

      return readRemaining(iant, namesToTags, namesToRead, namesAwaitingTags);
   }

   /**
    * Reads one id byte. If it is nonzero, it reads the name and passes both to readTagInto. An id
    * of 0 or an IOException returns the map as it stands, keeping any placeholders and any values
    * stored before the failure.
    */
   private static Map<String, NbtTag2> readRemaining(DataInputStream iant, Map<String, NbtTag2> namesToTags, Set<String> namesToRead, Set<String> nameParts) {
      try {
         byte id = iant.readByte();
         if (id != 0) {
            readTagInto(iant, namesToTags, namesToRead, nameParts, id, TextCaptcha.read(iant).readName());
         }
      } catch (IOException e) {
      }
      return namesToTags;
   }

   /**
    * The caller's namesToRead is changed here: a matched name is removed once its value is stored.
    * The return value tells whether the name was handled. False means the tag's payload was left
    * unread in the stream.
    */
   static boolean readTagInto(DataInputStream iant, Map<String, NbtTag2> namesToTags, Set<String> namesToRead, Set<String> nameParts, byte id, String name) {
      if (namesToRead.contains(name)) {
         // Only a requested name has its payload fully read, and that value replaces the
         // placeholder message.
         NbtTag tag = NbtTag.readTag(id, iant);
         namesToTags.put(name, tag);
         namesToRead.remove(name);
         return true;
      }
      // A name that is only a prefix of a requested path has its children searched. Id 9 is handed
      // to ListTag and id 10 to ListTag2, with this name as the base for their paths.
      if (nameParts.contains(name)) {
         if (id == 9) {
            ListTag.readNamedTags(iant, name, namesToTags, namesToRead, nameParts);
         } else if (id == 10) {
            ListTag2.readTagsInto(iant, name, namesToTags, namesToRead, nameParts);
         }
         return true;
      }

      return false;
   }

   @Override
   public int hashCode() {
      // Multiplication binds tighter than XOR, so this is (name hash × 31) XOR payload hash. It
      // uses the same two fields as equals.
      return this.name.hashCode() * 31 ^ this.payload.hashCode();
   }

   /**
    * Compares against the name only; the payload is ignored.
    */
   @Override
   public boolean hasStringValue(String string) {
      return this.name.equals(string);
   }

   @Override
   public boolean equals(Object object) {
      // Equal only to another NamedTag whose name and payload are both equal.
      if (object == this) {
         return true;
      } else if (!(object instanceof NamedTag)) {
         return false;
      } else {
         NamedTag tag = (NamedTag)object;
         return this.name.equals(tag.name) && this.payload.equals(tag.payload);
      }
   }

   /**
    * Builds an 8-byte key from CIPHER_SEED XOR a constant and initializes a cipher in decrypt
    * mode. It then fills ENCODED_STRINGS. Any Throwable, checked ones included, is rethrown
    * unchanged through rethrow0, which fails class initialization.
    */
   private static void initStrings() {
      try {
         CIPHER_SEED = 5733767632635575225L;
         long style = CIPHER_SEED ^ 0x7d51c7274ea7efe7L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyCreator = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] inputKey = new byte[8];

         // Key bytes are taken most significant first. For 0x0102030405060708 the loop gives 01,
         // 02 and so on up to 08, because shifting left by 8·i and then right by 56 isolates byte
         // i.
         inputKey[0] = (byte)((int)(style >>> 56));
         for(int i = 1; i < 8; i++) {
            inputKey[i] = (byte)((int)(style << (8 * i) >>> 56));
         }

         cipher.init(Cipher.DECRYPT_MODE, keyCreator.generateSecret(new DESKeySpec(inputKey)), new IvParameterSpec(new byte[8]));

         // Since lookups is 1, only i = 0 occurs, so only case 0 runs and fills entries 0 to 9.
         // The other cases are not reached.
         int lookups = 1;
         for(int i = 0; i < lookups; i++) {
            switch (i) {
               case 1:
                  ENCODED_STRINGS[0] = StringDecoderC4.deobfuscate("", (byte)78, 69);
                  ENCODED_STRINGS[1] = StringDecoderF2.unscramble("", (byte)78, 66);
                  ENCODED_STRINGS[2] = StringDecoderK.decode("", (byte)78, 68);
                  ENCODED_STRINGS[3] = StringDecoderE2.unwrap("", (byte)78, 70);
                  ENCODED_STRINGS[4] = StringDecoderH2.unscramble("", (byte)78, 66);
                  ENCODED_STRINGS[5] = StringDecoderC5.unmask("", (byte)78, 65);
                  ENCODED_STRINGS[6] = StringDecoderK.unmask("", (byte)78, 65);
                  ENCODED_STRINGS[7] = StringDecoderF2.decode("", (byte)78, 68);
                  ENCODED_STRINGS[8] = StringDecoderH.decrypt("", (byte)78, 67);
                  ENCODED_STRINGS[9] = StringDecoderC3.unscramble("", (byte)78, 66);
                  break;
               case 4:
                  ENCODED_STRINGS[0] = StringDecoderC.decrypt("", (byte)78, 67);
                  break;
               case 2:
                  ENCODED_STRINGS[0] = StringDecryptorE2.decrypt("", (byte)78, 67);
                  break;
               case 0:
                  ENCODED_STRINGS[0] = StringDecoderB2.decode("", (byte)78, 68);
                  ENCODED_STRINGS[1] = StringDecoderB.unwrap("", (byte)78, 70);
                  ENCODED_STRINGS[2] = StringDecryptorE.deobfuscate("", (byte)78, 69);
                  ENCODED_STRINGS[3] = StringDecoderE3.decode("", (byte)78, 68);
                  ENCODED_STRINGS[4] = StringDecoderC3.unmask("", (byte)78, 65);
                  ENCODED_STRINGS[5] = StringDecoderC2.unscramble("", (byte)78, 66);
                  ENCODED_STRINGS[6] = StringDecryptorE2.deobfuscate("", (byte)78, 69);
                  ENCODED_STRINGS[7] = StringDecoderC2.deobfuscate("", (byte)78, 69);
                  ENCODED_STRINGS[8] = StringDecoderB2.deobfuscate("", (byte)78, 69);
                  ENCODED_STRINGS[9] = StringDecryptorE2.decode("", (byte)78, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable t) {
         throw rethrow0(t);
      }
   }

   /**
    * Caches one result per accessor in 11 cells. Cell 0 is splt, cell 1 is bootstrapHandle, and
    * cells 2 to 10 are the remaining accessors in the order they are declared. A cell holds either
    * a value or the LinkageError that was raised while making it.
    */
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);

      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first cell stored for an id. A thread that loses the race
       * gets the winner's cell back from cells.get, so all callers share one result.
       */
      static CallSiteLinker keep(int id, Object value, LinkageError error) {
         CallSiteLinker linker = new CallSiteLinker(value, error);
         cells.compareAndSet(id, null, linker);
         return cells.get(id);
      }

      /**
       * A stored failure is thrown again on every call, so a failed link is never retried.
       */
      Object get() {
         if (error != null) {
            throw error;
         } else {
            return value;
         }
      }

      /**
       * Runs the bootstrap handle and accepts its result only if it is a CallSite whose target
       * type equals args[2], the requested MethodType. Errors pass through as they are, and any
       * other Throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle boot, Object... args) {
         try {
            Object result = boot.invokeWithArguments(args);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Rejects a bootstrap handle with fewer than two parameters or without a Lookup first. It
       * then passes the bootstrap result through MethodHandles.identity for the class in args[2],
       * which casts it to that class.
       */
      static Object constant(MethodHandle boot, Object... args) {
         try {
            if (boot.type().parameterCount() < 2 ||
                  boot.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2])
                  .invoke(boot.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the exception maps to
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
       * IncompatibleClassChangeError is the fallback. The new error's cause is the original cause,
       * or the exception itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
         if (exception instanceof IllegalAccessException) {
            error = new IllegalAccessError(exception.getMessage());
         }
         if (exception instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(exception.getMessage());
         }
         if (exception instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(exception.getMessage());
         }
         error.initCause(exception.getCause() != null ? exception.getCause() : exception);
         return error;
      }

      /**
       * The unchecked cast lets a checked Throwable escape without being declared. The
       * RuntimeException return type exists only so callers can write throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T) error;
      }
   }

   /**
    * Same unchecked rethrow, used by initStrings.
    */
   private static <T extends Throwable> RuntimeException rethrow0(Throwable t) throws T { throw (T) t; }
   /**
    * Matches the (Lookup, String, MethodType) parameters of bootstrap, which bootstrapHandle looks
    * up by this type.
    */
   private static MethodType bootstrapType() { return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class}); }
   /**
    * Matches a and every accessor: (int, long) to String. invokeExact needs this exact type, which
    * is why accessors pass a plain int and long.
    */
   private static MethodType decryptType() { return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE,Long.TYPE}); }

   // links the call sites to the string decryptor "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String bootName, MethodType type) {
      // Finds the static decryptor and wraps it in a MutableCallSite adapted to the requested
      // type. Any lookup failure becomes a RuntimeException whose message includes bootName and
      // the type.
      try {
         return new MutableCallSite(lookup.findStatic(NamedTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.deobfuscate("", (byte)18, 69), NamedTag.class.getClassLoader())).asType(type));
      } catch (Exception exception) {
         throw new RuntimeException(StringDecryptorG.decode("", (byte)18, 68) + bootName + StringDecoderK.unwrap("", (byte)18, 70) + type.toString(), exception);
      }
   }

   /**
    * The key is scrambledKey XOR 0xa XOR a constant. On the first request for an id, it
    * Base64-decodes the entry, decrypts it with an 8-byte key laid out as in initStrings, and
    * stores the UTF-8 result. Later calls return the cached string. An id outside the table's
    * bounds throws ArrayIndexOutOfBoundsException. Cipher mode 2 is Cipher.DECRYPT_MODE.
    */
   private static String a(int id, long scrambledKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      long key = scrambledKey ^ 0xaL ^ 0x7d51c7274ea7efe7L; if (DECODED_STRINGS[id] == null) { Cipher cipher; SecretKeyFactory keyCreator; try { cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8)); keyCreator = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8)); } catch (Exception exception) { throw new RuntimeException(StringDecoderF2.deobfuscate("", (byte)23, 69)); } byte[] inputKey = new byte[8]; inputKey[0] = (byte)((int)(key >>> 56)); for(int i = 1; i < 8; ++i) { inputKey[i] = (byte)((int)(key << 8 * i >>> 56)); } cipher.init(2, keyCreator.generateSecret(new DESKeySpec(inputKey)), new IvParameterSpec(new byte[8])); DECODED_STRINGS[id] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCODED_STRINGS[id])), StandardCharsets.UTF_8); } return DECODED_STRINGS[id]; }

   /**
    * On the first call, cell 0 is empty, so this links a call site through bootstrapHandle and
    * caches it, or caches the LinkageError. Each call then invokes the target with (index, key),
    * and anything the target throws is rethrown unchanged through pass.
    */
   private static String splt(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(0); if (linker == null) { try { linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(0, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }

   /**
    * Looks up the bootstrap method by bootstrapType and caches the handle in cell 1. Reflective
    * failures are cached as LinkageErrors made by failure, and every later call rethrows them.
    */
   private static MethodHandle bootstrapHandle() { CallSiteLinker linker = CallSiteLinker.cells.get(1); if (linker == null) { try { linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(NamedTag.class, "", bootstrapType()), null); } catch (ReflectiveOperationException exception) { linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception)); } catch (LinkageError error) { linker = CallSiteLinker.keep(1, null, error); } } return (MethodHandle) linker.get(); }

   /**
    * Same link-once-then-invoke pattern as splt, using cell 2; readNamedTags uses it for the start
    * text of each prefix.
    */
   private static String p1(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(2); if (linker == null) { try { linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(2, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }

   /**
    * Uses cell 3; it supplies the join text placed between path parts.
    */
   private static String p2(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(3); if (linker == null) { try { linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(3, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }

   /**
    * Uses cell 4; it supplies the missing-value message placed under requested paths.
    */
   private static String line1(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(4); if (linker == null) { try { linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(4, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }

   /**
    * Uses cell 5; appendWith puts its text after the name.
    */
   private static String close(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(5); if (linker == null) { try { linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(5, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }

   /**
    * Uses cell 6; appendWith puts its text just before the name.
    */
   private static String nm(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(6); if (linker == null) { try { linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(6, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }

   /**
    * Uses cell 7; appendWith puts its text straight after the prefix on the name line.
    */
   private static String open(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(7); if (linker == null) { try { linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(7, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }

   /**
    * Uses cell 8; its text is added to the prefix for the payload's dump.
    */
   private static String child(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(8); if (linker == null) { try { linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(8, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }

   /**
    * Uses cell 9; readTag puts its text before an IOException's message.
    */
   private static String err(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(9); if (linker == null) { try { linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(9, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }

   /**
    * Uses cell 10, the last of the 11 cells; getTypeName returns its text.
    */
   private static String type(int index, long key) { CallSiteLinker linker = CallSiteLinker.cells.get(10); if (linker == null) { try { linker = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError error) { linker = CallSiteLinker.keep(10, null, error); } } try { return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteLinker.pass(thrown); } }
}
