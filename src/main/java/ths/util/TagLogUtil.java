/*
 * Writes each log map as a document into a monthly index "ths-tag-log-" plus year.month, creating
 * the index first if it is absent, and uses the map's LogId as the document id.
 */
package ths.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.datacenter.es.EsIndexUtil;

public class TagLogUtil {
	
	/**
	 * SimpleDateFormat is not thread-safe, which is why the only method using it is synchronized.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM");
	
	public static synchronized String buildLogIndexName(){
		return "ths-tag-log-" + sdf.format(new Date());
	}
	
	public static void writeLogToEs(Map<String, Object> log){
		try{
			String indexName = buildLogIndexName();
			if(!EsIndexUtil.indexExist(indexName)){
				EsIndexUtil.createIndex(indexName);
			}
			EsDocumentUtil.addDocument(buildLogIndexName(), log.get("LogId").toString(), log);
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
}
