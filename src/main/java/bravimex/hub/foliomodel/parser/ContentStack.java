package bravimex.hub.foliomodel.parser;

import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.model.vo.FolioDescriptor;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Parsed description of one content stack. Text fields start as empty strings rather than null.
 * lastUpdated and the per-orientation lists start null.
 */
class ContentStack extends FolioDescriptor {
    /**
     * Fixed Java serialization id. Changing it makes earlier serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    
    public String contentId;

    public String title = "";
    
    public String description = "";

    public String kicker = "";
    
    public String author = "";
    
    public Date lastUpdated;

    // Assets and overlays per orientation
    public List<ContentStackAsset> portraitAssets;
    /**
     * None of the four orientation lists is initialized here, so readers must handle null for each
     * one.
     */
    public List<ContentStackAsset> landscapeAssets;
    public List<Overlay> portraitOverlays;
    public List<Overlay> landscapeOverlays;

    /** Default to not enabled */
    public SupportedOrientations smoothScrolling = SupportedOrientations.NONE;
    
    /** URI to the table of contents. */
    public Uri toc;
    
    /** List of tags */
    public ArrayList<String> tags = new ArrayList<String>();
    
    /** List of issue intents */
    public ArrayList<String> intents = new ArrayList<String>();
    
    /** Type --> Layout of this Content Stack */
    public LayoutType layout = LayoutType.VERTICAL;
    
    /** Show overlays or not - default true */
    public boolean alwaysDisplayOverlays = true;
    
    /** Whether the content stack can be zoomed. Default = false */
    public boolean enableZooming = false;
    
    /** Subfolio */
    public String subFolio;

    /** Has photos - default false */
    public boolean hasPhoto = false;

    /** Has video - default false */    
    public boolean hasVideo = false;
    
    /** Has audio - default false */        
    public boolean hasAudio = false;
    
    /** Has slideshow - default false */
    public boolean hasSlideshow = false;
    
    /** Is Advertisement - default false */
    public boolean isAdvertisement = false;
    
    /** Is Hidden from TOC - default false */
    public boolean hideFromToc = false;
    
    /** Other custom metadata fields */
    public HashMap<String, String> otherMetadata = new HashMap<String, String>();
    
    /** Section for current content stack */
    public String section = "";
    
    /** Specifies whether the content is trusted */
    public boolean isTrustedContent = false;
}
