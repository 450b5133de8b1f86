/*
 * Holds the key names and suffixes that GeneralTableUtil uses to build general-table JSON: header
 * column objects, per-column row descriptors and suffixed cell entries.
 */
package com.zoho.logs.common.generaltable;

/**
 * This table constants will be used for creating general table.
 */
public class GeneralTableConstants {

    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String SUB_COLUMNS = "SUB_COLUMNS";
    public static final String INFO = "INFO";
    public static final String COLUMN_KEY_MAP = "COLUMN_KEY_MAP";
    public static final String COLUMN_KEY = "COLUMN_KEY";
    public static final String COLUMN_VALUE = "COLUMN_VALUE";
    public static final String COLUMN_RAW_VALUE = "COLUMN_RAW_VALUE";
    /**
     * Appended to a column key to name its cell entries, so "size" gives "size_READABLE",
     * "size_RAW" and "size_INFO". GeneralTableUtil uses these names in both the column descriptor
     * and each row, so changing a suffix changes both.
     */
    public static final String UNDERSCORE_READABLE = "_READABLE";
    public static final String UNDERSCORE_RAW = "_RAW";
    public static final String UNDERSCORE_INFO = "_INFO";
    public static final String TOOLTIP = "TOOLTIP";
    public static final String MOUSE_OVER = "MOUSE_OVER";
    public static final String MOUSE_LEAVE = "MOUSE_LEAVE";
    public static final String INCLUDE_ARROW = "INCLUDE_ARROW";
    public static final String ROW_SPAN = "ROW_SPAN";
    public static final String COLUMN_SPAN = "COLUMN_SPAN";
    public static final String PARENT_COLUMN_KEY = "PARENT_COLUMN_KEY";
    public static final String SORT_COLUMN_KEY = "SORT_COLUMN_KEY";
    public static final String TABLE_HEADER = "TABLE_HEADER";
    public static final String TABLE_DATA = "TABLE_DATA";
    public static final String TABLE_DATA_PER_ROW_COLUMN_NAMES = "TABLE_DATA_PER_ROW_COLUMN_NAMES";
    public static final String DISPLAY_NAME = "DISPLAY_NAME";
    public static final String RAW = "RAW";
    public static final String ARROW_DATA = "ARROW_DATA";
    public static final String DEFAULT_FORMAT = "DEFAULT_FORMAT";
    public static final String FORMAT = "FORMAT";

}
