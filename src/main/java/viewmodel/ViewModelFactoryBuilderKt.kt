package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Because VM is reified, the class is taken from the call site, so callers pass only the lambda.
 */
public inline fun <reified VM : ViewModel> InitializerBuilder.addInitializer(
    noinline initializer: CreationExtras.() -> VM
) {
    add(VM::class, initializer)
}

/**
 * Construct the [ViewModelProvider.Factory] with a builder.
 *
 * @param builder configures the [InitializerBuilder] the factory is built from
 */
public fun build(builder: InitializerBuilder.() -> Unit): ViewModelProvider.Factory {
    return InitializerBuilder().apply(builder).build()
}
