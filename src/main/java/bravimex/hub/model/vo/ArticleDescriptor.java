package bravimex.hub.model.vo;

import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.foliomodel.Tile;
import bravimex.hub.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Value object for one article. Every field is public and starts null, so null means "not
 * supplied" and boxed fields must be checked before unboxing. Serializing it only works if every
 * non-null field value is itself serializable.
 */
public class ArticleDescriptor implements Serializable {

    /* ********** Abstract content properties. ********** */

    public String  id                       = null;
    public String  serverId                 = null;
    public Integer serverVersion            = null;
    public Long downloadSize                = null;
    public Long uncompressedSize            = null;
    public String  md5                      = null;
    public String  section                  = null;
    
    /**
     * Stays null when no priority is known; DownloadPriority.fromString also yields null for
     * unrecognised text.
     */
    public DownloadPriority downloadPriority    = null;

    /**
     * Boxed so that an unknown page count (null) is distinct from zero pages.
     */
    public Integer portraitPages         = null;
    public Integer landscapePages        = null;

    public List<Tile> portraitTiles     = null;
    public List<Tile> landscapeTiles    = null;
    
    public LayoutType portraitLayoutPolicy      = null;
    public SupportedOrientations orientations   = null;
    public Boolean isPortraitSmoothscrolling    = null;
    public LayoutType landscapeLayoutPolicy     = null;
    public Boolean isLandscapeSmoothscrolling   = null;

    /* ********** Info properties. (concrete content) ********** */

    public String title                     = null;
    public String description               = null;
    public String author                    = null;
    public String kicker                    = null;

    public Boolean hasPhoto                 = null;
    public Boolean hasVideo                 = null;
    public Boolean hasAudio                 = null;
    public Boolean hasSlideshow             = null;
    
    public Boolean isAdvertisement          = null;
    
    public Boolean hideFromToc              = null;

    public TargetDimension targetDimensions = null;

    /* ********** Article specific information. ********** */
    
    public Version formatVersion            = null;
    public Version targetViewerVersion      = null;
    
    // Thumbnails
    public String portraitThumbnail         = null;
    public String landscapeThumbnail        = null;
    public String tocThumbnail              = null;

    public Date lastUpdated                 = null;
    
    public Boolean alwaysDisplayOverlays    = null;
    
    // If true, page zooming is allowed for the article.
    public Boolean enableZooming            = null;

    /**
     * Concrete ArrayList and HashMap types keep these fields declared as serializable types.
     */
    public ArrayList<String> tags           = null;

    public ArrayList<String> intents        = null;

    // Map of other metadata that is not explicitly modelled by this class.
    public HashMap<String, String> otherMetadata = null;

    public Integer index                    = null; /* The index into the owning article list. */

    public File root                        = null; /* This can be null. */

    // If true, the article contains friendly html and js source, and can be added to the trust zone.
    public Boolean isTrustedContent          = null;
}
