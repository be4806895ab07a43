/*
 * Sets up a map view and draws task markers on it. The constructor configures the map, centres it
 * on the current location when one is known, and decodes and halves the ten marker icons into
 * static descriptors shared by every instance. Each redraw first removes every overlay it added
 * last time. It then adds one marker per task, using the pressed icon when that task's id matches
 * taskid, and afterwards draws the expanded bus-pack children kept in busPackMap. Each marker
 * carries its task in an extra Bundle under the "taskModel" key. Changes to taskid or to the pack
 * map show only after the next redraw.
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.mapview.MapViewFactory;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 地图上的一些操作类
 * 
 */
public class MapController {

	/**
	 * Taken from the MapView in the two-argument constructor; every marker is added through it.
	 */
	private BaiduMap baiduMap = null;
	/**
	 * Holds every overlay added by the redraw methods so the next redraw can remove them. Only the
	 * two-argument constructor creates this list, so redraws need an instance built that way.
	 */
	private List<Overlay> overlayList = null;
	private Context context = null;
	private MapView mapView = null;
	/**
	 * Subway tasks are matched against subway.id and all other tasks against taskID. A change
	 * takes effect only on the next refreshTaskMap call.
	 */
	public String taskid = "";// 当前选中任务的id，选中的点用按压态图标绘制

	/**
	 * These descriptors are static, so all instances share them, and each construction replaces
	 * them with freshly decoded icons.
	 */
	private static BitmapDescriptor bitmapBusStationNomal; // 公交站点常态
	private static BitmapDescriptor bitmapBusStationPress; // 公交站点按压态
	private static BitmapDescriptor bitmapBusLineNomal; // 公交线路常态
	private static BitmapDescriptor bitmapBusLinePress; // 公交线路按压态
	private static BitmapDescriptor bitmapBusLinePack; // 公交打包
	/**
	 * Decoded from the same drawable as bitmapBusLineNomal, so unselected pack children look like
	 * ordinary bus-line markers.
	 */
	private static BitmapDescriptor bitmapBusLineChild; // 公交打包子节点
	private static BitmapDescriptor bitmapSwStationNomal; // 地铁标点，常态
	private static BitmapDescriptor bitmapSwStationPress; // 地铁标点，按压态
	private static BitmapDescriptor bitmapSwGateNomal; // 进站口，常态
	private static BitmapDescriptor bitmapSwGatePress; // 进站口，按压态

	/**
	 * The last list passed to refreshTaskMap(List). The no-argument redraw uses it, and both
	 * redraws lock on it while iterating.
	 */
	private List<BRMTaskModel> list = null;// 存储所有TASK的列表
	/**
	 * Maps a packId to the child tasks shown for that expanded pack. It is created lazily in
	 * addPackChildrenMarker, and its children are drawn after the main list on every redraw.
	 */
	private Map<Integer, List<BRMTaskModel>> busPackMap = null;

	private LocationClient mLocClient;

	public MapController() {
	}

	/**
	 * The order matters: baiduMap and overlayList must exist before initMapSetting uses the map.
	 */
	public MapController(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
		this.baiduMap = mapView.getMap();
		overlayList = new ArrayList<Overlay>();
		initMapSetting();
		initBitMap();
	}

	/**
	 * 地图参数方法
	 */
	private void initMapSetting() {
		mapView.setPadding(0, 0, 0, ScreenUtils.dip2px(145, context));// 设置Logo位置
																		// 距离地图底部的距离，单位像素px
		mapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
		MapViewFactory.getInstance().setMapView(mapView);
		mapView.getMap().showMapPoi(true);
		mapView.showZoomControls(true);// 显示缩放控件
		mapView.getMap().setMyLocationEnabled(true);
		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

		// Turns on the location layer in NORMAL mode with direction shown and the default icon,
		// since the custom marker is null.
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.NORMAL, true, null));
		// This is null while no fix is available; the user then gets a toast and the camera stays
		// where it is.
		BDLocation location = BRMLocationManager.getInstance()
				.getBd09Location();
		if (location != null) {
			// 构造定位数据
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(0).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// 设置定位数据
			baiduMap.setMyLocationData(locData);
			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			// The location dot gets the raw coordinates, but the camera target is first passed
			// through MapUtil.MCTOLL.
			MapStatusUpdate msu = MapStatusUpdateFactory
					.newLatLng(MapUtil.MCTOLL(ll));
			baiduMap.animateMapStatus(msu);
		} else {
			BRMToast.showToast(context, "Gps异常,暂时获取不到当前定位");
		}

		// Only the finish callback does work. It compares the new zoom with the previous one to
		// log zoom-button statistics.
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus status, int reason) {
			}

			@Override
			public void onMapStatusChangeStart(MapStatus status) {

			}

			@Override
			public void onMapStatusChangeFinish(MapStatus status) {
				float zoomLevel = status.zoom;
				// Only a step of exactly one level counts as a button press. For example, 15 to 16
				// logs event 10202 and 16 to 15 logs 10203, while a pinch from 15 to 15.5 logs
				// nothing.
				if (zoomLevel - lastZoom == 1) {
					StatService.onEvent(BRMApplication.getInstance(), "10202",
							"待领任务地图-地图缩放加按钮点击", 1);
				}
				if (lastZoom - zoomLevel == 1) {
					StatService.onEvent(BRMApplication.getInstance(), "10203",
							"待领任务地图-地图缩放减按钮点击", 1);
				}
				// Updated after every finished change, logged or not, so the next comparison is
				// against the latest zoom.
				lastZoom = zoomLevel;
			}

			@Override
			public void onMapStatusChange(MapStatus status) {
			}
		});
	}

	/**
	 * Zoom at the last finished status change. It starts at the float default of 0.
	 */
	float lastZoom;

	/**
	 * 恢复到我的位置
	 */
	public void toMypostion() {
		// Repeats the centring step of initMapSetting with a fresh read of the current location.
		BDLocation mFirstLocation = BRMLocationManager.getInstance()
				.getBd09Location();
		if (mFirstLocation != null) {
			// 构造定位数据
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(mFirstLocation.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(0).latitude(mFirstLocation.getLatitude())
					.longitude(mFirstLocation.getLongitude()).build();
			// 设置定位数据
			baiduMap.setMyLocationData(locData);
			LatLng ll = new LatLng(mFirstLocation.getLatitude(),
					mFirstLocation.getLongitude());
			MapStatusUpdate msu = MapStatusUpdateFactory
					.newLatLng(MapUtil.MCTOLL(ll));
			baiduMap.animateMapStatus(msu);
		} else {
			BRMToast.showToast(context, "Gps异常,暂时获取不到当前定位");
		}
	}

	/**
	 * 初始化静态图片
	 */
	private void initBitMap() {
		// Each icon is decoded and then halved; scaleBitmap recycles the decoded original, so only
		// the scaled copy is wrapped.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bus_station_nomal);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapBusStationNomal = BitmapDescriptorFactory.fromBitmap(bitmap);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bus_station_press);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapBusStationPress = BitmapDescriptorFactory.fromBitmap(bitmap);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bus_line_nomal);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapBusLineNomal = BitmapDescriptorFactory.fromBitmap(bitmap);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bus_line_press);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapBusLinePress = BitmapDescriptorFactory.fromBitmap(bitmap);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bus_line_pack);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapBusLinePack = BitmapDescriptorFactory.fromBitmap(bitmap);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bus_line_nomal);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapBusLineChild = BitmapDescriptorFactory.fromBitmap(bitmap);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.sw_station_nomal);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapSwStationNomal = BitmapDescriptorFactory.fromBitmap(bitmap);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.sw_station_press);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapSwStationPress = BitmapDescriptorFactory.fromBitmap(bitmap);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.sw_gate_nomal);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapSwGateNomal = BitmapDescriptorFactory.fromBitmap(bitmap);

		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.sw_gate_press);
		bitmap = scaleBitmap(bitmap, 0.5f);
		bitmapSwGatePress = BitmapDescriptorFactory.fromBitmap(bitmap);
	}

	/**
	 * Scales by the same ratio on both axes through a Matrix. For example, 0.5 turns an 80x60
	 * bitmap into 40x30. A null input returns null.
	 */
	public static Bitmap scaleBitmap(Bitmap origin, float ratio) {
		if (origin == null) {
			return null;
		}
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(ratio, ratio);
		Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				false);
		// createBitmap can return the source object itself. In that case the source is the result
		// and must not be recycled.
		if (newBM.equals(origin)) {
			return newBM;
		}
		// From here on the original is unusable, so callers must keep only the returned bitmap.
		origin.recycle();
		return newBM;
	}

	/**
	 * 画地图上的点
	 */
	public void refreshTaskMap(List<BRMTaskModel> list) {

		// Clears the previous frame so redrawing never stacks duplicate markers.
		for (Overlay overlay : overlayList) {
			if (overlay != null) {
				overlay.remove();
			}
		}
		overlayList.clear();
		// Kept so the no-argument refreshTaskMap can redraw it. A null list draws no task markers,
		// but pack children are still drawn.
		this.list = list;

		if (this.list != null) {
			// Locks on the list object while iterating, so code that changes the list under the
			// same lock waits until drawing ends.
			synchronized (this.list) {
				for (BRMTaskModel model : this.list) {
					// Only subway, bus and bus-station tasks get a marker; any other type is
					// skipped.
					if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {// 开始画地铁
						// A subway.type of 1 draws a station marker; any other value draws an
						// entrance marker.
						if (model.subway.type == 1) {// 地铁站
							Bundle dBundle = new Bundle();
							dBundle.putSerializable("taskModel", model);
							// LatLng takes latitude first, so y is latitude and x is longitude
							// before the MCTOLL conversion.
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.subway.y, model.subway.x));
							// 构建MarkerOption，用于在地图上添加Marker
							if (taskid.equals(model.subway.id)) {
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapSwStationPress)
										.position(point).extraInfo(dBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							} else {
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapSwStationNomal)
										.position(point).extraInfo(dBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							}
						} else {// 门口
							Bundle eBundle = new Bundle();
							eBundle.putSerializable("taskModel", model);
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.subway.y, model.subway.x));
							// 构建MarkerOption，用于在地图上添加Marker
							if (taskid.equals(model.subway.id)) {
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapSwGatePress)
										.position(point).extraInfo(eBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							} else {
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapSwGateNomal).position(point)
										.extraInfo(eBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							}
						}
					} else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {// 开始画公交
						// A non-zero packId marks a packed bus task. It always gets the pack icon,
						// with no pressed state even when selected.
						if (model.packId != 0) {// 是打包的点
							Bundle pBundle = new Bundle();
							pBundle.putSerializable("taskModel", model);
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.position_y, model.position_x));
							MarkerOptions option = new MarkerOptions()
									.icon(bitmapBusLinePack).position(point)
									.extraInfo(pBundle);
							overlayList.add((baiduMap.addOverlay(option)));
						} else {// 不是打包
							Bundle dataBundle = new Bundle();// 绑定数据到点上
							dataBundle.putSerializable("taskModel", model);
							// Bus selection compares taskID, not subway.id.
							if (model.taskID.equals(taskid)) {// 选中点与其他点不同的显示方式
								LatLng point = MapUtil.MCTOLL(new LatLng(
										model.position_y, model.position_x));
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapBusLinePress)
										.position(point).extraInfo(dataBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							} else {
								LatLng point = MapUtil.MCTOLL(new LatLng(
										model.position_y, model.position_x));
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapBusLineNomal).position(point)
										.extraInfo(dataBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							}
						}
					} else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {// 画公交站点
						// Bus stations follow the same selected-or-normal rule with the station
						// icons.
						Bundle dataBundle = new Bundle();// 绑定数据到点上
						dataBundle.putSerializable("taskModel", model);
						if (model.taskID.equals(taskid)) {// 选中点与其他点不同的显示方式
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.position_y, model.position_x));
							MarkerOptions option = new MarkerOptions()
									.icon(bitmapBusStationPress)
									.position(point).extraInfo(dataBundle);
							overlayList.add((baiduMap.addOverlay(option)));
						} else {
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.position_y, model.position_x));
							MarkerOptions option = new MarkerOptions()
									.icon(bitmapBusStationNomal).position(point)
									.extraInfo(dataBundle);
							overlayList.add((baiduMap.addOverlay(option)));
						}
					}
				}
			}
		}

		// Children are added to overlayList as well, so the next redraw removes them together with
		// the task markers.
		drawPackChildrenMarker();

	}

	/**
	 * 用当前的任务列表重画地图上的点
	 */
	public void refreshTaskMap() {
		// Redraws from the stored list after taskid or the pack map changes. Its drawing logic is
		// the same as refreshTaskMap(List), so any change must be made in both.
		for (Overlay overlay : overlayList) {
			overlay.remove();
		}
		overlayList.clear();
		if (this.list != null) {
			synchronized (this.list) {
				for (BRMTaskModel model : this.list) {
					if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {// 开始画地铁
						if (model.subway.type == 1) {// 地铁站
							Bundle dBundle = new Bundle();
							dBundle.putSerializable("taskModel", model);
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.subway.y, model.subway.x));
							// 构建MarkerOption，用于在地图上添加Marker
							if (taskid.equals(model.subway.id)) {
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapSwStationPress)
										.position(point).extraInfo(dBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							} else {
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapSwStationNomal)
										.position(point).extraInfo(dBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							}
						} else {// 门口
							Bundle eBundle = new Bundle();
							eBundle.putSerializable("taskModel", model);
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.subway.y, model.subway.x));
							// 构建MarkerOption，用于在地图上添加Marker
							if (taskid.equals(model.subway.id)) {
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapSwGatePress)
										.position(point).extraInfo(eBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							} else {
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapSwGateNomal).position(point)
										.extraInfo(eBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							}
						}
					} else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {// 开始画公交
						if (model.packId != 0) {// 是打包的点
							Bundle pBundle = new Bundle();
							pBundle.putSerializable("taskModel", model);
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.position_y, model.position_x));
							MarkerOptions option = new MarkerOptions()
									.icon(bitmapBusLinePack).position(point)
									.extraInfo(pBundle);
							overlayList.add((baiduMap.addOverlay(option)));
						} else {// 不是打包
							Bundle dataBundle = new Bundle();// 绑定数据到点上
							dataBundle.putSerializable("taskModel", model);
							if (model.taskID.equals(taskid)) {// 选中点与其他点不同的显示方式
								LatLng point = MapUtil.MCTOLL(new LatLng(
										model.position_y, model.position_x));
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapBusLinePress)
										.position(point).extraInfo(dataBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							} else {
								LatLng point = MapUtil.MCTOLL(new LatLng(
										model.position_y, model.position_x));
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapBusLineNomal).position(point)
										.extraInfo(dataBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							}
						}
					} else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {// 画公交站点
						Bundle dataBundle = new Bundle();// 绑定数据到点上
						dataBundle.putSerializable("taskModel", model);
						if (model.taskID.equals(taskid)) {// 选中点与其他点不同的显示方式
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.position_y, model.position_x));
							MarkerOptions option = new MarkerOptions()
									.icon(bitmapBusStationPress)
									.position(point).extraInfo(dataBundle);
							overlayList.add((baiduMap.addOverlay(option)));
						} else {
							LatLng point = MapUtil.MCTOLL(new LatLng(
									model.position_y, model.position_x));
							MarkerOptions option = new MarkerOptions()
									.icon(bitmapBusStationNomal).position(point)
									.extraInfo(dataBundle);
							overlayList.add((baiduMap.addOverlay(option)));
						}
					}
				}
			}
		}

		drawPackChildrenMarker();

	}

	/**
	 * 添加打包子任务并重画地图
	 * 
	 * @param packId
	 * @param children
	 */
	public void addPackChildrenMarker(int packId, List<BRMTaskModel> children) {
		if (busPackMap == null) {
			busPackMap = new HashMap<Integer, List<BRMTaskModel>>();
		}
		// Replaces any earlier children for the same packId, then redraws so they appear at once.
		busPackMap.put(packId, children);
		refreshTaskMap();
	}

	/**
	 * 隐藏子任务
	 * 
	 * @param packId
	 */
	public void hidePackChildrenMarker(int packId) {
		// Needs addPackChildrenMarker to have run at least once, because busPackMap is created
		// only there.
		busPackMap.remove(packId);
		refreshTaskMap();
	}

	/**
	 * 画出打包公交的子任务
	 */
	private void drawPackChildrenMarker() {
		if (busPackMap != null) {
			// Locks the map while walking its entries, so code that changes the map under the same
			// lock waits.
			synchronized (busPackMap) {
				Set<Entry<Integer, List<BRMTaskModel>>> entrys = busPackMap
						.entrySet();
				Iterator<Entry<Integer, List<BRMTaskModel>>> it = entrys
						.iterator();
				while (it.hasNext()) {
					List<BRMTaskModel> children = it.next().getValue();
					// A pack stored with a null child list draws nothing.
					if (children != null) {
						for (BRMTaskModel model : children) {
							Bundle dataBundle = new Bundle();// 绑定数据到点上
							dataBundle.putSerializable("taskModel", model);
							// The selected child uses the pressed bus-line icon; the rest use the
							// child icon.
							if (model.taskID.equals(taskid)) {// 选中点与其他点不同的显示方式
								LatLng point = MapUtil.MCTOLL(new LatLng(
										model.position_y, model.position_x));
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapBusLinePress)
										.position(point).extraInfo(dataBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							} else {
								LatLng point = MapUtil.MCTOLL(new LatLng(
										model.position_y, model.position_x));
								MarkerOptions option = new MarkerOptions()
										.icon(bitmapBusLineChild)
										.position(point).extraInfo(dataBundle);
								overlayList.add((baiduMap.addOverlay(option)));
							}
						}
					}

				}
			}
		}
	}

}
