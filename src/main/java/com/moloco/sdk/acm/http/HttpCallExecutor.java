/*
 * Declares one suspending operation in the shape Java sees a Kotlin suspend function. It takes a
 * request and a callback for HttpEvent values, and finishes with a NetworkResult of String through
 * the continuation.
 */
package com.moloco.sdk.acm.http;

import events.HttpEvent;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import common.NetworkResult;

public interface HttpCallExecutor {
   /**
    * This is a Kotlin suspend signature: it returns the NetworkResult, or a suspension marker,
    * hence Object.
    */
   @Nullable
   Object execute(
           @NotNull d request,
           @NotNull Function1<? super HttpEvent, Unit> onHttpEvent,
           @NotNull Continuation<? super NetworkResult<String>> continuation
   );
}
