package com.misabex.econtact.provider;

/**
 * Lists each URI pattern the provider accepts with its match code, UriMatcher path, MIME type and
 * backing table.
 */
public enum ContactUriEnum {

    USER(100, "user", "user", false,  ContactDatabase.Tables.USER),
    USER_ID(102, "user/*", "user", true,  ContactDatabase.Tables.USER);

    ContactUriEnum(int code, String path, String itemName, boolean isItem,
                   String table) {
        this.code = code;
        this.path = path;
        // isItem picks the single-item MIME prefix, so USER_ID reports an item type and USER a
        // directory type, both ending in "user".
        this.contentType = isItem
                ?
                SharedContactContract.makeContentItemType(itemName)
                :
                SharedContactContract.makeContentType(itemName);
        this.table = table;

    }

    public int code;
    public String path;
    public String contentType;

    /**
     * The table associated with this URI, or null.
     */
    public String table;
}
