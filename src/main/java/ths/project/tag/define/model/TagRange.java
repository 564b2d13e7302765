/*
 * Serializable entry of a tag's value range holding the value with its alias, description and
 * icon; the no-arg constructor and setters allow bean-style filling, and the full constructor
 * builds an entry in one step.
 */
package ths.project.tag.define.model;

import java.io.Serializable;

/**
 * 标签值域中的一项
 */
public class TagRange implements Serializable {

	/**
	 * A fixed version id keeps serialized entries readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String value;// 值
	private String alias;// 别名
	private String desc;// 描述
	private String icon;// 图标

	public TagRange() {
	}

	public TagRange(String value, String alias, String desc, String icon) {
		this.value = value;
		this.alias = alias;
		this.desc = desc;
		this.icon = icon;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
}
