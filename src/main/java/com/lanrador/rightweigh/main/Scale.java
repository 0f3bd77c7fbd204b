/*
 * Plain Serializable record of one weighing device: its address and names, per-axle names and
 * weights, connection flags, warning and overload thresholds, units choice and calibration config.
 * All fields are public and set by one constructor.
 */
package com.lanrador.rightweigh.main;

import java.io.Serializable;

public class Scale implements Serializable {
    public String deviceAddress;
    public String setName;
    public String type;
    /**
     * Six slots by default, but the constructor replaces both arrays with the caller's own, kept
     * by reference and not copied.
     */
    public String[] axle_name = new String[6];
    public Integer[] axle_weight = new Integer[6];
    public boolean status;
    public boolean reconnect;
    public boolean reconnecting;
    public int warningweight;
    public int overloadweight;
    public long id;
    public String warning;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    public Boolean units;
    public boolean writeable;
    public String calConfig; //Calibration configuration.

    /**
     * The parameter order differs from the field order: warning and id come before units and the
     * two thresholds, so callers must pass them in this order.
     */
    public Scale(String deviceAddress, String setName, String type, String[] axle_name, Integer[] axle_weight, boolean status, boolean reconnect, boolean reconnecting, String warning, long id, Boolean units, int warningweight, int overloadweight, boolean writeable, String calConfig){
        this.deviceAddress = deviceAddress;
        this.setName = setName;
        this.type = type;
        this.axle_name = axle_name;
        this.axle_weight = axle_weight;
        this.status = status;
        this.reconnect = reconnect;
        this.warningweight = warningweight;
        this.overloadweight = overloadweight;
        this.warning = warning;
        this.id = id;
        this.units = units;
        this.reconnecting = reconnecting;
        this.writeable = writeable;
        this.calConfig = calConfig;
    }

}
