/*
 * Exposes a function object through a static field and its getter. Its parameters are a BoxScope
 * receiver, a Boolean, a no-argument callback, a Composer and an Integer, and it returns Unit.
 */
package com.moloco.sdk.internal.publisher.nativead.ui;

import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function5;

import org.jetbrains.annotations.NotNull;

public final class NativeAdOverlay {
   /**
    * This is fetched once when the class loads, and getOverlay() returns this same object every time.
    */
   @NotNull
   public static final Function5<BoxScope, Boolean, Function0<Unit>, Composer, Integer, Unit> overlay = a_2.a_5.a();

   @NotNull
   public static final Function5<BoxScope, Boolean, Function0<Unit>, Composer, Integer, Unit> getOverlay() {
      return overlay;
   }
}
