/*
 * Holds the server's upgrade answer: whether an update exists, the release time, the version name,
 * the change text, the APK URL, checksums, the from/to version codes and a force flag. Parcelable
 * lets it travel inside an Intent or Bundle. writeToParcel and the Parcel constructor must list
 * the fields in the same order, because a Parcel has no field names. HttpRequestManager looks only
 * at isUpdate to choose between onGetNewVersion and onGetNoVersion; the other fields are for the
 * caller.
 */
package cn.dradaria.upgrade.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @ClassName: VersionData
 * @Description: 升级信息
 */
public class VersionData implements Parcelable {
    /**
     * True when the server offers a newer build.
     */
    private boolean mUpdate;
    private String mUpgradeTime;
    private String mVersion;
    private String mUpgradeContent;
    private String mApkUrl;
    private String mCheckSumNew;
    /**
     * Version codes are kept as strings, unlike PostApkInfo's int version code.
     */
    private String mFromVersionCode;
    private String mToVersionCode;
    private boolean mIsForce;

    private String mCheckSumPatch;

    /**
     * The order is the update flag, seven strings, the force flag, then the patch checksum. A new
     * field must be added at the same position in the constructor below, or every later field is
     * read shifted.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as ints 1 or 0 because the reader converts them back with != 0.
        if(mUpdate) {
            dest.writeInt(1);
        }else {
            dest.writeInt(0);
        }
        dest.writeString(mUpgradeTime);
        dest.writeString(mVersion);
        dest.writeString(mUpgradeContent);
        dest.writeString(mApkUrl);
        dest.writeString(mCheckSumNew);
        dest.writeString(mFromVersionCode);
        dest.writeString(mToVersionCode);
        if(mIsForce) {
            dest.writeInt(1);
        }else {
            dest.writeInt(0);
        }
        dest.writeString(mCheckSumPatch);
    }

    /**
     * Reads in exactly the order writeToParcel wrote; any non-zero int becomes true.
     */
    public VersionData(Parcel source) { 
        this.mUpdate = source.readInt() != 0;
        this.mUpgradeTime = source.readString();
        this.mVersion = source.readString();
        this.mUpgradeContent = source.readString();
        this.mApkUrl = source.readString();
        this.mCheckSumNew = source.readString();
        this.mFromVersionCode = source.readString();
        this.mToVersionCode = source.readString();
        this.mIsForce = source.readInt() != 0;
        this.mCheckSumPatch = source.readString();
    }
    
    /**
     * Leaves both flags false and every string null, so an object built this way means "no update"
     * until it is filled through the setters.
     */
    public VersionData() {
        
    }

    public boolean isUpdate() {
        return mUpdate;
    }

    public void setUpdate(boolean mUpdate) {
        this.mUpdate = mUpdate;
    }

    public String getUpgradeTime() {
        return mUpgradeTime;
    }

    public void setUpgradeTime(String mUpgradeTime) {
        this.mUpgradeTime = mUpgradeTime;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String mVersion) {
        this.mVersion = mVersion;
    }

    public String getUpgradeContent() {
        return mUpgradeContent;
    }

    public void setUpgradeContent(String mUpgradeContent) {
        this.mUpgradeContent = mUpgradeContent;
    }

    public String getApkUrl() {
        return mApkUrl;
    }

    public void setApkUrl(String mApkUrl) {
        this.mApkUrl = mApkUrl;
    }

    public String getCheckSumNew() {
        return mCheckSumNew;
    }

    public void setCheckSumNew(String mCheckSumNew) {
        this.mCheckSumNew = mCheckSumNew;
    }

    public String getFromVersionCode() {
        return mFromVersionCode;
    }

    public void setFromVersionCode(String mFromVersionCode) {
        this.mFromVersionCode = mFromVersionCode;
    }

    public String getToVersionCode() {
        return mToVersionCode;
    }

    public void setToVersionCode(String mToVersionCode) {
        this.mToVersionCode = mToVersionCode;
    }

    public boolean isForce() {
        return mIsForce;
    }

    public void setIsForce(boolean mIsForce) {
        this.mIsForce = mIsForce;
    }

    public String getCheckSumPatch() {
        return mCheckSumPatch;
    }

    public void setCheckSumPatch(String mCheckSumPatch) {
        this.mCheckSumPatch = mCheckSumPatch;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
    
    /**
     * Android rebuilds Parcelables through a public static field named CREATOR; createFromParcel
     * delegates to the Parcel constructor above.
     */
    public static final Parcelable.Creator < VersionData > CREATOR = new Creator < VersionData > () {
        public VersionData createFromParcel(Parcel source) {
            return new VersionData(source);
        }

        public VersionData[] newArray(int size) {
            return new VersionData[size];
        }
    };
}
