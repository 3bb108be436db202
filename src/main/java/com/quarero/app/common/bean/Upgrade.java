/*
 * Plain data holder of version entries keyed by platform; each Node pairs a version string with a
 * note, and Mstar_dvr1 alone holds a list of them.
 */
package com.quarero.app.common.bean;

import java.util.List;

public class Upgrade {

    public Node dvr1;
    public Node dvr2;
    public Node android;
    public Node ios;
    public String notice;
    public List<Node> Mstar_dvr1;
    public Node Sigmastar_dvr1;
    public Node nvt_dvr1;
    public Node Allwinner_dvr1;

    public static class Node {
        public String ver;
        public String note;
    }
}
