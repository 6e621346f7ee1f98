/*
 * Holds one snapshot of an account's storage figures: shared usage, normal usage, the total quota
 * and the moment the object was built. Used space is shared plus normal, and space left is the
 * total minus both.
 */
package com.garrivex.android;

public class AccountSpaceObject {

	private long mSharedSpace = 0;
	private long mNormalSpace = 0;
	private long mTotalSpace = 0;
	private final long mCreateObjTs;

	public AccountSpaceObject(long sharedSpace, long normal, long totalspace) {

		mSharedSpace = sharedSpace;
		mNormalSpace = normal;
		mTotalSpace = totalspace;

		// Milliseconds since the epoch, fixed at construction. The setters never change it, so it
		// records when the object was built.
		mCreateObjTs = System.currentTimeMillis();
	}

	public long getUsedSpace() {

		return mSharedSpace + mNormalSpace;
	}

	public long getSharedSpace() {

		return mSharedSpace;
	}

	public void setSharedSpace(long sharedSpace) {

		mSharedSpace = sharedSpace;
	}

	public long getNormalSpace() {

		return mNormalSpace;
	}

	public void setNormalSpace(long normalSpace) {

		mNormalSpace = normalSpace;
	}

	public long getTotalSpace() {

		return mTotalSpace;
	}

	public void setTotalSpace(long totalSpace) {

		mTotalSpace = totalSpace;
	}

	public long getSpaceLeft() {

		long ret = mTotalSpace - mSharedSpace - mNormalSpace;

		// A negative result is clamped to zero. For example, total 100, shared 60 and normal 50
		// gives -10, which is reported as 0.
		if (ret < 0)
			ret = 0;

		return ret;
	}

	public boolean isExcceedLimit() {

		// True when nothing is left, which includes a quota filled exactly.
		return (getSpaceLeft() <= 0);
	}

	public long getCreateObjTs() {

		return mCreateObjTs;
	}
}
