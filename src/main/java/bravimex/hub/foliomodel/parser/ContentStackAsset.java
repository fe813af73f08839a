/*
 * Groups the content, thumbnail and scrubber renditions of one content stack asset.
 */
package bravimex.hub.foliomodel.parser;

class ContentStackAsset {
    public AssetRendition content;
    public AssetRendition thumbnail;
    public AssetRendition scrubber;
}
