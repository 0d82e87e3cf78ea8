/*
 * Resolves String values through lazily linked call sites, one private static method for each
 * index from 44 to 80. Each method reads CallSiteCache.cells for its index and, only when that
 * read gives null, builds a CallSite from handle(), this class's own lookup, a fixed name literal
 * and methodType(). It passes either the site or the LinkageError to CallSiteCache.keep under the
 * same index. It then casts the cell's value to CallSite and invokes the current target exactly
 * with the caller's int key and long value, expecting a String. Every Throwable from that step
 * goes through CallSiteCache.pass, and the only state the methods share is the per-index cell
 * store in CallSiteCache.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

// Each method links its call site on first use, caches it (or the linkage error) by index, then invokes it.
public class StringCallSites {

  /**
   * Index 44 appears three times in this body, once in the get and once in each keep call, and all
   * three must match or the method would read one cell and fill another. Its name literal is also
   * passed by indices 47, 53 and 64, but each of those reads and writes its own index.
   */
  private static String decryptString44(int key, long encrypted) {
    // A non-null cell means linking for 44 already ran in an earlier call, so the block below is
    // skipped and control goes straight to the invocation. A null result is the only trigger for
    // linking.
    CallSiteCache linked = CallSiteCache.cells.get(44);
    if (linked == null) {
      try {
        // MethodHandles.lookup() is caller-sensitive, so it yields a lookup whose lookup class is
        // StringCallSites with this class's access. Moving that call into a helper in another
        // class would change what the site can reach. The arguments to site are evaluated left to
        // right before site runs, and the null third argument to keep marks a successful link.
        linked = CallSiteCache.keep(44,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e83", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        // Only LinkageError and its subclasses, such as NoClassDefFoundError or
        // BootstrapMethodError, land here, and keep then gets a null site and the error, so
        // exactly one of those two arguments is non-null in each call. Any other exception from
        // handle, methodType or site escapes before keep runs, so nothing is stored for 44 and the
        // next call tries linking again.
        linked = CallSiteCache.keep(44, null, bootstrapFailure);
      }
    }

    try {
      // invokeExact needs the target type to be exactly (int,long)String, which the static types
      // of key and encrypted and the String cast fix here. A target of any other type, even one
      // returning Object, fails with WrongMethodTypeException rather than being adapted. getTarget
      // is read on each call, so a target changed on a mutable site is picked up without
      // relinking.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      // invokeExact is declared to throw Throwable, so this catch must cover Throwable for the
      // method to compile without a throws clause. It also catches a ClassCastException from the
      // cast and anything the target throws. Putting throw in front of pass lets the compiler
      // treat this path as never returning, so no dummy return is needed.
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 45 follows the same read, link and invoke steps as 44, and its name literal is shared
   * with 48, 54 and 65.
   */
  private static String decryptString45(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(45);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(45,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e86", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        // If linking 45 fails with a LinkageError, keep receives the null site and the error under
        // 45, not under any index that shares this literal.
        linked = CallSiteCache.keep(45, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 46 passes the same name literal as 52 and 63, yet the three link separately because the
   * cell key here is the index, not the name.
   */
  private static String decryptString46(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(46);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(46,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e80", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(46, null, bootstrapFailure);
      }
    }

    try {
      // Worked case: decryptString46(1, 2L) hands 1 and 2L to the target unchanged, and the String
      // it returns is passed back as is. This class never alters the key or the value.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 47 reuses the literal of 44, but its cell is read and written under 47, so a stored link
   * for 44 does not satisfy the null check here.
   */
  private static String decryptString47(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(47);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(47,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e83", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        // A LinkageError for 47 reaches keep with a null site, and an error of any other type
        // propagates out of decryptString47 without calling keep.
        linked = CallSiteCache.keep(47, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 48 shares its literal with 45, 54 and 65, and only the three 48 constants in this body
   * decide which cell is read and filled.
   */
  private static String decryptString48(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(48);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(48,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e86", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(48, null, bootstrapFailure);
      }
    }

    try {
      // A target of type (int,long)Object would not match here, because the String cast is part of
      // the exact type invokeExact checks.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 49 passes the same literal as 55 and 66.
   */
  private static String decryptString49(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(49);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(49,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e89", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(49, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      // For 49, a NullPointerException from getTarget or an exception thrown inside the target
      // reaches pass through the same catch as a type mismatch.
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 50 shares its literal with 56 and 67. On a first call cells.get(50) is null, so a site
   * is built and handed to keep with 50. On a later call the lookup is non-null and linking is
   * skipped.
   */
  private static String decryptString50(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(50);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(50,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e8c", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(50, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 51 shares its literal with 57 and 68, and its catch around linking covers only
   * LinkageError, like every method here.
   */
  private static String decryptString51(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(51);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(51,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e8f", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(51, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 52 is the second user of the literal also passed by 46 and 63.
   */
  private static String decryptString52(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(52);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(52,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e80", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(52, null, bootstrapFailure);
      }
    }

    // invokeExact here takes key first and encrypted second, matching the (int,long) order in the
    // exact type, so the two cannot be swapped.
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 53 is the third of four indices, with 44, 47 and 64, that pass the same literal.
   */
  private static String decryptString53(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(53);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(53,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e83", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(53, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 54 links with the same literal as 45, 48 and 65. The handle() and methodType() results
   * are fetched again on each link attempt and are not stored in this class.
   */
  private static String decryptString54(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(54);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(54,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e86", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(54, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 55 shares its literal with 49 and 66.
   */
  private static String decryptString55(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(55);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(55,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e89", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        // A failure while linking 55 that is not a LinkageError leaves the cell for 55 unfilled,
        // so the following call reaches site again.
        linked = CallSiteCache.keep(55, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 56 passes the same literal as 50 and 67.
   */
  private static String decryptString56(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(56);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(56,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e8c", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(56, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 57 passes the same literal as 51 and 68.
   */
  private static String decryptString57(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(57);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(57,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e8f", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(57, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 58 shares its literal only with 69.
   */
  private static String decryptString58(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(58);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(58,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e92", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(58, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 59 shares its literal only with 70.
   */
  private static String decryptString59(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(59);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(59,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e95", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(59, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 60 shares its literal only with 71.
   */
  private static String decryptString60(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(60);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(60,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e98", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(60, null, bootstrapFailure);
      }
    }

    try {
      // As in every method, the returned String comes straight from the target, so whatever it
      // yields, including null, is what the caller gets.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 61 shares its literal only with 72.
   */
  private static String decryptString61(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(61);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(61,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e9b", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(61, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 62 shares its literal only with 73.
   */
  private static String decryptString62(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(62);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(62,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e9e", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(62, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 63 is the last of the three indices, with 46 and 52, that pass this literal.
   */
  private static String decryptString63(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(63);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(63,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e80", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(63, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 64 is the last of four indices sharing the literal first used by 44.
   */
  private static String decryptString64(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(64);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(64,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e83", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(64, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 65 closes the group of 45, 48 and 54 that link with this literal.
   */
  private static String decryptString65(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(65);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(65,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e86", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(65, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 66 closes the group of 49 and 55 that pass this literal.
   */
  private static String decryptString66(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(66);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(66,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e89", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(66, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 67 closes the group of 50 and 56 that pass this literal.
   */
  private static String decryptString67(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(67);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(67,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e8c", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(67, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 68 closes the group of 51 and 57 that pass this literal.
   */
  private static String decryptString68(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(68);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(68,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e8f", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(68, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 69 pairs with 58 on its literal.
   */
  private static String decryptString69(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(69);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(69,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e92", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(69, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 70 pairs with 59 on its literal.
   */
  private static String decryptString70(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(70);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(70,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e95", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(70, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 71 pairs with 60 on its literal.
   */
  private static String decryptString71(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(71);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(71,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e98", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(71, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 72 pairs with 61 on its literal.
   */
  private static String decryptString72(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(72);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(72,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e9b", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(72, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 73 pairs with 62 on its literal.
   */
  private static String decryptString73(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(73);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(73,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3e9e", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(73, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 74 is the first of the indices 74 to 80, each of which passes a literal no other method
   * in this class uses.
   */
  private static String decryptString74(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(74);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(74,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3ea1", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(74, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 75 has its own literal and its own cell under 75.
   */
  private static String decryptString75(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(75);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(75,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3ea4", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(75, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 76 has its own literal and its own cell under 76.
   */
  private static String decryptString76(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(76);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(76,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3ea7", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(76, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 77 has its own literal and its own cell under 77.
   */
  private static String decryptString77(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(77);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(77,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3eaa", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(77, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 78 has its own literal and its own cell under 78.
   */
  private static String decryptString78(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(78);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(78,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3ead", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(78, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 79 has its own literal and its own cell under 79.
   */
  private static String decryptString79(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(79);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(79,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3eb0", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(79, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      throw CallSiteCache.pass(carrier);
    }
  }

  /**
   * Index 80 is the highest index here. Its literal is used nowhere else in the class, and like
   * the others it links only when cells.get(80) is null.
   */
  private static String decryptString80(int key, long encrypted) {
    CallSiteCache linked = CallSiteCache.cells.get(80);
    if (linked == null) {
      try {
        linked = CallSiteCache.keep(80,
            CallSiteCache.site(handle(), MethodHandles.lookup(), "\u3eb3", methodType()),
            null);
      } catch (LinkageError bootstrapFailure) {
        linked = CallSiteCache.keep(80, null, bootstrapFailure);
      }
    }

    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, encrypted);
    } catch (Throwable carrier) {
      // This last catch also turns any Throwable from the target for 80 into the result of pass,
      // which is then thrown, so the method either returns the target's String or throws.
      throw CallSiteCache.pass(carrier);
    }
  }
}
