package ths.jdp.core.service.base;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import ths.jdp.core.dao.base.IDao;

/**
 * Stand-in for the platform framework's base service: hands every service the DAO.
 */
public abstract class BaseService {
	@Autowired
	@Qualifier("jdpDao")
	protected IDao<Map<String, Object>> dao;
}
