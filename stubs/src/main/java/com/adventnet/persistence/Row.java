// Stand-in for the persistence framework (not on any registry): one table row, column name to value.
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class Row {

    private final Map<String, Object> columns;

    public Row(Map<String, Object> columns) {
        this.columns = new HashMap<>(columns);
    }

    public Object get(String columnName) {
        return columns.get(columnName);
    }
}
