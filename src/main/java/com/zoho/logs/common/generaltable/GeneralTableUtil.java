/*
 * Builds the JSON pieces of a general table: a header column object, a column descriptor appended
 * to an array, and one row's cell values. The descriptor and the cell writer both derive key names
 * from the column key plus the GeneralTableConstants suffixes. A descriptor built for "size"
 * therefore points at the "size_READABLE", "size_RAW" and "size_INFO" entries that
 * insertCellValueWithKey writes.
 */
package com.zoho.logs.common.generaltable;

import com.zoho.logs.common.jsonorg.JSONArray;
import com.zoho.logs.common.jsonorg.JSONObject;

/**
 * Utility class for general table.
 */
public class GeneralTableUtil {

    /**
     * Copies all seven arguments into a new object under the GeneralTableConstants keys; the span
     * values are stored unchecked.
     */
    public static JSONObject doTableHeaderColumnFormat(String headerColumnName, String headerColumnKey, String info, String parentColumnKey, int rowSpan, int colSpan, String sortColumnKey) {
        JSONObject headerColumn = new JSONObject();
        headerColumn.put(GeneralTableConstants.COLUMN_NAME, headerColumnName);
        headerColumn.put(GeneralTableConstants.COLUMN_KEY, headerColumnKey);
        headerColumn.put(GeneralTableConstants.INFO, info);
        headerColumn.put(GeneralTableConstants.PARENT_COLUMN_KEY, parentColumnKey);
        headerColumn.put(GeneralTableConstants.ROW_SPAN, rowSpan);
        headerColumn.put(GeneralTableConstants.COLUMN_SPAN, colSpan);
        headerColumn.put(GeneralTableConstants.SORT_COLUMN_KEY, sortColumnKey);
        return headerColumn;
    }

    /**
     * Appends rather than replaces, so one call per column builds the array in column order. The
     * display, raw and info entries hold key names, not values.
     */
    public static void updateTableDataPerRowColumnNames(JSONArray rowObjects, String columnKey, String format, String tooltip, String mouseOverFlag, String mouseLeaveFlag) {
        JSONObject tableColumnObj = new JSONObject();
        tableColumnObj.put(GeneralTableConstants.FORMAT, format);
        tableColumnObj.put(GeneralTableConstants.DISPLAY_NAME, columnKey+ GeneralTableConstants.UNDERSCORE_READABLE);
        tableColumnObj.put(GeneralTableConstants.RAW, columnKey+ GeneralTableConstants.UNDERSCORE_RAW);
        tableColumnObj.put(GeneralTableConstants.INFO, columnKey+ GeneralTableConstants.UNDERSCORE_INFO);
        tableColumnObj.put(GeneralTableConstants.TOOLTIP, tooltip);
        tableColumnObj.put(GeneralTableConstants.MOUSE_OVER, mouseOverFlag);
        tableColumnObj.put(GeneralTableConstants.MOUSE_LEAVE, mouseLeaveFlag);
        rowObjects.put(tableColumnObj);
    }

    /**
     * Use the same columnKey as the descriptor, otherwise the descriptor's names match no entries
     * in the row.
     */
    public static void insertCellValueWithKey(JSONObject rowsJSON, String columnKey, String value, Object rawValue, String info) {
        rowsJSON.put(columnKey + GeneralTableConstants.UNDERSCORE_READABLE, value);
        rowsJSON.put(columnKey + GeneralTableConstants.UNDERSCORE_RAW, rawValue);
        rowsJSON.put(columnKey + GeneralTableConstants.UNDERSCORE_INFO, info);
    }

}
