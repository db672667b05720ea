/*
 * A writable CreationExtras that starts with a copy of another extras' entries and lets callers
 * add or replace values by key.
 */
package viewmodel

class MutableCreationExtras(initialExtras: CreationExtras = EmptyExtras) :
        CreationExtras() {
    init {
        map0.putAll(initialExtras.map0)
    }

    override fun <T> get(key: ExtrasKey<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return map0[key] as T?
    }

    operator fun <T> set(key: ExtrasKey<T>, t: T) {
        map0[key] = t
    }
}
