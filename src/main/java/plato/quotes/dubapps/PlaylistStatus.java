/*
 * Fourteen constants with no fields or methods, named for load, expand and save outcomes.
 */
package plato.quotes.dubapps;

/**
 * Where a podcast's PlaylistManager is with its playlist; stored and broadcast by name.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
