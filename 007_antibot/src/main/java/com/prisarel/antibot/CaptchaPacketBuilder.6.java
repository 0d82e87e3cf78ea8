/*
 * Builds an NBT compound for one captcha part by storing a string tag under one key and, under
 * another, a list made from each entry in order. Key names and the string value are produced at
 * run time by static helpers called with an int id and a long seed. Each site$ helper lazily links
 * a CallSite through a bootstrap handle to the static method "c" and caches the result in its own
 * slot of the shared Linkage$.cells store. The handle itself is cached in cell 1, so every site
 * depends on handle$0 resolving first.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtCompound;
import com.prisarel.antibot.captcha.nbt.NbtList;
import com.prisarel.antibot.captcha.nbt.StringTag;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;

/**
 * The instance is not bound to one CaptchaPart; the part is passed to build, so one builder can
 * serve several parts with the same entry list.
 */
public class CaptchaPacketBuilder {

  private final String key;
  private static long secondKeySeed;
  public static CaptchaPacketBuilder instance;
  private static long firstKeySeed;
  private static int secondKeyId;
  private static long secondKeyMask;
  /**
   * Iteration order of this list is the order of elements in the NbtList written by build, so
   * reordering it changes the packet's list contents.
   */
  private final List<CaptchaSide> entries;
  private static int listTagType;
  private static int firstKeyId;
  private static int thirdKeyId;
  private static long thirdKeySeed;

  /**
   * Creates a fresh compound on every call and fills it in two steps: first the string entry, then
   * the list entry. Nothing is cached between calls, so two calls with the same part yield
   * separate, equal-content compounds.
   */
  public NbtCompound build(CaptchaPart part) {
    NbtCompound compound = new NbtCompound();
    // The result of this check is not used
    if (!part.isSupported(CaptchaPart.latest)) {}
    // The key comes from the (firstKeyId, firstKeySeed) pair; the value's seed is secondKeySeed
    // XORed with secondKeyMask, so changing either field alone changes the resulting string.
    compound.throwMismatch(site$99(firstKeyId, firstKeySeed),
        new StringTag(site$100(secondKeyId, secondKeySeed ^ secondKeyMask)));
    // Raw List lets whatever buildTemplate returns be collected without a generic bound, matching
    // the untyped list NbtList is constructed with.
    List list = new ArrayList<>();
    // An empty entries list still produces a list entry, just with no elements, so the compound
    // always gets both keys.
    for (CaptchaSide entry : entries) {
      list.add(buildTemplate(part, entry));
    }
    // listTagType is handed to NbtList unchanged with the collected elements; it is not checked
    // here against what buildTemplate actually returned.
    compound.throwMismatch(site$101(thirdKeyId, thirdKeySeed),
        new NbtList(listTagType, list));
    return compound;
  }

  /**
   * Generic throw trick: because T is erased, the cast is unchecked and the checked or unchecked
   * throwable escapes without a throws clause at the caller. The RuntimeException return type is
   * never produced; it only lets callers write throw rethrow$(t) so the compiler sees the path
   * end.
   */
  private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
    throw (T) throwable;
  }

  /**
   * Lazy link-and-call for cell 0. On first use the cell is empty, so a CallSite is created from
   * the bootstrap handle, a fresh lookup of this class, a name string and the (int,long)String
   * type; later calls reuse the stored value. If two threads both see null, both link, and which
   * stored value remains is decided by Linkage$.keep.
   */
  private static String site$0(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(0);
    if (site == null) {
      try {
        // handle$0 runs first as an argument, so a failure resolving the bootstrap method surfaces
        // here before any site is built.
        site = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e80", type$1()), null);
      } catch (LinkageError x) {
        // A LinkageError during linking is handed to keep with a null value instead of
        // propagating, so the failure is what the cell yields from get rather than being thrown at
        // this point.
        site = Linkage$.keep(0, null, x);
      }
    }
    try {
      // invokeExact needs the call's symbolic type to match the target exactly: the int and long
      // arguments and the String cast give (int,long)String, the same as type$1; dropping the cast
      // or boxing an argument would make the call fail with a WrongMethodTypeException.
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      // invokeExact declares Throwable, so every failure is caught and turned by pass into
      // something thrown; the throw keyword tells the compiler this path never returns.
      throw Linkage$.pass(t);
    }
  }

  /**
   * Resolves the static bootstrap method "c" on this class once and keeps it in cell 1, which
   * every site$ helper calls into before linking its own cell.
   */
  private static MethodHandle handle$0() {
    Linkage$ site = Linkage$.cells.get(1);
    if (site == null) {
      try {
        // findStatic matches by exact signature, so "c" must be static and have exactly the type$0
        // shape, or resolution fails.
        site = Linkage$.keep(1, MethodHandles.lookup().findStatic(CaptchaPacketBuilder.class, "c", type$0()), null);
      } catch (ReflectiveOperationException x) {
        // findStatic reports missing or inaccessible methods as ReflectiveOperationException;
        // these are passed through failure before storing, while a LinkageError is stored as it
        // is.
        site = Linkage$.keep(1, null, Linkage$.failure(x));
      } catch (LinkageError x) {
        site = Linkage$.keep(1, null, x);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Bootstrap shape (Lookup, String, MethodType) returning Object. A fresh parameter array and
   * MethodType are built on each call, which only happens while cell 1 is still empty.
   */
  private static MethodType type$0() {
    Class<?>[] parameterClasses = new Class<?>[3];
    parameterClasses[0] = MethodHandles.Lookup.class;
    parameterClasses[1] = String.class;
    parameterClasses[2] = MethodType.class;
    return MethodType.methodType(Object.class, parameterClasses);
  }

  /**
   * Call type for every site: takes an int and a long and returns a String. It must stay in step
   * with the casts and arguments at each invokeExact.
   */
  private static MethodType type$1() {
    Class<?>[] parameterClasses = new Class<?>[2];
    parameterClasses[0] = int.class;
    parameterClasses[1] = long.class;
    return MethodType.methodType(String.class, parameterClasses);
  }

  /**
   * From here on each site$n uses cell n+1, because cell 1 is taken by the bootstrap handle;
   * site$1 therefore uses cell 2, and copying a helper without shifting its index would clash with
   * another helper's cell.
   */
  private static String site$1(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(2);
    if (site == null) {
      try {
        // Only the name string and cell index differ from site$0; the bootstrap handle, lookup and
        // call type are shared.
        site = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e83", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(2, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$2(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(3);
    if (site == null) {
      try {
        site = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e86", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(3, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Same pattern for cell 4; the index in get and in both keep calls must be the same number, or
   * the lookup and the store would use different slots and linking would repeat on every call.
   */
  private static String site$3(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(4);
    if (site == null) {
      try {
        site = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e89", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(4, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$4(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(5);
    if (site == null) {
      try {
        site = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e8c", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(5, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$5(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(6);
    if (site == null) {
      try {
        site = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e8f", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(6, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$6(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(7);
    if (site == null) {
      try {
        site = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e92", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(7, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$7(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(8);
    if (site == null) {
      try {
        site = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e95", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(8, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$8(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(9);
    if (site == null) {
      try {
        site = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e98", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(9, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$9(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(10);
    if (site == null) {
      try {
        site = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e9b", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(10, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Cell 11 serves site$10, following the n+1 rule, which keeps every cell from 2 up to 31 tied to
   * exactly one helper.
   */
  private static String site$10(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(11);
    if (site == null) {
      try {
        site = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e9e", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(11, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$11(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(12);
    if (site == null) {
      try {
        site = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3ea1", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(12, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$12(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(13);
    if (site == null) {
      try {
        site = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3ea4", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(13, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$13(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(14);
    if (site == null) {
      try {
        site = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3ea7", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(14, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$14(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(15);
    if (site == null) {
      try {
        site = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3eaa", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(15, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$15(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(16);
    if (site == null) {
      try {
        site = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3ead", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(16, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$16(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(17);
    if (site == null) {
      try {
        site = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3eb0", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(17, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Passes the same name string as site$0 but caches in its own cell 18, so the two helpers link
   * separately and each pays the linking cost once.
   */
  private static String site$17(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(18);
    if (site == null) {
      try {
        site = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e80", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(18, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$18(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(19);
    if (site == null) {
      try {
        site = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e83", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(19, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$19(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(20);
    if (site == null) {
      try {
        site = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e86", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(20, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$20(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(21);
    if (site == null) {
      try {
        site = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e89", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(21, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Cell 22, with the name string also used by site$4; the separate cell keeps site$21 independent
   * of whether site$4 has already linked.
   */
  private static String site$21(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(22);
    if (site == null) {
      try {
        site = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e8c", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(22, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$22(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(23);
    if (site == null) {
      try {
        site = Linkage$.keep(23, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e8f", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(23, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$23(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(24);
    if (site == null) {
      try {
        site = Linkage$.keep(24, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e92", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(24, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$24(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(25);
    if (site == null) {
      try {
        site = Linkage$.keep(25, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e95", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(25, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$25(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(26);
    if (site == null) {
      try {
        site = Linkage$.keep(26, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e98", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(26, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$26(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(27);
    if (site == null) {
      try {
        site = Linkage$.keep(27, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e9b", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(27, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$27(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(28);
    if (site == null) {
      try {
        site = Linkage$.keep(28, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e9e", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(28, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * The name string used by site$0 and site$17 appears a third time here, now bound to cell 29;
   * each of the three helpers still keeps its own linked call site.
   */
  private static String site$28(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(29);
    if (site == null) {
      try {
        site = Linkage$.keep(29, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e80", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(29, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  private static String site$29(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(30);
    if (site == null) {
      try {
        site = Linkage$.keep(30, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e83", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(30, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Last helper, using cell 31; it shares its name string with site$2 and site$19, and like every
   * helper here it returns whatever String the linked target yields for the given id and seed.
   */
  private static String site$30(int id, long seed) {
    Linkage$ site = Linkage$.cells.get(31);
    if (site == null) {
      try {
        site = Linkage$.keep(31, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e86", type$1()), null);
      } catch (LinkageError x) {
        site = Linkage$.keep(31, null, x);
      }
    }
    try {
      return (String) ((CallSite) site.get()).getTarget().invokeExact(id, seed);
    } catch (Throwable t) {
      throw Linkage$.pass(t);
    }
  }
}
