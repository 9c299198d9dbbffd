/*
 * Groups a directory's name and path with a list of FileItem entries.
 */
package com.elvorio.yunlong.items;

import java.util.ArrayList;

public class DirItem {
	public String dirname = "";
	public String dirpath = "";
	public ArrayList<FileItem> files;
}
