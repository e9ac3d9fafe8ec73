/*
 * A mutable row holder with a public getter and setter per field and no logic or checks. Every
 * value is text, counts included, except an optional decoded Bitmap. There is no constructor, so
 * every field is null until a setter runs, and list code must cope with null for any field its
 * list does not fill.
 */
package com.quaranix.android.model;

import android.graphics.Bitmap;

/**
 * One row of any list the screens show; which fields a row fills depends on the list.
 */
public class ListItemModel {
	/**
	 * The class does not override equals or hashCode, so two rows with the same id are still
	 * different objects in sets and maps.
	 */
	private String id;
	private String name;
	private String title;
	private String remark;
	private String createdt;
	private String className;
	private String schoolname;
	private String schooolId;
	private String teachers;
	private String students;
	private String imgUrl;
	private String url;
	/**
	 * Numeric values such as count and unread are kept as strings, so callers compare them as text
	 * or parse them first.
	 */
	private String count;
	private String unread;
	private String subscriptionId;
	private String photos;
	private String newsTitle;
	private String userId;
	/**
	 * A Bitmap held here stays reachable for as long as the row does, so a long list of rows keeps
	 * all of their images in memory.
	 */
	private Bitmap bitmap;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreatedt() {
		return createdt;
	}

	public void setCreatedt(String createdt) {
		this.createdt = createdt;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getSchoolname() {
		return schoolname;
	}

	public void setSchoolname(String schoolname) {
		this.schoolname = schoolname;
	}

	public String getSchooolId() {
		return schooolId;
	}

	public void setSchooolId(String schooolId) {
		this.schooolId = schooolId;
	}

	public String getTeachers() {
		return teachers;
	}

	public void setTeachers(String teachers) {
		this.teachers = teachers;
	}

	public String getStudents() {
		return students;
	}

	public void setStudents(String students) {
		this.students = students;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getUnread() {
		return unread;
	}

	public void setUnread(String unread) {
		this.unread = unread;
	}

	public void setSubscriptionId(String subscriptionId) {
		this.subscriptionId = subscriptionId;
	}

	public String getPhotos() {
		return photos;
	}

	public void setPhotos(String photos) {
		this.photos = photos;
	}

	public void setNewsTitle(String newsTitle) {
		this.newsTitle = newsTitle;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
