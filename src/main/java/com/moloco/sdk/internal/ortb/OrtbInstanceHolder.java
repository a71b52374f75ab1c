/*
 * Keeps one shared a_2 object: get() and getInstance() read the Lazy and cast its value, and the
 * first read runs create() to build a b_2 from q_2.b(). Calling create() directly builds another,
 * unshared object.
 */
package com.moloco.sdk.internal.ortb;

import com.moloco.sdk.internal.q_2;

import kotlin.Lazy;
import kotlin.LazyKt;

import org.jetbrains.annotations.NotNull;

public final class OrtbInstanceHolder {
   /**
    * This is built once by create() on the first getInstance() call, and every later call
    * shares that instance.
    */
   @NotNull
   public static final Lazy instance = LazyKt.lazy(OrtbInstanceHolder::create);

   @NotNull
   public static final a_2 get() {
      return getInstance();
   }

   public static final b_2 create() {
      return new b_2(q_2.b());
   }

   public static final a_2 getInstance() {
      return (a_2) instance.getValue();
   }
}
