/*
 * Share payload of HTML, description, thumbnail URL and title. It travels in an Android Bundle as
 * one Gson JSON string under a fixed key: saveToBundle writes it and fromBundle reads it back.
 */
package app.share;

import android.os.Bundle;

import com.google.gson.Gson;

import com.google.gson.annotations.SerializedName;

public class ShareContact {
	@SerializedName("html")
	private String html;
	/**
	 * The JSON key keeps the spelling discription; changing it changes the JSON both methods
	 * exchange.
	 */
	@SerializedName("discription")
	private String description;
	@SerializedName("thumburl")
	private String thumbUrl;
	@SerializedName("title")
	private String title;

	public static ShareContact fromBundle(Bundle bundle) {
		String html =
			bundle.getString("_aweme_open_sdk_share_contact_html_key", "");
		if (html == null) return null;

		Gson gson = new Gson();
		// Any parse failure yields null rather than an exception.
		try {
			return gson.fromJson(html, ShareContact.class);
		} catch (Exception e) {
			return null;
		}
	}

	public String getDescription() {
		return description;
	}

	public String getHtml() {
		return html;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getTitle() {
		return title;
	}

	public void saveToBundle(Bundle bundle) {
		if (bundle == null) return;

		Gson gson = new Gson();
		String html = gson.toJson(this);
		// The value is a String, which is what getString in fromBundle reads back.
		bundle.putSerializable("_aweme_open_sdk_share_contact_html_key", html);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
