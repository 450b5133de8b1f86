package com.zoho.logs.common.jsonorg;

/**
 * Base of {@link JSONStringer}: holds the destination the JSON text goes to and the writer's state.
 */
public class JSONWriter {

    /**
     * State of the writer; 'i' until something has been written, 'd' once a complete value is done.
     */
    protected char mode;

    /**
     * Where the JSON text is appended.
     */
    protected Appendable writer;

    public JSONWriter(Appendable writer) {
        this.mode = 'i';
        this.writer = writer;
    }
}
