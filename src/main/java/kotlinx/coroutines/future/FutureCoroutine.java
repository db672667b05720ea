/*
 * Links a coroutine to a CompletableFuture. J1 completes the future exceptionally with the given
 * cause, and K1 completes it with the given value. Used as a callback on the future, apply calls
 * onFutureCompleted, which ignores both arguments and calls l2_2.a_2.b on this.
 */
package kotlinx.coroutines.future;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.r2_2;

import kotlinx.coroutines.l2_2;

final class FutureCoroutine<T> extends kotlinx.coroutines.a_2<T> implements BiFunction {
    @NotNull
    private final CompletableFuture<T> future;

    public FutureCoroutine(@NotNull kotlin.coroutines.g_2 context, @NotNull CompletableFuture<T> future) {
        super(context, true, true);
        this.future = future;
    }

    @Override
    protected void J1(@NotNull Throwable cause, boolean handled) {
        future.completeExceptionally(cause);
    }

    @Override
    protected void K1(T value) {
        future.complete(value);
    }

    // Cancels this coroutine once the future has completed.
    public void onFutureCompleted(@Nullable T value, @Nullable Throwable throwable) {
        l2_2.a_2.b(this, null, 1, null);
    }

    @Override
    public Object apply(Object o, Object o2) {
        // The arguments are cast unchecked in value-then-throwable order, but onFutureCompleted
        // does not read them.
        onFutureCompleted((T)o, (Throwable)o2);
        return r2_2.a;
    }
}
