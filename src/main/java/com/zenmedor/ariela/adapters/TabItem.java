/*
 * Holds one tab's label, icon name, linked entity id and tab index, where the name and icon can be
 * refreshed.
 */
package com.zenmedor.ariela.adapters;

public class TabItem {
	public final String mEntityId;
	public String mName;
	public String mImage;
	public final int mTabIndex;

	public TabItem(String mName, String mImage, String mEntityId, int mTabIndex) {
		this.mName = mName;
		this.mImage = mImage;
		this.mEntityId = mEntityId;
		this.mTabIndex = mTabIndex;
	}
}
