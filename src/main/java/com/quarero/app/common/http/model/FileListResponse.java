/*
 * Reads an XML body of file elements with Jsoup into FileEntry records. Each record gets a path
 * and download URL on the current device IP, a name, a thumbnail chosen by extension, a size, the
 * raw time text and a duration from the format element's time attribute. Every call starts a new
 * list.
 */
package com.quarero.app.common.http.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import com.quarero.app.common.storage.DeviceManager;

public class FileListResponse extends BaseResponse
{
	public List<FileEntry> files;

	@Override
	public void parse(String rawBody)
	{
		// Always 0, so isSuccess holds even when the body lists no files.
		code = 0;
		files = new ArrayList<>();

		Elements fileElements = Jsoup.parse(rawBody).getElementsByTag("file");
		for (Element element : fileElements)
		{
			String nameText = selectText(element, "name");
			String sizeText = selectText(element, "size");
			String timeText = selectText(element, "time");
			Element formatElement = selectElement(element, "format");
			// Entries without a format element are dropped.
			if (formatElement != null)
			{
				// Jsoup's attr returns an empty string when the attribute is missing. That fails
				// the parse below and gives -1.
				String duration = formatElement.attr("time");
				formatElement.text();

				FileEntry fileEntry = new FileEntry();
				fileEntry.remotePath = nameText;
				fileEntry.url = "http://" + DeviceManager.getInstance().getDeviceIp() + nameText;
				fileEntry.name = FilenameUtils.getName(nameText);
				String upperCaseName = fileEntry.name.toUpperCase();
				if (upperCaseName.endsWith(".MOV"))
				{
					// Every "SD" in the url is replaced. Other extensions keep a null thumbnail.
					fileEntry.thumbnail = fileEntry.url.replace("SD", "thumb");
				}
				else if (upperCaseName.endsWith(".JPG") || upperCaseName.endsWith(".JPEG"))
				{
					fileEntry.thumbnail = fileEntry.url;
				}

				try
				{
					// A missing, non-numeric or out-of-int-range size becomes 0.
					fileEntry.size = Integer.parseInt(sizeText);
				}
				catch (Exception e)
				{
					fileEntry.size = 0;
					e.printStackTrace();
				}

				// The time is stored as the raw element text, without reformatting.
				fileEntry.time = timeText;
				try
				{
					// Truncated toward zero, e.g. "12.9" gives 12; missing or unparsable gives -1.
					fileEntry.duration = (int) Float.parseFloat(duration);
				}
				catch (Exception e)
				{
					fileEntry.duration = -1;
				}
				files.add(fileEntry);
			}
		}
	}
}
