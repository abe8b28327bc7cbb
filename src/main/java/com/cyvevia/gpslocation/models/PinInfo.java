package com.cyvevia.gpslocation.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A saved pin: its name, the address shown when it was dropped, the time (ms) and the position.
 */
@Table(name = "PinInfo")
public class PinInfo extends Model {
    @Column(name = "name")
    public String name;

    @Column(name = "address")
    public String address;

    @Column(name = "date")
    public long date;

    @Column(name = "lat")
    public double lat;

    @Column(name = "lng")
    public double lng;
}
