/*
 * Carries magnetic-stripe track data in an Intent as a string array of tracks and a parallel
 * boolean array marking which tracks are present; the single-track accessors turn a track number
 * from 1 to 3 into an array index.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * 磁道信息
 *
 */
public class OutputBaseMagCardInfo extends BaseDecoration {
	/**磁道信息**/
	public final static String TRACK_FLAG = "tracks";
	/**是否有1,2,3道信息**/
	public final static String HAS_TRACK_FLAG = "hasTrack";
	
	public OutputBaseMagCardInfo() {
		super(new Intent());
	}

	public OutputBaseMagCardInfo(Intent intent) {
		super(intent);
	}
	/**得到磁道数组 0-2 下标对应1,2,3道，若不存在该道，内容为空**/
	public String[] getTracks() {
		return intent.getStringArrayExtra(TRACK_FLAG);
	}
	/**设置磁道数组 0-2 下标对应1,2,3道**/
	public OutputBaseMagCardInfo setTracks(String[] track) {
		intent.putExtra(TRACK_FLAG, track);
		return this;
	}
	/**
	 * 获取第 cardNum（1， 2， 3）道信息， 不存在时为null
	 * @param cardNum 第几道, 取值1, 2, 3
	 * @return 第 cardNum 道信息。
	 */
	public String getTrack(int cardNum) {
		if (cardNum < 1 || 3 < cardNum) {
			return null;
		}
		String[] tracks = getTracks();
		if (tracks == null) {
			return null;
		} else {
			// Track number 2 reads index 1; the range check above keeps the index between 0 and 2.
			return tracks[cardNum - 1];
		}
	}
	/**
	 * 判断是否有1,2,3道信息；
	 * @return 第 cardNum 道信息是否存在
	 **/
	public boolean hasTrack(int cardNum) {
		if (cardNum < 1 || 3 < cardNum) {
			return false;
		}
		boolean[] hasTracks = getHasTracks();
		if (hasTracks == null) {
			// With no boolean array stored, each track reports absent instead of failing.
			return false;
		} else {
			return hasTracks[cardNum - 1];
		}
	}
	/**
	 * 是否有1,2,3道信息；
	 */
	public OutputBaseMagCardInfo setHasTracks(boolean[] hasTrack) {
		intent.putExtra(HAS_TRACK_FLAG, hasTrack);
		return this;
	}
	public boolean[] getHasTracks() {
		return intent.getBooleanArrayExtra(HAS_TRACK_FLAG);
	}

}
