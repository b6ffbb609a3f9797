package com.obnomex.audio.media;

import android.net.Uri;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Infos zum Track
 */
public interface MediaItem {

	/**
	 * Liefert die ID
	 * @return ID
	 */
	public String getMediaId( );

	/**
	 * Liefert die URL
	 * @return URL
	 */
	public Uri getUri( );

	/**
	 * Liefert ein Zusatzobjekt
	 * @return Object
	 */
	public Object getTag( );

	/**
	 * Liefert den Titel
	 * @return title
	 */
	public CharSequence getTitle( );

	/**
	 * Liefert den Infotext
	 * @return Infotxt
	 */
	public CharSequence getSubtitle( );

	/**
	 * Liefert die Beschreibung
	 * @return description
	 */
	public CharSequence getDescription( );

	/**
	 * Liefert das Ressort
	 * @return section
	 */
	public CharSequence getSection( );

	/**
	 * Liefert den Parentname
	 * @return Name
	 */
	public CharSequence getParentName( );

	/**
	 * Liefert das Bild
	 * @return Url
	 */

	public String getArtworkUrl( );

	/**
	 * Liefert das Veröffentlichungsdatum
	 * @return date
	 */
	public Date getDate( );

	/**
	 * Liefert die Playback-Position
	 * @return position
	 */
	public long getPlaybackPosition( );

	/**
	 * To json
	 * @return json description
	 * @throws JSONException to json
	 */
	public JSONObject toJson( ) throws JSONException;
}
