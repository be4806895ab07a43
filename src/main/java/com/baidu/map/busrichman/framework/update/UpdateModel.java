/*
 * Holds one available update: release notes, download URL, force flag, size in MB as text and
 * version text. UpdateController.parse fills it in, and the update dialog and download read it. A
 * static helper packs a dotted version string into one int, two decimal digits per part.
 */
package com.baidu.map.busrichman.framework.update;

public class UpdateModel {
    private String content;
    private String url;
    private boolean forceUpdate;
    public String size;
    private String version;

    public String getSize() {
        return size;
    }

    public String getVersion() {
        return version;
    }

    public UpdateModel() {

    }

    public UpdateModel(String content, String url, boolean forceUpdate,String size,String version) {
        this.content = content;
        this.url = url;
        this.forceUpdate = forceUpdate;
        this.size=size;
        this.version=version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    /**
     * Each part shifts the total two decimal places: "4.2.6" gives ((0×100+4)×100+2)×100+6 =
     * 40206. Integer.decode reads a leading 0 as octal, so a part like "08" throws
     * NumberFormatException, as does any non-numeric part.
     */
    public static int versionStr2Int(String version) {
        int ret = 0;
        String[] va = version.split("\\.");
        for (String i : va) {
            ret = ret * 100;
            ret = ret + Integer.decode(i);
        }
        return ret;
    }

}
