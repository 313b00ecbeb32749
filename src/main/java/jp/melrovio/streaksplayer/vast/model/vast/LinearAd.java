/*
 * Models a linear video ad: duration text, optional skip offset, click links and playable media
 * files, built from a Linear XML node or a VAST1 video node. Both builders drop files the player
 * cannot use (no URI, or not MP4, WebM or 3GPP) and sort the rest by descending bitrate, which the
 * selection methods rely on. getAndroidMediaFile picks a file by format preference, or by type
 * filter and bitrate cap, and the skip helpers compute remaining seconds from skipOffseet.
 */
package jp.melrovio.streaksplayer.vast.model.vast;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.melrovio.streaksplayer.vast.model.TimeOffset;
import jp.melrovio.streaksplayer.vast.xml.XMLArray;
import jp.melrovio.streaksplayer.vast.xml.XMLDomParseException;
import jp.melrovio.streaksplayer.vast.xml.XMLObject;

public class LinearAd extends AbsCreativeAd {
	public static final long serialVersionUID = 1845022941534361753L;
	public static final String TAG = LinearAd.class.getSimpleName();
	
	public String duration;
	public TimeOffset skipOffseet;
	public VideoClicks videoClicks;
	public ArrayList<MediaFile> mediaFiles;
	
	public LinearAd(){}
	public LinearAd(XMLObject xmlObject) throws XMLDomParseException{
		super(xmlObject);
		String timeOffsetText = xmlObject.getStringOrDefault("skipoffset", null);
		// Without a skipoffset value skipOffseet stays null, which makes isSkippable false.
		if(!TextUtils.isEmpty(timeOffsetText)) { //null check
			this.skipOffseet = new TimeOffset(timeOffsetText);
		}
		this.duration = xmlObject.getTextOrDefault("Duration", null);
		
		// VideoClick(click through)
		XMLObject videoClicksNode = xmlObject.findObject("VideoClicks");
		if(videoClicksNode != null){
			this.videoClicks = new VideoClicks(videoClicksNode);
		}
		
		//mediaFiles
		XMLObject mediaFilesNode = xmlObject.findObject("MediaFiles");
		// Always non-null after this constructor, even with no MediaFiles node.
		mediaFiles = new ArrayList<MediaFile>();
		if (mediaFilesNode != null) {
			XMLArray mediaFileArray = mediaFilesNode
					.findArray("MediaFile");
			if (mediaFileArray != null) {
				for (Object xmlObj : mediaFileArray) {
					MediaFile mediaFile = new MediaFile((XMLObject) xmlObj);
					// Filtering here means every later lookup sees only usable formats.
					if(isDisable(mediaFile)) continue;
					mediaFiles.add(mediaFile);
				}
			}
		}
		
		// Sorting last makes getMediaFile's first-match rule return the highest bitrate under the
		// cap.
		sortMediaFile();
	}
	
	/**
	 * VAST1の動画広告から、LinearAdを取得
	 */
	public static final LinearAd createFromVAST1Video(XMLObject xmlObject) {
		// Built via the empty constructor, so trackingEvents stays empty and skipOffseet null, and
		// ads built here are never skippable.
		LinearAd ad = new LinearAd();
		
		String durationText = null;
		// Duration is optional here: a parse failure leaves duration null instead of aborting the
		// build.
		try {
			durationText = xmlObject.getText("Duration");
		} catch (XMLDomParseException e) {
		}
		ad.duration = durationText;
		
		//mediaFiles
		XMLObject mediaFilesNode = xmlObject.findObject("MediaFiles");
		ad.mediaFiles = new ArrayList<MediaFile>();
		if (mediaFilesNode != null) {
			XMLArray mediaFileArray = mediaFilesNode
					.findArray("MediaFile");
			if (mediaFileArray != null) {
				for (Object xmlObj : mediaFileArray) {
					MediaFile mediaFile = new MediaFile((XMLObject) xmlObj);
					if(ad.isDisable(mediaFile)) continue;
					ad.mediaFiles.add(mediaFile);
				}
			}
		}
		
		ad.sortMediaFile();
		
		return ad;
	}
	
	/**
	 * bitrateに近しい値でかつ、それより小さいものを返す
	 */
	private MediaFile getMediaFile(List<MediaFile> targetFiles, int bitrate) {
		// Relies on descending bitrate order, so the first file at or under the cap is the largest
		// that fits. Example: bitrates 2000, 1000, 500 with cap 1200 give 1000.
		MediaFile result = null;
		if(targetFiles == null || targetFiles.isEmpty()) {
			return result;
		}
		
		// -1 means no cap, so the first, highest-bitrate file is taken.
		if(bitrate == -1) {
			return targetFiles.get(0);
		}
		
		Iterator<MediaFile> iter = targetFiles.iterator();
		while(iter.hasNext()) {
			MediaFile mediaFile = iter.next();
			if(mediaFile.bitrate <= bitrate) {
				result = mediaFile;
				break;
			}
		}
		
		if(result == null) {
			// No file fits the cap, so the last, lowest-bitrate file is used. Example: cap 300
			// with 2000, 1000, 500 gives 500.
			result = targetFiles.get(targetFiles.size() - 1);
		}
		
		return result;
	}
	
	private boolean isDisable(MediaFile mediaFile) {
		// Only MP4, WEB_M and _3GPP pass; MP4 whose URI starts with rtmp is classed MP4_RTMP and
		// is dropped.
		if(mediaFile == null)return true;
		if(TextUtils.isEmpty(mediaFile.uri)) return true;
		switch (mediaFile.type.getType()) {
		case MP4:
		case WEB_M:
		case _3GPP:
			return false;
		default:
			break;
		}
		return true;
	}
	
	public void dumpMediaFile() {
		if(mediaFiles == null) return;
		
		StringBuilder buf = new StringBuilder();
		Iterator<MediaFile> iter = mediaFiles.iterator();
		while(iter.hasNext()){
			MediaFile mf = iter.next();
			buf.append(mf);
			buf.append(System.getProperty("line.separator"));
		}
		
		String dump = "メディアファイル dump " + buf.toString();
	}
	
	/**
	 * AndroidMediaPlayerでサポートしているMediaFileを取得
	 */
	public MediaFile getAndroidMediaFile() {
		// For each format the last file in the list wins, which after sorting is that format's
		// lowest bitrate. Preference is MP4, then WebM, then 3GPP, else null. mediaFiles must be
		// non-null, as it is after either builder.
		MediaFile mpegFile = null;
		MediaFile webMFile = null;
		MediaFile threeGpFile = null;
		Iterator<MediaFile> iter = mediaFiles.iterator();
		while(iter.hasNext()){
			MediaFile mediaFile = iter.next();
			switch (mediaFile.type.getType()) {
			case MP4:
				mpegFile = mediaFile;
				break;
			case _3GPP:
				threeGpFile = mediaFile;
				break;
			case WEB_M:
				webMFile = mediaFile;
				break;
			default:
				break;
			}
		}
		
		if(mpegFile != null && mpegFile.isValid()) {
			return mpegFile;
		} else if(webMFile != null && webMFile.isValid()) {
			return webMFile;
		} else if(threeGpFile != null && threeGpFile.isValid()) {
			return threeGpFile;
		}
		
		return null;
	}
	
	/**
	 * AndroidMediaPlayerでサポートしているMediaFileを取得
	 */
	public MediaFile getAndroidMediaFile(List<String> packageTypes, int bitrate) {
		// Returns null when there are no files.
		if(mediaFiles == null || mediaFiles.isEmpty())return null;
		
		List<MediaFile> targetFiles = null;
		
		// With no type filter every file is a candidate, and the copy keeps the sorted order.
		if(packageTypes == null || packageTypes.isEmpty()) {
			targetFiles = new ArrayList<MediaFile>(mediaFiles);
		} else {
			targetFiles = new ArrayList<MediaFile>();
			Iterator<MediaFile> iter = mediaFiles.iterator();
			while(iter.hasNext()){
				MediaFile mediaFile = iter.next();
				if(mediaFile.type != null && !TextUtils.isEmpty(mediaFile.type.getTypeStr())) {
					// The filter compares the raw MIME string exactly, e.g. video/mp4; if nothing
					// matches, null is returned rather than falling back to all files.
					if(packageTypes.contains(mediaFile.type.getTypeStr())) {
						targetFiles.add(mediaFile);
					}
				}
			}
			
			if(targetFiles.isEmpty()) {
				return null;
			}
		}
		
		return getMediaFile(targetFiles, bitrate);
	}
	
	public int getLeftSkippableSecond(int currentSecond, int maxSecond) {
		if(skipOffseet != null){
			// Example: a 5s skip offset at currentSecond 3 gives 2, and 10% of maxSecond 60 gives
			// 6 minus currentSecond; zero or negative means skipping is already allowed.
			return skipOffseet.getSecond(maxSecond) - currentSecond;
		}else {
			// -1 when the ad has no skip offset.
			return -1;
		}
	}
	
	public boolean isSkippable(){
		return (this.skipOffseet != null);
	}
	
	/**
	 * MediaFileをbitrateの多い順にソート
	 */
	public void sortMediaFile(){
		if(mediaFiles == null) return;
		Collections.sort(
				mediaFiles,
				new Comparator<MediaFile>() {
					@Override
					public int compare(MediaFile mf1, MediaFile mf2) {
						// mf2 minus mf1 puts higher bitrates first, so files with no bitrate (-1)
						// sort last.
						return mf2.bitrate - mf1.bitrate;
					}					
				}
		);
	}

}
