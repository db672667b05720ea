package viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * [ViewModelInitializer] pairs a [ViewModel] class with the function that creates it.
 *
 * @param clazz of a ViewModel.
 * @param initializer used to generate viewModels of the class described above.
 * This lambda has [CreationExtras] as a parameter, which you can use to pass necessary data for
 * [ViewModel] creation
 */
class ViewModelInitializer<T : ViewModel>(
    val clazz: Class<T>,
    val initializer: CreationExtras.() -> T
)
