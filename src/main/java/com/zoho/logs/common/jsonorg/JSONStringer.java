package com.zoho.logs.common.jsonorg;

import java.io.StringWriter;

/**
 * JSONStringer的作用与JSONWriter相同，在JSONWriter的基础上增加了toString()方法所展示的功能
 *
 */
public class JSONStringer extends JSONWriter {
    /**
     * 使用初始容量50创建
     */
    public JSONStringer() {
        this(50);
    }

    /**
     * 初始化当前writer对象，默认的容量是50（此处初始化的StringWriter，相当于初始化一个StringBuffer作为字符串的承载容器）
     *
     * @param initialSize
     */
    public JSONStringer(int initialSize) {
        super(new StringWriter(initialSize));
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return <code>null</code> if there was a
     * problem in the construction of the JSON text (such as the calls to
     * <code>array</code> were not properly balanced with calls to
     * <code>endArray</code>).
     *
     * 将StringWriter转换成String格式
     *
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Text is returned only in mode 'd'; in any other mode, such as after unbalanced array and
        // endArray calls, null is returned instead of partial output.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}
