/*
 * Acts as a two-argument callback that forwards a finished value or exception to the object held
 * in the volatile field cont. When cont is null, resume does nothing. Otherwise the value is
 * wrapped and passed to cont.r. For an exception, a CompletionException is first unwrapped when it
 * carries a cause, and the result is wrapped another way and passed instead.
 */
package kotlinx.coroutines.future;

import java.util.concurrent.CompletionException;
import java.util.function.BiFunction;

import org.jetbrains.annotations.Nullable;

import i6.f_2;

import kotlin.d1_2;
import kotlin.e1_2;
import kotlin.r2_2;

final class ContinuationBiConsumer<T> implements BiFunction {
    @Nullable
    @f_2
    public volatile kotlin.coroutines.d_2<? super T> cont;

    public ContinuationBiConsumer(@Nullable kotlin.coroutines.d_2<? super T> cont) {
        this.cont = cont;
    }

    public void resume(@Nullable T value, @Nullable Throwable exception) {
        final kotlin.coroutines.d_2<? super T> cont = this.cont;
        // Reads the volatile field once into a local, so that a concurrent change to null between
        // the check and the call cannot cause a NullPointerException.
        if (cont == null) return;
        if (exception == null) {
            d1_2.a_2 companion = d1_2.e;
            cont.r(d1_2.b(value));
        } else {
            // Unwrap the CompletionException to resume with the original cause
            if (exception instanceof CompletionException) {
                final Throwable cause = ((CompletionException)exception).getCause();
                if (cause != null) exception = cause;
            }
            d1_2.a_2 companion = d1_2.e;
            cont.r(d1_2.b(e1_2.a(exception)));
        }
    }

    @Override
    public Object apply(Object o, Object o2) {
        // apply receives the value first and the exception second; the unchecked casts rely on
        // that order.
        resume((T)o, (Throwable)o2);
        return r2_2.a;
    }
}
