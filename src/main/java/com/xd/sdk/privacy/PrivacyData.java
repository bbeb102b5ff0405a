/*
 * Parses the privacy-popup JSON into a title, body, link tip, text shown on disagree, and a list
 * of named links. The static factory is the only way to build it, and it returns null instead of
 * throwing on bad input.
 */
package com.xd.sdk.privacy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivacyData {

	String title = "";
	String content = "";
	String linkTip = "";
	/**
	 * linkNames and links run in parallel, so the entry at the same index in each forms one name
	 * and link pair.
	 */
	List<String> linkNames;
	List<String> links;
	String disagreeTip = "";

	/**
	 * Every key is required. A missing title, content, linkTip, no_agree_content, links array or
	 * any link's name or link throws, and that discards the whole object.
	 */
	private PrivacyData(JSONObject data) throws Exception {
		title = data.getString("title");
		content = data.getString("content");
		linkTip = data.getString("linkTip");
		disagreeTip = data.getString("no_agree_content");
		JSONArray jsonArray = data.getJSONArray("links");
		linkNames = new ArrayList<>();
		links = new ArrayList<>();
		int length = jsonArray.length();
		for (int index = 0; index < length; index++) {
			JSONObject object = jsonArray.getJSONObject(index);
			linkNames.add(object.getString("name"));
			links.add(object.getString("link"));
		}
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getLinkTip() {
		return linkTip;
	}

	public List<String> getLinkNames() {
		return linkNames;
	}

	public List<String> getLinks() {
		return links;
	}

	public String getDisagreeTip() {
		return disagreeTip;
	}
	/**
	 * 根据从后台获取的隐私弹窗json数据生成隐私弹窗资源对象
	 *
	 * @param jsonObject 后台获取的隐私弹窗数据
	 * @return 解析失败或数据为空时返回 null
	 */
	public static PrivacyData getPrivacyDataFromJson(JSONObject jsonObject) {
		if (jsonObject != null){

			try {
				return new PrivacyData(jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
