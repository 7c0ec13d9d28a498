// Stand-in for the PlayHaven SDK's purchase record (com.playhaven.android.data.Purchase), which is
// not available here. The app fills one for purchase tracking; placement content hands them back
// (parcelled) in FullScreen's result under "data.purchase".
package com.playhaven.android.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A purchase: SKU, price, store, quantity and result, plus the receipt and placement tag of a
 * purchase that placement content started.
 */
public class Purchase implements Parcelable {

	/** How a tracked purchase ended. */
	public enum Result {
		Bought, Cancelled, Error, Owned
	}

	private String mSKU;
	private double mPrice;
	private String mStore;
	private String mQuantity;
	private Result mResult;
	private String mReceipt;
	private String mPlacementTag;

	public Purchase() {
	}

	/** Reads the fields in the order writeToParcel writes them. */
	protected Purchase(Parcel in) {
		mSKU = in.readString();
		mPrice = in.readDouble();
		mStore = in.readString();
		mQuantity = in.readString();
		String result = in.readString();
		mResult = (result != null) ? Result.valueOf(result) : null;
		mReceipt = in.readString();
		mPlacementTag = in.readString();
	}

	public static final Parcelable.Creator<Purchase> CREATOR = new Parcelable.Creator<Purchase>() {
		@Override
		public Purchase createFromParcel(Parcel in) {
			return new Purchase(in);
		}

		@Override
		public Purchase[] newArray(int size) {
			return new Purchase[size];
		}
	};

	public String getSKU() {
		return mSKU;
	}

	public void setSKU(String sku) {
		mSKU = sku;
	}

	public void setPrice(double price) {
		mPrice = price;
	}

	public void setStore(String store) {
		mStore = store;
	}

	/** The quantity as a string, e.g. "1"; null when never set. */
	public String getQuantity() {
		return mQuantity;
	}

	public void setQuantity(int quantity) {
		mQuantity = Integer.toString(quantity);
	}

	public void setResult(Result result) {
		mResult = result;
	}

	public String getReceipt() {
		return mReceipt;
	}

	public String getPlacementTag() {
		return mPlacementTag;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSKU);
		dest.writeDouble(mPrice);
		dest.writeString(mStore);
		dest.writeString(mQuantity);
		dest.writeString(mResult != null ? mResult.name() : null);
		dest.writeString(mReceipt);
		dest.writeString(mPlacementTag);
	}

	@Override
	public String toString() {
		return "Purchase{sku=" + mSKU + ", price=" + mPrice + ", store=" + mStore + ", quantity=" + mQuantity
				+ ", result=" + mResult + ", receipt=" + mReceipt + ", placementTag=" + mPlacementTag + "}";
	}
}
