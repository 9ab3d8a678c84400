package gpx.beans;

import java.util.HashMap;

/**
 * Class to represent GPX extension.
 */

public class Extension {

	/** The extension data from parsing the GPX element. */
	protected HashMap<String,Object> extensionData;

	/*
	 * Getters and Setters
	 */
	
	/**
	 * Get extension data.
	 * 
	 * @return HashMap of extension data.
	 */
	public HashMap<String,Object> getExtensionData() {
		return extensionData;
	}


	/**
	 * Set extension data.
	 *
	 * @param  extensionData		
	 *            HashMap of extension data.
	 */
	public void setExtensionData(HashMap<String,Object> extensionData) {
		this.extensionData = extensionData;
	}
	
	/**
	 * Add extension data.
	 * 
	 * @param parserId String id of parser
	 * @param data Object extension data
	 */
	public void addExtensionData(String parserId, Object data) {
	    // The map is created on first add, so every getter must allow for a null map. A second add
	    // under the same parser id replaces the earlier value.
	    if(extensionData == null) extensionData = new HashMap<String,Object>();
	    extensionData.put(parserId, data);
	}
	
	public Object getExtensionData(String parserId) {
	    return (extensionData != null) ? extensionData.get(parserId) : null;
	}

	public int getExtensionsParsed() {
	    // Counts distinct parser ids, not extension elements; 0 when nothing has been added.
	    return (extensionData != null) ? extensionData.size() : 0;
    }

}
