package ths.project.datacenter.es.filter;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 空间过滤（字段为 geo_point 或 geo_shape）：
 * gisType 为 polygon 或 shape 时，point 为 WKT（如 POLYGON((lon lat, ...))）或 GeoJSON 图形，取与之相交的数据；
 * 其它 gisType 取距 point（"lat,lon" 或 WKT POINT）distance（如 5km，纯数字为米）以内的数据。
 */
public class EsGisFilter extends EsAbstractFilter {

	private String distance;
	private String point;
	private String gisType;

	public EsGisFilter(String distance, String field, String point, String gisType) {
		this.distance = distance;
		this.field = field;
		this.point = point;
		this.gisType = gisType;
	}

	@Override
	public Map<String, Object> toQuery() {
		if ("polygon".equalsIgnoreCase(gisType) || "shape".equalsIgnoreCase(gisType)) {
			Object shape = point.trim().startsWith("{") ? JSON.parseObject(point) : point;
			return new JSONObject().fluentPut("geo_shape", new JSONObject().fluentPut(field,
					new JSONObject().fluentPut("shape", shape).fluentPut("relation", "intersects")));
		}
		return new JSONObject().fluentPut("geo_distance", new JSONObject().fluentPut("distance", distance).fluentPut(field, point));
	}
}
