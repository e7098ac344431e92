/*
 * Holds one stored track, with its id, name, start and stop text and polyline text, behind
 * read-only getters; only the checked flag can change after construction.
 */
package com.norrinor.position;

/**
 * routeline表的一条轨迹记录，polyline为折线JSON文本；checked记录列表中是否勾选。
 */
public class RouteLine {
	private long id;
	private String name;
	private String begindate;
	private String stopdate;
	private String polyline;
	/**
	 * Not a constructor argument, so every new object starts unchecked.
	 */
	private boolean checked = false;

	public RouteLine(long ID, String name, String begindate, String stopdate, String polyline) {
		this.id = ID;
		this.name = name;
		this.begindate = begindate;
		this.stopdate = stopdate;
		this.polyline = polyline;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBegindate() {
		return begindate;
	}

	public String getStopdate() {
		return stopdate;
	}

	public String getPolyline() {
		return polyline;
	}

	public boolean GetChecked() {
		return checked;
	}

	public void SetChecked(boolean checked) {
		this.checked = checked;
	}
}
