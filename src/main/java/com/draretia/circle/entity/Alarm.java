/*
 * Serializable record of public fields with no accessors; its serialVersionUID is fixed at 1 so
 * the serialized form stays stable across compatible class changes.
 */
package com.draretia.circle.entity;

import java.io.Serializable;

public class Alarm implements Serializable {

    private static final long serialVersionUID = 1L ;
    public String alarm_id ;
    public String monitor_id ;
    public String monitor_name ;
	public String storefront_num ;
    public String alarm_date ;
    public String file_name ;

    public String path ;
}
