/*
 * Names four PDF load states: idle, loading, success and error.
 */
package app.pdf

enum class LoadStatus { IDLE, LOADING, SUCCESS, ERROR }
