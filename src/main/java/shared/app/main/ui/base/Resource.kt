/*
 * Pairs a load state with its data or its error; either may be null.
 */
package shared.app.main.ui.base

enum class LoadState { LOADING, SUCCESS, ERROR }

class Resource<T>(val status: LoadState, val data: T?, val error: Throwable?)
