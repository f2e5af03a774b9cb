// Stand-in for Google Play services' Task (com.google.android.gms.tasks), part of the Firebase
// stand-in: a task that is complete when it is made and hands its result to its listeners.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}
