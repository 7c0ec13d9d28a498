// Stand-in for the PlayHaven SDK's reward record (com.playhaven.android.data.Reward), which is not
// available here. Placement content hands rewards back (parcelled) in FullScreen's result under
// "data.reward".
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reward unlocked by placement content: its quantity and receipt, either of which may be absent.
 */
public class Reward implements Parcelable {
	private final Double mQuantity;
	private final Double mReceipt;

	/** Reads the quantity, then the receipt, each written with Parcel.writeValue (null allowed). */
	protected Reward(Parcel in) {
		mQuantity = (Double) in.readValue(Double.class.getClassLoader());
		mReceipt = (Double) in.readValue(Double.class.getClassLoader());
	}

	public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
		@Override
		public Reward createFromParcel(Parcel in) {
			return new Reward(in);
		}

		@Override
		public Reward[] newArray(int size) {
			return new Reward[size];
		}
	};

	public Double getQuantity() {
		return mQuantity;
	}

	public Double getReceipt() {
		return mReceipt;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(mQuantity);
		dest.writeValue(mReceipt);
	}
}
