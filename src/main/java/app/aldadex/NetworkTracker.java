/*
 * Network callback tied to one service generation that keeps the service's connections map
 * (network to interface name and index) in step with the system. When a network's link reports a
 * new name or index, or a lost network leaves another behind, it rebinds the VPN's underlying
 * network, tells the core the interface, and interrupts the reconnect thread. Every event from a
 * tracker whose generation is no longer current is ignored.
 */
package app.aldadex;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;

import com.pelbelor.limina.Aldadex;
import com.pelbelor.limina.AldadexVpnService;

import model.InterfaceInfo;
import collections.CollectionUtils;
import util.StringUtils;

import java.net.NetworkInterface;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 网络变化回调：仅对本代生效, 重绑 setUnderlyingNetworks + ALDADEXUpdateInterface, 并中断重连线程的等待。 */
public final class NetworkTracker extends ConnectivityManager.NetworkCallback {
    public final long gen;public final AldadexVpnService service;
    public NetworkTracker(long gen, AldadexVpnService service) {super();this.gen=gen;this.service=service;}
    @Override public final void onLinkPropertiesChanged(Network network, LinkProperties lp) {
        // Stale generations and links with no interface name return before the map is touched.
        if(gen != AldadexVpnService.generation.get()) return; String name = lp.getInterfaceName(); if(name==null) return;
        // Index stays -1 when the lookup throws or finds no interface.
        int index = -1; try{ NetworkInterface ni = NetworkInterface.getByName(name); if(ni!=null) index = ni.getIndex();}catch(Exception ignored){}
        InterfaceInfo prev = service.connections.put(network, new InterfaceInfo(name,index));
        String prevName = (prev != null) ? prev.name : null;
        // -2 marks "no previous entry" and cannot match the -1 used for a failed lookup.
        int prevIdx = (prev != null) ? prev.index : -2;
        if(StringUtils.areEqual(prevName, name) && prevIdx==index) return; // 真变化才重绑
        Log.i("AldadexVpnService", "network up: "+name+" idx="+index);
        try{ service.setUnderlyingNetworks(new Network[]{network}); }catch(Throwable ignored){}
        try{ Aldadex.INSTANCE.getLib().ALDADEXUpdateInterface(name, index);}catch(Throwable ignored){}
        Thread vt = service.vpnThread; if(vt!=null) vt.interrupt(); // 中断重连线程的 sleep, 尽快检查新网络
    }
    @Override public final void onLost(Network network) {
        ConcurrentHashMap<Network,InterfaceInfo> conns = service.connections;
        if (gen != AldadexVpnService.generation.get()) return;
        conns.remove(network);
        // The fallback is whichever remaining entry firstOrNull yields; with several networks
        // left, the map order decides.
        Set<Network> keys = conns.keySet(); Network fb = CollectionUtils.firstOrNull(keys);
        InterfaceInfo fbi = (fb!=null) ? conns.get(fb) : null;
        if(fb!=null && fbi!=null){
            String fbName = fbi.name; int fbIdx = fbi.index;
            Log.i("AldadexVpnService", "network lost, fallback to "+fbName);
            try{ service.setUnderlyingNetworks(new Network[]{fb}); }catch(Throwable ignored){}
            try{ Aldadex.INSTANCE.getLib().ALDADEXUpdateInterface(fbName,fbIdx);}catch(Throwable ignored){}
            Thread vt = service.vpnThread; if(vt!=null) vt.interrupt(); // 同 onLinkPropertiesChanged, 中断重连线程的 sleep 以尽快使用回退接口
        } else {
            Log.i("AldadexVpnService", "all networks lost");
            // 无可用网络: 清空底层网络绑定, 并通知核心无接口
            try{ service.setUnderlyingNetworks(new Network[0]); }catch(Throwable ignored){}
            // Unlike the fallback branch, this branch does not interrupt the reconnect thread.
            try{ Aldadex.INSTANCE.getLib().ALDADEXUpdateInterface("",-1);}catch(Throwable ignored){}
        }
    }
}
