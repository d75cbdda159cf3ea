/*
 * Mutable holder for what is on air: a show or a song, with its texts, image URLs and duration,
 * plus the type, artist and title of the next item. All fields are public and written directly.
 * Clean() resets every one of them to its initial value, so one instance can be reused between
 * updates.
 */
package com.google.rtl.player.demo.rtlapp;

public class NowOnAir {
	// Data about what is currently on air

	// Fields
	public String CartType = "";	
		
	public Boolean isPresent = false;
	public Boolean isFuture = false;
	public Boolean isShow = false;

	public String XmlLastElementName = "";
	
	public String ShowName = "";
	public String ShowSpeakers = "";
	public String ShowPictureUrl = "";
	
	public String SongArtistName = "";
	public String SongTitle = "";
	public String SongCoverUrl = "";
	/**
	 * Starts at zero and is set back to zero by Clean().
	 */
	public int ElementDuration = 0;
	public String SongiTunesUrl = "";
	
	public String FutureCartType = "";
	public String FutureSongArtistName = "";
	public String FutureSongTitle = "";		


	// Methods
		public void Clean () {
			XmlLastElementName = "";
			
			isPresent = false;
			isFuture = false;
			
			isShow = false;
			CartType = "";
			
			ShowName = "";
			ShowSpeakers = "";
			ShowPictureUrl = "";
			
			SongArtistName = "";
			SongTitle = "";
			SongCoverUrl = "";
			ElementDuration = 0;
			SongiTunesUrl = "";
			
			FutureCartType = "";
			FutureSongArtistName = "";
			FutureSongTitle = "";
		}
}
