package ths.jdp.core.dao.base;

import java.util.List;

/**
 * Stand-in for the platform framework's paging bean (ths.jdp is not available): one page of a
 * list, bound from the request parameters pageNum, pageSize and orderBy.
 */
public class Paging<T> {
	private int pageNum = 1;
	private int pageSize = 10;
	private String orderBy;
	private long total;
	private int pages;
	private List<T> list;

	public Paging() {
	}

	public Paging(int pageNum, int pageSize) {
		this.pageNum = pageNum;
		this.pageSize = pageSize;
	}

	/** Zero-based offset of the page's first row. */
	public int getFirst() {
		return (pageNum - 1) * pageSize;
	}

	public int getPageNum() { return pageNum; }
	public void setPageNum(int pageNum) { this.pageNum = pageNum; }
	public int getPageSize() { return pageSize; }
	public void setPageSize(int pageSize) { this.pageSize = pageSize; }
	public String getOrderBy() { return orderBy; }
	public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
	public long getTotal() { return total; }
	public void setTotal(long total) { this.total = total; }
	public int getPages() { return pages; }
	public void setPages(int pages) { this.pages = pages; }
	public List<T> getList() { return list; }
	public void setList(List<T> list) { this.list = list; }
}
