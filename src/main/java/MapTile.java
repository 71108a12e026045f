/**
 * One map tile: its image index in the tile config, its map position, and the station it belongs
 * to, if any.
 */
public class MapTile {
	int tileId;
	int x;
	int y;
	/**
	 * Stays null unless the tile is given to a station.
	 */
	StationSprite station;
}
