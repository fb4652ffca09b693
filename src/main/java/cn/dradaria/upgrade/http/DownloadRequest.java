/*
 * Describes one upgrade download: the source URL, the from and to versions, the target directory,
 * and MD5 checksums for the full package and, when mIsPatch is set, for a patch. It is sent
 * between components as a Parcelable, writing and reading its fields in one fixed order. The
 * public mState field follows the task through PREPARE, RUNNING, PAUSE, COMPLETE and ERROR, and
 * HttpDownLoader and HttpDownloadManager both read and write it.
 */
package cn.dradaria.upgrade.http;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadRequest implements Parcelable {


    private String mApkUrl;
    private String mDstVersion;
    private String mFromVersion;
    private String mAppName;
    /**
     * Used as a plain string prefix, because the downloader appends the file name to it directly;
     * it therefore needs its own trailing separator.
     */
    private String mDownLoadPath;
    private String mCheckSumNew;//新包md5
	private String mCheckSumPatch;//增量包md5
    private boolean mIsPatch = false;


    /**
     * The write order must match the Parcel constructor exactly. mState is not written, so a
     * request rebuilt from a Parcel starts again in PREPARE.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mApkUrl);
        dest.writeString(mDstVersion);
        dest.writeString(mFromVersion);
        dest.writeString(mAppName);
        dest.writeString(mDownLoadPath);
        dest.writeString(mCheckSumNew);
        // The patch checksum is written only for patch requests; otherwise an empty string fills
        // its slot, so the reader always finds a string followed by the int flag.
        if (mIsPatch){
        	dest.writeString(mCheckSumPatch);
        	dest.writeInt(1);
        }else{
        	dest.writeString("");
        	dest.writeInt(0);
        }
        
    }
    
    public DownloadRequest() {
	}

	/**
	 * Reads the values back in writeToParcel's order; any non-zero flag counts as a patch.
	 */
	public DownloadRequest(Parcel source){
    	mApkUrl = source.readString();
    	mDstVersion = source.readString();
    	mFromVersion = source.readString();
    	mAppName = source.readString();
    	mDownLoadPath = source.readString();
    	mCheckSumNew = source.readString();
    	mCheckSumPatch = source.readString();
    	int isPatch = source.readInt();
    	if(isPatch==0){
    		mIsPatch = false;
    	}else{
    		mIsPatch = true;
    	}
        
    } 
    
    public void setCheckSumPatch(String checksumPatch) {
			
			mCheckSumPatch = checksumPatch;
	}
	
	public String getCheckSumPatch() {
			return mCheckSumPatch;
	}
    
    public void setCheckSumNew(String checkSumNew) {
        mCheckSumNew = checkSumNew;
    }

    public String getCheckSumNew() {
        return mCheckSumNew;
    }
    
    public void setIsPatch(boolean isPatch) {
        mIsPatch = isPatch;
    }

    public boolean getIspatch() {
        return mIsPatch;
    }


    public void setApkUrl(String apkurl) {
        mApkUrl = apkurl;
    }

    public void setDstVersion(String dstversion) {
        mDstVersion = dstversion;
    }

    public String getDstVersion() {
        return mDstVersion;
    }

    public void setFromVersion(String fromversion) {
        mFromVersion = fromversion;
    }

    public String getFromVersion() {
        return mFromVersion;
    }

    public void setAppName(String appname) {
        mAppName = appname;
    }
    

    public String getAppName() {
        return mAppName;
    }
    
   

    public void setDownLoadPath(String downloadpath) {
        mDownLoadPath = downloadpath;
    }

    /**
     * Lets the Android framework rebuild requests from a Parcel through the constructor above.
     */
    public static final Parcelable.Creator<DownloadRequest> CREATOR = new Parcelable.Creator<DownloadRequest>() {

        @Override
        public DownloadRequest createFromParcel(Parcel source) {
            return new DownloadRequest(source);
        }

        @Override
        public DownloadRequest[] newArray(int size) {
            return new DownloadRequest[size];
        }

    };







    // 任务状态

    public enum State {
        /**
         * The download is prepareing
         */
        PREPARE,
        /**
         * The download is in progress
         */
        RUNNING,
        /**
         * The download is paused.
         */
        PAUSE,
        /**
         * The download is complete.
         */
        COMPLETE, ERROR
    }

    public void setState(State state) {
        mState = state;
    }

    public String getFileName() {
        return null;
    }

    /**
     * Public and assigned directly by HttpDownLoader; HttpDownloadManager reads it to decide
     * whether a new download may start.
     */
    public State mState = State.PREPARE;

    public State getState() {
        return mState;
    }

    public String getUrl() {
        return mApkUrl;
    }

    public String getDownloadPath() {
        return mDownLoadPath;
    }

    /**
     * The new-package checksum is also the file name, for both the ".temp" partial file and the
     * finished file. Two requests with the same checksum therefore share one partial file and
     * resume from it.
     */
    public String getSaveFileName() {
        return mCheckSumNew;
    }

    public int describeContents() {
        return 0;
    }








}
