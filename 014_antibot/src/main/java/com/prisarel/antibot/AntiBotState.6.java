/*
 * Links call sites lazily by hand and invokes them, each private static method turning an int and
 * a long into a String through the target its site holds. Every method reads one slot of the
 * shared CallSiteLinkage.cells table. On an empty slot it builds a site from bootstrap(), a lookup
 * of this class, a short name string and siteType(), then stores either that site or the
 * LinkageError with keep. Later calls reuse the stored entry instead of linking again. Slots run
 * from 8 to 43, one more than each method's numeric suffix, and no two methods use the same slot.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * All linkage state lives in CallSiteLinkage.cells and the class declares no fields, so nothing
 * needs setting up first and any method can be the first to touch its slot.
 */
public class AntiBotState {

   // Each method links its call site on first use and keeps the site, or the linkage error, in its own slot.
   private static String linkedString7(int n, long k) {
      // Only this null check decides whether linking happens, so an entry stored in slot 8,
      // whether site or error, stops this method from linking again.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         // Only LinkageError is caught. Any other exception from bootstrap(), siteType() or site()
         // leaves without a keep call for this slot, so the next call tries linking again.
         try {
            // Arguments run left to right, so bootstrap() is called before lookup() and
            // siteType(). The lookup is created inside AntiBotState, so it carries this class's
            // access rights.
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e95", siteType()), null);
         } catch (LinkageError error) {
            // Storing the error with a null site records a failed link instead of retrying it on
            // every call. What get() then does with such an entry is decided in CallSiteLinkage.
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }
      try {
         // invokeExact needs the call's symbolic type, (int, long) returning String, to match the
         // target's type exactly. Changing the String cast or the parameter types makes the call
         // fail with WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         // invokeExact declares Throwable but this method declares no checked exceptions, so
         // whatever pass returns must be unchecked. Writing throw also lets the compiler accept
         // that no return follows.
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Same steps as linkedString7 but on slot 9. Its name string is reused by linkedString25 in
    * slot 26 and linkedString36 in slot 37, and each of the three is linked and stored on its own.
    */
   private static String linkedString8(int n, long k) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e98", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }
      try {
         // getTarget() is read on every call rather than once. If the stored site is a mutable
         // kind whose target is later replaced, the next call follows the new target.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString9(int n, long k) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            // bootstrap() and siteType() are not cached here. A retry after a failure that is not
            // a LinkageError calls both again.
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }
      try {
         // The CallSite cast sits inside the try, so a ClassCastException from an unexpected get()
         // result also goes out through pass.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString10(int n, long k) {
      // Slot 11 uses the same name string as slots 28 and 39, yet each slot keeps its own entry.
      // Linking one of them does not fill the others.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }
      try {
         // After slot 11 is filled, each call costs one cells.get, one get() and one getTarget()
         // before the invocation.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString11(int n, long k) {
      // Slot 12, like the others, is read again on every call, not only the first.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
         }
      }
      try {
         // n and k reach the target unchanged. Whatever turns them into a String happens in the
         // method handle the bootstrap linked.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString12(int n, long k) {
      // A filled slot 13 skips the whole try block, and the entry goes straight into the
      // invocation below.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString13(int n, long k) {
      // Slot 14 follows the same pattern. A site or error stored here affects only linkedString13.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
         } catch (LinkageError error) {
            // A link failure in slot 14 stays in slot 14. The other methods keep their own slots,
            // so one failed link does not stop the rest from linking.
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString14(int n, long k) {
      // If two threads find slot 15 empty at once, both run the link step, because no lock guards
      // the check. Each thread then uses the entry its own keep call returned.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }
      try {
         // The String cast here is part of the symbolic call type that invokeExact matches. It is
         // not a later conversion of an Object result.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString15(int n, long k) {
      // Each slot number appears twice, in cells.get and in both keep calls. All must name the
      // same slot, or the method would store into one slot, keep finding the other empty and link
      // on every call.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3ead", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(16, null, error);
         }
      }
      try {
         // Any Throwable from the target, including Errors, goes through pass before leaving, so
         // callers see only what pass chooses to return.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString16(int n, long k) {
      // Slot 17 is used only by linkedString16. Its name string appears in no other method here.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(17, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString17(int n, long k) {
      // Slot 18 shares its name string with slot 29 of linkedString28. The two are still separate
      // call sites.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            // Keeping the LinkageError for slot 18 means a later call reads the stored entry
            // instead of rerunning the bootstrap.
            linked = CallSiteLinkage.keep(18, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString18(int n, long k) {
      // Slot 19 shares its name with slot 30, which belongs to linkedString29.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(19, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString19(int n, long k) {
      // Slot 20, named like slot 31, follows the same read, link, store and invoke sequence.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e86", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(20, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString20(int n, long k) {
      // Slot 21 pairs by name with slot 32 of linkedString31.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e89", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(21, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString21(int n, long k) {
      // Slot 22 has the same name as slot 33 of linkedString32.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(22, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString22(int n, long k) {
      // Slot 23 has the same name as slot 34.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(23, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString23(int n, long k) {
      // Slot 24 uses the same name string as slot 35 of linkedString34.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e92", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(24, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString24(int n, long k) {
      // Slot 25 reuses the name of slot 8 and slot 36. It is the second of three separate sites
      // with that name.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e95", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(25, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString25(int n, long k) {
      // Slot 26 repeats slot 9's name. The bootstrap sees the same name and type here but is
      // called again for this slot.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e98", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(26, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString26(int n, long k) {
      // Slot 27 carries the name slot 10 and slot 38 also use.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(27, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString27(int n, long k) {
      // Slot 28 is the second of three slots named like slot 11.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(28, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString28(int n, long k) {
      // Slot 29 pairs with slot 18 by name, and each links on its own first call.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(29, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString29(int n, long k) {
      // Slot 30 mirrors slot 19's name.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(30, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString30(int n, long k) {
      // Slot 31 mirrors slot 20's name.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e86", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(31, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString31(int n, long k) {
      // Slot 32 mirrors slot 21's name.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e89", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(32, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString32(int n, long k) {
      // Slot 33 mirrors slot 22's name.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(33, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString33(int n, long k) {
      // Slot 34 mirrors slot 23's name.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(34, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString34(int n, long k) {
      // Slot 35 mirrors slot 24's name.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e92", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(35, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString35(int n, long k) {
      // Slot 36 is the third site named like slots 8 and 25.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e95", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(36, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString36(int n, long k) {
      // Slot 37 is the third named like slots 9 and 26.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e98", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(37, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString37(int n, long k) {
      // Slot 38 is the third named like slots 10 and 27.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(38, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString38(int n, long k) {
      // Slot 39 is the third named like slots 11 and 28.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(39, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString39(int n, long k) {
      // Slot 40 shares its name only with slot 12.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(40, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString40(int n, long k) {
      // Slot 41 shares its name only with slot 13.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(41, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString41(int n, long k) {
      // Slot 42 shares its name only with slot 14.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(42, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   private static String linkedString42(int n, long k) {
      // Slot 43 is the highest slot used here and shares its name only with slot 15. The cells
      // table must hold at least 44 entries for this read to reach it.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(43);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(43, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, k);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }
}
