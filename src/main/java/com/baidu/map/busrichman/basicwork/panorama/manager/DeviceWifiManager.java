/*
 * Finds and joins a Wi-Fi network whose SSID ends in ".OSC", taking the WPA password from the
 * eight characters before that suffix, and can later put the device's Wi-Fi back as it was. The
 * constructor records whether Wi-Fi was on and what it was connected to. connect registers a
 * scan-results receiver that tries connectOSC on each scan and then starts another scan, with the
 * connecting flag stopping attempts from overlapping. connectWifiPws builds a WPA configuration
 * through getWifiConfig and stores the added network id in netId, which disconnect removes before
 * either switching Wi-Fi off or re-enabling the remembered network. connectOld does the same SSID
 * match on the current scan list but blocks, polling the connection for up to about five seconds.
 */
package com.baidu.map.busrichman.basicwork.panorama.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceWifiManager {
    private Context context;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Snapshot taken at construction: state is 1 if Wi-Fi was enabled and 0 if not, plus the
     * connection info at that moment; disconnect reads it to restore the earlier setup.
     */
    private NetState lastNetState;

    public DeviceWifiManager(Context c) {
        context = c;
        wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        lastNetState = new NetState();
        lastNetState.state = isWifiEnable() ? 1:0;
        lastNetState.wifiInfo = wifiManager.getConnectionInfo();
    }
    /**
     * Results are not returned here; they arrive later through the SCAN_RESULTS_AVAILABLE_ACTION
     * broadcast handled by wifiScanReceiver.
     */
    public void startScan(){
        if (isWifiEnable()){
            wifiManager.startScan();
        }
    }


    /**
     * Reverses connect: unregisters the receiver, catching the exception thrown if it was never
     * registered, removes the network last added by connectWifiPws via netId, then turns Wi-Fi off
     * if it was off at construction, or else re-enables the network remembered then.
     */
    public void disconnect(){
        try{
            context.unregisterReceiver(wifiScanReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        wifiManager.disconnect();
        wifiManager.removeNetwork(netId);
        if (lastNetState.state == 0){
            closeWifi();
        }else{
            wifiManager.enableNetwork(lastNetState.wifiInfo.getNetworkId(), true);
        }
    }

    /**
     * Checks the scan list in order and acts only on the first SSID that ends in ".OSC" with at
     * least eight characters before the suffix; for "AB12345678.OSC" the suffix starts at index
     * 10, so the password is substring(2, 10), "12345678". Success means enableNetwork accepted
     * the network, not that association finished; no match reports failure.
     */
    public void connectOSC(List<ScanResult> list, ConnectWifiListener wifiListener){
        boolean flag = false;
        for (ScanResult scanResult : list){
            String ssid = scanResult.SSID;
            // The >= 8 test keeps the substring start below non-negative.
            if (ssid.endsWith(".OSC") && ssid.lastIndexOf(".OSC") >= 8){
                flag = true;
                // 密码为SSID中".OSC"前的8个字符
                int indexOSC = ssid.lastIndexOf(".OSC");
                String pwd = ssid.substring(indexOSC - 8,indexOSC);
                // The current link is dropped before the new network is added, and reconnect is
                // issued after it is enabled.
                wifiManager.disconnect();
                boolean isPwd = connectWifiPws(ssid, pwd);
                wifiManager.reconnect();
                if (isPwd) {
                    wifiListener.onConnectSuccess();
                } else {
                    wifiListener.onConnectFailed();
                }
                return;
            }
        }
        if (!flag){
            wifiListener.onConnectFailed();
        }
    }

    /**
     * Set by connect; wifiScanReceiver notifies it only on success.
     */
    private DeviceWifiManager.ConnectWifiListener connectWifiListener;

    /**
     * Id returned by addNetwork in the last connectWifiPws call; stays 0 until then.
     */
    int netId = 0;
    /**
     * True while a receiver-started attempt is pending; cleared on failure so a later scan can
     * retry.
     */
    boolean connecting = false;

    /**
     * Each scan result either starts a connection attempt or, if one is pending, is ignored; in
     * both cases a new scan is started, so scanning repeats until success unregisters this
     * receiver or disconnect does.
     */
    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> list = wifiManager.getScanResults();
                if (!connecting){
                    connecting = true;
                    connectOSC(list, new ConnectWifiListener() {
                        @Override
                        public void onConnectSuccess() {
                            // Unregisters through the Context passed to onReceive, so no further
                            // scan results are handled after success.
                            c.unregisterReceiver(wifiScanReceiver);
                            connectWifiListener.onConnectSuccess();
                        }

                        @Override
                        public void onConnectFailed() {
                            connecting = false;
                        }
                    });
                }
                wifiManager.startScan();
            }
        }
    };

    /**
     * Turns Wi-Fi on and asks for a scan if needed, then starts listening for scan results. Always
     * returns false; the outcome is reported only through the listener.
     */
    public boolean connect(ConnectWifiListener connectWifiListener){
        this.connectWifiListener = connectWifiListener;
        if (!isWifiEnable()) {
            openWifi();
            wifiManager.startScan();
        }
        final IntentFilter wifiScanFilter = new IntentFilter();
        wifiScanFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        context.registerReceiver(wifiScanReceiver, wifiScanFilter);
        return false;
    }

    /**
     * True when the current SSID contains ".OSC" anywhere, not only at the end.
     */
    public boolean isConnecting(){
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getSSID().contains(".OSC")){
            return true;
        }
        return false;
    }

    /**
     * Synchronous variant that blocks the calling thread while polling. It returns true at once if
     * already on an ".OSC" network, and false if no scanned SSID qualifies or enableNetwork is
     * refused.
     */
    public boolean connectOld() {
        if (!isWifiEnable()) {
            openWifi();
            wifiManager.startScan();
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getSSID().contains(".OSC")){
            return true;
        }
        List<ScanResult> list = getWifiList();
        for (ScanResult scanResult : list){
            String ssid = scanResult.SSID;
            if (ssid.endsWith(".OSC") && ssid.lastIndexOf(".OSC") >= 8){
                int indexOSC = ssid.lastIndexOf(".OSC");
                String pwd = ssid.substring(indexOSC - 8,indexOSC);
                wifiManager.disconnect();
                boolean isPwd = connectWifiPws(ssid, pwd);
                wifiManager.reconnect();
                if (isPwd) {
                    WifiInfo wifiInfo0 = wifiManager.getConnectionInfo();
                    long lastTime = System.currentTimeMillis();
                    long time = System.currentTimeMillis();
                    String wifiInfoSSid = getWifiInfoSSid(wifiInfo0);
                    Log.d("AAAAAAAAAAA",wifiInfo0.getSSID()+" ----- "+wifiInfoSSid);
                    // 最多等待5秒，直到连接上目标WIFI
                    while ((wifiInfoSSid == null || !wifiInfoSSid.equals(ssid)) && wifiInfo0.getSSID().equals("<unknown ssid>") && (time - lastTime) < 5000) {
                        wifiInfo0 = wifiManager.getConnectionInfo();
                        wifiInfoSSid = getWifiInfoSSid(wifiInfo0);
                        Log.d("AAAAAAAAAAA",wifiInfo0.getSSID()+" ----- "+wifiInfoSSid);
                        time = System.currentTimeMillis();
                        try {
                            // A 200 ms pause gives roughly 25 polls within the five-second limit.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // getSSID reports the name wrapped in double quotes, so these are stripped
                    // before comparing with the unquoted scan SSID.
                    String finalSSID = wifiInfo0.getSSID().replaceAll("\"","");
                    Log.d("AAAAAAAAAAA: ", finalSSID);
                    if (finalSSID.equals(ssid) || (wifiInfoSSid != null && wifiInfoSSid.equals(ssid))) {
                        return true;
                    } else {
                        return false;
                    }
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    public interface ConnectWifiListener{
        void onConnectSuccess();
        void onConnectFailed();
    }

    public class NetState {
        public int state;
        public WifiInfo wifiInfo;
    }

    /**
     * Starts from the reported SSID and replaces it with the SSID of any configured network with
     * the same id; if several match, the last one wins. Quotes are removed from the result.
     */
    public String getWifiInfoSSid(WifiInfo wifiInfo) {
        /*
         * 优先使用已配置网络中networkId相同的SSID
         */
        String ssid = wifiInfo.getSSID();
        int netId = wifiInfo.getNetworkId();
        for (WifiConfiguration conf : wifiManager.getConfiguredNetworks()) {
            if (conf.networkId == netId) {
                ssid = conf.SSID;
            }
        }
        return ssid.replace("\"", "");
    }

    /**
     * 判断WIFI是否打开
     */
    public boolean isWifiEnable() {
        return (wifiManager != null && wifiManager.isWifiEnabled());
    }

    /**
     * 打开WIFI
     */
    public void openWifi() {
        if (wifiManager != null && !isWifiEnable()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * 关闭WIFI
     */
    public void closeWifi() {
        if (wifiManager != null && isWifiEnable()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * 获取扫描结果
     *
     * @return 扫描到的Wifi列表
     */
    public List<ScanResult> getWifiList() {
        // Returns a new list, empty when Wi-Fi is off, so callers can iterate without a null
        // check.
        List<ScanResult> list = new ArrayList<ScanResult>();
        if (wifiManager != null && isWifiEnable()) {
            list.addAll(wifiManager.getScanResults());
        }
        return list;
    }

    /**
     * 连接WIFI（需要密码）
     */
    public boolean connectWifiPws(String ssid, String password) {
        // The current network is disabled first so that enabling the new one, with the flag to
        // disable others, takes over. The return value only tells whether the enable request was
        // accepted.
        int networkId = wifiManager.getConnectionInfo().getNetworkId();
        wifiManager.disableNetwork(networkId);
        WifiConfiguration config = getWifiConfig(ssid, password, true);
        int netId = wifiManager.addNetwork(config);
        this.netId = netId;
        return wifiManager.enableNetwork(netId, true);
    }

    /**
     * 连接WIFI（不需要密码）
     */
    public void connectWifiNoPws(String ssid) {
        // Same steps as connectWifiPws for an open network, but it neither records netId nor
        // reports the result.
        int networkId = wifiManager.getConnectionInfo().getNetworkId();
        wifiManager.disableNetwork(networkId);
        WifiConfiguration config = getWifiConfig(ssid, "", false);
        int netId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(netId, true);
    }

    /**
     * SSID and key are wrapped in double quotes as WifiConfiguration expects for plain text
     * values. Any saved configuration with the same SSID is removed first so the added one
     * replaces it. With a password the config allows WPA-PSK with both TKIP and CCMP ciphers;
     * without one it uses KeyMgmt.NONE.
     */
    private WifiConfiguration getWifiConfig(String ssid, String pwd,
                                            boolean isHasPws) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + ssid + "\"";
        WifiConfiguration tempConfig = this.isExist(ssid);
        if (tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }

        if (isHasPws) {
            config.preSharedKey = "\"" + pwd + "\"";
            config.hiddenSSID = false;
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);
            config.status = WifiConfiguration.Status.ENABLED;
        } else {
            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    /**
     * Returns the first saved configuration whose quoted SSID equals the given name, or null if
     * none does.
     */
    private WifiConfiguration isExist(String ssid) {
        List<WifiConfiguration> existingConfigs = wifiManager
                .getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

}
