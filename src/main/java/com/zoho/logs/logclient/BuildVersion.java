/*
 * Loads a build label and build name from one properties file and a milestone name from a second
 * one, resolving a user-home placeholder in both paths first. init stores the keys and paths and
 * then reads both files at once, so the getters return null until init has run. If reading fails
 * part way, it stops without an error, and each field keeps whatever value it had before.
 */
package com.zoho.logs.logclient;

import com.zoho.logs.common.util.IOUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BuildVersion {
	
	private static final Logger LOGGER = Logger.getLogger(BuildVersion.class.getName());
	
	/**
	 * Template path with a ${user.home} placeholder, the form that init resolves through
	 * IOUtil.replaceUserHome.
	 */
	public static final String DEFAULT_BUILDVERSION_PATH = "${user.home}/dad/AdventNet/Sas/tomcat/webapps/ROOT/WEB-INF/blog/version.txt";
	
	private String buildVersionFilePath;
    
    /**
     * Fixed key that init never changes, unlike the build name and milestone keys.
     */
    private String buildLabelKey = "BuildLabel";

    private String buildNameKey = "name";
    
    private String buildLabel = null;
    
    private String buildName = null;
    
    private String milestoneFilePath;

    private String milestoneNameKey = "mval";

    private String milestoneName = null;
    
    /**
     * The keys are replaced even when null, and a null key makes the matching field null. If
     * placeholder replacement throws, the error is logged at FINE and reading goes on with the
     * paths that were set before, which are null on the first call.
     */
    public void init(String buildVersionFilePath, String buildNameKey, String milestoneFilePath, String milestoneNameKey) {
		this.buildNameKey = buildNameKey;
		this.milestoneNameKey = milestoneNameKey;

		try {
			this.buildVersionFilePath = IOUtil.replaceUserHome(buildVersionFilePath);
			this.milestoneFilePath = IOUtil.replaceUserHome(milestoneFilePath);
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Exception while replacing user.home placeholder", e);
		}

		initBuildVersion();
	}
	
	private void initBuildVersion() {
		try {
			Properties buildProp = IOUtil.readFileAsProp(buildVersionFilePath);
			// When buildNameKey is also "BuildLabel", buildName is left as it was.
			if (!buildLabelKey.equals(buildNameKey)) { // if buildName is not same as buildLabel , then set buildName.			
				setBuildName(getValue(buildProp, buildNameKey));
			}
			
			setBuildLabel(getValue(buildProp, buildLabelKey));
			// Example: BuildLabel=X and name=X leave buildLabel "X" and buildName null.
			if(buildLabel != null && buildLabel.equals(buildName)) { // drop buildName when it only repeats buildLabel
				setBuildName(null);
			}
			
			Properties milestoneProp = IOUtil.readFileAsProp(milestoneFilePath);
			setMilestoneName(getValue(milestoneProp, milestoneNameKey));
		} catch (Exception e) {
			return;
		}
	}
	
	/**
	 * A null key yields null rather than being passed to Properties.getProperty, which would throw
	 * NullPointerException.
	 */
	private String getValue(Properties prop, String key) {
		if (key == null) {
			return null;
		}

		return prop.getProperty(key);
	}

	public String getBuildLabel() {
		return buildLabel;
	}
	
	public void setBuildLabel(String buildLabel) {
		this.buildLabel = buildLabel;
	}
	
	public String getBuildName() {
		return buildName;
	}
	
	public void setBuildName(String buildName) {
		this.buildName = buildName;
	}

	public String getMilestoneName() {
		return milestoneName;
	}

	public void setMilestoneName(String milestoneName) {
		this.milestoneName = milestoneName;
	}
}
