/*
 * Describes one video handed to the player as a Parcelable. writeToParcel and the private Parcel
 * constructor move the six fields in one fixed order, and CREATOR rebuilds instances from a
 * Parcel.
 */
package net.ixleria.koolearnvideolib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 播放器要播放的视频：名称、地址、是否在线、是否自动播放、历史进度和时长（毫秒）。
 */
public class VideoInfo implements Parcelable {

	public boolean isAutoPlay = false;
	public String displayName;
	public String path = "";
	private boolean online = false;
	/**
	 * Progress in milliseconds; MainVideoLibActivity.finish returns it when playback has no
	 * position.
	 */
	private int timeHistory = 0;
	private int videoDuration = 0;

	public VideoInfo() {
	}

	/**
	 * Must read in exactly the order writeToParcel writes; booleans travel as ints, where 1 means
	 * true and any other value means false.
	 */
	private VideoInfo(Parcel in) {
		isAutoPlay = in.readInt() == 1;
		displayName = in.readString();
		path = in.readString();
		online = in.readInt() == 1;
		timeHistory = in.readInt();
		videoDuration = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isAutoPlay ? 1 : 0);
		// writeString accepts null, so a displayName that was never set arrives as null.
		dest.writeString(displayName);
		dest.writeString(path);
		dest.writeInt(online ? 1 : 0);
		dest.writeInt(timeHistory);
		dest.writeInt(videoDuration);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<VideoInfo> CREATOR = new Creator<VideoInfo>() {
		@Override
		public VideoInfo createFromParcel(Parcel in) {
			return new VideoInfo(in);
		}

		@Override
		public VideoInfo[] newArray(int size) {
			return new VideoInfo[size];
		}
	};

	public void setAutoPlay(boolean isAutoPlay) {
		this.isAutoPlay = isAutoPlay;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public int getTimeHistory() {
		return timeHistory;
	}

	public void setTimeHistory(int timeHistory) {
		this.timeHistory = timeHistory;
	}

	public void setVideoDuration(int videoDuration) {
		this.videoDuration = videoDuration;
	}
}
