// Stand-in for the persistence framework (not on any registry): a failed data access, with the rows
// that caused it.
package com.adventnet.persistence;

import java.util.List;

public class DataAccessException extends Exception {

    private final List<Row> errRows;

    public DataAccessException(String message, List<Row> errRows) {
        super(message);
        this.errRows = errRows;
    }

    public List<Row> getErrRows() {
        return errRows;
    }
}
