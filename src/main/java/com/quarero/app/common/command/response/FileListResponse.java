/*
 * Reads a device's XML file list with Jsoup into FileItem entries: path, attribute, name, camera
 * id, download and thumbnail URLs on the current device IP, size and a reformatted time. parse
 * sets status 0 and hands the parsed document to parseBody. parseBody builds a new files list on
 * every call.
 */
package com.quarero.app.common.command.response;

import com.quarero.app.common.storage.DeviceManager;

import app.helper.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class FileListResponse extends BaseResponse {
	
	public List<FileItem> files;
	
	/**
	 * Any failure ends the loop but keeps the files already added.
	 */
	@Override
	public void parseBody(Document doc) {
		try {
			ArrayList<Element> list = doc.getElementsByTag("File");
			// Created inside the try, so a document Jsoup yields no File tags from still leaves an
			// empty list.
			files = new ArrayList<FileItem>();
			for (Element element : list) {
				FileItem file = new FileItem();
				// first() returns null when a File element lacks FPATH, NAME, SIZE or TIME. The
				// resulting NullPointerException ends the loop.
				file.remotePath = element.getElementsByTag("FPATH").first().text();
				try {
					// attr stays 0 when ATTR is missing or not a number.
					file.attr = Integer.parseInt(element.getElementsByTag("ATTR").first().text());
				} catch (Exception e) {
				}
				file.name = element.getElementsByTag("NAME").first().text();
				
				// Camera id is taken from the last letter of the base file name
				String baseName = FilenameUtils.getBaseName(file.name).toLowerCase();
				// Case is ignored, so a base name like "0001R" or "0001r" gives 6. Every other
				// name gives 8.
				file.camId = baseName.endsWith("r") ? 6 : 8;
				// Backslashes become forward slashes so the substring below finds the first
				// separator in either style.
				String filePath = file.remotePath.replaceAll("\\\\", "/");
				// Drops everything before the first slash, so "A:\CARDV\x.MP4" becomes
				// "/CARDV/x.MP4". A path with no separator throws here and ends the list.
				filePath = filePath.substring(filePath.indexOf('/'));
				file.url = "http://" + DeviceManager.getInstance().getDeviceIp() + filePath;
				// The thumbnail is the file URL with a fixed query appended.
				file.thumbnail = file.url + "?custom=1&cmd=4001";

				// SIZE must be a whole number in long range. A non-numeric size also ends the
				// list.
				file.size = Long.parseLong(element.getElementsByTag("SIZE").first().text());

				String dateOrig = element.getElementsByTag("TIME").first().text();
				dateOrig = DeviceUtil.stripExtension(dateOrig);
				String datePattern = "yyyy/MM/dd HH:mm:ss";
				file.time = DeviceUtil.reformatDate(dateOrig, datePattern, "yyyy-MM-dd HH:mm:ss");
				// An entry is added only after every field has been read, so a failing entry is
				// never half-added.
				files.add(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void parse(String xml) {
		// Unlike BaseResponse.parse, this never reads a Status tag. Status is always 0 after
		// parsing.
		status = 0;
		Document doc = Jsoup.parse(xml);
		parseBody(doc);
	}

}
