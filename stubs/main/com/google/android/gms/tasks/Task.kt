// Stand-in for Google Play services' Task (com.google.android.gms.tasks), part of the Firebase
// stand-in: a task that is complete when it is made and hands its result to its listeners and to
// Tasks.await.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(internal val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}

object Tasks {
    /** The task's result; a task here is complete when it is made, so nothing is waited for. */
    @JvmStatic
    fun <T> await(task: Task<T>): T = task.result
}
