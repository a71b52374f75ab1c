package com.moloco.sdk.internal.ortb;

import com.moloco.sdk.internal.q_2;

import kotlin.Lazy;

import org.jetbrains.annotations.NotNull;

import common.LazyFactory;

public final class c_2 {
   /**
    * This is built once by b() on the first c() call, and every later call shares that instance.
    */
   @NotNull
   public static final Lazy a = LazyFactory.lazy(c_2::b);

   @NotNull
   public static final a_2 a() {
      return c();
   }

   public static final b_2 b() {
      return new b_2(q_2.b());
   }

   public static final a_2 c() {
      return (a_2) a.getValue();
   }
}
