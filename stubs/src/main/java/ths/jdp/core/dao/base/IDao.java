package ths.jdp.core.dao.base;

import java.util.List;

/**
 * Stand-in for the platform framework's DAO: runs named MyBatis statements.
 */
public interface IDao<T> {
	Paging<T> list(Paging<T> paging, Object param, String sqlId);

	List<T> list(Object param, String sqlId);

	T get(Object param, String sqlId);

	int insert(Object param, String sqlId);

	int update(Object param, String sqlId);

	int delete(Object param, String sqlId);

	int batchInsert(String sqlId, List<?> list);

	int batchUpdate(String sqlId, List<?> list);
}
