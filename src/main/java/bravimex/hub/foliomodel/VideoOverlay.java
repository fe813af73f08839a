package bravimex.hub.foliomodel;

import android.net.Uri;

/**
 * Plain data holder for a video overlay, with public mutable fields and no validation. A new
 * instance plays in context, hides when finished and allows pause. It neither auto-starts nor
 * shows controls. autoStartDelay is in whole seconds and only matters when autoStart is true.
 */
public class VideoOverlay extends Overlay {

//	Id (inherited)
//	Name (inherited)
//	Bounding rectangle (inherited)
//	Depth (inherited)
//	Uri
//	Play in context
//	Show controls by default
//	Auto start
//	Auto start delay
//	Hide when finished playing
//	Allow pause

	/**
	 * The URI of the asset to display.
	 */
	public Uri uri;

	/**
	 * If YES, the video asset should be played at the associated overlay, within the context of the article. If NO,
	 * then playback should be done in a new full-screen viewer. The default value is YES.
	 */
	public boolean playInContext = true;

	/**
	 * If YES, the video controls should initially be visible when the asset is displayed in the overlay. If NO, the
	 * video controls should  be hidden when the video first starts playing. The overlay should always initially be in
	 * a paused state and the user must tap the play button in the overlay to start playback. Tapping on the video
	 * should toggle control visibility. The default value is NO.
	 */
	public boolean showControlsByDefault = false;
	
	/**
	 * If YES,  the media assets should be played when a user goes to the article associated with this overlay.
	 * If NO,  the user will initiate the playing of the media assets. The default value is NO.
	 */
	public boolean autoStart = false;
	
	/**
	 * The amount of time, in seconds, to delay starting the playing  of the media assets after the article is displayed.
	 * Only valid if the "Auto Start" property is set to "Yes". The default value is 0.
	 */
	public int autoStartDelay = 0;

	/**
	 * If true, video should automatically hide when the asset is finished playing.  If false, the video should remain 
	 * visible at the length of the asset and the overlay should maintain the aspect ratio of the asset. The default 
	 * value is true.
	 */
	public boolean hideWhenFinishedPlaying = true;

	/**
	 * If YES, the video asset can be paused by the user. A play/pause button should be positioned on top of the video 
	 * at the bottom of the overlay that indicates the state of the asset (as well as the act of tapping it will pause 
	 * or play the asset). If set to YES and the autoStart property is set to YES, the play/pause button should not be 
	 * visible initially. If set to NO, the user is unable to manually pause the asset, although the play/pause button 
	 * should be hidden and not tappable. The default value is YES.
	 */
	public boolean allowPause = true;
	
	
	/**
	 * Only the id is taken here. uri stays null and every other property keeps its default until
	 * it is assigned after construction.
	 */
	public VideoOverlay(String id) {
		super(id);
	}
}
