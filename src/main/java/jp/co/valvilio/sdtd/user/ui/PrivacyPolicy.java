package jp.co.valvilio.sdtd.user.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable privacy policy update text
 */
public class PrivacyPolicy implements Parcelable
{
    private String privacyUpdateLine1;
    private String privacyUpdateLine2;

    PrivacyPolicy(String privacyUpdateLine1, String privacyUpdateLine2)
    {
        this.privacyUpdateLine1 = privacyUpdateLine1;
        this.privacyUpdateLine2 = privacyUpdateLine2;
    }

    private PrivacyPolicy(Parcel parcel)
    {
        privacyUpdateLine1 = parcel.readString();
        privacyUpdateLine2 = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(privacyUpdateLine1);
        parcel.writeString(privacyUpdateLine2);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * PrivacyPolicyResult rebuilds each of its map values through this creator when it reads them
     * from a Parcel.
     */
    public static final Creator<PrivacyPolicy> CREATOR = new Creator<PrivacyPolicy>()
    {
        @Override
        public PrivacyPolicy createFromParcel(Parcel parcel)
        {
            return new PrivacyPolicy(parcel);
        }

        @Override
        public PrivacyPolicy[] newArray(int size)
        {
            return new PrivacyPolicy[size];
        }
    };

    String getPrivacyUpdateLine1()
    {
        return privacyUpdateLine1;
    }

    String getPrivacyUpdateLine2()
    {
        return privacyUpdateLine2;
    }
}
