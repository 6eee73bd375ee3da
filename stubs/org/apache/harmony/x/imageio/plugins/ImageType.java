package org.apache.harmony.x.imageio.plugins;

/**
 * Small replacement of Apache Harmony's image-type table (not served): names, suffixes and MIME
 * types of a format, with only the members the project's GifImageReaderSpi uses.
 */
public enum ImageType {
    GIF(new String[]{"gif", "GIF"}, new String[]{"gif"}, new String[]{"image/gif"});

    private final String[] names;
    private final String[] suffixes;
    private final String[] mimeTypes;

    ImageType(String[] names, String[] suffixes, String[] mimeTypes) {
        this.names = names;
        this.suffixes = suffixes;
        this.mimeTypes = mimeTypes;
    }

    public String[] getNames() {
        return names.clone();
    }

    public String[] getSuffixes() {
        return suffixes.clone();
    }

    public String[] getMimeTypes() {
        return mimeTypes.clone();
    }
}
