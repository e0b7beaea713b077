// Stand-in for the map SDK (it cannot run here): only what NShopActivity calls.
package com.baidu.mapapi.map;

public class MapPoi {
}
