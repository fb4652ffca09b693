/*
 * Holds the settings for an update run: silent download and install flags, notification on or off
 * with its title, app name, icon and whether mobile data may be used. Callers fill a mutable
 * Builder and turn it into an instance with the static getConfiguration. The instance travels
 * inside Bundles as a Parcelable. Because of that, writeToParcel and the Parcel constructor must
 * handle the seven values in exactly the same order.
 */
package cn.dradaria.upgrade.api;

import android.os.Parcel;
import android.os.Parcelable;

public class NubiaUpdateConfiguration implements Parcelable {


    public int getIconId() {
        return iconId;
    }


    public String getAppName() {
        return appName;
    }

    public boolean isSlientDownload() {
        return slientDownload;
    }

    public boolean isSlientInstaller() {
        return slientInstaller;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isAllowMobileNetwork() {
        return allowMobileNetwork;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }




    /**
     * These fields have no setters, so they are assigned only by Builder.getConfiguration or the
     * Parcel constructor and stay fixed after that.
     */
    private boolean slientInstaller;

    private boolean showNotification;

    private boolean slientDownload;

    private String appName;

    private int iconId;

    private boolean allowMobileNetwork;

    private String notificationTitle;


    /**
     * The Builder fields are public, so they can be set directly as well as through the chained
     * setters. getConfiguration reads them at the moment it is called, so later edits do not reach
     * a configuration that already exists.
     */
    public static class Builder {

        public boolean mSlientInstall;

        public boolean mShowNotification;

        public boolean mSlientDownload;

        public String mAppName;

        public int mIconId;

        public boolean mAllowMobileNetwork;

        public String mNotificationTitle;

        public String mPackageName;

        public int mVersionCode;

        /**
         * Silent install and silent download default to off and notification to on. Mobile network
         * defaults to false, the strings to null and the icon to 0 through Java field defaults.
         */
        public Builder() {
            mSlientInstall = false;
            mSlientDownload = false;
            mShowNotification = true;
        }

        public Builder setSlientInstall(boolean isSlientInstall) {
            mSlientInstall = isSlientInstall;
            return this;
        }


        public Builder setShowNotification(boolean isShowNotification) {
            mShowNotification = isShowNotification;
            return this;
        }


        public Builder setSlientDownload(boolean isSlientDownload) {
            mSlientDownload = isSlientDownload;
            return this;
        }

        public Builder setAppName(String appname) {
            mAppName = appname;
            return this;
        }

        public Builder setIcon(int icon) {
            mIconId = icon;
            return this;
        }

        public Builder setAllowMobileNetwork(boolean isAllowMobileNetwork) {
            mAllowMobileNetwork = isAllowMobileNetwork;
            return this;
        }

        public Builder setNotificationTitle(String notificationTitle) {
            mNotificationTitle = notificationTitle;
            return this;
        }


        /**
         * Copies the seven configuration values from the given builder into a fresh instance.
         */
        public static NubiaUpdateConfiguration getConfiguration(Builder builder) {
            NubiaUpdateConfiguration configuration = new NubiaUpdateConfiguration();
            configuration.slientInstaller = builder.mSlientInstall;
            configuration.slientDownload = builder.mSlientDownload;
            configuration.showNotification = builder.mShowNotification;
            configuration.appName = builder.mAppName;
            configuration.iconId = builder.mIconId;
            configuration.allowMobileNetwork = builder.mAllowMobileNetwork;
            configuration.notificationTitle = builder.mNotificationTitle;
            return configuration;

        }

    }


    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is stored as one byte, 1 for true and 0 for false. Order: slientDownload,
        // slientInstaller, showNotification, appName, iconId, allowMobileNetwork,
        // notificationTitle.
        dest.writeByte(this.slientDownload ? (byte) 1 : (byte) 0);
        dest.writeByte(this.slientInstaller ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showNotification ? (byte) 1 : (byte) 0);
        dest.writeString(this.appName);
        dest.writeInt(this.iconId);
        dest.writeByte(this.allowMobileNetwork ? (byte) 1 : (byte) 0);
        dest.writeString(this.notificationTitle);
    }

    /**
     * getConfiguration needs this no-argument constructor; every field keeps its default until
     * assigned.
     */
    public NubiaUpdateConfiguration() {
    }

    protected NubiaUpdateConfiguration(Parcel in) {
        // Reads back in the same order as writeToParcel, and any nonzero byte counts as true. If
        // the order changes in only one of the two places, later values are read from the wrong
        // positions.
        this.slientDownload = in.readByte() != 0;
        this.slientInstaller = in.readByte() != 0;
        this.showNotification = in.readByte() != 0;
        this.appName = in.readString();
        this.iconId = in.readInt();
        this.allowMobileNetwork = in.readByte() != 0;
        this.notificationTitle = in.readString();
    }

    /**
     * The Parcelable contract requires this static CREATOR; it rebuilds the object through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<NubiaUpdateConfiguration> CREATOR = new Parcelable.Creator<NubiaUpdateConfiguration>() {
        @Override
        public NubiaUpdateConfiguration createFromParcel(Parcel source) {
            return new NubiaUpdateConfiguration(source);
        }

        @Override
        public NubiaUpdateConfiguration[] newArray(int size) {
            // The array holds only nulls; the caller fills it.
            return new NubiaUpdateConfiguration[size];
        }
    };
}
