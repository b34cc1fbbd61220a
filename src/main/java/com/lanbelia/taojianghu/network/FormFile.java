/*
 * Describes one file for upload. It keeps the full path, a name taken from the last path segment,
 * and a content type that defaults to application/octet-stream. getInputStream opens a new stream
 * on the path at each call, and the caller has to close that stream.
 */
package com.lanbelia.taojianghu.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 上传文件
 */
public class FormFile {
	/** 文件名称 */
	private String filname;
	/** 内容类型 */
	private String contentType = "application/octet-stream";
	/** 文件完整路径*/
	private String path;

	public FormFile(String path, String contentType) {
		this.path = path;
		this.filname = getFileName(path);
		// A null contentType leaves the default in place.
		if (contentType != null)
			this.contentType = contentType;
	}

	public String getFilname() {
		return filname;
	}

	public FileInputStream getInputStream() throws FileNotFoundException {
		return new FileInputStream(new File(path));
	}

	public void setFilname(String filname) {
		this.filname = filname;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
    private String getFileName(String pathandname){
        if (pathandname == null) {
            return null;
        }
        int start = pathandname.lastIndexOf('/');
        int end = pathandname.length() - 1;
        // For "/sdcard/a.jpg", lastIndexOf returns 7 and end is 12, so the name is "a.jpg". A path
        // with no '/' (for example "a.jpg") or one that ends in '/' gives the empty string.
        return start >= 0 && start < end ? pathandname.substring(start + 1) : "";
    }
}
