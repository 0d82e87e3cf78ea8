/*
 * Represents an NBT tag holding one double: write() emits the value through
 * DataOutputStream.writeDouble, read() parses it back, and equals/hashCode compare the stored
 * value. No text output is a literal; the SNBT prefix, type name, registry key and read-error
 * message each come from a decryptSiteN method. That method resolves, once, a call site whose
 * target is the static method a, which decrypts a Base64 entry of encodedStrings8 and caches the
 * plain text in decodedStrings8. The static initializer must run before any of this, since it sets
 * the site indexes and key halves, allocates both arrays and fills the encoded entries.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderN2;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.DecoderZeta;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderDelta;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderA2;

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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DoubleTag extends NbtTag {
   /**
    * Immutable payload; every accessor, write(), toSnbt() and equals/hashCode read this one field.
    */
   public final double value;

   /**
    * Assigned only inside initStrings, where it seeds a key derivation; it is public and not
    * final, so other code could overwrite it after class initialization.
    */
   public static long keySeed;

   /**
    * Each text output uses an index into the string caches plus two key halves that callers XOR
    * together before passing them on, so the decrypt path gets keyA ^ keyB, never either half
    * alone.
    */
   public static int errorSite;
public static long errorKeyA;
public static long errorKeyB;

public static int toSnbtSite;
public static long toSnbtKeyA;
public static long toSnbtKeyB;

public static int typeNameSite;
public static long typeNameKeyA;
public static long typeNameKeyB;

public static int typeLabelSite;
public static long typeLabelKeyA;
public static long typeLabelKeyB;

/**
 * Returned unchanged by getTypeId(); set once in the static initializer.
 */
public static int typeId;

/**
 * equals() returns only the lowest bit of these fields, so the answer for a match and a mismatch
 * is fixed by what the initializer stores here.
 */
public static int equalResult;
public static int notEqualResult;

/**
 * hashCode() shifts a long by this amount, and Java uses only its low six bits, so any value
 * behaves like value mod 64.
 */
public static int hashShift;

   public static int decodedCount3;
public static int encodedCount4;


   /**
    * Cache of plain strings filled lazily by a(); a null slot means it has not been decrypted yet.
    */
   public static String[] decodedStrings8;

   /**
    * Base64 cipher text for each slot, filled by initStrings(); a() reads the slot with the same
    * index.
    */
   public static String[] encodedStrings8;


   public DoubleTag(double value) {
      this.value = value;
   }

   @Override
   public void write(DataOutputStream stream) throws IOException {
      // Writes the value's eight bytes high byte first, the layout read() expects from readDouble.
      stream.writeDouble(this.getValue());
   }

   @Override
   public String toSnbt() {
      // String concatenation renders the double with Double.toString, so a value of 1.5 gives the
      // decrypted prefix followed by "1.5".
      return decryptSite0(toSnbtSite, toSnbtKeyA ^ toSnbtKeyB) + this.getValue();
   }

   public String getTypeName() {
      return decryptSite1(typeNameSite, typeNameKeyA ^ typeNameKeyB);
   }

   public double getValue() {
      return this.value;
   }

   /**
    * The fallback is ignored: a double tag always has a numeric value to return.
    */
   @Override
   public double coerce(double fallback) {
      return this.getValue();
   }

   @Override
   public double getScale() {
      return this.getValue();
   }

   @Override
   public String makeRegistryKey() {
      return decryptSite2(typeLabelSite, typeLabelKeyA ^ typeLabelKeyB);
   }

   /**
    * Never throws on a short or broken stream; an IOException becomes an NbtCaptchaText whose text
    * is a decrypted prefix plus the exception message, so callers must check the returned type.
    */
   public static NbtTag read(DataInputStream stream) {
      try {
         return new DoubleTag(stream.readDouble());
      } catch (IOException e) {
         return new NbtCaptchaText(decryptSite3(errorSite, errorKeyA ^ errorKeyB) + e.getMessage());
      }
   }

   @Override
   public boolean equals(Object other) {
      // The identity check keeps equals reflexive even for NaN, which the == comparison below
      // would reject.
      if (this == other) {
         return (equalResult & 0x1) != 0;
      } else {
         // Primitive == comparison; a tag equals another only if both are DoubleTag and their
         // values compare equal.
         return other instanceof DoubleTag && ((DoubleTag)other).value == this.value ? (equalResult & 0x1) != 0 : (notEqualResult & 0x1) != 0;
      }
   }

   @Override
   public int hashCode() {
      // Raw bits keep the exact NaN payload instead of the canonical NaN bits that
      // doubleToLongBits would give.
      long bits = Double.doubleToRawLongBits(this.value);
      // Mixes the high half into the low half before truncating to int; >> is an arithmetic shift,
      // so for a negative value the sign bit is copied into the shifted-in bits.
      return (int)(bits ^ bits >> hashShift);
   }

/**
 * Has the shape of an invokedynamic bootstrap: it receives a lookup, a name and the requested
 * type, and returns a call site.
 */
public static Object bootstrap(
   MethodHandles.Lookup lookup, String name, MethodType type
) {
try {
MethodHandle target = lookup.findStatic(
DoubleTag.class,
new String(new byte[]{97}, StandardCharsets.UTF_8),
MethodType.fromMethodDescriptorString(
StringDecoderF3.D("", (byte) 1, 68),
DoubleTag.class.getClassLoader()
)
);

// asType adapts the found handle to the requested type; a MutableCallSite allows the target to be
// replaced later.
return new MutableCallSite(target.asType(type));
} catch (Exception e) {
// Wraps any lookup or descriptor failure so the caller sees the requested name and type in the
// message.
throw new RuntimeException(StringDecoderD.D("", (byte) 1, 68) + name + StringDecoderB3.A("", (byte) 1, 65) + type.toString(), e);
}
}

// Resolved by name from bootstrap(), so the name must stay "a".
private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
// Undoes the key mixing: callers pass keyA ^ keyB, and two more fixed XORs give the working key.
long derivedKey = key ^ 0x38L ^ 0xE571C7318C963F73L;
// Decrypts each slot only once; later calls return the cached string without touching the cipher.
if (decodedStrings8[index] == null) {
Cipher cipher;
SecretKeyFactory keyFactory;
try {
cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
} catch (Exception e) {
throw new RuntimeException(StringDecoderN2.F("", (byte) 82, 70));
}

// Splits the 64-bit key into eight bytes, most significant first: a key of 0x0102030405060708
// gives bytes 01, 02, ... 08.
byte[] keyBytes = new byte[8];
keyBytes[0] = (byte)((int)(derivedKey >>> 56));

for(int position = 1; position < 8; ++position) {
// Shifting left by position*8 moves byte number position to the top, and >>> 56 brings it down.
keyBytes[position] = (byte)((int)(derivedKey << position * 8 >>> 56));
}

Key secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
IvParameterSpec iv = new IvParameterSpec(new byte[8]);
// Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
cipher.init(2, secretKey, iv);
// Base64-decodes the slot, decrypts it and reads the bytes as UTF-8 before caching.
decodedStrings8[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings8[index])), StandardCharsets.UTF_8);
}

return decodedStrings8[index];
}

static {
// Site indexes and counts are computed with bit reversal and rotation expressions rather than
// written as literals.
errorSite = Integer.reverse(0);
errorKeyA = Long.reverse(8955599135818031776L);
errorKeyB = Long.reverse(2017612633061982208L);
toSnbtSite = 4096 >>> 204 | 4096 << -204;
toSnbtKeyA = Long.reverse(8955599135818031776L);
toSnbtKeyB = Long.reverse(2017612633061982208L);
typeNameSite = 1024 << -41 | 1024 >>> 41;
typeNameKeyA = Long.reverse(8955599135818031776L);
typeNameKeyB = Long.reverse(2017612633061982208L);
typeLabelSite = Integer.reverse(-1073741824);
typeLabelKeyA = Long.reverse(8955599135818031776L);
typeLabelKeyB = Long.reverse(2017612633061982208L);
typeId = Integer.reverse(1610612736);
equalResult = Integer.reverse(Integer.MIN_VALUE);
notEqualResult = Integer.reverse(0);
hashShift = Integer.reverse(67108864);
decodedCount3 = Integer.reverse(536870912);
encodedCount4 = Integer.reverse(536870912);
// Both arrays must exist before initStrings() runs, because it writes into encodedStrings8 by
// index.
decodedStrings8 = new String[decodedCount3];
encodedStrings8 = new String[encodedCount4];
// Runs last so every field it depends on has already been set.
initStrings();
}

public static void initStrings()
{
try
{
// The derived key feeds a cipher set up here, but the loop below only copies encoded strings into
// the array.
keySeed = 379811555509080638L;
long derivedKey = keySeed ^ 0xE571C7318C963F73L;

Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

byte[] keyBytes = new byte[8];
keyBytes[0] = (byte)((int)(derivedKey >>> 56));
for (int position = 1; position < 8; ++position)
{
keyBytes[position] = (byte)((int)(derivedKey << position * 8 >>> 56));
}

Key secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
IvParameterSpec iv = new IvParameterSpec(new byte[8]);
cipher.init(2, secretKey, iv);

// The loop body runs once, with step 0, which fills encodedStrings8 slots 0 to 3.
for (int step = 0; step < 1; ++step)
{
switch (step)
{
case 0:
{
encodedStrings8[0] = StringDecoderB3.A("", (byte) 15, 65);
encodedStrings8[1] = StringDecoderA2.E("", (byte) 15, 69);
encodedStrings8[2] = DecoderZeta.D("", (byte) 15, 68);
encodedStrings8[3] = StringDecoderDelta.F("", (byte) 15, 70);
break;
}
case 1:
{
encodedStrings8[0] = StringDecoderTwo.F("", (byte) 15, 70);
encodedStrings8[1] = DescriptorDecoder.A("", (byte) 15, 65);
encodedStrings8[2] = StringDecoderJ.F("", (byte) 15, 70);
encodedStrings8[3] = StringDecoderJ.F("", (byte) 15, 70);
break;
}
case 2:
{
encodedStrings8[0] = StringDecoderB2.F("", (byte) 15, 70);
break;
}
case 4:
{
encodedStrings8[0] = ErrorMessages.B("", (byte) 15, 66);
break;
}
}
}
}
catch (Throwable thrown)
{
// Passes any failure on unchanged through rethrow, so checked exceptions escape this method
// without being declared.
throw rethrow(thrown);
}
}

   @Override
   public int getTypeId() {
      return typeId;
   }

// Throws any throwable without declaring it.
private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
}

/**
 * Resolves its call site on first use and caches it in cell slot 0; later calls skip resolution
 * and go straight to invokeExact.
 */
private static String decryptSite0(int index, long encryptedKey) {
    LinkageCell cell = LinkageCell.cells.get(0);
    if (cell == null) {
        try {
            cell = LinkageCell.keep(0, LinkageCell.site(DoubleTag.bootstrapHandle(), MethodHandles.lookup(), "", DoubleTag.decryptType()), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(0, null, error);
        }
    }
    try {
        // invokeExact needs the exact (int, long)String type, which LinkageCell.site already
        // checked against the target.
        return (String)((CallSite)cell.get()).getTarget().invokeExact(index, encryptedKey);
    } catch (Throwable err) {
        throw LinkageCell.pass(err);
    }
}

/**
 * Looks up a static method of DoubleTag with bootstrap's signature and caches it in slot 1, shared
 * by all four decrypt sites; a failed lookup is cached as a LinkageError and thrown again on every
 * later call.
 */
private static MethodHandle bootstrapHandle() {
    LinkageCell cell = LinkageCell.cells.get(1);
    if (cell == null) {
        try {
            cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DoubleTag.class, "", DoubleTag.bootstrapType()), null);
        } catch (ReflectiveOperationException re) {
            cell = LinkageCell.keep(1, null, LinkageCell.failure(re));
        } catch (LinkageError le) {
            cell = LinkageCell.keep(1, null, le);
        }
    }
    return (MethodHandle)cell.get();
}

private static MethodType bootstrapType() {
    Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, types);
}
private static MethodType decryptType() {
    Class<?>[] types = new Class[]{int.class, long.class};
    return MethodType.methodType(String.class, types);
}

/**
 * Same scheme as decryptSite0, using cell slot 2.
 */
private static String decryptSite1(int index, long encryptedKey) {
    LinkageCell cell = LinkageCell.cells.get(2);
    if (cell == null) {
        try {
            cell = LinkageCell.keep(2, LinkageCell.site(DoubleTag.bootstrapHandle(), MethodHandles.lookup(), "", DoubleTag.decryptType()), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(2, null, error);
        }
    }
    try {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(index, encryptedKey);
    } catch (Throwable err) {
        throw LinkageCell.pass(err);
    }
}

private static String decryptSite2(int index, long encryptedKey) {
    LinkageCell cell = LinkageCell.cells.get(3);
    if (cell == null) {
        try {
            cell = LinkageCell.keep(3, LinkageCell.site(DoubleTag.bootstrapHandle(), MethodHandles.lookup(), "", DoubleTag.decryptType()), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(3, null, error);
        }
    }
    try {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(index, encryptedKey);
    } catch (Throwable err) {
        throw LinkageCell.pass(err);
    }
}

private static String decryptSite3(int index, long encryptedKey) {
    LinkageCell cell = LinkageCell.cells.get(4);
    if (cell == null) {
        try {
            cell = LinkageCell.keep(4, LinkageCell.site(DoubleTag.bootstrapHandle(), MethodHandles.lookup(), "", DoubleTag.decryptType()), null);
        } catch (LinkageError error) {
            cell = LinkageCell.keep(4, null, error);
        }
    }
    try {
        return (String)((CallSite)cell.get()).getTarget().invokeExact(index, encryptedKey);
    } catch (Throwable err) {
        throw LinkageCell.pass(err);
    }
}

// Caches resolved call sites and the bootstrap handle, or the error raised while resolving them.
private static final class LinkageCell {
    /**
     * Five slots: 0, 2, 3 and 4 hold the decrypt call sites, and 1 holds the bootstrap handle.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(5);
    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet keeps the first cell stored; a thread that loses a race gets the winner's
     * cell, so every caller shares one resolution.
     */
    static LinkageCell keep(int id, Object value, LinkageError error) {
        cells.compareAndSet(id, null, new LinkageCell(value, error));
        return cells.get(id);
    }

    /**
     * A cached failure is thrown again on every call rather than retried.
     */
    Object get() {
        if (this.error != null) {
            throw this.error;
        }
        return this.value;
    }

    /**
     * args are lookup, name and type, in that order, so args[2] is the requested type.
     */
    static Object site(MethodHandle bootstrap, Object ... args) {
        try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
                throw new ClassCastException();
            }
            // Rejects a call site whose target type differs from the requested type, which the
            // casts and invokeExact in the callers depend on.
            if (!((CallSite)site).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return site;
        } catch (Error err) {
            throw err;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    static Object constant(MethodHandle bootstrap, Object ... args) {
        try {
            // Requires a Lookup as the first of at least two parameters before invoking.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            Object result = bootstrap.invokeWithArguments(args);
            // Passes the result through an identity handle for the class in args[2], which casts
            // it to that type.
            return MethodHandles.identity((Class)((Class)args[2])).invoke(result);
        } catch (Error err) {
            throw err;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }

    /**
     * A LinkageError cause is returned as it is; otherwise the exception type selects the error,
     * with IncompatibleClassChangeError as the default.
     */
    static LinkageError failure(ReflectiveOperationException error) {
        if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
        }
        LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
        if (error instanceof IllegalAccessException) {
            converted = new IllegalAccessError(error.getMessage());
        }
        if (error instanceof NoSuchMethodException) {
            converted = new NoSuchMethodError(error.getMessage());
        }
        if (error instanceof NoSuchFieldException) {
            converted = new NoSuchFieldError(error.getMessage());
        }
        // Keeps the deepest known cause so the original failure stays visible.
        converted.initCause(error.getCause() == null ? error : error.getCause());
        return converted;
    }

    /**
     * T is inferred as an unchecked type, so checked throwables are thrown without being declared;
     * callers write "throw pass(err)" so the compiler sees the method end there.
     */
    static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
        throw(T)err;
    }
}
}
