package com.valtara.bloomchina.widgets.datedistrictpicker.bean;

/**
 * A province (or city) row of the district data base; the picker wheel shows its name.
 */
public class ProvinceBean {
	private long id;
	private String name;

	public ProvinceBean(long id, String name, String description, String others) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPickerViewText() {
		return name;
	}
}
