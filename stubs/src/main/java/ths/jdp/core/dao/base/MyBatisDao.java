/*
 * Runs each named MyBatis statement through the template; paged lists arm PageHelper so the next
 * select fills its Page, then copy total, pages and rows into Paging.
 */
package ths.jdp.core.dao.base;

import java.util.List;

import org.mybatis.spring.SqlSessionTemplate;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

/**
 * Stand-in for the platform framework's DAO (bean "jdpDao"): each call runs the named MyBatis
 * statement through the SqlSessionTemplate; paged lists hand on to PageHelper.
 */
public class MyBatisDao<T> implements IDao<T> {
	private final SqlSessionTemplate sqlSession;

	public MyBatisDao(SqlSessionTemplate sqlSession) {
		this.sqlSession = sqlSession;
	}

	public Paging<T> list(Paging<T> paging, Object param, String sqlId) {
		Page<T> page = PageHelper.startPage(paging.getPageNum(), paging.getPageSize(), paging.getOrderBy());
		try {
			sqlSession.selectList(sqlId, param);
		} finally {
			PageHelper.clearPage();
		}
		paging.setTotal(page.getTotal());
		paging.setPages(page.getPages());
		paging.setList(page.getResult());
		return paging;
	}

	public List<T> list(Object param, String sqlId) {
		return sqlSession.selectList(sqlId, param);
	}

	public T get(Object param, String sqlId) {
		return sqlSession.selectOne(sqlId, param);
	}

	public int insert(Object param, String sqlId) {
		return sqlSession.insert(sqlId, param);
	}

	public int update(Object param, String sqlId) {
		return sqlSession.update(sqlId, param);
	}

	public int delete(Object param, String sqlId) {
		return sqlSession.delete(sqlId, param);
	}

	public int batchInsert(String sqlId, List<?> list) {
		int count = 0;
		for (Object row : list) {
			count += sqlSession.insert(sqlId, row);
		}
		return count;
	}

	public int batchUpdate(String sqlId, List<?> list) {
		int count = 0;
		for (Object row : list) {
			count += sqlSession.update(sqlId, row);
		}
		return count;
	}
}
