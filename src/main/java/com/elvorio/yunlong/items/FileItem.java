/*
 * Names one file by name and path, with a selection flag.
 */
package com.elvorio.yunlong.items;

public class FileItem {
	public String filename = "";
	public String filepath = "";
	public boolean isCheck = false;

}
