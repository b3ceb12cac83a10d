/*
 * Holds the per-language privacy policy texts together with the window in which they apply, and
 * reports whether the current time falls inside it. The constructor parses both bounds from
 * timestamp strings, and a Parcel copy carries the map entries and both dates.
 * PasswordLoginActivity displays and saves a fetched result only when isDateValid holds. On a
 * request error it falls back to its last saved result under the same check.
 */
package jp.co.valvilio.sdtd.user.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.valvilio.sdtd.user.UserLog;

/**
 * Privacy policy update per language, with the period in which it is shown
 */
public class PrivacyPolicyResult implements Parcelable
{
    private static final String LOG_TAG = PrivacyPolicyResult.class.getSimpleName();

    private Map<String, PrivacyPolicy> privacyUpdate;
    private Date startDate, endDate;

    PrivacyPolicyResult(Map<String, PrivacyPolicy> privacyUpdate, String startDate, String endDate)
    {
        this.privacyUpdate = privacyUpdate;
        // A null string for either date is not caught here: parse throws NullPointerException,
        // which leaves the constructor after finally runs.
        DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        try
        {
            // On a ParseException the error is logged and the dates not yet parsed stay null, so
            // isDateValid is false.
            this.startDate = simpleDateFormat.parse(startDate);
            this.endDate = simpleDateFormat.parse(endDate);
        }
        catch (ParseException e)
        {
            UserLog.start();
            UserLog.e(LOG_TAG, e.getMessage(), e);
        }
        finally
        {
            UserLog.finish();
        }
    }

    /**
     * Reads back exactly what writeToParcel writes: a count, that many key and PrivacyPolicy
     * pairs, then startDate and endDate; a date left null by a failed parse comes back null.
     */
    private PrivacyPolicyResult(Parcel parcel)
    {
        privacyUpdate = new HashMap<>();
        int size = parcel.readInt();
        for (int i = 0; i < size; i++)
        {
            String key = parcel.readString();
            PrivacyPolicy value = parcel.readParcelable(PrivacyPolicy.class.getClassLoader());
            privacyUpdate.put(key, value);
        }
        startDate = (Date) parcel.readSerializable();
        endDate = (Date) parcel.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // privacyUpdate must be non-null here; entries go out in the map's iteration order, which
        // the reader does not rely on.
        dest.writeInt(privacyUpdate.size());
        for (Map.Entry<String, PrivacyPolicy> entry : privacyUpdate.entrySet())
        {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
        dest.writeSerializable(startDate);
        dest.writeSerializable(endDate);

    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<PrivacyPolicyResult> CREATOR = new Creator<PrivacyPolicyResult>()
    {
        @Override
        public PrivacyPolicyResult createFromParcel(Parcel source)
        {
            return new PrivacyPolicyResult(source);
        }

        @Override
        public PrivacyPolicyResult[] newArray(int size)
        {
            return new PrivacyPolicyResult[size];
        }
    };

    boolean isDateValid()
    {
        Date today = new Date();
        // Both bounds are exclusive: true only strictly after startDate and strictly before
        // endDate. A date that did not parse is never valid.
        return startDate != null && endDate != null && today.after(startDate) && today.before(endDate);
    }

    /**
     * Returns the held map itself; the activity looks up the keys ja and en in it.
     */
    Map<String, PrivacyPolicy> getPrivacyUpdate()
    {
        return privacyUpdate;
    }
}
