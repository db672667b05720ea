package crashlytics

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Returns the [FirebaseCrashlytics] instance of the default [FirebaseApp]. */
public val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.getInstance()


/**
 * Runs [block] on a [CrashlyticsBuilder] bound to this [FirebaseCrashlytics] instance.
 *
 * @param block the configuration block for the builder
 */
@Deprecated(
    message = "Migrate to use the KTX API from the main module: https://firebase.google.com/docs/android/kotlin-migration.",
    replaceWith = ReplaceWith(""))
/**
 * Each call wraps this instance in a new builder and returns nothing, so the only effect is what
 * block does through the builder.
 */
public fun FirebaseCrashlytics.configureCrashlytics(
    block: CrashlyticsBuilder.() -> Unit
) {
    val builder = CrashlyticsBuilder(this)
    builder.block()
}
