package androidx.databinding

/**
 * Written by hand in place of the data-binding compiler's output: the app binds no adapters, so
 * the component declares none.
 */
interface DataBindingComponent
