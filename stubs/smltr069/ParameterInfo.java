// Stand-in for the Sml TR-069 service's parcelable parameter (vendor AIDL, served nowhere).
package smltr069;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ParameterInfo implements Parcelable {
    public String path;
    public String value;
    public Map<String, String> attributes;

    public ParameterInfo() {
    }

    private ParameterInfo(Parcel in) {
        path = in.readString();
        value = in.readString();
        int count = in.readInt();
        if (count >= 0) {
            attributes = new HashMap<>();
            for (int i = 0; i < count; i++) {
                attributes.put(in.readString(), in.readString());
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(value);
        dest.writeInt(attributes == null ? -1 : attributes.size());
        if (attributes != null) {
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                dest.writeString(e.getKey());
                dest.writeString(e.getValue());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParameterInfo> CREATOR = new Creator<ParameterInfo>() {
        @Override
        public ParameterInfo createFromParcel(Parcel in) {
            return new ParameterInfo(in);
        }

        @Override
        public ParameterInfo[] newArray(int size) {
            return new ParameterInfo[size];
        }
    };

    static void write(Parcel dest, ParameterInfo info) {
        dest.writeInt(info == null ? 0 : 1);
        if (info != null) {
            info.writeToParcel(dest, 0);
        }
    }

    static ParameterInfo read(Parcel in) {
        return in.readInt() == 0 ? null : CREATOR.createFromParcel(in);
    }
}
