package com.newscycle.android.mln.kotlin.extensions

import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property held weakly: it reads null once its value has been collected. */
class WeakRef<T>(initial: T? = null) : ReadWriteProperty<Any?, T?> {
    private var ref = WeakReference(initial)

    override fun getValue(thisRef: Any?, property: KProperty<*>): T? = ref.get()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // A fresh reference each time: the previous value is dropped, and the new one is held only
        // weakly.
        ref = WeakReference(value)
    }
}

/** A value held weakly whose reads throw IllegalStateException once it has been collected. */
class CheckedWeakRef<T : Any>(value: T) : ReadOnlyProperty<Any?, T> {
    /**
     * Only a weak hold: reads succeed only while something else keeps the value strongly
     * reachable.
     */
    private val ref = WeakReference(value)

    /**
     * The message names the delegated property, e.g. "activity has been garbage collected".
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        checkNotNull(ref.get()) { "${property.name} has been garbage collected" }
}
