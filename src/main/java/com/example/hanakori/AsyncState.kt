package com.example.hanakori

/**
 * State of a load: Idle before any request, Loading while it runs, then Data or Error.
 */
sealed interface AsyncState<out T> {
    data object Idle : AsyncState<Nothing>
    data object Loading : AsyncState<Nothing>
    data class Data<out T>(val value: T) : AsyncState<T>
    data class Error(val message: String) : AsyncState<Nothing>
}
