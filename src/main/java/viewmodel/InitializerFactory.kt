/*
 * Creates ViewModels for ViewModelProvider by matching the requested class against registered
 * ViewModelInitializer pairs and running the matching initializer with the creation extras.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

public class InitializerFactory(
    private vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var viewModel: T? = null
        // The last initializer registered for the class wins
        initializers.forEach {
            // Class objects are compared exactly, so an initializer for a superclass never matches
            // a requested subclass.
            if (it.clazz == modelClass) {
                viewModel = it.initializer.invoke(extras) as? T
            }
        }
        return viewModel ?: throw IllegalArgumentException(
            "No initializer set for given class " +
                    modelClass.name
        )
    }
}
