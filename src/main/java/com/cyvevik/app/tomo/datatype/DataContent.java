/*
 * Holds one media item's id, type, path and duration and passes it between Android components as a
 * Parcelable. writeToParcel and readFromParcel move the four fields in the same order, and CREATOR
 * rebuilds items through the Parcel constructor.
 */
package com.cyvevik.app.tomo.datatype;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

public class DataContent implements Parcelable {

    public long id;
    public int type;
    public String path;
    public long duration;

    public DataContent() {
    }

    public DataContent(long id, int type, String path, int duration) {
        this.id = id;
        this.type = type;
        this.path = path;
        // Duration is kept only for the video media type; any other type stores 0 even when a
        // duration is passed.
        if(type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            this.duration = duration;
        } else {
            this.duration = 0;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order long, int, String, long must match readFromParcel exactly, or fields are read
        // from the wrong offsets.
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(path);
        dest.writeLong(duration);
    }

    public void readFromParcel(Parcel in)
    {
        this.id         = in.readLong();
        this.type       = in.readInt();
        this.path       = in.readString();
        this.duration   = in.readLong();
    }

    public DataContent(Parcel in)
    {
        readFromParcel(in);
    }

    public static final Creator<DataContent> CREATOR = new Creator<DataContent>()
    {
        public DataContent createFromParcel(Parcel source)
        {
            return new DataContent(source);
        }

        public DataContent[] newArray(int size)
        {
            return new DataContent[size];
        }
    };

    public static DataContent[] convert(Parcelable[] parcelsArr) {
        int size = parcelsArr.length;
        DataContent[] retArr = new DataContent[size];
        for(int i=0;i<size;++i) {
            // Each element must really be a DataContent or the cast throws ClassCastException.
            retArr[i] = (DataContent)parcelsArr[i];
        }
        return retArr;
    }
}
