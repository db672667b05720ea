/*
 * Wraps an SQL string and optional positional arguments as a BindableQuery. bindTo hands the
 * arguments to the static bind, which binds each one by its runtime type.
 */
package sqlite

import kotlin.jvm.JvmStatic

class SimpleSqlQuery(
    private val query: String,
    private val args: Array<Any?>?
) : BindableQuery {

    constructor(query: String) : this(query, null)

    override fun argCount(): Int {
        return args?.size ?: 0
    }

    override fun sql(): String {
        return query
    }

    override fun bindTo(statement: SqliteStatement) = bind(statement, args)

    companion object {
        @JvmStatic
        fun bind(statement: SqliteStatement, args: Array<Any?>?) {
            // A null array binds nothing, and so does an empty one; argCount reports 0 for both.
            args ?: return
            // Array position 0 binds to parameter 1. For example, args ["a", 5] bind the first ?
            // to "a" and the second ? to 5.
            args.forEachIndexed { index, arg ->
                bindArg(statement, index + 1, arg)
            }
        }

        // Float is widened to double and every integer type to long. Boolean is stored as 1 or 0.
        // Any other type throws IllegalArgumentException and names the value and its index.
        private fun bindArg(statement: SqliteStatement, index: Int, arg: Any?) {
            when (arg) {
                null -> statement.bindNull(index)
                is ByteArray -> statement.bindBlob(index, arg)
                is Float -> statement.bindDouble(index, arg.toDouble())
                is Double -> statement.bindDouble(index, arg)
                is Long -> statement.bindLong(index, arg)
                is Int -> statement.bindLong(index, arg.toLong())
                is Short -> statement.bindLong(index, arg.toLong())
                is Byte -> statement.bindLong(index, arg.toLong())
                is String -> statement.bindString(index, arg)
                is Boolean -> statement.bindLong(index, if (arg) 1 else 0)
                else -> throw IllegalArgumentException(
                    "Cannot bind $arg at index $index Supported types: Null, ByteArray, Float, " +
                            "Double, Long, Int, Short, Byte, String"
                )
            }
        }
    }
}
