/*
 * Reads LTS node registrations from ZooKeeper under /LTS/<cluster>/NODES and turns them into maps
 * of node type, group, IP and HTTP command port. searchRegisterNodes opens a new ZkClient on each
 * call and walks each node-type child. It splits each node name at '?' into an address part,
 * cleaned by analyzeIp, and a query string, parsed by analyzeParam. searchTaskTrackerGroup reduces
 * the task-tracker entries to distinct group names, which TagJobClientUtil uses to cancel jobs.
 */
package ths.util.lts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

import ths.util.TagCommUtils;

public class TagZkClientUtils {
	
	/**
	 * Computed once at class load from the cluster-name property, so a later change to that
	 * property does not affect this path.
	 */
	private static final String BASEPATH = "/LTS/"+TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.tag.cluster-name")+"/NODES";
	
	/**
	 * 查询注册的节点
	 * type 节点类型
	 */
	public static List<Map<String, Object>> searchRegisterNodes(String type) {
		ZkClient zkClient = null;
		List<Map<String, Object>> results = null;
		try {
			zkClient = new ZkClient(
					TagCommUtils.readPropertiesResourceByContext("dcp.lts.api.registry-address")
					.replace("zookeeper://", ""), 3000);
			List<String> children = zkClient.getChildren(BASEPATH);
			// Null, not an empty list, comes back when no node types exist or any exception
			// occurs.
			if(CollectionUtils.isEmpty(children)) {
				return null;
			}
			results = new ArrayList<Map<String,Object>>();
			for (String nodeType : children) {
				// Filtering happens only when type is tasktracker in any letter case; any other
				// type, including null or empty, keeps every node type.
				if (StringUtils.isNotEmpty(type) && "tasktracker".equalsIgnoreCase(type) 
						&& !nodeType.equalsIgnoreCase("TASK_TRACKER")) {
					continue;
				}
				
				List<String> nodes = zkClient.getChildren(BASEPATH+"/"+nodeType);
				
				if(CollectionUtils.isEmpty(nodes)) {
					continue;
				}
				for (String node : nodes) {
					if(!node.contains("?")) {
						System.out.println("IP不存在");
						// A node name without '?' ends processing of the remaining nodes of this
						// type; a null parameter map below does the same.
						break;
					}
					//解析IP
					String ipPort = node.substring(0, node.indexOf("?"));
					ipPort = analyzeIp(ipPort);
					//解析字符串为Map对象
					String params = node.substring(node.indexOf("?")+1);
					Map<String, Object> nodeParams = analyzeParam(params);
					if(nodeParams == null) {
						break;
					}
					
					Map<String, Object> resultMap = new HashMap<>();
					resultMap.put("NODE_TYPE", nodeType);
					resultMap.put("GROUP", nodeParams.get("group"));
					resultMap.put("IP", ipPort);
					resultMap.put("HTTP_CMD_PORT", nodeParams.get("httpCmdPort"));
					results.add(resultMap);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if(zkClient != null) {
				zkClient.close();
			}
		}

		return results;
	}
	
	
	/**
	 * 解析IP
	 */
	private static String analyzeIp(String str) {
		try {
			if(StringUtils.isEmpty(str)) {
				return "";
			}
			// Takes the text after the first backslash, removes any remaining backslashes and cuts
			// at the first colon, so host:port gives host. With no backslash, indexOf gives -1 and
			// the whole string is used.
			String temp = str.substring(str.indexOf("\\")+1).replace("\\", "");
			return temp.split(":")[0];
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * 解析字符串为Map对象
	 */
	private static Map<String, Object> analyzeParam(String analyzeStr) {
		if(StringUtils.isEmpty(analyzeStr)) {
			return null;
		}
		try {
			Map<String, Object> resultMap = new HashMap<>();
			// Parses a=1&b=2 into {a=1, b=2}, and a later duplicate key wins. A pair with no
			// value, such as k=, makes ps[1] throw, so the whole result becomes null.
			String[] arrs = analyzeStr.split("&");
			for (String str : arrs) {
				String[] ps = str.split("=");
				resultMap.put(ps[0], ps[1]);
			}
			return resultMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 获取所有分组
	 */
	public static List<String> searchTaskTrackerGroup() {
		List<Map<String, Object>> list = searchRegisterNodes("tasktracker");
		// Returns an empty list, never null, when no task trackers are found; names keep the order
		// of their first appearance.
		List<String> ltsGroups = new ArrayList<>();
		try {
			if(CollectionUtils.isNotEmpty(list)) {
				for (Map<String, Object> map : list) {
					// A node without a group makes toString throw, and the catch then keeps the
					// groups already collected.
					String groupName = map.get("GROUP").toString();
					if(!ltsGroups.contains(groupName)) {
						ltsGroups.add(groupName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ltsGroups;
	}
	
	public static void main(String[] args) {
		System.out.println(searchTaskTrackerGroup());
	}

}
