package bravimex.hub.foliomodel.parser;

import bravimex.hub.foliomodel.Asset;
import bravimex.hub.foliomodel.Overlay;

import android.graphics.Rect;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Slideshow settings plus per-orientation layouts and assets. Times are float seconds: each image
 * shows for 2.0 by default and crossFadeImageDelay is 0.5. loopCount starts at -1. The layout and
 * asset fields start null. The asset maps are LinkedHashMaps, so iteration returns assets in the
 * order they were put, and reverseImageOrder flips that.
 */
class SlideshowOverlay extends Overlay {

    /**
     * Only the id is set. Layouts and asset maps stay null until assigned.
     */
    public SlideshowOverlay(String id) {
        super(id);
    }
    
    /**
     * The portrait layout for the slideshow
     */
    public Layout portraitLayout;
    
    /**
     * The landscape layout for the slideshow
     */
    public Layout landscapeLayout;
    
    /**
     * The portrait assets to display in the slideshow.
     * just the id will be populated during parsing,
     * the actual data is found in folio.assets 
     */
    public LinkedHashMap<String, Asset> portraitAssets;
    
    /**
     * The landscape assets to display in the slideshow.
     * just the id will be populated during parsing,
     * the actual data is found in folio.assets 
     */
    public LinkedHashMap<String, Asset> landscapeAssets;
    
    /**
     * If true, the image resources will alpha blend the images together
     */
    public boolean crossFadeImages = true;
    
    /**
     * The delay in seconds between images for the slideshow 
     */
    public float crossFadeImageDelay = 0.5f;
    
    /**
     * If true, the slideshow appears immediately selected by default
     */
    public boolean defaultSelected = true;
    
    /**
     * If true, the slideshow automatically starts after the delay
     */
    public boolean autoStart = false;
    
    /**
     * The default delay time in seonds before the slideshow auto plays
     */
    public float autoStartDelay = 0;
    
    /**
     * The number of times the slideshow loops 
     */
    public int loopCount = -1;
    
    /**
     * If true, the image resources are reversed in order
     * If false, the image resources are in normal order
     */
    public boolean reverseImageOrder = false;
    
    /**
     * if true, the slideshow will respond to user taps on the image
     */
    public boolean tapEnabled = true;
    
    /**
     * if true, the slideshow will respond to user swipes via touch or mouse
     */
    public boolean swipeEnabled = true;
    
    /**
     * If true, the slideshow ends when the user swipes
     * If false, the slideshow pauses when the user swipes
     */
    public boolean swipeStop = false;
    
    /**
     * The amount of time, in seconds, that each image in the slideshow is displayed when in auto-play mode.
     * Only valid when the autoStart property is set to "Yes".
     */
    public float autoTransitionDuration = 2.0f;
    
    /**
     * When a slideshow is auto-played this setting determines the image displayed once the auto-play is finished. 
     * If set to YES, then the slide show should display the last image. If set to NO, the slide show should 
     * return to the first image.
     */
    public boolean autoPlayStopAtLast = false;
    
    /**
     * The layout object represents the size and positioning information for an slideshow and it'sButtons.
     * 
     */
    static final class Layout {
        /**
         * displayBounds and buttons start null. buttons is a List, so buttons keep the order they
         * were added in.
         */
        public Rect displayBounds;
        public List<Button> buttons;
    }
    
    /**
     * Represents the bounds and resources of an individual button
     *
     */
    static final class Button {
        /**
         * The location and size in pre-transformed points units
         */
        public Rect bounds;
        
        /**
         * The id of the shared resource containing default state resources
         */
        public String defaultId;
        
        /**
         * The id of the shared resource containing selected state resources 
         */
        public String selectedId;
        
        /**
         * The target Id of the button
         */
        public String targetId;
        
        /**
         * If true, pressing the button stops the slideshow
         * If false, pressing the button starts the slideshow
         */
        public boolean stopEnabled;    
    }
    
}
