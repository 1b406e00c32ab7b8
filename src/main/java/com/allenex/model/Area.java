package com.allenex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区
 */
public class Area {

	private String areaCode;
	private String areaName;
	private int loginType;
	private String description;
	private boolean isLeaf;
	private List<Area> chlidrens = new ArrayList<Area>();

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isLeaf() {
		return isLeaf;
	}

	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public List<Area> getChlidrens() {
		return chlidrens;
	}

	public void setChlidrens(List<Area> chlidrens) {
		this.chlidrens = chlidrens;
	}
}
