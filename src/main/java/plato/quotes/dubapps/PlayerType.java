/*
 * Two constants with no fields or methods, used only by their names.
 */
package plato.quotes.dubapps;

/**
 * How a podcast track is played; the names are the values stored under DEFAULT_PLAY_MODE.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD_AND_PLAY
}
