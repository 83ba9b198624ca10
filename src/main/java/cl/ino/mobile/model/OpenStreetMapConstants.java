/*
 * Shared constants for a map view: a debug switch and log tag, plus the preference file name and
 * keys for saving tile source, scroll position, zoom and overlay visibility.
 */
package cl.ino.mobile.model;

/**
 * A series of Constants that can be used.
 *
 */
public interface OpenStreetMapConstants {
	public static final boolean DEBUGMODE = false;

	public static final String DEBUGTAG = "OPENSTREETMAP";

	public static final String PREFS_NAME = "org.andnav.osm.prefs";

	public static final String PREFS_TILE_SOURCE = "tilesource";
	public static final String PREFS_SCROLL_X = "scrollX";
	public static final String PREFS_SCROLL_Y = "scrollY";
	public static final String PREFS_ZOOM_LEVEL = "zoomLevel";
	public static final String PREFS_SHOW_LOCATION = "showLocation";
	public static final String PREFS_SHOW_COMPASS = "showCompass";

	/**
	 * Sentinel for an int that has not been set; zero cannot serve, since it is a valid scroll or
	 * zoom value.
	 */
	public static final int NOT_SET = Integer.MIN_VALUE;
}
