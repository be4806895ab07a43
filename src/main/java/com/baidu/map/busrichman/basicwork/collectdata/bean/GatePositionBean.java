/*
 * Serializable holder for a gate position: three strings that default to empty, plus a subway
 * lat/lng.
 */
package com.baidu.map.busrichman.basicwork.collectdata.bean;

import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;

import java.io.Serializable;

public class GatePositionBean implements Serializable {
	 public String connectGeom ="";
	 public String connectMarketName  ="";
	 public String indoor  ="";
	 public BRMTaskModel.Subway.Latlng latlng;
	 
}
