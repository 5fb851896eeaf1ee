/*
 * Wraps a repository result with its status; error keeps a message and may still carry data, and
 * out T lets Resource<String> serve as Resource<Any>.
 */
package app.model.response

/**
 * The result of a repository request: its data on success, or its error message.
 */
class Resource<out T>(val status: ResultType, val data: T?, val message: String?) {
    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(ResultType.SUCCESS, data, null)

        fun <T> error(message: String, data: T?): Resource<T> = Resource(ResultType.ERROR, data, message)
    }
}
