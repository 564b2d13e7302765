/*
 * A mutable holder for one tag definition: its identity (id, name, code), group and entity links,
 * display attributes, range settings, dataset and sqldata fields, scheduling fields and value-type
 * details. An instance is built with one of three constructors and then filled field by field
 * through setters, none of which checks or links values to one another. Equality and hashing look
 * only at tagCode, so instances with the same code but different ids, names or rules count as the
 * same element in sets and as the same key in maps.
 */
package ths.project.tag.define.model;

import java.util.Date;

public class Tag {

	private String tagId;
	private String tagName;
	private String tagCode;
	private String groupId;
	private String groupName;
	private String entityId;
	private String codeType;
	private String codeTypeName;
	private String codeColor;
	private String codeColorName;
	/**
	 * Boxed type, so an unset weight is null; unboxing it in arithmetic throws a
	 * NullPointerException, and callers should check before using it.
	 */
	private Double tagWeight;
	private Integer sort;
	private String tagDesc;
	/**
	 * Every constructor starts with rangeType "1", so a tag that never calls setRangeType still
	 * carries that value rather than null.
	 */
	private String rangeType = "1";
	private String rangeSourcekey;
	private String rangeSourcename;
	private String rangeParentTagId;
	private String rangeParentTagName;
	private String rangeValue;
	private String maintainCron;
	private String status;
	/**
	 * ruleType likewise starts at "2" for every new instance until a setter replaces it.
	 */
	private String ruleType = "2";
	private String datasetId;
	private String datasetName;
	private String datasetFieldid;
	private String datasetFieldname;
	private String datasetJoinId;
	private String datasetJoinName;
	private String sqldataSouce;
	private String sqldataSoucename;
	private String sqldataSql;
	private String sqldataRemark;
	private String ltsRunNode;
	private String ltsRunType;
	/**
	 * Both timestamps are set to the moment of construction by these initialisers, so a freshly
	 * built tag already has non-null dates; setCreateDate and setUpdateDate overwrite them, and
	 * null may be stored that way.
	 */
	private Date createDate = new Date();
	private Date updateDate = new Date();
	private String tagValueType;
	private String tagValueTypeName;
	/**
	 * These Integer fields stay null until set, so callers comparing or unboxing them must handle
	 * null.
	 */
	private Integer valueType;
	private Integer tagValueCount;
	private Integer isboolean;
	
	/**
	 * Leaves tagCode null; two tags built this way and never given a code are equal to each other,
	 * because equals treats two null codes as a match.
	 */
	public Tag() {
	}
	
	/**
	 * Setting only tagCode is enough to build a probe for contains or get on hash-based
	 * collections, since equality ignores every other field.
	 */
	public Tag(String tagCode){
		this.tagCode = tagCode;
	}
	
	public Tag(String tagName, String tagCode){
		this.tagName = tagName;
		this.tagCode = tagCode;
	}
	
	public Integer getIsboolean() {
		return isboolean;
	}

	public void setIsboolean(Integer isboolean) {
		this.isboolean = isboolean;
	}

	public String getLtsRunType() {
		return ltsRunType;
	}

	public void setLtsRunType(String ltsRunType) {
		this.ltsRunType = ltsRunType;
	}

	public String getCodeColorName() {
		return codeColorName;
	}

	public void setCodeColorName(String codeColorName) {
		this.codeColorName = codeColorName;
	}
	
	public String getTagValueTypeName() {
		return tagValueTypeName;
	}

	public void setTagValueTypeName(String tagValueTypeName) {
		this.tagValueTypeName = tagValueTypeName;
	}

	public String getCodeTypeName() {
		return codeTypeName;
	}

	public void setCodeTypeName(String codeTypeName) {
		this.codeTypeName = codeTypeName;
	}

	public String getTagId() {
		return tagId;
	}
	public void setTagId(String tagId) {
		this.tagId = tagId;
	}
	public String getTagName() {
		return tagName;
	}
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	public String getTagCode() {
		return tagCode;
	}
	public void setTagCode(String tagCode) {
		this.tagCode = tagCode;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	public String getEntityId() {
		return entityId;
	}
	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
	public String getCodeType() {
		return codeType;
	}
	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}
	public String getCodeColor() {
		return codeColor;
	}
	public void setCodeColor(String codeColor) {
		this.codeColor = codeColor;
	}
	public Double getTagWeight() {
		return tagWeight;
	}
	public void setTagWeight(Double tagWeight) {
		this.tagWeight = tagWeight;
	}
	public Integer getSort() {
		return sort;
	}
	public void setSort(Integer sort) {
		this.sort = sort;
	}
	public String getTagDesc() {
		return tagDesc;
	}
	public void setTagDesc(String tagDesc) {
		this.tagDesc = tagDesc;
	}
	public String getRangeType() {
		return rangeType;
	}
	public void setRangeType(String rangeType) {
		this.rangeType = rangeType;
	}
	public String getRangeSourcekey() {
		return rangeSourcekey;
	}
	public void setRangeSourcekey(String rangeSourcekey) {
		this.rangeSourcekey = rangeSourcekey;
	}
	
	public String getRangeSourcename() {
		return rangeSourcename;
	}

	public void setRangeSourcename(String rangeSourcename) {
		this.rangeSourcename = rangeSourcename;
	}

	public String getRangeValue() {
		return rangeValue;
	}

	public void setRangeValue(String rangeValue) {
		this.rangeValue = rangeValue;
	}

	public String getMaintainCron() {
		return maintainCron;
	}

	public void setMaintainCron(String maintainCron) {
		this.maintainCron = maintainCron;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getRuleType() {
		return ruleType;
	}
	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}
	public String getDatasetId() {
		return datasetId;
	}
	public void setDatasetId(String datasetId) {
		this.datasetId = datasetId;
	}
	public String getDatasetName() {
		return datasetName;
	}
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}
	
	public String getRangeParentTagId() {
		return rangeParentTagId;
	}
	public void setRangeParentTagId(String rangeParentTagId) {
		this.rangeParentTagId = rangeParentTagId;
	}
	public String getRangeParentTagName() {
		return rangeParentTagName;
	}
	public void setRangeParentTagName(String rangeParentTagName) {
		this.rangeParentTagName = rangeParentTagName;
	}
	public String getDatasetFieldid() {
		return datasetFieldid;
	}
	public void setDatasetFieldid(String datasetFieldid) {
		this.datasetFieldid = datasetFieldid;
	}
	public String getDatasetFieldname() {
		return datasetFieldname;
	}
	public void setDatasetFieldname(String datasetFieldname) {
		this.datasetFieldname = datasetFieldname;
	}
	public String getDatasetJoinId() {
		return datasetJoinId;
	}
	public void setDatasetJoinId(String datasetJoinId) {
		this.datasetJoinId = datasetJoinId;
	}
	public String getDatasetJoinName() {
		return datasetJoinName;
	}
	public void setDatasetJoinName(String datasetJoinName) {
		this.datasetJoinName = datasetJoinName;
	}
	public String getSqldataSouce() {
		return sqldataSouce;
	}
	public void setSqldataSouce(String sqldataSouce) {
		this.sqldataSouce = sqldataSouce;
	}
	public String getSqldataSoucename() {
		return sqldataSoucename;
	}
	public void setSqldataSoucename(String sqldataSoucename) {
		this.sqldataSoucename = sqldataSoucename;
	}
	public String getSqldataSql() {
		return sqldataSql;
	}
	public void setSqldataSql(String sqldataSql) {
		this.sqldataSql = sqldataSql;
	}
	public String getSqldataRemark() {
		return sqldataRemark;
	}
	public void setSqldataRemark(String sqldataRemark) {
		this.sqldataRemark = sqldataRemark;
	}
	public Date getCreateDate() {
		return createDate;
	}
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	public Date getUpdateDate() {
		return updateDate;
	}
	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	public String getLtsRunNode() {
		return ltsRunNode;
	}
	public void setLtsRunNode(String ltsRunNode) {
		this.ltsRunNode = ltsRunNode;
	}
	public String getTagValueType() {
		return tagValueType;
	}
	public void setTagValueType(String tagValueType) {
		this.tagValueType = tagValueType;
	}
	public Integer getValueType() {
		return valueType;
	}
	public void setValueType(Integer valueType) {
		this.valueType = valueType;
	}
	public Integer getTagValueCount() {
		return tagValueCount;
	}
	public void setTagValueCount(Integer tagValueCount) {
		this.tagValueCount = tagValueCount;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only tagCode feeds the hash, matching equals. Example: for tagCode "A", whose String
		// hash is 65, the result is 31 * 1 + 65 = 96; a null code gives 31. Changing tagCode while
		// the tag sits in a HashSet or is a HashMap key leaves it filed under the old hash, so
		// later lookups miss it.
		result = prime * result + ((tagCode == null) ? 0 : tagCode.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// The same reference is equal to itself without comparing fields.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses exact runtime classes rather than instanceof, so a subclass instance never equals a
		// plain Tag even with the same code; this keeps equals symmetric in both directions.
		if (getClass() != obj.getClass())
			return false;
		Tag other = (Tag) obj;
		// Null codes match only other null codes; otherwise String.equals decides, so the
		// comparison is case-sensitive and "a" does not equal "A".
		if (tagCode == null) {
			if (other.tagCode != null)
				return false;
		} else if (!tagCode.equals(other.tagCode))
			return false;
		// Reaching here means the codes matched; fields such as tagId, tagName and the dates play
		// no part in the result.
		return true;
	}
	
	
}
