/*
 * Pairs a video URL with its node ID in two public fields set by the constructor.
 */
package com.ixleria.gaokao.home.entity;

/**
 * 课程的视频地址；vId 即课程节点ID
 */
public class VideoEntity {
	public String url;
	public String vId;

	public VideoEntity(String url, String vId) {
		this.url = url;
		this.vId = vId;
	}
}
