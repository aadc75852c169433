/*
 * Generic result callback; on failure, either the message or the error may be null.
 */
package app.callback

interface ResultCallback<T> {
    fun onSuccess(response: T)
    fun onFailure(message: String?, error: Throwable?)
}
