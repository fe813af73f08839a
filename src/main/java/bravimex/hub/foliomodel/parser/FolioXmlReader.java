/*
 * Turns Folio.xml documents into the hub's model with a pull parser, in two passes: reading fills
 * holder objects of this package (ContentStack, ContentStackAsset, OverlayAsset, AssetRendition,
 * ContainerOverlay, SlideshowOverlay), and conversion builds Tiles, Assets and model overlays from
 * them. Every loop over children uses nextChild and must leave the parser on the child's end tag,
 * either by reading the child's own children until nextChild returns false or by calling skipTag.
 * Overlay, binding, action and button attributes that are not structural are copied by reflection
 * onto public fields of the same name, or the field of the same name with a portrait or landscape
 * prefix. Each failure while reading becomes a FolioReaderException, and each entry point closes
 * its stream.
 */
package bravimex.hub.foliomodel.parser;

import static bravimex.hub.foliomodel.parser.FolioXmlParserConstants.*;

import bravimex.hub.foliomodel.AdOverlay;
import bravimex.hub.foliomodel.Asset;
import bravimex.hub.foliomodel.AudioOverlay;
import bravimex.hub.foliomodel.BaseOverlayAction;
import bravimex.hub.foliomodel.BindableOverlay;
import bravimex.hub.foliomodel.ButtonOverlay;
import bravimex.hub.foliomodel.ChangeStateOverlayAction;
import bravimex.hub.foliomodel.Dimension;
import bravimex.hub.foliomodel.HtmlAsset;
import bravimex.hub.foliomodel.HyperlinkOverlay;
import bravimex.hub.foliomodel.ImageOverlay;
import bravimex.hub.foliomodel.ImagePanOverlay;
import bravimex.hub.foliomodel.ImageSequenceOverlay;
import bravimex.hub.foliomodel.LayoutType;
import bravimex.hub.foliomodel.MatchOverlayBinding;
import bravimex.hub.foliomodel.MultiStateOverlay;
import bravimex.hub.foliomodel.NextStateOverlayAction;
import bravimex.hub.foliomodel.OnEventOverlayBinding;
import bravimex.hub.foliomodel.OpenLinkAction;
import bravimex.hub.foliomodel.Overlay;
import bravimex.hub.foliomodel.OverlayActionGroup;
import bravimex.hub.foliomodel.OverlayEvent;
import bravimex.hub.foliomodel.PanoramaOverlay;
import bravimex.hub.foliomodel.PauseOverlayAction;
import bravimex.hub.foliomodel.PdfAsset;
import bravimex.hub.foliomodel.PlaySlideshowOverlayAction;
import bravimex.hub.foliomodel.RasterAsset;
import bravimex.hub.foliomodel.ResetOverlayAction;
import bravimex.hub.foliomodel.ScrollableFrameOverlay;
import bravimex.hub.foliomodel.SetPropertyOverlayAction;
import bravimex.hub.foliomodel.SleepOverlayAction;
import bravimex.hub.foliomodel.StartOverlayAction;
import bravimex.hub.foliomodel.StopOverlayAction;
import bravimex.hub.foliomodel.SupportedOrientations;
import bravimex.hub.foliomodel.TargetDimension;
import bravimex.hub.foliomodel.Tile;
import bravimex.hub.foliomodel.VideoOverlay;
import bravimex.hub.foliomodel.WebviewOverlay;
import bravimex.hub.model.Folio;
import bravimex.hub.model.FolioFactory;
import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.utils.BaseXmlParser;
import bravimex.hub.utils.Version;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads Folio.xml files (see FolioXmlParserConstants for the names): a folio's top-level one into a
 * Folio whose articles live in its sub-folders, and an article's own one into an ArticleDescriptor
 * with the tiles and overlays of each orientation. Asset sources are relative to the folder of the
 * file and become file Uris; overlay bounds are in the coordinates of the whole article, and each
 * overlay goes to the tile that holds its top-left corner. The children of a container and the
 * images of a slideshow are made relative to that overlay's origin, as its states lay them out.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

    /** Attributes an overlay, action or button reads itself, so they never set a field. */
    private static final Set<String> STRUCTURAL_ATTRIBUTES = new HashSet<String>(
            Arrays.asList(ID, TYPE, X, Y, WIDTH, HEIGHT, PROPERTY));

    /**
     * Injected; its only use is building the Folio at the end of readTopLevelFolioXml.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * Public and injectable, so a DI container can make the singleton; the factory field is filled
     * by injection after the constructor runs.
     */
    @Inject
    public FolioXmlReader() {
    }

    // ----------------------------------------------------------
    // Top level
    // ----------------------------------------------------------
    /**
     * Reads a folio stored in a folder: its Folio.xml names the folio and lists the content
     * stacks, each an article in a sub-folder with its own Folio.xml.
     */
    public Folio readTopLevelFolioXml(InputStream stream, Uri folioDir) throws FolioReaderException {
        // The folio folder as a File; each article's folder is resolved against it, and it becomes
        // the descriptor's root.
        File root = new File(folioDir.getPath());
        FolioDescriptor descriptor = new FolioDescriptor();
        // Stacks are only collected while parsing, and are checked and turned into articles after
        // the stream is closed.
        List<ContentStack> stacks = new ArrayList<ContentStack>();
        try {
            // Leaves the parser on the root element's start tag, which is where
            // readFolioAttributes reads the folio's attributes.
            XmlPullParser parser = openRoot(stream);
            readFolioAttributes(parser, descriptor);
            // Of the root's children only the content stacks list matters; nextChild returns false
            // on the root's end tag.
            while (nextChild(parser)) {
                if (parser.getName().equals(CONTENT_STACKS)) {
                    while (nextChild(parser)) {
                        if (parser.getName().equals(CONTENT_STACK)) {
                            ContentStack stack = new ContentStack();
                            stack.contentId = parser.getAttributeValue(null, ID);
                            // Without a subfolder attribute the folder is named after the id, so a
                            // stack with id "a1" lives in root/a1.
                            stack.subFolio = value(parser, SUBFOLIO, stack.contentId);
                            stack.section = value(parser, SECTION, "");
                            stack.title = value(parser, TITLE, "");
                            stacks.add(stack);
                        }
                        // Moves past any children of the stack element and any other element, so
                        // the inner nextChild lands on the next sibling.
                        skipTag(parser);
                    }
                } else {
                    // Any other child of the root, with all of its children, is passed over.
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException | IOException | ParseException | IllegalArgumentException e) {
            // Parse failures, wrong versions and malformed values all leave as one checked type,
            // so callers handle a single exception.
            throw new FolioReaderException(e);
        } finally {
            // Runs on both success and failure, so the caller never has to close the stream.
            close(stream);
        }
        // The id is checked only after the whole file is read; a folio without an id yields no
        // Folio at all.
        if (descriptor.id == null) {
            throw new FolioReaderException("The folio has no id");
        }

        descriptor.root = root;
        for (ContentStack stack : stacks) {
            // The subfolder defaults to the id, so it is null only when the id is also missing,
            // unless the subfolder attribute was given; either way one bad stack fails the whole
            // folio.
            if (stack.contentId == null || stack.subFolio == null) {
                throw new FolioReaderException("A content stack has no id");
            }
            // Only these fields come from the top level; readArticleFolioXml fills the rest from
            // the article's own file.
            ArticleDescriptor article = new ArticleDescriptor();
            article.id = stack.contentId;
            // A 0-based index in file order: the third stack read gets index 2, as two articles
            // are already in the list.
            article.index = descriptor.articleDescriptors.size();
            article.section = stack.section;
            // An empty or missing title becomes null, so the article's own file can supply one.
            article.title = stack.title.isEmpty() ? null : stack.title;
            // Every article starts with the folio's orientations.
            article.orientations = descriptor.orientation;
            // The article's folder, where its own Folio.xml and its relative asset sources are
            // found.
            article.root = new File(root, stack.subFolio);
            descriptor.articleDescriptors.add(article);
        }
        // The descriptor is complete before the factory sees it; the Folio it returns is the
        // method's result.
        return _folioFactory.createFolio(descriptor);
    }

    // ----------------------------------------------------------
    // Article
    // ----------------------------------------------------------
    /**
     * Reads an article's Folio.xml. A right-bound folio lays out the pages of a horizontal
     * article from right to left.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream stream, File articleRoot, boolean isRightBinding)
            throws FolioReaderException {
        // ContentStack is passed to readFolioAttributes, so it is a FolioDescriptor, and the
        // article's root attributes (orientation, target dimensions, versions) land on it as well.
        ContentStack stack = new ContentStack();
        // Assets listed at the top of the article, by id; slideshow images and buttons refer to
        // them, and they are looked up only during conversion.
        Map<String, OverlayAsset> sharedAssets = new HashMap<String, OverlayAsset>();
        // Records whether a content stack element was seen; a second one is read into the same
        // object, overwriting single fields and adding to its lists.
        boolean hasStack = false;
        try {
            XmlPullParser parser = openRoot(stream);
            readFolioAttributes(parser, stack);
            while (nextChild(parser)) {
                String name = parser.getName();
                if (name.equals(ASSETS)) {
                    while (nextChild(parser)) {
                        if (parser.getName().equals(ASSET)) {
                            // Reads only the asset element's attributes, leaving the parser on its
                            // start tag.
                            OverlayAsset asset = readOverlayAsset(parser);
                            // A repeated id replaces the earlier asset, as the map keeps one entry
                            // per key.
                            sharedAssets.put(asset.id, asset);
                        }
                        // Moves past the asset element, or any other element in the assets list.
                        skipTag(parser);
                    }
                } else if (name.equals(CONTENT_STACK)) {
                    // readContentStack reads its element through to the end tag with nextChild, so
                    // no skip follows.
                    readContentStack(parser, stack, articleRoot);
                    hasStack = true;
                } else {
                    skipTag(parser);
                }
            }
            // Checked after all children are read, before any conversion starts.
            if (!hasStack) {
                throw new FolioReaderException("The article has no content stack");
            }
            // Conversion runs inside the try, so the stream is still closed by the finally block
            // after it and its failures are handled in the same place.
            return toArticleDescriptor(stack, sharedAssets, articleRoot, isRightBinding);
        } catch (XmlPullParserException | IOException | ParseException | ReflectiveOperationException
                | IllegalArgumentException e) {
            // Covers reflective failures from applyAttributes and number or enum errors from
            // convert, besides parse and read errors.
            throw new FolioReaderException(e);
        } finally {
            // Closes the stream whether reading succeeded or not.
            close(stream);
        }
    }

    private void readContentStack(XmlPullParser parser, ContentStack stack, File root)
            throws XmlPullParserException, IOException, ParseException, ReflectiveOperationException,
            FolioReaderException {
        // The stack's own id, kept apart from the root element's id that readFolioAttributes
        // stored.
        stack.contentId = parser.getAttributeValue(null, ID);
        // Text fields default to "", which toArticleDescriptor later turns back into null.
        stack.title = value(parser, TITLE, "");
        stack.description = value(parser, DESCRIPTION, "");
        stack.author = value(parser, AUTHOR, "");
        stack.kicker = value(parser, KICKER, "");
        stack.section = value(parser, SECTION, "");
        // Read while the parser is still on the stack's start tag, like every attribute here; once
        // the loop below runs, attributes are no longer available.
        stack.lastUpdated = parseDateString(parser.getAttributeValue(null, LAST_UPDATED));
        // Layout, smooth scrolling and TOC are optional; without them the ContentStack keeps
        // whatever its defaults are.
        String value = parser.getAttributeValue(null, LAYOUT);
        if (value != null) {
            stack.layout = LayoutType.fromString(value);
        }
        value = parser.getAttributeValue(null, SMOOTH_SCROLLING);
        if (value != null) {
            stack.smoothScrolling = SupportedOrientations.fromString(value);
        }
        value = parser.getAttributeValue(null, TOC);
        if (value != null) {
            // The TOC image is resolved against the article folder, or kept as is when it has a
            // scheme.
            stack.toc = resolveUri(value, root);
        }
        // The only flag given an explicit default of true; the others use the one-argument
        // convertToBoolean.
        stack.alwaysDisplayOverlays = convertToBoolean(parser.getAttributeValue(null, ALWAYS_DISPLAY_OVERLAYS), true);
        stack.enableZooming = convertToBoolean(parser.getAttributeValue(null, ENABLE_ZOOMING));
        stack.hasPhoto = convertToBoolean(parser.getAttributeValue(null, HAS_PHOTO));
        stack.hasVideo = convertToBoolean(parser.getAttributeValue(null, HAS_VIDEO));
        stack.hasAudio = convertToBoolean(parser.getAttributeValue(null, HAS_AUDIO));
        stack.hasSlideshow = convertToBoolean(parser.getAttributeValue(null, HAS_SLIDESHOW));
        stack.isAdvertisement = convertToBoolean(parser.getAttributeValue(null, IS_ADVERTISEMENT));
        stack.hideFromToc = convertToBoolean(parser.getAttributeValue(null, HIDE_FROM_TOC));
        stack.isTrustedContent = convertToBoolean(parser.getAttributeValue(null, IS_TRUSTED_CONTENT));

        // Reads the stack's children until its end tag, which ends readContentStack with the
        // parser on that tag.
        while (nextChild(parser)) {
            String name = parser.getName();
            // Tags and intents share one loop, and either child name is accepted in either list:
            // an intent element inside the tags list becomes a tag.
            if (name.equals(TAGS) || name.equals(INTENTS)) {
                // Picks the list once, so the inner loop adds to the right one without testing
                // again.
                List<String> list = name.equals(TAGS) ? stack.tags : stack.intents;
                while (nextChild(parser)) {
                    if (parser.getName().equals(TAG) || parser.getName().equals(INTENT)) {
                        list.add(readXmlTextNoFail(parser));
                    } else {
                        skipTag(parser);
                    }
                }
            } else if (name.equals(META)) {
                // The key is read before the text, because reading the text moves the parser off
                // the start tag, where attributes can be read.
                String key = parser.getAttributeValue(null, KEY);
                String text = readXmlTextNoFail(parser);
                // A meta element without a key is still consumed, but its text is dropped.
                if (key != null) {
                    stack.otherMetadata.put(key, text);
                }
            } else if (name.equals(CONTENT)) {
                // Any orientation but landscape-only, including a missing one, counts as portrait.
                boolean portrait = isPortrait(parser);
                List<ContentStackAsset> assets = new ArrayList<ContentStackAsset>();
                while (nextChild(parser)) {
                    if (parser.getName().equals(ASSET)) {
                        readContentStackAsset(parser, assets, root);
                    } else {
                        skipTag(parser);
                    }
                }
                // A later content element of the same orientation replaces the earlier list rather
                // than adding to it.
                if (portrait) {
                    stack.portraitAssets = assets;
                } else {
                    stack.landscapeAssets = assets;
                }
            } else if (name.equals(OVERLAYS)) {
                // The same orientation rule as for content decides which overlay list this fills.
                boolean portrait = isPortrait(parser);
                List<Overlay> overlays = new ArrayList<Overlay>();
                while (nextChild(parser)) {
                    // addIfRead takes any child: it adds overlays it can build and skips
                    // everything else.
                    addIfRead(overlays, parser, portrait, root);
                }
                // As with content, a later overlays element of the same orientation replaces the
                // earlier list.
                if (portrait) {
                    stack.portraitOverlays = overlays;
                } else {
                    stack.landscapeOverlays = overlays;
                }
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * One page: its content and thumbnails. A paginated content with "pages" stands for that many
     * pages of the same document.
     */
    private void readContentStackAsset(XmlPullParser parser, List<ContentStackAsset> assets, File root)
            throws XmlPullParserException, IOException, FolioReaderException {
        // One object stands for all pages of a paginated content; createTiles later tells them
        // apart by counting repeats of its source.
        ContentStackAsset asset = new ContentStackAsset();
        // A content that is not paginated, or gives no page count, yields one page.
        int pages = 1;
        while (nextChild(parser)) {
            String name = parser.getName();
            if (name.equals(CONTENT)) {
                // readRendition reads only attributes, so the parser stays on the content's start
                // tag and the page count below comes from the same element.
                asset.content = readRendition(parser, root);
                if (asset.content.paginated) {
                    // For example pages="3" makes this asset appear three times in the list.
                    pages = convertToInt(parser.getAttributeValue(null, PAGES), 1);
                }
            } else if (name.equals(THUMBNAIL)) {
                asset.thumbnail = readRendition(parser, root);
            } else if (name.equals(SCRUBBER)) {
                asset.scrubber = readRendition(parser, root);
            }
            // Each child of the page, read or not, is moved past here, since the rendition readers
            // leave the parser on its start tag.
            skipTag(parser);
        }
        // Thumbnail and scrubber may be missing, but a page without content fails the article.
        if (asset.content == null) {
            throw new FolioReaderException("A page has no content");
        }
        // Adds the same object pages times; a count of 0 or less adds nothing, so that page
        // vanishes.
        for (int page = 0; page < pages; page++) {
            assets.add(asset);
        }
    }

    private AssetRendition readRendition(XmlPullParser parser, File root) throws FolioReaderException {
        AssetRendition rendition = new AssetRendition();
        // A rendition without a type is a raster image.
        rendition.type = AssetType.fromString(value(parser, TYPE, AssetType.RASTER.toString()));
        String source = parser.getAttributeValue(null, SOURCE);
        // Unlike shared assets, a page rendition fails at once without a source.
        if (source == null) {
            throw new FolioReaderException("An asset has no source");
        }
        // Relative sources become file Uris under the article folder.
        rendition.source = resolveUri(source, root);
        // Null when neither width nor height is given; createTiles then uses the folio's target
        // size.
        rendition.size = readSize(parser);
        rendition.paginated = convertToBoolean(parser.getAttributeValue(null, PAGINATED));
        rendition.includesOverlays = convertToBoolean(parser.getAttributeValue(null, INCLUDES_OVERLAYS));
        return rendition;
    }

    /**
     * Reads one shared asset; the parser stays on its start tag for the caller's skipTag.
     */
    private OverlayAsset readOverlayAsset(XmlPullParser parser) throws FolioReaderException {
        OverlayAsset asset = new OverlayAsset();
        asset.id = parser.getAttributeValue(null, ID);
        asset.type = AssetType.fromString(value(parser, TYPE, AssetType.RASTER.toString()));
        // Kept as written; it is resolved against the article folder only when sharedAsset uses
        // it.
        asset.source = parser.getAttributeValue(null, SOURCE);
        asset.size = readSize(parser);
        asset.isLandscape = convertToBoolean(parser.getAttributeValue(null, LANDSCAPE));
        asset.tag = parser.getAttributeValue(null, TAG);
        // Checked after all attributes are read, so the error covers both a missing id and a
        // missing source.
        if (asset.id == null || asset.source == null) {
            throw new FolioReaderException("A shared asset needs an id and a source");
        }
        return asset;
    }

    // ----------------------------------------------------------
    // Overlays
    // ----------------------------------------------------------
    /** Reads an overlay element into the list; other elements and unknown types are skipped. */
    private void addIfRead(List<Overlay> overlays, XmlPullParser parser, boolean portrait, File root)
            throws XmlPullParserException, IOException, ReflectiveOperationException, FolioReaderException {
        // Only overlay elements are built; for any other name the result stays null and the
        // element is skipped.
        Overlay overlay = parser.getName().equals(OVERLAY) ? readOverlay(parser, portrait, root) : null;
        if (overlay != null) {
            overlays.add(overlay);
        } else if (parser.getEventType() == XmlPullParser.START_TAG) {
            skipTag(parser);
        }
    }

    /** Returns null, with the parser still on the start tag, for a type without a model class. */
    private Overlay readOverlay(XmlPullParser parser, boolean portrait, File root)
            throws XmlPullParserException, IOException, ReflectiveOperationException, FolioReaderException {
        String id = parser.getAttributeValue(null, ID);
        // The id is read first, since every overlay class takes it in its constructor.
        Overlay overlay = createOverlay(OverlayType.fromString(parser.getAttributeValue(null, TYPE)), id);
        // Returns before reading anything else, so the parser is still on the start tag for
        // addIfRead to skip.
        if (overlay == null) {
            return null;
        }
        // Bounds are in article coordinates and stored only for the orientation being read; the
        // other orientation's bounds are untouched.
        Rect bounds = readBounds(parser);
        if (portrait) {
            overlay.portraitBounds = bounds;
        } else {
            overlay.landscapeBounds = bounds;
        }
        // Sets public fields from the remaining attributes; id, type, position, size and property
        // are excluded because they are handled here.
        applyAttributes(overlay, parser, portrait, root);

        while (nextChild(parser)) {
            String name = parser.getName();
            // An asset child goes into the overlay field its property attribute names, for the
            // orientation being read.
            if (name.equals(ASSET)) {
                AssetRendition rendition = readRendition(parser, root);
                setAsset(overlay, parser.getAttributeValue(null, PROPERTY), portrait,
                        toAsset(rendition, convertToInt(parser.getAttributeValue(null, PAGE), 1)));
                // readRendition and setAsset use only attributes, so the asset element still has
                // to be consumed.
                skipTag(parser);
            } else if (name.equals(ON_EVENT) && overlay instanceof BindableOverlay) {
                ((BindableOverlay) overlay).bindings.add(readOnEvent(parser, root));
            } else if (name.equals(MATCH) && overlay instanceof BindableOverlay) {
                // A match binding is built only from its attributes.
                MatchOverlayBinding binding = new MatchOverlayBinding();
                applyAttributes(binding, parser, portrait, root);
                ((BindableOverlay) overlay).bindings.add(binding);
                skipTag(parser);
            } else if (name.equals(STATE) && overlay instanceof ContainerOverlay) {
                // Containers keep one flat list of children per orientation; each state records
                // which positions in that list belong to it.
                ContainerOverlay container = (ContainerOverlay) overlay;
                Set<String> ids = new LinkedHashSet<String>();
                // A second state with the same id replaces the earlier set, so the earlier state's
                // children stay in the list but no state refers to them.
                container.overlayStates.put(parser.getAttributeValue(null, ID), ids);
                List<Overlay> children = portrait ? container.portraitChildren : container.landscapeChildren;
                while (nextChild(parser)) {
                    // The size before the call shows whether addIfRead built an overlay or skipped
                    // the element.
                    int count = children.size();
                    addIfRead(children, parser, portrait, root);
                    // For example a state holding two overlays, read when the list already has 3,
                    // records "3" and "4"; an overlay of unknown type records nothing.
                    if (children.size() > count) {
                        // A state keeps the positions of its children, as their ids may repeat or be missing.
                        ids.add(Integer.toString(count));
                    }
                }
            } else if (name.equals(EVENT) && overlay instanceof ContainerOverlay) {
                // Events are read here but only used when toMultiState sets the swipe behaviour.
                OverlayEvent event = new OverlayEvent();
                event.type = OverlayEvent.Type.fromString(parser.getAttributeValue(null, TYPE));
                event.handler = OverlayEvent.Handler.fromString(parser.getAttributeValue(null, HANDLER));
                event.reverseDirection = convertToBoolean(parser.getAttributeValue(null, REVERSE_DIRECTION));
                ((ContainerOverlay) overlay).overlayEvents.add(event);
                skipTag(parser);
            } else if (name.equals(OVERLAY) && overlay instanceof ScrollableFrameOverlay) {
                ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
                // A scrollable frame holds overlays directly, in the list of the orientation being
                // read.
                addIfRead(portrait ? frame.portraitChildren : frame.landscapeChildren, parser, portrait, root);
            } else if (overlay instanceof SlideshowOverlay
                    && (name.equals(IMAGE) || name.equals(DISPLAY) || name.equals(BUTTON))) {
                // Slideshow children are read from their attributes only; the skip then consumes
                // the element.
                readSlideshowChild((SlideshowOverlay) overlay, parser, portrait, root);
                skipTag(parser);
            } else {
                // Everything else is skipped, including bindings on overlays that cannot hold
                // them.
                skipTag(parser);
            }
        }
        return overlay;
    }

    /**
     * ContainerOverlay and SlideshowOverlay here are this package's own types; toModel replaces
     * them with MultiStateOverlays, while every other type is a model class used as is.
     */
    private static Overlay createOverlay(OverlayType type, String id) {
        // Each case builds an empty overlay with the id; readOverlay then fills bounds, attributes
        // and children.
        switch (type) {
            case AD:
                return new AdOverlay(id);
            case AUDIO:
                return new AudioOverlay(id);
            case BUTTON:
                return new ButtonOverlay(id);
            case CONTAINER:
                return new ContainerOverlay(id);
            case HYPERLINK:
                return new HyperlinkOverlay(id);
            case IMAGE:
                return new ImageOverlay(id);
            case IMAGE_PAN:
                return new ImagePanOverlay(id);
            case IMAGE_SEQUENCE:
                return new ImageSequenceOverlay(id);
            case PANORAMA:
                return new PanoramaOverlay(id);
            case SCROLLABLE_FRAME:
                return new ScrollableFrameOverlay(id);
            case SLIDESHOW:
                return new SlideshowOverlay(id);
            case VIDEO:
                return new VideoOverlay(id);
            case WEBVIEW:
                return new WebviewOverlay(id);
            default:
                // An application overlay has no model class to show it.
                return null;
        }
    }

    /**
     * Called with the parser on an image, display or button start tag; it reads attributes only,
     * and the caller consumes the element.
     */
    private void readSlideshowChild(SlideshowOverlay slideshow, XmlPullParser parser, boolean portrait, File root)
            throws ReflectiveOperationException {
        String name = parser.getName();
        if (name.equals(IMAGE)) {
            // Only the id is known here; the asset is found among the shared assets later.
            if (portrait) {
                // The map is made on first use; insertion order becomes the order of the
                // slideshow's states.
                if (slideshow.portraitAssets == null) {
                    slideshow.portraitAssets = new LinkedHashMap<String, Asset>();
                }
                // A null value holds the image's place until toMultiState fills it from the shared
                // assets; a repeated reference keeps its first position, as re-inserting does not
                // change a LinkedHashMap's order.
                slideshow.portraitAssets.put(parser.getAttributeValue(null, REF), null);
            } else {
                if (slideshow.landscapeAssets == null) {
                    slideshow.landscapeAssets = new LinkedHashMap<String, Asset>();
                }
                slideshow.landscapeAssets.put(parser.getAttributeValue(null, REF), null);
            }
            return;
        }
        // Display area and buttons are kept per orientation, and the layout is made by whichever
        // of them comes first.
        SlideshowOverlay.Layout layout = portrait ? slideshow.portraitLayout : slideshow.landscapeLayout;
        if (layout == null) {
            layout = new SlideshowOverlay.Layout();
            // Starts with an empty list so toMultiState can walk the buttons without a null check.
            layout.buttons = new ArrayList<SlideshowOverlay.Button>();
            if (portrait) {
                slideshow.portraitLayout = layout;
            } else {
                slideshow.landscapeLayout = layout;
            }
        }
        if (name.equals(DISPLAY)) {
            // A later display element replaces the earlier bounds.
            layout.displayBounds = readBounds(parser);
        } else {
            // Bounds are read here; the other button attributes, such as target, default and
            // selected image ids and the stop flag, are set reflectively by name.
            SlideshowOverlay.Button button = new SlideshowOverlay.Button();
            button.bounds = readBounds(parser);
            applyAttributes(button, parser, portrait, root);
            layout.buttons.add(button);
        }
    }

    /**
     * Called with the parser on an on-event start tag; reads its children through the end tag.
     */
    private OnEventOverlayBinding readOnEvent(XmlPullParser parser, File root)
            throws XmlPullParserException, IOException, ReflectiveOperationException, FolioReaderException {
        OnEventOverlayBinding binding = new OnEventOverlayBinding(
                OnEventOverlayBinding.Type.fromString(parser.getAttributeValue(null, TYPE)));
        // The target stays null when the attribute is absent.
        binding.target = parser.getAttributeValue(null, TARGET);
        while (nextChild(parser)) {
            String name = parser.getName();
            if (name.equals(ACTION) || name.equals(GROUP)) {
                // Each action or group replaces the previous one, so only the last such child
                // counts.
                binding.action = readAction(parser, root);
            } else {
                skipTag(parser);
            }
        }
        return binding;
    }

    /** An action, or a group of actions run in sequence or in parallel. */
    private BaseOverlayAction readAction(XmlPullParser parser, File root)
            throws XmlPullParserException, IOException, ReflectiveOperationException, FolioReaderException {
        // For a group the type attribute is sequence or parallel; for a plain action it picks the
        // class.
        String type = parser.getAttributeValue(null, TYPE);
        if (parser.getName().equals(GROUP)) {
            OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(type));
            // A group without a loop count runs once.
            group.loopCount = convertToInt(parser.getAttributeValue(null, LOOP_COUNT), 1);
            group.actions = new ArrayList<BaseOverlayAction>();
            while (nextChild(parser)) {
                String name = parser.getName();
                if (name.equals(ACTION) || name.equals(GROUP)) {
                    // Groups nest: this recursion reads an action or a whole inner group.
                    group.actions.add(readAction(parser, root));
                } else {
                    skipTag(parser);
                }
            }
            return group;
        }

        // Unlike overlays, an action type without a class fails the whole article.
        BaseOverlayAction action;
        if (ACTION_CHANGE_STATE.equals(type)) {
            action = new ChangeStateOverlayAction();
        } else if (ACTION_NEXT_STATE.equals(type) || ACTION_PREVIOUS_STATE.equals(type)) {
            // Next and previous share a class; the flag is true only for next.
            action = new NextStateOverlayAction(ACTION_NEXT_STATE.equals(type));
        } else if (ACTION_OPEN_LINK.equals(type)) {
            // Starts with no link and both flags off; applyAttributes fills the fields from the
            // element.
            action = new OpenLinkAction(null, false, false);
        } else if (ACTION_PAUSE.equals(type)) {
            action = new PauseOverlayAction();
        } else if (ACTION_PLAY.equals(type)) {
            action = new PlaySlideshowOverlayAction();
        } else if (ACTION_RESET.equals(type)) {
            action = new ResetOverlayAction();
        } else if (ACTION_SET_PROPERTY.equals(type)) {
            action = new SetPropertyOverlayAction();
        } else if (ACTION_SLEEP.equals(type)) {
            action = new SleepOverlayAction();
        } else if (ACTION_START.equals(type)) {
            action = new StartOverlayAction();
        } else if (ACTION_STOP.equals(type)) {
            action = new StopOverlayAction();
        } else {
            throw new FolioReaderException("Unknown overlay action type " + type);
        }
        // Actions have no orientation; the true means an attribute naming no plain field falls
        // back to the portrait-prefixed one.
        applyAttributes(action, parser, true, root);
        // An action's child elements, if any, are passed over.
        skipTag(parser);
        return action;
    }

    /**
     * Sets each attribute that names a public field of the object, or the field of the given
     * orientation ("portrait" or "landscape" + the capitalised name). Attributes naming no field
     * are ignored.
     */
    private static void applyAttributes(Object object, XmlPullParser parser, boolean portrait, File root)
            throws ReflectiveOperationException {
        // Walks the attributes by index while the parser is still on the element's start tag.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            // These are read by the callers themselves, and setting them by name would overwrite
            // that work.
            if (STRUCTURAL_ATTRIBUTES.contains(name)) {
                continue;
            }
            Field field = findField(object.getClass(), name, portrait);
            // Unknown attributes are ignored, and final fields are left alone, as Field.set on
            // them would throw.
            if (field != null && !Modifier.isFinal(field.getModifiers())) {
                Object value = convert(field.getType(), parser.getAttributeValue(i), root);
                // A null from convert means the field's type is one an attribute cannot give, so
                // the field keeps its value.
                if (value != null) {
                    field.set(object, value);
                }
            }
        }
    }

    private static Field findField(Class<?> type, String name, boolean portrait) {
        // For example "asset" becomes "portraitAsset" or "landscapeAsset".
        String orientedName = (portrait ? "portrait" : "landscape")
                + name.substring(0, 1).toUpperCase(Locale.US) + name.substring(1);
        // The plain name is tried first, so a plain field wins over an oriented one with the same
        // stem.
        for (String candidate : new String[] { name, orientedName }) {
            try {
                // getField finds only public fields, including inherited ones.
                return type.getField(candidate);
            } catch (NoSuchFieldException e) {
                // try the next name
            }
        }
        return null;
    }

    /** Returns null for a type an attribute cannot give. */
    private static Object convert(Class<?> type, String value, File root) throws ReflectiveOperationException {
        if (type == boolean.class) {
            return convertToBoolean(value);
        } else if (type == int.class) {
            // A value starting with "#" is parsed as a colour such as "#RRGGBB"; a bad number or
            // colour throws IllegalArgumentException, which readArticleFolioXml wraps.
            return value.startsWith("#") ? Color.parseColor(value) : Integer.parseInt(value);
        } else if (type == float.class) {
            // A bad float throws NumberFormatException, which is an IllegalArgumentException.
            return Float.parseFloat(value);
        } else if (type == String.class) {
            return value;
        } else if (type == Uri.class) {
            // Resolved like every other source: as is with a scheme, otherwise under the article
            // folder.
            return resolveUri(value, root);
        } else if (type == Rect.class) {
            // The text is x,y,width,height: "10,20,30,40" gives Rect(10, 20, 40, 60).
            int[] numbers = parseNumbers(value, 4);
            return new Rect(numbers[0], numbers[1], numbers[0] + numbers[2], numbers[1] + numbers[3]);
        } else if (type == PointF.class) {
            // Two comma-separated floats: "1.5, 2" gives PointF(1.5, 2); spaces around parts are
            // trimmed.
            String[] parts = value.split(",");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Not a point: " + value);
            }
            return new PointF(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()));
        } else if (type.isEnum()) {
            // An enum with a static one-argument fromString is converted through it, so the enum
            // decides how its texts are spelled.
            for (Method method : type.getMethods()) {
                if (method.getName().equals("fromString") && Modifier.isStatic(method.getModifiers())
                        && method.getParameterTypes().length == 1) {
                    try {
                        return method.invoke(null, value);
                    } catch (InvocationTargetException e) {
                        // The enum's own failure is unwrapped into an IllegalArgumentException,
                        // which the readers wrap in turn.
                        throw new IllegalArgumentException(e.getCause());
                    }
                }
            }
            // Without fromString the text is upper-cased and matched to a constant name:
            // "horizontal" gives HORIZONTAL, and an unknown name throws IllegalArgumentException.
            return Enum.valueOf(type.asSubclass(Enum.class), value.toUpperCase(Locale.US));
        }
        return null;
    }

    /** Puts the asset into the field the property names: a single asset, a list or an array. */
    @SuppressWarnings("unchecked")
    private static void setAsset(Overlay overlay, String property, boolean portrait, Asset asset)
            throws ReflectiveOperationException, FolioReaderException {
        // The property is required; without it, or with no matching field, the asset cannot be
        // placed and the article fails.
        Field field = property == null ? null : findField(overlay.getClass(), property, portrait);
        if (field == null) {
            throw new FolioReaderException("No asset property " + property + " on overlay " + overlay.id);
        }
        // Field types are matched exactly, so a field declared with an Asset subclass falls
        // through to the final error.
        if (field.getType() == Asset.class) {
            field.set(overlay, asset);
        } else if (field.getType() == List.class) {
            // A list field is made on first use, and each asset is added in document order.
            List<Asset> list = (List<Asset>) field.get(overlay);
            if (list == null) {
                list = new ArrayList<Asset>();
                field.set(overlay, list);
            }
            list.add(asset);
        } else if (field.getType() == Asset[].class) {
            Asset[] array = (Asset[]) field.get(overlay);
            // An array must already be sized by the overlay; the asset goes into its first empty
            // slot, so for three slots with two filled it lands in slot 2.
            int slot = Arrays.asList(array).indexOf(null);
            if (slot < 0) {
                // A full array fails the article rather than dropping the asset.
                throw new FolioReaderException("Too many assets for " + property + " on overlay " + overlay.id);
            }
            array[slot] = asset;
        } else {
            throw new FolioReaderException("Property " + property + " of overlay " + overlay.id + " takes no asset");
        }
    }

    // ----------------------------------------------------------
    // Conversion to the model
    // ----------------------------------------------------------
    private ArticleDescriptor toArticleDescriptor(ContentStack stack, Map<String, OverlayAsset> sharedAssets,
            File root, boolean isRightBinding) throws FolioReaderException {
        ArticleDescriptor article = new ArticleDescriptor();
        article.id = stack.contentId;
        // Empty texts keep what the folio already knows, such as a title from the top level.
        article.title = Strings.emptyToNull(stack.title);
        article.description = Strings.emptyToNull(stack.description);
        article.author = Strings.emptyToNull(stack.author);
        article.kicker = Strings.emptyToNull(stack.kicker);
        article.lastUpdated = stack.lastUpdated;
        // These come from the article's root element, which readFolioAttributes read into the
        // stack.
        article.orientations = stack.orientation;
        article.targetDimensions = stack.targetDimensions;
        article.formatVersion = stack.formatVersion;
        article.targetViewerVersion = stack.targetViewerVersion;
        // The stack has a single layout, used for both orientations.
        article.portraitLayoutPolicy = stack.layout;
        article.landscapeLayoutPolicy = stack.layout;
        // BOTH turns smooth scrolling on in both orientations, each *_ONLY value in one, and a
        // missing value in neither.
        article.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        article.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        article.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        article.enableZooming = stack.enableZooming;
        article.hasPhoto = stack.hasPhoto;
        article.hasVideo = stack.hasVideo;
        article.hasAudio = stack.hasAudio;
        article.hasSlideshow = stack.hasSlideshow;
        article.isAdvertisement = stack.isAdvertisement;
        article.hideFromToc = stack.hideFromToc;
        article.isTrustedContent = stack.isTrustedContent;
        // The TOC Uri is kept as its string form.
        article.tocThumbnail = stack.toc != null ? stack.toc.toString() : null;
        // The lists are shared with the stack, not copied.
        article.tags = stack.tags;
        article.intents = stack.intents;
        article.otherMetadata = stack.otherMetadata;
        article.root = root;

        // Only a horizontal article in a right-bound folio is laid out backwards; vertical
        // articles keep their order.
        boolean reversed = isRightBinding && stack.layout == LayoutType.HORIZONTAL;
        article.portraitTiles = createTiles(stack, stack.portraitAssets, stack.portraitOverlays, true,
                sharedAssets, root, reversed);
        article.landscapeTiles = createTiles(stack, stack.landscapeAssets, stack.landscapeOverlays, false,
                sharedAssets, root, reversed);
        // Page counts are tile counts, so a paginated document with pages="3" counts three pages.
        article.portraitPages = article.portraitTiles.size();
        article.landscapePages = article.landscapeTiles.size();
        return article;
    }

    /**
     * Lays the pages out one after the other, down for a vertical article and across for a
     * horizontal one; a page without a size takes the folio's. Consecutive pages of one paginated
     * document show its pages in order.
     */
    private List<Tile> createTiles(ContentStack stack, List<ContentStackAsset> assets, List<Overlay> overlays,
            boolean portrait, Map<String, OverlayAsset> sharedAssets, File root, boolean reversed)
            throws FolioReaderException {
        List<Tile> tiles = new ArrayList<Tile>();
        // An orientation without content gives no tiles, and then none of its overlays are placed.
        if (assets == null) {
            return tiles;
        }
        List<Asset> contents = new ArrayList<Asset>();
        Map<Uri, Integer> pageCounts = new HashMap<Uri, Integer>();
        // Numbers pages before any reversal, so each page number stays with its content after the
        // order flips.
        for (ContentStackAsset asset : assets) {
            int page = 1;
            if (asset.content.paginated) {
                // Counts by source: a paginated document with pages="3" gives pages 1, 2 and 3,
                // and a later page entry with the same source continues at 4.
                Integer previous = pageCounts.get(asset.content.source);
                page = previous == null ? 1 : previous + 1;
                pageCounts.put(asset.content.source, page);
            }
            contents.add(toAsset(asset.content, page));
        }
        // The page list and the contents are reversed together, keeping index i of each on the
        // same page.
        List<ContentStackAsset> ordered = new ArrayList<ContentStackAsset>(assets);
        if (reversed) {
            Collections.reverse(ordered);
            Collections.reverse(contents);
        }

        TargetDimension target = stack.targetDimensions;
        // Portrait pages are narrow by wide and landscape wide by narrow: 768 and 1024 give
        // 768x1024 and 1024x768; without target dimensions the size is 0x0.
        Dimension pageSize = target == null ? Dimension.NULL
                : portrait ? new Dimension(target.narrowDimension, target.wideDimension)
                        : new Dimension(target.wideDimension, target.narrowDimension);
        // Any layout but horizontal, including none, stacks pages downwards.
        boolean vertical = stack.layout != LayoutType.HORIZONTAL;
        int offset = 0;
        for (int i = 0; i < ordered.size(); i++) {
            ContentStackAsset asset = ordered.get(i);
            Dimension size = asset.content.size != null ? asset.content.size : pageSize;
            // Each page starts where the last one ended: two 768x1024 pages stacked vertically get
            // (0,0,768,1024) and (0,1024,768,2048).
            Rect bounds = vertical ? new Rect(0, offset, size.width, offset + size.height)
                    : new Rect(offset, 0, offset + size.width, size.height);
            offset += vertical ? size.height : size.width;
            // The tile index is the position after any reversal.
            tiles.add(new Tile(i, contents.get(i), bounds,
                    asset.thumbnail != null ? toAsset(asset.thumbnail, 1) : null,
                    asset.scrubber != null ? toAsset(asset.scrubber, 1) : null));
        }

        if (overlays != null && !tiles.isEmpty()) {
            for (Overlay parsed : overlays) {
                // One parsed overlay can yield several model overlays: a slideshow becomes a
                // multi-state overlay plus one button overlay per button.
                for (Overlay overlay : toModel(parsed, portrait, sharedAssets, root)) {
                    Rect bounds = portrait ? overlay.portraitBounds : overlay.landscapeBounds;
                    // An overlay without bounds, or starting before every tile, goes to the first
                    // tile.
                    Tile holder = tiles.get(0);
                    for (Tile tile : tiles) {
                        // Tiles start at increasing offsets, so the last one starting at or before
                        // the overlay's top (or left) holds it: with tiles at 0, 1024 and 2048, an
                        // overlay at 1500 goes to tile 1.
                        if (bounds != null && (vertical ? tile.bounds.top <= bounds.top : tile.bounds.left <= bounds.left)) {
                            holder = tile;
                        }
                    }
                    // The overlay keeps its article coordinates; it is not moved into the tile's
                    // frame.
                    holder.overlays.add(overlay);
                }
            }
        }
        return tiles;
    }

    /**
     * The model has no containers or slideshows of its own: both become multi-state overlays,
     * a slideshow with one image per state and buttons beside it.
     */
    private List<Overlay> toModel(Overlay overlay, boolean portrait, Map<String, OverlayAsset> sharedAssets,
            File root) throws FolioReaderException {
        // Other overlay types come back as the same object in a one-element list.
        List<Overlay> result = new ArrayList<Overlay>();
        if (overlay instanceof ContainerOverlay) {
            result.add(toMultiState((ContainerOverlay) overlay, portrait, sharedAssets, root));
        } else if (overlay instanceof SlideshowOverlay) {
            toMultiState((SlideshowOverlay) overlay, portrait, sharedAssets, root, result);
        } else {
            // A scrollable frame stays, but its children of this orientation are converted in
            // place, so nested containers and slideshows become model overlays too.
            if (overlay instanceof ScrollableFrameOverlay) {
                List<Overlay> children = portrait ? ((ScrollableFrameOverlay) overlay).portraitChildren
                        : ((ScrollableFrameOverlay) overlay).landscapeChildren;
                List<Overlay> converted = new ArrayList<Overlay>();
                for (Overlay child : children) {
                    converted.addAll(toModel(child, portrait, sharedAssets, root));
                }
                // The list is refilled rather than replaced, so the frame keeps its own list
                // object.
                children.clear();
                children.addAll(converted);
            }
            result.add(overlay);
        }
        return result;
    }

    private MultiStateOverlay toMultiState(ContainerOverlay container, boolean portrait,
            Map<String, OverlayAsset> sharedAssets, File root) throws FolioReaderException {
        // Copies the container's shared settings; bindings are added, so the bindings themselves
        // are shared between the two objects.
        MultiStateOverlay multiState = new MultiStateOverlay(container.id);
        multiState.portraitBounds = container.portraitBounds;
        multiState.landscapeBounds = container.landscapeBounds;
        multiState.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
        multiState.bindings.addAll(container.bindings);
        multiState.hiddenUntilTriggered = container.hiddenUntilTriggered;
        multiState.circularViewEnabled = container.circularViewEnabled;
        multiState.stateTransitionDuration = container.stateTransitionDuration;

        // Only the children of the orientation being converted; the other orientation is done by
        // its own call.
        List<Overlay> children = portrait ? container.portraitChildren : container.landscapeChildren;
        // States are built in the iteration order of the container's state map.
        for (Map.Entry<String, Set<String>> entry : container.overlayStates.entrySet()) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), multiState);
            for (int i = 0; i < children.size(); i++) {
                Overlay child = children.get(i);
                // Each position was recorded by the state element that held that child, so a child
                // joins only its own state.
                if (entry.getValue().contains(Integer.toString(i))) {
                    for (Overlay converted : toModel(child, portrait, sharedAssets, root)) {
                        if (portrait) {
                            // A container at (100,200) with a child at (150,260) gives the child
                            // (50,60) inside its state.
                            converted.portraitBounds = relativeTo(converted.portraitBounds, container.portraitBounds);
                            state.portraitChildren.add(converted);
                        } else {
                            converted.landscapeBounds = relativeTo(converted.landscapeBounds, container.landscapeBounds);
                            state.landscapeChildren.add(converted);
                        }
                    }
                }
            }
            multiState.states.put(state.id, state);
        }
        // The container's default state is looked up by id; a missing or unknown id falls back to
        // the first state built.
        multiState.defaultState = multiState.states.get(container.defaultState);
        if (multiState.defaultState == null && !multiState.states.isEmpty()) {
            multiState.defaultState = multiState.states.values().iterator().next();
        }
        // Only state-changing events set swiping: a vertical swipe gives a vertical behaviour, any
        // other type a horizontal one, and a later event overrides an earlier one.
        for (OverlayEvent event : container.overlayEvents) {
            if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
                if (event.type == OverlayEvent.Type.VERTICAL_SWIPE) {
                    multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE
                            : MultiStateOverlay.SwipeBehavior.VERTICAL;
                } else {
                    multiState.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                            : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                }
            }
        }
        return multiState;
    }

    /**
     * Each image is a state showing it in the display bounds; a tap shows the next, auto start
     * plays the slideshow once the article is in view, and each button shows its target image.
     */
    private void toMultiState(SlideshowOverlay slideshow, boolean portrait, Map<String, OverlayAsset> sharedAssets,
            File root, List<Overlay> result) throws FolioReaderException {
        // Read per orientation; the slideshow's other orientation is converted by a separate call.
        Rect bounds = portrait ? slideshow.portraitBounds : slideshow.landscapeBounds;
        SlideshowOverlay.Layout layout = portrait ? slideshow.portraitLayout : slideshow.landscapeLayout;
        // The image area is the display bounds if given, else the whole slideshow, made relative
        // to the slideshow: at (100,100,500,400) with no display it is (0,0,400,300).
        Rect display = relativeTo(layout != null && layout.displayBounds != null ? layout.displayBounds : bounds, bounds);

        MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
        multiState.portraitBounds = slideshow.portraitBounds;
        multiState.landscapeBounds = slideshow.landscapeBounds;
        multiState.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
        // Any loop count other than 0 lets the states wrap around.
        multiState.circularViewEnabled = slideshow.loopCount != 0;
        // Seconds become milliseconds: a cross-fade of 0.5 gives 500, and no cross-fade gives 0.
        multiState.stateTransitionDuration = slideshow.crossFadeImages
                ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
        multiState.swipeBehavior = slideshow.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL
                : MultiStateOverlay.SwipeBehavior.NONE;

        Map<String, Asset> images = portrait ? slideshow.portraitAssets : slideshow.landscapeAssets;
        // The ids keep the order the images were read, unless the slideshow asks for the reverse.
        List<String> ids = images == null ? new ArrayList<String>() : new ArrayList<String>(images.keySet());
        if (slideshow.reverseImageOrder) {
            Collections.reverse(ids);
        }
        for (String id : ids) {
            // Each image must exist among the shared assets, or the article fails; the placeholder
            // is then filled with the asset.
            Asset asset = sharedAsset(sharedAssets, id, root);
            images.put(id, asset);
            // Each image becomes a one-image state named by the image id, inside an image overlay
            // named "<slideshow id>.<image id>".
            ImageOverlay image = new ImageOverlay(slideshow.id + "." + id);
            MultiStateOverlay.State state = new MultiStateOverlay.State(id, multiState);
            if (portrait) {
                image.portraitBounds = display;
                image.portraitAsset = asset;
                state.portraitChildren.add(image);
            } else {
                image.landscapeBounds = display;
                image.landscapeAsset = asset;
                state.landscapeChildren.add(image);
            }
            multiState.states.put(id, state);
        }
        if (!multiState.states.isEmpty()) {
            // The first image, after any reversal, is shown first.
            multiState.defaultState = multiState.states.values().iterator().next();
        }
        if (slideshow.tapEnabled) {
            // A tap moves to the next image.
            NextStateOverlayAction next = new NextStateOverlayAction(true);
            next.target = slideshow.id;
            multiState.bindings.add(binding(OnEventOverlayBinding.Type.CLICK, next));
        }
        if (slideshow.autoStart) {
            SleepOverlayAction delay = new SleepOverlayAction();
            // An auto start delay of 1.5 seconds gives 1500 ms before the slideshow starts
            // playing.
            delay.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
            multiState.bindings.add(binding(OnEventOverlayBinding.Type.ENTERVIEW,
                    group(OverlayActionGroup.Type.SEQUENCE, delay, play(slideshow))));
        }
        // The multi-state overlay comes first in the result, ahead of its buttons.
        result.add(multiState);

        if (layout != null) {
            for (SlideshowOverlay.Button button : layout.buttons) {
                // Buttons are distinct objects, so indexOf gives their position: the first is
                // "<slideshow id>.button0".
                ButtonOverlay buttonOverlay = new ButtonOverlay(slideshow.id + ".button" + layout.buttons.indexOf(button));
                ChangeStateOverlayAction show = new ChangeStateOverlayAction();
                show.target = slideshow.id;
                show.state = button.targetId;
                BaseOverlayAction action;
                // A stop button stops playback and then shows its image; any other button shows
                // its image and keeps playing.
                if (button.stopEnabled) {
                    StopOverlayAction stop = new StopOverlayAction();
                    stop.target = slideshow.id;
                    action = group(OverlayActionGroup.Type.SEQUENCE, stop, show);
                } else {
                    action = group(OverlayActionGroup.Type.SEQUENCE, show, play(slideshow));
                }
                buttonOverlay.bindings.add(binding(OnEventOverlayBinding.Type.CLICK, action));
                // Normal and pressed images are optional, but an id naming no shared asset fails
                // the article.
                Asset normal = button.defaultId != null ? sharedAsset(sharedAssets, button.defaultId, root) : null;
                Asset down = button.selectedId != null ? sharedAsset(sharedAssets, button.selectedId, root) : null;
                if (portrait) {
                    // Buttons are sibling overlays placed on tiles, not children of a state, so
                    // their bounds stay in article coordinates.
                    buttonOverlay.portraitBounds = button.bounds;
                    buttonOverlay.portraitNormalAsset = normal;
                    buttonOverlay.portraitDownAsset = down;
                } else {
                    buttonOverlay.landscapeBounds = button.bounds;
                    buttonOverlay.landscapeNormalAsset = normal;
                    buttonOverlay.landscapeDownAsset = down;
                }
                result.add(buttonOverlay);
            }
        }
    }

    /** A state lays its children out inside itself, so their bounds start at the parent's origin. */
    private static Rect relativeTo(Rect bounds, Rect parent) {
        // With either rectangle missing the bounds are returned unchanged.
        if (bounds == null || parent == null) {
            return bounds;
        }
        // Works on a copy, so the rectangle passed in is not changed.
        Rect relative = new Rect(bounds);
        relative.offset(-parent.left, -parent.top);
        return relative;
    }

    private static PlaySlideshowOverlayAction play(SlideshowOverlay slideshow) {
        PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
        play.target = slideshow.id;
        // Durations are in seconds in the file and in milliseconds on the action: 2.5 gives 2500.
        play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
        play.stopAtEnd = slideshow.autoPlayStopAtLast;
        play.stateTransitionDurationInMs = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
        play.loopCount = slideshow.loopCount;
        return play;
    }

    private static OnEventOverlayBinding binding(OnEventOverlayBinding.Type type, BaseOverlayAction action) {
        OnEventOverlayBinding binding = new OnEventOverlayBinding(type);
        binding.action = action;
        return binding;
    }

    private static OverlayActionGroup group(OverlayActionGroup.Type type, BaseOverlayAction... actions) {
        OverlayActionGroup group = new OverlayActionGroup(type);
        // A modifiable copy, so later code can add to the group's actions.
        group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(actions));
        return group;
    }

    private static Asset sharedAsset(Map<String, OverlayAsset> sharedAssets, String id, File root)
            throws FolioReaderException {
        // Shared assets are looked up by the id the slideshow image or button gave.
        OverlayAsset shared = sharedAssets.get(id);
        if (shared == null) {
            throw new FolioReaderException("No shared asset " + id);
        }
        AssetRendition rendition = new AssetRendition();
        rendition.type = shared.type;
        // The source is resolved here, against the article folder, not when the asset was read.
        rendition.source = resolveUri(shared.source, root);
        rendition.size = shared.size;
        // Shared assets always start at page 1.
        return toAsset(rendition, 1);
    }

    private static Asset toAsset(AssetRendition rendition, int pageIndex) {
        // Only a PDF keeps the page index; HTML ignores it, and any other type becomes a raster
        // asset.
        switch (rendition.type) {
            case PDF:
                return new PdfAsset(rendition.source, pageIndex, rendition.size);
            case HTML:
                return new HtmlAsset(rendition.source, rendition.size);
            default:
                return new RasterAsset(rendition.source, rendition.size);
        }
    }

    // ----------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------
    private static XmlPullParser openRoot(InputStream stream) throws XmlPullParserException, IOException,
            FolioReaderException {
        XmlPullParser parser = createParser(stream);
        // nextTag passes whitespace and comments before the root; any root name but the folio's
        // fails before anything is read.
        if (parser.nextTag() != XmlPullParser.START_TAG || !parser.getName().equals(FOLIO)) {
            throw new FolioReaderException("Not a Folio.xml: the root element is not " + FOLIO);
        }
        return parser;
    }

    /**
     * Moves to the next child element of the current one; false once the current element ends.
     */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException,
            FolioReaderException {
        // Passes text, comments and other events until the next start tag or the end of the
        // current element.
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    return true;
                case XmlPullParser.END_TAG:
                    return false;
                case XmlPullParser.END_DOCUMENT:
                    // The document ended inside an element, so the file is cut short.
                    throw new FolioReaderException("Unexpected end of Folio.xml");
                default:
                    break;
            }
        }
    }

    /**
     * Used for both the top-level root and an article's root; each attribute is optional and stays
     * null when absent.
     */
    private static void readFolioAttributes(XmlPullParser parser, FolioDescriptor descriptor) throws ParseException {
        descriptor.id = parser.getAttributeValue(null, ID);
        String value = parser.getAttributeValue(null, FORMAT_VERSION);
        descriptor.formatVersion = value != null ? Version.fromString(value) : null;
        value = parser.getAttributeValue(null, TARGET_VIEWER_VERSION);
        descriptor.targetViewerVersion = value != null ? Version.fromString(value) : null;
        value = parser.getAttributeValue(null, ORIENTATION);
        descriptor.orientation = value != null ? SupportedOrientations.fromString(value) : null;
        value = parser.getAttributeValue(null, TARGET_DIMENSIONS);
        descriptor.targetDimensions = value != null ? TargetDimension.fromString(value) : null;
        value = parser.getAttributeValue(null, IS_RIGHT_BINDING);
        // Kept as a nullable Boolean, so a missing attribute stays null rather than becoming
        // false.
        descriptor.isRightBinding = value != null ? convertToBoolean(value) : null;
        descriptor.date = parseDateString(parser.getAttributeValue(null, DATE));
        descriptor.lastUpdated = parseDateString(parser.getAttributeValue(null, LAST_UPDATED));
        descriptor.magazineTitle = parser.getAttributeValue(null, MAGAZINE_TITLE);
        descriptor.folioNumber = parser.getAttributeValue(null, FOLIO_NUMBER);
        descriptor.description = parser.getAttributeValue(null, DESCRIPTION);
    }

    private static boolean isPortrait(XmlPullParser parser) {
        // Only an explicit landscape-only orientation gives false.
        return !(SupportedOrientations.LANDSCAPE_ONLY.toString().equals(parser.getAttributeValue(null, ORIENTATION)));
    }

    private static String value(XmlPullParser parser, String name, String defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // An attribute present but empty is kept as "", not replaced by the default.
        return value != null ? value : defaultValue;
    }

    /** Null when neither width nor height is given. */
    private static Dimension readSize(XmlPullParser parser) {
        String width = parser.getAttributeValue(null, WIDTH);
        String height = parser.getAttributeValue(null, HEIGHT);
        // Width and height count as given if either is; the missing one goes to convertToInt as
        // null.
        if (width == null && height == null) {
            return null;
        }
        return new Dimension(convertToInt(width), convertToInt(height));
    }

    /** x, y, width and height; null when no size is given. */
    private static Rect readBounds(XmlPullParser parser) {
        Dimension size = readSize(parser);
        if (size == null) {
            return null;
        }
        // Position defaults are whatever convertToInt gives for a missing attribute.
        int x = convertToInt(parser.getAttributeValue(null, X));
        int y = convertToInt(parser.getAttributeValue(null, Y));
        // x=10, y=20, width=100, height=50 give Rect(10, 20, 110, 70).
        return new Rect(x, y, x + size.width, y + size.height);
    }

    private static int[] parseNumbers(String value, int count) {
        // For example "1, 2, 3, 4" with count 4 gives {1, 2, 3, 4}; a wrong count or a non-number
        // throws IllegalArgumentException.
        String[] parts = value.split(",");
        if (parts.length != count) {
            throw new IllegalArgumentException("Expected " + count + " numbers: " + value);
        }
        int[] numbers = new int[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = Integer.parseInt(parts[i].trim());
        }
        return numbers;
    }

    /** A value with a scheme is taken as is; any other is a path under the root. */
    private static Uri resolveUri(String value, File root) {
        // "images/a.png" becomes a file Uri of root/images/a.png, while a value with a scheme such
        // as http or file is kept as it is.
        Uri uri = Uri.parse(value);
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(root, value));
    }

    /**
     * Closing is best effort: a failure to close is dropped so it cannot hide the reader's own
     * result or exception.
     */
    private static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }
}
