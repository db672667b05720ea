package viewmodel

/**
 * [CreationExtras] is a key-value map, with typesafe keys.
 */
abstract class CreationExtras {
    /**
     * This interface defines a key for [CreationExtras].
     */
    interface ExtrasKey<T>

    /**
     * Each instance owns its own map, exposed to subclasses through map0. Values may be null, so a
     * stored null and a missing key read the same.
     */
    private val map: MutableMap<ExtrasKey<*>, Any?> = mutableMapOf()

    /**
     * Map of [CreationExtras].
     */
    val map0: MutableMap<ExtrasKey<*>, Any?>
        get() = map

    /**
     * Returns the value to which the specified key is mapped,
     * or `null` if this extras contains no value for the key.
     *
     * @param key The key whose associated value is to be returned
     *
     * @return the value to which the specified key is mapped, or
     * `null` if this extras contains no mapping for the key.
     */
    abstract operator fun <T> get(key: ExtrasKey<T>): T?

    /** Empty extras, used as the default initial extras. */
    object EmptyExtras : CreationExtras() {
        // Answers null for every key without looking at the map.
        override fun <T> get(key: ExtrasKey<T>): T? = null
    }
}
