/*
 * Holds the settings of a file writer, read through getters from the inherited writerParams map,
 * and adds file-specific defaults on top of the parent's defaults. The constructor hands the raw
 * map to the parent and then parses the rotation_size text once into fileRotationSizeInBytes,
 * which getFileRotationSizeInBytes later returns without parsing again. Most string getters wrap
 * the value in String.valueOf. The numeric getters cast the stored object directly.
 * getPriorityValue combines facility and severity into a syslog-style priority number.
 */
package com.zoho.logs.manager.writer;

import com.zoho.logs.common.util.StringUtil;
import com.zoho.logs.manager.LogManager;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileWriterConf extends WriterConf {
    /**
     * These static defaults are shared by every instance and are only used when getDefaultValues
     * builds the defaults map.
     */
    private static String dir = "../logs";
    private static String suffix = ".txt";
    private static String delimiter = "-#EOL#-";
    private static int cleanup_time = 6;
    private static String cleanup_unit = "months";
    private static String dir_structure = "tree";
    /**
     * A value of -1 means no size-based rotation. It stays -1 when rotation_size is absent or its
     * unit is not mb, kb or b.
     */
    private long fileRotationSizeInBytes = -1;

    public FileWriterConf(LogManager logManager, Map fileWriterConf){
        super(logManager, fileWriterConf);
        // This runs after the super constructor because it reads writerParams through
        // getFileRotationSize.
        initializeFileRotationSize();
    }

    /**
     * This method parses the "rotation_size" parameter from
     * the writer conf and sets its value on {@link #fileRotationSizeInBytes}
     * after converting into its byte value. This method is called from the constructor.
     */
    private void initializeFileRotationSize() {
        String fileRotationSize = getFileRotationSize();
        if (fileRotationSize == null) {
            fileRotationSizeInBytes = -1;
            return;
        }

        // Split the parameter "rotation_size" into the number part and size part.
        // Example: 1234 mb is split into "1234" "mb"
        String sizeRegex = "\\s*([0-9]*)\\s*(.*?)\\s*";
        Pattern sizePattern = Pattern.compile(sizeRegex);
        Matcher matcher = sizePattern.matcher(fileRotationSize);
        matcher.matches();
        String numberPart = matcher.group(1);
        String sizePart = matcher.group(2);

        if((numberPart == null) || (sizePart == null)){
            return;
        }

        /*
         * supported sizes -> MB, KB and B
         */
        // sizePart could be mb,kb or b
        if (sizePart.equalsIgnoreCase("mb")) {
            // The 1024L promotes the product to long so that large counts do not overflow int. For
            // example, "2 mb" gives 2 * 1024 * 1024 = 2097152 bytes.
            fileRotationSizeInBytes = Integer.parseInt(numberPart) * 1024L * 1024;
        } else if(sizePart.equalsIgnoreCase("kb")){
            fileRotationSizeInBytes = Integer.parseInt(numberPart) * 1024L;
        } else if(sizePart.equalsIgnoreCase("b")){
            // An unrecognised unit such as "gb" falls through every branch and leaves the field at
            // -1.
            fileRotationSizeInBytes = Integer.parseInt(numberPart);
        }
    }

    /**
     * Adds six file-writer keys to the map returned by the parent.
     */
    public Map getDefaultValues(){
        Map defaultValues = super.getDefaultValues();
        defaultValues.put("dir", dir);
        defaultValues.put("suffix", suffix);
        defaultValues.put("delimiter", delimiter);
        defaultValues.put("cleanup_time", cleanup_time);
        defaultValues.put("cleanup_unit", cleanup_unit);
        defaultValues.put("dir_structure", dir_structure);
        return defaultValues;
    }

    /**
     * A missing key comes back as the text "null", not as a null reference. The same holds for the
     * other String.valueOf getters.
     */
    public String getParamValue(String key){
        return String.valueOf(writerParams.get(key));
    }

    public String getWriterDir(){
        return String.valueOf(writerParams.get("dir"));
    }

    public String getFileSuffix(){
        return String.valueOf(writerParams.get("suffix"));
    }

    public String getWriterFailureDir(){
        return String.valueOf(writerParams.get("failure_dir"));
    }

    public String getFileType(){
        return logManager.getLogManagerConf().getLogType();
    }

    /**
     * Returns the raw object, which is null once removeDelimiter has run.
     */
    public Object getDelimiter(){
        return writerParams.get("delimiter");
    }

    public String getCleanupUnit(){
        return String.valueOf(writerParams.get("cleanup_unit"));
    }

    /**
     * Unboxes the stored value, so it must be an Integer. The default put by getDefaultValues is
     * an int.
     */
    public int getCleanupTime(){
        return (int)writerParams.get("cleanup_time");
    }

    public String getDirStructure(){
        return String.valueOf(writerParams.get("dir_structure"));
    }

    public void removeDelimiter() {
        writerParams.remove("delimiter");
    }

    public String getFileNamePattern(){
        // Passes ${APP_IP}.${DATE} as the default when filename_pattern is not set.
        return String.valueOf(StringUtil.getDefaultIfNullInMap(writerParams,"filename_pattern","${APP_IP}.${DATE}"));
    }

    public boolean isFileToBeUploaded(){
        return StringUtil.isTrue(writerParams,"register_file_for_upload",false);
    }

    public boolean isFlatDirStructure(){
        // The comparison ignores case, and the default dir_structure is "tree", which is not flat.
        return "flat".equalsIgnoreCase(getDirStructure());
    }

    public String getLevel(){
        return (String)writerParams.get("level");
    }

    public String getExcludeLevel(){
        return (String)writerParams.get("exclude_level");
    }

    /**
     * This is the raw text. Changing it after construction does not update
     * fileRotationSizeInBytes.
     */
    public String getFileRotationSize(){
        return (String)writerParams.get("rotation_size");
    }

    /**
     * This method is called to retrieve the file rotation size
     * @return {@link #fileRotationSizeInBytes} field that contains
     * the value for file rotation size already calculated in {@link #initializeFileRotationSize()}
     * method that is used to do the file rotation based on file size.
     */
    public long getFileRotationSizeInBytes(){
        return fileRotationSizeInBytes;
    }

    public boolean isProto() {
        // Passes true as the default, unlike register_file_for_upload, whose default is false.
        return StringUtil.isTrue(writerParams,"proto",true);
    }

    public int getFacilityLevel(){
        return (int)writerParams.get("facility");
    }

    public int getSeverityLevel(){
        return (int)writerParams.get("severity");
    }

    /**
     * Priority is facility * 8 + severity. For example, facility 1 and severity 5 give 13,
     * returned as "13".
     */
    public String getPriorityValue() {
        int priorityValue;
        int facilityLevel = getFacilityLevel();
        int severityLevel = getSeverityLevel();
        int facilityplusSeverityLevel = facilityLevel * 8;
        priorityValue = facilityplusSeverityLevel + severityLevel;
        return String.valueOf(priorityValue);
    }

    public String getTimeStampFormat(){
        return String.valueOf(writerParams.get("timestamp_format"));
    }
}
