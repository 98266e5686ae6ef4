package com.misabex.econtact.vcard;

/**
 * A validated vCard file ready to be imported: its bytes, where it came from, what the detector
 * estimated, the parser version that read it and how many entries it holds.
 */
public class ParseRequest {
    public final byte[] data;
    public final String path;
    public final int estimatedType;
    public final String estimatedCharset;
    public final int vcardVersion;
    public final int entryCount;

    /**
     * The array is kept as given, so the caller must not change data once a VCardProcessor holds
     * the request.
     */
    public ParseRequest(byte[] data, String path, int estimatedType, String estimatedCharset, int vcardVersion, int entryCount) {
        this.data = data;
        this.path = path;
        this.estimatedType = estimatedType;
        this.estimatedCharset = estimatedCharset;
        this.vcardVersion = vcardVersion;
        this.entryCount = entryCount;
    }
}
