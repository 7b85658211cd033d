/*
 * Adapts a suggestion string to the floating search view's suggestion model and makes it
 * Parcelable, so it can be saved and restored as its text plus a history flag.
 */
package se.garvera.play.search;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchSuggestion implements com.arlib.floatingsearchview.suggestions.model.SearchSuggestion {

    private String mText;

    /**
     * Starts false; only the Parcel constructor can change it.
     */
    private boolean mIsHistory = false;

    public static final Parcelable.Creator<SearchSuggestion> CREATOR = new Parcelable.Creator<SearchSuggestion>() {
        @Override
        public SearchSuggestion createFromParcel(Parcel in) {
            return new SearchSuggestion(in);
        }

        @Override
        public SearchSuggestion[] newArray(int size) {
            return new SearchSuggestion[size];
        }
    };

    public SearchSuggestion(String suggestion) {
        this.mText = suggestion;
    }

    @Override
    public String getBody() {
        return mText;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mText);
        // The flag is written as int 1 or 0, and the Parcel constructor must read fields in this
        // same order, text first, then flag.
        parcel.writeInt(mIsHistory ? 1 : 0);
    }

    public SearchSuggestion(Parcel in) {
        mText = in.readString();
        mIsHistory = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
