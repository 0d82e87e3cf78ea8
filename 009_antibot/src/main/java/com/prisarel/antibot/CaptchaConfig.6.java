/*
 * Builds a captcha template by Base64-decoding and gunzipping a payload, parsing it with
 * Compound.read and attaching a key string. Alongside, it holds a family of static methods that
 * each turn an (int, long) pair into a String through a lazily linked CallSite. Each method checks
 * its own numbered slot in CallSiteCache.cells. If the slot is empty, it gets the shared bootstrap
 * handle (cached in slot 1), links a site under a one-character name with type (int, long)String,
 * and stores the site or the LinkageError. It then calls the target with invokeExact, and any
 * throwable goes to CallSiteCache.pass.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * All lazily linked state lives in static CallSiteCache slots, not in instances, so every instance
 * and thread sees the same linked sites once a slot is filled.
 */
public class CaptchaConfig {

  /**
   * Public, static and not final, so one shared reference is visible to all callers;
   * loadCaptchaTemplate returns a Compound of this type rather than assigning it here.
   */
  public static com.prisarel.antibot.captcha.cipher.Compound captchaTemplate;
  /**
   * Both shifts act on zero, and shifting zero by any distance gives zero (Java keeps only the low
   * five bits of an int shift count, here 220 & 31 = 28 and -220 & 31 = 4), so the field starts at
   * 0 and is later passed as the int part of the key lookup.
   */
  private static int siteBase = 0 >>> 220 | 0 << -220;
  /**
   * Used only in the form keyHigh ^ keyMask, so the long argument of the key lookup depends on
   * both fields together.
   */
  private static long keyHigh;
  private static long keyMask;

  private final boolean compressed;
  /**
   * Final per instance, so it is fixed once an instance is built; getVersion is its only reader
   * here.
   */
  private final int version;

  // Links the call site on first use and caches it (or the linkage error) in its slot.
  private static String decryptSite9(int part1, long part2) {
    // decryptSite9 uses slot 10; for decryptSiteN with N of 1 or more the slot is N + 1, because
    // slot 0 belongs to decryptSite0 and slot 1 holds the bootstrap handle.
    CallSiteCache cache = CallSiteCache.cells.get(10);
    // A null slot means no link result has been stored yet, so only then is bootstrap attempted;
    // later calls skip straight to the invocation.
    if (cache == null) {
      try {
        // Linking calls bootstrapHandle(), which fills slot 1 on first use, so the first call of
        // any site may also resolve the shared bootstrap method; the name constant and
        // decryptType() are what the bootstrap is given to build the site.
        cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decryptType()), null);
      } catch (LinkageError error) {
        // A failed link is stored instead of thrown, so the slot stops being null and later calls
        // do not relink; what happens with the stored error is left to cache.get() below.
        cache = CallSiteCache.keep(10, null, error);
      }
    }
    try {
      // invokeExact needs the call's static type to be exactly (int, long)String, which the String
      // cast and the int and long arguments give; changing either would make the call fail with a
      // WrongMethodTypeException.
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      // Whatever get() or the target throws is handed to CallSiteCache.pass and its result thrown,
      // which lets this method declare no checked exceptions.
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Same sequence as decryptSite9, on slot 11 with its own name constant.
   */
  private static String decryptSite10(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(11);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 12; the name here is also used by decryptSite28 in slot 29, but each slot links and
   * caches on its own.
   */
  private static String decryptSite11(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(12);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 13; shares its name with decryptSite29, which keeps a separate slot 30.
   */
  private static String decryptSite12(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(13);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 14; same name as decryptSite30 in slot 31.
   */
  private static String decryptSite13(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(14);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 15; same name as decryptSite31 in slot 32.
   */
  private static String decryptSite14(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(15);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 16; same name as decryptSite32 in slot 33.
   */
  private static String decryptSite15(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(16);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 17; same name as decryptSite33 in slot 34.
   */
  private static String decryptSite16(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(17);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 18; links under the same name as decryptSite0, which uses slot 0, so the two sites are
   * linked separately.
   */
  private static String decryptSite17(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(18);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 19; same name as decryptSite1 in slot 2.
   */
  private static String decryptSite18(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(19);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 20; same name as decryptSite2 in slot 3.
   */
  private static String decryptSite19(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(20);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 21; same name as decryptSite3 in slot 4.
   */
  private static String decryptSite20(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(21);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 22; same name as decryptSite4 in slot 5.
   */
  private static String decryptSite21(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(22);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 23; same name as decryptSite5 in slot 6.
   */
  private static String decryptSite22(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(23);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 24; same name as decryptSite6 in slot 7.
   */
  private static String decryptSite23(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(24);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(24, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 25; same name as decryptSite7 in slot 8.
   */
  private static String decryptSite24(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(25);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(25, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(25, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 26; same name as decryptSite8 in slot 9.
   */
  private static String decryptSite25(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(26);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(26, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 27; links under the same name as decryptSite9 (slot 10), yet a failure in one slot does
   * not mark the other.
   */
  private static String decryptSite26(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(27);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(27, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(27, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 28; same name as decryptSite10 in slot 11.
   */
  private static String decryptSite27(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(28);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(28, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(28, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 29; same name as decryptSite11 in slot 12.
   */
  private static String decryptSite28(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(29);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(29, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(29, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 30; same name as decryptSite12 in slot 13.
   */
  private static String decryptSite29(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(30);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(30, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(30, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 31; same name as decryptSite13 in slot 14.
   */
  private static String decryptSite30(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(31);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(31, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(31, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 32; same name as decryptSite14 in slot 15.
   */
  private static String decryptSite31(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(32);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(32, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(32, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 33; same name as decryptSite15 in slot 16.
   */
  private static String decryptSite32(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(33);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(33, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(33, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 34, the highest slot used in this class; same name as decryptSite16 in slot 17.
   */
  private static String decryptSite33(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(34);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(34, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(34, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  // Decodes a Base64, gzip-compressed template and resolves it with the decrypted key.
  private static com.prisarel.antibot.captcha.cipher.Compound loadCaptchaTemplate(String source) throws IOException {
    // An invalid Base64 input throws IllegalArgumentException here, before any stream opens and
    // outside the declared IOException.
    ByteArrayInputStream bis = new ByteArrayInputStream(Base64.getDecoder().decode(source));
    // The GZIPInputStream constructor reads the gzip header at once, so a non-gzip payload fails
    // here with an IOException; try-with-resources then closes the whole stream chain, also when
    // parsing or withKey throws.
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(bis)))) {
      // Java evaluates the receiver before the argument, so Compound.read finishes parsing before
      // the key call runs, and a malformed payload fails without reaching it; the extra
      // DataInputStream wraps the same stream, so both share one read position, and the cast
      // narrows withKey's result to Compound.
      return (com.prisarel.antibot.captcha.cipher.Compound) com.prisarel.antibot.captcha.cipher.Compound.read(new DataInputStream(in))
          .withKey(decryptString(siteBase, keyHigh ^ keyMask));
    }
  }

  /**
   * The one site whose slot matches its suffix: slot 0 is kept for it, which is why the others are
   * shifted by one past the bootstrap slot.
   */
  private static String decryptSite0(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(0);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(0, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 6; the linking and error handling match decryptSite9 exactly.
   */
  private static String decryptSite5(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(6);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 7, linked through the same bootstrap handle as every other site.
   */
  private static String decryptSite6(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(7);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 8; the first call either stores a linked site or a LinkageError.
   */
  private static String decryptSite7(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(8);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 9; a throwable from the target is routed through CallSiteCache.pass.
   */
  private static String decryptSite8(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(9);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Returns the value fixed for this instance; it has no side effects and reads no static state.
   */
  public int getVersion() {
    return version;
  }

  // Throws any throwable without declaring it as checked.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
    // The cast to T is unchecked and erased, so nothing is checked at run time and e is rethrown
    // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(e) so the
    // compiler treats the statement as ending the path.
    throw (T) e;
  }

  /**
   * Slot 3, following the N + 1 rule; the name constant is passed to the bootstrap unchanged.
   */
  private static String decryptSite2(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(3);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  // Resolves the bootstrap method shared by all string call sites.
  private static MethodHandle bootstrapHandle() {
    // Slot 1 is reserved for the bootstrap handle, so it is resolved once and reused by the first
    // link of every site.
    CallSiteCache cache = CallSiteCache.cells.get(1);
    if (cache == null) {
      try {
        // The lookup is taken from this class, so findStatic can reach a private static method
        // named c whose type must equal bootstrapType() exactly.
        cache = CallSiteCache.keep(1,
            MethodHandles.lookup()
            .findStatic(CaptchaConfig.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure such as a missing or inaccessible method is first converted through
        // CallSiteCache.failure, while a LinkageError is stored as is; either way the slot is
        // filled and no lookup is retried.
        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(1, null, error);
      }
    }
    // The stored value is read back and cast; each site then passes this handle to
    // CallSiteCache.site.
    return (MethodHandle) cache.get();
  }

  /**
   * Describes a bootstrap taking a Lookup, a name and a MethodType and returning Object; the
   * resolved method must have exactly these parameter and return types or findStatic fails.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(Object.class, new Class<?>[] {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    });
  }

  /**
   * The type every site is linked with; it matches the (int, long) parameters and String result of
   * each decryptSite method, which the invokeExact calls depend on.
   */
  private static MethodType decryptType() {
    return MethodType.methodType(String.class, new Class<?>[] {
      int.class,
      long.class
    });
  }

  /**
   * Slot 2; same name as decryptSite18, which caches separately in slot 19.
   */
  private static String decryptSite1(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(2);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 5; a LinkageError during linking fills the slot instead of escaping.
   */
  private static String decryptSite4(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(5);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

  /**
   * Slot 4; on later calls the stored site is read without touching the bootstrap again.
   */
  private static String decryptSite3(int part1, long part2) {
    CallSiteCache cache = CallSiteCache.cells.get(4);
    if (cache == null) {
      try {
        cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
      } catch (LinkageError error) {
        cache = CallSiteCache.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(part1, part2);
    } catch (Throwable thrown) {
      throw CallSiteCache.pass(thrown);
    }
  }

}
