/*
 * Reads the JSON metadata behind a download. This is a file list that holds data sets per version
 * code, plus a per-file meta file that records the original size, the MD5 and whether the file is
 * complete. parseFileEntries picks the FileEntry records of one version. loadState reads one
 * file's meta file and measures the downloaded file. isListCompleted combines the two to decide
 * whether every file of a version is done.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import app.ui.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DownloadMeta
{
	/**
	 * The meta file of a download is storageDir/fileName + "." + this suffix.
	 */
	public static String metaSuffix="valib_meta";

	public static class DownloadConfig
	{
		String url=null;
		String storageDir=null;
		long originalSize=0;
		long downloadedBytes=0;
		String contentMD5=null;
		String fileName=null;
	}

	public static class FileEntry
	{
		String inFileName=null;
		String fileName=null;
		long fileSize=0;
		String md5=null;
	}

	/**
	 * Entries from every data set whose version_code matches are merged, keyed by file_name, so a
	 * repeated name replaces the earlier entry. No match gives an empty map, and a missing key
	 * throws JSONException.
	 */
	public static HashMap parseFileEntries(String metaInfo,int versionCode) throws JSONException
	{
		HashMap ret=new HashMap();

		JSONObject jsonObject=new JSONObject(metaInfo);

		JSONArray dataSets=jsonObject.getJSONArray("data_set");
		for(int i=0;i<dataSets.length();++i)
		{
			JSONObject dataSet=dataSets.getJSONObject(i);
			if(dataSet.getInt("version_code")==versionCode)
			{
				JSONArray datas=dataSet.getJSONArray("data");
				for(int j=0;j<datas.length();++j)
				{
					JSONObject data=datas.getJSONObject(j);

					FileEntry e=new FileEntry();

					e.inFileName=data.getString("in_file_name");
					e.fileName=data.getString("file_name");
					e.fileSize=data.getLong("file_size");
					e.md5=data.getString("md5");

					ret.put(e.fileName,e);
				}
			}
		}

		return ret;
	}

	public static class DownloadState
	{
		long originalSize=0;
		long length=0;
		String md5=null;
		boolean completed=false;
	}

	/**
	 * With no meta file, or an empty one, the defaults are returned: sizes 0, md5 null, completed
	 * false.
	 */
	public static DownloadState loadState(final String fileName,final String storageDir) throws IOException,JSONException
	{
		final String infoFile=storageDir+"/"+fileName+"."+metaSuffix;

		final DownloadState ret=new DownloadState();

		try
		{
			if(Util.fileExists(infoFile))
			{
				String metaData=Util.readFile(infoFile);
				if(!metaData.equals(""))
				{
					JSONObject jsonObject=new JSONObject(metaData);
					String downloadFile=storageDir+"/"+fileName;
					long fileSize=0;
					{
						// Once a meta file exists, the download file must exist too; otherwise
						// FileNotFoundException, an IOException, escapes.
						FileInputStream fis=new FileInputStream(new File(downloadFile));
						fileSize=fis.available();
						fis.close();
					}
					ret.originalSize=jsonObject.getLong("original_size");
					ret.md5=jsonObject.getString("md5");
					ret.completed=jsonObject.getBoolean("completed");
					ret.length=fileSize;
				}
			}
		}
		catch(JSONException e)
		{
			// a broken meta file is removed so the next attempt starts clean
			Util.deleteFile(infoFile);
			throw e;
		}

		return ret;
	}

	/**
	 * True when every file of the list that MetaDownloadTask saved as storageDir/listName is
	 * recorded completed in its meta file. A list not saved yet, or a file not fetched yet, is
	 * not complete; a list or meta file that cannot be parsed throws.
	 */
	public static boolean isListCompleted(String storageDir,String listName,int versionCode) throws IOException,JSONException
	{
		if(!Util.fileExists(storageDir+"/"+listName))
		{
			return false;
		}
		HashMap entries=parseFileEntries(Util.readFile(storageDir+"/"+listName),versionCode);
		// The first missing or incomplete file ends the check with false; an empty entry map gives
		// true.
		for(Object obj:entries.values())
		{
			String fileName=((FileEntry)obj).fileName;
			if(!Util.fileExists(storageDir+"/"+fileName)||!loadState(fileName,storageDir).completed)
			{
				return false;
			}
		}
		return true;
	}
}
