/*
 * Holds the serializable description of a folio: identity, format and viewer versions, layout,
 * dates, metadata, store and subscription fields, and the lists of its article and section
 * descriptors. Every field is public and mutable, and nearly all start as null, so readers must
 * check for null before use. Only updateOnly and the two descriptor lists begin with non-null
 * values.
 */
package bravimex.hub.model.vo;

import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.model.DistributionState;
import bravimex.hub.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FolioDescriptor implements Serializable {

    /**
     * Has no initializer, so it is null until assigned, as are the other reference fields without
     * one.
     */
    public Long downloadSize;

    // Indicates if this folio is part of an update.
    public boolean updateOnly = false;

    public String  id                           = null;  /* Also known as the Folio id. */
    public Version formatVersion                = null;
    public Version targetViewerVersion          = null;
    public SupportedOrientations orientation    = null;
    public Boolean isRightBinding               = null;
    public TargetDimension targetDimensions     = null;
    
    public Date date        = null;
    public Date lastUpdated = null;

    /* This can be null. */
    public File root = null;

    /**
     * Starts as an empty list rather than null, so callers may iterate or add without a null
     * check; sectionDescriptors below follows the same rule.
     */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();

    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();

    // Metadata
    public String magazineTitle             = null;
    public String folioNumber               = null;
    public String description               = null;


    // Subscription Properties
    public String storeDescription = null;
    public String issueTitle = null;
    public String subpath = null;
    public String filter = null;
    public Date coverDate = null;
    public String productId = null;
    public Boolean isFree = null;
    public Integer serverVersion = null;
    public Boolean hasSections = null;
    public DistributionState distributionState = null;
    public Integer landscapePreviewVersion = null;
    public Integer portraitPreviewVersion = null;

    public String issueId = null;
    public String price = null;
    public String priceAmountMicros = null;
    public String priceCurrencyCode = null;
    public String entitlementType = null;
    public String subscriberId = null;
    public String subscriberType = null;
    
}
